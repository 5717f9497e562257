/*
 * Drives the main activity through the harness to check the live data rows and their text size,
 * GPS coordinates on screen and in snapshots, USB serial adapter detection and permission, the
 * silent-link watchdog, pause and resume, the boot broadcast, and quitting. Each test prepares the
 * Host sonde or radio, acts on views of the activity held in m, then asserts on views, toasts,
 * logs, files or the commands the sonde received. HeldConnect is a Robolectric shadow that blocks
 * socket creation on a shared latch, so one test can pause the activity while its link thread is
 * still connecting.
 */
package uk.co.velsarex.proteus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;
import standin.HostBluetoothAdapter;
import standin.HostBluetoothDevice;

/** Live data and text size, location, the USB adapter, the link watchdog, boot and quit. */
public class LinkTest extends AppHarness {

	/**
	 * Asks the center list's adapter to build row 2 with no recycled view, so the size read is the
	 * adapter's current setting and not a stale on-screen view.
	 */
	private float dataTextSize() {
		ListView list = (ListView) m.findViewById(R.id.center_list);
		return ((TextView) ((ViewGroup) list.getAdapter().getView(2, null, list)).getChildAt(1)).getTextSize();
	}

	@Test
	public void newestThreeRowsShowAndTextSizeIsKept() {
		connected();
		nextData();
		nextData();
		java.util.Map<String, String> time = rows().get(1); // newest first
		// Equal-width time strings compare as text in clock order, so data > data1 > data2 means
		// the three columns hold the newest reading first.
		assertTrue(time.toString(), time.get("data").compareTo(time.get("data1")) > 0
				&& time.get("data1").compareTo(time.get("data2")) > 0);

		SeekBar bar = (SeekBar) m.findViewById(R.id.font_size);
		// Progress 10 gives a text size of 30, and later progress 16 gives 36; both pairs fit size
		// = progress + 20.
		m.onProgressChanged(bar, 10, true);
		assertEquals(30f, dataTextSize(), 0.01);
		ScaleGestureDetector pinch = new ScaleGestureDetector(m, m);
		// A 1.2 pinch on a size of 30 gives 36, and the seek bar is moved to match, to progress
		// 16.
		shadowOf(pinch).setScaleFactor(1.2f);
		m.onScale(pinch);
		m.onScaleEnd(pinch);
		assertEquals(36f, dataTextSize(), 0.01);
		assertEquals(16, bar.getProgress());

		// Relaunching checks that the progress set by the pinch was kept and not reset.
		launch();
		assertEquals(16, ((SeekBar) m.findViewById(R.id.font_size)).getProgress());
	}

