/*
 * Tests the "more" menu actions that read or change device settings, each run against the sonde
 * made by Host. Each test checks the commands the sonde received, the saved preferences, and what
 * the screen and dialogs show. Most steps end with nextData, so the next action starts again from
 * normal scrolling. Helpers wait for a showing dialog that holds a view or an alert with a given
 * title, reopen the menu to read an item's current title, reload the scroll interval from
 * preferences, and cut the received list from the last use of a command.
 */
package uk.co.velsarex.proteus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

/** Device files, scroll interval, logging, circulator, wipe, log setup, clock, parameters, versions, #ERROR. */
public class DeviceSettingsTest extends AppHarness {

	/** The showing dialog that holds this view. */
	private Dialog dlg(int id) {
		// The latest dialog may be an earlier, closed one, so it must also be showing and hold the
		// view.
		assertTrue(waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(id) != null));
		return dialog();
	}

	/** The showing AlertDialog with this title. */
	private AlertDialog titled(String t) {
		assertTrue(waitFor(() -> alert() != null && alert().isShowing()
				&& t.equals(String.valueOf(shadowOf(alert()).getTitle()))));
		return alert();
	}

	private static void set(Dialog d, int id, String s) {
		((TextView) d.findViewById(id)).setText(s);
	}

	private static boolean checked(Dialog d, int id) {
		return ((CompoundButton) d.findViewById(id)).isChecked();
	}

	/** The menu item's title as the "more" menu shows it now. */
	private String title(int id) {
		m.findViewById(R.id.more).performClick();
		return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id).getTitle().toString();
	}

	/** The interval as the app reloads it from its preferences. */
	private int savedInterval() {
		// Zeroing first proves the value came from loadConfig and was not left over in memory.
		m.scroll_interval = 0;
		m.loadConfig();
		return m.scroll_interval;
	}

	/** The commands received from the last `cmd` on. */
	private List<String> from(String cmd) {
		List<String> r = received();
		// lastIndexOf skips earlier runs of the same command; a command never sent gives -1, and
		// subList throws.
		return r.subList(r.lastIndexOf(cmd), r.size());
	}

	private List<String> columns() {
		List<String> c = new ArrayList<>();
		// Each row's "hdr1" is its column name, e.g. "Date" or "Temp".
		for (var r : rows()) c.add(r.get("hdr1"));
		return c;
	}

	@Test
	public void deviceFilesAreListedDownloadedDeletedAndWiped() throws Exception {
		connected();
		// CAL.LOG is added after connecting; the chooser below still offers only the two log
		// files.
		sonde.files.put("CAL.LOG", Collections.synchronizedList(new ArrayList<>(List.of("01/01/25,10:00:00,pH,7.00,Done"))));
		List<String> log1 = new ArrayList<>(sonde.files.get("LOG1.CSV"));

		menu(R.id.download_logs_menu);
		AlertDialog c = titled("Choose log file");
		ListView lv = c.getListView();
		assertEquals(2, lv.getCount()); // CAL.LOG is not offered
		// The size counts each line plus 2 for its line ending; e.g. a 30-character line adds 32.
		assertEquals("LOG1.CSV [" + log1.stream().mapToInt(l -> l.length() + 2).sum() + "]", lv.getItemAtPosition(0));
		assertTrue(((String) lv.getItemAtPosition(1)).startsWith("LOG2.CSV ["));
		lv.setItemChecked(0, true);
		// The positive button downloads the file: it is written under proteus/logs on external
		// storage, and Review is started with the "logfile" extra.
		button(c, AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> shadowOf(m).peekNextStartedActivity() != null));
		Intent review = shadowOf(m).getNextStartedActivity();
		assertEquals(Review.class.getName(), review.getComponent().getClassName());
		assertEquals("LOG1.CSV", review.getStringExtra("logfile"));
		File saved = new File(Environment.getExternalStorageDirectory(), "proteus/logs/LOG1.CSV");
		assertEquals(log1, Files.readAllLines(saved.toPath()));
		nextData();

		menu(R.id.download_logs_menu);
		c = titled("Choose log file");
		c.getListView().setItemChecked(1, true);
		// The neutral button deletes, but only after the confirmation alert is accepted.
		button(c, AlertDialog.BUTTON_NEUTRAL);
		AlertDialog confirm = titled("Confirmation");
		assertEquals("Delete LOG2.CSV from the device?", shadowOf(confirm).getMessage().toString());
		button(confirm, AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> "Successfully deleted".equals(toast())));
		assertFalse(sonde.files.containsKey("LOG2.CSV"));
		nextData();

		menu(R.id.download_logs_menu);
		c = titled("Choose log file");
		assertEquals(1, c.getListView().getCount());
		button(c, AlertDialog.BUTTON_NEGATIVE);
		nextData();

		menu(R.id.wipe_menu);
		// Wiping removes the log files but keeps CAL.LOG.
		assertTrue(waitFor(() -> sent("wipe") && !sonde.files.containsKey("LOG1.CSV")));
		assertEquals(List.of("CAL.LOG"), new ArrayList<>(sonde.files.keySet()));
		nextData();
		menu(R.id.download_logs_menu);
		assertEquals(0, titled("Choose log file").getListView().getCount());
	}

	@Test
	public void scrollIntervalPresetOrCustomIsSavedAndUsedBadValueLeavesIt() {
		connected();
		menu(R.id.scroll_menu);
		Dialog d = dlg(R.id.scroll_seconds);
		((Spinner) d.findViewById(R.id.scroll_seconds)).setSelection(2); // 5 s
		// Spinner position 2 is the 5 s preset, sent as "scr -on -t 5" and saved.
		click(d, R.id.scroll_ok);
		assertTrue(waitFor(() -> sent("scr -on -t 5")));
		assertEquals(5, savedInterval());
		nextData();

		menu(R.id.scroll_menu);
		d = dlg(R.id.scroll_custom);
		set(d, R.id.scroll_custom, "45");
		click(d, R.id.scroll_ok);
		assertTrue(waitFor(() -> sent("scr -on -t 45")));
		assertEquals(45, savedInterval());

		menu(R.id.scroll_menu);
		d = dlg(R.id.scroll_custom);
		assertEquals("45", text(d, R.id.scroll_custom));
		set(d, R.id.scroll_custom, "200");
		// 200 is refused: the dialog closes and scrolling restarts at the saved 45, so "scr -on -t
		// 45" is counted a second time.
		click(d, R.id.scroll_ok);
		assertFalse(d.isShowing());
		assertTrue(waitFor(() -> Collections.frequency(received(), "scr -on -t 45") == 2));
		assertEquals(45, savedInterval());

		menu(R.id.scroll_menu);
		click(dlg(R.id.scroll_custom), R.id.scroll_ok); // the custom value shown stays chosen
		assertTrue(waitFor(() -> Collections.frequency(received(), "scr -on -t 45") == 3));
		assertEquals(45, savedInterval());
		menu(R.id.scroll_menu);
		dlg(R.id.scroll_custom).cancel(); // the back button
		// Backing out also restarts scrolling, which makes the fourth "scr -on -t 45".
		assertTrue(waitFor(() -> Collections.frequency(received(), "scr -on -t 45") == 4));
	}

	@Test
	public void loggingAndCirculatorTitlesFollowTheDevice() {
		connected();
		assertEquals("Turn logging ON", title(R.id.log_on_menu));
		menu(R.id.log_on_menu);
		assertTrue(waitFor(() -> sent("log -on") && m.comm_state == MainIntf.EXPECT_DATA));
		assertTrue(sonde.logging);
		// The status is built from the device's reply: state, file and interval, with two spaces
		// before "to".
		assertTrue(text(R.id.status).startsWith("Logging ON  to LOG1.CSV (5 min)"));
		assertEquals("Turn logging OFF", title(R.id.log_on_menu));
		menu(R.id.log_on_menu);
		assertTrue(waitFor(() -> sent("log -off") && m.comm_state == MainIntf.EXPECT_DATA));
		assertTrue(text(R.id.status).startsWith("Logging OFF  to LOG1.CSV"));
		assertEquals("Turn logging ON", title(R.id.log_on_menu));
		// The interval becomes -1 when the status names none.
		m.parseLogStatusLine("logging off"); // a status with no interval
		assertEquals(-1, m.logging_interval);

		assertEquals("Circulator OFF", title(R.id.circ_menu));
		menu(R.id.circ_menu);
		assertTrue(waitFor(() -> sent("circ -on") && m.circulator_on));
		assertEquals("Circulator ON", title(R.id.circ_menu));
		// Turning the circulator on adds no data row; there are still 5.
		assertEquals(5, rows().size()); // the circulator value is still dropped

		sonde.circulatorFitted = false;
		menu(R.id.circ_menu);
		assertTrue(waitFor(() -> "Circulator error: not fitted".equals(toast())));
		assertTrue(sent("circ -off"));
		nextData();
		// The failed switch-off shows the device's error as a toast, sends "circ -off" and leaves
		// the title at "Circulator ON".
		assertEquals("Circulator ON", title(R.id.circ_menu));
	}

	@Test
	public void logSetupShowsChangesAndRestartsLoggingCancelSendsNothing() {
		connected();
		menu(R.id.log_setup_menu);
		Dialog d = dlg(R.id.logsetup_file);
		assertEquals("LOG1.CSV", text(d, R.id.logsetup_file));
		assertEquals("5", text(d, R.id.logsetup_interval));
		assertTrue(checked(d, R.id.logsetup_min));
		set(d, R.id.logsetup_file, "RIVER.CSV");
		set(d, R.id.logsetup_interval, "30");
		// A click, not setChecked, so the radio group unchecks minutes as a user's tap would.
		d.findViewById(R.id.logsetup_sec).performClick();
		click(d, R.id.logsetup_ok);
		assertTrue(waitFor(() -> text(R.id.status).startsWith("Logging ON  to RIVER.CSV (30 sec)")));
		nextData();
		// The whole chain in order: logging off, new settings, save, logging on, then scrolling
		// again.
		assertEquals(List.of("log -off", "log -f RIVER.CSV -t 30 -sec", "wconfig", "log -on", "scr -on -t 2"),
				from("log -off"));

		menu(R.id.log_setup_menu);
		d = dlg(R.id.logsetup_file);
		assertEquals("RIVER.CSV", text(d, R.id.logsetup_file)); // read back from the device
		assertEquals("30", text(d, R.id.logsetup_interval));
		assertTrue(checked(d, R.id.logsetup_sec));
		click(d, R.id.logsetup_cancel);
		nextData();
		List<String> r = received();
		assertEquals(1, Collections.frequency(r, "wconfig"));
		// Cancel sent no second wconfig and no second "log -f".
		assertEquals(1, r.stream().filter(s -> s.startsWith("log -f")).count());
	}

	@Test
	public void dateTimeIsShownSetCancelledAndABadDateShowsTheErrorWithItsState() {
		connected();
		menu(R.id.setupdt_menu);
		Dialog d = dlg(R.id.setupdt_date);
		assertEquals(new SimpleDateFormat("MM/dd/yy", Locale.US).format(new Date()), text(d, R.id.setupdt_date));
		LocalTime phone = LocalTime.parse(text(d, R.id.setupdt_time)); // the phone's clock, not the device's
		// The time is prefilled from the phone, so it must lie within 30 seconds of now.
		assertTrue(Math.abs(Duration.between(phone, LocalTime.now()).getSeconds()) < 30);
		set(d, R.id.setupdt_date, "01/02/25");
		set(d, R.id.setupdt_time, "10:20:30");
		// Only "date 01/02/25" goes out at once; the time follows after the device confirms the
		// date.
		click(d, R.id.setupdt_ok);
		// The Date row's data carries a leading space, as the device sends it.
		assertTrue(waitFor(() -> rows().size() > 1 && " 01/02/25".equals(rows().get(0).get("data"))));
		assertTrue(rows().get(1).get("data").startsWith("10:2"));
		assertFalse(d.isShowing());

		menu(R.id.setupdt_menu);
		d = dlg(R.id.setupdt_cancel);
		assertTrue(text(d, R.id.setupdt_current).startsWith("Device clock: 01/02/25 10:"));
		click(d, R.id.setupdt_cancel);
		nextData();
		// A single "date " command means Cancel sent nothing.
		assertEquals(1, received().stream().filter(s -> s.startsWith("date ")).count());

		menu(R.id.setupdt_menu);
		d = dlg(R.id.setupdt_date);
		set(d, R.id.setupdt_date, "13/45/99");
		// The device rejects this date; the alert names its message and the state the app was in.
		click(d, R.id.setupdt_ok);
		AlertDialog e = titled("Error from the device");
		String msg = shadowOf(e).getMessage().toString();
		assertTrue(msg, msg.contains("bad date") && msg.contains("EXPECT_DT_CONFIRM_DATE (43)"));
		nextData();
		// After the error the device keeps the earlier date.
		assertEquals(" 01/02/25", rows().get(0).get("data"));
	}

	@Test
	public void chosenParametersAreWrittenAndBecomeTheColumnsCancelKeepsThem() {
		connected();
		menu(R.id.manta_sp_menu);
		assertTrue(waitFor(() -> shadowOf(m).peekNextStartedActivityForResult() != null));
		ShadowActivity.IntentForResult started = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(MainIntf.SENSORS_ACTIVITY_ID, started.requestCode);
		Intent i = started.intent;
		assertEquals(List.of("Temp", "pH", "SpCond", "DO", "Depth"), i.getStringArrayListExtra("params"));
		// The names are read from "p -l" and the ticks from "p"; the names come in the device's
		// order.
		assertEquals(List.of("Temp", "pH", "DO"), i.getStringArrayListExtra("selected"));

		Activity a = Robolectric.buildActivity(SensorsActivity.class, i).setup().get();
		ListView lv = a.findViewById(R.id.sensors_list);
		lv.setItemChecked(1, false);
		// Unticks pH (position 1) and ticks Depth (position 4).
		lv.setItemChecked(4, true);
		a.findViewById(R.id.sensors_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		shadowOf(m).receiveResult(i, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		assertTrue(waitFor(() -> columns().equals(List.of("Date", "Time", "Temp", "DO", "Depth"))));
		// One "p -a" per chosen name in list order, then wconfig, then "hdr" as everything is read
		// again.
		assertEquals(List.of("p -delall", "p -a Temp", "p -a DO", "p -a Depth", "wconfig", "hdr"),
				from("p -delall").subList(0, 6));
		nextData();
		// Depth is the fifth row, after Date, Time, Temp and DO.
		double depth = Double.parseDouble(rows().get(4).get("data"));
		assertTrue(depth > 1 && depth < 2);

		menu(R.id.manta_sp_menu);
		assertTrue(waitFor(() -> shadowOf(m).peekNextStartedActivityForResult() != null));
		i = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(List.of("Temp", "DO", "Depth"), i.getStringArrayListExtra("selected"));
		a = Robolectric.buildActivity(SensorsActivity.class, i).setup().get();
		a.findViewById(R.id.sensors_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		shadowOf(m).receiveResult(i, Activity.RESULT_CANCELED, null);
		nextData();
		assertEquals(List.of("Date", "Time", "Temp", "DO", "Depth"), columns());
		// A cancelled result carries no data; no "p -delall" is sent, and the columns stay as they
		// were.
		assertEquals(1, Collections.frequency(received(), "p -delall"));
	}

	@Test
	public void deviceAndSoftwareVersionsAreShown() {
		connected();
		menu(R.id.manta_version_menu);
		// Firmware, serial and MAC each sit on a line of their own in the message.
		assertEquals("Firmware ver: V6.10\nSerial no: AB12345\nMac addr: " + MAC,
				shadowOf(titled("Device version")).getMessage().toString());
		menu(R.id.sw_ver_menu);
		assertEquals("Version: 1.0", shadowOf(titled("Control Software Version")).getMessage().toString());
	}
}
