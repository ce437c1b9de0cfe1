package com.obnebex.novovueapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import com.obnebex.novovueapp.adapter.CustomAutoCompleteView;
import com.obnebex.novovueapp.adapter.IpAdapter;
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
import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Login screen; also receives decoded codes from the ZXing scanner view through the ResultHandler
 * callback.
 */
public class LoginActivity extends Activity implements ZXingScannerView.ResultHandler
{

	/**
	 * Keeps m_screen_off in step with the display state. The flag is set before
	 * broadcastScreenOff() runs, so anything reading it during that call already sees true.
	 */
	public class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only screen-off and screen-on are acted on; any other action is ignored.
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

	public static final String BROADCAST_STOP_NOVOCONNECT_APP = "com.obnebex.novovueapp.stop_novoconnect_app";
	public static final String BROADCAST_SCREEN_OFF = "com.obnebex.novovueapp.broadcast_screen_off";
	private static final String BROADCAST_STOP_NOVOPRESENTER = "com.obnebex.novopresenter.stop_novopresenter";
	private static final int CONNECTION_ACTIVITY = 1;
	private static final int FILE_EXPLORER_ACTIVITY = 2;
	private static final int GPS_REQUEST_CODE = 3;
	private int m_previous_screen;
	public static boolean bTablet;
	public static int densityDpi;
	public static int screenWidth;
	public static int screenHeight;
	public static byte[] m_wifi_mac_byte_array = new byte[2];

	public static final String SHAREPREFERENCE_IS_DOWNLOADING = "is_downloading";
	public static final String SHAREPREFERENCE_NOVO_LOOKUP_SERVER_IP = "novo_lookup_server_ip";

	public ArrayList<ScanIp> m_nearby_list;
	public ArrayList<ScanIp> m_all_list;
	public ArrayList<ScanIp> m_history_list;
	public List<LookupServerXmlParser.Device> m_lookup_list;
	public IpInfo mIpInfo;
	public static ConnectionService mConnectionService;

	private CommTask m_commTask;
	private boolean m_isGotoFileExplorerActivity;
	public static String m_version;

	private AppSystemServiceClient mAppSystemServiceClient;
	private boolean mCloseApp;
	private ConnectionDB mConnectionDB;
	private ScrollView mScrollView;
	private ServiceConnection mServiceConn;
	private Cursor myCursor;
	private ArrayList<ScanIp> mFilterIp;
	private ArrayList<ScanIp> mLastConnectionList;
	private PopupWindow mLastConnectionWindow;
	private float m_dp_height;
	private float m_dp_width;
	private ImageView m_img_qrcode;
	private ImageView m_img_nearby;
	private ImageView m_img_history;
	private ImageView m_img_meeting_id;
	private ImageView m_img_roomname;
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
	private boolean m_is_launch;
	private boolean m_is_permission_show;
	private boolean m_need_restart_qrcode;
	private long m_onConfigTIme;
	private String m_username;
	private LinearLayout m_linearlayout_meeting_id;
	private LinearLayout m_linearlayout_roomname;

	public static double app_version = 0;
	/**
	 * Ids of the login sub-screens; m_login_screen always holds one of these values.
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
	private boolean m_need_open_login_screen;
	private static LoginActivity m_activity;
	private FragmentNearbyDevices mFragmentNearbyDevices;
	private FragmentHistory mFragmentHistory;
	private FragmentDeviceDirectory mFragmentDeviceDirectory;

	public IpAdapter mIpAdapter;

	public static final String UPGRADE_SERVER_VERSION_URL = "https://download.vendor.example/api/application/newVersion/16";
	public static final String UPGRADE_SERVER_VERSION_URL_CN = "http://cn.vendor.example/api/application/newVersion/16";

	public static final String UPGRADE_SERVER_VERSION_URL_STAGE = "https://download.staging.vendor.example/api/application/newVersion/16";
	public static final String UPGRADE_SERVER_VERSION_URL_CN_STAGE = "http://staging.cn.vendor.example/api/application/newVersion/16";

	private Dialog new_version_on_server_dialog = null;
	private final String LOG_TAG = "LoginActivity";
	private CheckBox m_checkBox_never_remind_software_update;
	private TextView new_version_available_text;
	/**
	 * Permission request codes and activity request codes arrive in different callbacks, so this
	 * may share the value 1 with CONNECTION_ACTIVITY.
	 */
	private final int REQUEST_CAMERA_RESULT = 1;
	private ZXingScannerView mZXingScannerView;
	private Dialog m_open_system_app_permission_dialog;
	private Dialog inputDeviceNameDialog;
	private FrameLayout m_qrcode_center_line_frame;
	private boolean m_screen_off;
	private boolean m_isOnpause;
	private ScreenReceiver screenReceiver;
	private WifiReceiver wifiReceiver;
	private long mClickNearbyTime;
	private long mClickHistoryTime;
	private long mClickDeviceDirectoryTime;
	public static final String NOVOVUE_APP = "NovoVueApp";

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

