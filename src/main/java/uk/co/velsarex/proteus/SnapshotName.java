package uk.co.velsarex.proteus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.EditText;

/**
 * Dialog for the snapshot file name, stored in the "snapshot_file_name" preference and in
 * Review.snapshot_file_name. An empty name goes back to the device serial. Nothing is sent to the
 * device.
 */
public class SnapshotName extends CalBase {
	public static final String TAG = "MantaSnapshotName";

	public SnapshotName(MainIntf main) {
		super(main);
	}

	public void start() {
		final EditText input = new EditText(m);
		String current = Review.getSnapshotFileName(m, m.picked_device_sn, false).getName();
		input.setText(current.substring(0, current.length() - 4)); // without ".csv"
		new AlertDialog.Builder(m).setTitle("Snapshot file name").setView(input)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						String new_name = input.getText().toString().trim();
						SharedPreferences p = m.getSharedPreferences("Manta", Context.MODE_PRIVATE);
						SharedPreferences.Editor e = p.edit();
						e.putString("snapshot_file_name", new_name);
						e.commit();
						Review.snapshot_file_name = new_name;
						m.updateConnectedStatus();
					}
				}).setNegativeButton("Cancel", null).show();
	}

	/**
	 * Logs a line received from the device; nothing else is done with it.
	 */
	@Override
	public void handleMessage(String line) {
		Log.i(TAG, "Line Received [" + line + "]");
	}
}
