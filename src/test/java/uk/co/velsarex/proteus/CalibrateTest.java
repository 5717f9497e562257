/*
 * Tests the calibration flow and the barometric pressure dialog against the sonde made by Host.
 * Each test drives the menu, the sensor list and the dialog buttons, then checks the commands the
 * sonde received and the alerts shown. Helpers count commands, read the message of the latest
 * alert, and wait for scrolling to restart one more time before the next data line. device() puts
 * lines straight into MainIntf's handler, so a test can feed replies the sonde would not give.
 */
package uk.co.velsarex.proteus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import standin.Host;

/** Calibrating a sensor and the barometric pressure dialog. */
public class CalibrateTest extends AppHarness {

	/**
	 * Version and logging are set before connected() so the start-up exchange already sees them.
	 */
	private void connect(String version, boolean logging) {
		sonde = Host.sonde("Sonde", MAC, 50);
		sonde.version = version;
		sonde.logging = logging;
		connected();
	}

	/**
	 * Counts exact matches among everything received, so a test compares counts taken before and
	 * after an action rather than totals.
	 */
	private int count(String cmd) {
		return Collections.frequency(received(), cmd);
	}

	private String msg() {
		// Gives "" while no alert exists, so waitFor conditions can compare strings without a null
		// check.
		return alert() == null ? "" : String.valueOf(shadowOf(alert()).getMessage());
	}

