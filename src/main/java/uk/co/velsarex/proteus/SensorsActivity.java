/*
 * Builds a multiple-choice list from the two string-list extras and, on OK, turns the list view's
 * checked positions back into names.
 */
package uk.co.velsarex.proteus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Picking screen for SensorsBackend: lists the "params" extra with the "selected" ones checked,
 * and returns the checked names in list order as "selected" with RESULT_OK.
 */
public class SensorsActivity extends Activity implements View.OnClickListener {
	private ListView sensors_list;
	private Button sensors_ok, sensors_cancel;
	private ArrayList<String> params;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensors);
		setTitle("Choose parameters");
		params = getIntent().getStringArrayListExtra("params");
		ArrayList<String> selected = getIntent().getStringArrayListExtra("selected");

		sensors_list = findViewById(R.id.sensors_list);
		sensors_list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, params));
		for (int i = 0; i < params.size(); i++) {
			// Ticks are matched by name, so a selected name missing from params is ignored, and
			// every copy of a repeated name is ticked.
			sensors_list.setItemChecked(i, selected.contains(params.get(i)));
		}
		sensors_ok = findViewById(R.id.sensors_ok);
		sensors_ok.setOnClickListener(this);
		sensors_cancel = findViewById(R.id.sensors_cancel);
		sensors_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == sensors_ok) {
			ArrayList<String> chosen = new ArrayList<String>();
			SparseBooleanArray checked = sensors_list.getCheckedItemPositions();
			for (int i = 0; i < params.size(); i++) {
				// Walking params by index keeps the result in list order, whatever order the items
				// were ticked in; a position never ticked reads as false.
				if (checked.get(i)) chosen.add(params.get(i));
			}
			setResult(RESULT_OK, new Intent().putStringArrayListExtra("selected", chosen));
		} else {
			// Only the cancel button reaches here. It returns no data, so the caller keeps its
			// earlier choice.
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