	private boolean m_discovering;
	private NsdManager.DiscoveryListener m_discoveryListener;
	private NsdManager m_serviceDiscoverManager;
	public static boolean isChromebook;

	public int getOrientation() {
		return m_orientation;
	}
	private int m_orientation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "onCreate start");
		Intent intent = getIntent();
		// Intent flags are a bit mask, so each flag is tested with a bitwise AND.
		int iTmp = intent.getFlags();
		// An instance that was only brought to the front closes itself right away
		if ((iTmp & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}
		// requestWindowFeature() must run before setContentView(), or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		initOpenSystemAppPermissionDialog();

		// Stored statically so other classes can branch on Chrome OS devices without querying the
		// package manager again.
		isChromebook = getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
		Log.i(LOG_TAG, "isChromebook:"+isChromebook);

		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// setAllowedCapturePolicy() exists only from API 29. ALLOW_CAPTURE_BY_ALL lets other apps
		// capture this app's audio playback; on older releases the call is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		    mgr.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_ALL);

		registerStopNovoConnectAppReceiver();
		notifyNovoPresenter();

		mConnectionDB = new ConnectionDB(this);
		myCursor = mConnectionDB.select();

		convertHistoryToDB();

		// Lifts all StrictMode thread checks so disk and network calls on the main thread do not
		// throw NetworkOnMainThreadException. This applies to the whole main thread, not only this
		// activity.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		initUI();
		
		initServiceDiscover();
		startDiscovery();

		// The first scan starts one second after onCreate, and only if m_commTask is set by then;
		// otherwise no scan is started here. A Handler built without a Looper on the main thread
		// runs this on the main thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(m_commTask!=null)
					m_commTask.start_scan();
			}
		}, 1000);
	}

	/**
	 * On the stop broadcast, command 1 goes to the connection manager only while a connection is
	 * up; finish() runs in either case.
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
	 * Created on the main thread, so every case below runs on the UI thread and may touch views
	 * directly. The numbers are message codes, with their names noted beside each case.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
				// The first batch becomes the nearby list as a shallow clone, so later changes to
				// the sender's list do not resize it. Later batches are merged entry by entry
				// through addIpToNearbyList(). A null payload is ignored.
				case 1056: { // MSG_NEW_SCANNED_IP_ADDRESS
					if (msg.obj != null) {
						synchronized(nearby_sync_obj) {
							ArrayList<ScanIp> local_list = (ArrayList<ScanIp>) msg.obj;
							if (m_nearby_list == null)
								m_nearby_list = (ArrayList<ScanIp>) local_list.clone();
							else {
								// Walks a snapshot of the incoming list rather than the list
								// itself.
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
				// Refresh only; the list is not changed.
				case 1061:
					updateNearby();
					break;
				// Both this success path and the failure path below dismiss the loading dialog.
				case 1028: // RECEIVE_LOOKUP_IP
					Log.i(LOG_TAG,"handle ip Common.RECEIVE_LOOKUP_IP");
					hideLoadingDialog();
					synchronized(nearby_sync_obj) {
						// The lookup result replaces the previous list instead of merging into it.
						// It is done under the same lock as the nearby list.
						m_lookup_list=(List<LookupServerXmlParser.Device>)msg.obj;
						Log.i(LOG_TAG,"handle Common.RECEIVE_LOOKUP_IP devices.size:"+m_lookup_list.size());
						updateDeviceDiscovery();
					}
					break;
				case 1038: { // FAILED_CONNECT_LOOKUP_SERVER
					Log.i(LOG_TAG,"FAILED_CONNECT_LOOKUP_SERVER mFragmentDeviceDirectory:"+mFragmentDeviceDirectory);
					hideLoadingDialog();
					// The error is shown only when the directory fragment exists and is visible;
					// otherwise the failure just closes the loading dialog.
					if(mFragmentDeviceDirectory!=null && mFragmentDeviceDirectory.isVisible())
						mFragmentDeviceDirectory.showError();
					break;
				}
				case 1024: // NEW_VERSION_ON_SERVER
					Log.i(LOG_TAG, "handle NEW_VERSION_ON_SERVER");
					String new_version_available_message = (String)msg.obj;
					// The message text and the checkbox are always updated, even when "never
					// remind" stops the dialog from showing. A later manual open then shows
					// current values.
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
	 * Lock for m_nearby_list and m_lookup_list. It is declared after mHandler, so it is still null
	 * while mHandler is being built. It is only read when a message is handled, which is after
	 * construction.
	 */
	Object nearby_sync_obj = new Object();

}
