package uk.co.velsarex.proteus;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

/**
 * Chooses the device's parameters. comm_state 46 and 47 read "p -l" into m.sensors_list_all, 48
 * reads the selected ones with "p", 49 waits for the picking screen, and 50 to 52 follow
 * "p -delall", each "p -a NAME" and wconfig before everything is read again with m.restartAll().
 */
public class SensorsBackend extends CalBase {
	public static final String TAG = "MantaSensorsBackend";

	private ArrayList<String> selected = new ArrayList<String>();
	private int next_to_add = 0;

	public SensorsBackend(MainIntf main) {
		super(main);
	}

	public void start() {
		m.sendCommandAfterPrompt("p -l", 46);
	}

	@Override
	public void handleMessage(String line) {
		Log.i(TAG, "Line Received [" + line + "]");

		switch (m.comm_state) {
		case 46:
			// Stays here until a line starts with '>', as EXPECT_SENSORS_1 does.
			if (line.indexOf(">") == 0) {
				m.sensors_list_all.clear();
				m.comm_state = 47;
			}
			break;
		case 47:
			if (line.indexOf(">") == 0) {
				selected.clear();
				sendCommand("p", 48);
			} else {
				m.sensors_list_all.add(line);
			}
			break;
		case 48:
			if (line.indexOf(">") == 0) {
				m.comm_state = 49;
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
		case 50:
		case 51:
			if (line.contains("OK")) addNext();
			break;
		case 52:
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
		sendCommand("p -delall", 50);
	}

	private void addNext() {
		if (next_to_add < selected.size()) {
			sendCommand("p -a " + selected.get(next_to_add++), 51);
		} else {
			sendCommand("wconfig", 52);
		}
	}
}
