package uk.co.velsarex.proteus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.Sonde;

/** Launches MainIntf against the sonde stand-in, and reads what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	static final String MAC = "00:11:22:AA:BB:CC";
	Sonde sonde;
	ActivityController<MainIntf> ctl;
	MainIntf m;

	/** The paired sonde in range (one made already, or a new one); MainIntf connects by itself and shows data. */
	MainIntf connected() {
		if (sonde == null) sonde = Host.sonde("Sonde", MAC, 50);
		launch();
		assertTrue(waitFor(() -> !rows().isEmpty() && m.comm_state == MainIntf.EXPECT_DATA));
		return m;
	}

	MainIntf launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ctl = Robolectric.buildActivity(MainIntf.class).setup();
		m = ctl.get();
		return m;
	}

	@After
	public void closeAll() {
		if (ctl != null) {
			m.pause = true;
			ctl.pause().stop().destroy();
		}
		if (sonde != null) sonde.stop();
		Review.snapshot_file_name = null; // a new app process starts with it unread
	}

	boolean waitFor(BooleanSupplier c) {
		return Host.waitFor(c, 10000);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the next #DATA line: the Time row's newest value changes with each. */
	Map<String, String> nextData() {
		String t = rows().isEmpty() ? null : rows().get(1).get("data");
		assertTrue(waitFor(() -> rows().size() > 1 && !rows().get(1).get("data").equals(t)));
		return rows().get(1);
	}

	@SuppressWarnings("unchecked")
	List<Map<String, String>> rows() {
		ListAdapter a = ((ListView) m.findViewById(R.id.center_list)).getAdapter();
		List<Map<String, String>> r = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) r.add((Map<String, String>) a.getItem(i));
		return r;
	}

	/** Opens the "more" menu and picks an item, as PopupMenu does. */
	void menu(int id) {
		m.findViewById(R.id.more).performClick();
		m.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id));
		idle();
	}

	/** A copy of the commands the sonde has received so far. */
	List<String> received() {
		synchronized (sonde.received) {
			return new ArrayList<>(sonde.received);
		}
	}

	boolean sent(String cmd) {
		return received().contains(cmd);
	}

	AlertDialog alert() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	void button(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	/** The first view of this class in the dialog, such as the EditText given with setView. */
	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Types into the dialog's edit field and presses its positive button. */
	void enter(AlertDialog d, String text) {
		find(d.getWindow().getDecorView(), EditText.class).setText(text);
		button(d, AlertDialog.BUTTON_POSITIVE);
	}

	String text(int id) {
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
