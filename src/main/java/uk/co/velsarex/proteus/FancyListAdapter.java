package uk.co.velsarex.proteus;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * SimpleAdapter that restyles each row's children: font size, hiding extra data columns, and
 * alternating backgrounds.
 */
public class FancyListAdapter extends SimpleAdapter {
	public static String TAG = "MantaFancyListAdapter";
	private int fontSize = 16;
	private int max_data_cols = 3;
	private int temp_data_cols = 3;

	public FancyListAdapter(Context context,
			List<HashMap<String, String>> items, int resource, String[] from,
			int[] to) {
		super(context, items, resource, from, to);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		int max_data_cols_int;
		// The column limit is the smaller of max_data_cols and temp_data_cols, both 3 by default.
		if (max_data_cols < temp_data_cols)
			max_data_cols_int = max_data_cols;
		else
			max_data_cols_int = temp_data_cols;

		int childc = ((ViewGroup) view).getChildCount();
		for (int i = 0; i < childc; i++) {
			View vv = ((ViewGroup) view).getChildAt(i);
			if (vv instanceof TextView) {
				if (vv.getTag() instanceof String
						&& ((String) vv.getTag()).equals("b")) {
					// elements tagged "b" are made a bit bigger
					((TextView) vv).setTextSize(TypedValue.COMPLEX_UNIT_SP,
							(float) (fontSize * 1.5));
				} else {
					((TextView) vv).setTextSize(TypedValue.COMPLEX_UNIT_SP,
							fontSize);
				}
			}
			// hide data columns beyond the limit, keeping the last child
			if (i > max_data_cols_int && i < childc - 1) {
				vv.setVisibility(TextView.GONE);
			} else {
				vv.setVisibility(TextView.VISIBLE);
			}
		}
		// alternate row colours
		if ((position % 2) == 0) {
			view.setBackgroundResource(R.color.otherrow);
		} else {
			view.setBackgroundResource(R.color.normalrow);
		}
		return view;
	}

	/**
	 * The list is redrawn only when the size actually changes.
	 */
	public void setFontSize(int new_size) {
		if (fontSize == new_size)
			return;
		fontSize = new_size;
		notifyDataSetChanged();
	}

	/**
	 * Returns true on a change. Nothing is refreshed here, so the caller has to do it.
	 */
	public boolean setMaxDataCols(int data_cols) {
		if (max_data_cols == data_cols)
			return false;
		max_data_cols = data_cols;
		return true;
	}
}
