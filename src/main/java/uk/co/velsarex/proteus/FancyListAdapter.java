/*
 * Binds list rows through SimpleAdapter, then restyles each one: TextView children get the current
 * font size (1.5 times larger when tagged "b"), data columns past a limit are hidden, and row
 * backgrounds alternate.
 */
package uk.co.velsarex.proteus;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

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
		// This is the smaller of max_data_cols and temp_data_cols, and temp_data_cols stays 3, so
		// the limit is at most 3.
		int col_limit;
		if (max_data_cols < temp_data_cols)
			col_limit = max_data_cols;
		else
			col_limit = temp_data_cols;

		// Assumes the row layout's root is a ViewGroup.
		int child_count = ((ViewGroup) view).getChildCount();
		for (int i = 0; i < child_count; i++) {
			View child = ((ViewGroup) view).getChildAt(i);
			if (child instanceof TextView) {
				if (child.getTag() instanceof String
						&& ((String) child.getTag()).equals("b")) {
					// elements tagged "b" are made a bit bigger
					((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_SP,
							(float) (fontSize * 1.5));
				} else {
					((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_SP,
							fontSize);
				}
			}
			// hide data columns beyond the limit, keeping the last child
			if (i > col_limit && i < child_count - 1) {
				// Indexes count from 0: with six children and a limit of 3, only index 4 is
				// hidden.
				child.setVisibility(TextView.GONE);
			} else {
				child.setVisibility(TextView.VISIBLE);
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

	public void setFontSize(int new_size) {
		if (fontSize == new_size)
			return;
		fontSize = new_size;
		// Redraws every row at the new size; an unchanged size returns early and skips this.
		notifyDataSetChanged();
	}

	/**
	 * Returns true only on a change and does not refresh the list, so the caller must call
	 * notifyDataSetChanged for the change to show.
	 */
	public boolean setMaxDataCols(int data_cols) {
		if (max_data_cols == data_cols)
			return false;
		max_data_cols = data_cols;
		return true;
	}
}
