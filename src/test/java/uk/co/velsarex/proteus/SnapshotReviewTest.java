/*
 * Checks manual and automatic snapshots appended to a named CSV file, the Review activity's grid,
 * file list and its share, delete and save buttons for snapshots, downloaded logs and the
 * calibration log, grid cell drawing, and storing a tagged GPS location in the database. Files are
 * located and read through Review's own path and load helpers, so the tests look in the same
 * places the app does. MainIntf starts Review by an intent that the tests take with started() and
 * build with review(), which runs Review's delayed load before anything is asserted.
 */
package uk.co.velsarex.proteus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.Host;

/** Snapshots (by hand, automatic, file name), Review of snapshots and logs, calibration log, saved locations. */
public class SnapshotReviewTest extends AppHarness {
	static final String HDR = "\"Date\", \"Time\", \"Temp_Deg_C\", \"pH_units\", \"DO_mg_l\", "
			+ "\"Annotation\", \"Latitude\", \"Longitude\", \"Altitude\"";

	/**
	 * Maps a snapshot name to its file, which need not exist yet; the no-data test calls exists()
	 * on it.
	 */
	private File snap(String name) {
		return Review.getExistingSnapshot(m, name);
	}

	private File log(String name) {
		return new File(Review.getLogsDir(m), name);
	}

	private static List<String> lines(File f) {
		return Review.loadFile(f);
	}

	/**
	 * Overwrites the file with these lines, one per line.
	 */
	private static void write(File f, String... l) throws IOException {
		java.nio.file.Files.write(f.toPath(), List.of(l));
	}

	/** Snapshot button, then Save with this note; returns the Date, Time shown when pressed. */
	private String snapshot(String note) {
		// Read before the click so it matches the Date and Time the snapshot saves.
		String shown = rows().get(0).get("data") + ", " + rows().get(1).get("data");
		m.findViewById(R.id.snapshot_btn).performClick();
		enter(alert(), note);
		return shown;
	}

	/** The activity MainIntf starts next (some start only after the device's replies). */
	private Intent started() {
		// Waits because some starts follow the device's replies; peek leaves the intent in place
		// so get can take it.
		assertTrue(waitFor(() -> shadowOf(m).peekNextStartedActivity() != null));
		return shadowOf(m).getNextStartedActivity();
	}

	/** Builds Review from the intent and lets its delayed file load run. */
	private Review review(Intent i) {
		Review r = Robolectric.buildActivity(Review.class, i).setup().get();
		// Advancing the main looper by 20 ms runs the delayed load before tests read r.data or the
		// grid.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return r;
	}

