/*
 * Finds an instrument by Bluetooth discovery or a USB serial adapter, opens a
 * BluetoothCommunication link on a worker thread and drives a line-based text command protocol
 * whose progress is held in the single number comm_state. Bytes reach the main-thread handler as
 * MESSAGE_READ, collect in receiveBuffer, are cut into lines or prompts by tryEatReceiveBuffer,
 * and processLine hands each line to a helper object (Calibrate, CalBP, Scroll, Files, LogSetup,
 * SetupDateTime, CalLog, SensorsBackend) chosen by the range comm_state lies in, or handles it
 * itself. Commands leave through sendCommand, which also sets the next expected state;
 * sendCommandAfterPrompt holds one command until the next line arrives, and turnSpamOff stops
 * scrolling and log echo before running a queued action. Data rows are kept three deep for a list
 * display and can be appended, with the latest location fix, to a CSV snapshot file, while a timer
 * watchdog closes a silent link and scans again.
 */
package uk.co.velsarex.proteus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves as the listener for button clicks, device-list picks, the font slider,
 * location fixes, touches, pinch gestures and the popup menu, so each callback compares the View
 * or item it receives to tell its sources apart.
 */
public class MainIntf extends Activity
		implements View.OnClickListener, AdapterView.OnItemClickListener,
		           SeekBar.OnSeekBarChangeListener,
		           LocationGetter.OnGotLocationListener,
                   View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener,
                   PopupMenu.OnMenuItemClickListener
{
	public static final String TAG = "MantaMainIntf";
	/**
	 * Set in onCreate when a marker file exists on external storage; from then on setVisibilities
	 * always shows the data panel and the fake header and data tables stand in for a device. Being
	 * static, it stays set for the life of the process.
	 */
	private static boolean TORPTEST = false;

	private LinearLayout scanning;
	private LinearLayout no_mantas;
	private Button scan_btn;
	private Button snapshot_btn;
	private Button bt_settings;
	private Button usb_connect;
	private TextView status;
	private TextView coords;
	private TextView ver;
	private Button more;

	private Button review;

	private ListView center_list;
	private SeekBar font_size;
	private LinearLayout bt_is_off;

	private LinearLayout center_container;

	private LinearLayout results_container;
	private ListView results;
	private TextView results_no_mantas;
	private Button by_mac;
	private LinearLayout usb_container;

	private Button change_scan_filter;
	private TextView disp_scan_filter;

	private DBHelper dbhelper;

	/**
	 * Action queued by turnSpamOff. processLine runs it when the "echo off" reply arrives and
	 * clears the field before running it, so a repeated echo-off line cannot run the same action
	 * twice.
	 */
	private Runnable run_on_logechoff = null;

    /**
     * Set only by the scan button; it stops the discovery-finished handler from connecting on its
     * own to a single paired device, and that handler clears it again after each scan.
     */
    private boolean just_scan_mode = false;
	/**
	 * Panel codes for setVisibilities; each code shows one panel and hides the rest, and any other
	 * value, such as the 0 passed when discovery ends, hides them all.
	 */
	private int V_SCANNING = 1;
	private int V_CENTER_CONTAINER = 2;
	private int V_RESULTS = 3;
	private int V_BT_IS_OFF = 4;
	private int V_NO_MANTAS = 5;
	private int V_USB = 6;
    private ScanReceiver scan_receiver = new ScanReceiver();
    private BroadcastReceiver usbpermreceiver;

    public Handler handler;

	/**
	 * Milliseconds of silence after which the watchdog drops a connected link; since it checks on
	 * 5 s ticks, the drop comes between 120 and 125 s after the last data arrived.
	 */
	public static final int MAX_BT_TIMEOUT=120000;
	/**
	 * If the activity was paused longer than this many milliseconds, onResume forgets the picked
	 * device and turns auto snapshot off, so it scans again instead of reconnecting.
	 */
	public static final int MAX_RECONNECT_TIMEOUT=60000;	// milliseconds

    /**
     * Posted again by onGotLocation after every fix, so location requests repeat until onPause
     * removes it from the handler.
     */
    private Runnable runGetLocation = new Runnable()
    {
        public void run()
        {
            Log.d(TAG, "*** demanding location ***");
            location_getter.getLocation(MainIntf.this, MainIntf.this);
        }
    };

	private Timer watch_bt_timer;
	/**
	 * The single watchdog task, scheduled once in onCreate and stopped with its timer in
	 * onDestroy.
	 */
	private WatchBTTimer watch_bt_task = new WatchBTTimer();

    private BluetoothAdapter adapter=null;
	private boolean can_do_bt=false;

	public BluetoothCommunication bt=null;
	private Thread btThread=null;
	private boolean connected=false;
	private boolean init_cmds_sent = false;
	private boolean firstError=true;
	/**
	 * Received text that has not yet formed a whole line or prompt; tryEatReceiveBuffer removes
	 * complete pieces from its front and leaves any partial tail for the next read.
	 */
	private String receiveBuffer="";
	private String displayBuffer="";
	/**
	 * Last command written, already ending in a carriage return; processLine writes it again when
	 * the device answers "?!".
	 */
	private String last_sent_cmd;
	/**
	 * Which reply is expected next, one of the EXPECT_ constants; processLine picks a handler by
	 * the range it falls in, and sendCommand changes it only when given a value above zero.
	 */
	public int comm_state = 0;
	/**
	 * Refreshed on every received chunk and when the link reports connecting or connected; the
	 * watchdog measures silence from this time.
	 */
	private long last_comms=0;
	private long last_pause = 0;

	private double last_altitude = 0;
	private double last_latitude = 1000;
	private double last_longitude = 1000;
	/**
	 * With a timestamp of 0 the stored fix counts as older than MAX_LOCATION_AGE, so until a real
	 * fix arrives snapshots write zero coordinates and the save-location menu item stays disabled.
	 */
	private long last_timestamp = 0;

	// number of data lines kept for display
	public static final int MAX_HISTORY = 3;
    private LocationGetter location_getter=new LocationGetter();

	// valid for last 5 minutes
	public static final int MAX_LOCATION_AGE=300;

	/**
	 * Seconds between location requests: onGotLocation reposts runGetLocation after 1000 * 150 =
	 * 150000 ms.
	 */
	public static final int MAX_LOCATION_INTERVAL=150;

    /**
     * Request code compared in onActivityResult to spot the result of the sensors activity.
     */
    public static final int SENSORS_ACTIVITY_ID = 2014;
    private ArrayAdapter<String> detectedDevices = null;

	/**
	 * Message codes sent to handler; STATE_CHANGE and READ change state here, ALERT is only
	 * logged, and WRITE and unknown codes are ignored.
	 */
	public static final int MESSAGE_STATE_CHANGE=1;
	public static final int MESSAGE_READ=2;
	public static final int MESSAGE_WRITE=3;
	public static final int MESSAGE_DEVICE_NAME=4;
	public static final int MESSAGE_ALERT=5;

	public static final int METHOD_SECURE=1;
	public static final int METHOD_INSECURE=2;
	public static final int METHOD_REFLECTION=3;

	private static final int REQUEST_CONNECT_DEVICE_SECURE=1;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE=2;
	private static final int REQUEST_ENABLE_BT=3;
    public static final int REQUEST_SELECT_DEV=51;

    /**
     * Indexed by comm_state to name the state in the device-error dialog; blank entries fill
     * numbers with no listed name, and states from 46 up lie past the end, which is why
     * processLine checks the length before indexing.
     */
    public static String[] state_names = {
            "EXPECT_START",  // 0
            "EXPECT_GUI_ON", //1
            "EXPECT_MANTA_STRING", // 2
            "EXPECT_HDR", //3
            "EXPECT_DATA", //4
            "EXPECT_LOG_STATUS", // 5
            "EXPECT_CIRC_FEEDBACK",
            "EXPECT_DIR",
            "EXPECT_DELETE_STATUS",
            "",
            "EXPECT_FILE",
            "EXPECT_SENSORS_1",
            "EXPECT_SENSORS_2",
            "",
            "",
            "EXPECT_CAL_START",
            "EXPECT_CAL_ERROR_END",
            "EXPECT_CAL_TEXT2",
            "",
            "EXPECT_CAL_DATA",
            "EXPECT_CAL_END",
            "",
            "",
            "EXPECT_CALBP_IDLE",
            "EXPECT_CALBP_CHECKBP",
            "EXPECT_CALBP_BP",
            "EXPECT_CALBP_CONFIRM_BP",
            "EXPECT_CALBP_CONFIRM_WCONFIG",
            "",
            "",
            "EXPECT_SCR_IDLE",
            "EXPECT_SCROLL_OFF",
            "EXPECT_LOGECHOOFF",
            "EXPECT_LOGS_STATUS",
            "EXPECT_LOGS_FILES",
            "EXPECT_LOGS_IDLE",
            "EXPECT_LOGS_LOGOFF",
            "EXPECT_LOGS_CONFIRM",
            "EXPECT_LOGS_WCONFIG",
            "EXPECT_LOGS_LOGON",
            "EXPECT_DT_CUR_DATE",
            "EXPECT_DT_CUR_TIME",
            "EXPECT_DT_IDLE",
            "EXPECT_DT_CONFIRM_DATE",
            "EXPECT_DT_CONFIRM_TIME",
			"EXPECT_CALLOG",
    };

	/**
	 * Each value is what the next received line is taken to be; values are grouped in numeric
	 * ranges so processLine can route whole groups to one helper.
	 */
	public static final int EXPECT_START=0;
	public static final int EXPECT_GUI_ON=1;
	public static final int EXPECT_MANTA_STRING=2;
	public static final int EXPECT_HDR=3;
	public static final int EXPECT_DATA=4;
    public static final int EXPECT_LOG_STATUS=5;
	public static final int EXPECT_CIRC_FEEDBACK=6;
	public static final int EXPECT_DIR=7;
	public static final int EXPECT_DELETE_STATUS=8;
	public static final int EXPECT_FILE=10;
	public static final int EXPECT_SENSORS_1=11;
	public static final int EXPECT_SENSORS_2=12;

    public static final int EXPECT_CAL_START=15;
	public static final int EXPECT_CAL_ERROR_END=16;
	public static final int EXPECT_CAL_TEXT2=17;
	public static final int EXPECT_CAL_TOCALBP=18;
	public static final int EXPECT_CAL_DATA=19;
	public static final int EXPECT_CAL_END=20;

	// range of valid calibration states, inclusive of boundaries
	public static final int CAL_FIRST_STATE=EXPECT_CAL_START;
	/**
	 * Lines in states 15 to 20 go to cal before processLine looks for "#ERROR", so device errors
	 * during calibration reach Calibrate instead of the generic error dialog.
	 */
	public static final int CAL_LAST_STATE=EXPECT_CAL_END;

	/**
	 * The range 21 to 27 also covers 21 and 22, which have no named state.
	 */
	public static final int CALBP_FIRST_STATE=21;
	public static final int CALBP_LAST_STATE=27;

    public static final int EXPECT_CALBP_IDLE=23;
    public static final int EXPECT_CALBP_CHECKBP=24;
    public static final int EXPECT_CALBP_BP=25;
    public static final int EXPECT_CALBP_CONFIRM_BP=26;
    public static final int EXPECT_CALBP_CONFIRM_WCONFIG=27;

	// range of valid Files command states, inclusive of boundaries
	public static final int FILES_FIRST_STATE=EXPECT_DIR;
	/**
	 * States 7 to 10 go to files, including EXPECT_DELETE_STATUS (8) and the unnamed 9.
	 */
	public static final int FILES_LAST_STATE=EXPECT_FILE;

    public static final int EXPECT_SCR_IDLE=30;
	public static final int EXPECT_SCROLL_OFF=31;
    public static final int EXPECT_LOGECHOOFF=32;

    // range of valid scroll command states, inclusive of boundaries
    public static final int SCROLL_FIRST_STATE=EXPECT_SCR_IDLE;
    /**
     * Both ends are EXPECT_SCR_IDLE, so only state 30 goes to scroll; EXPECT_SCROLL_OFF (31) and
     * EXPECT_LOGECHOOFF (32) fall through to processLine's own switch, which turnSpamOff depends
     * on.
     */
    public static final int SCROLL_LAST_STATE=EXPECT_SCR_IDLE;

    public static final int EXPECT_LOGS_STATUS=33;
    public static final int EXPECT_LOGS_FILES=34;
    public static final int EXPECT_LOGS_IDLE=35;
    public static final int EXPECT_LOGS_LOGOFF=36;
    public static final int EXPECT_LOGS_CONFIRM=37;
    public static final int EXPECT_LOGS_WCONFIG=38;
    public static final int EXPECT_LOGS_LOGON=39;
	/**
	 * States 33 to 39 go to logsetup.
	 */
	public static final int LOGSETUP_FIRST_STATE=EXPECT_LOGS_STATUS;
	public static final int LOGSETUP_LAST_STATE=EXPECT_LOGS_LOGON;

    public static final int EXPECT_DT_CUR_DATE=40;
    public static final int EXPECT_DT_CUR_TIME=41;
    public static final int EXPECT_DT_IDLE=42;
    public static final int EXPECT_DT_CONFIRM_DATE=43;
    public static final int EXPECT_DT_CONFIRM_TIME=44;
	public static final int SETUPDT_FIRST_STATE=EXPECT_DT_CUR_DATE;
	public static final int SETUPDT_LAST_STATE=EXPECT_DT_CONFIRM_TIME;

	public static final int EXPECT_CALLOG=45;

	/**
	 * A one-state range; like calibration it is routed before the "#ERROR" check, so callog sees
	 * error lines itself.
	 */
	public static final int CALLOG_FIRST_STATE=EXPECT_CALLOG;
	public static final int CALLOG_LAST_STATE=EXPECT_CALLOG;

	public static final int EXPECT_SP_SI_1=46;
	public static final int EXPECT_SP_SI_2=47;
	public static final int EXPECT_SP_P=48;
	public static final int EXPECT_SP_IDLE=49;
	public static final int EXPECT_SP_DELALL=50;
	public static final int EXPECT_SP_ADDED=51;
	public static final int EXPECT_SP_CONFIRM_WCONFIG=52;

	/**
	 * States 46 to 52 go to sp, and onActivityResult passes a sensors result to sp only while
	 * comm_state is in this range.
	 */
	public static final int SP_FIRST_STATE=EXPECT_SP_SI_1;
	public static final int SP_LAST_STATE=EXPECT_SP_CONFIRM_WCONFIG;

	/**
	 * Set by startScan when a supported USB serial device is present; the USB connect button asks
	 * for permission on this device.
	 */
	public UsbDevice picked_usb_device = null;

    /**
     * Bluetooth address of the chosen device, handed to BluetoothCommunication by checkStartBT;
     * picked_device_name holds the shown name, or "Undiscovered: " plus the address for a manual
     * entry.
     */
    public String picked_device=null;
    public String picked_device_name=null;
    /**
     * Filled from the device's version reply and left "unknown" until then; the serial number also
     * selects the snapshot file and is passed to Review.
     */
    public String picked_device_sn="unknown";
    public String picked_device_version="unknown";
    /**
     * Parsed from the version text and set to 0 when it does not parse; a major number below 6
     * shows a firmware warning before calibration.
     */
    public int picked_device_ver_major=0;
    public int picked_device_ver_minor=0;
	int paired_device_count=0;
    /**
     * Each entry is "name\naddress\nbond label"; detectedDevices is built in the same order, so
     * onItemClick can use a list position to index this list.
     */
    private ArrayList<String> candidate_devices = new ArrayList<String>();

    private FancyListAdapter center_list_adapter = null;
    private List<HashMap<String,String>> center_list_data = null;
    /**
     * Keys and view ids pair up by position: hdr1 and hdr2 are the two halves of a header, data
     * the newest value, data1 and data2 the two older ones.
     */
    private String[] center_list_from = {"hdr1", "data", "data1", "data2", "hdr2"};
    private int[] center_list_to = {R.id.hdr1, R.id.data, R.id.data1,R.id.data2, R.id.hdr2};

    /**
     * Names of parameters that can be calibrated, sorted without regard to case and ending up with
     * "BP_mmHg" among them; the calibration dialog lists them, and its checked position indexes
     * this list. sensors_list_all keeps every raw line of the sensor listing.
     */
    public ArrayList<String> sensors_list = new ArrayList<String>();
    private ArrayList<String> sensors_list_just_bp = new ArrayList<String>();
    public ArrayList<String> sensors_list_all = new ArrayList<String>();

    /**
     * Header names from the device in data column order; headers_left and headers_right hold the
     * display halves made by splitHeadersNicely and must have the same length.
     */
    private String[] headers;
	private String[] headers_left;
	private String[] headers_right;

	// oldest is lines[2], newest is lines[0]
	private String[][] lines;

    /**
     * Filled by setupUI and read by maybeCutFancyList to choose how many history columns fit; -1
     * until the first setup.
     */
    private int screenLayout = -1;
    private int screenOrientation = -1;
    private int screenDensity = -1;

    /**
     * Panel code last shown, so onConfigurationChanged can restore it after rebuilding the views.
     */
    private int last_visible_control = 0;
    private ScaleGestureDetector pinchDetector = null;
	/**
	 * Font size range for the list; the slider maximum is 40 - 20 = 20 and its position is the
	 * size minus 20.
	 */
	public static final int FONT_SIZE_MIN=20;
	public static final int FONT_SIZE_MAX=40;
	private int font_size_val=FONT_SIZE_MIN;

	/**
	 * Private broadcast action used both for the USB permission request and for the receiver that
	 * hears its answer.
	 */
	private static final String ACTION_USB_PERMISSION = "uk.co.velsarex.proteus.USB_PERMISSION";

	/* simulate header values when run in TORPTEST mode */
	private final String[] fake_headers = {"Temp_Deg_C", "cyanide_mg_l", "PH","Param4_km","Pink_%", "beer_ug_l"};
	/**
	 * Three fake rows in the same column order as fake_headers; TORPTEST snapshots write only the
	 * first row.
	 */
	private final String[][] fake_data = { {"1.0", "Short","2.91","3.14","80","250"},
									   {"1.0", "Shorter","2.92","3.13","19","60"},
									   {"2.0", "Shortest","2.93","3.12","1","120"}};

    /**
     * Menu item references are looked up again in maybeCreateMenu each time the menu is opened,
     * then prepareMenu sets their titles and enabled state.
     */
    private PopupMenu mantamenu = null;
    private MenuItem download_logs_menu  = null;
    /**
     * Copied from enableSnapshots; true only while connected or in TORPTEST, and gates the device
     * menu items.
     */
    private boolean device_menus_enabled = false;
    private MenuItem calibrate_menu = null;
    private MenuItem scroll_menu = null;
    private MenuItem snapshot_loc_menu = null;
    private MenuItem log_on_menu = null;
    private MenuItem circ_menu = null;
    private MenuItem wipe_menu = null;
    private MenuItem auto_snapshot_menu = null;
    private MenuItem log_setup_menu = null;
    private MenuItem setupdt_menu  = null;
    private MenuItem callog_menu  = null;
	private MenuItem view_logs_menu = null;
	private MenuItem manta_version_menu = null;
	private MenuItem sw_ver_menu = null;
	private MenuItem scan_filter_menu = null;
    private MenuItem save_location_menu = null;
    private MenuItem quit_menu  = null;

	/**
	 * Protocol helpers, each holding this activity; processLine passes lines to them by state
	 * range, and all except snapshotname are started through turnSpamOff.
	 */
	public Calibrate cal=new Calibrate(this);
	public CalBP calbp=new CalBP(this);
    public Scroll scroll=new Scroll(this);
	public Files files=new Files(this);
    public LogSetup logsetup=new LogSetup(this);
    public SnapshotName snapshotname=new SnapshotName(this);
    public SetupDateTime setupdt = new SetupDateTime(this);
	public CalLog callog = new CalLog(this);
    public SensorsBackend sp = new SensorsBackend(this);

    /**
     * Interval put into the scroll command; loadConfig keeps it between 1 and 180.
     */
    public int scroll_interval=2;
    /**
     * Logging state parsed from the device's log status reply; logging_file_name stays null until
     * such a reply is seen after connecting, and updateConnectedStatus then shows plain
     * "Connected".
     */
    public boolean logging_on=false;
    public String logging_file_name=null;
    public int logging_interval=-1;
    public boolean logging_seconds=false;
    public boolean circulator_on=false;
	/**
	 * While true, onPause and onResume fully tear down and restore the link; it is set false just
	 * before starting Review so the connection survives, and onResume sets it true again.
	 */
	public boolean pause=true;
	/**
	 * When returning from an in-app activity with a live connection, scrolling restarts unless
	 * this was cleared; onResume sets it back to true each time.
	 */
	public boolean restartscrollonresume=true;
	/**
	 * When true, every data line received is appended to the snapshot file as it arrives.
	 */
	public boolean auto_snapshot=false;

	/**
	 * Set by sendCommandAfterPrompt; on the next received line, whatever it is, processLine sends
	 * skip_prompt_cmd and moves to skip_prompt_next_state before handling that line.
	 */
	public boolean skip_a_prompt=false;
	public String skip_prompt_cmd=null;
	public int skip_prompt_next_state=0;

	/**
	 * Shown when "gui on" is confirmed or by restartAll, and dismissed when the log status prompt
	 * arrives at the end of start-up.
	 */
	private ProgressDialog init_progress = null;

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		Log.i(TAG, "onCreate()");

        // in any case, always make sure we close on crash

		final Thread.UncaughtExceptionHandler prev=Thread.getDefaultUncaughtExceptionHandler();

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e)
			{
				Log.d(TAG, "Uncaught exception, closing BT: ", e);
				stopConnection();
				prev.uncaughtException(t,e);
			}
		});

        // The crash handler is installed before super.onCreate, so a crash during the rest of
        // start-up still reaches it.
        super.onCreate(savedInstanceState);

		// check environment
		File f = new File("/sdcard/mantatest");
		// The marker file switches on TORPTEST for the rest of the process.
		if (f.exists())
		{
			TORPTEST=true;
		}
		
		// log device details
		
		Log.d(TAG, "Build.BOARD="+Build.BOARD);
		Log.d(TAG, "Build.DEVICE="+Build.DEVICE);
		Log.d(TAG, "Build.HARDWARE="+Build.HARDWARE);
		Log.d(TAG, "Build.MANUFACTURER="+Build.MANUFACTURER);
		Log.d(TAG, "Build.MODEL="+Build.MODEL);
		Log.d(TAG, "Build.PRODUCT="+Build.PRODUCT);

        // Rows of the device list are shown with the resrow layout.
        detectedDevices = new ArrayAdapter<String>(this,R.layout.resrow);

		// Created on the main thread, so messages from the link thread, and with them all protocol
		// parsing, run on the UI thread.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				// arg1 is the connection state. Refreshing last_comms on CONNECTING and CONNECTED
				// stops the watchdog from closing a connection that has just come up.
				case MESSAGE_STATE_CHANGE:
					Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
					// Kept for displayState, enableSnapshots and onConfigurationChanged, which
					// re-runs displayState.
					last_seen_state=msg.arg1;
					if ((msg.arg1==BluetoothCommunication.STATE_CONNECTED) || (msg.arg1==BluetoothCommunication.STATE_CONNECTING))
					{
						last_comms=System.currentTimeMillis();
					}
					displayState();
					// error: scan again
					if (last_seen_state==BluetoothCommunication.STATE_ERROR)
					{
						startScan();
					}
					break;
				
				case MESSAGE_ALERT:
					Log.i(TAG, "MESSAGE_ALERT: " + msg.arg1);
					break;

				case MESSAGE_READ:
					// arg1 is the number of valid bytes in buf; only that many are decoded, using
					// the platform default charset.
					byte[] buf=(byte[])msg.obj;
					String received=new String(buf, 0, msg.arg1);
					receiveBuffer+=received;
					last_comms=System.currentTimeMillis();
					// A chunk may end in the middle of a line; the parser handles whole lines and
					// prompts and keeps the rest.
					tryEatReceiveBuffer();
					break;
				
				case MESSAGE_WRITE:
					break;
					
				default:
					break;
				}
			}
		};

		// Answers the USB permission request sent by the USB connect button; a refusal is reported
		// with a toast.
		usbpermreceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if (ACTION_USB_PERMISSION.equals(action))
				{
					UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
					if (dev != null)
					{
						if (!granted)
						{
							Toast.makeText(MainIntf.this, "Permission to open USB device not granted", Toast.LENGTH_LONG).show();
						}
						Log.d(TAG, "Permission not granted!");
					} else
					{
						Log.d(TAG, "Device extra was null!");
					}
				}
			}
		};

		// Registered for the whole life of the activity and unregistered in onDestroy.
		registerReceiver(usbpermreceiver,new IntentFilter(ACTION_USB_PERMISSION));

        // data points
        lines=new String[MAX_HISTORY][];
		// All rows start as null; a null newest row means no data yet, which the snapshot button
		// and onConfigurationChanged check.
		for (int i=0; i<MAX_HISTORY; ++i)
		{
			lines[i]=null;
		}

		sensors_list_just_bp.add("BP_mmHg");

		dbhelper = new DBHelper(this);
        // The writable database is opened once here and kept for location records.
        dbhelper.database = dbhelper.getWritableDatabase();

        // setupUI must come first: maybeCutFancyList needs the screen fields and list adapter it
        // creates.
        setupUI(true);
		maybeCutFancyList();

		watch_bt_timer = new Timer();
		// First tick after 5 s, then every 5 s on the timer thread; each tick only posts a
		// WatchBTUi to handler.
		watch_bt_timer.schedule(watch_bt_task, 5000, 5000);
    }

    /**
     * Maps last_seen_state to stateStrIdx, which onResume tests for a live link, and to the status
     * text. CONNECTED clears logging_file_name so the status reads "Connected" until a log reply,
     * then starts the start-up commands; init_cmds_sent keeps a repeated call, such as from
     * onConfigurationChanged, from sending them again. ERROR forgets the picked device so the next
     * resume scans.
     */
    private void displayState()
    {
        switch (last_seen_state)
        {
            case BluetoothCommunication.STATE_IDLE: {
                stateStrIdx = R.string.bt_none;
				break;
			}
            case BluetoothCommunication.STATE_CONNECTING: {
                stateStrIdx = R.string.bt_connecting;
				status.setText(getResources().getString(R.string.bt_connecting));
                break;
			}
            case BluetoothCommunication.STATE_CONNECTED: {
                stateStrIdx = R.string.bt_connected;
                logging_file_name = null;
				updateConnectedStatus();
                sendInitCommands();
                break;
			}
            case BluetoothCommunication.STATE_CLOSED:{
                stateStrIdx = R.string.bt_none;
                break;
			}
            case BluetoothCommunication.STATE_ERROR: {
                stateStrIdx = R.string.bt_error;
				status.setText(R.string.bt_error);
                picked_device = null;
                picked_device_name = null;
                picked_device_this_session = false;
                break;
			}
            default: {
				break;
			}
        }

		enableSnapshots();
    }

	int last_seen_state = 0;

	int stateStrIdx = R.string.bt_none;

    boolean picked_device_this_session = false;

    /**
     * Inflates the layout again and looks up every view, since setContentView replaces the old
     * ones; onConfigurationChanged passes false and restores the shown panel itself.
     */
    private void setupUI(boolean reset_visibilities)
    {
        // The mask keeps only the screen size class, compared later with the SMALL and NORMAL
        // constants.
        screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        screenOrientation = getResources().getConfiguration().orientation;

		DisplayMetrics metrics=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenDensity=metrics.densityDpi;

        Log.d(TAG, "screenLayout=" + screenLayout + " screenDensity=" + screenDensity);

        setContentView(R.layout.mainintf);

        scan_btn = findViewById(R.id.scan_btn);
        scan_btn.setOnClickListener(this);

        snapshot_btn = findViewById(R.id.snapshot_btn);
        snapshot_btn.setOnClickListener(this);

        bt_settings = findViewById(R.id.bt_settings);
		bt_settings.setOnClickListener(this);

		review = findViewById(R.id.review);
		review.setOnClickListener(this);

		more = findViewById(R.id.more);
		more.setOnClickListener(this);

		center_list = findViewById(R.id.center_list);
        pinchDetector = new ScaleGestureDetector(this, this);
		center_list.setOnTouchListener(this);

		status = findViewById(R.id.status);
		font_size = findViewById(R.id.font_size);
		font_size.setOnSeekBarChangeListener(this);
		// The slider runs 0 to 20 and stands for font sizes 20 to 40.
		font_size.setMax(FONT_SIZE_MAX-FONT_SIZE_MIN);

		bt_is_off = findViewById(R.id.bt_is_off);

		center_container = findViewById(R.id.center_container);

        scanning = findViewById(R.id.scanning);
		results_container = findViewById(R.id.results_container);
		results = findViewById(R.id.results);
		results.setOnItemClickListener(this);

        results_no_mantas = findViewById(R.id.results_no_mantas);

        coords = findViewById(R.id.coords);

        by_mac = findViewById(R.id.by_mac);
        by_mac.setOnClickListener(this);

        change_scan_filter = findViewById(R.id.change_scan_filter);
        change_scan_filter.setOnClickListener(this);

        disp_scan_filter = findViewById(R.id.disp_scan_filter);

        usb_container = findViewById(R.id.usb_container);

		usb_connect = findViewById(R.id.usb_connect);
        usb_connect.setOnClickListener(this);

        // Builds a new, empty row list and adapter, so rows shown before must be filled in again
        // by the caller.
        setupFancyList();

        if (reset_visibilities)
        {
            setVisibilities(V_SCANNING);
            enableSnapshots();
        }

		if (TORPTEST)
		{
			setVisibilities(V_CENTER_CONTAINER);

			headers=fake_headers;
			headers_left = new String[headers.length];
			headers_right = new String[headers.length];
			splitHeadersNicely(headers_left, headers_right, headers);

			updateFancyList(fake_headers, fake_data);
		}
	}

    /**
     * Shows the panel matching remain_visible and hides every other one; the results panel serves
     * two codes, showing either the device list or the no-devices text.
     */
    private void setVisibilities(int remain_visible)
    {
		if (TORPTEST)
		{
			remain_visible=V_CENTER_CONTAINER; // force to that mode all the time for testing
		}

        last_visible_control = remain_visible;

		if (V_SCANNING==remain_visible)
            {
			Log.d(TAG, "setVisibilities(remain_visible: scanning)");
			scanning.setVisibility(View.VISIBLE);
		} else
		{
			scanning.setVisibility(View.GONE);
		}

		if (remain_visible==V_CENTER_CONTAINER)
		{
			Log.d(TAG, "setVisibilities(remain_visible: center_container)");
			center_container.setVisibility(View.VISIBLE);
		} else
		{
			Log.d(TAG, "setting center_container visibility to GONE");
			center_container.setVisibility(View.GONE);
		}

		if (V_RESULTS==remain_visible || V_NO_MANTAS==remain_visible)
		{
			Log.d(TAG, "setVisibilities(remain_visible: results)");
			if (V_RESULTS==remain_visible)
			{
				results.setVisibility(View.VISIBLE);
				results_no_mantas.setVisibility(View.GONE);
			} else
			{
				results.setVisibility(View.GONE);
				results_no_mantas.setVisibility(View.VISIBLE);
			}
			results_container.setVisibility(View.VISIBLE);
		} else
		{
			results_container.setVisibility(View.GONE);
		}

		if (V_BT_IS_OFF==remain_visible)
		{
			Log.d(TAG, "setVisibilities(remain_visible: bt_is_off)");
			bt_is_off.setVisibility(View.VISIBLE);
		} else
		{
			bt_is_off.setVisibility(View.GONE);
		}

        if (V_USB==remain_visible)
        {
            Log.d(TAG, "setVisibilities(remain_visible: usb");
            usb_container.setVisibility(View.VISIBLE);
        } else
        {
            usb_container.setVisibility(View.GONE);
        }
    }

	public void onClick(View v)
	{
		// Each click resets pause, so leaving the activity afterwards tears the link down unless
		// the branch taken clears it, as the review branch does.
		pause=true;
		
		if (v==scan_btn)
		{
			// The current link is closed before a fresh discovery starts.
			stopConnection();

			if (adapter!=null)
			{
                just_scan_mode = true;
				startScan();
			}
		} else if (v==bt_settings)
		{
			// Discovery is stopped before opening Bluetooth settings.
			if (null != adapter && adapter.isDiscovering())
			{
				Log.d(TAG, "canceling discovery in onClick(bt_settings)");
				adapter.cancelDiscovery();
			}
			startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
		} else if (v==snapshot_btn)
		{
			if (TORPTEST)
			{
				headers=fake_headers;
				headers_left = new String[headers.length];
				headers_right = new String[headers.length];
				splitHeadersNicely(headers_left, headers_right, headers);

				lines=fake_data;
				picked_device_name="eureka666";
				picked_device_sn="3141592653";
			}

			// In TORPTEST the fake rows were just put in place, so this check passes there.
			if (null==lines[0])
			{
				Toast.makeText(this, "No data yet", Toast.LENGTH_LONG).show();
				return;
			}

            // save snapshot
			boolean headersOK = areSavedHeadersOK();

			// Copies are taken now, so the row saved when Save is pressed is the one shown at the
			// click even if new data rotates the history while the dialog is open.
			final String[] saved_headers = new String[headers.length];
			System.arraycopy(headers,0, saved_headers,0, headers.length);
            final String[] saved_data = new String[lines[0].length];
            System.arraycopy(lines[0],0, saved_data,0, lines[0].length);

			AlertDialog.Builder b;

			final EditText input;

			input = new EditText(this);
			b = new AlertDialog.Builder(this).setTitle("Enter note (optional)").
					setPositiveButton("Save", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface d, int which)
				{
					String ann = input.getText().toString();
					snapshot(ann, saved_headers, saved_data);
				}
			});

			b.setView(input);

			if (!headersOK)
			{
				b.setMessage("Saved headers different from current headers!");
			}

			AlertDialog d1 = b.show();

			if (!headersOK)
			{
				// The message view can be found only after show() has built the dialog.
				TextView tv = d1.findViewById(android.R.id.message);
				tv.setTextColor(Color.RED);
			}
        } else if (v==review)
		{
			if (TORPTEST)
			{
				// clumsy
				picked_device_name="eureka666";
				picked_device_sn="3141592653";
			}
			Intent i = new Intent(this, Review.class);
			// The serial number is passed only once a device name is known.
			if (null!=picked_device_name)
			{
				i.putExtra("devsn", picked_device_sn);
			}
			pause=false;
			startActivity(i);
		} else if (v==more)
        {
            maybeCreateMenu();
            prepareMenu();
            mantamenu.show();
        } else if (v==by_mac)
        {
            Log.d(TAG, "Clicked on connect by MAC");

            // Manual connection needs a present, switched-on adapter; otherwise the click does
            // nothing.
            if (null==adapter)
                return;

            if (!adapter.isEnabled())
                return;

            AlertDialog.Builder b;

            final EditText input;

            input = new EditText(this);
            b = new AlertDialog.Builder(this).setTitle("Connect by MAC address").
                    setPositiveButton("Connect", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface d, int which)
                        {
                            String mac = input.getText().toString();
                            String massagedmac = "";
                            // Only the letters a to f are upper-cased and nothing else changes,
                            // because checkBluetoothAddress accepts only upper-case hex; for
                            // example "00:1a:7d:da:71:13" becomes "00:1A:7D:DA:71:13".
                            for (int i=0; i<mac.length(); i++)
                            {
                                char c = mac.charAt(i);
                                if (c>='a' && c<='f')
                                    c = Character.toUpperCase(c);
                                massagedmac+=Character.toString(c);
                            }
                            Log.d(TAG, "clicked connect in manual dialog, mac: " + mac
                            + " massagedmac: "+massagedmac);
                            if (BluetoothAdapter.checkBluetoothAddress(massagedmac))
                            {
                                // A valid address is saved so the dialog opens pre-filled with it
                                // next time.
                                saveLastMac(massagedmac);

                                // create the device so we can get the bond state
                                BluetoothDevice newdev = adapter.getRemoteDevice(massagedmac);
                                // The bond state is only logged; connection goes ahead whether or
                                // not the device is paired.
                                int newdev_bonded = newdev.getBondState();
                                Log.d(TAG, "manual dev bond state: " + newdev_bonded);

                                picked_device = massagedmac;
                                picked_device_name = "Undiscovered: " + massagedmac;
                                picked_device_this_session = true;
                                // Starts the link to the typed address and shows the data panel.
                                checkStartBT();
                            } else
                            {
                                Toast.makeText(MainIntf.this, "Invalid MAC", Toast.LENGTH_LONG).show();
                            }
                        }
                    }).setNegativeButton("Cancel", null);

            b.setView(input);
            input.setText(loadLastMac());
            b.show();

        } else if (v==change_scan_filter)
        {
            // Passing true makes the filter dialog scan again at once if the filter changed.
            changeScanFilter(true);
        } else if (v==usb_connect)
        {
            ((UsbManager) getSystemService(Context.USB_SERVICE)).requestPermission(picked_usb_device,
                    PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0));
        }
    }

    /**
     * Clears every previous choice, reloads the name filter and cancels a running discovery. A
     * supported USB serial device wins: the USB panel is shown and Bluetooth discovery does not
     * start. Otherwise discovery starts and ScanReceiver handles the results; callers in onClick
     * and onResume check that adapter is set before calling.
     */
    public void startScan()
    {
        setVisibilities(V_SCANNING);

        // specific state is always blank
        candidate_devices.clear();

        picked_usb_device = null;

        picked_device_this_session = false;
        picked_device_name = null;
        picked_device = null;
        paired_device_count = 0;

		scan_filter = loadScanFilter();
        if (scan_filter.length()>0)
            disp_scan_filter.setText("Filter: "+scan_filter);
        else
            disp_scan_filter.setText("No filter");

        if (adapter.isDiscovering())
        {
            Log.d(TAG, "canceling discovery in startScan()");
            adapter.cancelDiscovery();
        }

        status.setText("Checking for USB...");
        UsbDevice dev = UsbUtil.findSupportedDevice(this);
        if (dev!=null)
        {
            status.setText("Found usb-serial adapter");
            setVisibilities(V_USB);
            picked_usb_device = dev;
            return;
        }

        Log.i(TAG, "Initiating discovery");
        status.setText("Scanning...");
        adapter.startDiscovery();
    }

	/**
	 * Does nothing without a link. Otherwise it writes three shutdown commands without waiting for
	 * replies and with state 0, which leaves comm_state as it was, closes the link thread and
	 * clears the fields so checkStartBT builds a new one and the next connection runs the start-up
	 * commands again.
	 */
	private void stopConnection()
	{

			if (null!=bt)
			{
				sendCommand("exit",0);
				sendCommand("scr -off",0);
				sendCommand("gui -off",0);

				bt.close(btThread);

				bt=null;
				btThread=null;

				init_cmds_sent=false;
			}

	}

	@Override
	public void onStart()
	{
		Log.i(TAG, "onStart() called");
		super.onStart();
    }

    /**
     * The full path runs only when pause is true: reload settings, register for discovery
     * broadcasts, load saved locations, request a location, check the adapter, then reconnect or
     * scan. The other path is a return from an in-app activity, where the link stayed open and
     * only scrolling may need restarting.
     */
    public void onResume()
    {
		Log.i(TAG, "onResume() picked_device_this_session=" + picked_device_this_session);
        super.onResume();

		if (pause)  // otherwise resuming from in-frontend activity
        {
            loadConfig();

            registerBroadcasts();

			dbhelper.loadLocations();

            location_getter.getLocation(this, this);
			if (TORPTEST)
				return; // otherwise adapter is null and we die

			checkBTAdapter();

			// On the first resume last_pause is still 0, so the gap is far above 60000 ms and the
			// device choice and auto snapshot are cleared.
			if ((System.currentTimeMillis() - last_pause) > MAX_RECONNECT_TIMEOUT)
			{
				Log.d(TAG, "resume after more than " + MAX_RECONNECT_TIMEOUT + " ms from pause, clearing picked device");
				picked_device_this_session = false;

				auto_snapshot = false;
			}

            if ((null != adapter) && can_do_bt)
			{
				if (!picked_device_this_session)
                {
					startScan();
				} else
				{
					checkStartBT();
				}

			} else
			{
				setVisibilities(V_BT_IS_OFF);
				picked_device_this_session = false;
			}

            maybeCutFancyList();
        } else
        {
            if (restartscrollonresume)
            {
				// stateStrIdx equal to bt_connected is how this code tells that the link is up.
				if (stateStrIdx==R.string.bt_connected)
				{
					sendCommand(scrollCommand(), EXPECT_DATA);
				}
            }
            restartscrollonresume = true; // reset
        }

        pause = true; // reset
    }
    
    /**
     * Gated by the same pause flag as onResume, so receiver registration and removal stay paired:
     * a trip to Review skips both, a real pause does both.
     */
    public void onPause()
    {
		Log.i(TAG, "onPause() picked_device_this_session=" + picked_device_this_session);
        super.onPause();
        if (pause)
        {
			if (null!=adapter && adapter.isDiscovering())
			{
				adapter.cancelDiscovery();
			}

            location_getter.cancelRequests();
            handler.removeCallbacks(runGetLocation);

            unregisterBroadcasts();

			stopConnection();

			// onResume compares against this time to decide whether to reconnect or scan afresh.
			last_pause = System.currentTimeMillis(); // on resume if after pause we reset
        }
    }

    public void onStop()
    {
		Log.i(TAG, "onStop() called");
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
		Log.d(TAG, "onDestroy()");
		// Stops the watchdog before the activity goes, so no more checks are posted.
		watch_bt_timer.cancel();
		unregisterReceiver(usbpermreceiver);
        super.onDestroy();
    }

	/**
	 * can_do_bt ends true only when an adapter exists and is switched on; otherwise the status
	 * line says which of the two failed.
	 */
	public void checkBTAdapter()
	{
		can_do_bt=false;
		
		adapter=BluetoothAdapter.getDefaultAdapter();
		if (adapter==null)
		{
			status.setText("No Bluetooth adapter found");
			return;
		}
		
		if (!adapter.isEnabled())
		{
			status.setText("Bluetooth is not enabled");
			return;
		}

		can_do_bt=true;
	}

    /**
     * Shows the data panel and, if no link thread exists, starts one for picked_device and clears
     * the history; the connected state later arrives through handler and triggers the start-up
     * commands. With a thread already running only the panel and the init flag change.
     */
    private void checkStartBT()
    {
		setVisibilities(V_CENTER_CONTAINER);
		init_cmds_sent=false;

        if (null==adapter || !adapter.isEnabled())
        {
			return;
		}
            
		if (null==btThread)
		{
			bt=new BluetoothCommunication(this, handler);
			bt.MantaDeviceAddr=picked_device;
			btThread=new Thread(bt);
			btThread.start();

			for (int i=0; i<MAX_HISTORY; ++i)
			{
				lines[i]=null;
			}
		}
    }

	/**
	 * Case-insensitive part of a device name that discovery must match; empty lets every named
	 * device through.
	 */
	private String scan_filter = "";

	/**
	 * Cuts receiveBuffer into complete pieces: a newline ends a line, and only when no newline is
	 * present does a '>' end a prompt. Example: "abc\r\nde>" yields "abc" then "de>" and leaves
	 * the buffer empty. Only "\r\n" pairs are removed, so a line ending in a bare newline keeps
	 * it.
	 */
	private void tryEatReceiveBuffer()
    {
		String lineBuffer;
		int lfpos;

		do
		{
			lfpos=receiveBuffer.indexOf('\n');
			if (lfpos>=0)
			{
				lineBuffer=receiveBuffer.substring(0,lfpos+1).replace("\r\n","");
				if (lfpos<(receiveBuffer.length()-1))
				{
					receiveBuffer=receiveBuffer.substring(lfpos+1);
				} else
				{
					receiveBuffer="";
				}
				processLine(lineBuffer);
			} else
				// a prompt is not terminated by a newline
				if (receiveBuffer.contains(">"))
				{
					lfpos=receiveBuffer.indexOf(">");
					lineBuffer=receiveBuffer.substring(0,lfpos+1);
					if (lfpos<(receiveBuffer.length()-1))
					{
						receiveBuffer=receiveBuffer.substring(lfpos+1);
					} else
					{
						receiveBuffer="";
					}
					processLine(lineBuffer);
				}
		} while (lfpos>=0);
	}

    /**
     * Order matters: the deferred command is sent first, then calibration and calibration-log
     * states take the line before "#ERROR" is checked, then error lines open a dialog, then the
     * other helper ranges, the "?!" resend rule, and last the start-up and data states handled
     * here.
     */
    private void processLine(String line)
    {
		Log.d(TAG, "processLine("+line+") state "+comm_state);

		// Because sendCommand moves comm_state before routing, the line that triggered the send is
		// handled in the new state. Example: after "gui -on" is confirmed, the next prompt sends
		// "hdr" and is then ignored in EXPECT_MANTA_STRING because it lacks the version text.
		if (skip_a_prompt)
		{
			Log.d(TAG, "skipped a prompt, sending "+skip_prompt_cmd);
			skip_a_prompt=false;
			sendCommand(skip_prompt_cmd, skip_prompt_next_state);
		}

        if (comm_state>=CAL_FIRST_STATE && comm_state<=CAL_LAST_STATE)
        {
            cal.handleMessage(line);
            return;
        }

		if (comm_state>=CALLOG_FIRST_STATE && comm_state<=CALLOG_LAST_STATE)
		{
			callog.handleMessage(line);
			return;
		}

		// The text after the six characters of "#ERROR" becomes the message; "#ERROR bad arg"
		// gives " bad arg".
		int errorpos = line.indexOf("#ERROR");
		if (errorpos>=0)
		{
			final String error_str;

			if (line.length()>(errorpos+6))
			{
				error_str = line.substring(errorpos+6);
			} else
			{
				error_str = "";
			}

			// States past the end of state_names, such as the SP states from 46, are shown by
			// number only.
			String state_name = comm_state < state_names.length ? state_names[comm_state] : "";

			AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.err_error_from_manta)).
					setMessage(error_str + "\n" + state_name + " (" + comm_state + ") ").
					setNeutralButton("Close", null).
					setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							dialog.dismiss();
						}
					});

			b.show();

			// the attempted command did not happen, so go back to scrolling data
			restartScroll();
			return;
		}

		if (comm_state>=CALBP_FIRST_STATE && comm_state <=CALBP_LAST_STATE)
        {
			calbp.handleMessage(line);
            return;
		}

        if (comm_state>=SCROLL_FIRST_STATE && comm_state<=SCROLL_LAST_STATE)
        {
			scroll.handleMessage(line);
            return;
		}

        if (comm_state>=FILES_FIRST_STATE && comm_state<=FILES_LAST_STATE)
        {
			files.handleMessage(line);
            return;
		}

        if (comm_state>=LOGSETUP_FIRST_STATE && comm_state<=LOGSETUP_LAST_STATE)
        {
            logsetup.handleMessage(line);
            return;
        }

        if (comm_state>=SETUPDT_FIRST_STATE && comm_state<=SETUPDT_LAST_STATE)
        {
            setupdt.handleMessage(line);
            return;
        }

		if (comm_state>=SP_FIRST_STATE && comm_state<=SP_LAST_STATE)
		{
			sp.handleMessage(line);
			return;
		}

        // The first "?!" is ignored unless the last command contained "gui"; a second one in a row
        // writes the last command again. Any other line that gets past this point resets
        // firstError.
        if (line.indexOf("?!")>=0)
        {
            // ignore the first error unless it answers a gui command; resend otherwise
            if (firstError && !last_sent_cmd.contains("gui"))
            {
                firstError = false;
            } else
            {
                Log.i(TAG, "Need to Resend");
                bt.write(last_sent_cmd.getBytes());
            }

            return;
        }

        firstError = true;

        switch (comm_state)
		{
		// Once "gui on" is confirmed, the progress dialog appears and "hdr" waits for the next
		// prompt.
		case EXPECT_GUI_ON:
			if (line.contains("e on"))
			{
				Log.i(TAG, "Gui mode on confirmed");
                init_progress = ProgressDialog.show(this, "Initializing", "Getting parameter info", true);
				sendCommandAfterPrompt("hdr",EXPECT_MANTA_STRING);
			}
			break;

        case EXPECT_MANTA_STRING:
            // The version reply must have exactly three comma fields, version second and serial
            // third, for them to be stored; the state moves to EXPECT_HDR either way once the
            // marker text is seen.
            if (line.indexOf("Eureka")>=0)
            {
                Log.i(TAG, "Received version string");
                String []fields = line.split(",");
                if (fields.length==3)
                {
                    picked_device_sn=fields[2].trim();
                    picked_device_version=fields[1].trim();

                    // major version follows a leading letter, minor after the dot
                    String version_parts[] = picked_device_version.split("\\.");
                    try
                    {
                        // For a version such as "A6.12", the dot split gives "A6" and "12";
                        // dropping the first character gives major 6 and minor 12.
                        picked_device_ver_major=Integer.parseInt(version_parts[0].substring(1));
                        picked_device_ver_minor=Integer.parseInt(version_parts[1]);
                    } catch (NumberFormatException e)
                    {
                        picked_device_ver_major=0;
                        picked_device_ver_minor=0;
                    }

                    updateConnectedStatus();
                }
                comm_state=EXPECT_HDR;
            }
            break;

        case EXPECT_HDR:
            // The line after the version reply is taken as the comma-separated header row and
            // fixes the column order of later data.
            headers=line.split(",");

			headers_left=new String[headers.length];
			headers_right=new String[headers.length];
			splitHeadersNicely(headers_left, headers_right, headers);

            sensors_list.clear();
            sensors_list_all.clear();
            // The sensor listing is requested only after the next prompt, and the lists are
            // cleared first so a repeated start-up does not duplicate entries.
            sendCommandAfterPrompt("p -l",EXPECT_SENSORS_1);
            break;

		case EXPECT_DATA:
			// This processes a data packet.

			if (line.indexOf("#DATA:")>=0)
			{
				// Everything after the first colon is the comma-separated value list.
				String[] parts=line.split(":",2);

                String[] vals=parts[1].split(",");

                // The third value is the circulator reading: above zero means on, and prepareMenu
                // shows this state in the menu.
                if (Float.valueOf(vals[2]) > 0)
                    circulator_on = true;
                else
                    circulator_on = false;

                // get rid of circulator
                String[] final_vals = new String[vals.length-1];
                // The circulator column is dropped so values line up with headers; values [a, b,
                // c, d] become [a, b, d].
                int dpos = 0;
                for (int i=0; i<vals.length; ++i)
                {
                    if (i==2)
                        continue;
                    final_vals[dpos]=vals[i];
                    dpos++;
                }

				rotateData(final_vals);

                updateFancyList(headers, lines);

				// Auto snapshot saves headers and the new newest row directly, without the copies
				// the snapshot button takes.
				if (auto_snapshot)
				{
					Log.d(TAG, "AUTO SNAPSHOTTING!!!");
					snapshot("",headers,lines[0]);
				}
			}
			break;

		case EXPECT_CIRC_FEEDBACK:
			if (line.contains("OK"))
			{
				comm_state=EXPECT_DATA;
			} else if (line.contains("ERR"))
			{
                // Either reply ends the circulator command and returns to data; for an error the
                // first four characters are dropped before showing the rest.
                Toast.makeText(this, "Circulator error: "+line.substring(4), Toast.LENGTH_LONG).show();
				comm_state=EXPECT_DATA;
			}
			break;

		case EXPECT_LOG_STATUS:
			if (line.indexOf("logging")>=0)
			{
				// Only lines containing "logging" are parsed, updating the status text with state,
				// file and interval.
				parseLogStatusLine(line);
                updateConnectedStatus();
			}

			if (line.contains(">"))
			{
				// The prompt ends start-up: after a 100 ms pause the progress dialog goes away and
				// scrolling starts.
				sleep();
                init_progress.dismiss();
				restartScroll();
			}

			break;

            case EXPECT_SENSORS_1:
                // The first prompt, which must sit at the very start of the line, marks the start
                // of the sensor listing.
                if (line.indexOf(">")==0)
                        comm_state=EXPECT_SENSORS_2;
                break;

            case EXPECT_SENSORS_2:
            {
                Log.d(TAG, "sensors line: [" + line + "]");

                // A prompt ends the listing: BP_mmHg is added, the list sorted, and "log" sent at
                // once, since the prompt has already arrived.
                if (line.indexOf(">") == 0)
                {
                    sensors_list.add("BP_mmHg");
                    Collections.sort(sensors_list, new Comparator<String>()
                    {
                        @Override
                        public int compare(String o1, String o2)
                        {
                            return o1.compareToIgnoreCase(o2);
                        }
                    });

                    sendCommand("log", EXPECT_LOG_STATUS);

                } else
                {
                    // by the way this is a comma-separated list of values
                    String[] fields = line.split(",");
                    // Only a line with a fourth field equal to "C", in either case, adds its
                    // trimmed first field as a parameter that can be calibrated; every line is
                    // kept raw in sensors_list_all.
                    if (fields.length > 3)
                    {
                        if (fields[3].toUpperCase().equals("C"))
                        {
                            sensors_list.add(fields[0].trim());
                        }
                    }

                    sensors_list_all.add(line);
                }
            }
				break;

            case EXPECT_SCROLL_OFF:
                if (line.contains("Scroll off"))
                {
                    // After "Scroll off", "log -echooff" waits for the next prompt.
                    sendCommandAfterPrompt("log -echooff", EXPECT_LOGECHOOFF);
                }
		        break;

            case EXPECT_LOGECHOOFF:
                if (line.contains("echo off"))
                {
                    // Called on the UI thread, so runOnUiThread runs the queued action at once.
                    Runnable pending = run_on_logechoff;
                    run_on_logechoff = null;
                    runOnUiThread(pending);
                }
                break;
		}
	}

	/**
	 * Blocks the calling thread for 100 ms; the log status path calls it on the UI thread, and an
	 * interrupt only ends the wait early.
	 */
	public void sleep()
	{
		try
		{
            Thread.sleep(100);
		} catch (InterruptedException e)
		{

		}
	}

	/**
	 * Splits each header at its first underscore into a name and a unit; both arrays must be at
	 * least as long as src.
	 */
	public static void splitHeadersNicely(String[] dest_left, String[] dest_right, String[] src)
	{
		for (int i=0; i<src.length; ++i)
		{
			String[] two = new String[2];
			int pos = src[i].indexOf("_");
			if (pos>=0)
			{
				two[0] = src[i].substring(0, pos);
				two[1] = src[i].substring(pos+1, src[i].length());
			} else
			{
				two[0] = src[i];
				two[1] = "";
			}

			// A unit starting with "Deg" becomes a degree sign plus whatever follows its next
			// underscore, and any other unit has underscores turned into slashes. Examples:
			// "Temp_Deg_C" gives "Temp" and "°C", "cyanide_mg_l" gives "cyanide" and "mg/l", "PH"
			// gives "PH" and "".
			if (two[1].indexOf("Deg")==0)
			{
				String unit = "\u00b0";
				int upos = two[1].indexOf("_");
				if (upos>=0)
				{
					unit += two[1].substring(upos+1, two[1].length());
				}
				two[1] = unit;
			} else
			{
				two[1] = two[1].replace('_', '/');
			}

			dest_left[i] = two[0];
			dest_right[i]= two[1];
		}
	}

	/**
	 * Row 0 is the newest. Rows are moved by reference, not copied.
	 */
	private void rotateData(String[] new_values)
	{
		// With rows A, B, C at 0, 1, 2, a new row N gives N, A, B and C is dropped.
		for (int i=MAX_HISTORY-1; i>0; --i)
		{
			lines[i]=lines[i-1];
		}
		lines[0]=new_values;
	}

    /**
     * Start-up runs once per connection: scrolling and echo go off, then "gui -on", then "hdr" for
     * the version and header rows, "p -l" for the sensor list, "log" for the log status, and
     * finally scrolling resumes.
     */
    private void sendInitCommands()
    {
		if (init_cmds_sent)
		{
			return;
		}
        Log.i(TAG, "sendInitCommands()");
		init_cmds_sent = true;
		turnSpamOff(new Runnable()
		{
			@Override
			public void run()
			{
				sendCommandAfterPrompt("gui -on", EXPECT_GUI_ON);
			}
		});
    }

	/**
	 * Rebuilds the views in place: the device list adapter is reattached, the last panel restored,
	 * the column count recomputed, any data redrawn and the link state shown again.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
        Log.i(TAG,"onConfigurationChanged() orientation="+newConfig.orientation);
        setupUI(false);
        results.setAdapter(detectedDevices);
        setVisibilities(last_visible_control);
		maybeCutFancyList();
        if (null != headers && null != lines[0]) updateFancyList(headers, lines);
		displayState();
    }

    /**
     * One receiver registered under three filters; the single unregister call in
     * unregisterBroadcasts removes all of them.
     */
    private void registerBroadcasts()
    {
        IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_FOUND);

        registerReceiver(scan_receiver, f);
        f = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(scan_receiver, f);
		f = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(scan_receiver, f);
    }

    private void unregisterBroadcasts()
    {
        unregisterReceiver(scan_receiver);
    }

	/**
	 * Collects discovered devices during a scan and, when discovery ends, either connects, shows
	 * the list or shows the no-devices panel.
	 */
	private class ScanReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			String action=intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_FOUND))
			{
				Log.i(TAG, "New device found");
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String bondState;
                // These labels become the third field of each entry and are later compared as
                // exact strings, so the text must match onItemClick and the discovery-finished
                // handling.
                switch (device.getBondState())
                {
                case BluetoothDevice.BOND_BONDED:
					bondState="[Paired]";
					break;
				case BluetoothDevice.BOND_BONDING:
					bondState="[Pairing...]";
					break;
				case BluetoothDevice.BOND_NONE:
					bondState="[Open settings to pair]";
					break;
                default:
                    bondState = "[Unknown]";
                    break;
                }

                // Devices without a name are skipped altogether.
                if (null!=device.getName())
                {
					boolean good_device = true;

					if (good_device && 0 != scan_filter.length())
					{
						// The filter matches anywhere in the name, ignoring case: "abc" matches
						// "XABCY".
						if (device.getName().toLowerCase().indexOf(scan_filter.toLowerCase()) < 0)
						{
							good_device = false;
						}
					}

					if (good_device)
					{
						String devString = device.getName() + "\n" + device.getAddress() + "\n" + bondState;

						// REVIEW: this check is in case candidate list is not reset from last scan
						if (!candidate_devices.contains(devString))
						{
							// Paired devices are counted as they are added, for the
							// single-paired-device check when discovery ends.
							candidate_devices.add(devString);
							if (bondState.equals("[Paired]"))
							{
								paired_device_count++;
							}

							Log.i(TAG, "new candidate: " + devString);
						}
					}
                }
            }

            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
			{
				Log.i(TAG, "Done discovery ");
				status.setText("");

                // Discovery is cancelled here too in case the adapter still reports it as running.
                if (adapter.isDiscovering())
                {
                    Log.i(TAG, "received DISCOVERY_FINISHED but adapter.isDiscovering() is true, canceling discovery anyway");
                    adapter.cancelDiscovery();
                }

				// hide everything until the outcome is known
				setVisibilities(0);

				Log.i(TAG, "paired_device_count = "+paired_device_count);
				Log.i(TAG, "candidate devices count: "+candidate_devices.size());

				// Connect straight away when exactly one paired device was found,
				// unless the user asked for a plain scan.

				if (paired_device_count==1 && !just_scan_mode && 1==candidate_devices.size())
				{
					// This branch needs exactly one candidate, and that candidate paired; two
					// candidates with one paired still show the list.
					for (String s : candidate_devices)
					{
						String fields[]=s.split("\n");

						if (fields[2].equals("[Paired]"))
						{
							picked_device = fields[1];
							picked_device_name=fields[0];
							picked_device_this_session = true;

							checkStartBT();
						}
					}

				} else if (0==candidate_devices.size())
				{
					setVisibilities(V_NO_MANTAS);
				} else
				{
					// List rows show name and bond label only; the address stays in
					// candidate_devices, whose order matches the rows.
					detectedDevices.clear();
					for (String s : candidate_devices)
					{
                        String fields[] = s.split("\n");
                        String row = fields[0] + "\n" + fields[2];
						detectedDevices.add(row);
					}
					results.setAdapter(detectedDevices);
					setVisibilities(V_RESULTS);
				}

                just_scan_mode = false;
            }
		}
	}

	/**
	 * A paired entry connects and an unpaired one opens Bluetooth settings; entries still pairing
	 * or with an unknown state do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		if (adapter.isDiscovering())
		{
			Log.d(TAG, "canceling discovery in onItemCLick(AdapterView<?>)");
			adapter.cancelDiscovery();
		}
		
		String devString = candidate_devices.get(position);
		String[] fields = devString.split("\n");
		
		Log.i(TAG, "clicked on device: "+fields[0]+" extracted addr:"+fields[1]+" status:"+fields[2]);
		
		if (fields[2].equals("[Paired]"))
		{
			picked_device = fields[1];
			picked_device_name = fields[0];
			picked_device_this_session = true;
			checkStartBT();
		}

		else if (fields[2].equals("[Open settings to pair]"))
		{
			startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
		}
	}

    /**
     * Writes each header in double quotes, separated by ", " with none after the last, then the
     * four extra column names; ["A", "B"] gives "A", "B", "Annotation", "Latitude", "Longitude",
     * "Altitude" with each name quoted.
     */
    private void writeHeaders(FileWriter destwriter, String[] src) throws IOException
    {
        int commacounter = src.length - 1;

        for (String h : src)
        {
            destwriter.write("\""+h+"\"");
            if (commacounter > 0)
            {
                destwriter.write(", ");
                commacounter--;
            }
        }

        destwriter.write(", \"Annotation\", \"Latitude\", \"Longitude\", \"Altitude\"\n");
    }

    // REVIEW: Should append properly escape quote marks, and when it reads should unescape
    private void writeCSVLine(FileWriter destwriter, String[] src, String annotation) throws IOException
    {
        // Values are written unquoted and the annotation in quotes, as an empty quoted field when
        // null. Coordinates are written only if the fix is at most MAX_LOCATION_AGE seconds old: a
        // fix 200 s old gives 200000 <= 300000 and is written, while an older one writes zeros.
        int commacounter = src.length - 1;

        for (String h : src)
        {
            destwriter.write(h);
            if (commacounter > 0)
            {
                destwriter.write(", ");
                commacounter--;
            }
        }

        if (null!=annotation)
            destwriter.write(", \"" + annotation + "\"");
        else
            destwriter.write(", \"\"");

		long now = System.currentTimeMillis();

		if ((now-last_timestamp) <= (MAX_LOCATION_AGE*1000))
		{
			destwriter.write(", "+last_latitude+", "+last_longitude+", "+last_altitude);
		} else
		{
			destwriter.write(", 0.0, 0.0, 0.0");
		}

        destwriter.write("\n");
    }

	public boolean areSavedHeadersOK()
	{
		// No file, or a file without a first line, counts as a match.
		File dest = Review.getSnapshotFileName(this, picked_device_sn, false);

		if (!dest.exists())
		{
			return true;
		}

		// continue, after we read the existing headers

		String hdrline = Review.loadFirstLine(dest);
		if (null==hdrline)
		{
			return true; // first time case
		}

		String[] file_headers = Review.splitCSVLine(hdrline);

        Log.d(TAG, "file_headers.length=" + file_headers.length + " headers.length=" + headers.length);
		// The file header row holds the four extra columns after the data headers, so six headers
		// need ten fields; after the count check each name is compared by position.
		if ((file_headers.length-4)!=headers.length)
		{
			return false;
		}

		for (int i=0; i<headers.length; ++i)
		{
			if (!headers[i].equals(file_headers[i]))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns silently when external storage is not mounted. An existing non-empty file is
	 * appended to; otherwise a new file gets a header row first. An IOException is reported with a
	 * toast.
	 */
	public void snapshot(String annotation, String[] saved_headers, String[] saved_data)
    {
		Log.d(TAG, "snapshot("+annotation+")");

        try
        {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                return;
            }

            File dest = Review.getSnapshotFileName(this, picked_device_sn, true);

            FileWriter destwriter;

            if (dest.exists() && 0 != dest.length())
            {
				Log.d(TAG, "Append case");
                destwriter = new FileWriter(dest, true /*append*/);
            } else
            {
                destwriter = new FileWriter(dest);

				if (TORPTEST)
				{
					writeHeaders(destwriter, fake_headers);
				} else
				{
					writeHeaders(destwriter, saved_headers);
				}
            }

			if (TORPTEST)
			{
				writeCSVLine(destwriter, fake_data[0], annotation);
			} else
			{
				writeCSVLine(destwriter, saved_data, annotation);
			}

            destwriter.close();
        } catch (IOException e)
        {
            Log.d(TAG, "Toy broke writing snapshot:", e);
            Toast.makeText(this, "Could not save snapshot!", Toast.LENGTH_LONG).show();
        }
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser)
	{
		// Only user moves count; programmatic setProgress calls from setupFancyList and onScaleEnd
		// are ignored here. A position of 5 gives size 25.
		if (!fromUser) return;

		font_size_val = FONT_SIZE_MIN + progress;

        if (null != center_list_adapter)
        {
            center_list_adapter.setFontSize(font_size_val);
        }

		saveFontSize();
	}

	public void saveFontSize()
	{
		// Font size, last manual address and scan filter live in this activity's own preferences,
		// while loadConfig reads a separately named preferences file.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("FontSize", font_size_val);
		editor.commit();
	}

	public void saveLastMac(String mac)
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("LastManualMac", mac);
		editor.commit();
	}

    public String loadLastMac()
    {
        try
        {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            return prefs.getString("LastManualMac", "");
        } catch (Exception e)
        {

        }
        return "";
    }

    public void saveScanFilter(String filter)
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ScanFilter", filter);
        editor.commit();
    }

    public String loadScanFilter()
    {
        try
        {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            return prefs.getString("ScanFilter", "");
        } catch (Exception e)
        {

        }
        return "";
    }

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

    /**
     * The snapshot button and the device menu items are enabled only while connected or in
     * TORPTEST.
     */
    public void enableSnapshots()
    {
        boolean enablethem = false;
		if (TORPTEST)
		{
			// enable incoming Snapshot requests
			enablethem = true;
		}

        if (last_seen_state == BluetoothCommunication.STATE_CONNECTED)
        {
            enablethem = true;
        }

        snapshot_btn.setEnabled(enablethem);

        device_menus_enabled = enablethem;
    }

    /**
     * Builds a new empty row list and adapter, then restores the saved font size to both the
     * adapter and the slider.
     */
    public void setupFancyList()
    {
        center_list_data = new ArrayList<HashMap<String, String>>();

        center_list_adapter = new FancyListAdapter(this,
                                                   center_list_data,
                                                   R.layout.fancyrow,
                                                   center_list_from,
                                                   center_list_to);
        center_list.setAdapter(center_list_adapter);

		int fs = getPreferences(Context.MODE_PRIVATE).getInt("FontSize", FONT_SIZE_MIN);
		center_list_adapter.setFontSize(fs);
		font_size.setProgress(fs - FONT_SIZE_MIN);
		font_size_val = fs;
    }

    /**
     * Makes one row per header with the newest value in "data" and the two older rows in "data1"
     * and "data2", or empty strings where a row is missing or too short. Labels come from the
     * headers_left and headers_right fields, not from names, so they must have been split from the
     * same headers; values[0] must hold at least names.length entries.
     */
    public void updateFancyList(String [] names, String [][] values)
    {
        center_list_data.clear();

		if (null != names && null != values[0])
		{
			for (int i = 0; i < names.length; ++i)
			{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("hdr1", headers_left[i]);
				map.put("hdr2", headers_right[i]);
				map.put("data", values[0][i]);

				if (null != values[1] && i < values[1].length)
				{
					map.put("data1", values[1][i]);
				} else
				{
					map.put("data1", "");
				}

				if (null != values[2] && i < values[2].length)
                {
                    map.put("data2", values[2][i]);
                } else
                {
                    map.put("data2", "");
                }

                center_list_data.add(map);
			}
		}

        center_list_adapter.notifyDataSetChanged();
    }

	public void maybeCutFancyList()
    {
			// Large screens show all three history columns; small and normal screens show two in
			// landscape and one in portrait. The adapter is reattached only when setMaxDataCols
			// reports a change.
			int new_max_cols = 3;

			if (screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL ||
				screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL)
			{
				if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					new_max_cols = 2;
				} else
                {
					new_max_cols = 1;
				}
			}
        Log.d(TAG, "screenLayout=" + screenLayout + ", screenOrientation=" + screenOrientation + " new_max_cols=" + new_max_cols);
			if (center_list_adapter.setMaxDataCols(new_max_cols))
			{
				center_list.setAdapter(center_list_adapter);
			}
	}

	@Override
	public void onGotLocation(final Location location)
	{
		// A null result leaves the last fix untouched, but the next request is still scheduled
		// below.
		if (null != location)
		{
			last_timestamp = location.getTime();

			last_latitude = location.getLatitude();
			last_longitude = location.getLongitude();
			last_altitude = location.getAltitude();

            handler.post(new Runnable()
            {
				public void run()
				{
					coords.setText(String.format("%.2f, %.2f, %.2f", last_latitude, last_longitude, last_altitude));
				}
			});

			Log.d(TAG, "got location lat:" + last_latitude + ", lon:" + last_longitude + ", alt:" + last_altitude + ", ts:" + last_timestamp);
		}

        // Requests repeat every 150 s until onPause removes runGetLocation.
        handler.postDelayed(runGetLocation, (1000*MAX_LOCATION_INTERVAL));
	}

    @Override
    public void onScaleEnd(ScaleGestureDetector d)
    {
        Log.d(TAG, "onScaleEnd()");
        // Saved only once the gesture ends; the slider is moved with its listener detached so
        // setting it does not call back into onProgressChanged.
        saveFontSize();
        font_size.setOnSeekBarChangeListener(null);
        font_size.setProgress(font_size_val - FONT_SIZE_MIN);
        font_size.setOnSeekBarChangeListener(this);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector d)
    {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector d)
    {
        // The current size is scaled and clamped to 20..40, for example 30 * 1.1 gives 33, and 30
        // * 0.97 gives 29 after truncation.
        float scale = d.getScaleFactor();
        Log.d(TAG,"scale event - factor="+scale);
        int new_font_size = (int)(font_size_val * scale);
        if (new_font_size<FONT_SIZE_MIN) new_font_size = FONT_SIZE_MIN;
        if (new_font_size>FONT_SIZE_MAX) new_font_size = FONT_SIZE_MAX;
        if (new_font_size!=font_size_val)
        {
            center_list_adapter.setFontSize(new_font_size);
            font_size_val = new_font_size;
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev)
    {
        if (v==center_list)
            pinchDetector.onTouchEvent(ev);
        // Returning false lets the list still scroll while the pinch detector watches the same
        // events.
        return false; // not consumed!
    }

    private void maybeCreateMenu()
    {
        // The popup is inflated once and reused; the item references are fetched again on each
        // opening.
        if (null==mantamenu)
        {
            mantamenu = new PopupMenu(this, more);
            mantamenu.getMenuInflater().inflate(R.menu.mantamenu, mantamenu.getMenu());
        }

        download_logs_menu = mantamenu.getMenu().findItem(R.id.download_logs_menu);
        calibrate_menu = mantamenu.getMenu().findItem(R.id.calibrate_menu);
        scroll_menu = mantamenu.getMenu().findItem(R.id.scroll_menu);
        snapshot_loc_menu = mantamenu.getMenu().findItem(R.id.snapshot_loc_menu);
        log_on_menu = mantamenu.getMenu().findItem(R.id.log_on_menu);
        circ_menu = mantamenu.getMenu().findItem(R.id.circ_menu);
        wipe_menu = mantamenu.getMenu().findItem(R.id.wipe_menu);
        auto_snapshot_menu = mantamenu.getMenu().findItem(R.id.auto_snapshot_menu);
        log_setup_menu = mantamenu.getMenu().findItem(R.id.log_setup_menu);
        setupdt_menu = mantamenu.getMenu().findItem(R.id.setupdt_menu);
        callog_menu = mantamenu.getMenu().findItem(R.id.callog_menu);
		view_logs_menu = mantamenu.getMenu().findItem(R.id.view_logs_menu);
		manta_version_menu = mantamenu.getMenu().findItem(R.id.manta_version_menu);
		sw_ver_menu = mantamenu.getMenu().findItem(R.id.sw_ver_menu);
		scan_filter_menu = mantamenu.getMenu().findItem(R.id.scan_filter_menu);
        save_location_menu = mantamenu.getMenu().findItem(R.id.save_location_menu);
        quit_menu = mantamenu.getMenu().findItem(R.id.quit_menu);

        mantamenu.setOnMenuItemClickListener(this);
    }

	// this also decides if Calibrate can be enabled
    private void prepareMenu()
    {
        download_logs_menu.setEnabled(device_menus_enabled);
        calibrate_menu.setEnabled(device_menus_enabled);

        log_on_menu.setEnabled(device_menus_enabled);
        // While the log status is being read, the logging item is disabled with a waiting title;
        // otherwise its title offers the opposite of the current logging state.
        if (comm_state==EXPECT_LOG_STATUS)
        {
            log_on_menu.setTitle("Reading log status...");
            log_on_menu.setEnabled(false);
        } else if (logging_on)
        {
            log_on_menu.setTitle("Turn logging OFF");
        } else
        {
            log_on_menu.setTitle("Turn logging ON");
        }

        circ_menu.setEnabled(device_menus_enabled);
        if (circulator_on)
        {
            circ_menu.setTitle("Circulator ON");
        } else
        {
            circ_menu.setTitle("Circulator OFF");
        }

        wipe_menu.setEnabled(device_menus_enabled);

        if (auto_snapshot)
        {
            auto_snapshot_menu.setTitle("Turn auto snapshot OFF");
        } else
        {
            auto_snapshot_menu.setTitle("Turn auto snapshot ON");
        }

        log_setup_menu.setEnabled(device_menus_enabled);

        setupdt_menu.setEnabled(device_menus_enabled);

        callog_menu.setEnabled(device_menus_enabled);

		manta_version_menu.setEnabled(device_menus_enabled);

		long now = System.currentTimeMillis();
		Log.d(TAG, "location age is: "+(now-last_timestamp)+" max age is: "+(1000*MAX_LOCATION_AGE));
        // Saving a location is allowed only while the last fix is no older than MAX_LOCATION_AGE
        // seconds.
        if ((now-last_timestamp) <= (1000*MAX_LOCATION_AGE))
        {
            save_location_menu.setEnabled(true);
        } else
        {
            save_location_menu.setEnabled(false);
        }

    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {

        // Only the download-logs branch returns true; every other branch falls through to return
        // false.
        int itemid = item.getItemId();

        if (itemid == R.id.download_logs_menu)
        {
            startFiles();
            return true;
        }

		else if (itemid == R.id.calibrate_menu)
		{
			// Firmware with a major version below 6 gets a warning first, and its Continue button
			// calls calDialog(false).
			if (picked_device_ver_major < 6) {
				new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.main_manta_firmware_too_old)).
						setMessage(getResources().getString(R.string.main_manta_firmware_text)).
						setPositiveButton("Continue", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								calDialog(false);
							}
						}).setNegativeButton("Cancel", null).show();
			} else {
				calDialog(true);
			}
		}

        else if (itemid == R.id.scroll_menu)
        {
            startScroll();
        }

        else if (itemid == R.id.snapshot_loc_menu)
        {
            startSnapshotName();
        } else if (itemid == R.id.log_on_menu)
        {
            if (logging_on)
            {
                sendCommand("log -off", EXPECT_LOG_STATUS);
            } else
            {
                sendCommand("log -on", EXPECT_LOG_STATUS);
            }

        } else if (itemid == R.id.circ_menu)
        {
            if (circulator_on)
            {
                sendCommand("circ -off", EXPECT_CIRC_FEEDBACK);
            } else
            {
                sendCommand("circ -on", EXPECT_CIRC_FEEDBACK);
            }
        }

        else if (itemid == R.id.wipe_menu)
        {
            sendCommand("wipe", EXPECT_DATA);
        }

        else if (itemid == R.id.auto_snapshot_menu)
        {
			// Position 0 turns auto snapshot on and 1 turns it off; the preselected choice is the
			// one that flips the current setting.
			String [] choices = { "Turn ON", "Turn OFF" };
			AlertDialog cf = new AlertDialog.Builder(this).setTitle("Auto Snapshot is " + (auto_snapshot ? "ON" : "OFF")).
					setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dlg, int which)
				{
					ListView lw = ((AlertDialog)dlg).getListView();
					int pos = lw.getCheckedItemPosition();
					Log.d(TAG, "clicked auto snapshot, selected: " + pos);
					auto_snapshot = (pos == 0);
                    updateConnectedStatus();
				}
			}).setNegativeButton("Cancel", null).
					setSingleChoiceItems(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, choices), auto_snapshot ? 1 : 0, null).
					create();
			cf.show();
        } else if (itemid == R.id.log_setup_menu)
        {
            startLogSetup();
        } else if (itemid == R.id.setupdt_menu)
        {
            startSetupDateTime();
        } else if (itemid == R.id.callog_menu)
        {
			startCalLog();
        } else if (itemid == R.id.view_logs_menu)
		{
			// An empty "logfile" extra opens Review for logs, and pause is cleared so the link
			// stays open while it is shown.
			Intent i = new Intent(this, Review.class);
			i.putExtra("logfile", "");
			pause=false;
			startActivity(i);
		} else if (itemid == R.id.manta_version_menu)
		{
			new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.main_version_dlg_title)).
					setMessage("Firmware ver: " + picked_device_version + "\nSerial no: " + picked_device_sn + "\nMac addr: " + picked_device).
					setPositiveButton("OK", null).show();
		} else if (itemid == R.id.sw_ver_menu)
		{
			String ver_str;
			try
			{
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				ver_str = pi.versionName;
			} catch (Exception e)
			{
				ver_str = "unknown";
			}

			new AlertDialog.Builder(this).setTitle("Control Software Version").
					setMessage("Version: " + ver_str).
					setPositiveButton("OK", null).show();
		} else if (itemid == R.id.manta_sp_menu)
            {
				startSP();
            } else if (itemid == R.id.view_snapshots_menu)
            {
				startReview();
            } else if (itemid == R.id.scan_filter_menu)
			{
                changeScanFilter(false);
            } else if (itemid == R.id.save_location_menu)
            {
                saveLocation();
            } else if (itemid == R.id.quit_menu)
		{
			Log.d(TAG, "calling finish()");
			finish();
		}

        return false;
    }

    /**
     * The trimmed entry is stored only if it differs from the current filter, and only then does
     * auto_rescan start a new scan.
     */
    public void changeScanFilter(final boolean auto_rescan)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("BT scan name filter");
        b.setMessage("Clear field to display all devices\nChange will take effect on next scan");
        final EditText input = new EditText(this);
        b.setView(input);
        input.setText(loadScanFilter());
        b.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                String val = input.getText().toString();
                val = val.trim();
                if (!val.equals(scan_filter))
                {
                    scan_filter = val;
					saveScanFilter(scan_filter);
                    if (auto_rescan)
                    {
                        startScan();
                    }
                }
            }
        });
        b.setNegativeButton("Cancel", null);
        b.show();
    }

    /**
     * Stores the last known coordinates and altitude under the typed tag, trimmed; the dialog
     * shows latitude and longitude to two decimals.
     */
    public void saveLocation()
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Save this location");
		String msg = String.format("LAT: %.2f, LON: %.2f", last_latitude, last_longitude);
        b.setMessage(msg);
        final EditText input = new EditText(this);
        b.setView(input);
        b.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                String val = input.getText().toString();
				Log.d(TAG,"saveLocation OK pressed: "+val);
                val = val.trim();
				DBHelper.LocRecord record = new DBHelper.LocRecord();
				record.lat = last_latitude;
				record.lon = last_longitude;
				record.alt = last_altitude;
				record.tag = val;
				dbhelper.addLocation(record);
            }
        });
        b.setNegativeButton("Cancel", null);
        b.show();
    }

	/**
	 * With logging on, the user must confirm first, because choosing a parameter clears
	 * logging_on.
	 */
	public void calDialog(boolean new_enough)
	{
		Log.i(TAG, "Calibrate menu up");

		if (!new_enough)
			return;

		if (logging_on)
		{
			AlertDialog.Builder ynbuild = new AlertDialog.Builder(this).
					setTitle("Proceeding with Calibration will turn off logging.  Continue?").
					setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// nothing
						}
					}).
					setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							calDialogShowAlert();
						}
					});
			ynbuild.create().show();
		} else
		{
			calDialogShowAlert();
		}
	}

	/**
	 * The buttons are swapped: the positive button cancels and the negative one calibrates. No
	 * checked item gives position -1 and nothing happens; "BP_mmHg" starts CalBP, any other name
	 * starts Calibrate.
	 */
	public void calDialogShowAlert()
    {
        AlertDialog.Builder csbuild = new AlertDialog.Builder(this)
                    .setTitle("Select parameter to calibrate")
                    .setPositiveButton("Cancel", null).setNegativeButton("Calibrate",
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface d, int which)
                {
                    ListView lw = ((AlertDialog) d).getListView();
                    int pos = lw.getCheckedItemPosition();
                    Log.d(TAG, "clicked Calibrate, selected: " + pos);
                    if (pos>=0)
                    {
                        String sensor = sensors_list.get(pos);
                        if (sensor.equals("BP_mmHg"))
                        {
                            startCalBP();
                        } else
                        {
                            startCalibration(sensor);
                        }
                        logging_on = false;
                        updateConnectedStatus();
                    }

                }
            }).setSingleChoiceItems(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, sensors_list), -1, null);

        csbuild.create().show();
    }

	/**
	 * Each start method queues its helper's start to run only after scrolling and echo are off;
	 * since turnSpamOff writes to bt, they need an open link.
	 */
	public void startCalibration(final String sensor_name)
	{
		turnSpamOff(new Runnable()
		{
			@Override
			public void run()
			{
				cal.start(sensor_name);
			}
		});
	}

	public void startCalBP()
	{
		turnSpamOff(new Runnable()
		{
			@Override
			public void run()
			{
				calbp.start();
			}
		});
	}

	public void startScroll()
	{
		turnSpamOff(new Runnable()
		{
			@Override
			public void run()
			{
				scroll.start();
			}
		});
	}

	public void startFiles()
	{
		turnSpamOff(new Runnable()
		{
			@Override
			public void run()
			{
				files.start();
			}
		});
	}

    public void startLogSetup()
    {
		turnSpamOff(new Runnable()
		{
			@Override
			public void run()
			{
				logsetup.start();
			}
		});
    }

    /**
     * Snapshot naming sends no command, so it starts at once without stopping scrolling.
     */
    public void startSnapshotName()
    {
        snapshotname.start();
    }

    public void startSetupDateTime()
    {
		turnSpamOff(new Runnable()
		{
			@Override
			public void run()
			{
				setupdt.start();
			}
		});
    }

	public void startCalLog()
	{
		turnSpamOff(new Runnable()
		{
			@Override
			public void run()
			{
				callog.start();
			}
		});
	}

    public void startSP()
    {
		turnSpamOff(new Runnable()
		{
			@Override
			public void run()
			{
				sp.start();
			}
		});
    }

    public void startReview()
    {
		turnSpamOff(new Runnable()
		{
			@Override
			public void run()
			{
				if (TORPTEST)
				{
					picked_device_name="eureka666";
					picked_device_sn="3141592653";
				}
                Intent i = new Intent(MainIntf.this, Review.class);
				if (null != picked_device_name)
                {
                    i.putExtra("devsn", picked_device_sn);
				}
				pause=false;
                startActivity(i);
			}
		});
    }

    public void loadConfig()
    {
        // The interval is clamped to 1..180: 0 gives 1 and 500 gives 180.
        SharedPreferences prefs = getSharedPreferences("Manta", Context.MODE_PRIVATE);
        scroll_interval = prefs.getInt("scroll_interval", 2);
        if (scroll_interval<1) scroll_interval = 1;
        if (scroll_interval>180) scroll_interval = 180;
    }

    public String scrollCommand()
    {
        // With the default interval 2 this yields "scr -on -t 2\r".
        return "scr -on -t "+scroll_interval+"\r";
    }

	/**
	 * Holds one command only; a second call before any line arrives replaces the first.
	 */
	public void sendCommandAfterPrompt(String cmd, int new_comm_state)
	{
		Log.d(TAG, "Delayed command: " + cmd + " ("+new_comm_state+")");
		skip_prompt_cmd = cmd;
		skip_prompt_next_state = new_comm_state;
		skip_a_prompt=true;
	}

	/**
	 * Adds a carriage return if missing and writes through bt, which must exist. A state of 0 or
	 * less leaves comm_state as it is, so EXPECT_START cannot be set this way.
	 */
	public void sendCommand(String cmd, int new_comm_state)
	{
		last_sent_cmd = cmd;

		if (!last_sent_cmd.endsWith("\r"))
        {
            last_sent_cmd = last_sent_cmd+"\r";
        }
		bt.write(last_sent_cmd.getBytes());
		if (new_comm_state>0)
		{
			comm_state=new_comm_state;
		}
		Log.d(TAG,"sendCommand("+cmd+")");
	}

	/**
	 * Replaces any action still waiting; the chain runs "scr -off", then "log -echooff" at the
	 * next prompt, then the action on "echo off".
	 */
	public void turnSpamOff(Runnable r)
	{
		run_on_logechoff = r;
		sendCommand("scr -off", EXPECT_SCROLL_OFF);
	}

	public void restartScroll()
	{
		sendCommand(scrollCommand(),EXPECT_DATA);
	}

    /**
     * Goes back to the version and header step without turning gui mode on again.
     */
    public void restartAll()
    {
	    init_progress = ProgressDialog.show(this, "Initializing", "Getting parameter info", true);
        sendCommand("hdr",EXPECT_MANTA_STRING);
    }

    public void parseLogStatusLine(String line)
    {
        if (line.contains("logging on"))
        {
            logging_on = true;
        } else
        {
            logging_on = false;
        }

        // The file name lies between `file: "` (7 characters) and the next quote; a line without
        // both gives an empty name.
        int fstartpos = line.indexOf("file: \"");
        int fendpos = -1;
        if (fstartpos>=0)
        {
            fendpos = line.indexOf("\"", fstartpos + 7);
        }

        if (fstartpos>=0 && fendpos>=0)
        {
            logging_file_name = line.substring(fstartpos + 7, fendpos);
        } else
        {
            logging_file_name = "";
        }

        int istartpos = line.indexOf("interval: ");
        logging_seconds = false;
        int iendpos = line.indexOf(" min");
        if (iendpos<0)
        {
            iendpos = line.indexOf(" sec");
            if (iendpos>=0)
            {
                logging_seconds = true;
            }
        }
        // 10 is the length of "interval: ". The number runs from there to " min", or to " sec"
        // when no " min" appears; a line with neither, such as "logging off", gives -1.
        int i=istartpos+10;

        try
        {
            logging_interval = Integer.parseInt(line.substring(i, iendpos));
        } catch (NumberFormatException | StringIndexOutOfBoundsException e)
        {
            logging_interval = -1;
        }
    }

    public void updateConnectedStatus()
    {
        String new_status;
        if (null != logging_file_name)
        {
            // With logging_file_name set, the first line shows state, file and interval, for
            // example "Logging ON  to A.CSV (5 min)".
            new_status = "Logging " + (logging_on ? "ON " : "OFF ") + " to " + logging_file_name + " (" + logging_interval + (logging_seconds ? " sec" : " min") + ")";
        } else
        {
            new_status = "Connected";
        }

        // The snapshot file name is upper-cased and a ".CSV" ending dropped before it is shown.
        String snapshot_name = Review.getSnapshotFileName(this, picked_device_sn, false).getName().toUpperCase();
		if (snapshot_name.endsWith(".CSV"))
		{
			snapshot_name = snapshot_name.substring(0, snapshot_name.length()-4);
		}
		new_status += "\nSnapshot: " + snapshot_name + " (Auto " + (auto_snapshot ? "ON" : "OFF") + ")";

        status.setText(new_status);
    }

	/**
	 * Runs on the handler thread. A connected link that has been silent for more than 120 s is
	 * closed and a new scan starts.
	 */
	public class WatchBTUi implements Runnable
	{
		@Override
		public void run()
		{
			if (null==bt)
			{
				return; // race condition
			}
			long now = System.currentTimeMillis();
			Log.d(TAG,"watchBT tick, delta="+(now-last_comms));
			// The link's own state is read here, not last_seen_state.
			if (bt.getState()==BluetoothCommunication.STATE_CONNECTED && (now-last_comms)>MAX_BT_TIMEOUT)
			{
				Log.d(TAG, "No communication in " + MAX_BT_TIMEOUT + " ms, closing connection");
				stopConnection();
				startScan();
			}
		}
	}

	public class WatchBTTimer extends TimerTask
	{
		@Override
		public void run()
		{
			// The timer thread only posts; the check itself runs on the handler's main thread,
			// where the protocol fields are changed.
			handler.post(new WatchBTUi());
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG,"onActivityResult "+requestCode+", "+resultCode);

        // A successful sensors result goes to sp only while an SP state is expected; any other
        // result restarts scrolling, which was stopped before that activity opened.
        if (requestCode==SENSORS_ACTIVITY_ID)
        {
            if (resultCode==RESULT_OK)
            {
                if (comm_state>=SP_FIRST_STATE && comm_state<=SP_LAST_STATE)
                {
                    sp.handleActivityResult(data);
                }
            } else
            {
                restartScroll(); // suspended earlier
            }
        }
    }
}
