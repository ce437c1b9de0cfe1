/*
 * Runs the login screen of an Android app that connects to a receiver device. The user picks one
 * of six entry modes: meeting ID, QR code, room name or IP, nearby devices, history or device
 * directory. Every path ends by starting ConnectionActivity with an IP, a meeting ID or data
 * parsed from a QR URL. Nearby devices come from two sources: the CommTask scanner sends them
 * through mHandler messages, and DNS-SD discovery reports them through NsdManager callbacks. Both
 * sources merge into m_nearby_list under nearby_sync_obj before updateNearby refreshes the
 * autocomplete list and the fragment. The chosen mode is saved as an int in shared preferences and
 * restored by replaying synthetic ACTION_UP touches, so each mode's layout is set up only in its
 * touch listener in initUI. initUI is rerun after every orientation change. Results from the
 * connection screen (request 1) and the file explorer (request 2) decide whether to open the
 * explorer, reconnect or restore the saved login screen.
 */
package com.obnebex.novovueapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.zxing.Result;
import com.obnebex.novovueapp.adapter.CustomAutoCompleteTextChangedListener;
import com.obnebex.novovueapp.adapter.CustomAutoCompleteView;
import com.obnebex.novovueapp.adapter.IpAdapter;
import com.obnebex.novovueapp.adapter.LastConnectionIpAdapter;
import com.obnebex.novovueapp.loginfragment.FragmentDeviceDirectory;
import com.obnebex.novovueapp.loginfragment.FragmentHistory;
import com.obnebex.novovueapp.loginfragment.FragmentNearbyDevices;
import com.obnebex.novovueapp.miracast.ConnectionService;
import com.obnebex.novovueapp.network.AppSystemServiceClient;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.network.IpInfo;
import com.obnebex.novovueapp.network.LookupServerXmlParser;
import com.obnebex.novovueapp.network.ScanIp;
import com.obnebex.novovueapp.util.ConnectionDB;
import com.obnebex.novovueapp.util.MyEditText;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import javax.net.ssl.HttpsURLConnection;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class LoginActivity extends Activity implements ZXingScannerView.ResultHandler
{

	/**
	 * Keeps m_screen_off in step with the screen's power state; onActivityResult reads it to put
	 * off reopening the login screen while the screen is dark. On screen-off it also sends the
	 * app's own BROADCAST_SCREEN_OFF action. detectScreenOnOff registers it and onDestroy
	 * unregisters it.
	 */
	public class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				m_screen_off = true;
				broadcastScreenOff();
				Log.i(LOG_TAG, "ScreenReceiver ACTION_SCREEN_OFF");
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				m_screen_off = false;
				Log.i(LOG_TAG, "ScreenReceiver ACTION_SCREEN_ON");
			}
		}
	}

	/**
	 * Action that stopNovoConnectAppReceiver listens for. registerStopNovoConnectAppReceiver
	 * repeats the same literal instead of using this constant, so both must change together.
	 */
	public static final String BROADCAST_STOP_NOVOCONNECT_APP = "com.obnebex.novovueapp.stop_novoconnect_app";
	public static final String BROADCAST_SCREEN_OFF = "com.obnebex.novovueapp.broadcast_screen_off";
	private static final String BROADCAST_STOP_NOVOPRESENTER = "com.obnebex.novopresenter.stop_novopresenter";
	/**
	 * Request codes for startActivityForResult. onActivityResult switches on the literal values 1,
	 * 2 and 3, not on these names, so renumbering means editing both places.
	 */
	private static final int CONNECTION_ACTIVITY = 1;
	private static final int FILE_EXPLORER_ACTIVITY = 2;
	private static final int GPS_REQUEST_CODE = 3;
	/**
	 * Login screen index (0–5) recorded just before a new mode or a portrait fragment is opened.
	 * onBackPressed compares it with the saved index to decide where back leads.
	 */
	private int m_previous_screen;
	/**
	 * Static device facts, set in initUI and getScreenSize and refreshed on each rotation. bTablet
	 * comes from the screenLayout size bucket, densityDpi from display metrics, and the screen
	 * size is in real pixels including system bars.
	 */
	public static boolean bTablet;
	public static int densityDpi;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Two bytes derived by getWifiMac from the last two octets of the wlan0 MAC. WifiReceiver
	 * recomputes them whenever a Wi-Fi network with an IPv4 address is present.
	 */
	public static byte[] m_wifi_mac_byte_array = new byte[2];

	public static final String SHAREPREFERENCE_IS_DOWNLOADING = "is_downloading";
	public static final String SHAREPREFERENCE_NOVO_LOOKUP_SERVER_IP = "novo_lookup_server_ip";

	/**
	 * m_nearby_list holds devices found by scanning and by DNS-SD, deduplicated by IP. m_all_list
	 * is rebuilt by getAllList as nearby entries followed by history. m_history_list is reloaded
	 * from ConnectionDB in onResume.
	 */
	public ArrayList<ScanIp> m_nearby_list;
	public ArrayList<ScanIp> m_all_list;
	public ArrayList<ScanIp> m_history_list;
	/**
	 * Device list from the lookup server, delivered by handler message 1028 and shown by the
	 * device directory fragment.
	 */
	public List<LookupServerXmlParser.Device> m_lookup_list;
	/**
	 * Connection data from the last scanned or linked QR URL, as parsed by fillConnectionInfo.
	 */
	public IpInfo mIpInfo;
	/**
	 * Set when the bindService call in initConnectionService connects; getConnServiceInstance
	 * returns it.
	 */
	public static ConnectionService mConnectionService;

	/**
	 * CommTask singleton that scans the network and reports back through mHandler. initCommTask
	 * configures and starts it.
	 */
	private CommTask m_commTask;
	/**
	 * Set from a connection result that hands off to the file explorer. The next onResume clears
	 * it and returns early, so the login screen is not reset behind the explorer.
	 */
	private boolean m_isGotoFileExplorerActivity;
	public static String m_version;

	private AppSystemServiceClient mAppSystemServiceClient;
	/**
	 * When true, onDestroy ends the whole process with System.exit(0).
	 */
	private boolean mCloseApp;
	private ConnectionDB mConnectionDB;
	private ScrollView mScrollView;
	private ServiceConnection mServiceConn;
	/**
	 * Cursor over ConnectionDB rows. getHistoryList closes and replaces it on every refresh, and
	 * onDestroy closes the last one.
	 */
	private Cursor myCursor;
	/**
	 * Rows currently behind the autocomplete dropdown. onItemClick indexes this list by row
	 * position, so it has to match the adapter's rows. updateNearby sets it to a copy of
	 * m_nearby_list; setFilterIp replaces it.
	 */
	private ArrayList<ScanIp> mFilterIp;
	/**
	 * Holds zero or one entry, built by showLastConnectWindow for the reconnect popup.
	 */
	private ArrayList<ScanIp> mLastConnectionList;
	private PopupWindow mLastConnectionWindow;
	/**
	 * Screen size in dp, compared with 720×960 dp to pick the large-screen camera and caption
	 * layout.
	 */
	private float m_dp_height;
	private float m_dp_width;
	private ImageView m_img_qrcode;
	private ImageView m_img_nearby;
	private ImageView m_img_history;
	private ImageView m_img_meeting_id;
	private ImageView m_img_roomname;
	/**
	 * Times of the last accepted taps on the two connect buttons. A tap within 2000 ms of the
	 * previous accepted one is dropped.
	 */
	private long m_click_btn_connect_meeting_id_time;
	private long m_click_btn_connect_roomname_ip;
	private ImageView m_img_edit_connect;
	private ImageView m_img_edit_delete;
	private TextView m_text_ssid;
	private TextView m_text_wifi_off_desc;
	private ImageView m_img_delete_hostory;
	private ImageView m_img_device_directory;
	private LinearLayout m_linearlayout_qrcode;
	private LinearLayout m_linearlayout_nearby;
	private LinearLayout m_linearlayout_history;
	private LinearLayout m_linearlayout_device_directory;
	private TextView m_text_qrcode;
	private TextView m_text_nearby;
	private TextView m_text_history;
	private TextView m_text_device_directory;
	private TextView m_text_title_qrcode;
	private TextView m_text_title_nearby;
	private TextView m_text_title_history;
	private TextView m_text_sub_title_qrcode;
	private TextView m_text_sub_title;
	private MyEditText m_meeting_id_1;
	private MyEditText m_meeting_id_2;
	private MyEditText m_meeting_id_3;
	private MyEditText m_meeting_id_4;
	private MyEditText m_meeting_id_5;
	private MyEditText m_meeting_id_6;
	private LinearLayout m_meeting_id_layout;
	private LinearLayout m_roomname_layout;
	private EditText m_edit_roomname;
	private View m_center_line;
	private View m_center_line2;
	private View m_view_title;
	private TextView m_text_skip;
	private ConstraintLayout m_root_layout;
	private LinearLayout m_btn_connect_meeting_id;
	private LinearLayout m_btn_connect_roomname_ip;
	public CustomAutoCompleteView m_editIp;
	private TextView m_text_meeting_id;
	private TextView m_text_roomname;
	private TextView m_text_or;
	/**
	 * Becomes true at the end of the first onResume. initUI handles the launch link only while it
	 * is false, so a rotation does not reconnect from the same link.
	 */
	private boolean m_is_launch;
	/**
	 * True while a runtime permission request made by initUI is pending. onResume offers the
	 * app-settings dialog only when this is false and camera or storage is still denied.
	 */
	private boolean m_is_permission_show;
	/**
	 * Set when the scanner was stopped because the user left the screen (onPause, Wi-Fi settings,
	 * a QR connection). onResume then shows the scanner and restarts its camera.
	 */
	private boolean m_need_restart_qrcode;
	/**
	 * Time of the last orientation change. For 500 ms after it, showLastConnectWindow does nothing
	 * and onActivityResult does not reopen the login screen.
	 */
	private long m_onConfigTIme;
	private String m_username;
	private LinearLayout m_linearlayout_meeting_id;
	private LinearLayout m_linearlayout_roomname;

	public static double app_version = 0;
	/**
	 * Login screen indices saved under the login_screen preference. openLoginScreen, the touch
	 * handlers and onBackPressed use the literal numbers 0–5 in this same order.
	 */
	final int LOGIN_SCREEN_MEETING_ID = 0;
	final int LOGIN_SCREEN_QRCODE = 1;
	final int LOGIN_SCREEN_ROOMNAME_IP = 2;
	final int LOGIN_SCREEN_NEARBY = 3;
	final int LOGIN_SCREEN_HISTORY = 4;
	final int LOGIN_SCREEN_DEVICE_DIRECTORY = 5;
	private int m_login_screen = LOGIN_SCREEN_MEETING_ID;
	private final String FRAGMENT_TAG_QRCODE = "FragmentQrCode";
	private final String FRAGMENT_TAG_NEARBY = "FragmentNearbyDevices";
	private final String FRAGMENT_TAG_HISTORY = "FragmentHistory";
	private final String FRAGMENT_TAG_DEVICE_DIRECTORY = "FragmentDeviceDirectory";
	private FrameLayout m_container;
	/**
	 * Set one second after the file explorer returns while the screen is off. The next onResume
	 * clears it and reopens the saved login screen.
	 */
	private boolean m_need_open_login_screen;
	/**
	 * Latest instance that ran initUI; getInstance and instance both return it.
	 */
	private static LoginActivity m_activity;
	private FragmentNearbyDevices mFragmentNearbyDevices;
	private FragmentHistory mFragmentHistory;
	private FragmentDeviceDirectory mFragmentDeviceDirectory;

	public IpAdapter mIpAdapter;

	/**
	 * Version endpoints read by checkNewVersion. The STAGE pair is used when a debug file exists
	 * on external storage, and the CN variants when isLanguageCN is true. Each endpoint answers
	 * with a plain version string.
	 */
	public static final String UPGRADE_SERVER_VERSION_URL = "https://download.vendor.example/api/application/newVersion/16";
	public static final String UPGRADE_SERVER_VERSION_URL_CN = "http://cn.vendor.example/api/application/newVersion/16";

	public static final String UPGRADE_SERVER_VERSION_URL_STAGE = "https://download.staging.vendor.example/api/application/newVersion/16";
	public static final String UPGRADE_SERVER_VERSION_URL_CN_STAGE = "http://staging.cn.vendor.example/api/application/newVersion/16";

	private Dialog new_version_on_server_dialog = null;
	private final String LOG_TAG = "LoginActivity";
	private CheckBox m_checkBox_never_remind_software_update;
	private TextView new_version_available_text;
	/**
	 * Same value 1 that initUI passes to requestPermissions and that onRequestPermissionsResult
	 * switches on.
	 */
	private final int REQUEST_CAMERA_RESULT = 1;
	private ZXingScannerView mZXingScannerView;
	private Dialog m_open_system_app_permission_dialog;
	private Dialog inputDeviceNameDialog;
	private FrameLayout m_qrcode_center_line_frame;
	private boolean m_screen_off;
	/**
	 * True between onPause and onResume. The delayed reconnect popup checks it so the popup is not
	 * shown over a paused activity.
	 */
	private boolean m_isOnpause;
	private ScreenReceiver screenReceiver;
	private WifiReceiver wifiReceiver;
	/**
	 * Times of the last touch on the nearby, history and device-directory entries. Each of those
	 * touch listeners ignores events that arrive within 1000 ms of a touch on one of the other
	 * two.
	 */
	private long mClickNearbyTime;
	private long mClickHistoryTime;
	private long mClickDeviceDirectoryTime;
	public static final String NOVOVUE_APP = "NovoVueApp";

	/**
	 * Keys into the preferences file named by NOVOVUE_APP. The methods of this class pass literal
	 * strings rather than these constants, so a renamed key must be changed in both places.
	 */
	public static final String SHAREPREFERENCE_USERNAME = "username";
	public static final String SHAREPREFERENCE_LAST_CONNECTION = "last_connection";
	public static final String SHAREPREFERENCE_LOGIN_SCREEN = "login_screen";
	public static final String SHAREPREFERENCE_RECENT_FILES = "recent_files";
	public static final String SHAREPREFERENCE_SHOW_TYPE = "show_type";
	public static final String SHAREPREFERENCE_SORT_TYPE = "sort_type";
	public static final String SHAREPREFERENCE_LAST_PHOTOS_FOLDER = "last_photos_folder";
	public static final String SHAREPREFERENCE_LAST_PHOTOS_PATH = "last_photos_path";
	public static final String SHAREPREFERENCE_LAST_DOCUMENTS_FOLDER = "last_documents_folder";
	public static final String SHAREPREFERENCE_LAST_DOCUMENTS_PATH = "last_documents_path";
	public static final String SHAREPREFERENCE_LAST_VIDEOS_FOLDER = "last_videos_folder";
	public static final String SHAREPREFERENCE_LAST_VIDEOS_PATH = "last_videos_path";
	public static final String SHAREPREFERENCE_VIDEO_TOTAL_TIME = "video_total_time";
	public static final String SHAREPREFERENCE_VIDEO_TOTAL_TIME_MICRO_SECONDS = "video_total_time_micro_seconds";
	public static final String SHAREPREFERENCE_LAST_ALL_FILES_PATH = "last_all_files_path";
	public static final String SHAREPREFERENCE_IS_PLAYBACK_MODE = "is_playback_mode";
	public static final String SHAREPREFERENCE_IS_SHOW_VIDEO_DIALOG = "is_show_video_dialog";
	public static final String SHAREPREFERENCE_LAST_WEB_URL = "last_web_url";
	public static final String SHAREPREFERENCE_DROPBOX_TOKEN = "dropbox_token";
	public static final String SHAREPREFERENCE_IS_PICTURE_IN_FULL_SCREEN = "is_picture_in_full_screen";
	public static final String SHAREPREFERENCE_IS_CONNECT_AS_MODERATOR = "is_connect_as_moderator";
	public static final String SHAREPREFERENCE_PASSWORD_OF_CONNECT_AS_MODERATOR = "password_of_connect_as_moderator";
	public static final String SHAREPREFERENCE_DESTROY_TIME = "destroy_time";
	public static final String SHAREPREFERENCE_LAST_CONNECTION_NAME = "last_connection_name";
	public static final String SHAREPREFERENCE_LAST_CONNECTION_IP = "last_connection_ip";
	public static final String SHAREPREFERENCE_USERLIST_VISIBILITY = "userlist_visibility";
	public static final String SHAREPREFERENCE_SHOW_RECENT = "show_recnet_in_all_files";
	public static final String SHAREPREFERENCE_MIRROR_QUALITY = "mirror_quality";
	public static final String SHAREPREFERENCE_IS_IN_FILEEXPLORER = "is_in_file_explorer";
	public static final String SHAREPREFERENCE_REMIND_CONNECT = "remind_connect";
	public static final String SHAREPREFERENCE_OPEN_SOFTWARE_VERSION = "open_software_version";
	public static final String SHAREPREFERENCE_LAST_CONNECTION_TIME = "last_connection_time";
	public static final String SHAREPREFERENCE_IS_INPUT_DEVICE_NAME = "is_input_device_name";
	public static final String SHAREPREFERENCE_LAST_FRAGMENT = "last_fragment";
	public static final String SHAREPREFERENCE_NEVER_REMIND_NEW_VERSION = "never_remind_new_version";
	public static final String SHAREPREFERENCE_HISTORY_IP = "history_ip";
	public static final String SHAREPREFERENCE_IS_NEVER_REMIND_YOUTUBE_DIALOG = "is_never_remind_youtube_dialog";
	public static final String SHAREPREFERENCE_DEFAULT_LOGIN_NAME = "default_login_name";
	public static final String SHAREPREFERENCE_IS_SHOW_DOWNLOADING_DIALOG = "is_show_downloading_dialog";
	public static final String SHAREPREFERENCE_IS_ALLOW_PERMISSION = "is_allow_permission";
	public static final String SHAREPREFERENCE_SHOW_GROUPSHARE = "show_groupshare_in_documents";
	public static final String SHAREPREFERENCE_SSID = "ssid";
	public static final String SHAREPREFERENCE_SORT_TYPE_OF_USERLIST = "sort_type_of_userlist";
	public static final String SHAREPREFERENCE_POWER_SAVER = "power_saver";
	public static final String SHAREPREFERENCE_REMIND_RUN_IN_BACKGROUND = "remind_run_in_background";
	public static final String SHAREPREFERENCE_REMIND_FROM_SKIP = "remind_from_skip";

	private Dialog m_loading_dialog;

	/**
	 * Stops discovery from being started or stopped twice with the same listener. stopDiscovery
	 * clears it, and so does the system's onDiscoveryStopped callback.
	 */
	private boolean m_discovering;
	private NsdManager.DiscoveryListener m_discoveryListener;
	private NsdManager m_serviceDiscoverManager;
	/**
	 * Set once in onCreate from a package-manager system feature check.
	 */
	public static boolean isChromebook;

	/**
	 * Returns the orientation cached by initUI and refreshed in onBackPressed.
	 * onConfigurationChanged compares a new orientation with it before rebuilding the screen.
	 */
	public int getOrientation() {
		return m_orientation;
	}
	private int m_orientation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "onCreate start");
		Intent intent = getIntent();
		int iTmp = intent.getFlags();
		// An instance that was only brought to the front closes itself right away
		if ((iTmp & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		initOpenSystemAppPermissionDialog();

		isChromebook = getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
		Log.i(LOG_TAG, "isChromebook:"+isChromebook);

		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// From API 29, other apps may capture this app's audio output; older releases have no such
		// policy to set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		    mgr.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_ALL);

		// The receiver is registered before any UI exists, so a stop request during startup still
		// finishes the activity.
		registerStopNovoConnectAppReceiver();
		// Sends a stop broadcast to a companion package, but only if that package is installed.
		notifyNovoPresenter();

		// The cursor is opened before convertHistoryToDB and initUI run; getHistoryList later
		// closes and reopens it.
		mConnectionDB = new ConnectionDB(this);
		myCursor = mConnectionDB.select();

		// Moves history kept in the old preference string into the database before anything reads
		// history.
		convertHistoryToDB();

		if (android.os.Build.VERSION.SDK_INT > 9) {
			// permitAll turns off StrictMode's thread checks, so network and disk work on this
			// thread are not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// initUI needs the content view set above and the database cursor; the discovery calls
		// below need the listener that initServiceDiscover creates.
		initUI();
		
		initServiceDiscover();
		startDiscovery();

		// Queues a second CommTask scan one second after setup, on top of the scan that
		// initCommTask started inside initUI.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(m_commTask!=null)
					m_commTask.start_scan();
			}
		}, 1000);
	}

	/**
	 * On the stop action, sends command 1 to the connection manager if a session is connected,
	 * then finishes the activity. Registered in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver stopNovoConnectAppReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(LOG_TAG, "receiver stopNovoConnectAppReceiver action:" + action);
			if (action.equals(BROADCAST_STOP_NOVOCONNECT_APP)) {
				Log.i(LOG_TAG, "receiver stopNovoConnectAppReceiver finish");
				if(m_commTask.isConnected)
					CommTask.getInstance().sendCmdToConnectionMgr(1);
				finish();
			}
		}
	};

	/**
	 * Main-thread handler through which CommTask, the discovery callbacks and the version-check
	 * thread reach the UI. Message codes are plain ints, named by the trailing comments.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
				// The first scan result becomes a copy of the delivered list. Later results are
				// merged one entry at a time, so DNS-SD entries already present stay and a
				// matching IP only takes the new room name. The loop walks a clone rather than the
				// sender's list.
				case 1056: { // MSG_NEW_SCANNED_IP_ADDRESS
					if (msg.obj != null) {
						synchronized(nearby_sync_obj) {
							ArrayList<ScanIp> local_list = (ArrayList<ScanIp>) msg.obj;
							if (m_nearby_list == null)
								m_nearby_list = (ArrayList<ScanIp>) local_list.clone();
							else {
								for(ScanIp ip_info : (ArrayList<ScanIp>) local_list.clone()) {
									addIpToNearbyList(ip_info);
								}
							}
									
							Log.i(LOG_TAG,"handle ip MSG_NEW_SCANNED_IP_ADDRESS m_nearby_list.size:"+m_nearby_list.size());
							updateNearby();
						}
					}
					break;
				}
				// Posted by processDiscoveryItem after it changed m_nearby_list on a discovery
				// thread; refreshes the adapter and the fragment on the main thread.
				case 1061:
					updateNearby();
					break;
				// The lookup server's list replaces the previous one outright, with no merge, and
				// is pushed to the device directory fragment when that fragment is visible.
				case 1028: // RECEIVE_LOOKUP_IP
					Log.i(LOG_TAG,"handle ip Common.RECEIVE_LOOKUP_IP");
					hideLoadingDialog();
					synchronized(nearby_sync_obj) {
						m_lookup_list=(List<LookupServerXmlParser.Device>)msg.obj;
						Log.i(LOG_TAG,"handle Common.RECEIVE_LOOKUP_IP devices.size:"+m_lookup_list.size());
						updateDeviceDiscovery();
					}
					break;
				// The error view appears only when the directory fragment is on screen; otherwise
				// the failure just closes the loading dialog.
				case 1038: { // FAILED_CONNECT_LOOKUP_SERVER
					Log.i(LOG_TAG,"FAILED_CONNECT_LOOKUP_SERVER mFragmentDeviceDirectory:"+mFragmentDeviceDirectory);
					hideLoadingDialog();
					if(mFragmentDeviceDirectory!=null && mFragmentDeviceDirectory.isVisible())
						mFragmentDeviceDirectory.showError();
					break;
				}
				// Sent by checkNewVersion when the server's build number is higher than the
				// installed one. The checkbox is synced from the stored never-remind flag, and the
				// dialog opens only when that flag is false.
				case 1024: // NEW_VERSION_ON_SERVER
					Log.i(LOG_TAG, "handle NEW_VERSION_ON_SERVER");
					String new_version_available_message = (String)msg.obj;
					new_version_available_text.setText(new_version_available_message);

					boolean never_remind = getNeverRemindNewVersion();
					m_checkBox_never_remind_software_update.setChecked(never_remind);

					if(!never_remind) {
						new_version_on_server_dialog.show();
					}
					break;
				case 1039: // SHOW_LOADING_DIALOG
					showLoadingDialog();
					break;
			}
		}
	};

	/**
	 * Lock shared by the main thread and the NSD callback threads for m_nearby_list, m_lookup_list
	 * and m_all_list. addIpToNearbyList takes it again while its callers already hold it; Java
	 * monitors are reentrant, so this does not deadlock.
	 */
	Object nearby_sync_obj = new Object();



    /**
     * Manual rescan: asks CommTask for a new scan and restarts DNS-SD discovery. WifiReceiver
     * calls it after each usable network change.
     */
    public void scanNearByDevices(){
        Log.i("LoginActivity","click scan");
        if(m_commTask!=null) {
            m_commTask.start_scan();
        }

        // restart service discovery after a short delay
        stopDiscovery();
        // stopDiscovery clears m_discovering at once, so without this delay the new discovery
        // request would follow the stop request immediately; 500 ms separates them.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                startDiscovery();
            }
        }, 500);


    }

    /**
     * Does nothing unless discovery is marked running. The flag is cleared before the call, and an
     * exception from NsdManager, such as an unknown listener, is only printed.
     */
    public void stopDiscovery() {
        if (m_discovering) {
            m_discovering = false;
            try {
                m_serviceDiscoverManager.stopServiceDiscovery(m_discoveryListener);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the flag before the request so a second call cannot register the same listener again.
     * Only stopDiscovery or onDiscoveryStopped clears it.
     */
    public void startDiscovery() {
        if (!m_discovering) {
            m_discovering = true;
            try {
                // Asks for the app's own DNS-SD service type; results arrive at
                // m_discoveryListener on a system callback thread.
                m_serviceDiscoverManager.discoverServices("_novoservice_ext._tcp", NsdManager.PROTOCOL_DNS_SD, m_discoveryListener);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the one DiscoveryListener that startDiscovery and stopDiscovery reuse. Each found
     * service is resolved to a host address, and the name and address go to processDiscoveryItem.
     * Failures to start or stop discovery are only logged.
     */
    private void initServiceDiscover(){
        m_discovering = false;
        m_serviceDiscoverManager = (NsdManager) getSystemService(Context.NSD_SERVICE);

        // Instantiate a new DiscoveryListener
        m_discoveryListener  = new NsdManager.DiscoveryListener() {

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.d("LoginActivity", "onStartDiscoveryFailed");
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.d("LoginActivity", "onStartDiscoveryFailed");
            }

            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d("LoginActivity", "discovery started");
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d("LoginActivity", "discovery stopped");
                m_discovering = false;
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Log.d("LoginActivity", "m_discoveryListener onServiceFound: " + service.getServiceName());

                // wait for a moment
                try {
                    // Blocks the callback thread for 50 ms before each resolve request.
                    Thread.sleep(50);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }

                NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(final NsdServiceInfo serviceInfo, int  errorCode) {
                        Log.e("LoginActivity", "m_discoveryListener onServiceResolved onResolveFailed");
                        // A resolve that runs while another is in progress fails with
                        // FAILURE_ALREADY_ACTIVE. The same listener is resubmitted 50 ms later
                        // through mHandler, and this repeats until it is accepted. Any other error
                        // code drops the service.
                        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                            final NsdManager.ResolveListener listener = this;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    m_serviceDiscoverManager.resolveService(serviceInfo, listener);
                                }
                            }, 50);
                        }
                    }
                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        // The resolved host's text form is what the address tokens in the service
                        // name are compared against.
                        InetAddress host = serviceInfo.getHost();
                        String hostAddress = host.getHostAddress();
                        Log.i("LoginActivity", "m_discoveryListener onServiceResolved host:"+host);
                        Log.i("LoginActivity", "m_discoveryListener onServiceResolved serviceName:"+serviceInfo.getServiceName());
                        processDiscoveryItem(serviceInfo, hostAddress);
                    }
                };

                m_serviceDiscoverManager.resolveService(service, resolveListener);
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Log.d("LoginActivity", "service lost: " + service.getServiceName());
            }
        };
    }

    /**
     * Turns a resolved service into nearby entries. The service name carries the device name and
     * address tokens. Only tokens whose address equals the resolved host are kept, so a device
     * that advertises several interfaces adds just the one that resolved here.
     */
    private void processDiscoveryItem(NsdServiceInfo serviceInfo, String hostAddress) {

        String serviceName = serviceInfo.getServiceName();
        Log.i("LoginActivity", "m_discoveryListener processDiscoveryItem serviceName:"+serviceName + " hostAddress:"+hostAddress);
        // Services without the expected five-character prefix are ignored; substring(5) below
        // removes that prefix.
        if( !serviceName.startsWith("Novo_")){
            return;
        }

        if( hostAddress == null || hostAddress.length() <= 0 ){
            return;
        }

        // first token is the device name, the rest are "W:<ip>" / "L:<ip>" entries
        String[] items = serviceName.substring(5).split(" ");
        if( items == null || items.length <= 0 ){
            return;
        }

        String deviceName = null;
        ArrayList<String> ips = new ArrayList<String>();
        for(int i=0;i<items.length;i++) {
            if( i==0 ){
                deviceName = items[i];
                continue;
            }

            // contains plus substring(2) treats the marker as the token's first two characters;
            // the rest must equal the host text exactly.
            if( items[i].contains("W:") && items[i].substring(2).equals(hostAddress) ){
                ips.add(items[i].substring(2));
                continue;
            }

            if( items[i].contains("L:") && items[i].substring(2).equals(hostAddress) ){
                ips.add(items[i].substring(2));
                continue;
            }

        }

        Log.i("LoginActivity", "m_discoveryListener processDiscoveryItem deviceName:"+deviceName + " ips size:"+ips.size());

        if( deviceName == null || ips.size() <= 0 ){
            return;
        }

        // The list is changed here on the callback thread, under the lock. Each added or updated
        // IP posts message 1061 so the views refresh on the main thread.
        synchronized (nearby_sync_obj) {

            for (String ip : ips) {
                Log.i("LoginActivity", "m_discoveryListener processDiscoveryItem ip:"+ip);
                ScanIp scanItem = new ScanIp();
                scanItem.ip = ip;
                scanItem.room = deviceName;

                if (m_nearby_list == null) {
                    m_nearby_list = new ArrayList<ScanIp>();
                    m_nearby_list.add(scanItem);
                } else {
                    addIpToNearbyList(scanItem);
                }

                Message msg = new Message();
                msg.what = 1061;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Empties the nearby list in place and shows the empty list in the nearby fragment.
     * WifiReceiver calls it when the network changes or drops. If nothing was ever found (null
     * list), it does nothing.
     */
    public void cleanNearByList(){
        synchronized (nearby_sync_obj) {
            if (m_nearby_list != null) {
                m_nearby_list.clear();
                if (mFragmentNearbyDevices != null) {
                    mFragmentNearbyDevices.updateIpList(m_nearby_list);
                }
            }
        }
    }

    /**
     * Empties the lookup-server list in place and pushes it to the device directory fragment,
     * whether or not that fragment is visible.
     */
    public void cleanLookupList(){
        synchronized (nearby_sync_obj) {
            if (m_lookup_list != null) {
                m_lookup_list.clear();
                if (mFragmentDeviceDirectory != null) {
                    mFragmentDeviceDirectory.updateIpList(m_lookup_list);
                }
            }
        }
    }

    private void addIpToNearbyList(ScanIp ip) {


        synchronized (nearby_sync_obj) {
            boolean exists = false;
            for (ScanIp item : m_nearby_list) {
                if (item.ip.equals(ip.ip)) {
                    exists = true;
                    item.room = ip.room;
                    break;
                }
            }

            if (!exists) {
                m_nearby_list.add(ip);
            }
        }
    }

    /**
     * Binds every view of activity_login and wires the mode-switching touch handlers. It then
     * starts the scanner task, the receivers, the connection service and the version check, and
     * opens the saved login screen last. onConfigurationChanged runs it again after reinflating
     * the layout.
     */
    private void initUI()
    {
        getScreenSize();

        m_activity = this;

        // Decides between the landscape layout, where fragments replace each other in
        // R.id.container, and portrait, where fragments are added on the back stack.
        m_orientation = getResources().getConfiguration().orientation;

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch(PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        // app_version keeps three characters after the "V". Example: versionName "2.5.1" gives
        // "2.5", then 2.5. versionName must have at least three characters, and they must parse as
        // a number.
        m_version = "V" + pInfo.versionName;
        Log.e("LoginActivity", "m_version:" + m_version);
        app_version = Double.parseDouble(m_version.substring(1, 4));
        Log.e("LoginActivity", "app_version:" + app_version);

        bTablet = isTablet(this);
        m_wifi_mac_byte_array = getWifiMac();

        m_root_layout = (ConstraintLayout) findViewById(R.id.root_layout);
        m_editIp = (CustomAutoCompleteView) findViewById(R.id.editIp);

        m_img_edit_connect = (ImageView) findViewById(R.id.img_edit_connect);
        m_img_edit_delete = (ImageView) findViewById(R.id.img_edit_delete);

        // The connect and clear icons may be missing from the layout, hence the null checks. They
        // are visible only while the IP field has focus.
        if (m_img_edit_connect != null) {
            m_img_edit_connect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("LoginActivity", "click on icon connect");
                    String ip = m_editIp.getText().toString();
                    connectWithEditIp(ip);
                }
            });
        }

        if (m_img_edit_delete != null) {
            m_img_edit_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_editIp.setText("");
                }
            });
        }

        m_editIp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                Log.i("LoginActivity", "m_editIp isFocus:" + isFocus);
                if (isFocus) {
                    m_editIp.setBackgroundResource(R.drawable.edit_ip_bg_selected);
                    if (m_img_edit_connect != null) m_img_edit_connect.setVisibility(View.VISIBLE);
                    if (m_img_edit_delete != null) m_img_edit_delete.setVisibility(View.VISIBLE);
                } else {
                    m_editIp.setBackgroundResource(R.drawable.edit_ip_bg);
                    if (m_img_edit_connect != null) m_img_edit_connect.setVisibility(View.INVISIBLE);
                    if (m_img_edit_delete != null) m_img_edit_delete.setVisibility(View.INVISIBLE);
                    m_editIp.hideKeyboard();
                }
            }
        });

        m_editIp.addTextChangedListener(new CustomAutoCompleteTextChangedListener(this));
        m_editIp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                Log.i("LoginActivity", "m_editIp onEditorAction keyCode:" + keyCode);
                // Returning true consumes every editor action, not only Done; only Done tries to
                // connect.
                if (keyCode == EditorInfo.IME_ACTION_DONE) {
                    String ip = m_editIp.getText().toString();
                    connectWithEditIp(ip);
                }
                return true;
            }
        });

        // Picking a dropdown row stops the QR camera, copies the row's IP into the field and
        // connects. A position past the end of mFilterIp is ignored.
        m_editIp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Log.i("LoginActivity", "m_editIp onItemClick mFilterIp:" + mFilterIp);

                if (mFilterIp != null) {
                    Log.i("LoginActivity", "m_editIp onItemClick mFilterIp size:" + mFilterIp.size());
                    if (mFilterIp.size() > 0) {
                        mZXingScannerView.stopCamera();
                        Log.i("LoginActivity", "m_editIp onItemClick pos:" + pos);
                        if (pos < mFilterIp.size()) {
                            ScanIp ip = mFilterIp.get(pos);
                            Log.i("LoginActivity", "m_editIp onItemClick ip:" + ip.ip);
                            m_editIp.setText(ip.ip);
                            gotoConnectionActivity(ip);
                        }
                    }
                }
            }
        });

        m_text_title_qrcode = (TextView) findViewById(R.id.title_qrcode);
        m_text_title_nearby = (TextView) findViewById(R.id.title_nearby);
        m_text_title_history = (TextView) findViewById(R.id.title_history);

        if (m_text_title_qrcode != null) {
            m_text_title_qrcode.requestFocus();
        }

        m_container = (FrameLayout) findViewById(R.id.container);

        // New fragment instances are made on every initUI run. addFragment looks fragments up by
        // tag first, so one still held by the FragmentManager is reused instead.
        mFragmentNearbyDevices = FragmentNearbyDevices.newInstance();
        mFragmentHistory = FragmentHistory.newInstance();
        mFragmentDeviceDirectory = FragmentDeviceDirectory.newInstance();

        // From API 23, permissions are requested at runtime with request code 1. From API 26 the
        // list adds both location permissions, and from API 29 audio recording; these lists are
        // requested on every initUI. Below API 26 the request is repeated only until
        // saveAllowPermission records a grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            m_is_permission_show = true;
            int isOar = 0;
            String[] oars;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                isOar = 1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    oars = new String[]{
                            Manifest.permission.CAMERA
                            , Manifest.permission.WRITE_EXTERNAL_STORAGE
                            , Manifest.permission.GET_ACCOUNTS
                            , Manifest.permission.ACCESS_FINE_LOCATION
                            , Manifest.permission.ACCESS_COARSE_LOCATION
                            , Manifest.permission.RECORD_AUDIO};
                } else {
                    oars = new String[]{
                            Manifest.permission.CAMERA
                            , Manifest.permission.WRITE_EXTERNAL_STORAGE
                            , Manifest.permission.GET_ACCOUNTS
                            , Manifest.permission.ACCESS_FINE_LOCATION
                            , Manifest.permission.ACCESS_COARSE_LOCATION};
                }
                requestPermissions(oars, 1);
            } else {
                oars = new String[]{
                        Manifest.permission.CAMERA
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE
                        , Manifest.permission.GET_ACCOUNTS};
            }

            // below Android O the permissions are only asked for while not yet allowed
            if (!getAllowPermission()) {
                if (isOar == 0) {
                    requestPermissions(oars, 1);
                }
            }
        }

        m_meeting_id_layout = (LinearLayout) findViewById(R.id.meeting_id_layout);
        m_roomname_layout = (LinearLayout) findViewById(R.id.roomname_layout);

        if (mZXingScannerView == null) {
            mZXingScannerView = (ZXingScannerView) findViewById(R.id.ZXingScannerView);
        }

        m_center_line = findViewById(R.id.center_line);
        m_text_or = findViewById(R.id.text_or);
        m_center_line2 = findViewById(R.id.center_line2);
        m_qrcode_center_line_frame = findViewById(R.id.qrcode_center_line_frame);

        // The shorter screen side in real pixels, halved below to size the square camera preview.
        // A 1080×2340 phone gets a 540×540 preview.
        int length = screenWidth;
        if (screenWidth > screenHeight) {
            length = screenHeight;
        }

        Log.i("LoginActivity", "camera length:" + length);
        FrameLayout.LayoutParams frame_layout_params;
        RelativeLayout.LayoutParams relative_layout_params;

        // the camera preview takes half of the shorter screen side
        length = (int) (length * 0.5);
        frame_layout_params = new FrameLayout.LayoutParams(length, length);
        frame_layout_params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Landscape screens of at least 720×960 dp center the preview; everything else pins it to
        // the bottom center.
        if (m_orientation != Configuration.ORIENTATION_PORTRAIT && m_dp_width >= 720 && m_dp_height >= 960) {
            frame_layout_params.gravity = Gravity.CENTER;
        }
        mZXingScannerView.setLayoutParams(frame_layout_params);

        mZXingScannerView.setResultHandler(this);

        FrameLayout.LayoutParams frame_layout_params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);
        frame_layout_params2.gravity = Gravity.CENTER;
        // A 1 px high line, as wide as the camera preview, centered in its RelativeLayout.
        relative_layout_params = new RelativeLayout.LayoutParams(length, 1);
        relative_layout_params.addRule(RelativeLayout.CENTER_IN_PARENT);

        if (m_orientation == Configuration.ORIENTATION_PORTRAIT) {
            // screenWidth equals m_dp_width only when density is 1.0, so the -80 offset applies to
            // large portrait screens at one pixel per dp.
            if (m_dp_width >= 720 && m_dp_height >= 960) {
                if (screenWidth == m_dp_width && screenHeight == m_dp_height) {
                    relative_layout_params.topMargin = -80;
                }
            }
        }

        if (m_center_line != null) {
            m_center_line.setLayoutParams(relative_layout_params);
        }

        // Small portrait screens put the QR caption frame 25 px below the center line. Large
        // portrait screens (next block) use 100 px at density 1.0; at other densities the line
        // moves up 150 px and the frame sits 200 px below it.
        if (m_orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!(m_dp_width >= 720 && m_dp_height >= 960)) {
                RelativeLayout.LayoutParams relative_layout_params2 = new RelativeLayout.LayoutParams(length, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relative_layout_params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                relative_layout_params2.topMargin = 25;
                relative_layout_params2.addRule(RelativeLayout.BELOW, m_center_line.getId());
                m_qrcode_center_line_frame.setLayoutParams(relative_layout_params2);
            }
        }

        if (m_orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (m_dp_width >= 720 && m_dp_height >= 960) {
                if (screenWidth == m_dp_width && screenHeight == m_dp_height) {
                    RelativeLayout.LayoutParams relative_layout_params2 = new RelativeLayout.LayoutParams(length, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    relative_layout_params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    relative_layout_params2.topMargin = 100;
                    relative_layout_params2.addRule(RelativeLayout.BELOW, m_center_line.getId());
                    m_qrcode_center_line_frame.setLayoutParams(relative_layout_params2);
                } else {
                    relative_layout_params.topMargin = -150;
                    m_center_line.setLayoutParams(relative_layout_params);

                    RelativeLayout.LayoutParams relative_layout_params2 = new RelativeLayout.LayoutParams(length, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    relative_layout_params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    relative_layout_params2.topMargin = 200;
                    relative_layout_params2.addRule(RelativeLayout.BELOW, m_center_line.getId());
                    m_qrcode_center_line_frame.setLayoutParams(relative_layout_params2);
                }
            }
        }

        m_text_sub_title = (TextView) findViewById(R.id.text_sub_title);
        m_text_sub_title_qrcode = (TextView) findViewById(R.id.text_sub_title_qrcode);

        m_linearlayout_meeting_id = (LinearLayout) findViewById(R.id.linearlayout_meeting_id);
        m_linearlayout_qrcode = (LinearLayout) findViewById(R.id.linearlayout_qrcode);
        m_linearlayout_roomname = (LinearLayout) findViewById(R.id.linearlayout_roomname);
        m_linearlayout_nearby = (LinearLayout) findViewById(R.id.linearlayout_nearby);
        m_linearlayout_history = (LinearLayout) findViewById(R.id.linearlayout_history);
        m_linearlayout_device_directory = (LinearLayout) findViewById(R.id.linearlayout_device_directory);

        m_text_device_directory = (TextView) findViewById(R.id.text_device_directory);
        m_img_device_directory = (ImageView) findViewById(R.id.img_device_directory);
        m_text_meeting_id = (TextView) findViewById(R.id.text_meeting_id);
        m_img_meeting_id = (ImageView) findViewById(R.id.img_meeting_id);
        m_text_qrcode = (TextView) findViewById(R.id.text_qrcode);
        m_img_qrcode = (ImageView) findViewById(R.id.img_qrcode);
        m_text_roomname = (TextView) findViewById(R.id.text_roomname);
        m_img_roomname = (ImageView) findViewById(R.id.img_roomname);
        m_text_nearby = (TextView) findViewById(R.id.text_nearby);
        m_img_nearby = (ImageView) findViewById(R.id.img_nearby);
        m_text_history = (TextView) findViewById(R.id.text_history);
        m_img_history = (ImageView) findViewById(R.id.img_history);

        mScrollView = (ScrollView) findViewById(R.id.scrollview);
        if (mScrollView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        clearAllHighlight();
                    }
                });
            }
        }

        // Each mode entry switches on touch. ACTION_DOWN highlights it and ACTION_UP does the
        // switch and saves the mode. The listeners return false so the view's normal click
        // handling still runs, and openLoginScreen reuses the ACTION_UP branch with synthetic
        // events.
        m_linearlayout_meeting_id.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        clearAllHighlight();
                        m_text_meeting_id.setTextColor(getResources().getColor(R.color.green2));
                        m_img_meeting_id.setImageResource(R.drawable.login_meeting_id_selected);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        Log.i("LoginActivity", "click m_linearlayout_meeting_id ACTION_UP");

                        // Switching to a mode without a fragment clears every fragment's restart
                        // flag, so closing a fragment later does not restart the scanner.
                        if (mFragmentHistory != null) {
                            mFragmentHistory.setNeedRestartQrcode(false);
                        }

                        if (mFragmentNearbyDevices != null) {
                            mFragmentNearbyDevices.setNeedRestartQrcode(false);
                        }

                        if (mFragmentDeviceDirectory != null) {
                            mFragmentDeviceDirectory.setNeedRestartQrcode(false);
                        }
                        m_text_meeting_id.setTextColor(getResources().getColor(R.color.black2));
                        m_img_meeting_id.setImageResource(R.drawable.login_meeting_id);
                        m_text_sub_title.setText(getResources().getString(R.string.meeting_id));

                        // Landscape shows the subtitle beside the form. Portrait shows the center
                        // divider and the "or" label instead.
                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            m_text_sub_title.setVisibility(View.VISIBLE);
                        } else {
                            m_center_line.setVisibility(View.VISIBLE);
                            if (m_text_or != null) {
                                m_text_or.setVisibility(View.VISIBLE);
                            }
                        }

                        if (m_text_sub_title_qrcode != null) {
                            m_text_sub_title_qrcode.setVisibility(View.GONE);
                        }

                        if (m_qrcode_center_line_frame != null) {
                            m_qrcode_center_line_frame.setVisibility(View.GONE);
                        }

                        // The meeting-ID mode never uses the camera, so the scanner is stopped and
                        // removed from the layout.
                        mZXingScannerView.stopCamera();
                        mZXingScannerView.setVisibility(View.GONE);

                        m_meeting_id_layout.setVisibility(View.VISIBLE);
                        m_roomname_layout.setVisibility(View.GONE);

                        hideLoginBottomItem(m_linearlayout_meeting_id);

                        // In landscape a fragment may occupy the side container and is removed
                        // here. In portrait, fragments sit on the back stack and are left for back
                        // to pop.
                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            removeFragment();
                        }

                        // The old mode is read before the new one is written, so onBackPressed can
                        // return to it.
                        m_previous_screen = getLoginScreen();
                        saveLoginScreen(0);
                        break;
                    }
                }

                return false;
            }
        });

        m_linearlayout_meeting_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LoginActivity", "click m_linearlayout_meeting_id");
            }
        });

        m_linearlayout_qrcode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        clearAllHighlight();
                        m_text_qrcode.setTextColor(getResources().getColor(R.color.green2));
                        m_img_qrcode.setImageResource(R.drawable.login_qr_selected);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        Log.i("LoginActivity", "click m_linearlayout_qrcode ACTION_UP");

                        m_text_qrcode.setTextColor(getResources().getColor(R.color.black2));
                        m_img_qrcode.setImageResource(R.drawable.login_qr);
                        m_text_sub_title.setText(getResources().getString(R.string.qrcode));

                        // QR mode hides the divider and "or" label in portrait and shows the
                        // caption frame under the preview.
                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            m_text_sub_title.setVisibility(View.VISIBLE);
                        } else {
                            if (m_qrcode_center_line_frame != null) {
                                m_qrcode_center_line_frame.setVisibility(View.VISIBLE);
                            }
                            m_center_line.setVisibility(View.INVISIBLE);
                            if (m_text_or != null) {
                                m_text_or.setVisibility(View.INVISIBLE);
                            }
                        }

                        if (m_text_sub_title_qrcode != null) {
                            m_text_sub_title_qrcode.setVisibility(View.VISIBLE);
                        }

                        Log.i("LoginActivity", "startCamera 2");
                        // The camera starts on every switch to QR mode, including the synthetic
                        // ACTION_UP that openLoginScreen sends at launch.
                        mZXingScannerView.startCamera();
                        mZXingScannerView.setVisibility(View.VISIBLE);

                        m_meeting_id_layout.setVisibility(View.GONE);
                        m_roomname_layout.setVisibility(View.GONE);

                        hideLoginBottomItem(m_linearlayout_qrcode);

                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            removeFragment();
                        }

                        m_previous_screen = getLoginScreen();
                        saveLoginScreen(1);
                        break;
                    }
                }

                return false;
            }
        });

        m_linearlayout_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LoginActivity", "click m_linearlayout_qrcode");
            }
        });

        m_linearlayout_roomname.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        clearAllHighlight();
                        m_text_roomname.setTextColor(getResources().getColor(R.color.green2));
                        m_img_roomname.setImageResource(R.drawable.login_wifi_selected);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Room-name mode also clears the fragments' restart flags before hiding
                        // the scanner.
                        if (mFragmentHistory != null) {
                            mFragmentHistory.setNeedRestartQrcode(false);
                        }

                        if (mFragmentNearbyDevices != null) {
                            mFragmentNearbyDevices.setNeedRestartQrcode(false);
                        }

                        if (mFragmentDeviceDirectory != null) {
                            mFragmentDeviceDirectory.setNeedRestartQrcode(false);
                        }

                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            m_text_sub_title.setVisibility(View.VISIBLE);
                        } else {
                            m_center_line.setVisibility(View.VISIBLE);
                            if (m_text_or != null) {
                                m_text_or.setVisibility(View.VISIBLE);
                            }
                        }

                        if (m_text_sub_title_qrcode != null) {
                            m_text_sub_title_qrcode.setVisibility(View.GONE);
                        }

                        if (m_qrcode_center_line_frame != null) {
                            m_qrcode_center_line_frame.setVisibility(View.GONE);
                        }

                        m_text_roomname.setTextColor(getResources().getColor(R.color.black2));
                        m_img_roomname.setImageResource(R.drawable.login_wifi);
                        m_text_sub_title.setText(getResources().getString(R.string.room_name_or_ip));

                        mZXingScannerView.stopCamera();
                        mZXingScannerView.setVisibility(View.GONE);

                        m_meeting_id_layout.setVisibility(View.GONE);
                        m_roomname_layout.setVisibility(View.VISIBLE);

                        hideLoginBottomItem(m_linearlayout_roomname);

                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            removeFragment();
                        }

                        m_previous_screen = getLoginScreen();
                        saveLoginScreen(2);
                        break;
                    }
                }
                return false;
            }
        });

        m_linearlayout_roomname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LoginActivity", "click m_linearlayout_meeting_id");
            }
        });

        m_linearlayout_nearby.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // ignore touches within a second of touching history or device directory
                mClickNearbyTime = System.currentTimeMillis();
                // mClickNearbyTime is updated for every touch event, including ones rejected here,
                // so the check only compares against the other two entries.
                if ((mClickNearbyTime - mClickHistoryTime >= 1000) && (mClickNearbyTime - mClickDeviceDirectoryTime >= 1000)) {
                } else {
                    return false;
                }

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        clearAllHighlight();
                        m_text_nearby.setTextColor(getResources().getColor(R.color.green2));
                        m_img_nearby.setImageResource(R.drawable.login_nearby_selected);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        m_text_nearby.setTextColor(getResources().getColor(R.color.black2));
                        m_img_nearby.setImageResource(R.drawable.login_nearby);

                        // In landscape the subtitle is hidden and this entry is removed from the
                        // row while its fragment fills the side container.
                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            m_text_sub_title.setVisibility(View.INVISIBLE);
                            hideLoginBottomItem(m_linearlayout_nearby);
                        }

                        // The fragment gets the current nearby list before it is shown; with no
                        // results yet (null list) nothing is passed.
                        if (m_nearby_list != null) {
                            Log.i("LoginActivity", "click m_linearlayout_nearby m_nearby_list size:" + m_nearby_list.size());
                            mFragmentNearbyDevices.setNearbyList(m_nearby_list);
                        }

                        // If the QR scanner is showing, it is stopped and the fragment's restart
                        // flag is set.
                        if (mZXingScannerView.getVisibility() == View.VISIBLE) {
                            mZXingScannerView.stopCamera();
                            mZXingScannerView.setVisibility(View.GONE);
                            mFragmentNearbyDevices.setNeedRestartQrcode(true);
                        }

                        Log.i("LoginActivity", "touch up m_linearlayout_nearby m_orientation:" + m_orientation);
                        // Landscape swaps the fragment into the side container. Portrait adds it
                        // on the back stack and first records the mode underneath for
                        // onBackPressed.
                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            replaceFragment(mFragmentNearbyDevices, "FragmentNearbyDevices");
                        } else {
                            m_previous_screen = getLoginScreen();
                            Log.i("LoginActivity", "touch up m_linearlayout_nearby m_previous_screen:" + m_previous_screen);
                            addFragment(mFragmentNearbyDevices, "FragmentNearbyDevices");
                        }

                        saveLoginScreen(3);
                        break;
                    }
                }
                return false;
            }
        });

        m_linearlayout_nearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LoginActivity", "click m_linearlayout_meeting_id");
            }
        });

        m_linearlayout_device_directory.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                mClickDeviceDirectoryTime = System.currentTimeMillis();

                Log.i("LoginActivity", "m_linearlayout_device_directory onTouch");
                // Same 1000 ms guard as the nearby entry, measured against nearby and history
                // touches.
                if ((mClickDeviceDirectoryTime - mClickHistoryTime >= 1000) && (mClickDeviceDirectoryTime - mClickNearbyTime >= 1000)) {
                } else {
                    Log.i("LoginActivity", "m_linearlayout_device_directory onTouch return");
                    return false;
                }

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        Log.i("LoginActivity", "m_linearlayout_device_directory onTouch down");
                        clearAllHighlight();
                        m_text_device_directory.setTextColor(getResources().getColor(R.color.green2));
                        m_img_device_directory.setImageResource(R.drawable.login_device_directory_light);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        Log.i("LoginActivity", "m_linearlayout_device_directory onTouch up");
                        m_text_device_directory.setTextColor(getResources().getColor(R.color.black2));
                        m_img_device_directory.setImageResource(R.drawable.login_device_directory);

                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            m_text_sub_title.setVisibility(View.INVISIBLE);
                            hideLoginBottomItem(m_linearlayout_device_directory);
                        }

                        // The directory fragment gets the latest lookup-server list, if one has
                        // arrived.
                        if (m_lookup_list != null) {
                            Log.i("LoginActivity", "click m_linearlayout_device_directory m_lookup_list size:" + m_lookup_list.size());
                            mFragmentDeviceDirectory.setLookupList(m_lookup_list);
                        }

                        // A visible scanner is stopped, and the directory fragment's restart flag
                        // is set.
                        if (mZXingScannerView.getVisibility() == View.VISIBLE) {
                            mZXingScannerView.stopCamera();
                            mZXingScannerView.setVisibility(View.GONE);
                            mFragmentDeviceDirectory.setNeedRestartQrcode(true);
                        }

                        Log.i("LoginActivity", "touch up m_linearlayout_device_directory m_orientation:" + m_orientation);
                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            replaceFragment(mFragmentDeviceDirectory, "FragmentDeviceDirectory");
                        } else {
                            m_previous_screen = getLoginScreen();
                            Log.i("LoginActivity", "touch up m_linearlayout_nearby m_previous_screen:" + m_previous_screen);
                            addFragment(mFragmentDeviceDirectory, "FragmentDeviceDirectory");
                        }

                        saveLoginScreen(5);
                        break;
                    }
                }
                return false;
            }
        });

        m_linearlayout_device_directory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LoginActivity", "click m_linearlayout_device_directory");
            }
        });

        m_linearlayout_history.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mClickHistoryTime = System.currentTimeMillis();
                // Same 1000 ms guard, measured against nearby and device-directory touches.
                if ((mClickHistoryTime - mClickNearbyTime >= 1000) && (mClickHistoryTime - mClickDeviceDirectoryTime >= 1000)) {
                } else {
                    return false;
                }

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        clearAllHighlight();
                        m_text_history.setTextColor(getResources().getColor(R.color.green2));
                        m_img_history.setImageResource(R.drawable.login_history_selected);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        Log.i("LoginActivity", "history up");
                        m_text_history.setTextColor(getResources().getColor(R.color.black2));
                        m_img_history.setImageResource(R.drawable.login_history);

                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            m_text_sub_title.setVisibility(View.INVISIBLE);
                            hideLoginBottomItem(m_linearlayout_history);
                        }

                        // A visible scanner is stopped, and the history fragment's restart flag is
                        // set.
                        if (mZXingScannerView.getVisibility() == View.VISIBLE) {
                            mZXingScannerView.stopCamera();
                            mZXingScannerView.setVisibility(View.GONE);
                            mFragmentHistory.setNeedRestartQrcode(true);
                        }

                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            replaceFragment(mFragmentHistory, "FragmentHistory");
                        } else {
                            m_previous_screen = getLoginScreen();
                            addFragment(mFragmentHistory, "FragmentHistory");
                        }

                        saveLoginScreen(4);
                        break;
                    }
                }
                return false;
            }
        });

        m_linearlayout_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LoginActivity", "click m_linearlayout_history");
            }
        });

        m_linearlayout_meeting_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LoginActivity", "click m_linearlayout_meeting_id");
            }
        });

        m_meeting_id_1 = (MyEditText) findViewById(R.id.meeting_id_1);
        m_meeting_id_2 = (MyEditText) findViewById(R.id.meeting_id_2);
        m_meeting_id_3 = (MyEditText) findViewById(R.id.meeting_id_3);
        m_meeting_id_4 = (MyEditText) findViewById(R.id.meeting_id_4);
        m_meeting_id_5 = (MyEditText) findViewById(R.id.meeting_id_5);
        m_meeting_id_6 = (MyEditText) findViewById(R.id.meeting_id_6);

        // The keyboard is hidden only when focus leaves all meeting-ID fields and the room-name
        // field, not when it moves from one field to another.
        m_meeting_id_1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                if (isFocus == false && isEditTextFocus() == false) {
                    hideKeyboard();
                }
            }
        });
        m_meeting_id_2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                if (isFocus == false && isEditTextFocus() == false) {
                    hideKeyboard();
                }
            }
        });
        m_meeting_id_3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                if (isFocus == false && isEditTextFocus() == false) {
                    hideKeyboard();
                }
            }
        });
        m_meeting_id_4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                if (isFocus == false && isEditTextFocus() == false) {
                    hideKeyboard();
                }
            }
        });
        m_meeting_id_5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                if (isFocus == false && isEditTextFocus() == false) {
                    hideKeyboard();
                }
            }
        });
        m_meeting_id_6.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                if (isFocus == false && isEditTextFocus() == false) {
                    hideKeyboard();
                }
            }
        });

        // Each of the six fields holds one character, upper-cased as it is typed; all six share
        // the same filter array.
        InputFilter opFilter = new InputFilter.AllCaps();
        InputFilter lengthFilter = new InputFilter.LengthFilter(1);
        InputFilter[] allInputFilter = new InputFilter[]{opFilter, lengthFilter};
        m_meeting_id_1.setFilters(allInputFilter);
        m_meeting_id_2.setFilters(allInputFilter);
        m_meeting_id_3.setFilters(allInputFilter);
        m_meeting_id_4.setFilters(allInputFilter);
        m_meeting_id_5.setFilters(allInputFilter);
        m_meeting_id_6.setFilters(allInputFilter);

        // move to the next meeting id field once a character is entered
        m_meeting_id_1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    m_meeting_id_2.requestFocus();
                }
            }
        });

        m_meeting_id_2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    m_meeting_id_3.requestFocus();
                }
            }
        });

        m_meeting_id_3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    m_meeting_id_4.requestFocus();
                }
            }
        });

        m_meeting_id_4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    m_meeting_id_5.requestFocus();
                }
            }
        });

        m_meeting_id_5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    m_meeting_id_6.requestFocus();
                }
            }
        });

        // delete on an empty field goes back to the previous field and clears it
        m_meeting_id_6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, final KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && m_meeting_id_6.getText().length() == 0) {
                        m_meeting_id_5.requestFocus();
                        m_meeting_id_5.setText("");
                    }
                }
                return false;
            }
        });

        m_meeting_id_5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, final KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && m_meeting_id_5.getText().length() == 0) {
                        m_meeting_id_4.requestFocus();
                        m_meeting_id_4.setText("");
                    }
                }
                return false;
            }
        });

        m_meeting_id_4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, final KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && m_meeting_id_4.getText().length() == 0) {
                        m_meeting_id_3.requestFocus();
                        m_meeting_id_3.setText("");
                    }
                }
                return false;
            }
        });

        m_meeting_id_3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, final KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && m_meeting_id_3.getText().length() == 0) {
                        m_meeting_id_2.requestFocus();
                        m_meeting_id_2.setText("");
                    }
                }
                return false;
            }
        });

        m_meeting_id_2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, final KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && m_meeting_id_2.getText().length() == 0) {
                        m_meeting_id_1.requestFocus();
                        m_meeting_id_1.setText("");
                    }
                }
                return false;
            }
        });

        m_edit_roomname = (EditText) findViewById(R.id.edit_roomname);
        m_edit_roomname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                if (isFocus == false && isEditTextFocus() == false) {
                    hideKeyboard();
                }
            }
        });

        m_btn_connect_roomname_ip = (LinearLayout) findViewById(R.id.btn_connect_roomname_ip);
        m_btn_connect_meeting_id = (LinearLayout) findViewById(R.id.btn_connect_meeting_id);
        // Needs all six fields filled and joins them as three characters, a dash and three
        // characters: A,B,C,1,2,3 gives "ABC-123". The ID then goes to
        // gotoConnectionActivity(String).
        m_btn_connect_meeting_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - m_click_btn_connect_meeting_id_time < 2000) return;
                m_click_btn_connect_meeting_id_time = currentTime;
                if (m_meeting_id_1.getText().toString().isEmpty() || m_meeting_id_2.getText().toString().isEmpty()
                        || m_meeting_id_2.getText().toString().isEmpty() || m_meeting_id_3.getText().toString().isEmpty()
                        || m_meeting_id_4.getText().toString().isEmpty() || m_meeting_id_5.getText().toString().isEmpty()
                        || m_meeting_id_6.getText().toString().isEmpty()) {
                    Toast.makeText(LoginActivity.this, R.string.failed_to_join_session, Toast.LENGTH_LONG).show();
                    return;
                }

                String meetingid = m_meeting_id_1.getText().toString()
                        + m_meeting_id_2.getText().toString()
                        + m_meeting_id_3.getText().toString()
                        + "-"
                        + m_meeting_id_4.getText().toString()
                        + m_meeting_id_5.getText().toString()
                        + m_meeting_id_6.getText().toString();
                gotoConnectionActivity(meetingid);
            }
        });

        m_btn_connect_roomname_ip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - m_click_btn_connect_roomname_ip < 2000) return;
                m_click_btn_connect_roomname_ip = currentTime;
                String ip = m_edit_roomname.getText().toString();
                // Room name, IP and meeting ID typed here are all resolved by connectWithEditIp.
                connectWithEditIp(ip);
            }
        });

        // Loads a stored user name into m_username. Every gotoConnectionActivity variant needs it
        // to be non-empty.
        checkUserName();

        m_text_ssid = (TextView) findViewById(R.id.ssid);
        m_text_ssid.setPaintFlags(m_text_ssid.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        m_text_ssid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving for the system Wi-Fi settings stops the camera and flags onResume to
                // restart it.
                if (mZXingScannerView.getVisibility() == View.VISIBLE) {
                    m_need_restart_qrcode = true;

                    mZXingScannerView.stopCamera();
                    mZXingScannerView.setVisibility(View.GONE);
                }

                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        m_text_wifi_off_desc = (TextView) findViewById(R.id.text_wifi_off_desc);

        m_img_delete_hostory = (ImageView) findViewById(R.id.img_delete_hostory);
        m_img_delete_hostory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteHistoryDialog();
            }
        });

        m_view_title = findViewById(R.id.view_title);

        m_text_skip = (TextView) findViewById(R.id.text_skip);
        m_text_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip goes straight to the file explorer with no connection and an empty group
                // name. It still needs a stored user name.
                gotoFileExplorerActivity( true, "", false, false, false);
            }
        });

        // initCommTask has to run before setPlayback, which calls into m_commTask.
        initCommTask();
        setPlayback();

        // Each of these two calls unregisters its earlier receiver first, so repeated initUI runs
        // leave exactly one of each registered.
        detectWifi();
        detectScreenOnOff();

        showLastConnectWindow();

        Log.i("LoginActivity", "m_orientation:" + m_orientation);

        initConnectionService();

        initNewVersionOnServerDialog();

        boolean isNeverRemindNewVersion = getNeverRemindNewVersion();
        Log.i("LoginActivity", "isNeverRemindNewVersion:" +isNeverRemindNewVersion);
        // The version check runs only while the user has not opted out; its result comes back as
        // message 1024.
        if (!isNeverRemindNewVersion) {
            checkNewVersion();
        }


        boolean isInputDeviceName = false;
        isInputDeviceName = getIsInputDeviceName();
        // On first launch the user is asked for a device name. The flag is set once a non-empty
        // name is confirmed.
        if (!isInputDeviceName) {
            showInputDeviceNameDialog();
        }

        // launched through a novovue:// link: handle it like a scanned code
        Intent intent = getIntent();
        String action = intent.getScheme();
        if (!m_is_launch && action != null && action.equals("novovue")) {
            Uri data = intent.getData();
            String uri_string = data.toString();
            Log.i("LoginActivity", "0729 uri_string:" + uri_string);
            String http_address = uri_string.replace("novovue://", "http://");

            handleDecodeData(http_address);
        }

        // Must come last: it replays the touch handlers, which need every view and listener above.
        openLoginScreen();
    }

    /**
     * On API 29 and up, CommTask's playback mode follows the stored flag, which defaults to true;
     * on older releases it is always off.
     */
    private void setPlayback() {
        if (Build.VERSION.SDK_INT >= 29) {
            boolean is_playback_mode = getPlayback();
            Log.i("LoginActivity", "getPlayback isPlayback:" + is_playback_mode);
            m_commTask.setIsPlaybackMode(is_playback_mode);
        } else {
            m_commTask.setIsPlaybackMode(false);
        }
    }

    public boolean getPlayback() {
        SharedPreferences sharedPref = getSharedPreferences(
                "NovoVueApp", Context.MODE_PRIVATE);
        boolean is_playback_mode = sharedPref.getBoolean("is_playback_mode", true);
        return is_playback_mode;
    }

    /**
     * Resets all six mode entries to their unselected color and icon. It runs on every ACTION_DOWN
     * and on scrolls, so only the entry being pressed looks selected.
     */
    private void clearAllHighlight() {
        m_text_meeting_id.setTextColor(getResources().getColor(R.color.black2));
        m_img_meeting_id.setImageResource(R.drawable.login_meeting_id);
        m_text_qrcode.setTextColor(getResources().getColor(R.color.black2));
        m_img_qrcode.setImageResource(R.drawable.login_qr);
        m_text_roomname.setTextColor(getResources().getColor(R.color.black2));
        m_img_roomname.setImageResource(R.drawable.login_wifi);
        m_text_nearby.setTextColor(getResources().getColor(R.color.black2));
        m_img_nearby.setImageResource(R.drawable.login_nearby);
        m_text_device_directory.setTextColor(getResources().getColor(R.color.black2));
        m_img_device_directory.setImageResource(R.drawable.login_device_directory);
        m_text_history.setTextColor(getResources().getColor(R.color.black2));
        m_img_history.setImageResource(R.drawable.login_history);
    }

    /**
     * Asks for confirmation before clearing history. Cancel only closes the dialog; confirm clears
     * the history through the history fragment and hides the delete icon.
     */
    private void showDeleteHistoryDialog() {
        final Dialog clear_history_dialog = new Dialog(this, R.style.share_note_style);
        clear_history_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        clear_history_dialog.setContentView(R.layout.clear_history_dialog);
        clear_history_dialog.show();
        TextView cancel_clear_all = (TextView) clear_history_dialog.findViewById(R.id.cancel_clear_all);
        TextView yes_clear_all = (TextView) clear_history_dialog.findViewById(R.id.yes_clear_all);

        cancel_clear_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear_history_dialog.dismiss();
            }
        });

        yes_clear_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear_history_dialog.dismiss();
                // clear the history
                clearHistory();
                // set the history icon to not visible
                hideHistoryIcon();
            }
        });
    }

    /**
     * Clearing is delegated to the history fragment; nothing happens when the fragment is null.
     */
    private void clearHistory() {
        if (mFragmentHistory != null) {
            mFragmentHistory.clearHistory();
            mFragmentHistory.updateList();
        }
    }

    /**
     * Restores the saved mode by sending a synthetic ACTION_UP to its entry, which runs that
     * entry's touch-up branch. Fragment modes 3–5 are sent after 200 ms. The device directory is
     * skipped when no lookup server IP is stored, leaving the current screen as it is. Any other
     * value does nothing.
     */
    private void openLoginScreen() {
        m_login_screen = getLoginScreen();
        Log.i("LoginActivity", "openLoginScreen m_login_screen:" + m_login_screen);
        switch(m_login_screen) {
            case 0: // meeting id
                m_linearlayout_meeting_id.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.elapsedRealtime(),
                        SystemClock.elapsedRealtime(),
                        MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
                break;
            case 1: // qr code
                m_linearlayout_qrcode.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.elapsedRealtime(),
                        SystemClock.elapsedRealtime(),
                        MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
                break;
            case 2: // room name
                m_linearlayout_roomname.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.elapsedRealtime(),
                        SystemClock.elapsedRealtime(),
                        MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
                break;
            case 3: // nearby
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m_linearlayout_nearby.dispatchTouchEvent(MotionEvent.obtain(
                                SystemClock.elapsedRealtime(),
                                SystemClock.elapsedRealtime(),
                                MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
                    }
                }, 200);
                break;
            case 4: // history
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m_linearlayout_history.dispatchTouchEvent(MotionEvent.obtain(
                                SystemClock.elapsedRealtime(),
                                SystemClock.elapsedRealtime(),
                                MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
                    }
                }, 200);
                break;
            case 5: // device directory
                if (getNovoLookupIp().length() > 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            m_linearlayout_device_directory.dispatchTouchEvent(MotionEvent.obtain(
                                    SystemClock.elapsedRealtime(),
                                    SystemClock.elapsedRealtime(),
                                    MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
                        }
                    }, 200);
                }
                break;
        }
    }

    /**
     * True when the GPS provider is on. On API 28 and up, the permission handler asks for it, and
     * the dialog says it is needed to read the Wi-Fi SSID.
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gps;
    }

    /**
     * Acts only when the orientation really changes. It tears down the scanner and the popups,
     * removes fragments, reinflates the layout and reruns initUI; other configuration changes keep
     * the current views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        Log.i("LoginActivity", "0723 onConfigurationChanged newOrientation:" + orientation
                + " m_orientation:" + m_orientation
                + " mZXingScannerView visible:" + mZXingScannerView.getVisibility()
        );
        if (orientation != m_orientation) { //  new orientation
            mZXingScannerView.stopCamera();
            mZXingScannerView.removeAllViews();
            // Nulled so that initUI binds the scanner view from the new layout instead of keeping
            // the old one.
            mZXingScannerView = null;
            if (inputDeviceNameDialog != null && inputDeviceNameDialog.isShowing()) {
                inputDeviceNameDialog.dismiss();
            }
            if (mLastConnectionWindow != null) {
                mLastConnectionWindow.dismiss();
            }
            // initUI's showLastConnectWindow and onActivityResult check this time to skip work for
            // 500 ms after rotation.
            m_onConfigTIme = System.currentTimeMillis();
            try {
                // Fragment transactions can throw IllegalStateException once state has been saved;
                // the rotation carries on anyway.
                removeFragment();
            } catch (java.lang.IllegalStateException ex) {
                Log.e("LoginActivity", "onConfigurationChanged IllegalStateException " + ex.getMessage());
            }
            setContentView(R.layout.activity_login);
            initUI();
        }


    }

    /**
     * Registers for the stop action using the same literal as BROADCAST_STOP_NOVOCONNECT_APP.
     */
    private void registerStopNovoConnectAppReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obnebex.novovueapp.stop_novoconnect_app");
        registerReceiver(stopNovoConnectAppReceiver, intentFilter);
    }

    /**
     * Saved mode index 0–5; 0 (meeting ID) when nothing is stored.
     */
    private int getLoginScreen() {
        SharedPreferences sharedPref = getSharedPreferences(
                "NovoVueApp", Context.MODE_PRIVATE);
        int login_screen = sharedPref.getInt("login_screen", 0);
        return login_screen;
    }

    /**
     * commit writes synchronously, so an immediate getLoginScreen already sees the new value.
     */
    private void saveLoginScreen(int screen) {
        SharedPreferences sharedPref = getSharedPreferences(
                "NovoVueApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("login_screen", screen);
        editor.commit();
    }

    /**
     * True while any meeting-ID field or the room-name field has focus.
     */
    private boolean isEditTextFocus() {
        if (!m_meeting_id_1.isFocused() && !m_meeting_id_2.isFocused() && !m_meeting_id_3.isFocused()
                && !m_meeting_id_4.isFocused() && !m_meeting_id_5.isFocused() && !m_meeting_id_6.isFocused()
                && !m_edit_roomname.isFocused()) {
            Log.i("LoginActivity", "isEditTextFocus false");
            return false;
        }
        Log.i("LoginActivity", "isEditTextFocus true");
        return true;
    }

    /**
     * After the default back handling, which pops a portrait fragment off the back stack, the
     * saved mode is fixed up in portrait. If it differs from m_previous_screen, a fragment was on
     * top, and the mode underneath is saved again. Example: on QR (1), opening history saves
     * previous 1 and current 4, and back saves 1. If they match, the screen falls back to meeting
     * ID by replaying its touch-up.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        m_orientation = getResources().getConfiguration().orientation;
        Log.i("LoginActivity", "onBackPressed m_orientation:" + m_orientation);
        if (m_orientation == Configuration.ORIENTATION_PORTRAIT) {
            m_login_screen = getLoginScreen();
            Log.i("LoginActivity", "onBackPressed m_login_screen:" + m_login_screen
                    + " m_previous_screen:" + m_previous_screen);
            if (m_login_screen == m_previous_screen) {
                saveLoginScreen(0);
                m_linearlayout_meeting_id.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.elapsedRealtime(),
                        SystemClock.elapsedRealtime(),
                        MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
            } else {
                saveLoginScreen(m_previous_screen);
            }
        }
    }

    /**
     * Goes through the installed non-system packages. When one specific companion package is among
     * them, it broadcasts that package's stop action with a stop flag extra; otherwise nothing is
     * sent.
     */
    private void notifyNovoPresenter() {
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        Log.e("LoginActivity", "install app size:" + packages.size());
        for (int i=0; i < packages.size(); i++) {
            PackageInfo p = packages.get(i);
            if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                String appName = p.applicationInfo.packageName;
                Log.e("LoginActivity", "install app:" + appName);
                if (appName.equals("com.obnebex.novopresenter")) {
                    Intent stop_novopresenter_intent = new Intent();
                    stop_novopresenter_intent.setAction("com.obnebex.novopresenter.stop_novopresenter");
                    stop_novopresenter_intent.putExtra("stop_novoPresenter", "true");
                    sendBroadcast(stop_novopresenter_intent);
                }
            }
        }
    }

    // Remove the fragment from the screen
    public void removeFragment() {
        // Removes whichever of the three fragments is visible, each in its own transaction; hidden
        // or detached fragments are left alone. commit can throw IllegalStateException after state
        // is saved, and onConfigurationChanged catches it.
        Log.i("LoginActivity", "removeFragment");
        FragmentManager fm = getFragmentManager();
        int fragment_count = fm.getBackStackEntryCount();
        Log.i("LoginActivity", "removeFragment fragment_count:" + fragment_count);
        if (mFragmentNearbyDevices != null && mFragmentNearbyDevices.isVisible()) {
            Log.i("LoginActivity", "removeFragment nearby");
            fm.beginTransaction().remove(mFragmentNearbyDevices).commit();
        }
        if (mFragmentHistory != null && mFragmentHistory.isVisible()) {
            Log.i("LoginActivity", "removeFragment history");
            fm.beginTransaction().remove(mFragmentHistory).commit();
        }
        if (mFragmentDeviceDirectory != null && mFragmentDeviceDirectory.isVisible()) {
            Log.i("LoginActivity", "removeFragment mFragmentDeviceDirectory");
            fm.beginTransaction().remove(mFragmentDeviceDirectory).commit();
        }
    }

    // Add the fragment to the screen
    public void addFragment(Fragment fragment, String tag) {
        // Portrait path. A fragment not yet known under this tag is added to R.id.container on the
        // back stack, so back closes it. An IllegalStateException from committing after state save
        // is swallowed, and the fragment is then not shown. A fragment already known under the tag
        // replaces the container contents without a back-stack entry.
        FragmentManager fm = getFragmentManager();
        Fragment fragmentA = fm.findFragmentByTag(tag);
        Log.i("LoginActivity", "addFragment fragmentA:" + fragmentA);

        if (fragmentA == null) {
            Log.i("LoginActivity", "addFragment fragment.isAdded():" + fragment.isAdded());
            Log.i("LoginActivity", "addFragment fm.findFragmentByTag(tag):" + fm.findFragmentByTag(tag));
            int fragment_count = fm.getBackStackEntryCount();
            Log.i("LoginActivity", "addFragment fragment_count:" + fragment_count + " tag:" + tag);
            try {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.container, fragment, tag);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack(null);
                // commit(): can not perform this action after onSaveInstanceState
                transaction.commit();
            } catch (IllegalStateException e) {

            }
        } else {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, fragmentA, tag);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
        }
    }

    // Replace the Fragment
    public void replaceFragment(Fragment fragment, String tag) {
        // Landscape path: swaps the container contents without a back stack.
        // commitAllowingStateLoss avoids the IllegalStateException that commit throws after
        // onSaveInstanceState, but this change is lost if the saved state is restored.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment, tag);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // commit(): can not perform this action after onSaveInstanceState
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Shows every mode entry except the selected one, which leaves the row. Device-directory
     * visibility follows whether a lookup server IP is stored.
     */
    private void hideLoginBottomItem(LinearLayout selected_item) {
        m_linearlayout_meeting_id.setVisibility(View.VISIBLE);
        m_linearlayout_qrcode.setVisibility(View.VISIBLE);
        m_linearlayout_roomname.setVisibility(View.VISIBLE);
        m_linearlayout_nearby.setVisibility(View.VISIBLE);
        m_linearlayout_history.setVisibility(View.VISIBLE);
        setDeviceDirectoryVisibility();
        selected_item.setVisibility(View.GONE);
    }

    //////////////////////////////// Input device name
    private void showInputDeviceNameDialog() {
        // Asks for the name that is sent as username on connections. The default is the device
        // model followed by ten digits for month, day, hour, minute and second, but a default
        // saved earlier wins, so the suggestion stays the same across launches. OK closes the
        // dialog only for a non-empty name, which is saved and marks the prompt as done.
        inputDeviceNameDialog = new Dialog(this, R.style.share_note_style);
        inputDeviceNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inputDeviceNameDialog.setContentView(R.layout.input_device_name);
        inputDeviceNameDialog.show();
        EditText edit_device_name = (EditText) inputDeviceNameDialog.findViewById(R.id.edit_device_name);
        ImageView img_delete_device_name = (ImageView) inputDeviceNameDialog.findViewById(R.id.img_delete_device_name);
        img_delete_device_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_device_name.setText("");
            }
        });

        Calendar calendar = Calendar.getInstance();
        System.out.println("Current time => " + calendar.getTime());
        SimpleDateFormat df = new SimpleDateFormat("MMddHHmmss");
        String formattedDate = df.format(calendar.getTime());
        String default_name = Build.MODEL + formattedDate;

        String old_default_login_name = getDefaultLoginName();
        if (old_default_login_name != null && old_default_login_name.length() > 0) {
            default_name = old_default_login_name;
        }

        saveDefaultLoginName(default_name);
        edit_device_name.setText(default_name);

        TextView text_ok = (TextView) inputDeviceNameDialog.findViewById(R.id.text_ok);
        text_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_username = edit_device_name.getText().toString();
                if (m_username.length() > 0) {

                    inputDeviceNameDialog.dismiss();
                    saveUserName(m_username);
                    setIsInputDeviceName(true);
                }
            }
        });
    }

    /**
     * Saves the suggested default name so later prompts offer the same one.
     */
    private void saveDefaultLoginName(String default_login_name) {
        SharedPreferences sharedPref = getSharedPreferences(
                "NovoVueApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("default_login_name", default_login_name);
        editor.commit();
    }
    
    public String getDefaultLoginName() {
        SharedPreferences sharedPref = getSharedPreferences(
                "NovoVueApp", Context.MODE_PRIVATE);
        String default_name = sharedPref.getString("default_login_name", "");
        return default_name;
    }
    

    /**
     * commit persists the flag at once; initUI reads it to decide whether to ask for a device
     * name.
     */
    public void setIsInputDeviceName(boolean is_input_device_name) {
        SharedPreferences sharedPref = getSharedPreferences(
                "NovoVueApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("is_input_device_name", is_input_device_name);
        editor.commit();
    }

    public boolean getIsInputDeviceName() {
        SharedPreferences sharedPref = getSharedPreferences(
                "NovoVueApp", Context.MODE_PRIVATE);
        boolean is_input_device_name = sharedPref.getBoolean("is_input_device_name", false);
        return is_input_device_name;
    }

    /**
     * Rebuilds the autocomplete adapter from the nearby list and keeps mFilterIp as a copy in the
     * same order. getAllList is refreshed first. The nearby fragment is updated only while it is
     * visible.
     */
    private void updateNearby() {

        getAllList();

        synchronized (nearby_sync_obj) {
            if (m_nearby_list != null) {
                mIpAdapter = new IpAdapter(LoginActivity.this, R.layout.ip_list_row, m_nearby_list, false);
                m_editIp.setAdapter(mIpAdapter);
                mFilterIp = (ArrayList<ScanIp>) m_nearby_list.clone();
            }

            if (mFragmentNearbyDevices != null && mFragmentNearbyDevices.isVisible()) {
                mFragmentNearbyDevices.updateIpList(m_nearby_list);
            }
        }
    }

    /**
     * Pushes the lookup list to the device directory fragment, but only while that fragment is
     * visible.
     */
    private void updateDeviceDiscovery() {
        Log.i("LoginActivity", "updateDeviceDiscovery mFragmentDeviceDirectory:" + mFragmentDeviceDirectory);
        if (mFragmentDeviceDirectory != null && mFragmentDeviceDirectory.isVisible()) {
            mFragmentDeviceDirectory.updateIpList(m_lookup_list);
        }
    }

    private void startAppService() {
        Intent service_intent = new Intent(this, AppService.class);
        startService(service_intent);
    }

    /**
     * Starts a service in a companion package through an explicit component with a closeApp extra;
     * from API 26 it is started as a foreground service. A SecurityException is ignored. onResume
     * calls this every time.
     */
    private void connectNovoPresenterService() {
        Intent intent = new Intent();
        intent.putExtra("closeApp", true);
        intent.setComponent(new ComponentName("com.obnebex.novopresenter",
                "com.obnebex.novopresenter.miracast.ConnectionService"));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
            else startService(intent);
        } catch(SecurityException e) {

        }
    }

    /**
     * Hides the soft keyboard using the root layout's window token; before initUI sets
     * m_root_layout it does nothing.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Log.i("LoginActivity", "hideKeyboard imm");
        if (imm != null) {
            Log.i("LoginActivity", "hideKeyboard m_root_layout:" + m_root_layout);
            if (m_root_layout != null) {
                imm.hideSoftInputFromWindow(m_root_layout.getWindowToken(), 0);
            }
        }
    }

    /**
     * Copies a non-empty stored user name into m_username; an empty one leaves m_username as it
     * was.
     */
    private void checkUserName() {
        String username = getUserName();
        Log.i("LoginActivity", "oncreate username:" + username);

        if (username == null || username.length() <= 0) {
            Log.i("LoginActivity", "oncreate username empty");
        } else {
            Log.i("LoginActivity", "oncreate username not empty");
            m_username = username;
        }
    }


    /**
     * toggleSoftInput flips the keyboard state, so calling this while the keyboard is shown hides
     * it.
     */
    public void showKeyboard() {
        Log.i("LoginActivity", "showKeyboard");
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Reads free text from the IP or room-name field and tries, in this order: a nearby entry
     * whose IP or room name equals the text exactly; a meeting ID, where six characters get a dash
     * ("abc123" becomes "abc-123" and is sent as "ABC-123"); a dotted IPv4 address, connected
     * directly. Anything else shows a failure toast.
     */
    private void connectWithEditIp(String url) {
        boolean isIp = Patterns.IP_ADDRESS.matcher(url).matches();
        Log.i("LoginActivity", "connectWithEditIp isIp:" + isIp);
        Log.i("LoginActivity", "connectWithEditIp url:" + url + "#####");

        Log.i("LoginActivity", "connectWithEditIp m_nearby_list:" + m_nearby_list);

        boolean isIpInList = false;
        synchronized (nearby_sync_obj) {
        if(m_nearby_list != null) {
            Log.i("LoginActivity", "connectWithEditIp m_nearby_list size:" + m_nearby_list.size());
            for(ScanIp sip : m_nearby_list) {
                Log.i("LoginActivity", "connectWithEditIp sip.ip:" + sip.ip + "#####");
                Log.i("LoginActivity", "connectWithEditIp sip.room:" + sip.room + "#####");
                if(sip.ip.equals(url) || sip.room.equals(url)) {
                    Log.i("LoginActivity", "connectWithEditIp gotoConnectionActivity");
                    isIpInList = true;
                    gotoConnectionActivity(sip);
                    break;
                }
            }
        }
        }

        boolean isValidMeetingId = false;
        // A six-character entry is treated as a meeting ID typed without its dash
        if(url.length() == 6) {
            url = url.substring(0, 3) + "-" + url.substring(3);
            isValidMeetingId = getIsValidMeetingId(url);
        } else {
            isValidMeetingId = getIsValidMeetingId(url);
        }

        Log.i("LoginActivity", "isValidMeetingId:" + isValidMeetingId);
        if(isValidMeetingId) {
            gotoConnectionActivity(url.toUpperCase());
            isIpInList = true;
        }

        // isIpInList is also set by the meeting-ID path, so text already handled as a list entry
        // or a meeting ID is not connected again as a bare IP.
        if(isIp || isIpInList || isValidMeetingId == true) {
            if(isIpInList == false) {
                ScanIp ip = new ScanIp();
                ip.ip = url;
                gotoConnectionActivity(ip);
            }
        } else {
            Toast.makeText(this, R.string.failed_to_join_session, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * After upper-casing, accepts only the form XXX-XXX: seven characters with one dash splitting
     * two three-character halves ("12-3456" fails). An ID of six digits is checked with the
     * check-digit rule; anything else with the MD5 rule.
     */
    private boolean getIsValidMeetingId(String value) {

        value = value.toUpperCase();
        Log.i("LoginActivity", "getIsValidMeetingId url:" + value);
        if (value.length() != 7) {
            return false;
        }

        if (false == value.contains("-")) {
            return false;
        }

        String [] strs = value.split("-");
        if(strs.length != 2) {
            return false;
        }

        if(strs[0].length() != 3 || strs[1].length() != 3) {
            return false;
        }
        String numberValue = value.replace("-", "");

        boolean isNumberMeetingId = getIsNumberMeetingId(numberValue);
        Log.i("LoginActivity", "isNumberMeetingId:" + isNumberMeetingId);
        if(isNumberMeetingId) {
            boolean isValidNumberMeetingId = getIsValidNumberMeetingId(numberValue);
            Log.i("LoginActivity", "isValidNumberMeetingId:" + isValidNumberMeetingId);
            return isValidNumberMeetingId;
        } else {
            // Text IDs are checked with the dash still in place
            boolean value_bool = getIsValidTextMeetingId(value);
            Log.i("LoginActivity", "isValudTextMeetingId:" + value_bool);
            return value_bool;
        }
    }

    /**
     * True when every character is an ASCII digit; an empty string also passes.
     */
    private boolean getIsNumberMeetingId(String value) {
        Log.i("LoginActivity", "getIsNumberMeetingId value:" + value);
        for(int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if(c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    // The sixth character is a check digit computed from the first five
    private boolean getIsValidNumberMeetingId(String value) {
        // Weights the first five characters by 9, 8, 7, 6 and 5, using their char codes ('0' is
        // 48) rather than their digit values, and takes the sum mod 10. The sixth digit must be 0
        // when the result is 0, otherwise 10 minus the result. Example: for "123455",
        // 49·9+50·8+51·7+52·6+53·5 = 1775, mod 10 is 5, so the sixth digit must be 5 and the ID is
        // valid; "123456" fails.
        int check_code_owner = 0;
        int factor = 9;
        for(int i = 0; i < 5; i++){
            check_code_owner += value.charAt(i) * (factor - i);
        }
        int check_code_admin = check_code_owner % 10;
        Log.i("LoginActivity", "getIsValidNumberMeetingId rest:" + check_code_admin);
        if(check_code_admin == 0) {
            if(value.charAt(5) == '0') return true;
            else return false;
        } else {
            int last_number = value.charAt(5) - '0';
            if(last_number == (10 - check_code_admin)) {
                return true;
            } else {
                return false;
            }
        }
    }

    // The last character must match a character of the MD5 of the first six
    public boolean getIsValidTextMeetingId(String value) {
        // Hashes the first six characters including the dash ("ABC-DE" for "ABC-DEF") and
        // upper-cases the hex. The ID is accepted when the hash's tenth character (index 9) equals
        // the seventh input character. The hash has only 0–9 and A–F, so any other last character
        // always fails.
        Log.i("LoginActivity", "getIsValudTextMeetingId length:" + value.length());
        if(value.length() != 7) {
            return false;
        }

        String md5_param = value.substring(0, 6);
        String md5_string = md5(md5_param).toUpperCase();
        Log.i("LoginActivity", "getIsValudTextMeetingId md5_param:" + md5_param + " md5_string:" + md5_string);

        if(md5_string != null && md5_string.length() > 0) {
            Log.i("LoginActivity", "getIsValudTextMeetingId md5_string.charAt(9):" + md5_string.charAt(9) + " value.charAt(6):" + value.charAt(6));
            if(md5_string.charAt(9) == value.charAt(6)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, always 32 characters. Bytes below 0x10 get a leading
     * zero, so 0x0A becomes "0a", not "a". Both checked exceptions are rethrown as unchecked.
     */
    public static String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * True when a file or folder named debug sits at the top of external storage; checkNewVersion
     * then uses the staging endpoints.
     */
    public boolean checkDebugFileExist() {
        File sdcard = Environment.getExternalStorageDirectory();
        String debugFilePath = sdcard.getAbsoluteFile() + "/debug";
        Log.i("LoginActivity", "checkDebugFileExist debugFilePath:" + debugFilePath);
        File f=new File(debugFilePath);
        if(f.exists()){
            Log.i("LoginActivity", "checkDebugFileExist true");
            return true;
        } else {
            Log.i("LoginActivity", "checkDebugFileExist false");
            return false;
        }
    }

    /**
     * Returns the instance stored by initUI; instance() returns the same field.
     */
    public static LoginActivity getInstance() {
        return m_activity;
    }

    /**
     * True when the country is CN or the locale string carries the Hans script tag, as in
     * "zh_SG_#Hans".
     */
    public boolean isLanguageCN() {
        String country = Locale.getDefault().getCountry();
        String locale = Locale.getDefault().toString();
        Log.i("LoginActivity", "country:" + country + " locale:" + locale);
        if(country.equals("CN") || (locale.contains("Hans"))){
            Log.i("LoginActivity", "is simple chinese");
            return true;
        } else {
            Log.i("LoginActivity", "not simple chinese");
            return false;
        }
    }

    /**
     * Runs on a new thread. It picks one of four endpoints by debug file and locale, reads the
     * body as a version string, and posts message 1024 when the number after the last dot is
     * higher than the installed versionCode. Example: body "3.2.150" with versionCode 149 posts
     * the message; versionCode 150 does not. Network errors and a non-numeric suffix are caught
     * and logged.
     */
    private void checkNewVersion() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.i("LoginActivity", "########################checkServerVersion with url");
                    URL url = null;
                    String urlString = null;
                    HttpsURLConnection conn = null;
                    boolean isDebugFileExist = checkDebugFileExist();
                    if(isDebugFileExist) {
                        if(isLanguageCN()) {
                            url = new URL(UPGRADE_SERVER_VERSION_URL_CN_STAGE);
                            urlString = UPGRADE_SERVER_VERSION_URL_CN_STAGE;
                        }else {
                            url = new URL(UPGRADE_SERVER_VERSION_URL_STAGE);
                            urlString = UPGRADE_SERVER_VERSION_URL_STAGE;
                        }
                    } else {
                        if(isLanguageCN()) {
                            url = new URL(UPGRADE_SERVER_VERSION_URL_CN);
                            urlString = UPGRADE_SERVER_VERSION_URL_CN;
                        } else {
                            url = new URL(UPGRADE_SERVER_VERSION_URL);
                            urlString = UPGRADE_SERVER_VERSION_URL;
                        }
                    }

                    // HTTPS endpoints use HttpsURLConnection, disconnected in the finally block;
                    // the plain-HTTP branch below does the same parsing with HttpURLConnection.
                    if(urlString.startsWith("https:")) {
                        conn = (HttpsURLConnection) url.openConnection();
                        try {
                        conn.setRequestMethod("GET");

                        int responseCode = conn.getResponseCode();
                        Log.i("LoginActivity", "########################responseCode:" + responseCode);
                        if(responseCode == 200) {
                            InputStream in = conn.getInputStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                            StringBuilder builder = new StringBuilder();
                            String line;
                            try {
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }
                            } finally {
                                reader.close();
                            }

                            String serverVersion = builder.toString();
                            if(serverVersion != null && serverVersion.length() > 0) {
                                Log.i("LoginActivity", "server version:" + serverVersion);
                                // The user-facing message shows the full version string; only the
                                // part after the last dot is compared.
                                String msg = getResources().getString(R.string.new_version_available, serverVersion);

                                // With no dot, lastIndexOf returns -1 and the whole body is parsed
                                // as the number.
                                int dotPos = serverVersion.lastIndexOf(".");
                                String serverVersionCodeString = serverVersion.substring(dotPos + 1);
                                int serverVersionCode = Integer.parseInt(serverVersionCodeString);
                                Log.i("LoginActivity", "serverVersionCode:" + serverVersionCode);

                                try {
                                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                                    int versionCode = info.versionCode;
                                    Log.i("LoginActivity", "versionCode:" + versionCode);
                                    if(versionCode < serverVersionCode) {
                                        Message m = new Message();
                                        m.what = 1024;
                                        m.obj = msg;
                                        mHandler.sendMessage(m);
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        } finally {
                            conn.disconnect();
                        }
                    } else if(urlString.startsWith("http:")) {
                        Log.i("LoginActivity", "checkServerVersion 1");
                        HttpURLConnection conn1 = (HttpURLConnection) url.openConnection();
                        Log.i("LoginActivity", "checkServerVersion 2");
                        conn1.setRequestMethod("GET");
                        Log.i("LoginActivity", "checkServerVersion 3");

                        int responseCode = conn1.getResponseCode();
                        Log.i("LoginActivity", "checkServerVersion 4");
                        Log.i("LoginActivity", "########################responseCode:" + responseCode);
                        if(responseCode == 200) {
                            InputStream in = conn1.getInputStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                            StringBuilder builder = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }
                            reader.close();

                            String serverVersion = builder.toString();
                            if(serverVersion != null && serverVersion.length() > 0) {
                                Log.i("LoginActivity", "server version:" + serverVersion);
                                String msg = getResources().getString(R.string.new_version_available, serverVersion);

                                int dotPos = serverVersion.lastIndexOf(".");
                                String serverVersionCodeString = serverVersion.substring(dotPos + 1);
                                int serverVersionCode = Integer.parseInt(serverVersionCodeString);
                                Log.i("LoginActivity", "serverVersionCode:" + serverVersionCode);

                                try {
                                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                                    int versionCode = info.versionCode;
                                    Log.i("LoginActivity", "versionCode:" + versionCode);
                                    if(versionCode < serverVersionCode) {
                                        Message m = new Message();
                                        m.what = 1024;
                                        m.obj = msg;
                                        mHandler.sendMessage(m);
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.i("LoginActivity", "checkServerVersion internet can NOT work 2");
                    e.printStackTrace();
                }catch (Exception e) {
                    Log.i("LoginActivity", "checkServerVersion internet can NOT work 3");
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Unbinds any earlier connection first, since initUI runs again after rotation. Binding
     * supplies the ConnectionService reference, and startService keeps the service running after
     * the binding ends. On connect, the static reference is set and CommTask is told the
     * connection status changed.
     */
    private void initConnectionService() {
        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i("LoginActivity", "[onServiceConnected]");
                mConnectionService = ((ConnectionService.ConnectionServiceBinder) service).getService();
                m_commTask.onConncetionStatusChanged();
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        bindService(new Intent(this, ConnectionService.class), mServiceConn, Context.BIND_AUTO_CREATE);
        startService(new Intent(this, ConnectionService.class));
    }

    /**
     * Builds a reconnect popup from the last connection. The three separate preference values are
     * used when all are non-empty; otherwise the older combined string is split. Nothing happens
     * within 500 ms of a rotation.
     */
    private void showLastConnectWindow() {
        if(System.currentTimeMillis() - m_onConfigTIme < 500) {
            return;
        }

        mLastConnectionList = new ArrayList<ScanIp>();
        String ip = getLastConnectionIp();
        String room = getLastConnectionName();
        String date = getLastConnectionTime();
        Log.i("LoginActivity", "showLastConnectWindow ip:" + ip + " name:" + room + " time:" + date);
        if(ip.length() > 0 && room.length() > 0 && date.length() > 0) {
            ScanIp ip1 = new ScanIp();
            ip1.room = room;
            ip1.ip = ip;
            ip1.date = date;
            mLastConnectionList.add(ip1);
        } else {
            // Stored as "room@ip" or "room@ip@time"
            String last_connect = getLastConnection();
            Log.i("LoginActivity", "showLastConnectWindow:" + last_connect);
            if (last_connect != null && last_connect.length() > 0 && last_connect.contains("@")) {
                String[] last_connections = last_connect.split("@");
                if (last_connections != null && last_connections.length >= 2) {
                    String roomName = last_connections[0];
                    String roomIp = last_connections[1];
                    String time = "";
                    if (last_connections.length == 3) {
                        time = last_connections[2];
                    }
                    ScanIp ip1 = new ScanIp();
                    ip1.room = roomName;
                    ip1.ip = roomIp;
                    ip1.date = time;
                    mLastConnectionList.add(ip1);
                }
            }
        }

        Log.i("LoginActivity", "mLastConnectionList size:" + mLastConnectionList.size());
        if(mLastConnectionList.size() > 0) {
            LastConnectionIpAdapter adapter = new LastConnectionIpAdapter(
                    this, R.layout.ip_list_row, mLastConnectionList
            );

            View view = getLayoutInflater().inflate(R.layout.last_connection, null);
            ListView lv = (ListView) view.findViewById(R.id.last_connection_list);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Choosing the entry closes the popup, stops the QR camera and connects with
                    // its room and IP.
                    mLastConnectionWindow.dismiss();
                    mZXingScannerView.stopCamera();
                    ScanIp sip = mLastConnectionList.get(position);
                    gotoConnectionActivity(sip);
                }
            });

            // In portrait the popup takes the IP field's layout-params width; in landscape it
            // takes 60% of the screen width.
            if (m_orientation == Configuration.ORIENTATION_PORTRAIT) {
                int ipwidth = m_editIp.getLayoutParams().width;
                Log.i("LoginActivity", "ipwidth:" + ipwidth);
                mLastConnectionWindow = new PopupWindow(view, ipwidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                mLastConnectionWindow.setOutsideTouchable(true);
                // The background drawable lets outside touches dismiss the popup. Because a
                // background is set, dimBehind climbs one extra parent level.
                mLastConnectionWindow.setBackgroundDrawable(new BitmapDrawable(null, ""));
            } else {
                mLastConnectionWindow = new PopupWindow(view, (int)(screenWidth * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                mLastConnectionWindow.setOutsideTouchable(true);
                mLastConnectionWindow.setBackgroundDrawable(new BitmapDrawable(null, ""));
            }

            mLastConnectionWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    m_editIp.setHint(R.string.search_ip);
                }
            });

            // Shown one second later, and skipped if the activity paused in the meantime. In
            // landscape the x offset (screenWidth − 0.6·screenWidth)/2 centers the popup: 384 px
            // on a 1920 px wide screen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(m_isOnpause) {
                        return;
                    }
                    Log.i("LoginActivity", "orientation:" + m_orientation);
                    if (m_orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mLastConnectionWindow.showAsDropDown(m_editIp);
                        m_editIp.setHint(R.string.reconnect_session);
                        dimBehind(mLastConnectionWindow);
                    } else if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        m_view_title.post(new Runnable() {
                            public void run() {
                                mLastConnectionWindow.showAsDropDown(m_view_title, (int) ((screenWidth - screenWidth * 0.6) / 2), 0);
                                m_editIp.setHint(R.string.reconnect_session);
                                dimBehind(mLastConnectionWindow);
                            }
                        });
                    }
                }
            }, 1000);
        }
    }

	/**
	 * Null until the first bind in initConnectionService completes.
	 */
	public static ConnectionService getConnServiceInstance() {
		return mConnectionService;
	}

	/**
	 * Adds FLAG_DIM_BEHIND at 50% to the popup's window. It first finds the view that holds the
	 * window's WindowManager.LayoutParams: from API 23 the content view sits inside a decor view,
	 * and a background adds one more wrapper. Call it only after the popup is shown, when that
	 * view is attached to the window.
	 */
	public static void dimBehind(PopupWindow popupWindow) {
		View container;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			container = (View) popupWindow.getContentView().getParent();
		} else {
			container = popupWindow.getContentView();
		}
		// a popup with a background is wrapped in one more decor view
		if (popupWindow.getBackground() != null) {
			container = (View) container.getParent();
		}
		WindowManager windowManager = (WindowManager) popupWindow
				.getContentView().getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) container
				.getLayoutParams();
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.5f;
		windowManager.updateViewLayout(container, params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("LoginActivity", "0723 onActivityResult requestCode:"
				+ requestCode);
		Log.e("LoginActivity", " onActivityResult resultCode:"
				+ resultCode);
		Log.i("LoginActivity", "onActivityResult data:" + data);
		Bundle bundle = null;
		if (data != null) {
			bundle = data.getExtras();
			Log.i("LoginActivity", "onActivityResult bundle:" + bundle);
		}
		// Dispatches on the literal request codes 3 (location settings), 2 (file explorer) and 1
		// (connection screen); onResume also uses code 1 for the overlay-permission settings
		// screen.
		switch (requestCode) {
		case 3: { // GPS settings
			// Coming back from location settings with GPS still off shows the dialog again, whose
			// cancel button finishes the activity.
			boolean isGPSopen = checkGPSIsOpen();
			Log.i("LoginActivity", "GPS_REQUEST_CODE isGPSopen:"
					+ isGPSopen);
			if (!isGPSopen) {
				showGPSdialog();
			}
			break;
		}
		case 2: { // FileExplorerActivity
			Log.i("LoginActivity", "0729 FILE_EXPLORER_ACTIVITY resultCode:"
					+ resultCode);
			// RESULT_OK with a bundle means the explorer asked to reconnect. The stored room and
			// IP, empty when missing, go straight to the connection screen.
			if (resultCode == RESULT_OK) {
				Log.i("LoginActivity", "FILE_EXPLORER_ACTIVITY bundle:"
						+ bundle);
				if (bundle != null) {
					String ip = bundle.getString("reconnect_ip", "");
					String room = bundle
							.getString("reconnect_room_name", "");
					ScanIp item = new ScanIp();
					item.room = room;
					item.ip = ip;
					Log.i("LoginActivity", "FILE_EXPLORER_ACTIVITY reconnect_ip:"
							+ ip);
					gotoConnectionActivity(item);
				}
			} else {
				// Any other result restores the login screen. With the screen off, the reopen is
				// left to the next onResume; within 500 ms of a rotation it is skipped; otherwise
				// it happens now, after clearing the restart flag so onResume does not start the
				// camera again.
				showSubTitle();

				Log.i("LoginActivity", "0729 m_screen_off:" + m_screen_off);
				if (m_screen_off) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							m_need_open_login_screen = true;
						}
					}, 1000);
				} else {
					long currentTime = System.currentTimeMillis();
					if (currentTime - m_onConfigTIme < 500) {
						Log.i("LoginActivity",
								"currentTime - m_onConfigTIme < 500");
					} else {
						Log.i("LoginActivity", "0729 openLoginScreen");
						m_need_restart_qrcode = false;
						openLoginScreen();
					}
				}
			}
		}

			break;
		case 1: // ConnectionActivity
			Log.i("LoginActivity", "CONNECTION_ACTIVITY resultCode:"
					+ resultCode);
			// A RESULT_OK from the connection screen may ask for the file explorer. The group name
			// and three dialog flags are forwarded, and the stored flag makes the next onResume
			// return early.
			if (resultCode == RESULT_OK) {
				Log.i("LoginActivity", "CONNECTION_ACTIVITY bundle:"
						+ bundle);
				if (bundle != null) {
					boolean IsGotoFileExplorerActivity = bundle.getBoolean(
							"isGotoFileExplorerActivity", false);
					m_isGotoFileExplorerActivity = IsGotoFileExplorerActivity;
					String m_group_name = bundle.getString("group_name", "");
					boolean need_show_wrong_password_dialog = bundle
							.getBoolean("need_show_wrong_password_dialog",
									false);
					boolean need_show_host_exist_dialog = bundle.getBoolean(
							"need_show_host_exist_dialog", false);
					boolean need_show_password_check_unavailable_dialog = bundle
							.getBoolean("need_show_password_check_unavailable_dialog",
									false);
					Log.i("LoginActivity",
							"CONNECTION_ACTIVITY need_show_wrong_password_dialog:"
									+ need_show_wrong_password_dialog);
					Log.i("LoginActivity",
							"CONNECTION_ACTIVITY need_show_host_exist_dialog:"
									+ need_show_host_exist_dialog);
					Log.i("LoginActivity",
							"CONNECTION_ACTIVITY need_show_password_check_unavailable_dialog:"
									+ need_show_password_check_unavailable_dialog);
					Log.i("LoginActivity",
							"CONNECTION_ACTIVITY isGotoFileExplorerActivity:"
									+ m_isGotoFileExplorerActivity);
					if (m_isGotoFileExplorerActivity) {
						gotoFileExplorerActivity(false, m_group_name,
								need_show_wrong_password_dialog,
								need_show_host_exist_dialog,
								need_show_password_check_unavailable_dialog);
					}
				}
			}
			break;
		}
	}

	/**
	 * From API 29, sends the user to overlay settings while this app may not draw over others.
	 * Right after a hand-off to the file explorer, the rest is skipped once. Otherwise it reloads
	 * the user name and history, hands mHandler back to CommTask, refreshes the Wi-Fi label,
	 * restarts the camera if flagged, and starts the companion service. It then offers app
	 * settings while camera or storage is denied and no request is pending, and carries out a
	 * postponed login-screen reopen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("LoginActivity", "activity onResume m_need_restart_qrcode:"
				+ m_need_restart_qrcode + " m_isGotoFileExplorerActivity:"
				+ m_isGotoFileExplorerActivity);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (!Settings.canDrawOverlays(this)) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, 1);
			}
		}
		if (m_isGotoFileExplorerActivity) {
			m_isGotoFileExplorerActivity = false;
			return;
		}
		m_isOnpause = false;
		m_username = getUserName();
		getHistoryList();
		m_commTask.setHandler(mHandler);
		updateWiFi();

		Log.i("LoginActivity", "0729 m_need_restart_qrcode:"
				+ m_need_restart_qrcode);
		if (m_need_restart_qrcode) {
			m_need_restart_qrcode = false;
			mZXingScannerView.setVisibility(View.VISIBLE);
			Log.i("LoginActivity", "startCamera 4");
			mZXingScannerView.startCamera();
		}
		connectNovoPresenterService();

		boolean has = hasPermission();
		Log.i("LoginActivity", "onresume m_is_permission_show:"
				+ m_is_permission_show + " has:" + has);
		if (!m_is_permission_show && !has) {
			Log.i("LoginActivity", "showOpenSystemAppPermissionDialog 1");
			showOpenSystemAppPermissionDialog();
		}
		Log.i("LoginActivity", "onresume m_need_open_login_screen:"
				+ m_need_open_login_screen);
		if (m_need_open_login_screen) {
			m_need_open_login_screen = false;
			openLoginScreen();
		}
		m_is_launch = true;
		setDeviceDirectoryVisibility();
	}

	/**
	 * The device-directory entry is shown only when a lookup server IP is stored.
	 */
	private void setDeviceDirectoryVisibility() {
		String lookupIp = getNovoLookupIp();
		Log.i("LoginActivity", "onresume lookupIp:" + lookupIp);
		if (lookupIp.length() == 0) {
			m_linearlayout_device_directory.setVisibility(View.GONE);
		} else {
			m_linearlayout_device_directory.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A visible camera is always released here and flagged so onResume restarts it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("LoginActivity", "activity onPause");
		m_isOnpause = true;
		Log.i("LoginActivity", "0729 mZXingScannerView.getVisibility():"
				+ mZXingScannerView.getVisibility());
		if (mZXingScannerView.getVisibility() == View.VISIBLE) {
			mZXingScannerView.stopCamera();
			m_need_restart_qrcode = true;
		}
	}

	public static LoginActivity instance() {
		return m_activity;
	}

	/**
	 * Old history string, in the form "room@ip;room@ip"; convertHistoryToDB empties it after
	 * moving the entries.
	 */
	private void saveHistoryIp(String history_ip) {
		Log.i("LoginActivity", "saveHistoryIp " + history_ip);
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		sharedPreferences.edit().putString("history_ip", history_ip).commit();
	}

	public String getHistoryIp() {
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		String history_ip = sharedPreferences.getString("history_ip", "");
		return history_ip;
	}

	/**
	 * All four getters return "" when nothing is stored, and showLastConnectWindow treats "" as
	 * missing.
	 */
	public String getLastConnection() {
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		String last_connection = sharedPreferences.getString("last_connection",
				"");
		return last_connection;
	}

	public String getLastConnectionIp() {
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		String last_connection_ip = sharedPreferences.getString(
				"last_connection_ip", "");
		return last_connection_ip;
	}

	public String getLastConnectionName() {
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		String last_connection_name = sharedPreferences.getString(
				"last_connection_name", "");
		return last_connection_name;
	}

	public String getLastConnectionTime() {
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		String last_connection_time = sharedPreferences.getString(
				"last_connection_time", "");
		return last_connection_time;
	}

	/**
	 * Proceeds only when the stored user name, read fresh from preferences, is non-empty.
	 * Fragments are removed first so none is left over the login screen on return. The result
	 * comes back under request code 2.
	 */
	private void gotoFileExplorerActivity(boolean is_from_skip,
			String group_name, boolean need_show_wrong_password_dialog,
			boolean need_show_host_exist_dialog,
			boolean need_show_password_check_unavailable_dialog) {
		m_username = getUserName();
		if (m_username != null && m_username.length() > 0) {
			removeFragment();
			Intent intent = new Intent(this, FileExplorerActivity.class);
			intent.putExtra("username", m_username);
			intent.putExtra("isFromSkip", is_from_skip);
			intent.putExtra("isFromLogin", true);
			intent.putExtra("need_show_wrong_password_dialog",
					need_show_wrong_password_dialog);
			intent.putExtra("need_show_host_exist_dialog",
					need_show_host_exist_dialog);
			intent.putExtra("need_show_password_check_unavailable_dialog",
					need_show_password_check_unavailable_dialog);
			intent.putExtra("group_name", group_name);
			startActivityForResult(intent, 2);
		}

	}

	/**
	 * Connects to a lookup-server device with its IP and device name; without a user name, a toast
	 * asks for one.
	 */
	public void gotoConnectionActivity(LookupServerXmlParser.Device device) {
		Log.i("LoginActivity",
				"gotoConnectionActivity LookupServerXmlParser.Device m_username:"
						+ m_username);
		if (m_username != null && m_username.length() > 0) {
			removeFragment();
			Intent intent = new Intent(this, ConnectionActivity.class);
			intent.putExtra("ip", device.ip);
			intent.putExtra("room_name", device.deviceName);
			intent.putExtra("username", m_username);
			startActivityForResult(intent, 1);
		} else {
			Toast.makeText(this, R.string.please_input_name, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Connects to a nearby, history or typed entry by IP and room name; without a user name, a
	 * toast asks for one.
	 */
	public void gotoConnectionActivity(ScanIp item) {
		Log.i("LoginActivity", "gotoConnectionActivity m_username:"
				+ m_username);
		if (m_username != null && m_username.length() > 0) {
			removeFragment();
			Intent intent = new Intent(this, ConnectionActivity.class);
			intent.putExtra("ip", item.ip);
			intent.putExtra("room_name", item.room);
			intent.putExtra("username", m_username);
			startActivityForResult(intent, 1);
		} else {
			Toast.makeText(this, R.string.please_input_name, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Meeting-ID path: sends only meeting_id and username, and does nothing without a user name.
	 */
	public void gotoConnectionActivity(String contents) {
		if (m_username != null && m_username.length() > 0) {
			removeFragment();
			Intent intent = new Intent(this, ConnectionActivity.class);
			intent.putExtra("username", m_username);
			intent.putExtra("meeting_id", contents);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * QR path, used by connectWithIpInfo: the first argument is sent as ip, the second as ip2
	 * (empty for single-network codes), the third as room_name, and the fourth as pin only when
	 * non-empty. Does nothing without a user name.
	 */
	public void gotoConnectionActivity(String userName, String email,
			String groupName, String hostName) {
		if (m_username != null && m_username.length() > 0) {
			removeFragment();
			Intent intent = new Intent(this, ConnectionActivity.class);
			intent.putExtra("ip", userName);
			intent.putExtra("ip2", email);
			intent.putExtra("room_name", groupName);
			intent.putExtra("username", m_username);
			if (hostName != null && hostName.length() > 0) {
				intent.putExtra("pin", hostName);
			}
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Defaults to 0; initCommTask passes it to CommTask.
	 */
	public int getSortTypeOfUserlist() {
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		return sharedPreferences.getInt("sort_type_of_userlist", 0);
	}

	/**
	 * Reuses the CommTask singleton and gives it the sort type, the handler, the application's
	 * WifiManager, the screen size and, if stored, the lookup server IP. Only then does it start
	 * the task's thread and a first scan.
	 */
	private void initCommTask() {
		if (m_commTask == null) {
			m_commTask = CommTask.getInstance();
		}
		int sortType = getSortTypeOfUserlist();
		m_commTask.setSortType(sortType);
		m_commTask.setHandler(mHandler);
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
				WIFI_SERVICE);
		m_commTask.set_wifi_mgr(wifiManager);

		m_commTask.setScreenWidthHeight(screenWidth, screenHeight);
		String lookupIp = getNovoLookupIp();
		Log.i("LoginActivity", "lookup_server_ip:" + lookupIp);
		if (lookupIp != null && lookupIp.length() > 0) {
			m_commTask.setLookupServerIp(lookupIp);
		}
		m_commTask.startThread();
		m_commTask.start_scan();
	}

	/**
	 * Empty string when no lookup server is set; openLoginScreen, setDeviceDirectoryVisibility and
	 * initCommTask all branch on that.
	 */
	private String getNovoLookupIp() {
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		return sharedPreferences.getString("novo_lookup_server_ip", "");
	}

	/**
	 * Full display size in pixels, including system bars. From API 17 it uses getRealSize; on API
	 * 14–16 it calls getRawWidth and getRawHeight by reflection, and any failure leaves 0. Below
	 * API 14 the result is (0,0).
	 */
	public static Point getRealScreenSize(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point screenSize = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(screenSize);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				screenSize.x = (Integer) mGetRawW.invoke(display);
				screenSize.y = (Integer) mGetRawH.invoke(display);
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}

		return screenSize;
	}

	private void getScreenSize() {
		// get height and width in pixel
		Point size = getRealScreenSize(this);

		// Fills screenWidth, screenHeight, densityDpi and the dp sizes. Example: 1080×2340 px at
		// density 2.75 is about 393×851 dp.
		screenWidth = size.x;
		screenHeight = size.y;
		Log.i("LoginActivity", "getScreenSize screenWidth:" + screenWidth
				+ " screenHeight:" + screenHeight);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		densityDpi = displayMetrics.densityDpi;

		// convert to dp
		m_dp_width = dpFromPx(this, screenWidth);
		m_dp_height = dpFromPx(this, screenHeight);
		Log.i("LoginActivity", "getScreenSize screenWidth " + screenWidth
				+ " screenHeight " + screenHeight);
		Log.i("LoginActivity", "getScreenSize m_dp_width " + m_dp_width
				+ " m_dp_height " + m_dp_height);
	}

	/**
	 * Pixels divided by density: 1080 px at density 3.0 is 360 dp. pxFromDp below does the
	 * reverse.
	 */
	public static float dpFromPx(final Context context, final float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static float pxFromDp(final Context context, final float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Packs the last two MAC octets into two bytes. Example: ...:AB:CD is 0xABCD = 43981; halved
	 * that is 21990 = 0x55E6, giving {0x55, 0xE6}. An empty MAC string, or one without six parts,
	 * gives {0, 0}, and so does the default "02:00:00:00:00:00".
	 */
	public byte[] getWifiMac() {
		byte[] mac_array = new byte[2];
		String mac = getMacAddr();
		Log.i("LoginActivity", "############# wifi mac address:" + mac);
		if (mac != null && mac.length() > 0) {
			String[] mac_parts = mac.split(":");
			if (mac_parts != null && mac_parts.length == 6) {
				String mac_semi = mac_parts[4] + mac_parts[5];
				Log.i("LoginActivity", "############# wifi mac hex:"
						+ mac_semi);
				int space_decimal = Integer.parseInt(mac_semi, 16);
				int mac_int = space_decimal / 2;
				short mac_short = (short) mac_int;
				Log.i("LoginActivity", "mac_short:" + mac_short);
				mac_array = convert_short_into_bytes_big_endian(mac_short);
			}
		}
		return mac_array;
	}

	/**
	 * Hardware address of the wlan0 interface as upper-case hex pairs. It returns "" when the
	 * interface has no address, and "02:00:00:00:00:00" when there is no wlan0 or any exception
	 * occurs.
	 */
	public static String getMacAddr() {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface
					.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (nif.getName().equalsIgnoreCase("wlan0")) {
					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null) {
						return "";
					}

					StringBuilder res1 = new StringBuilder();
					for (byte b : macBytes) {
						// Each byte becomes two upper-case hex digits and a colon, and the last
						// colon is removed below: bytes 0x0A, 0xBC give "0A:BC".
						res1.append(String.format("%02X:", b));
					}

					if (res1.length() > 0) {
						res1.deleteCharAt(res1.length() - 1);
					}
					return res1.toString();
				}
			}
		} catch (Exception ex) {
		}
		return "02:00:00:00:00:00";
	}

	/**
	 * The stored name is what every connection sends as username; commit writes it at once.
	 */
	private void saveUserName(String username) {
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		sharedPreferences.edit().putString("username", username).commit();
	}

	private String getUserName() {
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		return sharedPreferences.getString("username", "");
	}

	private String getAndroidID() {
		return Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * With Wi-Fi on and associated, shows the SSID and hides the off hint. With Wi-Fi on but no
	 * completed association, shows "not connected"; with Wi-Fi off, shows "off". The hint stays
	 * visible in both of those cases.
	 */
	public void updateWiFi() {
		if (isWifiOn()) {
			String ssid = getSSID();
			m_text_ssid.setText(ssid);
			Log.i("LoginActivity", "onresume ssid:" + ssid);
			if (ssid != null && ssid.length() > 0) {
				m_text_wifi_off_desc.setVisibility(View.GONE);
			} else {
				m_text_ssid.setText(getString(R.string.not_connected));
				m_text_wifi_off_desc.setVisibility(View.VISIBLE);
			}
		} else {
			m_text_ssid.setText(getString(R.string.off));
			m_text_wifi_off_desc.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Moves each "room@ip" record from the old ";"-separated string into ConnectionDB with time 0.
	 * Records without "@" are dropped.
	 */
	public void convertHistoryToDB() {
		String history_ip = getHistoryIp();
		Log.i("LoginActivity", "convertHistoryToDB historyIp:" + history_ip);
		if (history_ip != null && history_ip.length() > 0) {
			String[] history_array = history_ip.split(";");
			if (history_array != null && history_array.length > 0) {
				for (String history_record : history_array) {
					if (history_record.contains("@")) {
						Log.i("LoginActivity",
								"convertHistoryToDB history_record:"
										+ history_record);
						String[] historyRecordArray = history_record.split("@");
						Log.i("LoginActivity",
								"convertHistoryToDB historyRecordArray.length:"
										+ historyRecordArray.length);
						if (historyRecordArray != null) {
							int lastIndex = history_record.lastIndexOf("@");
							String room_name = history_record
									.substring(0, lastIndex);
							String ip = history_record
									.substring(lastIndex + 1);
							Log.i("LoginActivity",
									"convertHistoryToDB room_name:" + room_name
											+ " ip:" + ip);
							// An update when the IP already exists and an insert otherwise, so
							// running the move twice does not duplicate rows.
							if (mConnectionDB.queryIp(ip) > 0) {
								mConnectionDB.update(ip,
										room_name,
										0L);
							} else {
								mConnectionDB.insert(ip,
										room_name, 0L);
							}
						}
					}
				}
			}
		}
		// Cleared whether or not anything was moved, so the same string is never moved again.
		saveHistoryIp("");
	}

	public void deleteIp(String ip) {
		mConnectionDB.delete(ip);
	}

	/**
	 * Reopens the ConnectionDB cursor and maps columns 0, 1 and 2 to ip, room name and date,
	 * marking each entry as history. Each call builds a new list and also stores it in
	 * m_history_list.
	 */
	public ArrayList<ScanIp> getHistoryList() {
		myCursor.close();
		myCursor = mConnectionDB.select();
		myCursor.requery();
		int count = myCursor.getCount();
		Log.i("LoginActivity", "getHistoryList count:" + count);
		m_history_list = new ArrayList<ScanIp>();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				myCursor.moveToPosition(i);
				String ipTmp = myCursor.getString(0);
				String room_name = myCursor.getString(1);
				String date = myCursor.getString(2);
				ScanIp item = new ScanIp();
				item.room = room_name;
				item.ip = ipTmp;
				item.isHistory = true;
				item.date = date;
				m_history_list.add(item);
			}
		}
		return m_history_list;
	}

    @Override
    protected void onDestroy()
    {
        // Releases what onCreate and initUI set up: the camera, the three receivers, the service
        // binding and the cursor. An instance finished early in onCreate arrives here with nothing
        // registered, and the null checks and catches cover that. Fragments are removed only in
        // portrait, where they sit on the back stack.
        super.onDestroy();
        Log.i("LoginActivity", "onDestroy");

        if(mZXingScannerView != null)
        {
            mZXingScannerView.stopCamera();
            mZXingScannerView.setVisibility(View.GONE);

        }

        try
        {
            if(screenReceiver != null){
                unregisterReceiver(screenReceiver);
            }
        }
        catch (IllegalArgumentException e)
        {
            Log.e("LoginActivity","unregisterReceiver(screenReceiver) IllegalArgumentException e");
        }

        try
        {
            if(wifiReceiver != null){
                unregisterReceiver(wifiReceiver);
            }
        }
        catch (IllegalArgumentException e)
        {
            Log.e("LoginActivity","unregisterReceiver(wifiReceiver) IllegalArgumentException e");
        }

        try
        {
            if(stopNovoConnectAppReceiver != null){
                unregisterReceiver(stopNovoConnectAppReceiver);
            }
        }
        catch (IllegalArgumentException e)
        {
            Log.e("LoginActivity","unregisterReceiver(stopNovoConnectAppReceiver) IllegalArgumentException e");
        }


        if(mServiceConn != null)
        {
            unbindService(mServiceConn);
        }

        if(myCursor != null)
        {
            myCursor.close();
        }

        if(m_orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            removeFragment();
        }


        if(mCloseApp)
        {
            System.exit(0);
        }
    }

    /**
     * Only camera and storage count here; location and audio do not affect the settings prompt in
     * onResume.
     */
    private boolean hasPermission() {
        int camera = checkCallingOrSelfPermission(Manifest.permission.CAMERA);
        int storage = checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (camera == PackageManager.PERMISSION_GRANTED) && (storage == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers request code 1 from initUI. Success needs results 0 and 1, which are camera and
        // storage in the order initUI lists them. On success the grant is saved, GPS is required
        // on API 28 and up unless the device reports the PC feature, and a visible scanner starts
        // its camera.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("LoginActivity", "onRequestPermissionsResult requestCode:" + requestCode + " grantResults.length:" + grantResults.length);
        // Cleared for any outcome, so onResume may offer the settings dialog afterwards.
        m_is_permission_show = false;
        switch (requestCode) {
            case 1:
                Log.i("LoginActivity", "onRequestPermissionsResult REQUEST_CAMERA_RESULT");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("LoginActivity", "onRequestPermissionsResult start camera");
                    Log.i("LoginActivity","startCamera 5");
                    saveAllowPermission(true);

                    PackageManager pm = getPackageManager();
                    if (!pm.hasSystemFeature(PackageManager.FEATURE_PC) && Build.VERSION.SDK_INT >= 28) {
                        boolean isGPSopen = checkGPSIsOpen();
                        Log.i("LoginActivity", "onRequestPermissionsResult isGPSopen:" + isGPSopen);
                        if (!isGPSopen) {
                            showGPSdialog();
                        }
                    }
                    if (mZXingScannerView.getVisibility() == View.VISIBLE) {
                        mZXingScannerView.startCamera();
                    }
                    checkUserName();

                } else {
                    Log.i("LoginActivity", "onRequestPermissionsResult");
                }
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                int sdk_version = Build.VERSION.SDK_INT;
                Log.i("LoginActivity", "manufacturer:" + manufacturer + " model:" + model + " sdk_version:"+sdk_version);
                // Whatever the permission outcome, one device maker's API 26+ devices get the
                // run-in-background dialog until the user opts out.
                if (manufacturer.equals("HUAWEI")) {
                    if (sdk_version >= 26) {
                        if(getRemindShowAllowRunInBackground()) {
                            showAllowRunInBackgroundDialog();
                        }
                    }
                }

                break;
        }
    }

    /**
     * Read by initUI below API 26 to stop asking again once a grant has been recorded.
     */
    private void saveAllowPermission(boolean is_allow) {
        getSharedPreferences("NovoVueApp", MODE_PRIVATE).edit().putBoolean("is_allow_permission", is_allow).commit();
    }

    public boolean getAllowPermission() {
        return getSharedPreferences("NovoVueApp", MODE_PRIVATE).getBoolean("is_allow_permission", false);
    }

    /**
     * Cannot be cancelled. Cancel finishes the activity; Setting opens location settings with
     * request code 3, and that result checks GPS again.
     */
    private void showGPSdialog() {
        new AlertDialog.Builder(this)
                .setTitle("Remind")
                .setMessage("Please enable GPS to get WiFi SSID")
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 3);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Both buttons store "remind again" as the opposite of the checkbox. Settings opens one of two
     * system-manager screens by explicit component, chosen by API 28.
     */
    private void showAllowRunInBackgroundDialog() {
        final Dialog allow_run_in_background_dialog = new Dialog(this, R.style.share_note_style);
        allow_run_in_background_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        allow_run_in_background_dialog.setContentView(R.layout.allow_run_in_background_dialog);
        allow_run_in_background_dialog.show();

        final TextView run_in_background = (TextView) allow_run_in_background_dialog.findViewById(R.id.text_run_in_background);
        if (Build.VERSION.SDK_INT >= 28) {
            run_in_background.setText(getResources().getString(R.string.allow_run_in_background2));
        }
        final TextView setting = (TextView) allow_run_in_background_dialog.findViewById(R.id.text_setting);
        final TextView skip = (TextView) allow_run_in_background_dialog.findViewById(R.id.text_skip);
        final CheckBox checkBox_remind = (CheckBox) allow_run_in_background_dialog.findViewById(R.id.checkBox_remind);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allow_run_in_background_dialog.dismiss();
                setRemindShowAllowRunInBackground(!checkBox_remind.isChecked());
            }
        });
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allow_run_in_background_dialog.dismiss();
                setRemindShowAllowRunInBackground(!checkBox_remind.isChecked());
                if (Build.VERSION.SDK_INT >= 28) {
                    Intent intent = new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
                    startActivity(intent);
                }
            }
        });
    }

    private void setRemindShowAllowRunInBackground(boolean is_remind) {
        Log.i("LoginActivity", "setRemindShowAllowRunInBackground "+is_remind);
        getSharedPreferences("NovoVueApp", MODE_PRIVATE).edit().putBoolean("remind_run_in_background", is_remind).commit();
    }

    private boolean getRemindShowAllowRunInBackground()
    {
        Log.i("LoginActivity", "getRemindShowAllowRunInBackground");
        return getSharedPreferences("NovoVueApp", MODE_PRIVATE).getBoolean("remind_run_in_background", true);
    }

    /**
     * True for the LARGE and XLARGE size buckets, since those size constants are ordered.
     */
    public static boolean isTablet(Context context)
    {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    /**
     * Only reports whether the Wi-Fi radio is on, not whether a network is joined.
     */
    public boolean isWifiOn() {
        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifi.isWifiEnabled())
            return true;
        else
            return false;
    }

    /**
     * Returns "" unless the supplicant has finished associating; otherwise the SSID as WifiInfo
     * reports it.
     */
    public String getSSID() {
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            return wifiInfo.getSSID();
        }
        return "";
    }

    @Override
    public void handleResult(Result result) {
        // ZXing callback for a decoded code. It shows the text and re-arms the preview for another
        // scan, then tries to connect; handleDecodeData stops the camera again when it connects.
        Toast.makeText(this, result.getText(), Toast.LENGTH_SHORT).show();
        mZXingScannerView.resumeCameraPreview(this);
        handleDecodeData(result.getText());
    }

    public void handleDecodeData(String decodedData)
    {

        // Only URLs starting with http that name Projection.htm are used; other codes are ignored
        // after the toast.
        if(decodedData.startsWith("http") && decodedData.contains("Projection.htm"))
        {
            IpInfo ipInfo;
            try
            {
                // A badly formed parameter list shows up as IndexOutOfBoundsException from
                // fillConnectionInfo and stops the attempt.
                ipInfo = fillConnectionInfo(decodedData);
            }
            catch (IndexOutOfBoundsException e)
            {
                Log.e("LoginActivity","handleDecodeData unexpected format: " + e.getMessage());
                return;
            }
            mIpInfo = ipInfo;
            // Without a user name the parsed data stays in mIpInfo, but no connection starts.
            if(m_username != null && m_username.length()>0) {
                mZXingScannerView.setVisibility(View.GONE);
                mZXingScannerView.stopCamera();
                connectWithIpInfo(mIpInfo, true);
            }
        }
    }


    private void connectWithIpInfo(IpInfo ipInfo, boolean need_restart_qrcode)
    {
        Log.i("LoginActivity","ipInfo.lan_ip:"+ipInfo.lan_ip);
        Log.i("LoginActivity","ipInfo.usb_ip:"+ipInfo.usb_ip);
        Log.i("LoginActivity","ipInfo.wifi_ip:"+ipInfo.wifi_ip);
        if((!ipInfo.wifi_ip.equals("0.0.0.0") && (ipInfo.lan_ip.equals("0.0.0.0")) && ipInfo.usb_ip.equals("0.0.0.0")) ||
                (!ipInfo.lan_ip.equals("0.0.0.0") && (ipInfo.wifi_ip.equals("0.0.0.0")) && ipInfo.usb_ip.equals("0.0.0.0")) ||
                (!ipInfo.usb_ip.equals("0.0.0.0") && (ipInfo.wifi_ip.equals("0.0.0.0")) && ipInfo.lan_ip.equals("0.0.0.0")) ||
                (ipInfo.wifi_ip.length()>0 && ipInfo.lan_ip.length()==0 && ipInfo.usb_ip.length()==0) ||
                (ipInfo.lan_ip.length()>0 && ipInfo.wifi_ip.length()==0 && ipInfo.usb_ip.length()==0) ||
                (ipInfo.usb_ip.length()>0 && ipInfo.wifi_ip.length()==0 && ipInfo.lan_ip.length()==0))
        {
            Log.i("LoginActivity","handleDecodeData only one network");
            if(ipInfo.wifi_ip.length()>0 && !ipInfo.wifi_ip.equals("0.0.0.0"))
            {
                m_need_restart_qrcode = need_restart_qrcode;
                mZXingScannerView.stopCamera();
                mZXingScannerView.setVisibility(View.GONE);
                gotoConnectionActivity(ipInfo.wifi_ip, "", ipInfo.room, ipInfo.pin);
            }
            else if(ipInfo.usb_ip.length()>0 && !ipInfo.usb_ip.equals("0.0.0.0"))
            {
                m_need_restart_qrcode = need_restart_qrcode;
                mZXingScannerView.stopCamera();
                mZXingScannerView.setVisibility(View.GONE);
                gotoConnectionActivity(ipInfo.usb_ip, "", ipInfo.room, ipInfo.pin);
            }
            else if(ipInfo.lan_ip.length()>0 && !ipInfo.lan_ip.equals("0.0.0.0"))
            {
                m_need_restart_qrcode = need_restart_qrcode;
                mZXingScannerView.stopCamera();
                mZXingScannerView.setVisibility(View.GONE);
                gotoConnectionActivity(ipInfo.lan_ip, "", ipInfo.room, ipInfo.pin);
            }
        }
        else
        {
            Log.i("LoginActivity","handleDecodeData two network");
            Log.i("LoginActivity","mIpInfo.lan_ip:"+ipInfo.lan_ip);
            Log.i("LoginActivity","mIpInfo.usb_ip:"+ipInfo.usb_ip);
            Log.i("LoginActivity","mIpInfo.wifi_ip:"+ipInfo.wifi_ip);
            // 2 network
            if(ipInfo.usb_ip != null && ipInfo.usb_ip.length()>0 && !ipInfo.usb_ip.equals("0.0.0.0") &&
                    ipInfo.wifi_ip != null && ipInfo.wifi_ip.length()>0 && !ipInfo.wifi_ip.equals("0.0.0.0"))
            {
                Log.i("LoginActivity","handleDecodeData two network if 1");
                m_need_restart_qrcode = need_restart_qrcode;
                mZXingScannerView.stopCamera();
                mZXingScannerView.setVisibility(View.GONE);
                gotoConnectionActivity(ipInfo.usb_ip, ipInfo.wifi_ip, ipInfo.room, ipInfo.pin);
            }
            else if(ipInfo.lan_ip != null && ipInfo.lan_ip.length()>0 && !ipInfo.lan_ip.equals("0.0.0.0") &&
                    ipInfo.wifi_ip != null && ipInfo.wifi_ip.length()>0 && !ipInfo.wifi_ip.equals("0.0.0.0"))
            {

                Log.i("LoginActivity","handleDecodeData two network if 2");
                m_need_restart_qrcode = need_restart_qrcode;
                mZXingScannerView.stopCamera();
                mZXingScannerView.setVisibility(View.GONE);
                gotoConnectionActivity(ipInfo.lan_ip, ipInfo.wifi_ip, ipInfo.room, ipInfo.pin);
            }
        }
    }
    public IpInfo fillConnectionInfo(String remote)
    {
        Log.i("LoginActivity","decodedData:"+remote);
        String[] con_info = remote.split(";");
        IpInfo ipInfo = new IpInfo();
        // remote as http
        if(remote.startsWith("http://"))
        {
            int start = remote.indexOf("?");
            if(start > 0) {
                String parameterString = remote.substring(start+1);
                Log.i("LoginActivity","parameterString:"+parameterString);
                String[] con_info_parameters = parameterString.split("&");
                if (parameterString.contains("WiFi_IP") && parameterString.contains("LAN_IP") && parameterString.contains("USB_IP"))
                {
                    Log.i("LoginActivity","fillConnectionInfo if 1");
                    // substring(n) cuts off a key plus "=" of n characters: 5 for SSID=, 8 for
                    // WiFi_IP=, 7 for LAN_IP= and USB_IP=, 4 for PIN=.
                    String SSID = con_info_parameters[0].substring(5); // SSID
                    String IP = con_info_parameters[1].substring(8); // wifi_ip
                    String LAN_IP = con_info_parameters[2].substring(7); // lan ip
                    String USB_IP = con_info_parameters[3].substring(7);  // usb ip
                    String PIN = con_info_parameters[4].substring(4); // pin
                    ipInfo.wifi_ip = IP;
                    ipInfo.lan_ip = LAN_IP;
                    ipInfo.usb_ip = USB_IP;
                    ipInfo.pin = PIN;
                    Log.i("LoginActivity","fillConnectionInfo if 1 SSID:"+SSID+" wifi_ip:"+IP+" lan_ip:"+LAN_IP+" usb_ip:"+USB_IP+" pin:"+PIN);
                }
                else if(parameterString.contains("WiFi_IP") && !parameterString.contains("LAN_IP") && parameterString.contains("USB_IP"))
                {
                    Log.i("LoginActivity","fillConnectionInfo if 2 con_info length:"+con_info_parameters.length);
                    String SSID = con_info_parameters[0].substring(5); // SSID
                    String IP = con_info_parameters[1].substring(8); // wifi_ip
                    String USB_IP = con_info_parameters[2].substring(7);  // usb ip
                    String PIN = con_info_parameters[3].substring(4); // pin
                    String ROOM_NAME = "";
                    if (parameterString.contains("ROOM_NAME")) {
                        // Index 5 skips index 4, so one parameter sits between PIN and ROOM_NAME=,
                        // whose key plus "=" is 10 characters.
                        ROOM_NAME = con_info_parameters[5].substring(10); // room_name
                        Log.i("LoginActivity","fillConnectionInfo if 2 room_name:"+ROOM_NAME);
                        ipInfo.room = ROOM_NAME;
                    }
                    ipInfo.wifi_ip = IP;
                    ipInfo.usb_ip = USB_IP;
                    ipInfo.pin = PIN;
                    Log.i("LoginActivity","fillConnectionInfo if 2 SSID:"+SSID+" wifi_ip:"+IP+" usb_ip:"+USB_IP+" pin:"+PIN);
                }
                else if(parameterString.contains("WiFi_IP") && parameterString.contains("LAN_IP") && !parameterString.contains("USB_IP"))
                {
                    Log.i("LoginActivity","fillConnectionInfo if 3");
                    String SSID = con_info_parameters[0].substring(5); // SSID
                    String IP = con_info_parameters[1].substring(8); // wifi_ip
                    String LAN_IP = con_info_parameters[2].substring(7); // lan ip
                    String PIN = con_info_parameters[3].substring(4); // pin
                    ipInfo.wifi_ip = IP;
                    ipInfo.lan_ip = LAN_IP;
                    ipInfo.pin = PIN;
                    Log.i("LoginActivity","fillConnectionInfo if 3 SSID:"+SSID+" IP:"+IP+" pin:"+PIN+" lan_ip:"+LAN_IP);
                }
                else if(parameterString.contains("WiFi_IP") && !parameterString.contains("LAN_IP") && !parameterString.contains("USB_IP"))
                {
                    Log.i("LoginActivity","fillConnectionInfo if 4");
                    String SSID = con_info_parameters[0].substring(5); // SSID
                    String IP;
                    // The second parameter may use either the WiFi_IP= key (8 characters) or the
                    // shorter IP= key (3).
                    if(con_info_parameters[1].contains("WiFi")) {
                        IP = con_info_parameters[1].substring(8); // wifi_ip
                    }
                    else
                    {
                        IP = con_info_parameters[1].substring(3); // wifi_ip
                    }

                    String PIN = con_info_parameters[2].substring(4); // pin
                    if(parameterString.contains("ROOM_NAME"))
                    {
                        // As in branch 2, one parameter after PIN (index 3) is skipped before the
                        // room name at index 4.
                        String ROOM_NAME = con_info_parameters[4].substring(10); // room_name
                        Log.i("LoginActivity","fillConnectionInfo if 4 room_name:"+ROOM_NAME);
                        ipInfo.room = ROOM_NAME;
                    }
                    ipInfo.lan_ip = "0.0.0.0";
                    ipInfo.wifi_ip = IP;
                    ipInfo.pin = PIN;
                    Log.i("LoginActivity", "SSID:" + SSID + " IP:" + IP + " pin:" + PIN);

                }
                else if(!parameterString.contains("WiFi_IP") && parameterString.contains("LAN_IP") && !parameterString.contains("USB_IP"))
                {
                    Log.i("LoginActivity","fillConnectionInfo if 5");
                    String LAN_IP = con_info_parameters[0].substring(7); // lan_ip
                    String PIN = con_info_parameters[1].substring(4); // pin
                    ipInfo.lan_ip = LAN_IP;
                    ipInfo.wifi_ip = "0.0.0.0";
                    ipInfo.pin = PIN;
                }
                else if(!parameterString.contains("WiFi_IP") && !parameterString.contains("LAN_IP") && parameterString.contains("USB_IP"))
                {
                    Log.i("LoginActivity","fillConnectionInfo if 6");
                    String USB_IP = con_info_parameters[0].substring(7); // usb_ip
                    String PIN = con_info_parameters[1].substring(4); // pin
                    ipInfo.usb_ip = USB_IP;
                    ipInfo.wifi_ip = "0.0.0.0";
                    ipInfo.pin = PIN;
                }
                else if(!parameterString.contains("WiFi_IP") && parameterString.contains("LAN_IP") && parameterString.contains("USB_IP"))
                {
                    Log.i("LoginActivity","fillConnectionInfo if 7");
                    String LAN_IP = con_info_parameters[0].substring(7); // lan_ip
                    String USB_IP = con_info_parameters[1].substring(7); // usb_ip
                    String PIN = con_info_parameters[2].substring(4); // pin
                    ipInfo.lan_ip = LAN_IP;
                    ipInfo.usb_ip = USB_IP;
                    ipInfo.pin = PIN;
                }
            }
        }
        // remote as IP without version suffix
        else if(!con_info[con_info.length - 1].contains("v1.") && !con_info[con_info.length - 1].contains("v2.")) {
            String SSID = con_info[0].substring(5); // SSID
            String IP;
            if(con_info[1].contains("WiFi")) {
                IP = con_info[1].substring(8); // wifi ip
            }
            else
            {
                IP = con_info[1].substring(3); // IP
            }
            String PIN = con_info[2].substring(4); // pin
            ipInfo.wifi_ip = IP;
            ipInfo.lan_ip = "0.0.0.0";
            ipInfo.pin = PIN;
            Log.i("LoginActivity", "SSID:" + SSID + " IP:" + IP + " pin:" + PIN);
        }
        // remote as IP with version suffix
        else {
            // With a version marker: three parts are LAN, PIN and version; four are SSID, address,
            // PIN and version; five are SSID, WiFi, LAN, PIN and version. Any other count leaves
            // ipInfo unfilled.
            if (con_info != null && con_info.length == 3) {
                String LAN_IP = con_info[0].substring(7); // lan ip
                String PIN = con_info[1].substring(4); // pin
                ipInfo.lan_ip = LAN_IP;
                ipInfo.wifi_ip = "0.0.0.0";
                ipInfo.pin = PIN;
            }
            if (con_info != null && con_info.length == 4) {
                String SSID = con_info[0].substring(5); // SSID
                String IP;
                if(con_info[1].contains("WiFi")) {
                    IP = con_info[1].substring(8); // wifi ip
                }
                else
                {
                    IP = con_info[1].substring(3); // IP
                }
                String PIN = con_info[2].substring(4); // pin
                ipInfo.lan_ip = "0.0.0.0";
                ipInfo.wifi_ip = IP;
                ipInfo.pin = PIN;
                Log.i("LoginActivity", "SSID:" + SSID + " IP:" + IP + " pin:" + PIN);
            } else if (con_info != null && con_info.length == 5) {

                String SSID = con_info[0].substring(5); // SSID
                String IP = con_info[1].substring(8); // wifi_ip
                String LAN_IP = con_info[2].substring(7);  // lan_ip
                String PIN = con_info[3].substring(4); // pin

                ipInfo.wifi_ip = IP;
                ipInfo.lan_ip = LAN_IP;
                ipInfo.pin = PIN;
                Log.i("LoginActivity","SSID:"+SSID+" IP:"+IP+" pin:"+PIN);
            }


        }
        return ipInfo;
    }
	public void setHistoryList(ArrayList<ScanIp> history_list) {
		// ArrayList.clone copies only the list, so later changes to the caller's list do not reach
		// this one, but the ScanIp objects are shared.
		m_history_list = (ArrayList<ScanIp>)history_list.clone();
	}

	/**
	 * Starts the camera and shows the scanner view.
	 */
	public void startQrcode(){
		Log.i("LoginActivity", "startQrcode");
		Log.i("LoginActivity", "startCamera 6");
		mZXingScannerView.startCamera();
		mZXingScannerView.setVisibility(View.VISIBLE);
		
	}
	
    /**
     * The subtitle is shown only in landscape; portrait layouts show the divider instead.
     */
    public void showSubTitle(){
        if(m_orientation == Configuration.ORIENTATION_LANDSCAPE) m_text_sub_title.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the rows that onItemClick indexes into, so callers should pass the list the adapter
     * is showing.
     */
    public void setFilterIp(ArrayList<ScanIp> filter_ip_list) {
    	mFilterIp = filter_ip_list;
    }
    
    public void focusPreviousMeetindIdField(int id){
    	// Given the id of field 2–6, moves focus one field back after 100 ms; any other id,
    	// including field 1's, does nothing.
    	if(id == m_meeting_id_6.getId()){
    		Log.i("LoginActivity", "focus to 5:"+m_meeting_id_5.getText().toString());
    		
    		new Handler().postDelayed(new Runnable() { 
                @Override
                public void run() { 
                	m_meeting_id_5.requestFocus();
                } 
            }, 100);  
    	}
    	else if(id == m_meeting_id_5.getId()){
    		Log.i("LoginActivity", "focus to 4");
    		new Handler().postDelayed(new Runnable() { 
                @Override
                public void run() { 
                	m_meeting_id_4.requestFocus();
                } 
            }, 100);  
    	}
    	else if(id == m_meeting_id_4.getId()){
    		Log.i("LoginActivity", "focus to 3");
    		new Handler().postDelayed(new Runnable() { 
                @Override
                public void run() { 
                	m_meeting_id_3.requestFocus();
                } 
            }, 100);  
    	}
    	else if(id == m_meeting_id_3.getId()){
    		Log.i("LoginActivity", "focus to 2");
    		new Handler().postDelayed(new Runnable() { 
                @Override
                public void run() { 
                	m_meeting_id_2.requestFocus();
                } 
            }, 100);  
    	}
    	else if(id == m_meeting_id_2.getId()){
    		Log.i("LoginActivity", "focus to 1");
    		new Handler().postDelayed(new Runnable() { 
                @Override
                public void run() { 
                	m_meeting_id_1.requestFocus();
                } 
            }, 100);  
    	}
    }


    /**
     * Hides the history delete icon, as after clearing history; showHistoryIcon shows it again.
     */
    public void hideHistoryIcon(){
        m_img_delete_hostory.setVisibility(View.GONE);
    }

    public void showHistoryIcon(){
        m_img_delete_hostory.setVisibility(View.VISIBLE);
    }
	
	public String getWifiIpAddress() {
		

		try {
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();) {
				NetworkInterface nif = (NetworkInterface) en.nextElement();
				{
					if (nif.getName().contains("wlan")) {
						for (Enumeration enumIpAddr = nif.getInetAddresses(); enumIpAddr.hasMoreElements();) {
							InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
							byte[] addr = inetAddress.getAddress();
							if (!inetAddress.isLoopbackAddress() &&
									addr.length == 4) {
								return inetAddress.getHostAddress();
							}
						}
					}

				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		
		return "0.0.0.0";

	}
	
	/**
	 * Replaces any earlier WifiReceiver. NETWORK_STATE_CHANGED_ACTION is a sticky broadcast, so
	 * the receiver also runs once right after registering.
	 */
	private void detectWifi(){
    	try {
			if(wifiReceiver != null){
				unregisterReceiver(wifiReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	wifiReceiver = new WifiReceiver();
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

    	registerReceiver(wifiReceiver, intentFilter);
	}
	
	/**
	 * Built once in onCreate, before the layout. OK opens this package's app-details settings
	 * page, where permissions can be granted.
	 */
	public void initOpenSystemAppPermissionDialog(){
		
		m_open_system_app_permission_dialog = new Dialog(LoginActivity.this,
				R.style.share_note_style);
		m_open_system_app_permission_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_open_system_app_permission_dialog.setContentView(R.layout.remind_permission);
		
		TextView ok = (TextView)m_open_system_app_permission_dialog.findViewById(R.id.text_ok);
		
		ok.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				m_open_system_app_permission_dialog.dismiss();
				Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
				intent.setData( Uri.parse( "package:com.obnebex.novovueapp" ));
				startActivity( intent );
			}
		});
		
	}
	
	public void showOpenSystemAppPermissionDialog(){
		// Shown only when not already on screen, so repeated onResume calls do not stack it.
		if(m_open_system_app_permission_dialog != null && !m_open_system_app_permission_dialog.isShowing())
			m_open_system_app_permission_dialog.show();
	}
	/**
	 * The checkbox saves the never-remind flag right away on each change. The store button tries
	 * the market: scheme and falls back to the web store page when no app can handle it.
	 */
	private void initNewVersionOnServerDialog(){
		new_version_on_server_dialog = new Dialog(LoginActivity.this,
				R.style.share_note_style);
		new_version_on_server_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		new_version_on_server_dialog.setContentView(R.layout.new_version_on_server_dialog);
		
		m_checkBox_never_remind_software_update = (CheckBox)new_version_on_server_dialog.findViewById(R.id.checkBox_remind);
		m_checkBox_never_remind_software_update.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.i("LoginActivity", "remind update isChecked:"+isChecked);
				
				saveNeverRemindNewversion(isChecked);
			}
		});
		
		new_version_available_text = (TextView)new_version_on_server_dialog.findViewById(R.id.new_version_available_text);
		
		TextView goto_store = (TextView)new_version_on_server_dialog.findViewById(R.id.goto_store);
		
		TextView close_new_version_on_server = (TextView)new_version_on_server_dialog.findViewById(R.id.close_new_version_on_server);
		
		close_new_version_on_server.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				new_version_on_server_dialog.dismiss();
			}
		});
		
		goto_store.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				new_version_on_server_dialog.dismiss();
				final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
			    try {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			    } catch (ActivityNotFoundException anfe) {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
			    }
			}
		});
		
	}
	
	/**
	 * Stored under never_remind_new_version; checked before the version request and again when
	 * message 1024 arrives.
	 */
	public void saveNeverRemindNewversion(boolean yes){
		SharedPreferences sp = getSharedPreferences("NovoVueApp", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("never_remind_new_version", yes);
		ed.commit();
	}
	
	public boolean getNeverRemindNewVersion() {
		SharedPreferences sp = getSharedPreferences("NovoVueApp", Context.MODE_PRIVATE);
		return sp.getBoolean("never_remind_new_version", false); // false : default
	}
	
	/**
	 * Created once and then reused; each show restarts the connecting animation. It cannot be
	 * cancelled, so only hideLoadingDialog, called on messages 1028 and 1038, closes it.
	 */
	private void showLoadingDialog(){
		if(m_loading_dialog == null){
			m_loading_dialog = new Dialog(LoginActivity.this,
					R.style.share_note_style);
			m_loading_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_loading_dialog.setContentView(R.layout.waiting_progress);
			m_loading_dialog.setCancelable(false);
		}
		
		m_loading_dialog.show();
		
		ImageView img_wait_progress = (ImageView) m_loading_dialog.findViewById(R.id.img_wait_progress);
		TextView wait_text = (TextView) m_loading_dialog.findViewById(R.id.text_wait);
		wait_text.setText(getResources().getString(R.string.loading));
		img_wait_progress.setImageResource(R.anim.connecting_anim);
		
		// Get the image drawable, which has been compiled to an AnimationDrawable object.
		AnimationDrawable anim = (AnimationDrawable) img_wait_progress.getDrawable();
		anim.start();
		
	}
	
	private void hideLoadingDialog(){
		if(m_loading_dialog != null && m_loading_dialog.isShowing()){
			m_loading_dialog.dismiss();
		}
	}

	/**
	 * Copies each device's IP and name into a new ScanIp; null or empty input gives an empty list.
	 */
	private ArrayList<ScanIp> convertLookupToScanip(List<LookupServerXmlParser.Device> device_list) {
		ArrayList<ScanIp> list = new ArrayList<ScanIp>();

		if(device_list == null||device_list.size()<=0)
			return list;

		for(int i=0; i<device_list.size(); i++){
			ScanIp s = new ScanIp();
			s.ip = device_list.get(i).ip;
			s.room = device_list.get(i).deviceName;
			list.add(s);
		}

		return list;
	}
	/**
	 * Rebuilds m_all_list with nearby entries first, then history, setting isHistory on the shared
	 * ScanIp objects themselves. On ConcurrentModificationException the error is logged and the
	 * partly built list is returned.
	 */
	public ArrayList<ScanIp> getAllList() {
		synchronized(nearby_sync_obj){

			m_all_list = new ArrayList<>();
			try{
		
				if (m_nearby_list != null) {
					for (ScanIp ip : m_nearby_list) {
						ip.isHistory = false;
						m_all_list.add(ip);
					}
				}
		
				if (m_history_list != null) {
					for (ScanIp ip : m_history_list) {
						ip.isHistory = true;
						m_all_list.add(ip);
					}
				}
			}catch(ConcurrentModificationException e){
				Log.e("LoginActivity", "getAllList ConcurrentModificationException");
				e.printStackTrace();
			}

			return m_all_list;
		}
	}
	
	/**
	 * Reacts to Wi-Fi state broadcasts and always refreshes the SSID label. With no SSID or no
	 * IPv4 address on a wlan interface, it empties the nearby list. Otherwise it recomputes the
	 * MAC bytes, saves the SSID, gives CommTask the current WifiManager, clears the list, rescans,
	 * and finally asks CommTask to rescan.
	 */
	public class WifiReceiver extends BroadcastReceiver {

        private WifiManager m_wifiMgr;
        private SharedPreferences settings;

        /**
         * Set only for a usable network and cleared at the end of the same onReceive, so each
         * broadcast decides on its own.
         */
        private boolean bChangeWifi;

        @Override
        public void onReceive(Context context, Intent intent) {
            m_wifiMgr = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);

            // 当前网络的SSID
            String ssid = m_wifiMgr.getConnectionInfo().getSSID();
            System.out.println("wifi receiver current ssid:" + ssid);

            // restore previous ssid
            settings = context.getSharedPreferences("NovoVueApp", Activity.MODE_PRIVATE);
            String previous_ssid = settings.getString("ssid", "");
            System.out.println("wifi receiver previous_ssid:" + previous_ssid);
            System.out.println("bChangeWifi:" + bChangeWifi);
            
			System.out.println("novo");

			String ip_string = getWifiIpAddress();
			
			updateWiFi(); 

			// 如果ssid都不可用的话，那ip地址，mac地址，设备名称等都可以不用继续取得了
			if (ssid == null || ssid.length() <= 0
					|| ip_string.equals("0.0.0.0")) 
			{
				cleanNearByList();
				
			} else {
				
				m_wifi_mac_byte_array  = getWifiMac();

				Log.e("LoginActivity", "wifi receiver ip_string:" + ip_string);

				bChangeWifi = true;
				
				saveSSID(m_wifiMgr);

				// send new wifi mgr
				m_commTask.set_wifi_mgr(m_wifiMgr);
				
				cleanNearByList();
				scanNearByDevices();

			}

			if (bChangeWifi) {
				Log.e("LoginActivity", "save new wifi");
				// 先多传一次Wifi Manager
				m_commTask.set_wifi_mgr(m_wifiMgr);
				// 再执行Rescan的动作
				m_commTask.rescan();

				bChangeWifi = false;
			}

        }

        /**
         * Saves the current SSID under the ssid key. It relies on settings having been set earlier
         * in onReceive; a null manager is replaced by the application's.
         */
        private void saveSSID(WifiManager mgr) {
            if (mgr == null) {
                mgr = (WifiManager) getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
            }

            String wifi = "";

            SharedPreferences.Editor ed = settings.edit();
            wifi = mgr.getConnectionInfo().getSSID();
            ed.putString("ssid", wifi);
            ed.commit();
            System.out.println("save ssid:"+mgr.getConnectionInfo().getSSID());
        }
		
	}
	
	/**
	 * Reads a byte as unsigned: (byte)0xE6, which is -26, gives 230.
	 */
	public int unsignedByteToInt(byte b) {
	    return (int) b & 0xFF;
	}
	
	/**
	 * Tells other parts of the app that the screen went off, with the string extra "true".
	 */
	private void broadcastScreenOff(){
		Intent i= new Intent();
		i.setAction("com.obnebex.novovueapp.broadcast_screen_off");
		i.putExtra("is_screen_off","true");
        sendBroadcast(i);
	}
	
	/**
	 * Screen on and off broadcasts reach only receivers registered at runtime, hence the
	 * registration here. Any earlier receiver is unregistered first, so repeated initUI runs keep
	 * one.
	 */
	private void detectScreenOnOff() {
		try {
			if (screenReceiver != null) {
				unregisterReceiver(screenReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		screenReceiver = new ScreenReceiver();
		
		registerReceiver(screenReceiver, filter);
		
	}

	   /**
	    * Big-endian, high byte first: 0x55E6 gives {0x55, 0xE6}, and -2 gives {0xFF, 0xFE}.
	    */
	   static public byte [] convert_short_into_bytes_big_endian(short n)
	   {
	      byte [] b = new byte[2];
	      b[1] = (byte) (n & 0xff);
	      b[0] = (byte) ((n >> 8) & 0xff);
	      
	      return b;
	   }
}
