package com.obnebex.novovueapp.network;

import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.obnebex.novovueapp.util.DownloadRecord;
import com.obnebex.novovueapp.util.DriveObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class CommTask extends Thread{

	/**
	 * m_recvbuf is allocated at this size, 4096 bytes.
	 */
	public final int RECV_BUF_LEN = 4096;
	private byte m_recvbuf[] = new byte [RECV_BUF_LEN];	

	private final Object m_cmd_sync_object = new Object();
	private final Object m_userlist_sync_object = new Object();

	private static final String LOG_TAG = "CommTask";
	/**
	 * 4194304 bytes is 4 MiB. m_buff and m_buff_cipher each take this much when the instance is
	 * built, 8 MiB together.
	 */
	private static final int BUFF_SIZE = 4194304;

	public static final int SORT_NAME_ASC = 0;
	public static final int SORT_NAME_DESC = 1;
	public static final int SORT_LOGIN_TIME_ASC = 2;
	public static final int SORT_LOGIN_TIME_DESC = 3;

	/**
	 * 15*60*1000 = 900000 ms, or 15 minutes.
	 */
	private static final long TIMEOUT_OF_DEQUE = 15*60*1000;
	private boolean stopRetry = false;

	public static final int MODEL_NOVOPRO = 0;			// NovoPro
	public static final int MODEL_NOVOENTERPRISE = 1;	// NovoEnterprise
	public static final int MODEL_NOVOTOUCH = 2;		// NovoTouch
	public static final int MODEL_NOVOPROJECTOR = 3;	// NovoProjector
	public static final int MODEL_NOVOCAST = 4;			// NovoCast
	public static final int MODEL_NOVOVUE = 5;			// NovoVue
	/**
	 * A static int starts at 0, which equals MODEL_NOVOPRO until a value is assigned.
	 */
	private static int mModel;
	public static double double_rva_version;

	public static final int ENTERPRISE = 1;
	public static final int EDUCATION = 2;
	public static final int ENTERPRISE_V2= 3;
	public static final int EDUCATION_1_3 = 4;
	
	public static final int RVA_CAST_MODE_GOOGLE_CAST = 0;
	public static final int RVA_CAST_MODE_MIRACAST	= 1;

	public static final int CLIENT_MODE = 1;
	public static final int HOTSPOT_MODE = 2;
	public static final int WIFI_TURN_OFF = 3;
	private String connecting_ssid;

	public boolean m_can_mirror;
	private boolean m_need_mirroring_permission;

	private boolean isPinRequired = true;
	private int pin_require = 0;
	private int pin_code;
	private int pin_value;
	private int mRvaScreenWidth;
	private int mRvaScreenHeight;

	public String nvc_model = "";
	public boolean withModerator = false;
	private boolean isVersionMatch = false;
	private boolean isCompatible = false;
	private boolean isMatch = false;
	private String m_clientName;
	private String lan_ip ="0.0.0.0";
	private String rva_wifi_ip ="0.0.0.0";

	private boolean isFirstStreamingUpdate = true;

	private String mMeetingID = "";
	private String mRvaRoomName = "";
	private int mRvaCaseMode = CLIENT_MODE;
	public boolean isScreenLock;
	private boolean isSessionLocked;
	private boolean isPinNecessary;

	private ServerSocket m_serverSocket;
	private volatile boolean m_isCreatingGroupList=false;
	private boolean m_enable_encryption_256 = true;
	private volatile boolean m_corporation_edition = false;

	private String m_usb_ip ="0.0.0.0";
	public String m_edition="";

	// File Chooser
	public static int FILE_TYPE_LOCAL;
	public static int FILE_TYPE_GOOGLE_DRIVE = 1;
	public static int FILE_TYPE_ONE_DRIVE = 2;
	public static int FILE_TYPE_DROPBOX  = 3;
	public static int FILE_TYPE_RECENT   = 4;
	/**
	 * FILE_TYPE_LOCAL has no initializer, so it is 0, and mFileType starts at 0 as well.
	 */
	public static int mFileType = FILE_TYPE_LOCAL;
	public static GoogleAccountCredential credential;
	public static ArrayList<DriveObject> currentDriveObjects;
	public boolean isFullScreen = false;
	private boolean mCloseApp = false;
	volatile boolean isHandled = false;
	Object presentObj = new Object();
	public ArrayList<String> showingDialogs = new ArrayList<String>();
	int SAMPLE_RATE = 44100;
	int nhsc = 1;

	private volatile boolean bCancelSharing;

	protected volatile boolean bDownloading;
	protected volatile boolean bCancelDownloading;
	/**
	 * One counter per frame slot, four slots, all starting at 0.
	 */
	private int m_split_screen_numbers_frames[] = new int[]{0, 0, 0, 0};

	public int g_is_edition = ENTERPRISE;
	public int mSortType = SORT_NAME_ASC;
	private int m_window_status = -1;
	private boolean mIsPlaybackMode = false;

	public void setIsPlaybackMode(boolean b) {
		Log.i(LOG_TAG, "setIsPlaybackMode b:" + b);
		mIsPlaybackMode = b;
	}

	public boolean getIsPlaybackMode() {
		return mIsPlaybackMode;
	}

	private Handler check_server_status_handler;
	public static final int ANNOTATION_SERVER_PORT = 20161;
	public static final int DISCOVERY_PORT = 20124;
	public static final int CM_SERVER_PORT = 20121;
	private int total_sending_user_count;
	private static final String LOOKUP_CMD="GetList";


	// Video
	private short mTotalVideoTime;
	private int mTotalTime;
	private int mPlayingState;

	public void setPlayintState(int state) {
		mPlayingState = state;
	}

	public int getPlayingState() {
		return mPlayingState;
	}

	public boolean getIsKeepAliveFail() {
		return m_is_keep_alive_fail;
	}
	public int getWindowStatus() {
		return m_window_status;
	}
	public short getVideoUpdateTimeShort() {
		return m_video_update_time_short;
	}
	public int getTotalTime() {
		return mTotalTime;
	}
	/**
	 * Only ENTERPRISE_V2 counts; plain ENTERPRISE returns false.
	 */
	public boolean isCorp() {
		return g_is_edition == ENTERPRISE_V2;
	}
	public boolean getIsScreenLock() {
		return isScreenLock;
	}
	public boolean getIsSessionLocked() {
		return isSessionLocked;
	}
	public static int getModel() {
		return mModel;
	}
	public String getEdition() {
		return m_edition;
	}
	public void set_m_corporation_edition(boolean is_corporation) {
		m_corporation_edition = is_corporation;
	}
	public boolean get_m_corporation_edition() {
		return m_corporation_edition;
	}
	public String getRVAversion() {
		return rva_version;
	}
	public int get_rva_mode() {
		return rva_mode;
	}

	private float m_airnote_version;
	private float m_voting_version;
	private boolean m_support_airnote;
	private boolean m_support_voting;
	private boolean m_is_wait_present;
	private boolean m_is_keep_alive_fail;
	private boolean m_support_chromebook_mirroring;
	private boolean m_support_mirroring_window_zoom;
	private boolean m_support_video_clip_window_zoom;
	private String m_bsp_version;
	private String m_application_type;
	private boolean m_support_remote_control;
	private boolean m_support_download_service;
	private boolean m_support_feature_list;
	private int m_download_server_https_port;
	private boolean m_support_app_system_service;
	private AppSystemServiceClient mAppSystemServiceClient;
	private long mViewerRequestMySelfTime;
	private boolean mIsHandleRemoteControlModeratorViewerRequestArg;

	public boolean getSupportRemoteControl(){
		return m_support_remote_control;
	}

	public void setIsRemoteControlConnection(boolean b) {
		mIsRemoteControlConnection = b;
	}

	public int getMaxVideoClipNumber() {
		return m_max_video_clip_number;
	}

	/**
	 * Only a port above 0 counts as HTTPS support; the default of 0 or a negative value returns
	 * false.
	 */
	public boolean isSupportHttps(){
		if(m_download_server_https_port > 0) {
			return true;
		}
		return false;
	}

	public int getDownloadServerHttpsPort(){
		return m_download_server_https_port ;
	}

	private int m_max_video_clip_number;
	private short m_video_update_time_short;
	private final static byte REMOTE_CONTROL_NUMBER = 40;
	private boolean mIsGotoPowerSetting;
	/**
	 * All three time counters are zeroed together, so the short and full totals stay consistent.
	 */
	public void resetVideoUpdateTimeShort() {
		Log.i(LOG_TAG, "resetVideoUpdateTimeShort");
		m_video_update_time_short = 0;
		mTotalVideoTime = 0 ;
		mTotalTime = 0;
	}

	private ArrayList<DownloadRecord> mDownloadList;// for Download File

	private boolean mIsRemoteControlConnection = false;
	private volatile boolean mPlayingYouTube;

	private MediaRecorder recorder;
	private boolean bPreviewing;
	private boolean bDataExchangeConnect;
	private InputStream input_stream;
	private Socket tcpDataSocket;
	private OutputStream outputStream;

	private volatile boolean bUploading;
	private volatile boolean bUploadingToRva;

	/**
	 * This runs when the server status check gets no reply. While an upload is in progress, no
	 * message is sent; otherwise message 1023 goes to m_mainHandler, which the log calls show
	 * server busy.
	 */
	protected Runnable check_server_status_runnable = new Runnable(){
		@Override
		public void run() {
			Log.e(LOG_TAG, "##################check server status does not have response bUploading:"+bUploading);
			Log.e(LOG_TAG, "##################check server status does not have response bDownloading:"+bDownloading);

			if(!bUploading) {
				Log.e(LOG_TAG, "show server busy");
				Message msg = new Message();
				msg.what = 1023;
				m_mainHandler.sendMessage(msg);
			}
		}
	};
	
	private long mLastSearchLookupTime;
	private Socket lookup_socket;

	private final int LOOKUP_SERVER_PORT = 20191;
	private BufferedReader lookup_in;
	private PrintWriter lookup_out;
	private String m_lookup_server_ip;
	private String m_com_serverIP;

	private Handler m_mainHandler ;

	private Socket m_com_socket = null;
	private OutputStream m_com_outstream = null;
	private InputStream m_com_instream = null;

	private WifiManager wifi;
	
	public ArrayList<ClientRecord> group_record;

	private final Object m_service_task_object = new Object();
	private volatile boolean m_send_regular_keepalive = false;
	private volatile boolean m_wait_2_second = false;
	private boolean isUserLeaveApp = false;

	public int SOFTWARE_VERSION = 1234;

	/**
	 * m_sendbuf is sized from this (1024 bytes), and m_4bytes from MINUM_MSG_LENGTH (4 bytes).
	 */
	public final int MAXIUM_MSG_LENGTH = 1024; 
	public final int MINUM_MSG_LENGTH = 4; 
	private byte m_sendbuf[] = new byte[MAXIUM_MSG_LENGTH];
	private byte m_4bytes[] = new byte[MINUM_MSG_LENGTH];

	public ExchangeReadThread exchangeReadThread = new ExchangeReadThread();
	public ExchangeWriteThread exchangeWriteThread = new ExchangeWriteThread() ;
	public SocketClient airnoteSocketClient = new SocketClient();

	private boolean m_run_flag = false;

	// microphone
	private AudioRecord audioRecord;
	private OutputStream audioOutputStream;

	private final Object m_thread_sync_object = new Object();
	private int REMOTE_DISPLAY_DATA_PORT = 20125;
	private String device_name = null;
	private int rva_mode;
	private String rva_version;
	private volatile boolean mIsProjecting;
	private int myUserID;
	public boolean isConnected;
	public ArrayList<ClientRecord> client_record = new ArrayList<ClientRecord>();
	public ArrayList<ClientRecord> onLineUsers;
	public ArrayList<ClientRecord> offLineUsers;

	private int screenWidth;
	private int screenHeight;

	/**
	 * These lengths size buf_2_bytes and buf_6_bytes below.
	 */
	private final int ACK_LENGTH = 2;
	private final int HEADER_LENGTH = 6;
	private byte buf_2_bytes[] = new byte[ACK_LENGTH]; 
	private byte buf_6_bytes[] = new byte[HEADER_LENGTH]; 
	private byte buf_8_bytes[] = new byte[8];
	private byte buf_8_bytes_audio[] = new byte[8];
	private byte buf_9_bytes[] = new byte[9]; 
	private byte buf_9_bytes_audio[] = new byte[9]; 
	private byte buf_10_bytes[] = new byte[10]; 
	private byte buf_12_bytes[] = new byte[12]; 
	private byte buf_12_bytes_audio[] = new byte[12]; 
	private byte byte_4bytes[] = new byte[4];
	private byte byte_4bytes_audio[] = new byte[4];
	private byte byte_4bytes_time[] = new byte[4];
	private byte byte_4bytes_time_audio[] = new byte[4];

	private volatile boolean isThreadStarted = false;

	/**
	 * Passing true also clears isConnected. Passing false leaves isConnected as it was.
	 */
	public void setUserDisconnect(boolean isUserDisconnect) {
		this.isUserDisconnect = isUserDisconnect;
		if(isUserDisconnect) {
			Log.e(LOG_TAG,"setUserDisconnect withModerator =false");
			isConnected = false;
		}
	}

	private boolean isUserDisconnect = false;

	public String getServerIp() {
		return m_com_serverIP ;
	}

	public void setScreenWidthHeight(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		Log.e(LOG_TAG, "setScreenWidthHeight screenWidth:" + screenWidth);
		Log.e(LOG_TAG, "setScreenWidthHeight screenHeight:" + screenHeight);
	}

	// singleton: use getInstance()
	private CommTask() {
	}

	private static CommTask instance;

	/**
	 * The constructor is private, so this is the only way to get a CommTask; the first call
	 * creates it and every later call returns that same object.
	 */
	public static CommTask getInstance() {
		if (instance == null) {
			instance = new CommTask();
		}
		return instance;
	}

	public void setStopRetry(boolean stop) {
		stopRetry = stop;
	}

	public boolean getPinStatus() {
		return isPinRequired;
	}

	/**
	 * Every double quote is removed, so "\"Room\"" becomes "Room". A null SSID is returned as
	 * null.
	 */
	public String getConnectingSSID() {
		String ssid = connecting_ssid;
		return ssid != null ? ssid.replace("\"", "") : ssid;
	}

	public int getPinCode() {
		return pin_code;
	}

	public int getPinValue() {
		return pin_value;
	}

	public void setPinCode(int code) {
		pin_code = code;
	}

	public int getPinReauire() {
		return pin_require;
	}

	public void setPinRequire(int require) {
		pin_require = require;
	}

	public int getRvaCastMode() {
		return mRvaCaseMode;
	}

	/**
	 * A Thread can be started only once, and a second start() throws IllegalThreadStateException,
	 * so the flag makes repeat calls do nothing. The two data threads are started only on that
	 * first call too.
	 */
	public void startThread() {
		if (isThreadStarted == true) return;

		isThreadStarted = true;
		this.start();
		m_dataThread.startThread();
		m_full_screen_dataThread.startThread();
	}

	public boolean createDataConnection() {
		System.out.println("m_com_serverIP:"+m_com_serverIP+" REMOTE_DISPLAY_DATA_PORT:"+REMOTE_DISPLAY_DATA_PORT);
		// The port is picked on every call, even when already connected: 1.6 or above uses 20131,
		// lower versions 20125. double_rva_version is static and 0 until set, so the default is
		// 20125.
		if(double_rva_version >= 1.6)
			REMOTE_DISPLAY_DATA_PORT = 20131;
		else
			REMOTE_DISPLAY_DATA_PORT = 20125;

		Log.v(LOG_TAG, "createDataConnection :" + bDataExchangeConnect);
		// When a connection already exists, this returns true without touching the socket. On
		// failure, bDataExchangeConnect stays false and the method returns false instead of
		// throwing.
		if(!bDataExchangeConnect)
		{

			tcpDataSocket = new Socket();
			InetSocketAddress socket_address = new InetSocketAddress(m_com_serverIP, REMOTE_DISPLAY_DATA_PORT);
			try {
				// The connect attempt waits at most 10000 ms (10 seconds).
				tcpDataSocket.connect(socket_address, 10000);
				Log.i(LOG_TAG, "createDataConnection successfully");
				bDataExchangeConnect = true;
				input_stream = tcpDataSocket.getInputStream();
				outputStream = tcpDataSocket.getOutputStream();

				return true;

			} catch (IOException e) {
				System.out.println("Socket has trouble!");
				System.out.println("IOException :" + e.toString());

				return false;

			}	
		}	
		return true;
	}
	
	/**
	 * A null socket triggers one connect attempt first. All of buf is then written a byte at a
	 * time, and any IOException or NullPointerException is turned into a false return.
	 */
	public boolean sendScreenShot(byte[] buf, int start_index, int len) {
		System.out.println("tcpDataSocket:"+tcpDataSocket);
		if(tcpDataSocket == null) {
			if(!createDataConnection()) 
				return false;
		}

		try
		{
			
			int i = 0;
			while( i < buf.length)
			{
				outputStream.write(buf[i]);
				i++;
			}

			System.out.println("write done.");
			
			
		}
		
		catch (NullPointerException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * stopRun() runs before the flag check, and if m_run_flag is still set afterwards nothing else
	 * happens. nvc_model is cleared even on that early return.
	 */
	public void startRun(String ip) {
		nvc_model = "";
		stopRun();
		Log.w("CommTask", "CommTask: m_run_flag:" + m_run_flag);
		if (m_run_flag) return;

		m_run_flag = true;
		// The server IP and m_run_flag are set before the notify, so the thread waiting on
		// m_thread_sync_object sees them once it wakes.
		m_com_serverIP = ip;
		synchronized(m_thread_sync_object)
		{
			m_thread_sync_object.notify();
		}	

		Log.w("CommTask", "CommTask: startRun IP=" + ip);
	}

	private volatile long m_last_update_received=0;
	
	/**
	 * 4*60*60*1000 = 14400000 ms.
	 */
	private final static long MAX_MIRROR_TIME = 4*60*60*1000;//每次投屏最長有效時間 4小時
	private long m_receive_viewer_started_time;
	private Bitmap m_qr_bmp;
	private String m_group_name;

	// worker threads are created after all other fields are initialized
	private Discovery m_discover_thread = new Discovery();
	public DataThread m_dataThread = new DataThread();
	public FullScreenDataThread m_full_screen_dataThread = new FullScreenDataThread();
	private ServiceTask m_serviceTask = new ServiceTask();

	private byte m_buff[] = new byte[BUFF_SIZE];
	private byte m_buff_cipher[] = new byte[BUFF_SIZE];

}
