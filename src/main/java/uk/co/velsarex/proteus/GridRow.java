/*
 * Draws one table row: each cell is a bordered rectangle of its column width plus cellPadding on
 * each side, with its text left-aligned inside. onMeasure reports a fixed size. setTextHeight sets
 * h and cellPadding, and setCellWidths sums w; setTextHeight must run first, since w is built from
 * cellPadding.
 */
package uk.co.velsarex.proteus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class GridRow extends View {
	public static String TAG = "MantaGridRow";
	private int w = 0;
	private int h = 32;
	private int bgcolor = Color.WHITE;
	private Paint borderp;
	private Paint bgp;
	private Paint textp;
	private String[] cells = null;
	private int[] widths = null;
	private int elemcount, elemw, textDescent, textAscent;
	private Context ctx;
	private int textHeight,cellPadding;

	public GridRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
    	init(context);
	}

	public GridRow(Context context, AttributeSet attrs) {
		super(context, attrs);
    	init(context);
	}

	public GridRow(Context context) {
		super(context);
    	init(context);
	}

	public void setBgColorResource(int bgcol){
    	textHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, this.getResources().getDisplayMetrics());
		bgcolor = ctx.getResources().getColor(bgcol);
		bgp.setColor(bgcolor);		
		invalidate();
	}
	
	public void setCellWidths(int [] new_widths){
		widths = new_widths;		
	    w = 0;
		for (int i=0;i<widths.length;i++){
	    	// With cellPadding 6 and widths {100, 50}, w is 112 + 62 = 174 before padding.
	    	w = w + widths[i] + 2*cellPadding;
	    }
	    w = w +getPaddingLeft()+getPaddingRight();		
	}
	
	public void setCells(String [] new_cells){
		cells = new_cells;
	}
	
	public void setTextHeight(int new_height){
		textHeight = new_height;
    	// With a text height of 48 and no padding, h is 54.
    	h = textHeight + getPaddingTop()+getPaddingBottom()+6;
		textp.setTextSize(new_height);
		textDescent = (int) textp.descent();	
		textAscent = (int) textp.ascent();
		// set padding to a few DIPs		
		cellPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, ctx.getResources().getDisplayMetrics());		
	}
	
	private void init(Context _ctx){
		ctx = _ctx;
    	
		textp = new Paint(Paint.ANTI_ALIAS_FLAG);
		textp.setColor(Color.BLACK);
		textp.setTextAlign(Paint.Align.LEFT);
		borderp = new Paint();
		borderp.setColor(Color.BLACK);
		borderp.setStyle(Paint.Style.STROKE);
		bgp = new Paint();
		bgp.setColor(Color.WHITE);
		bgp.setStyle(Paint.Style.FILL);
	}

    @Override
    public void onSizeChanged(int xNew, int yNew, int xOld, int yOld){ 
    } 
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// The measure specs are ignored, so the row always takes exactly w by h.
    	setMeasuredDimension(w, h);
    }

    @Override
    public void onDraw(Canvas canvas){
    	// Nothing is drawn until setCells is called, and cells must not hold more entries than
    	// widths.
    	if (cells==null)return;
    	int offset = 0;    	
    	for (int i=0;i<cells.length;i++){
    		// grid
    		canvas.drawRect(offset, 0, widths[i]+offset+2*cellPadding,h-1, borderp);
    		// The baseline sits cellPadding plus the descent above the bottom edge, so descenders
    		// stay clear of the border drawn at h-1.
    		canvas.drawText(cells[i], cellPadding+offset, h-textDescent-cellPadding, textp);
    		offset = widths[i]+offset+2*cellPadding;
    	}
    }
}
