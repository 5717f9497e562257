/*
 * Reads the device clock with "date" and then "time", and shows both in a dialog prefilled with
 * the phone's own date and time. OK sends only "date …". When the device echoes a date, the time
 * is read from the dialog and sent. The "time=" echo then closes the dialog through getOut, which
 * also restarts scrolling. cur_date carries the date between the two reads, and the dialog's views
 * stay in fields because the time field is read only when the date confirmation arrives.
 */
package uk.co.velsarex.proteus;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and sets the device clock. EXPECT_DT_CUR_DATE and EXPECT_DT_CUR_TIME read the date and
 * time, EXPECT_DT_IDLE shows the dialog, and EXPECT_DT_CONFIRM_DATE and EXPECT_DT_CONFIRM_TIME wait
 * for the device to confirm the new date and time.
 */
public class SetupDateTime extends CalBase implements View.OnClickListener {
	public static final String TAG = "MantaSetupDateTime";

	private Dialog setupdt_dlg = null;
	private TextView setupdt_current = null;
	private EditText setupdt_date = null, setupdt_time = null;
	private Button setupdt_ok = null, setupdt_cancel = null;
	/**
	 * The text after "date=" from the first reply, held until the time reply arrives so both can
	 * be shown together.
	 */
	private String cur_date = "";

	public SetupDateTime(MainIntf main) {
		super(main);
	}

	public void start() {
		m.sendCommandAfterPrompt("date", MainIntf.EXPECT_DT_CUR_DATE);
	}

	@Override
	public void handleMessage(String line) {
		Log.i(TAG, "Line Received [" + line + "]");

		switch (m.comm_state) {
		case MainIntf.EXPECT_DT_CUR_DATE:
			if (line.contains("date=")) {
				// Adding 5 skips the five characters of "date="; trim removes any spaces around
				// the value.
				cur_date = line.substring(line.indexOf("date=") + 5).trim();
				sendCommand("time", MainIntf.EXPECT_DT_CUR_TIME);
			}
			break;
		case MainIntf.EXPECT_DT_CUR_TIME:
			if (line.contains("time=")) {
				// Example: cur_date "01/02/25" with "time=10:20:33" shows "01/02/25 10:20:33".
				showDialog(cur_date + " " + line.substring(line.indexOf("time=") + 5).trim());
			}
			break;
		case MainIntf.EXPECT_DT_CONFIRM_DATE:
			// The time field is read now, after the date is confirmed, so it still holds what was
			// typed before OK.
			if (line.contains("date=")) sendCommand("time " + setupdt_time.getText().toString().trim(), MainIntf.EXPECT_DT_CONFIRM_TIME);
			break;
		case MainIntf.EXPECT_DT_CONFIRM_TIME:
			if (line.contains("time=")) getOut();
			break;
		}
	}

	private void showDialog(String device_clock) {
		// In IDLE, lines that arrive while the dialog is up reach no case.
		m.comm_state = MainIntf.EXPECT_DT_IDLE;
		setupdt_dlg = new Dialog(m);
		setupdt_dlg.setContentView(R.layout.setupdtdlg);
		setupdt_dlg.setTitle("Set Date and Time");

		setupdt_current = setupdt_dlg.findViewById(R.id.setupdt_current);
		setupdt_current.setText("Device clock: " + device_clock);
		Date now = new Date();
		setupdt_date = setupdt_dlg.findViewById(R.id.setupdt_date);
		// Prefills from the phone's clock, not the device's, and uses Locale.US so the digits and
		// separators stay fixed.
		setupdt_date.setText(new SimpleDateFormat("MM/dd/yy", Locale.US).format(now));
		setupdt_time = setupdt_dlg.findViewById(R.id.setupdt_time);
		setupdt_time.setText(new SimpleDateFormat("HH:mm:ss", Locale.US).format(now));

		setupdt_ok = setupdt_dlg.findViewById(R.id.setupdt_ok);
		setupdt_ok.setOnClickListener(this);
		setupdt_cancel = setupdt_dlg.findViewById(R.id.setupdt_cancel);
		setupdt_cancel.setOnClickListener(this);
		setupdt_dlg.show();
	}

	public void getOut() {
		m.restartScroll();
		// Reached both from Cancel and after the time is confirmed, so either path restarts
		// scrolling.
		setupdt_dlg.dismiss();
	}

	@Override
	public void onClick(View v) {
		if (v == setupdt_ok) {
			// The dialog stays open here; it closes only once the time has also been confirmed.
			sendCommand("date " + setupdt_date.getText().toString().trim(), MainIntf.EXPECT_DT_CONFIRM_DATE);
		} else if (v == setupdt_cancel) {
			getOut();
		}
	}
}