	@Test
	public void locationFixIsShownAndGoesIntoSnapshots() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		connected();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.125);
		fix.setAltitude(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		// Coordinates are shown with two decimals, so -0.125 appears as -0.13 and an altitude of
		// 10 as 10.00.
		assertTrue(waitFor(() -> text(R.id.coords).equals("51.50, -0.13, 10.00")));

		m.findViewById(R.id.snapshot_btn).performClick();
		// Saved with an empty note; the saved row keeps the unrounded latitude, longitude and
		// altitude.
		enter(alert(), "");
		// AB12345 is the snapshot name that the status line reports after connecting.
		File csv = Review.getSnapshotFileName(m, "AB12345", false);
		List<String> lines = Review.loadFile(csv);
		assertTrue(lines.get(1), lines.get(1).endsWith(", 51.5, -0.125, 10.0"));
	}

	@Test
	public void usbSerialAdapterShowsUsbPanelAndConnectAsksPermission() {
		UsbManager um = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		UsbDevice other = usb("/dev/bus/usb/001/002", 0x1234);
		shadowOf(um).addOrUpdateUsbDevice(other, false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		launch();
		// A device with this vendor id is not taken as a serial adapter, so the USB panel stays
		// hidden.
		assertEquals(View.GONE, m.findViewById(R.id.usb_container).getVisibility());

		// Vendor 0x0403 is one the app recognises as usb-serial, as the next asserts show.
		UsbDevice serial = usb("/dev/bus/usb/001/003", 0x0403);
		shadowOf(um).addOrUpdateUsbDevice(serial, false);
		// The panel only appears after a new scan, which re-reads the attached USB devices.
		m.findViewById(R.id.scan_btn).performClick();
		assertEquals(View.VISIBLE, m.findViewById(R.id.usb_container).getVisibility());
		assertEquals("Found usb-serial adapter", text(R.id.status));

		m.findViewById(R.id.usb_connect).performClick();
		// Without permission the connect attempt ends in this toast.
		assertTrue(waitFor(() -> "Permission to open USB device not granted".equals(toast())));
		um.grantPermission(serial);
		m.findViewById(R.id.usb_connect).performClick();
		idle();
		// After permission is granted, a second connect adds no toast, so the count stays at the
		// one from the refused attempt.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/**
	 * Only the device name and vendor id vary between calls; product id 0x6001 and the empty
	 * configuration list are fixed, and the serial reader stub returns the same serial for any
	 * request.
	 */
	private static UsbDevice usb(String name, int vendor) {
		return new UsbDevice.Builder(name, vendor, 0x6001, 0, 0, 0, "m", "p", "1.0", new UsbConfiguration[0],
				"serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String p) { return "serial"; }
				});
	}

	@Test
	public void silentLinkIsClosedAndANewScanStarts() {
		connected();
		sonde.silent = true; // the device powers down: no data, and gone from the radio
		((HostBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).inRange.clear();
		// A last-contact time one second beyond MAX_BT_TIMEOUT, so the watchdog sees the link as
		// timed out on its next check.
		long silentSince = System.currentTimeMillis() - MainIntf.MAX_BT_TIMEOUT - 1000;
		// Polls for up to 15 seconds, rewriting last_comms while a link exists, until the
		// no-devices text of a new scan shows.
		assertTrue(Host.waitFor(() -> {
			if (m.bt != null) ReflectionHelpers.setField(m, "last_comms", silentSince); // over data still in flight
			return m.findViewById(R.id.results_no_mantas).isShown();
		}, 15000));
		// The watchdog sends gui -off to the device before dropping the link and leaving m.bt
		// null.
		assertTrue(sent("gui -off"));
		assertNull(m.bt);
	}

	@Test
	public void leavingTheAppAndComingBackConnectsAgain() {
		connected();
		// Stopping the activity closes the link.
		ctl.pause().stop();
		assertNull(m.bt);
		ctl.restart().resume(); // onRestart, onStart, onResume
		nextData();
		// One fresh data row and the state back at EXPECT_DATA show that a new link was made.
		assertEquals(MainIntf.EXPECT_DATA, m.comm_state);
	}

	/** Holds each connection that the app opens until the test lets it go on. */
	@Implements(BluetoothDevice.class)
	public static class HeldConnect extends HostBluetoothDevice {
		/**
		 * Static because Robolectric creates the shadow instances itself; it must be set before
		 * the app connects, or await fails on null.
		 */
		static CountDownLatch go;

		@Implementation
		@Override
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
			try {
				// Blocks the app's link thread inside the connect until the test counts the latch
				// down.
				go.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the link thread can still see it once the socket
				// returns.
				Thread.currentThread().interrupt();
			}
			return super.createInsecureRfcommSocketToServiceRecord(uuid);
		}
	}

	@Test
	@Config(shadows = HeldConnect.class)
	public void leavingWhileConnectingEndsTheLinkThread() {
		// A fresh latch on each run, so a count left by another test cannot release this one.
		HeldConnect.go = new CountDownLatch(1);
		sonde = Host.sonde("Sonde", MAC, 50);
		launch();
		// Waits until the link thread is blocked inside HeldConnect.
		assertTrue(waitFor(() -> m.bt != null && m.bt.getState() == BluetoothCommunication.STATE_CONNECTING));
		BluetoothCommunication bt = m.bt;
		Thread link = ReflectionHelpers.getField(m, "btThread"), app = Thread.currentThread();
		// Set only if the link thread outlives the helper's 5 second join.
		AtomicBoolean hung = new AtomicBoolean();
		// The helper releases the connect only once the link is CLOSED, so the socket completes
		// after close, and it then checks that the link thread still ends.
		Thread connectDone = new Thread(() -> {
			while (bt.getState() != BluetoothCommunication.STATE_CLOSED) Thread.onSpinWait();
			HeldConnect.go.countDown(); // the socket connects only after the app closed the link
			try {
				link.join(5000);
			} catch (InterruptedException e) {
				return;
			}
			if (link.isAlive()) {
				hung.set(true);
				app.interrupt(); // frees close() from its join
			}
		});
		connectDone.start();
		// Pausing closes the link and, as the helper's interrupt implies, waits on this thread for
		// the link thread to finish.
		ctl.pause();
		// Clears any interrupt the helper set so it does not reach later code on this thread.
		Thread.interrupted();
		// false means the join ended because the link thread exited, not because of the interrupt.
		assertFalse(hung.get());
		assertFalse(link.isAlive());
		ctl.stop().destroy();
		ctl = null;
	}

	@Test
	public void bootReceiverLogsBootCompleted() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// The first log line under BootdoneReceiver.TAG must be the receipt message.
		assertEquals("received BootDone", ShadowLog.getLogsForTag(BootdoneReceiver.TAG).get(0).msg);
	}

	@Test
	public void quitFinishesAndPauseClosesTheLink() {
		connected();
		menu(R.id.quit_menu);
		// Quit finishes the activity, but the link is only closed by the following pause.
		assertTrue(m.isFinishing());
		ctl.pause();
		assertNull(m.bt);
		// The last three commands the device received must be exit, scr -off and gui -off in that
		// order; waiting allows for them arriving after pause returns.
		assertTrue(waitFor(() -> {
			List<String> r = received();
			return r.subList(r.size() - 3, r.size()).equals(List.of("exit", "scr -off", "gui -off"));
		}));
		ctl.stop().destroy();
		ctl = null;
	}
}
