/*
 * Checks what the main activity does from launch to a live link: the Bluetooth-off panel, the list
 * of found devices and what tapping each kind does, the no-devices text, the saved name filter,
 * connecting by a typed MAC address, the settings button, and the commands sent while starting up.
 * Tests set up devices through Host and the harness, launch the activity held in m, then read its
 * views, toasts and the commands the device received.
 */
package uk.co.velsarex.proteus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import standin.Host;

/** Start, scan, the name filter, connecting by MAC and from the results. */
public class ScanTest extends AppHarness {

	/**
	 * Checks only the view's own visibility, so a view inside a hidden parent still counts as
	 * shown.
	 */
	private boolean shown(int id) {
		return m.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private ListView results() {
		return (ListView) m.findViewById(R.id.results);
	}

	@Test
	public void adapterOffOrMissingShowsBluetoothOffPanel() {
		launch();
		assertTrue(shown(R.id.bt_is_off));
		assertEquals("Bluetooth is not enabled", text(R.id.status));

		// With no adapter at all the same panel shows; only the status text differs.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		launch();
		assertTrue(shown(R.id.bt_is_off));
		assertEquals("No Bluetooth adapter found", text(R.id.status));
	}

	@Test
	public void onePairedDeviceConnectsByItselfAndShowsData() {
		connected();
		assertTrue(shown(R.id.center_container));
		assertEquals(5, rows().size()); // Date, Time and three parameters: circulator dropped
		assertEquals("Temp", rows().get(2).get("hdr1"));
		// The unit string is the degree sign followed by C.
		assertEquals("\u00b0C", rows().get(2).get("hdr2"));
		assertEquals("mg/l", rows().get(4).get("hdr2"));
		double temp = Double.parseDouble(rows().get(2).get("data"));
		assertTrue(temp > 19 && temp < 22);
	}

	@Test
	public void severalDevicesAreListedAndAPairedRowConnects() {
		sonde = Host.sonde("Sonde", MAC, 50);
		// A second device in range but not paired, so its row offers pairing instead of a
		// connection.
		Host.inRange("00:11:22:33:44:55", "Other", BluetoothDevice.BOND_NONE);
		launch();
		assertTrue(waitFor(() -> shown(R.id.results)));
		// Each row is the device name, a newline, then its pairing state in brackets.
		assertEquals("Sonde\n[Paired]", results().getAdapter().getItem(0));
		assertEquals("Other\n[Open settings to pair]", results().getAdapter().getItem(1));

		// Tapping the unpaired row opens the system Bluetooth settings instead of connecting.
		shadowOf(results()).performItemClick(1);
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(m).getNextStartedActivity().getAction());
		shadowOf(results()).performItemClick(0);
		// Tapping the paired row connects; data rows appearing prove it.
		assertTrue(waitFor(() -> !rows().isEmpty()));
	}

	@Test
	public void noDeviceFoundShowsNoDevicesText() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		launch();
		// The adapter is on but nothing is in range, so the results container shows only the
		// no-devices text.
		assertTrue(waitFor(() -> shown(R.id.results_container)));
		assertTrue(shown(R.id.results_no_mantas));
		assertFalse(shown(R.id.results));
	}

	@Test
	public void scanFilterIsSavedShownAndUsedByTheNextScan() {
		sonde = Host.sonde("Sonde", MAC, 50);
		// Both devices are paired here, so the unfiltered scan lists two and waits for a choice
		// instead of connecting by itself.
		Host.inRange("00:11:22:33:44:55", "Other", BluetoothDevice.BOND_BONDED);
		launch();
		assertTrue(waitFor(() -> shown(R.id.results)));
		assertEquals("No filter", text(R.id.disp_scan_filter));

		m.findViewById(R.id.change_scan_filter).performClick();
		// Leading and trailing spaces are trimmed before the filter is saved.
		enter(alert(), " son ");
		assertEquals("son", m.loadScanFilter());
		assertEquals("Filter: son", text(R.id.disp_scan_filter));
		assertTrue(waitFor(() -> !rows().isEmpty())); // only Sonde found, so it connects

		menu(R.id.scan_filter_menu);
		enter(alert(), "oth");
		assertEquals("oth", m.loadScanFilter());
		assertEquals("Filter: son", text(R.id.disp_scan_filter)); // takes effect on the next scan
	}

	@Test
	public void connectByMacSavesAndReloadsTheAddress() {
		sonde = Host.sonde("Sonde", MAC, 50);
		Host.inRange("00:11:22:33:44:55", "Other", BluetoothDevice.BOND_BONDED);
		launch();
		assertTrue(waitFor(() -> shown(R.id.results)));

		m.findViewById(R.id.by_mac).performClick();
		// GG is not hexadecimal, so the address is refused with a toast and nothing connects.
		enter(alert(), "00:11:22:GG:00:00");
		assertEquals("Invalid MAC", toast());

		m.findViewById(R.id.by_mac).performClick();
		// A lowercase address is accepted; the reopened dialog then shows MAC exactly as the
		// constant is written.
		enter(alert(), MAC.toLowerCase());
		assertTrue(waitFor(() -> !rows().isEmpty()));
		m.findViewById(R.id.by_mac).performClick();
		assertEquals(MAC, find(alert().getWindow().getDecorView(), EditText.class).getText().toString());
	}

	@Test
	public void bluetoothSettingsButtonOpensSystemSettings() {
		launch();
		m.findViewById(R.id.bt_settings).performClick();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(m).getNextStartedActivity().getAction());
	}

	@Test
	public void startUpExchangeFillsTheStatusLine() {
		connected();
		// The exact commands the device received while connecting, in order; an added, missing or
		// reordered command fails this.
		assertEquals(List.of("scr -off", "log -echooff", "gui -on", "hdr", "p -l", "log", "scr -on -t 2"), received());
		// The status line must begin with the logging state, the log file and its interval, then
		// the snapshot name on the next line.
		assertTrue(text(R.id.status), text(R.id.status).startsWith("Logging OFF  to LOG1.CSV (5 min)\nSnapshot: AB12345"));
	}
}
