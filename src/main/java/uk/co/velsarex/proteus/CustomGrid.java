/*
 * Shows a two-dimensional string table as a ListView of GridRow views and scrolls the whole list
 * sideways with scrollBy. setData finds the widest text in each column to fix the shared widths
 * array and total_width. It can turn the first row into a header view, then installs a CellAdapter
 * whose dummy array only sets the row count. A GestureDetector passes horizontal drags to
 * onScroll, which tracks the offset in so_x; resetScroll zeroes it on new data or a resize.
 */
package uk.co.velsarex.proteus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class CustomGrid extends ListView {
	public static final String TAG = "MantaCustomGrid";
	private GestureDetector gestureDetector;
	private int textHeight;
	private int[] widths;
	private String [][] data = null;
	private String [] dummy_data = null;
	private int total_width;
	private int so_x = 0;
	private GridRow headerView = null;
	private boolean has_header = true;
	private Context _ctx;

	/**
	 * Any earlier header is removed first, so repeated setData calls leave one header row. Text
	 * height is set before the widths because GridRow computes its cell padding in setTextHeight
	 * and uses that padding to work out its width.
	 */
	public void addHeaders(String[] headers,int [] cellwidths){
		if (headerView!=null){
			this.removeHeaderView(headerView);
			headerView = null;
		}
		
		GridRow gr = new GridRow(_ctx);
		gr.setTextHeight(textHeight);
		gr.setCellWidths(cellwidths);
		gr.setTextHeight(textHeight);
		gr.setCells(headers);
		gr.setBackgroundResource(R.color.gridheader);
		this.addHeaderView(gr);
		headerView = gr;
	}
	
	public CustomGrid(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init(context);
	}
	
	public CustomGrid(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init(context);

	}
	  
	public CustomGrid(Context context) {
	    super(context);
	    init(context);
	}
	
	private void init(Context context){
		this.setDivider(null);
    	textHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, this.getResources().getDisplayMetrics());
		_ctx = context;		
		gestureDetector = new GestureDetector(_ctx, new GestureListener());
		// The listener returns what the detector returns, and each boolean callback below returns
		// false, so the ListView's own touch handling still runs and vertical scrolling keeps
		// working.
		this.setOnTouchListener(new OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent ev) {
	        		return gestureDetector.onTouchEvent(ev);	        		
	        }
	    });
	}
	
	public void setTextHeightSP(int height){
    	textHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, height, this.getResources().getDisplayMetrics());
	}

	class GestureListener implements GestureDetector.OnGestureListener{
		@Override
		public boolean onDown(MotionEvent ev) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent ev) {
		}

		// horizontal scrolling, clamped to the grid's total width
		@Override
		public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float distanceX, float distanceY) {			
			// When the table fits inside the view, no sideways scroll is done.
			if (total_width<CustomGrid.this.getWidth()){
				return false;
			}
			int scr = 0;
				
			// Movements under one pixel are ignored, and the cast truncates, so a distanceX of 2.7
			// scrolls 2 pixels.
			if (distanceX>=0.99 || distanceX<-0.99){
				scr = (int)distanceX;
				// Left clamp: with so_x 10 and distanceX -30, scr becomes -10 and the offset lands
				// on 0.
				if (scr<0 && so_x+scr<0)scr=-so_x;
				// Clamp so so_x never passes total_width - getWidth(). With total 800, width 480,
				// so_x 300 and distanceX 50, scr becomes 20.
				if (scr>0 && so_x+scr>=total_width-CustomGrid.this.getWidth()){
					scr = (total_width-CustomGrid.this.getWidth()-so_x);
				}
				scrollBy(scr,0);
			}
			so_x = so_x+scr;
			return false;
		}

		@Override
		public void onShowPress(MotionEvent ev) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent ev) {
			return false;
		}
	}

	public class CellAdapter extends ArrayAdapter<String> {
		Context ctx;
		int layid;

		/**
		 * The data parameter is not stored; getView reads the grid's own data field, and dummy
		 * only sets how many rows the list has.
		 */
		public CellAdapter(Context context, int layoutResourceId,String[][] data,String[] dummy) {
			super(context, layoutResourceId,dummy);
			this.ctx = context;
			layid = layoutResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridRow row = (GridRow) convertView;
			if (row == null ) {
	    		row = new GridRow(ctx);
	    		row.setTextHeight(textHeight);
	    		row.setCellWidths(widths);
	    		row.setTextHeight(textHeight);
	    	}
			// With a header, data[0] is shown by the header view, so list position 0 maps to
			// data[1].
			if(has_header){
				row.setCells(data[position+1]);
			} else {
				row.setCells(data[position]);
			}
			// set backgrounds
			if (position%2 == 0){
				row.setBackgroundResource(R.color.normalrow);
			} else {
				row.setBackgroundResource(R.color.otherrow);
			}
			return row;
		}
	}
	
	/**
	 * data must hold at least one row, and no row may have more cells than data[0], because widths
	 * is sized from the first row.
	 */
	public void setData(String [][] new_data,boolean _has_header){
		data = new_data;
		has_header = _has_header;
		// determine widths
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.BLACK);
		p.setTextAlign(Paint.Align.LEFT);
		p.setTextSize(textHeight);
		widths = new int[data[0].length];
		for(int i=0;i<data.length;i++){
			for (int j=0;j<data[i].length;j++){
				int width = (int) p.measureText(data[i][j]);
				if (width>widths[j])widths[j] = width;
			}
		}
		
		// Each column adds 6 pixels to its text width, so widths {100, 200} give 312 plus the left
		// and right padding.
		total_width = 0;
		for (int k=0;k<widths.length;k++){
			total_width = total_width + widths[k] + 6;
		}
		total_width = total_width +getPaddingLeft()+getPaddingRight();
		
		if(has_header){
			addHeaders(data[0],widths);
			// One list row fewer than there are data rows, since the first row became the header.
			dummy_data = new String[data.length-1];
		} else {
			dummy_data = new String[data.length];
		}
		this.setAdapter(new CellAdapter(_ctx,0,data,dummy_data));
		resetScroll();
	}

	
	/**
	 * The offset is reset because the right-hand clamp in onScroll depends on the view width.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		resetScroll();
	}
	
	private void resetScroll(){
		// reset scrolling
		so_x = 0;
		this.scrollTo(0,0);
	}
}
