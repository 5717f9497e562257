/*
 * Downloads the calibration log. start() clears the list, shows a progress dialog and sends "gf
 * CAL.LOG" under EXPECT_CALLOG, and handleMessage then stores each reply line until one containing
 * "*" arrives. At that point saveCalLog writes the lines to the saving file and opens Review with
 * them. A reply containing "#ERROR" instead shows a toast and returns to scrolling.
 */
package uk.co.velsarex.proteus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Fetches CAL.LOG in EXPECT_CALLOG, saves it as CALLOG.csv and opens Review with the lines.
 */
public class CalLog extends CalBase  implements android.view.View.OnClickListener {

	public static final String  TAG = "MantaCalLog";
	
	private ArrayList<String> log_file = new ArrayList<String>();
	private String log_file_name = "";
	private ProgressDialog download_progress = null;
	
    public CalLog(MainIntf main) {
      super(main);
    }

    public void start() {
    	downloadCalLog();
    }

	@Override
	public void handleMessage(String line) {
		Log.i(TAG, "Line Received [" + line + "]");

		// downloading the calibration log
		if (m.comm_state == MainIntf.EXPECT_CALLOG) {
			if (line.contains("#ERROR")) {
				Toast.makeText(m, "No calibration log present", Toast.LENGTH_LONG).show();
				download_progress.dismiss();
				getOut();
				return;
			}
			// The end marker is checked before storing, so the line holding "*" is never kept.
			if (line.contains("*")) {
				download_progress.dismiss();
				m.sleep();
				saveCalLog();
			} else {
				String entry = line;
				// A leading prompt is cut and the rest trimmed, so "> 12,3" becomes "12,3"; a bare
				// ">" leaves an empty entry, which is dropped.
				if (line.indexOf(">") == 0) entry = line.substring(1).trim();
				if (entry.length() > 0) log_file.add(entry);
			}
		}
	}
	
	public void getOut() {
		m.restartScroll();
	}
	
	private void downloadCalLog() {

		Log.i(TAG, "downloadLog()");
		log_file.clear();

		log_file_name = "CALLOG.csv";

		download_progress = ProgressDialog.show(m, "Downloading", "CAL.LOG", true);
				
		// Sending command and start logging to array
		m.sendCommandAfterPrompt("gf CAL.LOG", MainIntf.EXPECT_CALLOG);
	}

	private void saveCalLog() {
		boolean all_is_well;
		FileOutputStream fos = null;
		File toSave = Review.getLogFileForSaving(m, "CALLOG.csv");
		all_is_well = true;

		// Clean up any existing file first
		try {
			// Opening and closing once empties any earlier file before the writer reopens it.
			fos = new FileOutputStream(toSave, false);
			fos.close();
			BufferedWriter out =
					new BufferedWriter( new OutputStreamWriter(new FileOutputStream(toSave, false)));
			for (String ss : log_file) {
				out.write(ss);
				out.newLine();
			}
			out.close();
		} catch (IOException e1) {
			all_is_well = false;
		}

		download_progress.dismiss();
		if (all_is_well) {
			// We have written the log file, now show the plot to the user
			Intent i = new Intent(m, Review.class);
			// Review gets the same lines as the file, under "callog", plus the picked device
			// serial under "devsn".
			i.putStringArrayListExtra("callog", log_file);
			i.putExtra("devsn", m.picked_device_sn);
			m.pause = false;
			m.startActivity(i);
			getOut();
		} else {
			Toast.makeText(m,
					"Could not save log file!", Toast.LENGTH_LONG).show();
		}

		getOut();
		
	}
	
	@Override
	public void onClick(View v) {
		
	}
}
