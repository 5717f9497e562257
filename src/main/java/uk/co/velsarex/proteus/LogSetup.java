/*
 * Edits the device's logging file and interval by answering device lines in order. start sends
 * "log", and handleMessage reads the status into MainIntf's logging fields and asks for the file
 * list, whose closing prompt opens the dialog prefilled from those fields. OK turns the fields
 * into new_settings and sends "log -off". After that, each status or "OK" reply sends the next
 * command, until the status after "log -on" restarts scrolling. Cancel only restarts scrolling.
 * The dialog's views and new_settings are kept in fields because onClick and later handleMessage
 * calls read them after showDialog has returned.
 */
package uk.co.velsarex.proteus;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

/**
 * Dialog for the device's logging file and interval. EXPECT_LOGS_STATUS reads the log status,
 * EXPECT_LOGS_FILES waits for the file list to end, EXPECT_LOGS_IDLE shows the dialog, and
 * EXPECT_LOGS_LOGOFF to EXPECT_LOGS_LOGON follow "log -off", "log -f", wconfig and "log -on" in turn.
 */
public class LogSetup extends CalBase implements View.OnClickListener {
	public static final String TAG = "MantaLogSetup";

	private Dialog logsetup_dlg = null;
	private AutoCompleteTextView logsetup_file = null;
	private EditText logsetup_interval = null;
	private RadioButton logsetup_min = null, logsetup_sec = null;
	private Button logsetup_ok = null, logsetup_cancel = null;
	/**
	 * The option part of the "log" command, e.g. "-f RIVER.CSV -t 30 -sec". onClick builds it, and
	 * it is sent only once the device answers "log -off".
	 */
	private String new_settings = null;

	public LogSetup(MainIntf main) {
		super(main);
	}

	public void start() {
		m.sendCommandAfterPrompt("log", MainIntf.EXPECT_LOGS_STATUS);
	}

	@Override
	public void handleMessage(String line) {
		Log.i(TAG, "Line Received [" + line + "]");

		// Runs on m.comm_state, which other screens share, so a line that arrives in any state not
		// listed here is logged and dropped.
		switch (m.comm_state) {
		case MainIntf.EXPECT_LOGS_STATUS:
			// Lines without "logging" leave the state unchanged, so the wait goes on until the
			// status line itself arrives.
			if (line.contains("logging")) {
				m.parseLogStatusLine(line);
				// an empty command after the listing brings the prompt that opens the dialog
				m.files.getFileList("\r", MainIntf.EXPECT_LOGS_FILES);
			}
			break;
		case MainIntf.EXPECT_LOGS_FILES:
			// Any line holding ">" ends the wait: that is the prompt brought by the "\r" sent
			// after the listing.
			if (line.contains(">")) showDialog();
			break;
		case MainIntf.EXPECT_LOGS_LOGOFF:
		case MainIntf.EXPECT_LOGS_CONFIRM:
		case MainIntf.EXPECT_LOGS_LOGON:
			// each status that comes back shows, so a rejected change leaves the status true
			if (line.contains("logging")) {
				m.parseLogStatusLine(line);
				m.updateConnectedStatus();
				// The three states share the parsing, and the state picks the next step: LOGOFF
				// sends the settings, CONFIRM sends wconfig, and LOGON ends the chain by
				// restarting scrolling.
				if (m.comm_state == MainIntf.EXPECT_LOGS_LOGOFF) sendCommand("log " + new_settings, MainIntf.EXPECT_LOGS_CONFIRM);
				else if (m.comm_state == MainIntf.EXPECT_LOGS_CONFIRM) sendCommand("wconfig", MainIntf.EXPECT_LOGS_WCONFIG);
				else m.restartScroll();
			}
			break;
		case MainIntf.EXPECT_LOGS_WCONFIG:
			// wconfig answers with "OK" rather than a status line, so it waits in a state of its
			// own.
			if (line.contains("OK")) sendCommand("log -on", MainIntf.EXPECT_LOGS_LOGON);
			break;
		}
	}

	private void showDialog() {
		// Switching to IDLE first means device lines that come in while the dialog is open match
		// no case.
		m.comm_state = MainIntf.EXPECT_LOGS_IDLE;
		logsetup_dlg = new Dialog(m);
		logsetup_dlg.setContentView(R.layout.logsetupdlg);
		logsetup_dlg.setTitle("Log Setup");

		logsetup_file = logsetup_dlg.findViewById(R.id.logsetup_file);
		// Offers the names read in EXPECT_LOGS_FILES as completions, but any typed name is
		// accepted.
		logsetup_file.setAdapter(new ArrayAdapter<String>(m, android.R.layout.simple_dropdown_item_1line, m.files.file_list));
		logsetup_file.setText(m.logging_file_name);
		logsetup_interval = logsetup_dlg.findViewById(R.id.logsetup_interval);
		// A zero or negative interval, such as the -1 left by a status with no interval, leaves
		// the field blank, so OK refuses until one is typed.
		if (m.logging_interval > 0) logsetup_interval.setText(Integer.toString(m.logging_interval));
		logsetup_min = logsetup_dlg.findViewById(R.id.logsetup_min);
		logsetup_sec = logsetup_dlg.findViewById(R.id.logsetup_sec);
		(m.logging_seconds ? logsetup_sec : logsetup_min).setChecked(true);

		logsetup_ok = logsetup_dlg.findViewById(R.id.logsetup_ok);
		logsetup_ok.setOnClickListener(this);
		logsetup_cancel = logsetup_dlg.findViewById(R.id.logsetup_cancel);
		logsetup_cancel.setOnClickListener(this);
		logsetup_dlg.show();
	}

	@Override
	public void onClick(View v) {
		if (v == logsetup_ok) {
			String file = logsetup_file.getText().toString().trim();
			String interval = logsetup_interval.getText().toString().trim();
			// A blank field stops here with a toast; the dialog stays open and nothing is sent.
			if (file.length() == 0 || interval.length() == 0) {
				Toast.makeText(m, "Enter a file name and an interval", Toast.LENGTH_LONG).show();
				return;
			}
			// Example: file "RIVER.CSV", interval "30" and seconds checked give "-f RIVER.CSV -t
			// 30 -sec".
			new_settings = "-f " + file + " -t " + interval + (logsetup_sec.isChecked() ? " -sec" : " -min");
			logsetup_dlg.dismiss();
			// Logging goes off before the new settings go out; the device's status reply in
			// EXPECT_LOGS_LOGOFF sends them.
			sendCommand("log -off", MainIntf.EXPECT_LOGS_LOGOFF);
		} else if (v == logsetup_cancel) {
			logsetup_dlg.dismiss();
			// Cancelling sends no logging command; it only returns to scrolling.
			m.restartScroll();
		}
	}
}