	private static List<Object> items(Adapter a) {
		List<Object> l = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) l.add(a.getItem(i));
		return l;
	}

	/** The intent offered by the chooser that the last click in Review started. */
	private static Intent shared(Review r) {
		// Review wraps each share in a chooser; the intent it shares is the chooser's
		// EXTRA_INTENT.
		Intent c = shadowOf(r).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		return c.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private void autoSnapshot(int choice) {
		menu(R.id.auto_snapshot_menu);
		AlertDialog a = alert();
		// Item 0 turns automatic snapshots on and item 1 turns them off, as the status text then
		// shows.
		a.getListView().setItemChecked(choice, true);
		button(a, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void snapshotAppendsRowsUnderOneHeaderAndWarnsOnOtherHeaders() throws IOException {
		connected();
		String first = snapshot("first");
		m.findViewById(R.id.snapshot_btn).performClick();
		assertEquals("", shadowOf(alert()).getMessage().toString()); // the file's headers match
		enter(alert(), "second");
		List<String> f = lines(snap("AB12345"));
		// The header plus two rows: the second save is appended under the existing header.
		assertEquals(3, f.size());
		assertEquals(HDR, f.get(0));
		assertTrue(f.get(1), f.get(1).startsWith(first + ", "));
		// With no location known, the three location columns are written as 0.0.
		assertTrue(f.get(1), f.get(1).endsWith(", \"first\", 0.0, 0.0, 0.0"));
		assertTrue(f.get(2), f.get(2).endsWith(", \"second\", 0.0, 0.0, 0.0"));

		// Replacing the file's header with a different one makes the next snapshot dialog warn.
		write(snap("AB12345"), HDR.replace("DO_mg_l", "Depth_m"));
		m.findViewById(R.id.snapshot_btn).performClick();
		assertEquals("Saved headers different from current headers!", shadowOf(alert()).getMessage().toString());
	}

	@Test
	public void snapshotBeforeAnyDataSaysNoDataYet() {
		sonde = Host.sonde("Sonde", MAC, 50);
		// A silent sonde sends no data, so the button enables but there are no values to save and
		// no file is created.
		sonde.silent = true;
		launch();
		assertTrue(waitFor(() -> m.findViewById(R.id.snapshot_btn).isEnabled()));
		m.findViewById(R.id.snapshot_btn).performClick();
		assertEquals("No data yet", toast());
		assertFalse(snap("AB12345").exists());
	}

	@Test
	public void autoSnapshotSavesEveryDataRowWhileOn() {
		connected();
		autoSnapshot(0);
		assertTrue(text(R.id.status), text(R.id.status).endsWith("(Auto ON)"));
		nextData();
		int n = lines(snap("AB12345")).size();
		String time = nextData().get("data");
		List<String> f = lines(snap("AB12345"));
		// n >= 2 means the header and at least one automatic row already exist, and the next data
		// row must add more.
		assertTrue(n >= 2 && f.size() > n);
		assertEquals(HDR, f.get(0));
		// The newest line holds the Time of the last data row.
		assertTrue(f.get(f.size() - 1).contains(", " + time + ", "));

		autoSnapshot(1);
		assertTrue(text(R.id.status).endsWith("(Auto OFF)"));
		n = lines(snap("AB12345")).size();
		nextData();
		nextData();
		// With automatic snapshots off, two more data rows leave the line count unchanged.
		assertEquals(n, lines(snap("AB12345")).size());
	}

	@Test
	public void reviewShowsTheSnapshotGridAndFilesAndSharesThem() throws IOException {
		connected();
		snapshot("a");
		// A second snapshot file, OLD, gives Review two names to list.
		write(snap("OLD"), HDR, "01/01/24, 10:00:00, 20.1, 7.1, 8.2, \"\", 0.0, 0.0, 0.0");
		menu(R.id.snapshot_loc_menu);
		enter(alert(), "OLD"); // Review opens on the named file; share all still sends every file
		m.findViewById(R.id.review).performClick();
		Review r = review(started());

		CustomGrid g = r.findViewById(R.id.grid2);
		assertEquals(1, g.getHeaderViewsCount());
		assertEquals(2, g.getCount()); // the header row, then the one snapshot
		// Row 0 of r.data holds the column headers, with temperature in column 2.
		assertTrue(r.data[0][2].startsWith("Temp"));
		assertEquals(List.of("AB12345", "OLD"), items(((Spinner) r.findViewById(R.id.logs)).getAdapter()));

		r.findViewById(R.id.share_current).performClick();
		Intent s = shared(r);
		assertEquals(Intent.ACTION_SEND, s.getAction());
		// Share current sends the file Review opened on, OLD.
		assertEquals(Uri.fromFile(snap("OLD")), s.getParcelableExtra(Intent.EXTRA_STREAM));

		r.findViewById(R.id.share_all).performClick();
		s = shared(r);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, s.getAction());
		// Share all sends every snapshot file as a list of file URIs, AB12345 then OLD.
		assertEquals(List.of(Uri.fromFile(snap("AB12345")), Uri.fromFile(snap("OLD"))),
				s.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		r.findViewById(R.id.close).performClick();
		assertTrue(r.isFinishing());
	}

	@Test
	public void reviewFromTheMenuDeletesOneThenAllAndCloses() throws IOException {
		connected();
		write(snap("AB12345"), HDR, "01/01/24, 10:00:00, 20.1, 7.1, 8.2, \"\", 0.0, 0.0, 0.0");
		write(snap("OLD"), HDR, "01/01/24, 11:00:00, 20.1, 7.1, 8.2, \"\", 0.0, 0.0, 0.0");
		menu(R.id.view_snapshots_menu);
		Review r = review(started());
		// Opening Review from the menu sends scr -off a second time; the first was sent while
		// connecting.
		assertEquals(2, Collections.frequency(received(), "scr -off"));

		r.findViewById(R.id.delete_current).performClick();
		button(alert(), AlertDialog.BUTTON_POSITIVE);
		// Deleting the current file removes only that one, and Review stays open while another
		// file remains.
		assertFalse(snap("AB12345").exists());
		assertTrue(snap("OLD").exists());
		assertFalse(r.isFinishing());

		r.findViewById(R.id.delete_all).performClick();
		button(alert(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(snap("OLD").exists());
		// After deleting all there is nothing left to show, so Review toasts and finishes.
		assertEquals("No snapshots saved", toast());
		assertTrue(r.isFinishing());
	}

	@Test
	public void viewLogsShowsDownloadedLogsWithoutHeaderRow() throws IOException {
		launch();
		// The last row holds 30000000 to check that a large value loads as 3.0E7.
		write(log("LOG1.csv"), "Date,Time,Temp_Deg_C", "01/01/24,10:00:00,20.1", "01/01/24,10:05:00,30000000");
		write(log("CAL.csv"), "x,y", "1,2");
		write(log("notes.txt"), "x,y", "1,2");
		menu(R.id.view_logs_menu);
		Intent i = started();
		assertEquals("", i.getStringExtra("logfile"));
		Review r = review(i);
		// Only LOG1.csv is listed; CAL.csv and notes.txt in the same folder must be left out.
		assertEquals(List.of("LOG1.csv"), items(((Spinner) r.findViewById(R.id.logs)).getAdapter()));
		CustomGrid g = r.findViewById(R.id.grid2);
		// A log has no header view; its header is row 0 of the three grid rows.
		assertEquals(0, g.getHeaderViewsCount());
		assertEquals(3, g.getCount());
		assertEquals(3.0E7f, Float.parseFloat(r.data[2][2]), 0);
	}

	@Test
	public void gridCellBordersMeetWhereTheNextCellStarts() {
		GridRow row = new GridRow(RuntimeEnvironment.getApplication());
		row.setTextHeight(20);
		// Two cells, 40 and 60 wide.
		row.setCellWidths(new int[] {40, 60});
		row.setCells(new String[] {"a", "b"});
		List<Float> edges = new ArrayList<>();
		// A Canvas that records each rectangle's left and right edges and draws no text.
		row.onDraw(new Canvas() {
			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint p) {
				edges.add(left);
				edges.add(right);
			}

			@Override
			public void drawText(String text, float x, float y, Paint p) {}
		});
		// edges holds left0, right0, left1, right1, so the first cell's right edge must equal the
		// second's left, with no gap or overlap.
		assertEquals(edges.get(1), edges.get(2));
	}

	@Test
	public void snapshotFileNameIsUsedBySnapshotsStatusAndReview() {
		connected();
		snapshot("before");
		menu(R.id.snapshot_loc_menu);
		// The dialog is filled in with the current snapshot name.
		assertEquals("AB12345", find(alert().getWindow().getDecorView(), EditText.class).getText().toString());
		enter(alert(), "RIVER");
		// The name is kept in the Manta shared preferences under snapshot_file_name.
		assertEquals("RIVER", m.getSharedPreferences("Manta", Context.MODE_PRIVATE).getString("snapshot_file_name", null));
		assertTrue(text(R.id.status), text(R.id.status).contains("Snapshot: RIVER"));
		snapshot("river");
		// Each file holds the header and one row; renaming leaves the old file untouched.
		assertEquals(2, lines(snap("RIVER")).size());
		assertEquals(2, lines(snap("AB12345")).size());

		m.findViewById(R.id.review).performClick();
		Review r = review(started());
		// Review opens on the current snapshot name and selects it in the spinner.
		assertEquals("RIVER", r.file_to_load);
		assertEquals("RIVER", ((Spinner) r.findViewById(R.id.logs)).getSelectedItem());

		menu(R.id.snapshot_loc_menu);
		// An empty name goes back to AB12345, and the next row is appended to that file again,
		// making three lines.
		enter(alert(), "");
		assertTrue(text(R.id.status).contains("Snapshot: AB12345"));
		snapshot("back");
		assertEquals(3, lines(snap("AB12345")).size());
		assertEquals(2, lines(snap("RIVER")).size());
	}

	@Test
	public void calibrationLogIsFetchedShownSavedAndShared() {
		connected();
		menu(R.id.callog_menu);
		// The sonde has no CAL.LOG yet, so the app shows this toast.
		assertTrue(waitFor(() -> "No calibration log present".equals(toast())));
		nextData(); // scrolling is back

		// Gives the sonde a calibration log with a header and two rows.
		sonde.files.put("CAL.LOG", new ArrayList<>(List.of("Date,Time,Param,Value,Result",
				"01/02/24,09:00:00,pH,7.00,Done", "01/02/24,09:10:00,SpCond,500,Failed")));
		menu(R.id.callog_menu);
		Intent i = started();
		// The log is saved unchanged as CALLOG.csv in the logs folder and is also passed to Review
		// in the callog extra.
		List<String> saved = lines(log("CALLOG.csv"));
		assertEquals(sonde.files.get("CAL.LOG"), saved);
		assertEquals(saved, i.getStringArrayListExtra("callog"));
		Review r = review(i);
		CustomGrid g = r.findViewById(R.id.grid2);
		// One header view plus the two calibration rows.
		assertEquals(1, g.getHeaderViewsCount());
		assertEquals(3, g.getCount());

		r.findViewById(R.id.save).performClick();
		enter(alert(), "run1");
		// Save writes a copy under the typed name in upper case with a .csv extension.
		assertEquals(saved, lines(log("RUN1.csv")));

		r.findViewById(R.id.share_current).performClick();
		Uri u = shared(r).getParcelableExtra(Intent.EXTRA_STREAM);
		// Share sends the saved CALLOG.csv, and that file exists on disk.
		assertEquals(Uri.fromFile(log("CALLOG.csv")), u);
		assertTrue(new File(u.getPath()).exists());
	}

	@Test
	public void saveLocationNeedsAFreshFixAndStoresTheTag() {
		LocationManager app = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(app).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		connected();
		assertFalse(saveLocationItem().isEnabled()); // no fix yet

		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(51.5);
		loc.setLongitude(-0.12);
		loc.setTime(System.currentTimeMillis());
		// The location goes through the activity's own LocationManager, the same service the app
		// uses.
		shadowOf((LocationManager) m.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		idle();
		assertTrue(saveLocationItem().isEnabled());

		menu(R.id.save_location_menu);
		// The tag is trimmed before it is stored.
		enter(alert(), " weir ");
		DBHelper db = new DBHelper(m);
		// loadLocations reads through the database field, so it must be set first.
		db.database = db.getReadableDatabase();
		db.loadLocations();
		assertEquals(1, db.locations.size());
		DBHelper.LocRecord rec = db.locations.get(0);
		assertEquals("weir", rec.tag);
		assertEquals(51.5, rec.lat, 1e-9);
		assertEquals(-0.12, rec.lon, 1e-9);

		loc.setTime(System.currentTimeMillis() - 6 * 60 * 1000); // a fix over 5 minutes old
		m.onGotLocation(loc);
		// A location older than five minutes disables the item again.
		assertFalse(saveLocationItem().isEnabled());
	}

	private MenuItem saveLocationItem() {
		// Each call opens a new popup from the More button and reads the item from it.
		m.findViewById(R.id.more).performClick();
		return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.save_location_menu);
	}
}
