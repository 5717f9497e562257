package uk.co.velsarex.proteus;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

/**
 * Chooses the device's parameters. EXPECT_SP_SI_1 and EXPECT_SP_SI_2 read "p -l" into
 * m.sensors_list_all, EXPECT_SP_P reads the selected ones with "p", EXPECT_SP_IDLE waits for the
 * picking screen, and EXPECT_SP_DELALL to EXPECT_SP_CONFIRM_WCONFIG follow "p -delall", each
 * "p -a NAME" and wconfig before everything is read again with m.restartAll().
 */
public class SensorsBackend extends CalBase {
	public static final String TAG = "MantaSensorsBackend";

	private ArrayList<String> selected = new ArrayList<String>();
	private int next_to_add = 0;

	public SensorsBackend(MainIntf main) {
		super(main);
	}

	public void start() {
		m.sendCommandAfterPrompt("p -l", MainIntf.EXPECT_SP_SI_1);
	}

	@Override
	public void handleMessage(String line) {
		Log.i(TAG, "Line Received [" + line + "]");

		switch (m.comm_state) {
		case MainIntf.EXPECT_SP_SI_1:
			// Stays here until a line starts with '>', as EXPECT_SENSORS_1 does.
			if (line.indexOf(">") == 0) {
				m.sensors_list_all.clear();
				m.comm_state = MainIntf.EXPECT_SP_SI_2;
			}
			break;
		case MainIntf.EXPECT_SP_SI_2:
			if (line.indexOf(">") == 0) {
				selected.clear();
				sendCommand("p", MainIntf.EXPECT_SP_P);
			} else {
				m.sensors_list_all.add(line);
			}
			break;
		case MainIntf.EXPECT_SP_P:
			if (line.indexOf(">") == 0) {
				m.comm_state = MainIntf.EXPECT_SP_IDLE;
				m.pause = false;
				m.restartscrollonresume = false;
				ArrayList<String> names = new ArrayList<String>();
				for (String s : m.sensors_list_all) names.add(s.split(",")[0].trim());
				Intent i = new Intent(m, SensorsActivity.class);
				i.putStringArrayListExtra("params", names);
				i.putStringArrayListExtra("selected", selected);
				m.startActivityForResult(i, MainIntf.SENSORS_ACTIVITY_ID);
			} else if (line.trim().length() > 0) {
				selected.add(line.trim());
			}
			break;
		case MainIntf.EXPECT_SP_DELALL:
		case MainIntf.EXPECT_SP_ADDED:
			if (line.contains("OK")) addNext();
			break;
		case MainIntf.EXPECT_SP_CONFIRM_WCONFIG:
			if (line.contains("OK")) m.restartAll();
			break;
		}
	}

	/**
	 * Called with the picking screen's good result: writes the chosen parameters to the device.
	 */
	public void handleActivityResult(Intent data) {
		selected = data.getStringArrayListExtra("selected");
		next_to_add = 0;
		sendCommand("p -delall", MainIntf.EXPECT_SP_DELALL);
	}

	private void addNext() {
		if (next_to_add < selected.size()) {
			sendCommand("p -a " + selected.get(next_to_add++), MainIntf.EXPECT_SP_ADDED);
		} else {
			sendCommand("wconfig", MainIntf.EXPECT_SP_CONFIRM_WCONFIG);
		}
	}
}