	/** Picks item i of the sensor list shown last and waits for the dialog holding view id. */
	private Dialog pick(int i, int id) {
		alert().getListView().setItemChecked(i, true);
		// The choice is confirmed with BUTTON_NEGATIVE. The wait covers the exchange with the
		// sonde that comes before the dialog opens.
		button(alert(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(waitFor(() -> dialog().isShowing() && dialog().findViewById(id) != null));
		return dialog();
	}

	private Dialog calibrate(int i, int id) {
		menu(R.id.calibrate_menu);
		return pick(i, id);
	}

	/** Waits until scrolling was restarted once more and data flows again. */
	private void scrollsAgain(int before) {
		// Needs exactly one more "scr -on -t 2" than before, so the restart done at connect does
		// not count.
		assertTrue(waitFor(() -> count("scr -on -t 2") == before + 1 && m.comm_state == MainIntf.EXPECT_DATA));
		nextData();
	}

	@Test
	public void oldFirmwareWarnsAndContinueDoesNotCalibrate() {
		connect("V5.2", false);
		menu(R.id.calibrate_menu);
		AlertDialog warn = alert();
		assertEquals("Firmware too old", String.valueOf(shadowOf(warn).getTitle()));
		button(warn, AlertDialog.BUTTON_POSITIVE);
		nextData();
		// The same warning alert is still the latest one, so no sensor list was built after
		// Continue.
		assertSame(warn, alert()); // no sensor list
		assertEquals(1, count("scr -off")); // only the start-up one
	}

	@Test
	public void valCalibrationOfPhWithLoggingOn() {
		connect("V6.10", true);
		menu(R.id.calibrate_menu);
		assertTrue(String.valueOf(shadowOf(alert()).getTitle()).contains("turn off logging"));
		button(alert(), AlertDialog.BUTTON_POSITIVE);
		ListAdapter list = alert().getListView().getAdapter();
		// Index 0 is BP_mmHg and index 2 is pH; pick and calibrate use these indexes below.
		assertEquals(4, list.getCount());
		for (int i = 0; i < 4; i++)
			assertEquals(new String[] {"BP_mmHg", "DO", "pH", "SpCond"}[i], list.getItem(i));

		Dialog d = pick(2, R.id.cal_text1);
		assertEquals("Calibrate pH", text(d, R.id.cal_text1));
		assertEquals("Enter the standard's value (0.00 to 14.00 units)", text(d, R.id.cal_text2));
		assertTrue(waitFor(() -> !text(d, R.id.cal_reading).isEmpty()));
		double reading = Double.parseDouble(text(d, R.id.cal_reading));
		// The reading comes from live data, so the test checks a range around the sonde's pH, not
		// an exact value.
		assertTrue(reading > 6.5 && reading < 8);
		assertEquals(View.GONE, d.findViewById(R.id.cal_btn_0).getVisibility());

		TextView value = d.findViewById(R.id.cal_value);
		View ok = d.findViewById(R.id.cal_btn_2);
		assertEquals("OK", ((TextView) ok).getText().toString());
		// OK stays disabled until the value field holds a number; "." alone does not enable it,
		// but "7" does.
		assertFalse(ok.isEnabled());
		value.setText(".");
		assertFalse(ok.isEnabled());
		value.setText("7");
		assertTrue(ok.isEnabled());

		click(d, R.id.cal_btn_1);
		assertEquals(m.getResources().getStringArray(R.array.cal_help)[2], msg());
		// Help shows in an alert while the calibration dialog stays open.
		assertTrue(d.isShowing());

		int scr = count("scr -on -t 2");
		click(d, R.id.cal_btn_2);
		assertTrue(waitFor(() -> msg().equals("Cal pH Done")));
		assertFalse(d.isShowing());
		scrollsAgain(scr);
		// A finished calibration leaves CAL.LOG among the sonde's files.
		assertTrue(sonde.files.containsKey("CAL.LOG"));
	}

	@Test
	public void outOfRangeValueAndCancelFail() {
		connect("V6.10", false);
		Dialog d = calibrate(2, R.id.cal_value);
		((TextView) d.findViewById(R.id.cal_value)).setText("20");
		// 20 lies above the 0.00 to 14.00 range offered for pH, so the device reports the failure.
		click(d, R.id.cal_btn_2);
		assertTrue(waitFor(() -> msg().equals("Cal pH Failed: value out of range")));

		int scr = count("scr -on -t 2");
		// cal_btn_3 cancels a new pH calibration, and that too ends in scrolling again.
		click(calibrate(2, R.id.cal_value), R.id.cal_btn_3);
		assertTrue(waitFor(() -> msg().equals("Cal pH Failed: cancelled")));
		scrollsAgain(scr);
	}

	@Test
	public void deviceErrorIsShownAndScrollingRestarts() {
		connect("V6.10", false);
		// The sonde refuses pH, so its error reply shows as an alert titled "Calibration error".
		sonde.param("pH").calibratable = false;
		int scr = count("scr -on -t 2");
		menu(R.id.calibrate_menu);
		alert().getListView().setItemChecked(2, true);
		button(alert(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(waitFor(() -> "Calibration error".equals(String.valueOf(shadowOf(alert()).getTitle()))));
		assertEquals("pH cannot be calibrated", msg());
		scrollsAgain(scr);
	}

	/** Lines from the device, handed to MainIntf as its Bluetooth thread does. */
	private void device(String... lines) {
		for (String l : lines) {
			byte[] b = (l + "\r\n").getBytes();
			// Each line gets "\r\n" as it would on the serial link; arg1 is the byte count.
			m.handler.obtainMessage(MainIntf.MESSAGE_READ, b.length, -1, b).sendToTarget();
		}
		// Runs the queued handler messages so every line has been handled when device returns.
		idle();
	}

	/** Starts calibrating pH while the stand-in keeps quiet, and answers "cal pH" with these lines instead. */
	private void calibratePhAnswering(String... lines) {
		// Taken before starting so the wait below needs this start's "cal pH" and not an earlier
		// one.
		int cal = count("cal pH");
		// With the sonde silent, only the lines passed in reach the app.
		sonde.silent = true;
		m.cal.start("pH");
		device(lines);
		assertTrue(waitFor(() -> count("cal pH") == cal + 1)); // heard, and left unanswered
		sonde.silent = false;
	}

	@Test
	public void aResultBeforeAnyStepAndABareQuitOptionEndTheCalibration() {
		connect("V6.10", false);
		calibratePhAnswering("Cal pH Failed: no sensor");
		assertEquals("Cal pH Failed: no sensor", msg());

		// A bare "#OPTION: Quit" puts Quit on cal_btn_3 and hides cal_btn_0; the earlier result
		// line ended the calibration before any step.
		calibratePhAnswering("#TEXT1: No pH sensor", "#TEXT2: Fit one and try again", "#OPTION: Quit");
		Dialog d = dialog();
		assertEquals("Quit", text(d, R.id.cal_btn_3));
		assertEquals(View.GONE, d.findViewById(R.id.cal_btn_0).getVisibility());
		int scr = count("scr -on -t 2");
		click(d, R.id.cal_btn_3);
		assertFalse(d.isShowing());
		scrollsAgain(scr);
	}

	@Test
	public void garbledCalCommandIsResent() {
		connect("V6.10", false);
		// The first "cal pH" is not understood, so a count of 2 shows the app sent it again.
		sonde.garbleNext("cal pH");
		Dialog d = calibrate(2, R.id.cal_text1);
		assertEquals("Calibrate pH", text(d, R.id.cal_text1));
		assertEquals(2, count("cal pH"));
	}

	@Test
	public void barometricPressureIsReadConvertedAndWritten() {
		connect("V6.10", false);
		Dialog d = calibrate(0, R.id.bp_mmhg);
		TextView mmhg = d.findViewById(R.id.bp_mmhg), ft = d.findViewById(R.id.bp_ft);
		mmhg.setText("733");
		double feet = Double.parseDouble(ft.getText().toString());
		// The two fields convert each other: 733 mmHg gives about 1000 ft, and 0 ft gives 760
		// mmHg.
		assertTrue(feet > 990 && feet < 1010);
		ft.setText("0");
		assertEquals("760", mmhg.getText().toString());

		mmhg.setText("700");
		// bp_check brings the field back to 760; bp_get then fills it with a value within 1 of the
		// sonde's barometer.
		click(d, R.id.bp_check);
		assertTrue(waitFor(() -> mmhg.getText().toString().equals("760")));
		click(d, R.id.bp_get);
		assertTrue(waitFor(() -> !mmhg.getText().toString().equals("760")));
		assertTrue(Math.abs(Integer.parseInt(mmhg.getText().toString()) - sonde.barometer()) <= 1);

		mmhg.setText("733");
		int scr = count("scr -on -t 2");
		click(d, R.id.bp_ok);
		assertTrue(waitFor(() -> !d.isShowing()));
		assertEquals(733, sonde.bp);
		assertEquals(1, sonde.saved);
		List<String> r = received();
		// "bp 733" is followed at once by wconfig, and sonde.saved shows a single save.
		assertEquals("wconfig", r.get(r.indexOf("bp 733") + 1));
		scrollsAgain(scr);

		int sent = received().size();
		Dialog c = calibrate(0, R.id.bp_mmhg);
		((TextView) c.findViewById(R.id.bp_mmhg)).setText("700");
		click(c, R.id.bp_cancel);
		assertFalse(c.isShowing());
		// scr + 1 because the OK path above already restarted scrolling once.
		scrollsAgain(scr + 1);
		assertEquals(733, sonde.bp);
		r = received();
		// No "bp" command is sent after Cancel, and the stored 733 is unchanged.
		assertFalse(r.subList(sent, r.size()).stream().anyMatch(s -> s.startsWith("bp")));
	}

	@Test
	public void bpButtonInDoCalibrationOpensThePressureDialog() {
		connect("V6.10", false);
		// In the DO dialog (index 1) cal_btn_0 is visible. Pressing it sends "exit", closes the
		// dialog and opens the pressure dialog.
		Dialog d = calibrate(1, R.id.cal_btn_0);
		assertEquals(View.VISIBLE, d.findViewById(R.id.cal_btn_0).getVisibility());
		click(d, R.id.cal_btn_0);
		assertTrue(waitFor(() -> dialog().isShowing() && dialog().findViewById(R.id.bp_mmhg) != null));
		assertFalse(d.isShowing());
		assertTrue(sent("exit"));
	}
}
