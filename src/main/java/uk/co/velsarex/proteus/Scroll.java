/*
 * Shows a dialog for picking the scroll interval, either a preset number of seconds from a spinner
 * or a typed custom value, and stores the choice on the shared main object and in the "Manta"
 * preferences. start() sets the comm state, builds the dialog and wires its widgets, then
 * setupDlg() fills them from m.scroll_interval. OK, Cancel and cancelling the dialog all end in
 * getOut(), which restarts scrolling and dismisses the dialog. Device lines that arrive while the
 * dialog is open are only logged.
 */
package uk.co.velsarex.proteus;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

public class Scroll extends CalBase implements View.OnClickListener {
	public final static String TAG = "MantaScroll";
	private Dialog scroll_dlg = null;
	private RadioButton scroll_rb_seconds = null;
	private Spinner scroll_seconds = null;
	private RadioButton scroll_rb_custom = null;
	private EditText scroll_custom = null;
	private Button scroll_ok = null, scroll_cancel = null, scroll_help = null;
	/**
	 * Spinner positions are used directly as indexes into this array, both when setting the
	 * selection and when reading it on OK, so its order must match the entries of scroll_array.
	 */
	private int[] presets = {1, 2, 5, 10, 15, 30, 60};

	public Scroll(MainIntf main) {
		super(main);
	}

	public void start() {
		m.comm_state = MainIntf.EXPECT_SCR_IDLE;
		scroll_dlg = new Dialog(m);
		scroll_dlg.setContentView(R.layout.scrolldlg);
		scroll_dlg.setTitle("Set Scroll Interval");
		// Back, or a touch outside the dialog, closes it as Cancel does.
		scroll_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				getOut();
			}
		});

		scroll_rb_seconds = scroll_dlg.findViewById(R.id.scroll_rb_seconds);
		scroll_rb_seconds.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// The two radio buttons are managed by hand, so each one unchecks the other when
				// it becomes checked.
				if (isChecked) scroll_rb_custom.setChecked(false);
			}
		});

		scroll_seconds = scroll_dlg.findViewById(R.id.scroll_seconds);
		scroll_seconds.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			// The spinner reports its first selection itself, on its first layout; only later
			// ones are the user's.
			private boolean laid_out = false;
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Choosing a preset marks the preset option as the active one.
				if (laid_out) scroll_rb_seconds.setChecked(true);
				laid_out = true;
			}
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});

		ArrayAdapter<CharSequence> ad = ArrayAdapter.createFromResource(m, R.array.scroll_array, android.R.layout.simple_spinner_item);
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		scroll_seconds.setAdapter(ad);

		scroll_rb_custom = scroll_dlg.findViewById(R.id.scroll_rb_custom);
		scroll_rb_custom.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) scroll_rb_seconds.setChecked(false);
			}
		});

		scroll_custom = scroll_dlg.findViewById(R.id.scroll_custom);
		scroll_custom.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			public void afterTextChanged(Editable editable) {
				// Any edit to the custom field selects the custom option. The setText call in
				// setupDlg also triggers this, but custom is already checked in that case.
				scroll_rb_custom.setChecked(true);
			}
		});

		scroll_ok = scroll_dlg.findViewById(R.id.scroll_ok);
		scroll_ok.setOnClickListener(this);
		scroll_cancel = scroll_dlg.findViewById(R.id.scroll_cancel);
		scroll_cancel.setOnClickListener(this);
		scroll_help = scroll_dlg.findViewById(R.id.scroll_help);
		scroll_help.setOnClickListener(this);

		setupDlg();
		scroll_dlg.show();
	}

	/**
	 * Initialize the dialog screen according to the current scroll_interval
	 */
	private void setupDlg() {
		int interval = m.scroll_interval;
		// see if we can find a preset that matches the current interval:
		int pos = -1;
		for (int i = 0; i < presets.length; i++)
			if (interval == presets[i]) pos = i;
		// For example, an interval of 10 matches presets[3], so the preset option is checked and
		// the spinner is set to index 3. An interval of 7 matches nothing, so the custom option is
		// checked and its field shows "7".
		scroll_rb_seconds.setChecked(pos >= 0);
		scroll_rb_custom.setChecked(pos < 0);
		scroll_seconds.setSelection(pos);
		if (pos < 0) scroll_custom.setText(Integer.toString(interval));
	}

	/**
	 * Logs a line received from the device; nothing else is done with it.
	 */
	@Override
	public void handleMessage(String line) {
		Log.i(TAG, "Line Received ["+line+"]");
	}

	/**
	 * Restarts scrolling and closes the dialog.
	 */
	public void getOut() {
		// OK, Cancel and cancelling the dialog all come through here.
		m.restartScroll();
		scroll_dlg.dismiss();
	}

	@Override
	public void onClick(View v) {
		if (v == scroll_ok) {
			int new_interval = -1;
			if (scroll_rb_seconds.isChecked()) {
				int pos = scroll_seconds.getSelectedItemPosition();
				// A position outside the presets leaves new_interval at -1.
				if (pos >= 0 && pos < presets.length) new_interval = presets[pos];
			}
			else {
				try {
					// Text that is not a number leaves new_interval at -1.
					new_interval = Integer.parseInt(scroll_custom.getText().toString());
				} catch (Exception nfe) {}
			}
			// Only values from 1 to 180 are saved. Anything else, such as -1 or "200", keeps the
			// old interval, and the dialog still closes.
			if (new_interval > 0 && new_interval <= 180) {
				SharedPreferences p = m.getSharedPreferences("Manta", Context.MODE_PRIVATE);
				SharedPreferences.Editor e = p.edit();
				e.putInt("scroll_interval", new_interval);
				// commit() writes the preference synchronously before the in-memory value is
				// updated.
				e.commit();
				m.scroll_interval = new_interval;
			}
			getOut();
		}
		else if (v == scroll_cancel)
			getOut();
	}
}
