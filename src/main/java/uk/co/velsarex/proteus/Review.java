package uk.co.velsarex.proteus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Shows one CSV file at a time in a grid, picked from a spinner. It runs in snapshot mode (the
 * default), log mode (extra "logfile") or calibration-log mode (extra "callog"); the mode decides
 * both the file list and the file read.
 */
public class Review extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	public static final String TAG = "MantaReview";

	CustomGrid grid;
	Spinner logs;
	private String SNAPSHOT_PREFIX = null;
	String[][] data = null;
	int num_headers = -1;
	String file_to_load = null;
	static public String snapshot_file_name = null;

	LinkedList<String> log_list = null;
	ArrayAdapter<String> log_list_adapter = null;
	int log_list_counter = 0; // to ignore the first call to onItemSelected which happens before the user interacts with the spinner.

	// End-of-screen buttons
	Button share_current = null, share_all = null, delete_current = null, delete_all = null, close = null, save = null;

	// if the following is set, we are displaying the calibration log instead of other snapshots
	public boolean callog_mode = false;
	public ArrayList<String> callog_file = null;

	// Log review
	public boolean log_mode = false;
	public String log_file = null;

	private Handler handler = new Handler();
	private String devsn = null; // Device serial Number

	// lines of the currently loaded file
	List<String> lines = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// parsing intent parameters
		Bundle extras = getIntent().getExtras();
		// Each mode flag is set only when its extra is present. Without extras both stay false and
		// devsn stays null.
		if (extras != null) {
			callog_file = extras.getStringArrayList("callog");
			if (callog_file != null)
				callog_mode = true;
			log_file = extras.getString("logfile");
			if (log_file != null)
				log_mode = true;

			devsn = extras.getString("devsn");
			if (devsn == null)
				devsn = "";
		}

		// In snapshot mode the starting file comes from the "snapshot_file_name" preference. An
		// empty preference leaves file_to_load null, so buildUI falls back to the first listed
		// file.
		if (!log_mode) {
			SharedPreferences p = getSharedPreferences("Manta", Context.MODE_PRIVATE);
			String name = p.getString("snapshot_file_name", "");
			if (name.length() > 0)
				file_to_load = name;
		}
		else {
			// log_mode is true only when log_file was non-null, so log_file is set here. An empty
			// name leaves file_to_load null.
			if (log_file.length() > 0)
				file_to_load = log_file;
		}
		if (callog_mode)
			file_to_load = "CALLOG.csv";

		// Main UI
		setContentView(R.layout.review);
		grid = findViewById(R.id.grid2);
		logs = findViewById(R.id.logs);

		// Calibration mode always reads CALLOG.csv, so the spinner has nothing to offer.
		if (callog_mode) logs.setVisibility(View.GONE);
		// This list and adapter are replaced by fillSpinner on every buildUI call.
		log_list = new LinkedList<String>();
		log_list_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, log_list);
		logs.setAdapter(log_list_adapter);

		share_current = findViewById(R.id.share_current);
		share_current.setOnClickListener(this);
		share_all = findViewById(R.id.share_all);
		share_all.setOnClickListener(this);
		delete_current = findViewById(R.id.delete_current);
		delete_current.setOnClickListener(this);
		delete_all = findViewById(R.id.delete_all);
		delete_all.setOnClickListener(this);
		save = findViewById(R.id.save);
		save.setOnClickListener(this);

		// calibration mode: hide share-all and delete buttons, show save
		if (callog_mode) {
			share_all.setVisibility(View.GONE);
			delete_current.setVisibility(View.INVISIBLE);
			delete_all.setVisibility(View.INVISIBLE);
			save.setVisibility(View.VISIBLE);
		}

		close = findViewById(R.id.close);
		close.setOnClickListener(this);

		buildUI();
	}

	/**
	 * Re-creates the Review screen UI and fills it with data.
	 * I.e., fills the spinner box with a list of available snapshot files
	 * and creates a grid with the currently-selected snapshot parameters.
	 */
	public void buildUI() {
		// disable the event handler of the spinner, because we are going to play with this widget.
		logs.setOnItemSelectedListener(null);

		// Fill the spinner box with files.  In case there are no files to be displayed, close the activity.
		fillSpinner();

		// Calibration mode reads a fixed path rather than the list, so an empty list does not
		// close it.
		if (!callog_mode && log_list.size() == 0) {
			Toast.makeText(this, "No snapshots saved", Toast.LENGTH_LONG).show();
			finish();
		}

		/*
		 * Now set the selection of the spinner. If we have a shared preference, set it to that
		 * snapshot. Otherwise, just go with the first one in the list.
		 */
		if (file_to_load != null) {
			// If the name is not in the list, the spinner stays where it is while loadFile still
			// reads file_to_load.
			int counter = 0;
			int found_pos = -1;
			for (String log : log_list) {
				if (log.equals(file_to_load)) {
					found_pos = counter;
				}
				counter++;
			}
			if (found_pos >= 0)
				logs.setSelection(found_pos);
		}
		if (file_to_load == null && log_list.size() > 0)
			file_to_load = log_list.get(0);

		// loadFile runs on the main thread about 10 ms after buildUI returns, not inside it.
		if (file_to_load != null) {
			// load the data after a short delay
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadFile();
				}
			}, 10);
		}

		// Re-enable the OnItemSelectedListener of "logs"
		logs.setOnItemSelectedListener(this);
	}

	/**
	 * Load a CSV snapshot file into the double array "data" and hand it to the grid.
	 */
	public void loadFile() {
		if (!callog_mode) {
			File dest;
			if (log_mode)
				dest = Review.getExistingLog(this, file_to_load);
			else
				dest = Review.getExistingSnapshot(this, file_to_load);

			// A missing or unreadable file returns here and leaves the previous grid contents on
			// screen.
			Log.d(TAG, "loading file: " + dest.getAbsoluteFile());
			if (dest.canRead() == false) {
				Log.d(TAG, "cannot read dest");
				return;
			}
			lines = Review.loadFile(dest);
		}
		else {
			File logdir = Review.getLogsDir(this);
			File logfile = new File(logdir, "CALLOG.csv");
			lines = Review.loadFile(logfile);
		}
		// loadFile returns an empty list on a read error, so failures also end here. Row 0 is
		// always treated as headers.
		if (lines.size() <= 1) return; // header-only file is same as empty

		// The num_headers is computed as the number of headers in the
		// longest line of the file.
		int max_line_size = 0;
		String[] cells;
		for (String line : lines) {
			cells = splitCSVLine(line);
			max_line_size = (cells.length > max_line_size) ? cells.length : max_line_size;
		}
		num_headers = max_line_size;
		Log.d(TAG, "num_headers=" + num_headers + " total size=" + (num_headers * lines.size()));
		data = new String[lines.size()][num_headers];
		int pos = 0;
		for (String cur_line : lines) {
			Log.d(TAG, "Splitting line: " + cur_line);
			String[] fields = splitCSVLine(cur_line);
			// Row 0 holds the headers, each shown as its two halves joined by a space.
			if (pos == 0) {
				// Headers;
				// We split them so that we can have 2 lines of text.
				String[] left = new String[fields.length];
				String[] right = new String[fields.length];
				MainIntf.splitHeadersNicely(left, right, fields);
				for (int i = 0; i < fields.length; i++)
					data[pos][i] = left[i] + " " + right[i];
			}
			else {
				for (int i = 0; i < fields.length; i++) {
					String val = fields[i];
					// Numbers are truncated toward zero to two decimals, not rounded. For example,
					// "3.14159" becomes 314.159, then 314, then "3.14", and "-1.239" becomes
					// "-1.23". Integers gain a decimal, so "5" becomes "5.0". Text that does not
					// parse is kept as it is.
					try {
						// Values: try to round off floating-point values (only).
						float valf = Float.parseFloat(val);
						val = String.valueOf((float) ((long) (valf * 100) / 100.0));
					} catch (NumberFormatException nfe) {}
					// If values are empty, display a space
					if (val.length() == 0) val = " ";
					data[pos][i] = val;
				}
			}
			// set an appropriate empty value for all remaining headers.
			for (int i = fields.length; i < num_headers; i++)
				data[pos][i] = "";
			pos++;
		}
		grid.setTextHeightSP(20);

		// The second argument is false only in log mode.
		grid.setData(data, !log_mode);
	}

	public void fillSpinner() {
		// getFileList returns a new list, so the adapter must be rebuilt on it. Positions in
		// onItemSelected index this list.
		log_list = Review.getFileList(this, log_mode);
		log_list_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, log_list);
		logs.setAdapter(log_list_adapter);
	}

	/**
	 * Process a selection from the logs widget.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The counter is never reset, so only the first selection event in the activity's lifetime
		// is skipped.
		log_list_counter++;
		Log.d(TAG, "onItemSelected called!!! pos=" + position + " id=" + id + " counter=" + log_list_counter);

		// ignore the first call --- it's always called by the system to
		// initialize the spinner and it's not a choice from the user.
		if (log_list_counter < 2)
			return;

		file_to_load = log_list.get(position);
		Log.d(TAG, "new file_to_load=" + file_to_load);
		loadFile();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		Log.d(TAG, "onNothingSelected called!!!");
	}

	/**
	 * Handle a click from any of the bottom buttons.
	 */
	@Override
	public void onClick(View v) {
		if (v == share_current) {
			if (file_to_load == null)
				return;
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			String subject = getResources().getString(R.string.review_snapshot_for_manta, devsn);
			if (callog_mode)  subject = getResources().getString(R.string.review_callog_for_manta, devsn); else
			if (log_mode)  subject = getResources().getString(R.string.review_log_for_manta, devsn);

			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent.putExtra(Intent.EXTRA_TEXT, "See attached CSV file.");

			File src;
			if (log_mode)
				src = Review.getLogFileForSaving(this, file_to_load);
			else
			if (callog_mode)
				src = Review.getLogFileForSaving(this, "CALLOG.csv");
			else
				src = Review.getExistingSnapshot(this, file_to_load);

			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(src));
			startActivity(Intent.createChooser(sendIntent, "Email:"));
		} else if (v == share_all) {
			// Every file listed for the current mode is attached. Read permission on the file URIs
			// is granted to the receiving app.
			LinkedList<String> file_list = Review.getFileList(this, log_mode);
			Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			sendIntent.setType("text/plain");

			String subject = getResources().getString(R.string.review_snapshot_for_manta_plural, devsn);
			if (log_mode)  subject = getResources().getString(R.string.review_log_for_manta_plural, devsn);

			subject = getResources().getString(R.string.review_multiple_snapshots);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

			ArrayList<String> extra_text = new ArrayList<String>();
			extra_text.add("See attached CSV files.");
			sendIntent.putStringArrayListExtra(Intent.EXTRA_TEXT, extra_text);

			File file;
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (String s : file_list) {
				if (log_mode)
					file = Review.getLogFileForSaving(this, s);
				else
				if (callog_mode)
					file = Review.getLogFileForSaving(this, "CALLOG.csv");
				else
					file = Review.getExistingSnapshot(this, s);
				Log.d(TAG, "adding to send list: " + file.getName() + " - " + file.getAbsoluteFile());
				uris.add(Uri.fromFile(file));
			}
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(sendIntent, "Email: "));
		} else if (v == delete_current) {
			// After deleting, clearing file_to_load makes buildUI select the first remaining file,
			// or close the screen when none remain.
			AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("Confirm")
								.setMessage("Delete " + file_to_load + " snapshot file?")
								.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {
									File src;
									if (log_mode)
										src = Review.getLogFileForSaving(Review.this, file_to_load);
									else
									if (callog_mode)
										src = Review.getLogFileForSaving(Review.this, "CALLOG.csv");
									else
										src = Review.getExistingSnapshot(Review.this, file_to_load);
									Log.d(TAG, "deleting " + src.getAbsolutePath());
									src.delete();
									file_to_load = null;
									buildUI();
								}
			}).setNegativeButton("Cancel", null);
			b.show();
		} else if (v == delete_all) {
			AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("Confirm")
					.setMessage("Delete ALL snapshots?")
					.setPositiveButton("Delete ALL", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
							// Called for its side effect: it creates the base and snapshots
							// directories if they are missing.
							getSnapshotDir(Review.this);
							LinkedList<String> file_list = Review.getFileList(Review.this, log_mode);
							File src;
							for (String s : file_list) {
								if (log_mode)
									src = Review.getLogFileForSaving(Review.this, s);
								else
									src = Review.getExistingSnapshot(Review.this, s);
								Log.d(TAG, "deleting " + src.getAbsolutePath());
								src.delete();
							}
							file_to_load = null;
							buildUI();
							}
			}).setNegativeButton("Cancel", null);
			b.show();
		} else if (v == close)
			finish();
		else if (v == save) {
			// Writes the lines of the shown file into the logs directory under the typed name in
			// upper case. For example, "run1" is saved as "RUN1.csv". Any IOException only shows a
			// toast.
			final EditText e = new EditText(this);
			new AlertDialog.Builder(this).setTitle("Enter file name")
						.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				try {
					String new_name = e.getText().toString();
					File file = Review.getLogFileForSaving(Review.this, new_name.toUpperCase());
					BufferedWriter writer = new BufferedWriter(new FileWriter(file));
					for (String l : lines) {
						writer.write(l);
						writer.newLine();
					}
					writer.close();
				} catch (IOException ioe1) {
					Toast.makeText(Review.this, "Failed to save!", Toast.LENGTH_LONG).show();
				}
			}
					}).setNegativeButton("Cancel", null).setView(e).show();
		}
	}

	/**
	 * Returns an absolute path that points to the base directory for manta data files on external storage.
	 */
	public static File getBaseDir(Context c) {
		// mkdir creates only the last path level and its result is ignored, so the path is
		// returned even if creation failed.
		File res = new File(Environment.getExternalStorageDirectory(), c.getResources().getString(R.string.review_base_dir));
		if (!res.exists()) res.mkdir();
		return res;
	}

	/**
	 * Returns an absolute path that points to the directory to store snapshots: <base dir>/snapshots
	 */
	public static File getSnapshotDir(Context c) {
		File res = new File(getBaseDir(c), "snapshots");
		if (!res.exists()) res.mkdir();
		return res;
	}

	/**
	 * Returns an absolute path that points to the logs directory: <base dir>/logs
	 */
	public static File getLogsDir(Context c) {
		File res = new File(getBaseDir(c), "logs");
		if (!res.exists()) res.mkdir();
		return res;
	}

	/**
	 * Returns file object for a file that will be created. I.e., it returns the file that will be used to save current data
	 * received from Manta to disk.
	 */
	public static File getLogFileForSaving(Context c, String log_name) {
		/*
		 * We need to make sure that the log file name ends in a ".csv":
		 * any other extension gets ".csv" appended.
		 */
		int dotpos = log_name.lastIndexOf(".");
		Log.d(TAG, "getLogFileForSaving: " + log_name + " dotpos=" + dotpos);
		// Only a final ".csv" extension, in any case, is left alone. "data" becomes "data.csv",
		// "data.txt" becomes "data.txt.csv", "CAL.LOG" becomes "CAL.LOG.csv", and "x.CSV" is
		// unchanged.
		if (dotpos >= 0) {
			String extension = log_name.substring(dotpos + 1);
			if (!extension.toLowerCase().equals("csv")) log_name += ".csv";
		}
		else
			log_name += ".csv";
		Log.d(TAG, "getLogFileForSaving: log_name after: " + log_name);
		return new File(getLogsDir(c), log_name);
	}

	/**
	 * Returns the appropriate File object for a snapshot -- either the snapshot according to the user-saved preferences,
	 * or base.
	 * If the create_dir parameter is set, the call will also create the snapshot dir if it's not there.
	 */
	public static File getSnapshotFileName(Context c, String base, boolean create_dir) {
		File dir = getSnapshotDir(c);
		if (create_dir)
			if (!dir.exists())
				dir.mkdir();
		// The static field is read from preferences only while it is null. Once it holds a
		// non-empty name, base is ignored.
		if (snapshot_file_name == null) {
			SharedPreferences p = c.getSharedPreferences("Manta", Context.MODE_PRIVATE);
			snapshot_file_name = p.getString("snapshot_file_name", "");
		}
		if (snapshot_file_name.length() == 0)
			return new File(dir, base + ".csv");
		else
			return new File(dir, snapshot_file_name + ".csv");
	}

	/**
	 * Given a string, check if it ends with an extension: if not, add the extension and return the name with the ext.
	 */
	public static String addExtIfMissing(String name, String ext) {
		// The check ignores case, so "RUN.CSV" is kept as it is and "Run" becomes "Run.csv".
		if (!name.toUpperCase().endsWith(ext.toUpperCase()))
			name += ext;
		return name;
	}

	/**
	 * Returns a CSV file object for a file that should already exist. Only the name is passed. The extension will be added by
	 * the routine if it's missing.
	 */
	public static File getExistingSnapshot(Context c, String fname) {
		return new File(getSnapshotDir(c), addExtIfMissing(fname, ".csv"));
	}

	/**
	 * Returns a CSV file object for a file that should already exist. Only the name is passed. The extension will be added by
	 * the routine if it's missing.
	 */
	public static File getExistingLog(Context c, String fname) {
		return new File(getLogsDir(c), addExtIfMissing(fname, ".csv"));
	}

	/**
	 * Load a file by returning a linked-list with the list of lines.
	 * If there is an error during the load, returns an empty list [but does not throw an exception]
	 */
	public static LinkedList<String> loadFile(File file) {
		// On any exception, lines already read are discarded, so callers see either the whole file
		// or an empty list.
		LinkedList<String> res = new LinkedList<String>();
		try {
			BufferedReader r = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = r.readLine()) != null) {
				Log.d(TAG, "loadFile read line: " + line);
				res.add(line);
			}
			r.close();
		} catch (Exception e) {
			res.clear();
		}
		return res;
	}
	
	/**
	 * Loads first line of a file. On any error, returns null rather than throwing an exception.
	 */
	public static String loadFirstLine(File file) {
		// An empty file also gives null, because readLine returns null at end of file.
		String res = null;
		try {
			BufferedReader r = new BufferedReader(new FileReader(file));
			res = r.readLine();
			r.close();
		} catch (Exception e) {}
		return res;
	}

	/**
	 * Call this method to split a CSV line (i.e., a line from a snapshot file)
	 * The split method leaves the quotes in the values: this method
	 * removes them.
	 */
	public static String[] splitCSVLine(String line) {
		// Fields are cut at every comma, including commas inside quotes. String.split also drops
		// trailing empty fields, so `a,b,,` gives two values.
		String[] res = line.split(",");
		for (int i=0; i<res.length; i++) {
			String val = res[i].trim();
			// After trimming, at most one quote is removed from each end. Spaces inside the quotes
			// are kept.
			if (val.length() > 0 && val.charAt(0) == '\"')
				val = val.substring(1);
			if (val.length() > 0 && val.charAt(val.length() - 1) == '\"')
				val = val.substring(0, val.length() - 1);
			res[i] = val;
		}
		return res;
	}


	/**
	 * Creates and returns a sorted list with the names of all existing snapshot or log files.
	 * Snapshot names do not include the csv extension; log names do.
	 *
	 * @param c context
	 * @param is_log_mode tells whether we will look at the snapshot dir or the logs dir
	 * @return list of matching file names
	 */
	public static LinkedList<String> getFileList(Context c, boolean is_log_mode) {
		// Log names keep their extension, while snapshot names lose it. Files without a .csv
		// extension, in any case, are skipped.
		LinkedList<String> res = new LinkedList<String>();
		File dir;
		if (!is_log_mode)
			dir = Review.getSnapshotDir(c);
		else
			dir = Review.getLogsDir(c);
			if (dir.exists()) {
			for (File f : dir.listFiles()) {
				String name = f.getName();
				if (is_log_mode) { // for logs, require .csv and skip CAL.csv
					// CAL.csv is never listed in log mode.
					if (name.toLowerCase().equals("cal.csv"))
						continue;
					if (name.toLowerCase().endsWith(".csv"))
						res.add(name);
				}
				else { // if its a snapshot, exclude the extension
					boolean is_csv = false;
					int dotpos = name.lastIndexOf(".");
					if (dotpos >= 0) {
						String extension = name.substring(dotpos + 1);
						if (extension.toLowerCase().equals("csv")) is_csv = true;
						name = name.substring(0, dotpos);
					}
					if (is_csv) res.add(name);
				}
			}
		}
		// Natural String order is case-sensitive, so "B" sorts before "a".
		Collections.sort(res);
		return res;
	}

} // end class review
