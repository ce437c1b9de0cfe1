package com.obnebex.novovueapp.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.obnebex.novovueapp.ConnectionActivity;
import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.LoginActivity;
import com.obnebex.novovueapp.dialog.AirNoteDialog;
import com.obnebex.novovueapp.dialog.VotingDialog;
import com.obnebex.novovueapp.util.DownloadRecord;
import com.obnebex.novovueapp.util.DriveObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.SocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/*
 * Command-connection thread: opens the command socket, sends the connection
 * request and dispatches each incoming command code to its handler.
 */
/**
 * Owns the command socket and builds every outgoing frame in the shared m_sendbuf. The send
 * methods that lock m_cmd_sync_object cannot interleave with each other. sendShareUrl,
 * sendRemoteInputData and sendYoutubeURL do not take that lock.
 */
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
	/**
	 * Static, so one version value is shared by every instance and read by the feature checks
	 * below.
	 * This selects the framing on both send and receive. 1.6 and up uses the newer 8-byte header.
	 */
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
	/* 音频采样率 */
	int SAMPLE_RATE = 44100;
	/**
	 * Panel number from 1 to 4, used for split-screen throttling. Any other value skips
	 * throttling.
	 */
	int nhsc = 1;

	private volatile boolean bCancelSharing;

	protected volatile boolean bDownloading;
	protected volatile boolean bCancelDownloading;
	/**
	 * One counter per frame slot, four slots, all starting at 0.
	 * Frame counters for split-screen panels 1 to 4, indexed by panel number minus one. A value of
	 * 0 or 30 lets that panel send without waiting.
	 */
	private int m_split_screen_numbers_frames[] = new int[]{0, 0, 0, 0};

	public int g_is_edition = ENTERPRISE;
	public int mSortType = SORT_NAME_ASC;
	//-1=unknown 0:Normal Size 1:Min size 2:Max size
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
	 * These header buffers are reused by every call, so a returned array is overwritten by the
	 * next call that fills the same buffer. Write it out before building another header.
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
	 * Passing true also clears isConnected and withModerator. Passing false leaves isConnected as it was.
	 */
	public void setUserDisconnect(boolean isUserDisconnect) {
		this.isUserDisconnect = isUserDisconnect;
		if(isUserDisconnect) {
			Log.e(LOG_TAG,"setUserDisconnect withModerator =false");
			withModerator = false;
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

    public void stopRun() {
        Log.i("CommTask", "0624 stopRun m_support_app_system_service false");
        m_application_type = null;
        // This field is static, so the reset applies to every CommTask instance.
        double_rva_version = 0;
        // -1 is the field's starting value, so the window status reads the same as before any
        // connection.
        m_window_status = -1;
        m_support_app_system_service = false;
        m_support_download_service = false;
        m_support_mirroring_window_zoom = false;
        m_support_video_clip_window_zoom = false;
        mIsHandleRemoteControlModeratorViewerRequestArg = false;
        m_need_mirroring_permission = false;
        m_download_server_https_port = 0;
        m_support_feature_list = false;
        m_support_chromebook_mirroring = false;
        m_support_remote_control = false;
        m_max_video_clip_number = 0;

        isScreenLock = false;

        isVersionMatch = false;
        isMatch = false;
        isCompatible = false;
        isSessionLocked = false;
        m_video_update_time_short = 0;

        Log.i("CommTask", "set isCompatible 4:" + isCompatible);

        mIsProjecting = false;
        m_can_mirror = false;

        Log.i("CommTask", "stop_send_keepalive_msg 1");
        stop_send_keepalive_msg();

        cleanClientRecord();

        Log.e("CommTask", "stopRun m_run_flag:" + m_run_flag);
        com_connection_close();
        // The run flag is cleared only after the connection has been closed.
        m_run_flag = false;

        Log.i("CommTask", "m_dataThread.stopRun 6");
        // This assumes the data threads, exchange threads and socket client are already assigned.
        // If any is still null, this throws NullPointerException before the remaining state is
        // reset.
        m_dataThread.stopRun();
        m_full_screen_dataThread.stopRun();

        connecting_ssid = "";
        nvc_model = "";
        m_com_serverIP = "";
        mRvaRoomName = "";
        mMeetingID = "";
        m_group_name = "";

        isPinNecessary = false;

        bPreviewing = false;
        bUploading = false;
        bUploadingToRva = false;
        bDownloading = false;

        exchangeReadThread.stop();
        exchangeWriteThread.stop();

        airnoteSocketClient.stopSendingData();
        airnoteSocketClient.stopReceivingData();

        closeTcpDataSocket();

        // Zeroes the counters in place, so the same array object is kept for reuse.
        for (int i = 0; i < m_split_screen_numbers_frames.length; i++) {
            m_split_screen_numbers_frames[i] = 0;
        }
    }

    public String get_lan_ip() {
        return lan_ip;
    }

    public String get_usb_ip() {
        return m_usb_ip;
    }

    public String get_wifi_ip() {
        return rva_wifi_ip;
    }

    public String getRvaRoomName() {
        return mRvaRoomName;
    }

    public void setRvaRoomName(String name) {
        mRvaRoomName = name;

        Log.i("CommTask", "mRvaRoomName:" + mRvaRoomName);
    }

    public void setMeetingID(String name) {
        Log.i("CommTask", "setMeetingID name:" + name);
        mMeetingID = name;
    }

    public String getMeetingID() {
        return mMeetingID;
    }

    public int getRvaRealScreenWidth() {
        return mRvaScreenWidth;
    }

    public int getRvaRealScreenHeight() {
        return mRvaScreenHeight;
    }

    // Caps the receiver width for 4K receivers and for small or Samsung phone screens
    public int getRvaScreenWidth() {
        String manufactuer = Build.MANUFACTURER;
        Log.i("CommTask", "getRvaScreenWidth manufactuer:" + manufactuer);
        Log.i("CommTask", "getRvaScreenWidth mRvaScreenWidth:" + mRvaScreenWidth);
        Log.i("CommTask", "getRvaScreenWidth mRvaScreenHeight:" + mRvaScreenHeight);
        Log.i("CommTask", "getRvaScreenWidth mobile screenWidth:" + LoginActivity.screenWidth);
        Log.i("CommTask", "getRvaScreenWidth mobile screenHeight:" + LoginActivity.screenHeight);
        // Both 4K branches must match getRvaScreenHeight, so width and height always come back as
        // a pair: 1920x1080, 1280x720 or the receiver's own size. For example, a 1280x720 phone
        // (921,600 pixels) on a 3840x2160 receiver gets 1920, and a 2560x1440 Samsung (3,686,400
        // pixels) gets the full receiver width.
        if (mRvaScreenWidth * mRvaScreenHeight >= 3840 * 2160) {
            // The manufacturer test is an exact, case-sensitive match on "samsung". The
            // pixel-count limit applies to any manufacturer.
            if ((manufactuer.equals("samsung") && (LoginActivity.screenWidth * LoginActivity.screenHeight) >= 4096000) || (LoginActivity.screenWidth * LoginActivity.screenHeight) <= 921600) {
                return 1920;
            } else if (manufactuer.equals("samsung") && (LoginActivity.screenWidth * LoginActivity.screenHeight) <= 1024000) {
                return 1280;
            } else {
                return mRvaScreenWidth;
            }
        } else {
            if (manufactuer.equals("samsung") && (LoginActivity.screenWidth * LoginActivity.screenHeight) <= 1024000) {
                return 1280;
            } else {
                return mRvaScreenWidth;
            }
        }
    }

    // Caps the receiver height for 4K receivers and for small or Samsung phone screens
    public int getRvaScreenHeight() {
        String manufactuer = Build.MANUFACTURER;
        // The thresholds and branch order must stay the same as in getRvaScreenWidth, or the
        // returned width and height stop forming a pair.
        if (mRvaScreenWidth * mRvaScreenHeight >= 3840 * 2160) {
            if ((manufactuer.equals("samsung") && (LoginActivity.screenWidth * LoginActivity.screenHeight) >= 4096000) || (LoginActivity.screenWidth * LoginActivity.screenHeight) <= 921600) {
                return 1080;
            } else if (manufactuer.equals("samsung") && (LoginActivity.screenWidth * LoginActivity.screenHeight) <= 1024000) {
                return 720;
            } else {
                return mRvaScreenHeight;
            }
        } else {
            if (manufactuer.equals("samsung") && (LoginActivity.screenWidth * LoginActivity.screenHeight) <= 1024000) {
                return 720;
            } else {
                return mRvaScreenHeight;
            }
        }
    }

    public String getClientName() {
        return m_clientName;
    }

    private byte[] readPayload(int first_byte)
    {
        int offset = 4;
        int length = first_byte - 4;
        if (first_byte >= 127)
        {
            offset = 8;
            length = ByteBuffer.wrap(m_recvbuf, 4, 4).getInt();
        }
        if (length < 0 || length > m_recvbuf.length - offset)
        {
            return new byte[0];
        }
        byte[] payload = new byte[length];
        System.arraycopy(m_recvbuf, offset, payload, 0, length);
        return payload;
    }
    
    @Override
    public void run()
    {
        isHandled = false;
        Log.i("CommTask", "start command thread");
        while (true)
        {
            if (!m_run_flag) {
                synchronized (m_thread_sync_object) {
                    try {
                        Log.i("CommTask", "%%%%%%%%%%%%initial connection 0");
                        m_thread_sync_object.wait();
                        m_run_flag = true;
                        Log.i("CommTask", "%%%%%%%%%%%%initial connection 1");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            m_com_socket = null;

            Log.i("CommTask", "%%%%%%%%%%%%initial connection 2");
            //**************** Create COM socket****************//
            try {
            	Log.i("CommTask", "%%%%%%%%%%%%initial connection 2-0.0");
                InetAddress serverAddr = InetAddress.getByName(m_com_serverIP);
                Log.i("CommTask", "%%%%%%%%%%%%initial connection 2-0");
                SocketFactory socketFactory = SocketFactory.getDefault();
                m_com_socket = socketFactory.createSocket();
                Log.i("CommTask", "%%%%%%%%%%%%initial connection 2-1");
                InetSocketAddress endpoint = new InetSocketAddress(serverAddr, 20121);
                Log.i("CommTask", "%%%%%%%%%%%%initial connection 2-2");
                m_com_socket.connect(endpoint, 10*1000);
                Log.i("CommTask", "%%%%%%%%%%%%initial connection 2-3");
                m_com_socket.setTcpNoDelay(true);

                Log.i("CommTask", "%%%%%%%%%%%%initial connection 3");
                if (m_com_socket == null) {
                	Log.i("CommTask", "%%%%%%%%%%%%initial connection 4");
                    continue;
                }

                Log.i("CommTask", "%%%%%%%%%%%%initial connection 5");
                m_com_instream = m_com_socket.getInputStream();
                m_com_outstream = m_com_socket.getOutputStream();

            } catch (UnknownHostException e1) {
                m_com_socket = null;
                Log.e("CommTask", "openSocket: UnknownHostException");
                continue;
            } catch (IOException e1) {
                m_com_socket = null;
                Log.e("CommTask", "openSocket: failed to open socket " + m_com_serverIP);
                this.stopRun();

                Message msg = new Message();
                msg.what = 1058;
                if (mIsRemoteControlConnection) {
                    msg.arg1 = 1;
                }
                m_mainHandler.sendMessage(msg);

                continue;
            }
            //****************************************************//
            
            //****************** Connection Request **************//
            Log.i("CommTask", "sendConnectionRequest screenWidth:" + screenWidth + ", screenHeight:" + screenHeight);
            int status = sendConnectionRequest(device_name, pin_code, pin_require, screenWidth, screenHeight);
            if (status <= 0)
            {
                continue;
            }
            //****************************************************//

            Log.e("CommTask", "after sendConnectionRequest m_run_flag:" + m_run_flag);
            while (true)
            {
            	if(!m_run_flag) 
            	{
            		Log.e("CommTask", "123m_run_flag=false");
            		com_connection_close();
            		break;
            	}
            	
            	status = read_inputstream();
                Log.e("CommTask", "read_inputstream() return:" + status);
                //****************Network Fail***********************//
                if (status == -1)
                {
                	if(m_full_screen_dataThread != null 
                			&& m_full_screen_dataThread.m_isMirroring)
                	{
                		Log.i("CommTask", "network fail stop full data port");
                        m_full_screen_dataThread.stopRun();
                	}
                	if(m_dataThread != null && m_dataThread.m_isMirroring)
                	{
                		Log.i("CommTask", "network fail stop port");
                		m_dataThread.stopRun();
                	}
                    
                    Log.i("CommTask", "stop_send_keepalive_msg 2");
                    stop_send_keepalive_msg();
                    com_connection_close();

                    Log.e("CommTask", "m_dataThread.stopRun()2");
                    Log.e("CommTask", "isUserDisconnect:"+isUserDisconnect);
                    if (!isUserDisconnect)
                    {
                        Log.e("CommTask", "############reconection()1;");
                        if (reconnection())
                        {
                            client_record.clear();
                            sendConnectionRequest(device_name, pin_code, pin_require, screenWidth, screenHeight);
                            Log.e("CommTask", "reconnection success m_dataThread:" + m_dataThread);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.i("CommTask", "msg RECONNECT_SUCCESS 2");
                            Message msg = new Message();
                            msg.what = 1005;
                            msg.arg1 = 0;
                            m_mainHandler.sendMessage(msg);
                            continue;
                        } else {
                            Log.e("CommTask", "reconnection fail");

                            Message msg = new Message();
                            msg.what = 1006;
                            msg.arg1 = 0;
                            m_mainHandler.sendMessage(msg);
                        }
                    }
                    continue;
                }
                //***************************************************//
                int first_byte = m_recvbuf[0];
                int cmd = m_recvbuf[1];
                int userID = m_recvbuf[2];
                int arg1 = m_recvbuf[3];
                m_last_update_received = System.currentTimeMillis();
                if (cmd != 0) {
                	Log.i("CommTask", "Received cmd=" + cmd);
                }
                boolean cmd_status = true;
                if (cmd != 0)
                {
                	if(cmd == 107)
                	{
                		Log.i("CommTask", "receive FILE_SHARING_DATA arg:"+arg1);
                		if(arg1 == 0)
                    	{
                			createDataConnection();
        					if(double_rva_version >= 1.6)
        					{
        						int UserID = getMyUserID();
        						Log.i("CommTask", "send FS_CMD.DOWNLOAD");
        						uploadSharingDataOnDataPort(107, UserID, 1, null, null);
        					}
                    	}
                		else if(arg1 == 1)
                		{
                			Log.i("CommTask", "####cancel download");
                			bCancelDownloading = true;
                    		stopReadThread();
                    		closeTcpDataSocket();
                		}
                		else if(arg1 == 2 || arg1 == 3)
                    	{
                			if(arg1 == 2)
                    			Log.i("CommTask", "receive CMD.FILE_SHARING_DATA server busy");
                			else if(arg1 == 3)
                				Log.i("CommTask", "receive CMD.FILE_SHARING_DATA server available");
                			
                    		Message msg = new Message();
                    		msg.what = 107;
                    		msg.arg1 = arg1;
                    		m_mainHandler.sendMessage(msg);
                    	}
                		isHandled = true;
                	}
                	else if(cmd == 39)
                	{
                		Log.i("CommTask", "receive SET_DEVICE_IDLE arg:"+arg1);
                		Message msg = new Message();
                		msg.what = 39;
                		msg.arg1 = arg1;
                		m_mainHandler.sendMessage(msg);
                	}
                	else if(cmd == 77)
                	{
                		Log.i("CommTask", "receive CMD.STREAMING_PLAY_TIME_UPDATE with isFirstStreamingUpdate:"+isFirstStreamingUpdate);
                		Log.i("CommTask", "receive CMD.STREAMING_PLAY_TIME_UPDATE m_recvbuf[2]:"+m_recvbuf[2]);
                		Log.i("CommTask", "receive CMD.STREAMING_PLAY_TIME_UPDATE m_recvbuf[3]:"+m_recvbuf[3]);
                		
                		// treat both bytes as unsigned
                		int tempbyte2 = (short)m_recvbuf[2];
                        int tempbyte3 = (short)m_recvbuf[3];
                        while (tempbyte2 < 0)
                        {
                        	tempbyte2 += 256;
                        	tempbyte2 = (short)tempbyte2;
                        }
                        while (tempbyte3 < 0)
                        {
                        	tempbyte3 += 256;
                        	tempbyte3 = (short)tempbyte3;
                        }
                        
                        if (m_recvbuf[2] == (byte)127 && m_recvbuf[3] == (byte)255)
                        {
                            m_video_update_time_short = (short)0;
                        }
                        else
                        {
                            m_video_update_time_short = (short)(tempbyte2*256+tempbyte3);
                        }

                        Log.i("CommTask", "receive CMD.STREAMING_PLAY_TIME_UPDATE m_video_update_time_short*1000:"+m_video_update_time_short*1000);
                        
                        if (!isFirstStreamingUpdate)
                        {
                        	Message msg = new Message();
                            msg.what = 77;
                            msg.arg1 = m_video_update_time_short*1000;
                            msg.obj = false;
                            m_mainHandler.sendMessage(msg);

                            if (mTotalVideoTime!=0 && mTotalVideoTime==m_video_update_time_short)
                            {
                            	Log.i("CommTask", "receive CMD.STREAMING_PLAY_TIME_UPDATE equals mTotalVideoTime");
                            	Message msg1 = new Message();
                	            msg1.what = 74;
                	            msg1.arg1 = 6;
                	            m_mainHandler.sendMessage(msg1);
                            }
                            isHandled = true;
                        }
                        else
                        {
                        	mTotalVideoTime = m_video_update_time_short;
                        	mTotalTime = mTotalVideoTime*1000;
                        	Message msg = new Message();
                            msg.what = 77;
                            msg.arg1 = m_video_update_time_short*1000;
                            msg.obj = true;
                            m_mainHandler.sendMessage(msg);
                            isHandled = true;
                        }
                        isFirstStreamingUpdate = false;
                	}
                	else if(cmd == 74)
                	{
                		Log.i("CommTask", "receive CMD.PLAY_VIDEO with arg:"+arg1);
                		if(arg1 == 6)
                		{
                			if(isSupportMirror())
                			{
                				sendCmdToConnectionMgr(76, myUserID, 2);
                			}
                		}
                		
                		Message msg = new Message();
                		msg.what = 74;
        	            msg.arg1 = arg1;
        	            m_mainHandler.sendMessage(msg);
        	            isHandled = true;
                	}
                	else if(cmd == 76)
                	{
                		Log.i("CommTask", "receive CMD.YOUTUBE_HTTP_STREAMING_SETUP with arg:"+arg1);
                		Message msg = new Message();
                		msg.what = 76;
        	            msg.arg1 = arg1;
        	            
        	            m_mainHandler.sendMessage(msg);
        	            isHandled = true;
                	}
                	else if(cmd == 75)
                	{
                		Log.i("CommTask", "receive CMD.PLAY_YOUTUBE with arg:"+arg1);
                		if(arg1 == 10)
                		{
                			mPlayingState = 2;
                		}
                		else if(arg1 == 6 || arg1 == 9 ||
                				arg1 == 14 || arg1 == 15 ||
                				arg1 == 16 || arg1 == 17 || arg1 == 20)
                		{
                			mPlayingYouTube = false;
                			mPlayingState = 1;
                			
                			if(isSupportMirror())
                			{
                				sendCmdToConnectionMgr(76, myUserID, 2);
                			}
                		}
                		
                		Message msg = new Message();
                		msg.what = 75;
        	            msg.arg1 = arg1;
        	            
        	            m_mainHandler.sendMessage(msg);
        	            isHandled = true;
                	}
                	else if(cmd == 95)
                	{
                		isHandled = true;
                	}
                	else if(cmd == 96)
                	{
                		isHandled = true;
                	}
                	else if(cmd == 81)
                	{
                		Log.i("CommTask", "receive CMD.MIRACAST_GOOGLECAST with arg:"+arg1);
                		mRvaCaseMode = arg1;
                		isHandled = true;
                		Message.obtain(m_mainHandler, 1054).sendToTarget();
                	}
                	else if(cmd == 82)
                	{
                		Log.i("CommTask", "receive CMD.H264_VIDEO_CLIENT isFullScreen:"+isFullScreen+" arg:"+arg1);

                		if(isFullScreen == false)
                		{
			                    nhsc = arg1;
                		}
                		isHandled = true;
                	}
                	else if(cmd == 97)
                	{
                		Log.i("CommTask", "receive CMD.ANNOTATION with arg:"+arg1+" userID:"+userID);
                		if (arg1 == 0 || arg1 == 1) 
                		{
                			isHandled = true;
						}
                		else if(arg1 == 2 || arg1 == 13)
                		{
                			isHandled = true;
                			if(airnoteSocketClient.openConnection(getServerIp(), 20161))
                			{
                				airnoteSocketClient.startReceivingData();
                				
                				if(!isSupportFeatureList() || getAirNoteVersion() < 3.0)
                					airnoteSocketClient.sendData(97, getMyUserID(), 4, 0, null);
                			}
                		}
                		else if(arg1 == 12)
                		{
                			AirNoteDialog.airnoteCurrAnnotator = userID;
                		}
                		else if (arg1 == 15) 
                        {
                			isHandled = true;
                			mAppSystemServiceClient.getData("/download-server/v1/airnote/getfile?file_type=0",
                                    Message.obtain(m_mainHandler, 97, 4, 0, null));
                        } 
                		else if (arg1 == 16) 
                        {
                			isHandled = true;
                        } 
                		else if (arg1 == 17) 
                        {
                			isHandled = true;
                			mAppSystemServiceClient.getData("/download-server/v1/airnote/getfile?file_type=2",
                                    Message.obtain(m_mainHandler, 97, 4, 0, null));
                        } 
                		else if (arg1 == 18) 
                        {
                			isHandled = true;
                        } 
                		else if (arg1 == 20) 
                        {
                			AirNoteDialog.airnoteState = 20;
                			AirNoteDialog.airnoteUserId = -1;
                        } 
                		else if (arg1 == 21) 
                        {
                			AirNoteDialog.airnoteState = 21;
                			AirNoteDialog.airnoteUserId = -1;
                			AirNoteDialog.airnoteCurrAnnotator = -2;
                			airnoteSocketClient.stopReceivingData();
                        } 
                		else if (arg1 == 22) 
                        {
                			AirNoteDialog.airnoteState = 22;
                			AirNoteDialog.airnoteUserId = userID;
                			AirNoteDialog.airnoteCurrAnnotator = -2;
                        }
                	}
                	else if(cmd == 98)
                	{
                		String url = new String(readPayload(first_byte));
                		
                		Log.i("CommTask", "receive CMD.URL_SHARING with url:"+url);
                		Message msg = new Message();
                		msg.what = 98;
                		msg.obj = url;
                		msg.arg1 = userID;
                		m_mainHandler.sendMessage(msg);
                		
                		isHandled = true;
                	}
                	else if(cmd == 103)
                	{
                		Log.i("CommTask", "receive CMD.REQUEST_TEACHER_PRIORITY with arg:"+arg1);
                		Message msg = new Message();
                		msg.what = 103;
        	            msg.arg1 = arg1;
        	            m_mainHandler.sendMessage(msg);
        	            isHandled = true;
                	}
                	else if(cmd == 34)
                	{
                		Log.i("CommTask", "receive CMD.SCREEN_LOCK_UNLOCK with arg:"+arg1);
                		if(arg1 == 0x00)
                			isScreenLock = true;
                		else if(arg1 == 0x01)
                			isScreenLock = false;
                		
                    	Message msg = new Message();
                		msg.what = 34;
                		msg.arg1 = arg1;
                		m_mainHandler.sendMessage(msg);
                		
                		isHandled = true;
                	}
                	else if(cmd == 36)
                	{
                		Log.i("CommTask", "receive CMD.CLIENT_REMOVE arg:" + arg1+"isConnected:"+isConnected);
                		if (arg1 == 0)
                		{
                			if(isConnected == true)
                			{
                				isUserDisconnect = true;
                				Message msg = new Message();
                                msg.what = 121;
                                msg.arg1 = 0;
                                m_mainHandler.sendMessage(msg);
            	                isHandled = true;
                			}
                		}
                		else if(arg1 == 1)//host remove 1 user
                		{
                			getClientRecord(group_record, userID);
                            synchronized (m_userlist_sync_object) {
                                Log.i("CommTask", "remove user isSessionLocked:" + isSessionLocked);
                                if (isSessionLocked == true) {
                                    if (group_record != null && group_record.size() > 0) {
                                        for (int i = 0; i < group_record.size(); i++) {
                                            if (group_record.get(i).device_id == userID) {
                                                group_record.remove(i);
                                            }
                                        }
                                    }
                                }
                            }
                			removeUser(userID);
                			Message msg = new Message();
                			msg.what = 36;
                			msg.arg1 = 1;
                			m_mainHandler.sendMessage(msg);
                		}
                		isHandled = true;
                	}
                	else if(cmd == 12)
                	{
                		Log.i("CommTask", "receive CMD.MODERATOR_RELEASED");
                		withModerator = false;
                		Message msg = new Message();
    	                msg.what = 12;
    	                msg.arg1 = 0;
                        m_mainHandler.sendMessage(msg);
                    
                        isHandled = true;
                	}
                	else if(cmd == 110)
                	{
                		Log.i("CommTask", "receive CMD.RVA_ENTERPRISE_V2");
                		g_is_edition = 3;
                		set_m_corporation_edition(true);
                		
                		Message msg = new Message();
    	                msg.what = 110;
    	                msg.arg1 = 0;
                        m_mainHandler.sendMessage(msg);
                    
                        isHandled = true;
                	}
                	else if(cmd == 111)
                    {
                    	Log.i("CommTask", "receive CMD.RVA_EDUCATION");
                    	g_is_edition = 2;
                		set_m_corporation_edition(false);
                		
                		Message msg = new Message();
    	                msg.what = 111;
    	                msg.arg1 = 0;
                        m_mainHandler.sendMessage(msg);
                    
                        isHandled = true;
                    }
                	else if(cmd == 112)
                	{
                		Log.i("CommTask", "receive CMD.QR_CODE_IMAGE");
                		int img_size = read_qr_image_data_inputstream();
                		Log.i("CommTask", "receive qr img length:"+img_size);
                		
                		if(img_size >= 0)
                			m_qr_bmp = BitmapFactory.decodeByteArray(m_recvbuf, 0,
                				img_size);
                	}
                	else if(cmd == 84)
                	{
                		Log.i("CommTask", "receive CMD.FEATURE_LIST");
                		m_support_feature_list = true;
                		
                		String feature_list = new String(readPayload(first_byte));
                		
                		Log.i("CommTask", "receive CMD.FEATURE_LIST with feature_list:"+feature_list);
                		if(feature_list.length() > 0)
                			parseFeatureList(feature_list);
                	}
                	else if(cmd == 85)
                	{
                		Log.i("CommTask", "receive CMD.WINDOW_ZOOM userID:"+userID+" arg:"+arg1);
                		m_window_status = arg1;
                		if(arg1 == 0)
                			Log.i("CommTask", "receive CMD.WINDOW_ZOOM NORMAL_SIZE");
                		else if(arg1 == 1)
                			Log.i("CommTask", "receive CMD.WINDOW_ZOOM MIN_SIZE");
                		else if(arg1 == 2)
                			Log.i("CommTask", "receive CMD.WINDOW_ZOOM MAX_SIZE");
                	}
                	else if(cmd == 87)
        			{
                		Log.i("CommTask", "receive REMOTE_CONTROLER arg:"+arg1);
    					int remote_controller_cmd = -1;
    					remote_controller_cmd = m_recvbuf[2];
    					Log.i("CommTask", "receive REMOTE_CONTROLER remote_controller_cmd:"+remote_controller_cmd);
    					Message msg = new Message();
        				msg.what = 87;
        				msg.arg1 = remote_controller_cmd;
        				msg.arg2 = arg1;
        				m_mainHandler.sendMessage(msg);
            	        isHandled = true;
        			}
                	else if(cmd == 86)
                	{
                		Log.i("CommTask", "receive MIRRORING_PERMISION arg:"+arg1);
                		if(arg1 == 0)
                			m_need_mirroring_permission = false;
                		else if(arg1 == 1)
                			m_need_mirroring_permission = true;
                		
                		isHandled = true;
                	}
                	else if(cmd == 108)
    				{
    					Log.i("CommTask", "receive CMD.POLLING_VOTING with arg:"+arg1);
    					byte[] received = null;
    					if(arg1==0 || arg1==1)
    					{
    						received = readPayload(first_byte);
    					}
    					else if(arg1==2)
    					{
    						VotingDialog.questionData = null;
    						VotingDialog.clearSubmitAns();
    						received = new byte[1];
    					}
    					else if(arg1==3)
    					{
    						if(createDataConnection())
							{
    							exchangeReadThread.start();
    							exchangeWriteThread.sendData(108, getMyUserID(), 3, null);
							}
    					}
    					
    					if(received != null)
    					{
    						Message msg = new Message();
    						msg.what = 108;
    						msg.arg1 = arg1;
    						msg.arg2 = userID;
    						msg.obj = received;
    						m_mainHandler.sendMessage(msg);
    					}
                        isHandled = true;
    				}
                	else if(cmd == 105)
                	{
                		Log.i("CommTask", "receive CMD.POLLING_VOTING_V2 with arg:"+arg1);
                		if(arg1==0)
    					{
    						if(createDataConnection())
							{
    							exchangeReadThread.start();
    							exchangeWriteThread.sendData(105, getMyUserID(), 3, 0, null);
							}
    					}
    					else if(arg1 == 2)
    					{
    						Message msg = new Message();
    						msg.what = cmd;
    						msg.arg1 = arg1;
    						msg.arg2 = userID;
    						msg.obj = (int)arg1;
    						m_mainHandler.sendMessage(msg);
    					}
                		isHandled = true;
                	}
                	else if(cmd == 109)
    				{
    					Log.i("CommTask", "receive CMD.UPLOAD_GROUP_DATA");
    					int hostUser = getHostUser();
    					int myUser = getMyUserID();
    					System.out.println("hostUser id:"+getHostUser());
    					System.out.println("myUser id:"+getMyUserID());
    					if(hostUser == myUser)
    					{
    						System.out.println("I AM THE HOST");
    						read_qr_image_data_inputstream(); // the XML still follows: consume it
    						isHandled = true;
    					}
    					else
    					{
    						int img_size = read_qr_image_data_inputstream();
        					Log.i("CommTask", "receive xml length:"+img_size);
        					
        					if (img_size < 0) {
        						isHandled = true;
        					} else try {
        						String strXML = new String(m_recvbuf, 0, img_size, "UTF-8");
        						Log.i("CommTask", "receive xml data:"+strXML);
        						
        						m_isCreatingGroupList = true;
        						Message msg = new Message();
        						msg.what = 109;
        						msg.obj = strXML;
        						m_mainHandler.sendMessage(msg);
        						isHandled = true;
        					} catch (UnsupportedEncodingException e) {
        						e.printStackTrace();
        					}
    					}
    				}
                	else if(cmd == 114)
                	{
                		Log.i("CommTask", "receive CMD.DISPLAY_SETTING");
                	}
                	else if(cmd == 115)
                	{
                		Log.i("CommTask", "receive CMD.DISPLAY_LANGUAGE");
                	}
                	else if(cmd == 42)
                	{
                		Log.i("CommTask", "receive CMD.MEETING_ID");
                		try {
	                		String meetingID = new String(m_recvbuf, 4, first_byte-4, "UTF-8");
	                		setMeetingID(meetingID);
                		}catch(Exception e) {
                			e.printStackTrace();
                		}
                	}
                	else if(cmd == 119)
                	{
                		Log.i("CommTask", "receive CMD.DEVICE_NAME");
                		try {
	                		String device_name = new String(m_recvbuf, 4, first_byte-4, "UTF-8");
	                		setRvaRoomName(device_name);
                		} catch (Exception e) {
                			e.printStackTrace();
                		}
                	}
                	else if (cmd == 121) {
                		Log.i("CommTask", "receive CMD.CM_RESET_RVA");
                		Message msg = new Message();
		                msg.what = 121;
		                msg.arg1 = 0;
		                m_mainHandler.sendMessage(msg);
            	    
		                isHandled = true;
                	}
                	else if(cmd == 122)
    				{
                		Log.i("CommTask", "receive CMD.CM_RESET_DEVICE");
                		try 
                		{
                			Thread.sleep(3000);
                		} catch (InterruptedException e) {
                			e.printStackTrace();
                		}
                		
                		Message msg = new Message();
		                msg.what = 122;
		                msg.arg1 = 0;
		                m_mainHandler.sendMessage(msg);
            	    
		                isHandled = true;
    				}
                	else if(cmd == 9)
                	{
                		Log.i("CommTask", "receive CMD.MODERATOR_DENIED");
                	}
                	else if(cmd == 10)
                	{
                		Log.i("CommTask", "receive CMD.MODERATOR_APPROVED");
                	}
                	else if(cmd == 125)
                	{
                		Log.i("CommTask", "receive CMD.CM_STATUS:"+arg1);
                		if(arg1 == 2)
                		{
	                		withModerator = true;
	                		Message msg = new Message();
	    	                msg.what = 125;
	    	                msg.arg1 = 2;
	                        m_mainHandler.sendMessage(msg);
	                    
	                        isHandled = true;
                		}
                		else if(arg1 == 6)
                		{
                			g_is_edition = 2;
                			withModerator = false;
                			
                			deleteAllUserExceptHost();
                			
	                		Message msg = new Message();
	    	                msg.what = 125;
	    	                msg.arg1 = 6;
	                        m_mainHandler.sendMessage(msg);
	                    
	                        isHandled = true;
                		}
                		else if(arg1 == 12)
                		{
                			Log.i("CommTask", "session lock, close cmd connection");
	                		com_connection_close(); 
	                		m_run_flag = false;
                			
	                		Message msg = new Message();
	    	                msg.what = 125;
	    	                msg.arg1 = 12;
	                        m_mainHandler.sendMessage(msg);
	                    
	                        isHandled = true;
                		}
                		else if(arg1 == 5)
                		{
                			withModerator = true;
                			VotingDialog.clearStudentDataAndMode();
                		}else if(arg1 == 4){
                			withModerator = false;
        				}
                    }
                	else if(cmd == 8)
                	{
                		Log.i("CommTask", "receive CMD.MODERATOR_REQUEST");
                		
                    }
                	else if(cmd == 23)
                	{
                		Log.i("CommTask", "receive CMD.MODERATOR_BROADCAST_REQUEST");
                		
                    }
                	else if(cmd == 123)
                	{
                		Log.i("CommTask", "receive CMD.CM_RECONNECTION_ALLOWED");
                		synchronized(m_userlist_sync_object)
                    	{
                			client_record.clear();
                    	}
                		
                		sendCmdToConnectionMgr(31);
                		start_send_keepalive_msg();
                		isConnected = true;
                		
                		m_dataThread.startRun(m_com_serverIP);
                		
                		Message msg = new Message();
                        msg.what = 1005;
                        msg.arg1 = 0;
                        m_mainHandler.sendMessage(msg);
                        
                        isHandled = true;
                	}
                	else if(cmd == 126)
                	{
                		Log.i("CommTask", "receive CMD.CM_CONNECTION_APPROVAL isSessionLocked:"+isSessionLocked+" isMatch:"+isMatch);
						if(isMatch)
						{
							myUserID = userID;
							if(mAppSystemServiceClient != null)
							{
								mAppSystemServiceClient.setUserId(myUserID);
							}
							if(getSupportAppSystemService())
								mAppSystemServiceClient.start_run();

							isUserDisconnect=false;
							isConnected = true;
							//send viewer request
							cmd_status = sendCmdToConnectionMgr(13, userID);
							mIsHandleRemoteControlModeratorViewerRequestArg = true;
							Log.i("CommTask", "send MODERATOR_VIEWER_REQUEST receive status:"+cmd_status);
							
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

                            if (isSessionLocked) {
                                sendCmdToConnectionMgr(38);
                            }
							
							start_send_keepalive_msg();
							isConnected = true;

							LoginActivity.getConnServiceInstance()
									.setConnectionType(1);
	
							mRvaCaseMode = 1;
						}
						else
						{
							if(!isMatch)
							{
								Log.i("CommTask", "CM_CONNECTION_APPROVAL isMatch=false isCompatible:"+isCompatible);
								if(!isCompatible)
								{
									Message msg = new Message();
			    	                msg.what = 1009;
			                        msg.arg1 = 1;
			                        msg.obj = m_com_serverIP;
			                        m_mainHandler.sendMessage(msg);
								}
								else
								{
									if(!isVersionMatch)
									{
										Message msg = new Message();
				    	                msg.what = 1009;
				    	                msg.arg1 = 0;
				    	                msg.obj = m_com_serverIP;
				                        m_mainHandler.sendMessage(msg);
									}
								}
								sendCmdToConnectionMgr(1);
								stopRun();
								isHandled = true;
							}
						}
                	}
                	else if(cmd == 29)
                	{
                		Log.i("CommTask", "receive CMD.SPLIT_SCREEN_READY");
                		
                		isFullScreen = false;
                		if(m_dataThread != null && m_dataThread.m_isMirroring)
                		{
                			Log.i("CommTask", "m_dataThread.stopRun 1");
                			m_dataThread.stopRun();
                            if(isPresenter()) {
                                if(isNovoCast()) {
                                    if(double_rva_version < 4.3) {
                                        Log.i("CommTask", "receive CMD.SPLIT_SCREEN_READY stopMediaProjection");
                                    }
                                }
                            }
                		}

	                    	Message msg = new Message();
	                        msg.what = 1008;
	                        msg.arg1 = 0;

	                        m_mainHandler.sendMessage(msg);

                            if(isNovoCast()) {
                                if(double_rva_version < 4.3) {
                                    if(isSupportMirror())
                                    {
                                        m_dataThread.openDataConnection();
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

	                        Message msg2 = new Message();
	                        msg2.what = 29;
	                        msg2.arg1 = 0;
	                        m_mainHandler.sendMessage(msg2);
	                        isHandled = true;
                	}
                	else if(cmd == 30)
                	{
                		Log.i("CommTask", "receive CMD.FULL_SCREEN_READY");
                		isFullScreen = true;

                		Message msg = new Message();
                        msg.what = 1008;
                        msg.arg1 = 0;
                        m_mainHandler.sendMessage(msg);

                        Message msg2 = new Message();
                        msg2.what = 30;
                        msg2.arg1 = 0;
                        m_mainHandler.sendMessage(msg2);
                        
                        isHandled = true;
                	}
                	else if(cmd == 32)
                	{
                		Log.i("CommTask", "receive CMD.REQUEST_CANCELLED");
                		Message msg = new Message();
    	                msg.what = 32;
    	                msg.arg1 = 0;
                        m_mainHandler.sendMessage(msg);
                        isHandled = true;
                	}
                	else if(cmd == 2)
                	{
                		Log.i("CommTask", "receive CMD.VIEWER_REQUEST with userID:"+userID+", screenNumber:"+arg1);
                    }
                	else if(cmd == 15)
                	{
                		Log.i("CommTask", "receive CMD.MODERATOR_VIEWER_APPROVED");
                		
                    }
                	else if(cmd == 62)
                	{
                		Log.i("CommTask", "receive CMD.CM_VIEWER_STOPPED");
                		Log.i("CommTask", "m_dataThread.stopRun 2");
                		m_dataThread.stopRun();
                	}
                    else if(cmd == 60)
                    {
                    	Log.i("CommTask", "receive CMD.CM_VIEWER_STARTED ip:"+m_com_serverIP+"with userID:"+userID+", screenNumber:"+arg1);
                    	isHandled = true;
                    	long current = System.currentTimeMillis();
                    	if(current-m_receive_viewer_started_time > 1000) 
                        {
                    		m_receive_viewer_started_time = current;
                			FileExplorerActivity.m_viewer_started_time = System.currentTimeMillis();
                			if(isSupportMirror())
                    		{
                    			Log.i("CommTask", "receive CMD.CM_VIEWER_STARTED set m_can_mirror true client size:"+client_record.size());
                    			m_can_mirror = true;
                    			
                    			int presenterCount = getPresenterCount();
                    			Log.i("CommTask", "receive CMD.CM_VIEWER_STARTED presenterCount:"+presenterCount);
                    			if(arg1 > 0)
                    			{
                    				isFullScreen = false;
                    				if(m_full_screen_dataThread != null && m_full_screen_dataThread.m_isMirroring)
	                        		{
	                        			m_full_screen_dataThread.stopRun();
	                        		}
                    			}
                    			else
                    			{
                    				isFullScreen = true;
                    				sendCmdToConnectionMgr(67, getMyUserID());
                    				
                    				if(m_dataThread != null && m_dataThread.m_isMirroring)
                    				{
                    					if((isNovoTouch() && double_rva_version >= 3.0) || isNovoTouch_NT1001()
                    							|| isSupportFeatureList()
                                                || (isNovoPro2() && double_rva_version>=2.7)
                                                || (isNovoCast() && double_rva_version>=4.3)
                                                || (isB100() && double_rva_version>=3.0)
                                                || (isNovoVue() && double_rva_version>=3.1)
                                                || isX300()
                                                || (isX100() && double_rva_version >= 3.0))
                                        {
                    					}
                                        else
                    					{
                    						Log.i("CommTask", "m_dataThread.stopRun 3");
                    						m_dataThread.stopRun();
                                        }
                    				}
                    			}
                    			
                                if(isNovoCast() && double_rva_version < 4.3 && isSupportMirror())
                                {
                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                else if(isX100() && isSupportMirror())
                                {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                    		}
                    		else
                    		{
                    			Log.i("CommTask", "receive CMD.CM_VIEWER_STARTED set m_can_mirror false");
                    			if(m_dataThread != null)
                    			{
                    				Log.i("CommTask", "m_dataThread.stopRun 3-1");
                    				m_dataThread.stopRun();
                    			}
                    			m_can_mirror = false;
                    		}
                    		
                    		Message msg = new Message();
        	                msg.what = 1008;
        	                msg.arg1 = 0;
        	                m_mainHandler.sendMessage(msg);
        	                
        	                if(isSupportMirror())
                			{
        	                	Log.i("CommTask", "########isFullScreen:"+isFullScreen);
                    			if(!isFullScreen)
                    			{
                    				m_dataThread.startRun(m_com_serverIP);
                    				if(m_dataThread != null)
                    					m_dataThread.openDataConnection();
                    			}
                    			else
                    			{
                    				if(double_rva_version >= 2.5)
                    				{
                    					if(isNovoTouch() || isNovoTouch_NT1001() 
                    							|| isSupportFeatureList()
                                                || (isNovoPro2() && double_rva_version>=2.7)
                                                || (isNovoCast() && double_rva_version>=4.3)
                                                || (isB100() && double_rva_version>=3.0)
                                                || (isNovoVue() && double_rva_version>=3.1)
                                                || isX300()
                                                || (isX100() && double_rva_version >= 3.0))
                                        {
                    						m_dataThread.startRun(m_com_serverIP);
                    						m_dataThread.openDataConnection();
                    					}
                                        else
                    					{
                    						if(isFullScreen && mIsPlaybackMode)
                    						{
                    							sendCmdToConnectionMgr(66);
                    						}
                    						else
                    						{
                    							sendCmdToConnectionMgr(67);
                    						}
                    						m_full_screen_dataThread.startRun(m_com_serverIP);
                    					}
                    				}
                    				else
                    				{
                    					m_dataThread.startRun(m_com_serverIP);
                    					m_dataThread.openDataConnection();
                    				}
                    			}
        	                }
        	                else
        	                {
        	                	Log.i("CommTask", "receive CMD.CM_VIEWER_STARTED m_dataThread:"+m_dataThread);
        	                	if(m_dataThread != null)
        	                	{
        	                		m_dataThread.startRun(m_com_serverIP);
        	                		Log.i("CommTask", "openDataConnection 3");
        	                		m_dataThread.openDataConnection();
        	                	}
        	                }
        	                waitStateChange();
                    	}
                    }
                    else if(cmd == 72)
                    {
                    	Log.i("CommTask", "receive PIN_VALUE arg:"+arg1);
                    	if(arg1 == 0)
                    	{
                    		isPinNecessary = false;
                    	}
                    	else if(arg1 == 1)
                    	{
                    		isPinRequired = true;
                    		isPinNecessary = true;
                    	}
                    	
                    	byte[] pin_value_buf=new byte[4];
                    	for(int i=0;i<4;i++)
                    	{
                    		pin_value_buf[i] = m_recvbuf[i+4];
                    	}
                    	
                    	pin_value = byteArrayToInt(pin_value_buf);
                    	Log.i("CommTask", "pin_value received");
                		
                		Message msg = new Message();
                		msg.what = 72;
                		msg.arg1 = pin_value;
                		msg.arg2 = arg1;
                		m_mainHandler.sendMessage(msg);
            	        isHandled = true;
                    }
                    else if(cmd == 68)
                    {
                    	Log.i("CommTask", "receive PIN_REQUIRED");
                    	isPinRequired = true;

                    	Message msg = new Message();
                		msg.what = 68;
                		msg.arg1 = pin_value;
                		m_mainHandler.sendMessage(msg);
            	        isHandled = true;
                    }
                    else if(cmd == 69)
                    {
                    	Log.i("CommTask", "receive CMD.PIN_NOT_REQUIRED");
                    	isPinRequired = false;

                    	Message msg = new Message();
                		msg.what = 69;
                		msg.arg1 = 0;
                		m_mainHandler.sendMessage(msg);
            	        isHandled = true;
                    }
                    else if(cmd == 70)
                    {
                    	mRvaScreenWidth = ByteBuffer.wrap(m_recvbuf, 4, 7).getInt();
                    	mRvaScreenHeight = ByteBuffer.wrap(m_recvbuf, 8, 11).getInt();
                    	Log.i("CommTask", "receive CMD.SCREEN_RESOLUTION mRvaScreenWidth:"+mRvaScreenWidth+" mRvaScreenHeight:"+mRvaScreenHeight);
                    }
                	else if(cmd == 94)
                    {
                    	Log.i("CommTask", "receive CMD.NVC_EDITION_STRING");
                    	byte[] receive_buf = new byte[Math.max(0, first_byte-4)];
                    	for(int i=0;i<receive_buf.length;i++)
                    		receive_buf[i] = m_recvbuf[i+4];
                    	
                    	m_edition = new String(receive_buf);
				    	Log.i("CommTask", "m_edition:"+m_edition);
                    }
                    else if(cmd == 116)
                    {
                    	Log.i("CommTask", "receive CMD.RVA_VERSION");
                    	byte[] receive_buf = new byte[Math.max(0, first_byte-4)];
                    	for(int i=0;i<receive_buf.length;i++)
                    		receive_buf[i] = m_recvbuf[i+4];
                    	
                    	rva_version = new String(receive_buf);
    		        	Log.i("CommTask", "rva_version:"+rva_version);
    		        	double_rva_version = Double.parseDouble(rva_version.substring(1, 4));
    		        	Log.i("CommTask", "double_rva_version:"+double_rva_version);
    		        	Log.i("CommTask", "LoginActivity.app_version:"+LoginActivity.app_version);
    		        	Log.i("CommTask", "nvc_model:"+nvc_model);
    		        	//watch out for version modification
    		        	if(isSupportFeatureList() 
										|| (nvc_model.equals("NovoConnect-NC-X300") && (rva_version.contains("v3.0")))
										|| (nvc_model.equals("NovoConnect-NC-X100") && (rva_version.contains("v3.0")))
										|| (nvc_model.equals("NovoConnect-NT1000") && (rva_version.contains("v3.0")))
										|| (nvc_model.equals("NovoConnect-NT1001"))
										|| (nvc_model.equals("NovoConnect-NT2000"))
										|| (nvc_model.equals("NovoConnect-NC-B100") && (rva_version.contains("v3.0")))
										|| (nvc_model.equals("NovoConnect-NC-X100") && (rva_version.contains("v3.0")))
                                        || (nvc_model.equals("NovoConnect-B380") && (rva_version.contains("v2.7")))
                                        || (nvc_model.equals("NovoConnect-NE3000") && (double_rva_version >= 3.0) && (double_rva_version <= 3.1))
                                        || (nvc_model.equals("NovoConnect-NC1000") && (double_rva_version >= 3.0) && (double_rva_version <= 4.3))
                                        || (nvc_model.equals("NovoConnect-NV1000") && (double_rva_version >= 3.0) && (double_rva_version <= 3.1))

		        	){
    		        		
    		        		isCompatible = true;
    		        		Log.i("CommTask", "set isCompatible 1:"+isCompatible);
    		        		if(LoginActivity.m_version != null) {
	    		            	if(LoginActivity.m_version.contains("3.2.2") || LoginActivity.m_version.contains("3.2.3")) {
	    		            		if(nvc_model.equals("NovoConnect-NC-B100") || nvc_model.equals("NovoConnect-NC-X900")) {
	    		            			isCompatible = false;
	    		            			Log.i("CommTask", "set isCompatible 2:"+isCompatible);
	    		            		}
	    		            	}
    		        		}
    		            	
    		            	if(isCompatible) {
	    		        		Log.i("CommTask", "version match");
	    		        		isVersionMatch = true;
	    		        		isMatch = true;
	    		        		if(isSupportMirror())
	    		        		{
	    		        			Log.i("CommTask", "send ANDROID_MIRRORING m_support_chromebook_mirroring:"+m_support_chromebook_mirroring);
	    		        			if(LoginActivity.isChromebook)
	    		        			{
	    		        				if(m_support_chromebook_mirroring)
	        		        				sendCmdToConnectionMgr(83, userID, 4);
	        		        			else
	        		        				sendCmdToConnectionMgr(83, userID, 1);
	    		        			}
	    		        			else if(LoginActivity.bTablet) {//for tablet
	    		        					sendCmdToConnectionMgr(83, userID, 1);
	    		        			} else
	    		        				sendCmdToConnectionMgr(83, userID, 2);
	    		        		}
	    		        		
	    		        		if(nvc_model.equals("NovoConnect-T336")) {
	    		        			Message msg = new Message();
	    			                msg.what = 1013;
	    			                msg.arg1 = 0;
	    			                m_mainHandler.sendMessage(msg);
	    			                isHandled = true;
	    		        		}
    		            	}
    		        	}
		            	else
		            	{
    		        		isCompatible = false;
    		        		Log.i("CommTask", "set isCompatible 3:"+isCompatible);
    		        		isMatch = false;
    		        	}
                    }
                    else if(cmd == 117)
                    {
                    	Log.i("CommTask", "receive CMD.BSP_VERSION");
                    	byte[] receive_buf = new byte[Math.max(0, first_byte-4)];
                    	for(int i=0;i<receive_buf.length;i++)
                    		receive_buf[i] = m_recvbuf[i+4];
                    	
                    	m_bsp_version = new String(receive_buf);
				    	Log.i("CommTask", "BSP_VERSION:"+m_bsp_version);
                    }
                    else if(cmd == 118)
                    {
                    	Log.i("CommTask", "receive CMD.NVC_MODEL");
                    	byte[] receive_buf = new byte[Math.max(0, first_byte-4)];
                    	for(int i=0;i<receive_buf.length;i++)
                    		receive_buf[i] = m_recvbuf[i+4];
                    	
                    	nvc_model = new String(receive_buf);
				    	Log.i("CommTask", "NVC_MODEL:"+nvc_model);
				    	if(nvc_model.equals("NovoConnect-NE3000") || nvc_model.equals("NovoConnect-NE4000"))
				    		mModel = 1;
				    	else if(nvc_model.equals("NovoConnect-B380"))
				    		mModel = 0;
				    	else if(nvc_model.equals("NovoConnect-B100")||
                                nvc_model.equals("NovoConnect-NC300")||
                                nvc_model.equals("NovoConnect-NC400") ||
                                nvc_model.equals("NovoConnect-NC1000") )
				    		mModel = 4;
				    	else if(nvc_model.equals("NovoConnect-NT1000") || nvc_model.equals("NovoConnect-NT1001"))
				    		mModel = 2;
				    	else if(nvc_model.equals("NovoConnect-NV1000"))
				    		mModel = 5;
                        else if(nvc_model.equals("NovoConnect-NC-B100"))
                            mModel = 3;
                    }
                    else if(cmd == 71)
                    {
                    	Log.i("CommTask", "receive CMD.NETWORK_MODE with msg_length:"+first_byte+" double_rva_version:"+double_rva_version);
                    	Log.i("CommTask", "receive CMD.NETWORK_MODE NovoConstant.isNovoPro():"+isNovoSerials());
                    	Log.i("CommTask", "msg_length:"+first_byte);
				    	if(m_recvbuf[3] == 0) {
				    		Log.e("CommTask", "rva is client mode");
				    		rva_mode = 1;
				    	}
				    	else if(m_recvbuf[3] == 1) {
				    		Log.e("CommTask", "rva is hotspot mode");
				    		rva_mode = 2;
				    	}
				    	else if(m_recvbuf[3] == 2){
				    		Log.e("CommTask", "rva wifi turn off");
				    		rva_mode = 3;
				    	}
				    	
                        if(isNovoSerials())
				    	{
				    		if(double_rva_version < 1.5)
				    		{
				    			byte[] receive_buf = new byte[Math.max(0, first_byte-4)];
		                    	for(int i=0;i<receive_buf.length;i++)
		                    		receive_buf[i] = m_recvbuf[i+4];

				    			String ssid = new String(receive_buf);
				    			Log.i("CommTask", "ssid:"+ssid);
				    			connecting_ssid = ssid;
				    		}
				    		else
					    		handleNetworkMode();
				    	}
				    	else
				    	{
				    		handleNetworkMode();
				    	}
				    	
				    	Message.obtain(m_mainHandler, 1054).sendToTarget();
                    }
				    else if(cmd == 127)
				    {
				    	Log.i("CommTask", "receive CMD.CM_INVALID_CMD, arg = " + arg1);
				    	
				    	if (arg1 != 3)
				    	{
				    		com_connection_close();
							m_run_flag = false;
                            Message msg = new Message();
                            msg.what = 127;
                            msg.arg1 = arg1;
                            m_mainHandler.sendMessage(msg);
				    	}
				    	
				    	isHandled = true;
				    }
                    else if(cmd == 57)
                    {
                    	Log.i("CommTask", "receive CMD.CM_VIEWER_PAUSE");
                    	Message msg = new Message();
	                    msg.what = 57;
	                    msg.arg1 = 0;
	                    m_mainHandler.sendMessage(msg);
	                    isHandled = true;
                    }
                    else if(cmd == 58)
                    {
                    	Log.i("CommTask", "receive CMD.CM_VIEWER_RESUME");
                    	Message msg = new Message();
	                    msg.what = 58;
	                    msg.arg1 = 0;
	                    m_mainHandler.sendMessage(msg);
                        isHandled = true;
                    }
                    else if(cmd == 6)
                    {
                    	Log.i("CommTask", "receive CMD.VIEWER_RELEASE userID:"+userID);
                    	mIsProjecting = false;
        	    		m_window_status = -1;
        	    		if(m_dataThread != null && m_dataThread.m_isMirroring)
                		{
        	    			Log.i("CommTask", "receive CMD.VIEWER_RELEASE m_dataThread.stopRun");
                			Log.i("CommTask", "m_dataThread.stopRun 4");
                			m_dataThread.stopRun();
                		}
                		if(m_full_screen_dataThread != null && m_full_screen_dataThread.m_isMirroring)
                		{
                			Log.i("CommTask", "receive CMD.VIEWER_RELEASE m_full_screen_dataThread.stopRun");
                			m_full_screen_dataThread.stopRun();
                		}
        	    		Log.i("CommTask", "m_dataThread.stopRun 5");
                		m_dataThread.stopRun();
                		Message msg = new Message();
    	                msg.what = 6;
    	                msg.arg1 = 0;
                        m_mainHandler.sendMessage(msg);
                        isHandled = true;

                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    else if(cmd == 1)
                    {
                    	Log.i("CommTask", "receive CMD.REMOVE_REQUEST userID:"+userID);
                    	removeUser(userID);
                    }
                    else if(cmd == 19)
                    {
                    	Log.i("CommTask", "receive CMD.MODERATOR_VIEWER_STATE_CHANGE arg:"+arg1);
                    	
                    	Log.i("CommTask", "2m_isCreatingGroupList:" + m_isCreatingGroupList);
						if (m_isCreatingGroupList == true) 
						{
							try {
								Thread.sleep(500);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
                    	
                    	if(isNovoCast() && double_rva_version<4.3 && arg1 == 3 && userID == getMyUserID() && isPresenter())
                    	{
                    		Message msg = new Message();
	    	                msg.what = 6;
	                        m_mainHandler.sendMessage(msg);
	                        Log.i("CommTask", "receive CMD.MODERATOR_VIEWER_STATE_CHANGE send VIEWER_RELEASE");
                    	}
					
                    	updateState(userID, arg1);
						
						sortUserList();
						
						if(isHostState(arg1))
						{
							Message msg = new Message();
							msg.what = 19;
		                    msg.arg1 = 1;
		                    m_mainHandler.sendMessage(msg);

						}else{
							Message msg = new Message();
							msg.what = 19;
		                    msg.arg1 = 0;
		                    m_mainHandler.sendMessage(msg);
						}
						isHandled = true;
                    }
                    else if(cmd == 35)
                    {
                    	Log.i("CommTask", "receive CMD.SESSION_LOCK_UNLOCK arg:" + arg1+" isUserDisconnect:" + isUserDisconnect + " isConnected:" + isConnected);
                    	if(arg1 == 5)
                    	{
                    		isSessionLocked = true;
                            group_record = (ArrayList<ClientRecord>) client_record.clone();
                            updateGroupRecord();
                    	}
                    	else if(arg1 == 3 || arg1 == 6)
                    	{
                    		Log.i("CommTask", "set isSessionLocked false 1");
                    		isSessionLocked = false;
                    		group_record = null;
                    	}
                    }
					else if (cmd == 38) 
					{
						isHandled = true;
						Log.i("CommTask", "receive CMD.SESSION_CLIENT_STATUS_REFRESH userID:" + userID);
                        byte type = m_recvbuf[4];
						
						byte[] temp_buf = new byte[Math.max(0, first_byte - 5)];
						for (int i = 0; i < temp_buf.length; i++) {
							temp_buf[i] = m_recvbuf[5 + i];
						}

						String client_name = new String(temp_buf);
						Log.i("CommTask", "receive SESSION_CLIENT_STATUS_REFRESH client_name:" + client_name);
						Log.i("CommTask", "receive SESSION_CLIENT_STATUS_REFRESH state:" + arg1);
                        Log.i("CommTask", "receive CMD.SESSION_CLIENT_STATUS_REFRESH client_record.size():" + client_record.size());
						
						synchronized(m_userlist_sync_object)
                		{
							if(group_record == null)
							{
								group_record = new ArrayList<ClientRecord>(getClientRecord());
							}
                		}
						boolean hit = checkIfNameExist(client_name);
						boolean user_add_to_session_group = checkIfNameInSessionGrou(client_name);
						Log.i("CommTask", "SESSION_CLIENT_STATUS_REFRESH client_name " + client_name + " exist:" + hit);
						if ((!hit || (hit && !user_add_to_session_group)) && client_name.length() > 0)
						{
							ClientRecord record = new ClientRecord();
							record.device_id = userID;
							record.device_name = getNewName(client_name);
							record.device_type = type;
							record.device_state = arg1;
							record.isOnLine = false;
							synchronized (m_userlist_sync_object) {
								Log.i("CommTask", "SESSION_CLIENT_STATUS_REFRESH add user:" + record.device_name);
								Log.i("CommTask", "SESSION_CLIENT_STATUS_REFRESH add id:" + record.device_id);

								group_record.add(record);
								Log.i("CommTask", "generate SESSION_CLIENT_STATUS_REFRESH message group_record size:" + group_record.size());
								for (int k = 0; k < group_record.size(); k++) {
									Log.i("CommTask", "SESSION_CLIENT_STATUS_REFRESH id:"
											+ group_record.get(k).device_id);
									Log.i("CommTask", "SESSION_CLIENT_STATUS_REFRESH device_name:"
											+ group_record.get(k).device_name);
									Log.i("CommTask", "SESSION_CLIENT_STATUS_REFRESH isOnLine:"
											+ group_record.get(k).isOnLine);
								}
							}

						}
					}
					else if (cmd == 13 || cmd == 31) 
					{
						if (cmd == 13) {
							Log.i("CommTask",
									"receive CMD.MODERATOR_VIEWER_REQUEST client_record.size:"
											+ client_record.size() + " arg:"
											+ arg1 + " userID:" + userID);
							Log.i("CommTask",
									"receive CMD.MODERATOR_VIEWER_REQUEST mIsRemoteControlConnection:"
									+ mIsRemoteControlConnection
									+ " mIsHandleRemoteControlModeratorViewerRequestArg:"
									+ mIsHandleRemoteControlModeratorViewerRequestArg
									+ " m_support_remote_control:"
									+ m_support_remote_control);

							if (mIsRemoteControlConnection) {
								if (!m_support_remote_control) {//close cmd and data connection
									sendCmdToConnectionMgr(1);

									stopRun();

									Message msg = new Message();
									msg.what = 1068;
									m_mainHandler.sendMessage(msg);
								}
								if (mIsHandleRemoteControlModeratorViewerRequestArg) {
									if (arg1 == 3) 
									{
										Message msg = new Message();
										msg.what = 1066;
										m_mainHandler.sendMessage(msg);
									} 
									else
										if(arg1 == 14) 
											{
												Message msg = new Message();
												msg.what = 1067;
												m_mainHandler.sendMessage(msg);
											}
								}
							}

							Message msg = new Message();
							msg.what = 13;
							m_mainHandler.sendMessage(msg);
						} 
						else if (cmd == 31) 
						{
							Log.i("CommTask", "receive CMD.CLIENT_STATUS_REFRESH");
						}

						synchronized(m_userlist_sync_object)
						{
							
						byte type = m_recvbuf[4]; 
						
						byte[] temp_buf = new byte[Math.max(0, first_byte - 5)];
						for (int i = 0; i < temp_buf.length; i++) 
						{
							temp_buf[i] = m_recvbuf[5 + i];
						}
						
						String client_name = new String(temp_buf);
						Log.i("CommTask", "client_name:" + client_name);
						Log.i("CommTask", "userID:" + userID);

						if (client_name.length() > 0) {
							int index = checkExistInList(userID);
							Log.i("CommTask", "MODERATOR_VIEWER_REQUEST index:" + index);
							ClientRecord record = new ClientRecord();
							record.device_id = userID;
							record.device_name = getNewName(client_name);
							record.device_type = type;
							record.device_state = arg1;
							
							record.login_time = System.currentTimeMillis();
							record.isOnLine = true;
							Log.i("CommTask", "MODERATOR_VIEWER_REQUEST device_state:" + record.device_state);
							
							for(ClientRecord temp : client_record)
							{
								if(temp.device_id == record.device_id)
									record.airNoteWindow = temp.airNoteWindow;
							}
							
							if (index >= 0) {
								client_record.set(index, record);
							} else {
								client_record.add(record);
							}
							System.out.println("name:"+ client_name + " , state:" + arg1);
							if(bUploadingToRva)
							{
								Log.i("CommTask", "update sending total count2");
								total_sending_user_count = getUserCount()-1;
							}

							Log.i("CommTask", "1m_isCreatingGroupList:"
									+ m_isCreatingGroupList);
							if (m_isCreatingGroupList == true) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
							}

							sortUserList();

							Log.e("CommTask", "UPDATE_USER_LIST:MODERATOR_VIEWER_REQUEST");
							Message msg = new Message();
							msg.what = 1000;
							msg.arg1 = 0;
							msg.obj = record;
							m_mainHandler.sendMessage(msg);

							if (isPresenterState(record.device_state, 0)) {
								Message msg2 = new Message();
								msg2.what = 30;
								msg2.arg1 = 0;
								m_mainHandler.sendMessage(msg2);
							}

							isHandled = true;
						}
						
						for (int i=0 ;i<m_recvbuf.length;i++)
						{
							m_recvbuf[i] = 0;
						}
						}
					}
					else if(cmd == 4)
					{
						Log.i("CommTask", "receive CMD.VIEWER_APPROVED, send CMD.CM_VIEWER_START with userID:"+userID+" screen_number:"+arg1);
						sendCmdToConnectionMgr(59, userID, arg1);
						boolean isHDMIIn = false;
						for(ClientRecord record : client_record)
						{
							Log.i("CommTask", "VIEWER_APPROVED record.device_id :"+record.device_id+" device_name:"+record.device_name+" device_type:"+record.device_type);
							if(record.device_id == userID && record.device_type == 14)
							{
								isHDMIIn = true;
								break;
							}
						}
						long current = System.currentTimeMillis();
						Log.i("CommTask", "VIEWER_APPROVED isHDMIIn:"+isHDMIIn+" userID:"+userID+" myUserID:"+myUserID);
						if(!isHDMIIn && userID != myUserID && current - mViewerRequestMySelfTime > 1000)
						{
							Message msg = new Message();
							msg.what = cmd;
							msg.arg1 = arg1;
							msg.arg2 = userID;
							m_mainHandler.sendMessage(msg);
						}
						isHandled = true;
					}
					else if(cmd == 106)
					{
						Log.i("CommTask", "receive PREVIEW_DATA nvc_model:"+nvc_model+" m_edition:"+m_edition);
						checkIfFileTransfering();
						Message msg = new Message();
						msg.what = 106;
						msg.arg1 = 2;
						msg.arg2 = userID;
						m_mainHandler.sendMessage(msg);
						isHandled = true;
					}
					else if(cmd == 27)
					{
						Log.i("CommTask", "receive SCREENSHOT_REQUEST");
						sendCmdToConnectionMgr(28, myUserID);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						createDataConnection();
					}
					else if(cmd == 28)
					{
						Log.i("CommTask", "receive CMD.SCREENSHOT_RESPONSE");
						if(!createDataConnection())
						{
							continue;
						}
						try {
							byte[] len_buf = new byte[4];
							input_stream.read(len_buf);
							for(int i=0;i<len_buf.length;i++)
								System.out.println("buffer["+i+"]"+len_buf[i]);
							int data_length = ByteBuffer.wrap(len_buf).getInt();
							Log.i("CommTask", "SCREENSHOT_RESPONSE data_length:"+data_length);
							ByteArrayOutputStream data_out = new ByteArrayOutputStream();
							for(int i=0;i<data_length;i++)
							{
								int b = input_stream.read();
								if(b < 0)
									break;
								data_out.write(b);
							}
							byte[] data_buf = data_out.toByteArray();
							Bitmap screenshot = BitmapFactory.decodeByteArray(data_buf, 0, data_buf.length);
							System.out.println("screenshot:"+screenshot);
							if(screenshot != null)
							{
								System.out.println("get screenshot");
								Message msg = new Message();
								msg.what = 1001;
								msg.arg2 = userID;
								msg.obj = screenshot;
								m_mainHandler.sendMessage(msg);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
				}
                if(!isHandled)
                {
	                Message msg = new Message();
	                msg.what = cmd;
	                msg.arg1 = arg1;
	                msg.arg2 = userID;
	                m_mainHandler.sendMessage(msg);
                }
                isHandled = false;
                Log.i("CommTask", "status:"+cmd_status);
                if(!cmd_status)
                {
                	com_connection_close();
                	break;
                }

             }
        }
    }

    public boolean getSupportDownloadService() {
        return m_support_download_service;
    }

    public boolean getSupportVideoClipWindowZoom(){
        return m_support_video_clip_window_zoom;
    }

    public boolean getSupportMirroringWindowZoom(){
        return m_support_mirroring_window_zoom;
    }

    public boolean getSupportAppSystemService(){
        return m_support_app_system_service;
    }

    public boolean getSupportAirNote(){
        return m_support_airnote;
    }

    public float getAirNoteVersion(){
        return m_airnote_version;
    }

    public boolean getSupportVoting(){
        return m_support_voting;
    }

    public float getVotingVersion(){
        return m_voting_version;
    }

    public boolean isAirNoteVersionInSupportRange() {
        // Both bounds are inclusive. The default of 0 means no reported version is outside the
        // range.
        return m_airnote_version >= 2.0 && m_airnote_version <= 3.0;
    }

    /**
     * Keys that are absent keep their earlier values. Presence-only keys only ever set their flag
     * to true and never clear it.
     */
    private void parseFeatureList(String msg) {
        try {
            JSONObject json_obj = new JSONObject(msg);
            if (json_obj.has("application_type")) {
                m_application_type = json_obj.getString("application_type");
            }
            if (json_obj.has("max_video_clip_number")) {
                String max_video_clip_number = json_obj.getString("max_video_clip_number");
                if (max_video_clip_number.length() > 0) {
                    try {
                        m_max_video_clip_number = Integer.parseInt(max_video_clip_number);
                        Log.i("CommTask", "parseFeatureList m_max_video_clip_number:" + m_max_video_clip_number);
                    } catch (NumberFormatException e) {}
                }
            }

            if (json_obj.has("video_clip_window_zoom")) {
                m_support_video_clip_window_zoom = true;
            }

            if (json_obj.has("mirroring_window_zoom")) {
                m_support_mirroring_window_zoom = true;
            }

            if (json_obj.has("download_service")) {
                // Boolean.parseBoolean yields true only for "true", ignoring case. Any other text
                // turns the feature off.
                m_support_download_service = Boolean.parseBoolean(json_obj.getString("download_service"));
            }

            if (json_obj.has("app_system_service")) {
                m_support_app_system_service = Boolean.parseBoolean(json_obj.getString("app_system_service"));
                if (m_support_app_system_service && getSupportAppSystemService()) {
                    mAppSystemServiceClient = AppSystemServiceClient.getInstance();
                    mAppSystemServiceClient.setServerIp(m_com_serverIP);
                    mAppSystemServiceClient.setLoginName(get_device_name());
                }
            }

            if (json_obj.has("split_screen_numbers_frames")) {
                JSONArray split_screen_numbers_frames = json_obj.getJSONArray("split_screen_numbers_frames");
                if (split_screen_numbers_frames != null) {
                    for (int i=0; i<split_screen_numbers_frames.length(); i++){
                        String frames = split_screen_numbers_frames.getString(i);
                        Log.i("CommTask", "split_screen_numbers_frames frames:" + frames);
                        if (frames != null && frames.length() > 0) {
                            // Only the first four entries are stored. Extra entries are logged and
                            // dropped, and empty entries leave their slot unchanged.
                            if (i < m_split_screen_numbers_frames.length) {
                                m_split_screen_numbers_frames[i] = Integer.parseInt(frames);
                            }
                        }
                    }
                }
            }

            if (json_obj.has("airnote")) {
                m_support_airnote = Boolean.parseBoolean(json_obj.getString("airnote"));
            }

            if (json_obj.has("airnote_version")) {
                // An empty string keeps the previous version, and so does an unparsable one,
                // because its exception is swallowed.
                if (!json_obj.getString("airnote_version").isEmpty()) {
                    try {
                        m_airnote_version = Float.parseFloat(json_obj.getString("airnote_version"));
                    } catch (NumberFormatException e) {}
                }
            }

            if (json_obj.has("voting")) {
                m_support_voting = Boolean.parseBoolean(json_obj.getString("voting"));
            }

            if (json_obj.has("voting_version")) {
                if (!json_obj.getString("voting_version").isEmpty()) {
                    try {
                        m_voting_version = Float.parseFloat(json_obj.getString("voting_version"));
                    } catch (NumberFormatException e) {}
                }
            }

            // getInt throws JSONException on a non-numeric value. The outer catch then skips every
            // key after this one, while fields set above stay applied.
            if (json_obj.has("download_server_https_port")) {
                m_download_server_https_port = json_obj.getInt("download_server_https_port");
                Log.i("CommTask", "download_server_https_port:" + m_download_server_https_port);
            }

            if (json_obj.has("chromebook_mirroring")) {
                m_support_chromebook_mirroring = json_obj.getBoolean("chromebook_mirroring");
            }

            if (json_obj.has("remote_controller")) {
                m_support_remote_control = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // waits up to 500 ms for a presenter state update, then asks the main handler to refresh
    private void waitStateChange()
    {
        // The flag is set before the thread starts, so an updateState call that arrives in between
        // still sees it and notifies.
        m_is_wait_present = true;
        Thread nt = new Thread(){
            @Override
            public void run() {
                synchronized (presentObj) {
                    try {
                        Log.i("CommTask","wait present");
                        // The wait ends on notify from updateState or after 500 ms. Either way
                        // message 60 is posted and the flag is cleared.
                        presentObj.wait(500);
                        Log.i("CommTask","notify present");
                        m_is_wait_present = false;
                        Message msg =  new Message();
                        msg.what = 60;

                        m_mainHandler.sendMessage(msg);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        nt.start();
    }

    /**
     * Collapses runs of spaces into one and trims the ends. For example, "  a   b " becomes "a b".
     * Only space characters are collapsed, and blank input returns "".
     */
    public String getNewName(String origin)
    {
        String old_name = origin.trim();
        String[] name_array = old_name.split(" ");
        System.out.println("name_array.length:" + name_array.length);
        String new_name = "";
        for(int x=0; x<name_array.length; x++)
        {
            if(name_array[x].length() <= 0)
                continue;

            System.out.println("name_array[" + x + "]: " + name_array[x]);
            new_name += name_array[x] + " ";
        }

        new_name = new_name.trim();

        return new_name;
    }

    public boolean isPresenter()
    {
        // True if my id is in the presenter list or equals the single presenter id.
        int[] presenter_array = getPresenters();
        int my_id = getMyUserID();
        int presenter_list = getOnePresenter();

        if(isPresenter(my_id, presenter_array) || (my_id == presenter_list))
            return true;

        return false;
    }

    public boolean isPresenter(int my_id, int[] presenter_array)
    {
        for(int x=0; x<presenter_array.length; x++)
        {
            if(my_id == presenter_array[x])
            {
                return true;
            }

        }

        return false;
    }

    public boolean isSupportMirror()
    {
        // These two gates come before any model check, so every model needs API level 21 or later
        // and version 2.5 or later.
        if(Build.VERSION.SDK_INT < 21)
            return false;

        if(double_rva_version < 2.5)
            return false;

        if(isNovoPro2())
            return true;

        if(isB100())
            return true;

        if(isNovoTouch() && double_rva_version >= 3.0)
        {
            return true;

        }

        if (isNovoTouch_NT1001()) {
            return true;
        }

        if (isSupportFeatureList()) {
            return true;
        }

        if (isNovoCast() && double_rva_version >= 3.1) {
            return true;

        }

        // This model is accepted only from version 3.1.
        if (isNovoEnterprise()) {
            return double_rva_version < 3.1 ? false : true;
        }

        if (isNovoVue()) {
            return true;
        }

        if (isX300()) return true;

        if (isX100()) return true;

        return false;
    }

    public boolean isNovoVue() {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("NovoConnect-NV1000"))
        {
            return true;
        }

        return false;
    }

    public boolean isX700() {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("NovoConnect-NC-X700"))
        {
            return true;
        }

        return false;
    }

    public boolean isX900() {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("NovoConnect-NC-X900"))
        {
            return true;
        }

        return false;
    }

    public boolean isX300() {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("NovoConnect-NC-X300"))
        {
            return true;
        }

        return false;
    }

    public boolean isX100() {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("NovoConnect-NC-X100"))
        {
            return true;
        }

        return false;
    }

    public boolean isNovoDisplay()
    {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("ND-K1000"))
        {
            return true;
        }

        return false;
    }

    public boolean isNovoCast()
    {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("NovoConnect-B100") || nvc_model.equals("NovoConnect-NC300") || nvc_model.equals("NovoConnect-NC400")
            ||  nvc_model.equals("NovoConnect-NC1000"))
        {
            return true;
        }

        return false;
    }

    public boolean isNovoEnterprise()
    {
        if (nvc_model.equals("NovoConnect-NE3000") || nvc_model.equals("NovoConnect-NE4000")) {
            return true;
        }

        return false;
    }

    public boolean isNovoTouch()
    {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("NovoConnect-NT1000"))
        {
            return true;
        }

        return false;
    }

    public boolean isNovoTouch_NT1001()
    {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("NovoConnect-NT1001"))
        {
            return true;
        }

        return false;
    }

    public boolean isNTCanvas() {
        // The application type must match exactly, including case.
        if(m_application_type != null && m_application_type.length() > 0) {
            if(m_application_type.equals("NTCanvas")) {
                Log.i("CommTask", "isNTCanvas true");
                return true;
            }
        }

        Log.i("CommTask", "isNTCanvas false");
        return false;
    }

    public boolean isNovoTouch_NT2000()
    {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("NovoConnect-NT2000"))
        {
            return true;
        }

        return false;
    }

    public boolean isSupportFeatureList()
    {
        if(nvc_model==null)
            return false;

        if(this.m_support_feature_list)
        {
            return true;
        }

        return false;
    }

    public boolean isNovoSerials()
    {
        if(nvc_model==null)
            return false;

        // B380 and B360 match as substrings so that model names containing them also match. The
        // others must match exactly.
        if(nvc_model.contains("NovoConnect-B380") || nvc_model.contains("NovoConnect-B360")
                || nvc_model.equals("NovoConnect-T336")|| nvc_model.equals("NovoConnect-CN360S")
                || nvc_model.equals("NovoConnect-E300")|| nvc_model.equals("NovoConnect-NE3000")
                || nvc_model.equals("NovoConnect-NE4000") || nvc_model.equals("NovoConnect-NT1000")
                || nvc_model.equals("NovoConnect-NT1001")
                || nvc_model.equals("NovoConnect-NT2000")|| nvc_model.equals("NovoConnect-NC1000")
                || nvc_model.equals("NovoConnect-NV1000") || nvc_model.equals("NovoConnect-NC-X300")
                || isSupportFeatureList() || nvc_model.equals("NovoConnect-NC-B100") || nvc_model.equals("NovoConnect-NC-X100"))
        {
            return true;
        }

        return false;
    }
    public boolean isNovoPro2()
    {
        // Matched by substring, so any model name containing this text counts.
        if(nvc_model.contains("NovoConnect-B380"))
        {
            return true;
        }

        return false;
    }

    public boolean isB100()
    {
        if(nvc_model.contains("NovoConnect-NC-B100"))
        {
            return true;
        }

        return false;
    }

    // reads length-prefixed ssid, wifi ip, lan ip and usb ip from the receive buffer
    private void handleNetworkMode() {
        m_usb_ip = "0.0.0.0";
        lan_ip = "0.0.0.0";
        rva_wifi_ip = "0.0.0.0";

        if (m_recvbuf == null || m_recvbuf.length < 5) {
            Log.w("CommTask", "handleNetworkMode: message too short");
            return;
        }

        // Java bytes are signed, so a length byte above 127 reads as negative and is rejected by
        // the check below. The payload starts at index 5 because bytes 0-3 come before the ssid
        // length at index 4.
        int ssid_length = m_recvbuf[4];
        Log.i("CommTask", "ssid_length:" + ssid_length);
        // The test is >= rather than > because the next length byte, at index 5 + ssid_length,
        // must also be inside the buffer.
        if (ssid_length < 0 || 5 + ssid_length >= m_recvbuf.length) {
            Log.w("CommTask", "handleNetworkMode: invalid ssid_length");
            return;
        }
        byte[] ssid_array = new byte[ssid_length];
        for(int i=0; i<ssid_array.length; i++)
        {
            ssid_array[i] = m_recvbuf[5+i];
        }

        // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
        String ssid = new String(ssid_array);

        Log.i("CommTask", "ssid:" + ssid);
        connecting_ssid = ssid;

        // Each length byte sits right after the previous field. For example, with ssid "ab" the
        // wifi length is at index 7 and the wifi ip starts at index 8.
        int wifi_ip_length = m_recvbuf[5+ssid_length];
        Log.i("CommTask", "wifi_ip_length:" + wifi_ip_length);
        if (wifi_ip_length < 0 || 6 + ssid_length + wifi_ip_length >= m_recvbuf.length) {
            Log.w("CommTask", "handleNetworkMode: invalid wifi_ip_length");
            return;
        }

        byte[] wifi_ip_array = new byte[wifi_ip_length];


        for(int i=0; i<wifi_ip_array.length; i++)
        {
            wifi_ip_array[i] = m_recvbuf[6+i+ssid_length];
            Log.i("CommTask", "wifi_ip_array[i]:" + wifi_ip_array[i]);
        }
        rva_wifi_ip = new String(wifi_ip_array);

        Log.i("CommTask", "rva_wifi_ip:" + rva_wifi_ip);

        int lan_ip_length = m_recvbuf[6+wifi_ip_length+ssid_length];
        Log.i("CommTask", "lan_ip_length:" + lan_ip_length);
        if (lan_ip_length < 0 || 7 + ssid_length + wifi_ip_length + lan_ip_length >= m_recvbuf.length) {
            Log.w("CommTask", "handleNetworkMode: invalid lan_ip_length");
            return;
        }
        byte[] lan_ip_array = new byte[lan_ip_length];

        for(int i=0; i<lan_ip_array.length; i++)
        {
            lan_ip_array[i] = m_recvbuf[7+i+ssid_length+wifi_ip_length];
        }
        lan_ip = new String(lan_ip_array);

        Log.i("CommTask", "lan_ip:" + lan_ip);

        int usb_ip_length = m_recvbuf[7+wifi_ip_length+ssid_length+lan_ip_length];
        Log.i("CommTask", "usb_ip_length:" + usb_ip_length);
        // Only this check uses > because no length byte follows the usb ip, so its last byte may
        // be the last byte of the buffer.
        if (usb_ip_length < 0 || 8 + ssid_length + wifi_ip_length + lan_ip_length + usb_ip_length > m_recvbuf.length) {
            Log.w("CommTask", "handleNetworkMode: invalid usb_ip_length");
            return;
        }
        byte[] usb_ip_array = new byte[usb_ip_length];

        for(int i=0; i<usb_ip_array.length; i++)
        {
            usb_ip_array[i] = m_recvbuf[8+i+ssid_length+wifi_ip_length+lan_ip_length];
        }
        m_usb_ip = new String(usb_ip_array);
        Log.i("CommTask", "m_usb_ip:" + m_usb_ip);
    }

    public void deleteAllUserExceptHost() {
        Log.i("CommTask", "deleteAllUserExceptHost client_record:" + client_record);

        if(client_record != null) {
            int myid = getMyUserID();
            // Iterating backwards keeps indices not yet visited valid when an entry is removed.
            for(int i = client_record.size()-1; i>=0; i--) {
                ClientRecord record = client_record.get(i);
                if(record.device_id != myid) {

                    // Group entries are kept but marked offline, so group membership outlives the
                    // removal from client_record.
                    if (group_record != null && group_record.size() > 0) {
                        for (int x=0; x<group_record.size(); x++){
                            if (group_record.get(x).device_id == record.device_id){
                                group_record.get(x).isOnLine = false;
                            }
                        }

                    }

                    client_record.remove(i);
                }
            }
        }
        Log.i("CommTask", "after deleteAllUserExceptHost client size:" + client_record.size());
    }

    int read_qr_image_data_inputstream()
    {
        if(m_com_socket == null)
        {
            return -1;
        }

        // The 4-byte length prefix is read into m_recvbuf, then the payload overwrites it from
        // offset 0.
        read_inputstream(0, 4);

        int msg_len = 0;
        msg_len = convert_bytes_into_int(m_recvbuf);
        if(msg_len < 0 || msg_len > m_recvbuf.length)
        {
            skip_inputstream(msg_len);
            return -1;
        }
        int msg_len2 = read_inputstream(0, msg_len);

        // A short read of the payload is reported as -1.
        if(msg_len != msg_len2)
        {
            return -1;
        }

        return msg_len;
    }

    // Reads and discards len bytes so the command stream stays in step.
    private void skip_inputstream(int len)
    {
        while(len > 0)
        {
            int got = read_inputstream(0, Math.min(len, m_recvbuf.length));
            if(got < 0)
                return;
            len -= got;
        }
    }

    int read_feature_list_data_inputstream()
    {
        int length = 0;
        if(m_com_socket == null)
        {
            return -1;
        }

        // Same framing as the QR read: a 4-byte length, then the payload at offset 0 of m_recvbuf.
        length = read_inputstream(0, 4);
        Log.i("CommTask", "read_feature_list_data_inputstream length:" + length);

        int msg_len = 0;
        msg_len = convert_bytes_into_int(m_recvbuf);

        Log.i("CommTask", "read_feature_list_data_inputstream msg_len:" + msg_len);
        int msg_len2 = read_inputstream(0, msg_len);
        Log.i("CommTask", "read_feature_list_data_inputstream msg_len2:" + msg_len2);

        // -1 signals that fewer bytes arrived than the prefix announced.
        if(msg_len != msg_len2)
        {
            return -1;
        }

        return msg_len;
    }

    private int byteArrayToInt(byte[] bytes) {
        // The value is big-endian, and & 0xFF stops sign extension. For example,
        // {0x00,0x00,0x01,0x02} gives 258.
        return  (bytes[3] & 0xFF) |
                ((bytes[2] & 0xFF) << 8) |
                ((bytes[1] & 0xFF) << 16) |
                ((bytes[0] & 0xFF) << 24);
    }

    public int getMyUserID() {
        return myUserID;
    }

    /**
     * Returns null when my own record is not in client_record.
     */
    public String getMyName() {
        for(ClientRecord record: client_record) {
            if(record.device_id == myUserID) {
                return record.device_name;
            }
        }

        return null;
    }

    private void updateState(int userid, int device_state) {

        // Held for the whole scan so client_record cannot change while states and messages are
        // produced.
        synchronized(m_userlist_sync_object) {

            for(int i=0; i<client_record.size(); i++) {
                if(client_record.get(i).device_id == userid) {
                    System.out.println("update state "+ device_state + "for user " + client_record.get(i).device_name);
                    client_record.get(i).device_state = device_state;
                    boolean handledAsMine = false;
                    boolean thisStateIsPresenter = false;

                    // Only presenter state 0 means full screen and posts 1002. States 1-4 post
                    // 1003.
                    if (isPresenterState(device_state, 0)) {
                        thisStateIsPresenter = true;
                        Log.i("CommTask", "isPresenter 0");
                        isFullScreen = true;
                        System.out.println("set user id " + i + "screenNumber " + 0);
                        Message msg = new Message();
                        msg.what = 1002;
                        msg.arg1 = 0;

                        m_mainHandler.sendMessage(msg);
                    } else if (isPresenterState(device_state, 1)) {
                        thisStateIsPresenter = true;

                        // The full-screen flag is cleared when the version is below 2.5, or on a
                        // NovoCast model below 4.3. For example, a NovoCast at 4.2 clears it, and
                        // one at 4.3 keeps whatever it was.
                        boolean keepFullScreen = (double_rva_version >= 2.5)
                                && !(isNovoCast() && double_rva_version < 4.3);
                        if (!keepFullScreen) {
                            isFullScreen = false;
                        }

                        Log.i("CommTask", "isPresenter 1");
                        Message msg = new Message();
                        msg.what = 1003;
                        msg.arg1 = 0;

                        m_mainHandler.sendMessage(msg);
                    } else if (isPresenterState(device_state, 2)) {
                        thisStateIsPresenter = true;
                        isFullScreen = false;
                        Log.i("CommTask", "isPresenter 2");
                        Message msg = new Message();
                        msg.what = 1003;
                        msg.arg1 = 0;

                        m_mainHandler.sendMessage(msg);
                    } else if (isPresenterState(device_state, 3)) {
                        thisStateIsPresenter = true;
                        isFullScreen = false;
                        Log.i("CommTask", "isPresenter 3");
                        Message msg = new Message();
                        msg.what = 1003;
                        msg.arg1 = 0;

                        m_mainHandler.sendMessage(msg);
                    } else if (isPresenterState(device_state, 4)) {
                        thisStateIsPresenter = true;
                        isFullScreen = false;
                        Log.i("CommTask", "isPresenter 4");
                        Message msg = new Message();
                        msg.what = 1003;
                        msg.arg1 = 0;

                        m_mainHandler.sendMessage(msg);
                    }

                    if (thisStateIsPresenter) {
                        Log.i("CommTask", "updateState userID:" + userid + " myid:" + getMyUserID() + " m_is_wait_present:" + m_is_wait_present);

                        if (userid == getMyUserID()) {
                            handledAsMine = true;
                            // The waiter started by waitStateChange wakes early here and posts
                            // message 60 itself, so no 1060 is sent for this update.
                            if (m_is_wait_present) {

                                synchronized (presentObj) {
                                    presentObj.notify();
                                }
                            } else if (isB100() || isNovoPro2()
                                    || (isNovoCast() && double_rva_version >= 4.3)) {
                                if (isPresenter()) {
                                    Message msg =  new Message();
                                    msg.what = 1060;

                                    m_mainHandler.sendMessage(msg);
                                }
                            }
                        }
                    }

                    // the update was not for my own presenter state, but I am still a presenter
                    if (!handledAsMine && isPresenter())
                    {
                        Message msg =  new Message();
                        msg.what = 1060;

                        m_mainHandler.sendMessage(msg);
                    }
                }
            }
        }


    }


    public boolean isPresenter(int myid) {

        if(isPresenterState(myid, 0))
        {
            Log.i("CommTask", "isPresenter 0");
            return true;
        }
        else if(isPresenterState(myid, 1))
        {
            Log.i("CommTask", "isPresenter 1");
            return true;
        }
        else if(isPresenterState(myid, 2)  )
        {
            Log.i("CommTask", "isPresenter 2");
            return true;
        }
        else if(isPresenterState(myid, 3))
        {
            Log.i("CommTask", "isPresenter 3");
            return true;
        }
        else if(isPresenterState(myid, 4)  )
        {
            Log.i("CommTask", "isPresenter 4");
            return true;
        }

        return false;

    }

	/**
	 * True only when exactly one record is in any presenter state 0..4 and isPresenter() holds.
	 */
	public boolean isFullScreenPresenter(){
		int count = getPresenterCount();
		boolean isPresenter = isPresenter();
		return count == 1 && isPresenter;
	}
	
	/**
	 * Counts records in any presenter state 0..4. On ConcurrentModificationException it returns
	 * the count reached so far.
	 */
	public int getPresenterCount(){
		int count = 0;
		synchronized (m_userlist_sync_object) {
			try{
				for(ClientRecord client : client_record){
					if((isPresenterState(client.device_state, 0)||(isPresenterState(client.device_state, 1)
							||isPresenterState(client.device_state, 2)||isPresenterState(client.device_state, 3)
							||isPresenterState(client.device_state, 4)))){
						count ++;
					}
				}
			}catch(ConcurrentModificationException e){
				
			}
		}
		return count;
	}
		
	public int[] getPresenters(){
		// Slots 0..3 hold the ids in presenter states 1..4, and -1 marks an empty slot. State 0 is
		// not reported here. A later record in the same state overwrites an earlier one.
		int[] presents = {-1,-1,-1,-1};
		synchronized (m_userlist_sync_object) {
			for(int i = 0;i < client_record.size();i++){
				try {
					if(isPresenterState(client_record.get(i).device_state, 1)){
						presents[0] = client_record.get(i).device_id;
					}else if(isPresenterState(client_record.get(i).device_state, 2)){
						presents[1] = client_record.get(i).device_id;
					}else if(isPresenterState(client_record.get(i).device_state, 3)){
						presents[2] = client_record.get(i).device_id;
					}else if(isPresenterState(client_record.get(i).device_state, 4)){
						presents[3] = client_record.get(i).device_id;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return presents;
	}
	
	public int getOnePresenter(){
		synchronized (m_userlist_sync_object) {
			for(int i = 0;i < client_record.size();i++){
				if(isPresenterState(client_record.get(i).device_state, 0)){
					return client_record.get(i).device_id;
				}
			}
		}
		return -1;
	}
	
	private synchronized int checkExistInList(int user_id){
			for (int i=0; i<client_record.size(); i++){
				if ( client_record.get(i).device_id == user_id)
						return i;
			}
			return -1;
	}
	private synchronized boolean checkIfNameExist(String device_name)
	{
		synchronized (m_userlist_sync_object) {
			boolean dev_existed=false;
				for (int i=0; i<client_record.size(); i++){
						  if(dev_existed==true)
							  break;
						if((client_record.get(i).device_name).equals(device_name))
							dev_existed=true;
				}
			return dev_existed;
		}
	}
	
	private synchronized boolean checkIfNameInSessionGrou(String device_name){
		synchronized (m_userlist_sync_object) {
			boolean result=false;
				for (int i=0; i<group_record.size(); i++){
						  if(result==true)
							  break;
						if((group_record.get(i).device_name).equals(device_name))
							result=true;
				}
			return result;
		}
	}

    
	public String get_device_name()
	{
		return device_name;
	}
	
	public void set_device_name(String _device_name)
	{
		Log.i("CommTask","set_device_name:"+_device_name);
		device_name=_device_name.trim();
	}

	/**
	 * A null manager keeps the previous one, but a Discovery is still created if none exists.
	 */
	public void set_wifi_mgr (WifiManager wifi_mgr)
	{
		if(wifi_mgr!=null)
			this.wifi = wifi_mgr;

		if(m_discover_thread==null)
			m_discover_thread=new Discovery();
		if((m_discover_thread != null) && (wifi_mgr != null))
			m_discover_thread.set_wifi_mgr(wifi_mgr);
	}

	
	public ClientRecord getClientRecord(ArrayList<ClientRecord> clientList,int user_id)
	{
		if(clientList==null)
			return null;
		for (ClientRecord clientTemp : clientList) {
			if(clientTemp.device_id==user_id)
				return clientTemp;
		}
		return null;
	}
	public ArrayList<ClientRecord>  getClientRecord()
	{
		synchronized (m_userlist_sync_object) {
			// Returns the live list, not a copy; the lock covers only the return, not the caller's
			// later use.
			return client_record;
		}
	}
	public  ArrayList<ClientRecord>  getGroupRecord()
	{
		synchronized (m_userlist_sync_object) {
			return group_record;
		}
	}
	public void cleanClientRecord()
	{
		synchronized (m_userlist_sync_object) {
			client_record.clear();
		}
	}

	public int get_scaned_ip_address_num()
	{
		if(m_discover_thread==null)
			return 0;
		return m_discover_thread.m_rva_ip.size();
	}
	public String get_rva_ip_address(int i){
		return m_discover_thread.get_rva_ip_address(i);
	}
	public void clean_discovery_scan_ip(){
		if(m_discover_thread!=null)
			m_discover_thread.cleanScanIp();
	}
	public String get_rva_room_name(int i){
		return m_discover_thread.get_rva_room_name(i);
	}
	public boolean is_ip_scan_done(){
		return m_discover_thread.m_scan_done;
	}
	/**
	 * A Thread can be started only once. A finished scan thread is not alive, so starting it again
	 * throws IllegalThreadStateException and rescan() is used instead.
	 */
	public void start_scan(){
		if(m_discover_thread==null) {
			m_discover_thread = new Discovery();
			m_discover_thread.set_wifi_mgr(this.wifi);
		}
		if(!m_discover_thread.isAlive())
			try {
				m_discover_thread.start();
			}catch (IllegalThreadStateException e){
                Log.e("CommTask","scan thread already start");
                rescan();
			}
        if(m_discover_thread!=null)
			m_discover_thread.start_scan();
	}

	// at most one lookup-server search every 2 seconds
	public void searchLookupServer(){
		long now = System.currentTimeMillis();
		// mLastSearchLookupTime starts at 0, so the first call always goes through.
		if(now - mLastSearchLookupTime > 2000){
			mLastSearchLookupTime = now;
			// Runs on its own thread so the lookup send and receive do not block the caller.
			// Message 1039 reaches the main handler before the send.
			new Thread(){
				@Override
				public void run() {
					Message m = new Message();
					m.what = 1039;
					CommTask.this.m_mainHandler.sendMessage(m);
					CommTask.this.sendDataToLookupServer();
					CommTask.this.receiveDataFromServer();
				}
			}.start();
		}
	}


	public int getIdByName(String name){
		for (int i = 0; i < client_record.size(); i++) {
			Log.i("CommTask","getIdByName name:"+name+" device_name:"+client_record.get(i).device_name);
			if(client_record.get(i).device_name.equals(name))
				return client_record.get(i).device_id;
		}
		return -1;
	}

	/**
	 * An unknown id gives type 0.
	 */
	public int getDeviceTypeById(int id){
		int result=0;
		for(int i=0;i<client_record.size();i++)
		{
			if(id==client_record.get(i).device_id)
			{
				return client_record.get(i).device_type;
			}
		}
		return result;
	}

	/**
	 * Falls back to user_name when device_name is null or empty. Id 126 with no matching record
	 * gives "Novo", and any other unknown id gives "".
	 */
	public String getNameByID(int user_id)
	{
		String result="";
		for(int i=0;i<client_record.size();i++)
		{
			if(user_id==client_record.get(i).device_id)
			{
				if(client_record.get(i).device_name!=null&&client_record.get(i).device_name.length()>0)
					return client_record.get(i).device_name;
				else
					return client_record.get(i).user_name;
			}
		}
		if(user_id==126)
			return "Novo";
		return result;
	}

	public String getUserNameById(int user_id){
		Log.e("CommTask","call getUserNameById");
		String result="";
		for (int i = 0; i < group_record.size(); i++) {
			if(user_id!=-1&&user_id==group_record.get(i).device_id)
			{
				Log.i("CommTask","id!=-1 && id==NovoPresenterActivity.group_record.get(i).device_id");
				Log.i("CommTask","NovoPresenterActivity.group_record.get(i).user_name:"+group_record.get(i).user_name);
				Log.i("CommTask","NovoPresenterActivity.group_record.get(i).device_name:"+group_record.get(i).device_name);
				// An empty or null user_name falls back to device_name.
				if((group_record.get(i).user_name!=null&&group_record.get(i).user_name.length()==0)||group_record.get(i).user_name==null){
					Log.i("CommTask","getUserNameById return device_name:"+group_record.get(i).device_name);
					return group_record.get(i).device_name;
				}
				else {
					Log.i("CommTask","getUserNameById return user_name:"+group_record.get(i).user_name);
					return group_record.get(i).user_name;
				}
			}
		}
		return result;
	}

	/**
	 * Sends 0x3e8 with arg1 1 and the removed record as obj; obj is null when no record had this
	 * id.
	 */
	private void removeUser(int user_id){
		ClientRecord rec = null;
		Log.i("CommTask","before remove user:"+user_id);
		synchronized (m_userlist_sync_object) {
			for(int j=0;j<client_record.size();j++){
				Log.i("CommTask","id:"+client_record.get(j).device_id);
				Log.i("CommTask","name:"+client_record.get(j).device_name);
			}
			for (int i=0; i<client_record.size(); i++)
			{
				if ( client_record.get(i).device_id == user_id){
					rec = client_record.remove(i);
				}
			}
		}

		Log.i("CommTask","after remove user");
		synchronized (m_userlist_sync_object) {
			for(int j=0;j<client_record.size();j++){
				Log.i("CommTask","id:"+client_record.get(j).device_id);
				Log.i("CommTask","name:"+client_record.get(j).device_name);
			}
		}

		Log.e("CommTask","UPDATE_USER_LIST:removeUser");
		Message m1=new Message();
		m1.what=0x3e8;
		m1.arg1 = 1;
		m1.obj = rec;
		m_mainHandler.sendMessage(m1);
	}

	public int getHostUser(){
		synchronized (m_userlist_sync_object) {
			Log.e("CommTask","get Host user");
			for(int i=0;i<client_record.size();i++)
			{
				Log.i("CommTask","user name:"+client_record.get(i).device_name+", state:"+client_record.get(i).device_state);
				if(isHostState(client_record.get(i).device_state))
				{
					return client_record.get(i).device_id;
				}
			}
			return -1;
		}
	}
	
	public ClientRecord getHostRecord(){
		synchronized (m_userlist_sync_object) {
			return getHostRecord(client_record);
		}
	}
	
	
	public  ClientRecord getClientRecordById(int id){
		for(ClientRecord cr : client_record){
			if(cr.device_id == id){
				return cr;
			}
		}
		return null;
	}
	
	public ClientRecord getHostRecord(ArrayList<ClientRecord> clientList){
		if(clientList==null)
			return null;
		for (ClientRecord clientTemp : clientList) {
			if(isHostState(clientTemp.device_state))
				return clientTemp;
		}
		return null;
	}
	
	public ClientRecord getMyselfRecord(){
		synchronized (m_userlist_sync_object) {
			return getClientRecord(client_record, getMyUserID());
		}
	}

	public void sortUserList(){
		synchronized (m_userlist_sync_object) {
			// Replaces the field with a new list, so a list obtained earlier from
			// getClientRecord() keeps the old order.
			client_record = sortUserList(client_record);
		}
	}
	
	public  ClientRecord getMyselfRecord(ArrayList<ClientRecord> clientList){
		return getClientRecord(clientList, getMyUserID());
	}
	
	
	/**
	 * Works on clones and returns a new list. The host is moved to the front, then myself is moved
	 * ahead of it for editions 1 and 3. The first entry then stays pinned while the rest is
	 * sorted: 0 by name A–Z ignoring case, 1 by name Z–A, 2 by oldest login first, 3 by newest
	 * first. Any other mSortType leaves the order unchanged.
	 */
	public ArrayList<ClientRecord> sortUserList(ArrayList<ClientRecord> clientList)
	{
		ArrayList<ClientRecord>	result = (ArrayList<ClientRecord>) clientList.clone();
		
		ClientRecord hostRecord = getHostRecord(result);
		ClientRecord myselfRecord = getMyselfRecord(result);
		if (hostRecord!=null){
			result.remove(hostRecord);
			result.add(0,hostRecord);
		}
		
		if (myselfRecord!=null && (g_is_edition==1 || g_is_edition==3)){
			result.remove(myselfRecord);
			result.add(0,myselfRecord);
		}
		
		ArrayList<ClientRecord> _result = (ArrayList<ClientRecord>) result.clone();
		
		Log.i("CommTask","sortUserList mSortType:"+mSortType);
		if ( result!=null && result.size()>1)
		{
			// the first entry stays on top, only the rest gets sorted
			_result.remove(0);
			// If the sort throws IllegalArgumentException, the list keeps whatever order it has
			// reached.
			try{
				switch (mSortType) {
					case 0:
					case 1:
						Collections.sort(_result, new Comparator<ClientRecord>() {
							@Override
							public int compare(ClientRecord item1, ClientRecord item2) {
								return mSortType == 0 ? (item1.device_name.compareToIgnoreCase(item2.device_name))
										: (item1.device_name.compareToIgnoreCase(item2.device_name))
										* -1;
							}
						});
						break;
					case 2:
					case 3:
						Collections.sort(_result, new Comparator<ClientRecord>() {
							@Override
							public int compare(ClientRecord item1, ClientRecord item2) {
								return mSortType == 2 ? (item1.login_time <= item2.login_time ? -1 : 1)
										: (item1.login_time > item2.login_time ? -1 : 1);
							}
						});
						break;
				}
			} catch (IllegalArgumentException e) {
			}
			
			_result.add(0,result.get(0));
			
			
		}
			
		return _result;
	}
	
	public  boolean presenterExist()
	{
		synchronized (m_userlist_sync_object) {
			if (client_record == null) {
				return false;
			}

			for (ClientRecord cr : client_record) {
				if (isPresenterState(cr.device_state)) {
					return true;
				}
			}
			return false;
		}
	}

	public static boolean isPresenterState(int state) {
		return isPresenterState(state, 0) || isPresenterState(state, 1) || isPresenterState(state, 2)
				|| isPresenterState(state, 3) || isPresenterState(state, 4);
	}

	void com_connection_close() {
		Log.i("CommTask", "CommTask:   com_connection_close()");
		try {
			if(m_com_instream!=null)
			m_com_instream.close();
			if(m_com_outstream!=null)
			m_com_outstream.close();
			if(m_com_socket!=null)
			m_com_socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	// Try to read one packet from the inputstream
			// return -1 if no bytes got read
			// otherwise the value derived from the header and the bytes acquired
	int read_inputstream()
	{
		if(m_com_socket==null)
			return -1;

		int bytes=0;
		int len=0;
		
		// read the 4-byte header from the beginning of the array.
		int offset = 0;
		bytes = read_inputstream(0,4);
		// A negative count means the stream ended or failed while reading the header.
		if ( bytes < 0 ) {
			return bytes;
		}
		
		// If the first byte is below 127,
		// it tells the length of the packet.
		if ( m_recvbuf[0] == 4 ) {
			// header only, no payload.
			return bytes;
		} else if ( m_recvbuf[0] < 127 ) {
			// -4 because the length includes the 4-byte header.
			len = (int) m_recvbuf[0] - 4;
			// A short-form packet keeps its payload right after the header. A first byte of 20
			// gives len 16, stored at index 4..19.
			offset = 4;
		}
		
		// If the first byte is 127,
		// the payload length follows as a 4-byte int at index 4.
		else if ( m_recvbuf[0] == 127 ) {
			
			
			read_inputstream(4,4);
			// wrap the byte array into buf, from index 4, length 4.
			ByteBuffer buf = ByteBuffer.wrap(m_recvbuf, 4, 4);
			// ByteBuffer reads big-endian by default, so bytes 00 00 01 00 at index 4..7 give a
			// payload length of 256.
			len = buf.getInt();
			offset = 8;
		}
		
		
		// This keeps the payload read below from writing past the end of m_recvbuf.
		if ( len > m_recvbuf.length - offset ) {
			// payload does not fit into the receive buffer
			Log.e("CommTask","read_inputstream: payload length "+len+" exceeds buffer");
			return -1;
		}
		
		if ( len > 0 ) {
			bytes = read_inputstream(offset, len);
		} else {
			bytes = len;
		}
			
		// The returned count includes the header. A first byte of 20 with its 16 payload bytes
		// read returns 20.
		if ( m_recvbuf[0] < 127 ) {
			// add the header length
			bytes = bytes + 4;
		} else if (  m_recvbuf [0] == 127 ) {
			bytes = bytes + 8;
		}

		return bytes;
	}
	
	/**
	 * Reads exactly recv_len bytes into m_recvbuf starting at offset, looping over short reads.
	 * For example, with recv_len 10 and a first read of 6, the next read asks for 4 more at
	 * offset+6. It returns recv_len on success, or -1 on end of stream or an IOException;
	 * NullPointerException and other exceptions retry the same read.
	 */
	int read_inputstream(int offset,int recv_len)
	{
		int rec_total=0;
		int rec_index=offset;
		int len=recv_len;
		
		while(true)
		{
			try{
				rec_total=m_com_instream.read(m_recvbuf,rec_index,len);
				if(rec_total<=0){
					return -1;
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				continue;
			} catch (IOException e) {
				Log.e("CommTask","retrieveData: CMControl: failed to retrieve data. retry 3 times connection");
				CommTask.this.getMyUserID();
				if(!CommTask.this.isSupportMirror())
				{
					Log.i("CommTask", "NETWORK_FAIL 1");
				}
				// socket error
				e.printStackTrace();
				return -1;
			}catch(Exception e){
				e.printStackTrace();
				continue;
			}
			
			rec_index=rec_index+rec_total;
			len=recv_len-(rec_index-offset);
			// rec_total is reused here to mean the bytes gathered so far, not the size of the last
			// read.
			rec_total=rec_index-offset;
			if(rec_total>=recv_len)
				break;
		}
		return rec_total;
	}
	
	
	/**
	 * Tells the main handler 0x3ec with arg1 0, closes the old streams, then makes up to 20
	 * attempts on port 20121. Each attempt waits 1 s and allows 3 s to connect, so it gives up
	 * after about 80 s plus name lookups. On giving up it calls stopRun() and returns false.
	 */
	private boolean reconnection() {
		boolean result=false;
		Log.i("CommTask","reconnection");
		Log.i("CommTask", "NETWORK_FAIL 4");
		Message m_register_failed = new Message();
		m_register_failed.what = 0x3ec;
		m_register_failed.arg1 = 0;
		m_mainHandler.sendMessage(m_register_failed);
		com_connection_close();
		int retry_count=0;
		// Reset so that a stop request left over from an earlier round does not cancel this one.
		stopRetry=false;
		while (true) {
		
			Log.i("CommTask","reconnection retry_count:"+retry_count+" stopRetry:"+stopRetry);
			if (retry_count >= 20  || stopRetry)
				break;
			try {
				// wait before each attempt
				Thread.sleep(1000);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			InetAddress address1;
			try {
				address1 = InetAddress.getByName(m_com_serverIP);
				Log.i("CommTask","0330 reconnection 0");
				m_com_socket = SocketFactory.getDefault().createSocket();
				InetSocketAddress s_addr = new InetSocketAddress(address1,20121);
				m_com_socket.connect(s_addr, 3000);
				// Small command packets go out at once instead of being held by Nagle's algorithm.
				m_com_socket.setTcpNoDelay(true);
				Log.i("CommTask","0330 reconnection 1");
				if(m_com_socket!=null)
				{
					Log.i("CommTask","0330 reconnection 3");
					m_com_instream = this.m_com_socket.getInputStream();
					Log.i("CommTask","0330 reconnection 4");
					m_com_outstream = this.m_com_socket.getOutputStream();
					Log.i("CommTask","0330 reconnection 5");
				} else
				{
					Log.i("CommTask","0330 reconnection 2");
					continue;
				}
					
			} catch (UnknownHostException e1) {
				
				e1.printStackTrace();
				retry_count=retry_count+1;
				Log.i("CommTask","reconnection  fail 1");
				continue;
			} catch (IOException e) {
				retry_count=retry_count+1;
				e.printStackTrace();
				Log.i("CommTask","reconnection  fail 2");
				continue;
			}
			result=true;
			Log.i("CommTask","reconnection success1");
			return result;
		}
		stopRun();
		return result;
}
	
	/**
	 * Packet layout: byte 0 is the total length (4 + name bytes), byte 1 is protocolID, byte 2 is
	 * len, byte 3 is 0, and the name follows. The name "Ann" gives byte 0 = 7, and 7 bytes are
	 * written. Byte 0 stays below 127 only while the name is at most 122 bytes.
	 */
	public void sendRequestTeacherPriority(int protocolID,int len,String userName)
	{
		byte [] name=null;
		// getBytes() uses the platform default charset, so the length counts encoded bytes, not
		// characters.
		name=userName.getBytes();
		// Clears the first 1024 bytes, so m_sendbuf must hold at least 1024.
		for(int i=0;i<1024;i++){
			m_sendbuf[i]=0;
		}
		m_sendbuf[0] = (byte) (4+name.length);
		m_sendbuf[1] = (byte) protocolID;
		m_sendbuf[2] = (byte) len;
		m_sendbuf[3] = 0x00;
		if(name!=null)
			for(int i=0;i<name.length;i++)
			{
				m_sendbuf[i+4]=name[i];
			}
		try {
			m_com_outstream.write(m_sendbuf, 0, (int) m_sendbuf[0]);
			m_com_outstream.flush();
			Log.i("CommTask","sendRequestTeacherPriority sent cmd="+m_sendbuf[1]+"  len="+m_sendbuf[0]);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

    public void sendShareUrl(byte[] data) {
        int data_length;

        for (int i = 0; i < 1024; i++)
            m_sendbuf[i] = 0;

        data_length = data.length;
        Log.i("CommTask", "sendShareUrl data_length:" + data_length);
        // Frames whose length would reach 127 use 0x7F in byte 0 as a marker, with the payload
        // length in bytes 4-7 and the payload from byte 8. A 100-byte URL instead gets length byte
        // 104 and starts at byte 4.
        if (4 + data_length >= 127) {
            byte[] l = intToByteArray(data_length);
            m_sendbuf[0] = (byte) 0x7F;
            for (int i = 0; i < 4; i++)
                m_sendbuf[i + 4] = l[i];
            for (int i = 0; i < data.length; i++)
                m_sendbuf[i + 8] = data[i];
        } else {
            m_sendbuf[0] = (byte) (4 + data_length);

            for (int i = 0; i < data.length; i++)
                m_sendbuf[i + 4] = data[i];

        }

        // Byte 2 holds only the low 8 bits of the user id. Byte 3 stays zero from the clearing
        // loop.
        m_sendbuf[1] = (byte) 0x62;
        int user_id = getMyUserID();

        m_sendbuf[2] = (byte) (user_id);

        // There is no socket check here. A null stream surfaces as the caught NullPointerException
        // and is only logged.
        try {
            if (m_sendbuf[0] != 127)
                m_com_outstream.write(m_sendbuf, 0, m_sendbuf[0]);
            else
                m_com_outstream.write(m_sendbuf, 0, 8 + data_length);
            m_com_outstream.flush();
        } catch (NullPointerException np) {
            np.printStackTrace();
            Log.e("CommTask", "sendShareUrl NullPointerException");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("CommTask", "sendShareUrl IOException");
        }
    }

    /**
     * Byte 1 is the type, and bytes 2-3 are the low 8 bits of x and y. Returns false for a null
     * string, a missing socket or a failed write.
     */
    public boolean sendRemoteInputData(int str_type, int pos_x, int pos_y, String str_data) {

        byte[] data;
        int data_length = 0;

        if (str_data == null) {
            return false;
        }

        for (int i = 0; i < 1024; i++)
            m_sendbuf[i] = 0;

        data_length = str_data.length();

        // The length is taken from the encoded bytes, so multi-byte characters count fully.
        if (data_length > 0) {
            data = str_data.getBytes();
            data_length = data.length;

            Log.i("CommTask", "data length:" + data_length);

            if (4 + data_length >= 127) {
                m_sendbuf[0] = (byte) 0x7F;
                byte[] l = intToByteArray(data_length);
                if (l != null && l.length == 4) {
                    for (int i = 0; i < 4; i++)
                        m_sendbuf[i + 4] = l[i];
                    for (int i = 0; i < data_length; i++)
                        m_sendbuf[i + 8] = data[i];
                }
            } else {
                m_sendbuf[0] = (byte) (4 + data_length);

                for (int i = 0; i < data_length; i++)
                    m_sendbuf[i + 4] = data[i];

            }
        }

        Log.i("CommTask", "m_sendbuf[0]:" + m_sendbuf[0]);
        // The socket check comes after the buffer has already been rewritten.
        if (m_com_socket == null) {
            Log.i("CommTask", "m_com_socket == null");
            return false;
        }

        m_sendbuf[1] = (byte) (str_type & 0xFF);
        m_sendbuf[2] = (byte) (pos_x & 0xFF);
        m_sendbuf[3] = (byte) (pos_y & 0xFF);

        try {
            if (m_sendbuf[0] != 127)
                m_com_outstream.write(m_sendbuf, 0, m_sendbuf[0]);
            else
                m_com_outstream.write(m_sendbuf, 0, 8 + data_length);
            m_com_outstream.flush();

            return true;
        } catch (NullPointerException np) {
            np.printStackTrace();

            return false;

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("CommTask", "return sendRemoteInputData result 0");

            return false;
        }
    }

    /**
     * Builds the same frame layout as sendRemoteInputData.
     */
    public boolean sendYoutubeURL(int str_type, int pos_x, int pos_y, String str_data) {

        byte[] data;
        int data_length = 0;

        if (str_data == null) {
            return false;
        }

        for (int i = 0; i < 1024; i++)
            m_sendbuf[i] = 0;

        data_length = str_data.length();

        if (data_length > 0) {
            data = str_data.getBytes();
            data_length = data.length;

            Log.i("CommTask", "data length:" + data_length);

            if (4 + data_length >= 127) {
                m_sendbuf[0] = (byte) 0x7F;
                byte[] l = intToByteArray(data_length);
                if (l != null && l.length == 4) {
                    for (int i = 0; i < 4; i++)
                        m_sendbuf[i + 4] = l[i];
                    for (int i = 0; i < data_length; i++)
                        m_sendbuf[i + 8] = data[i];
                }
            } else {
                m_sendbuf[0] = (byte) (4 + data_length);

                for (int i = 0; i < data_length; i++)
                    m_sendbuf[i + 4] = data[i];

            }
        }

        Log.i("CommTask", "m_sendbuf[0]:" + m_sendbuf[0]);
        if (m_com_socket == null) {
            Log.i("CommTask", "m_com_socket == null");
            return false;
        }

        m_sendbuf[1] = (byte) (str_type & 0xFF);
        m_sendbuf[2] = (byte) (pos_x & 0xFF);
        m_sendbuf[3] = (byte) (pos_y & 0xFF);

        try {
            if (m_sendbuf[0] != 127)
                m_com_outstream.write(m_sendbuf, 0, m_sendbuf[0]);
            else
                m_com_outstream.write(m_sendbuf, 0, 8 + data_length);
            m_com_outstream.flush();

            return true;
        } catch (NullPointerException np) {
            np.printStackTrace();

            return false;

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("CommTask", "return sendYoutubeURL result 0");

            return false;
        }
    }

    /**
     * Layout is byte 1 = 124, bytes 2-3 = first two MAC bytes, 4-7 user id, 8-11 version, 12 OS
     * code, 13 cast mode, 14-17 width, 18-21 height, then the name. All ints are big-endian.
     * Returns the frame length on success, 0 if the write fails, and -1 without a socket.
     */
    int sendConnectionRequest(String client_name, int my_user_id, int screen_cast_mode, int screen_width,
                              int screen_height) {
        int ret_val = 0;

        Log.i("CommTask", "sendConnectionRequest rva version:" + double_rva_version +
                " screenWidth:" + screen_width +
                " screenHeight:" + screen_height
        );
        m_clientName = client_name;

        if (m_com_socket == null) {
            return -1;
        }

        for (int i = 0; i < 1024; i++)
            m_sendbuf[i] = 0;

        m_sendbuf[1] = 124;
        m_sendbuf[2] = LoginActivity.m_wifi_mac_byte_array[0];
        m_sendbuf[3] = LoginActivity.m_wifi_mac_byte_array[1];

        Log.i("CommTask", "####magic number 2:" + m_sendbuf[2]);
        Log.i("CommTask", "####magic number 3:" + m_sendbuf[3]);

        byte[] user_id = convert_int_into_bytes_big_endian(my_user_id);

        m_sendbuf[4] = user_id[0];
        m_sendbuf[5] = user_id[1];
        m_sendbuf[6] = user_id[2];
        m_sendbuf[7] = user_id[3];

        // This assignment changes the field itself, so on non-tablets the value stays 100 for
        // every later request from this object.
        if (!LoginActivity.bTablet) {
            SOFTWARE_VERSION = 100;
        }

        user_id = convert_int_into_bytes_big_endian(SOFTWARE_VERSION);
        m_sendbuf[8] = user_id[0];
        m_sendbuf[9] = user_id[1];
        m_sendbuf[10] = user_id[2];
        m_sendbuf[11] = user_id[3];

        if (LoginActivity.isChromebook) {
            m_sendbuf[12] = 9;
            Log.i("CommTask", "sendConnectionRequest with OS_CHROME_PC");
        } else {
            m_sendbuf[12] = 5;  //android
        }

        m_sendbuf[13] = (byte) screen_cast_mode;
        user_id = convert_int_into_bytes_big_endian(screen_width);
        m_sendbuf[14] = user_id[0];
        m_sendbuf[15] = user_id[1];
        m_sendbuf[16] = user_id[2];
        m_sendbuf[17] = user_id[3];

        user_id = convert_int_into_bytes_big_endian(screen_height);
        m_sendbuf[18] = user_id[0];
        m_sendbuf[19] = user_id[1];
        m_sendbuf[20] = user_id[2];
        m_sendbuf[21] = user_id[3];


        for (int i = 22; i < 64; i++)
            m_sendbuf[i] = 0;

        byte[] data;
        // Starts as the character count but is replaced by the encoded byte count, which is what
        // the frame length must use.
        int data_length = client_name.length();

        Log.e("CommTask", "sendConnectionRequest name=" + client_name);

        if (data_length > 0) {

            data = client_name.getBytes();

            // byte 0 must stay below 127, the marker of the long frame form
            data_length = Math.min(data.length, 126 - 22);

            for (int i = 0; i < data_length; i++)
                m_sendbuf[i + 22] = data[i];
        }

        // Length is the 22 header bytes plus the name bytes. A 3-byte name gives 25.
        m_sendbuf[0] = (byte) (4 + data_length + 18);

        try {
            m_com_outstream.write(m_sendbuf, 0, m_sendbuf[0]);
            m_com_outstream.flush();
        } catch (NullPointerException np) {
            np.printStackTrace();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("CommTask", "return sendConnectionRequest result 0");
            return 0;
        }

        Log.e("CommTask", "return sendConnectionRequest result:" + m_sendbuf[0]);
        ret_val = m_sendbuf[0];
        return ret_val;

    }

    /**
     * Sends a fixed 4-byte frame: length 4, command, 0, and OS code 9 on Chromebook or 5
     * otherwise.
     */
    public boolean sendCmdToConnectionMgr(int str_type) {

        Log.i("CommTask", "sendCmdToConnectionMgr 1 rva version:" + double_rva_version);
        synchronized (m_cmd_sync_object) {

        if (m_com_socket == null) {
            return false;
        }
        m_sendbuf[0] = 4;
        m_sendbuf[1] = (byte) str_type;
        m_sendbuf[2] = 0;
        if (LoginActivity.isChromebook) {
            m_sendbuf[3] = 9;
        } else {

            m_sendbuf[3] = 5;  //android
        }

        try {
            m_com_outstream.write(m_sendbuf, 0, 4);
            m_com_outstream.flush();
            return true;
        } catch (NullPointerException np) {
            np.printStackTrace();

            Log.i("CommTask", "NETWORK_FAIL 3");
            if (!isUserDisconnect) {
                Message str_msg = new Message();
                str_msg.what = 1004; // network failure
                str_msg.arg1 = 0;
                m_mainHandler.sendMessage(str_msg);
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException is reported as failure 1004 only when isSupportMirror() is false and
            // the user has not disconnected.
            if (!isSupportMirror()) {
                Log.i("CommTask", "NETWORK_FAIL 2 isUserDisconnect:" + isUserDisconnect);
                if (!isUserDisconnect) {
                    Message str_msg = new Message();
                    str_msg.what = 1004; // network failure
                    str_msg.arg1 = 0;
                    m_mainHandler.sendMessage(str_msg);
                }
            }
            return false;
        }
        }
    }

    public boolean sendCmdToConnectionMgr(int str_type, int pos_x) {
        Log.i("CommTask", "sendCmdToConnectionMgr rva version:"
                + double_rva_version);

        synchronized (m_cmd_sync_object) {
            if (m_com_socket == null) {
                return false;
            }

            m_sendbuf[0] = 4;
            m_sendbuf[1] = (byte) str_type;
            m_sendbuf[2] = (byte) pos_x;
            if (LoginActivity.isChromebook) {
                m_sendbuf[3] = 9;
            } else {
                m_sendbuf[3] = 5;  //android
            }

            // 13: moderator viewer request
            if (str_type == 13 &&
                    mIsRemoteControlConnection &&
                    m_support_remote_control) {
                Log.i("CommTask", "send MODERATOR_VIEWER_REQUEST m_support_remote_control:" + m_support_remote_control);
                m_sendbuf[3] = 40;
            }

            try {
                m_com_outstream.write(m_sendbuf, 0, 4);
                m_com_outstream.flush();
                Log.i("CommTask", "CMControl->sendCmdToConnectionMgr cmd=" + str_type + "  len=" + 4);
                return true;
            } catch (NullPointerException np) {
                np.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Each value is cut to its low 8 bits, so user ids above 255 wrap.
     */
    public boolean sendCmdToConnectionMgr(int cmd, int to_user_id, int param) {
        synchronized (m_cmd_sync_object) {
            if (m_com_socket == null) {
                Log.i("CommTask", "m_com_socket == null");

                return false;
            }
            // Records when this client sent command 2 addressed to its own user id.
            if (to_user_id == myUserID && cmd == 2) {
                mViewerRequestMySelfTime = System.currentTimeMillis();
            }

            m_sendbuf[0] = 4;
            m_sendbuf[1] = (byte) cmd;
            m_sendbuf[2] = (byte) to_user_id;
            m_sendbuf[3] = (byte) param;

            try {
                m_com_outstream.write(m_sendbuf, 0, 4);
                m_com_outstream.flush();
                Log.i("CommTask", "CMControl->sendCmdToConnectionMgr cmd=" + cmd + "  len=" + 4);
                return true;
            }
            catch (NullPointerException np) {
                np.printStackTrace();
                return false;
            }
            catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Frames up to 122 payload bytes as [total, type, x, y, payload], so total equals payload plus
     * 4. Larger payloads get 0x7F in byte 0, a big-endian length in bytes 4-7 and the payload from
     * byte 8. For example, 200 bytes are sent as 208.
     */
    public boolean sendCmdToConnectionMgr(int str_type, int pos_x, int pos_y,
                                          byte[] data) {
        synchronized (m_cmd_sync_object) {
            if (data != null) {

                int total_size = 0;
                byte[] dataSizeBytes = null;
                if (m_com_socket == null) {
                    Log.i("CommTask", "m_com_socket == null");
                    return false;
                }
                total_size = data.length + 4;
                Arrays.fill(m_sendbuf, (byte)0);
                if (total_size < 0x7F) {
                    System.arraycopy(data, 0, m_sendbuf, 4, data.length);
                    m_sendbuf[0] = (byte)total_size;
                }
                else {
                    total_size += 4;
                    dataSizeBytes = ByteBuffer.allocate(4).putInt(data.length).array();
                    System.arraycopy(dataSizeBytes, 0, m_sendbuf, 4, dataSizeBytes.length);
                    System.arraycopy(data, 0, m_sendbuf, 8, data.length);
                    m_sendbuf[0] = 0x7F;
                }
                m_sendbuf[1] = (byte) str_type;
                m_sendbuf[2] = (byte) pos_x;
                m_sendbuf[3] = (byte) pos_y;

                Log.i("CommTask","data.length = " + data.length);
                Log.i("CommTask","m_sendbuf[0] = " + m_sendbuf[0] + ", m_sendbuf[1] = " + m_sendbuf[1]
                + ", m_sendbuf[2] = " + m_sendbuf[2] + ", m_sendbuf[3] = " + m_sendbuf[3]);
                Log.i("CommTask","m_sendbuf[4] = " + m_sendbuf[4] + ", m_sendbuf[5] = " + m_sendbuf[5]
                        + ", m_sendbuf[6] = " + m_sendbuf[6] + ", m_sendbuf[7] = " + m_sendbuf[7]);

                try {
                    m_com_outstream.write(m_sendbuf, 0, total_size);
                    m_com_outstream.flush();
                    return true;
                } catch (NullPointerException np) {
                    np.printStackTrace();

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return false;
        }
    }

    public boolean getPinNeccesary() {
        return isPinNecessary;
    }

    /**
     * Reads the first four bytes as a big-endian int, so the array needs at least 4 elements. For
     * example, {0, 0, 1, 2} gives 258.
     */
    public int convert_bytes_into_int(byte[] byte_buffer) {
        int ret_value = 0;
        int ch1 = 0;
        int ch2 = 0;
        int ch3 = 0;
        int ch4 = 0;

        // Masking with 0xFF stops negative bytes from sign-extending into the higher bits.
        ch1 = byte_buffer[0] & 0xFF;
        ch2 = byte_buffer[1] & 0xFF;
        ch3 = byte_buffer[2] & 0xFF;
        ch4 = byte_buffer[3] & 0xFF;

        ret_value = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | ch4) & 0xffffffff;
        return ret_value;
    }


    /**
     * Returns the shared m_4bytes array rather than a new one, so each call overwrites the
     * previous result. Callers must copy the four bytes out before calling again, as
     * sendConnectionRequest does after every conversion.
     */
    byte[] convert_int_into_bytes_big_endian(int int_val) {

        m_4bytes[3] = (byte) (int_val & 0xFF);
        m_4bytes[2] = (byte) ((int_val >> 8) & 0xFF);
        m_4bytes[1] = (byte) ((int_val >> 16) & 0xFF);
        m_4bytes[0] = (byte) ((int_val >> 24) & 0xFF);

        return m_4bytes;
    }

    /**
     * airnoteSocketClient must already exist, because the same handler is passed to it.
     */
    public void setHandler(Handler handler) {
        m_mainHandler = handler;
        airnoteSocketClient.setMsgHandler(m_mainHandler);
    }

    public void authenticate(final String auth_request_xml) {

        // Authentication runs on its own short-lived socket and thread, so the command socket and
        // caller are not blocked. The connect timeout is 10 seconds.
        new Thread() {
            final int AUTHTHENTICATION_PORT = 20126;

            public void run() {

                Socket socket = null;
                try {
                    Log.i("CommTask", "m_auth_thread start connect m_com_serverIP:" + m_com_serverIP);

                    socket = SocketFactory.getDefault().createSocket();

                    InetSocketAddress socketAddresslist = new InetSocketAddress(m_com_serverIP, AUTHTHENTICATION_PORT);

                    socket.connect(socketAddresslist, 10 * 1000);

                    System.out.println("m_auth_thread client Connected!!");

                    InputStream inputstream = socket.getInputStream();
                    OutputStream outputstream = socket.getOutputStream();

                    byte[] xml_length = new byte[6];
                    for (int i = 0; i < 4; i++)
                        xml_length[i] = 0;
                    int length = auth_request_xml.getBytes().length;

                    Log.i("CommTask", "xml_length:" + length);

                    // Bytes 4-5 carry the XML's byte count, high byte first. For example,
                    // 300 gives 1 and 44.
                    if (length >= 256) {
                        xml_length[4] = (byte) (length / 256);
                        xml_length[5] = (byte) (length - 256);
                    } else {
                        xml_length[4] = 0;
                        xml_length[5] = (byte) (length);
                    }

                    outputstream.write(xml_length);

                    outputstream.write(auth_request_xml.getBytes());

                    Log.i("CommTask", "m_auth_thread start connect m_com_serverIP: send success");

                    byte[] reBbyte = new byte[6];

                    Log.i("CommTask", "m_auth_thread start before read");
                    // A single read may return fewer than 6 bytes. Any unfilled slot stays zero.
                    inputstream.read(reBbyte);
                    Log.i("CommTask", "m_auth_thread start after read");

                    // Any non-zero reply byte counts as success. A failed or all-zero reply posts
                    // nothing to the handler, and exceptions are only printed.
                    boolean isAuthenticated = false;
                    for (int i = 0; i < reBbyte.length; i++) {
                        Log.i("CommTask", "m_auth_thread rebyte [" + i + "]" + reBbyte[i]);
                        if (reBbyte[i] != 0) {
                            isAuthenticated = true;
                            break;
                        }
                    }

                    inputstream.close();
                    outputstream.close();
                    socket.close();

                    Log.i("CommTask", "m_auth_thread getResponse " + isAuthenticated);

                    Message str_msg = null;

                    if (isAuthenticated) {
                        str_msg = new Message();
                        str_msg.what = 1025; // authentication succeeded
                        m_mainHandler.sendMessage(str_msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * True only when a connection service exists and reports connection type 2.
     */
    public boolean isMiracaseState() {
        boolean result = false;
        if (LoginActivity.getConnServiceInstance() != null &&
                LoginActivity.getConnServiceInstance().getConnectionType() == 2) {
            result = true;
        }
        return result;
    }

    /**
     * Any device type other than 12, 13, 14 and 23 counts as regular. A null record throws.
     */
    public boolean isRegularRecord(ClientRecord c) {

        if (c.device_type != 12 &&
                c.device_type != 13 &&
                c.device_type != 23 &&
                c.device_type != 14) {
            return true;
        }
        return false;
    }

    /**
     * Device types 15 through 20 count as lite. A null record throws.
     */
    public static boolean isLiteRecord(ClientRecord c) {
        if (c.device_type == 15 ||
                c.device_type == 16 ||
                c.device_type == 17 ||
                c.device_type == 18 ||
                c.device_type == 19 ||
                c.device_type == 20) {
            return true;
        }
        return false;
    }

	/**
	 * Counts only regular records. Returns 0 when not connected.
	 */
	public int getControllableClientCount(){
		int controll_client_count = 0;
		if(isConnected){
			ArrayList<ClientRecord> records = getClientRecord();
			for(ClientRecord record:records){
				Log.i("CommTask", "getControllableClientCount "+record.device_name+" "+isRegularRecord(record));
				if(isRegularRecord(record)){
					controll_client_count++;
				}
			}
		}
		return controll_client_count;
	}

	/**
	 * Returns 0 when not connected or when there is no record list.
	 */
	public int getClientCount(){
		if(isConnected){
			ArrayList<ClientRecord> records = getClientRecord();
			if(records != null){
				return records.size();
			}
		}

		return 0;
	}

    public Bitmap getQrBitmap(){
		return m_qr_bmp;
	}

    public void sendScreenResolution(int width, int height) {

		byte[] send_cmd = new byte[8];

		int presenter_count = getPresenterCount();
		Log.i("CommTask", "sendScreenResolution presenter_count:"+presenter_count+" isFullScreen:"+isFullScreen);

		if(isNTCanvas() == false) {
			width = getRvaScreenWidth();
			height = getRvaScreenHeight();

			if (isFullScreen) {
				presenter_count = 1;
			}

			// The passed width and height are ignored unless the canvas is NT. Full screen counts
			// as one presenter. With a 1920x1080 screen, 2 presenters send 960x1080 and 3 or 4
			// send 960x540.
			if (presenter_count == 2) {
				width = getRvaScreenWidth() / 2;
				height = getRvaScreenHeight();
			} else if (presenter_count == 3 || presenter_count == 4) {
				width = getRvaScreenWidth() / 2;
				height = getRvaScreenHeight() / 2;
			}
		}

        Log.i("CommTask", "sendScreenResolution SCREEN_RESOLUTION width:" + width);
        Log.i("CommTask", "sendScreenResolution SCREEN_RESOLUTION height:" + height);

        // Payload is 8 bytes: width big-endian in bytes 0-3, height in bytes 4-7.
        byte[] value = convert_int_into_bytes_big_endian(width);

        for (int j = 0; j < 4; j++) {
            send_cmd[j] = value[j];
        }

        value = convert_int_into_bytes_big_endian(height);

        for (int j = 0; j < 4; j++) {
            send_cmd[j + 4] = value[j];
        }

        for (int i = 0; i < send_cmd.length; i++) {
            Log.i("CommTask", "SCREEN_RESOLUTION data:" + send_cmd[i]);
        }

        sendCmdToConnectionMgr(70, getMyUserID(), 0, send_cmd);
    }

    public synchronized void sendMouseCursorOffset(int x_offset, int y_offset){

		byte[] send_cmd = new byte[8];
		byte[] value = convert_int_into_bytes_big_endian(x_offset);

		for (int j = 0; j < 4; j++) {
			send_cmd[j] = value[j];
		}

		value = convert_int_into_bytes_big_endian(y_offset);

		for (int j = 0; j < 4; j++) {
			send_cmd[j + 4] = value[j];
		}

        Log.i("CommTask", "sendMouseCursorOffset offsetX:" + x_offset+" offsetY:"+y_offset);
        // Same 8-byte big-endian x-then-y layout as the screen resolution command.
        sendCmdToConnectionMgr(87, getMyUserID(), 22, send_cmd);
    }

    public void setCloseApp(boolean close_app){
		// stopRun() runs before the flag is set, so the flag is not yet visible while stopping.
		stopRun();
		mCloseApp = close_app;
	}
	public boolean getCloseApp(){
		return mCloseApp;
	}

    public boolean isPresenterInFullScreen() {
        if (isFullScreen) {
			int presenter_user_id = getOnePresenter();

			if(getMyUserID() == presenter_user_id){
				Log.i("CommTask", "is presenter");
				return true;
			}else{
				Log.e("CommTask", "not presenter");
			}
        } else {
			Log.e("CommTask", "not full screen");
		}

		return false;
    }

	/**
	 * NovoVue and X300 allow 2 presenters, X100 allows 1, and all others allow 4.
	 */
	public int getMaxPresenterCount(){
		if(isNovoVue() || isX300()){
			return 2;
		}else if(isX100()){
			return 1;
		}else{
			return 4;
		}
	}

	public boolean compareName(String group_name, String device_name){
		
		// Trimmed, case-insensitive match. Both arguments must be non-null or trim() throws.
		if(group_name.trim().toLowerCase().equals(device_name.trim().toLowerCase())){
			return true;
		}	

		return false;
	}

	public void initGroupRecord(){
		Log.i("CommTask", "initGroupRecord");
		cleanNotHostUsers();

		onLineUsers = new ArrayList<ClientRecord>();
		offLineUsers = new ArrayList<ClientRecord>();
		
		Log.i("CommTask", "NovoPresenterActivity.client_record size:"+client_record.size());
		Log.i("CommTask", "NovoPresenterActivity.group_record size:"+group_record.size());

		int rva_host_userid = getHostUser();

		Log.i("CommTask", "hostID:"+rva_host_userid);
		for(int m = 0; m < group_record.size(); m++){

			Log.i("CommTask", "NovoPresenterActivity.group_record.get(i).device_id:"+group_record.get(m).device_id);

			// An entry matching several clients is added to onLineUsers once per match.
			for(int i = 0; i < client_record.size(); i++){

				if(group_record.get(m).device_name != null && 
					group_record.get(m).device_name.length() > 0){
					if(group_record.get(m).device_name.toLowerCase().equals(client_record.get(i).device_name.toLowerCase()) 
						||
						compareName(group_record.get(m).device_name, client_record.get(i).device_name)
						){
						//isOnLine
						group_record.get(m).isOnLine = true;
						group_record.get(m).device_id = client_record.get(i).device_id;
						group_record.get(m).device_type = client_record.get(i).device_type;
						group_record.get(m).device_state = client_record.get(i).device_state;
						onLineUsers.add(group_record.get(m));
					}	
				}else{
					if(group_record.get(m).user_name.toLowerCase().equals(client_record.get(i).device_name.toLowerCase())
						||
						compareName(group_record.get(m).user_name, client_record.get(i).device_name)
						){
						//isOnLine
						group_record.get(m).isOnLine = true;
						group_record.get(m).device_id = client_record.get(i).device_id;
						group_record.get(m).device_type = client_record.get(i).device_type;
						group_record.get(m).device_state = client_record.get(i).device_state;
						onLineUsers.add(group_record.get(m));
					}
				}
				
			}
		}

		// offLineUsers gets every group entry whose device_id differs from the host user id,
		// whatever its online flag.
		for (int m = 0; m < group_record.size(); m++) {
            if (rva_host_userid == group_record.get(m).device_id) {
                continue;
            }
			offLineUsers.add(group_record.get(m));
		}

		Log.i("CommTask", "after initGroupRecord group_record size:"+group_record.size());
		Log.i("CommTask", "after initGroupRecord onLineUsers size:"+onLineUsers.size());
		Log.i("CommTask", "after initGroupRecord offLineUsers size:"+offLineUsers.size());
	}	

	public void updateGroupRecord(){
		Log.e("CommTask", "updateGroupRecord start group size:"+group_record.size());
		onLineUsers = new ArrayList<ClientRecord>();
		offLineUsers = new ArrayList<ClientRecord>();


		ClientRecord hdmi_record = getHDMIRecord();
		if(hdmi_record != null){
			boolean hasHdmiInGroupRecord = false;
			for(ClientRecord record:group_record){
				// device type 14 is the HDMI input
				if(record.device_type == 14){
					hasHdmiInGroupRecord = true;
				}
			}

			// Adds the client's HDMI record, marked online, only when the group has no type-14
			// entry yet, so repeated updates add it once.
			if(hasHdmiInGroupRecord == false){
				hdmi_record.isOnLine = true;
				group_record.add(hdmi_record);
			}
		}

		// Walks the list backwards because entries can be removed inside the loop; a forward index
		// would skip the element after each removal. If several clients match one entry, the last
		// match's id, type and state win.
		for(int i = group_record.size()-1; i >= 0; i--){

			boolean isOnLine = false;

			for(int k = 0; k < client_record.size(); k++){
				Log.e("CommTask", "updateGroupRecord:"+client_record.get(k).device_id);

				if(group_record.get(i).device_name != null && 
					group_record.get(i).device_name.length() > 0){
					if(
						compareName(group_record.get(i).device_name, client_record.get(k).device_name)
						){
						//isOnLine
						group_record.get(i).isOnLine = true;
						group_record.get(i).device_id = client_record.get(k).device_id;
						group_record.get(i).device_type = client_record.get(k).device_type;
						group_record.get(i).device_state = client_record.get(k).device_state;
						isOnLine = true;
					}	
				}else{
					if(
						compareName(group_record.get(i).user_name, client_record.get(k).device_name)
						){
						//isOnLine
						group_record.get(i).isOnLine = true;
						group_record.get(i).device_id = client_record.get(k).device_id;
						group_record.get(i).device_type = client_record.get(k).device_type;
						group_record.get(i).device_state = client_record.get(k).device_state;
						isOnLine = true;
					}
				}
			}

			// An entry that is not regular and matched no client is dropped from group_record
			// itself, not just from the online list.
			if(!isRegularRecord(group_record.get(i)) && !isOnLine){
				group_record.remove(i);
				continue;
			}

			// Offline entries keep their names but have id, type and state reset to -1, so they
			// can no longer match by device_id.
			if(isOnLine == false){
				group_record.get(i).isOnLine = false;
				group_record.get(i).device_id = -1;
				group_record.get(i).device_type = -1;
				group_record.get(i).device_state = -1;
			}

			if(group_record.get(i).isOnLine == false){
				offLineUsers.add(group_record.get(i));
			}else{
				int myId = getMyUserID();
				int groupDeviceId = group_record.get(i).device_id;
				Log.i("CommTask", "Online user myId:" + myId + " groupDeviceId:" + groupDeviceId+" groupDeviceName:"+group_record.get(i).device_name+" groupUserName:"+group_record.get(i).user_name);
				if(myId == groupDeviceId){
					// The local user's own entry always goes to the front. Other online entries
					// are appended in reverse group order because of the backward walk.
					onLineUsers.add(0, group_record.get(i));
				}else{
					onLineUsers.add(group_record.get(i));
				}

			}
		}

		Log.e("CommTask", "updateGroupRecord group_record size:"+group_record.size());

		// group_record is replaced by the sorted list. onLineUsers and offLineUsers keep the
		// pre-sort order.
		group_record = sortUserList(group_record);
    }

	private ClientRecord getHDMIRecord(){
		for(ClientRecord record:client_record){

			if(record.device_type == 14){
				return record;
			}
		}

		return null;
	}

	public byte[] convertIntegerToByteArray(int val){
		ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(val);
        return bb.array();
	}

	public void sendXmlData(byte[] xml_data){

		byte[] cmdcontent = null;
		if(xml_data != null){
			// Layout is a 4-byte big-endian length followed by the XML bytes. A 300-byte XML gives
			// 304 bytes starting 00 00 01 2C.
			cmdcontent = new byte[4+xml_data.length];
			System.out.println("xml size:"+xml_data.length);
			byte[] xml_size = convertIntegerToByteArray(xml_data.length);

			if(xml_size != null) {
				for (int i = 0; i < xml_size.length; i++) {
					cmdcontent[i] = xml_size[i];
				}
			}

			for(int i = 0; i < xml_data.length; i++) {
				cmdcontent[4+i] = xml_data[i];
			}
		}

		// Null or empty XML sends nothing and opens no data connection.
		if(cmdcontent != null && cmdcontent.length > 4){
			createDataConnection();
			try {
				// Blocks the calling thread for one second after opening the data connection. An
				// interrupt is only logged and the send still goes ahead.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			boolean result =  sendScreenShot(cmdcontent, getMyUserID(), xml_data.length);
			Log.e("xml", "send xml result:"+result);
		}
	}

	public int getSortType(){
		return mSortType;
	}
	public void setSortType(int type){
		mSortType = type;
	}

	public void updateClientFeaturesListUserList(int device_id, int userList){
		if(client_record.size() > 0){
			for(ClientRecord record:client_record){
				if(record.device_id == device_id){
					record.userList = userList;
					break;
				}
			}
		}
	}
	public void updateClientFeaturesListPreview(int device_id, int preview){
		if(client_record.size() > 0){
			for(ClientRecord record:client_record){
				if(record.device_id == device_id){
					record.preview = preview;
					break;
				}
			}
		}
	}
	public void updateClientFeaturesListReplyToQuery(int device_id, int replyToQuery){
		if(client_record.size() > 0){
			for(ClientRecord record:client_record){
				if(record.device_id == device_id){
					record.replyToQuery = replyToQuery;
					break;
				}
			}
		}
	}

	public void updateClientFeaturesListVotingStudent(int device_id, int votingStudent){
		if(client_record.size() > 0){
			for(ClientRecord record:client_record){
				if(record.device_id == device_id){
					record.votingStudent = votingStudent;
					break;
				}
			}
		}
	}

	public void updateClientFeaturesListAirNoteWindow(int device_id, int airNoteWindow){
		if(client_record.size() > 0){
			for(ClientRecord record:client_record){
				if(record.device_id == device_id){
					Log.i("CommTask", "updateClientFeaturesListAirNoteWindow record.hasEventTypeAirnote:"+record.hasEventTypeAirnote+" name:"+record.device_name);
					// Only a record that already has the AirNote event type takes the window
					// value. A matching id without it keeps the search going.
					if(record.hasEventTypeAirnote == true){
						record.airNoteWindow = airNoteWindow;
						Log.i("CommTask", "updateClientFeaturesListAirNoteWindow airNoteWindow:"+airNoteWindow+" name:"+record.device_name);
						break;
					}
				}
			}
		}
	}

	public void updateClientFeaturesListEventTypeAirNote(int device_id, boolean hasEventTypeAirnote){
		if(client_record.size() > 0){
			for(ClientRecord record:client_record){
				if(record.device_id == device_id){
					record.hasEventTypeAirnote = hasEventTypeAirnote;
					Log.i("CommTask", "updateClientFeaturesListAirNoteWindow hasEventTypeAirnote:"+record.hasEventTypeAirnote+" name:"+record.device_name);
					break;
				}
			}

			// The local user's own record always gets the same flag, with its window forced to 1.
			for(ClientRecord record:client_record){
				if(record.device_id == getMyUserID()){
					record.hasEventTypeAirnote = hasEventTypeAirnote;
					record.airNoteWindow = 1;
					Log.i("CommTask", "updateClientFeaturesListAirNoteWindow hasEventTypeAirnote:"+record.hasEventTypeAirnote+" name:"+record.device_name);
					break;
				}
			}

		}
	}

	public boolean getIsRVASupportAirNote(){

		boolean isSupportAirnote = false;
		Log.i("CommTask", "getIsRVASupportAirNote isSupportFeatureList() = " + isSupportFeatureList());
		Log.i("CommTask", "getIsRVASupportAirNote getModel() = " + getModel() + ", double_rva_version = " + double_rva_version);
		if (isSupportFeatureList()) {
			isSupportAirnote = getSupportAirNote();
			// Besides returning support, this sets the static AirNoteDialog.version, which stays
			// as it was when support is false on the fallback path.
			AirNoteDialog.version = getAirNoteVersion();
		} else {

			boolean isTW1 = false;
			if (getModel() == 4 && getEdition().contains("TW1")) {
				isTW1 = true;
			}

			boolean isCN = false;
			if (getModel() == 4 && getEdition().contains("CN")) {
				isCN = true;
			}

			boolean isModel5 = false;
			if (getModel() == 5) {
				isModel5 = true;
			}

			if (double_rva_version >= 2.3) {
				if (isTW1 == false
						&& isCN == false
						&& isModel5 == false
						&& isX100() == false
						&& isX300() == false) {
					isSupportAirnote = true;
				}
			}

			if (isSupportAirnote) {
				AirNoteDialog.version = 1.0f;

				// Fallback version rule: for example model 0 at 2.6 gets 2.0, while model 1 at 3.0
				// stays at 1.0.
				if ((getModel() == 0 && double_rva_version >= 2.6)
						|| (getModel() == 1 && double_rva_version >= 3.1)
						|| (getModel() == 4 && double_rva_version >= 3.1)
						|| (getModel() == 2 && double_rva_version >= 3.0)
						|| (getModel() == 3 && double_rva_version >= 3.0)
				) {
					AirNoteDialog.version = 2.0f;
				}
			}
		}

		return isSupportAirnote;
	}

	public boolean getIsRVASupportVoting(){

		boolean isSupportVoting = false;
		Log.i("CommTask", "getIsRVASupportAirNote isSupportFeatureList() = " + isSupportFeatureList());
		Log.i("CommTask", "getIsRVASupportAirNote getModel() = " + getModel() + ", double_rva_version = " + double_rva_version);

		if (isSupportFeatureList()) {
			isSupportVoting = getSupportVoting();
			// Sets the static VotingDialog.version only when the feature list is supported. The
			// fallback path leaves it unchanged.
			VotingDialog.version = getVotingVersion();
		} else {
			if (double_rva_version >= 1.6
					&& getModel() != 4
					&& getModel() != 5
					&& isX100() == false
					&& isX300() == false) {
				isSupportVoting = true;
			}
		}

		return isSupportVoting;
	}

	public void setGroupName(String group_name){
		m_group_name = group_name;
	}
	public String getGroupName(){
		return m_group_name;
	}

	public void sendPassword(String password){
		Log.i("CommTask", "sendPassword");

		int my_user_id = getMyUserID();
		if(password != null && password.length() > 0){
			// An empty or null password sends nothing.
			sendRequestTeacherPriority(103, my_user_id, password);
		}
	}

	public void setDownloadList(ArrayList<DownloadRecord> download_list){
		mDownloadList = download_list;
	}

	public ArrayList<DownloadRecord> getDownloadList(){
		return mDownloadList;
	}

	public void removeDialog(String dialog_name){
		if(showingDialogs.contains(dialog_name)){
			showingDialogs.remove(dialog_name);
		}
	}

	public void addDialog(String dialog_name){
		// Keeps the list free of duplicate names.
		if(!showingDialogs.contains(dialog_name)){
			showingDialogs.add(dialog_name);
		}
	}

	public ArrayList<String> getShowingDialogs(){
		return showingDialogs;
	}

	public void clearShowingDialogs(){
		showingDialogs.clear();
	}

    public void stopMirroring(){
		// Only clears the mirroring flags. The data threads stay referenced and are not stopped
		// here.
		if(m_dataThread != null && m_dataThread.m_isMirroring){
			Log.i("CommTask", "m_dataThread.stopRun 444");
			m_dataThread.m_isMirroring = false;
		}

		if(m_full_screen_dataThread != null && m_full_screen_dataThread.m_isMirroring){
			m_full_screen_dataThread.m_isMirroring = false;
		}

		Log.i("CommTask", "m_dataThread.stopRun 555");
	}

	public boolean canPlayVideo(){
		int video_clip_number = 0;
		for(ClientRecord record : client_record){
			// states 37 and 38 mean a video clip is playing
			if(record.device_state == 37
					|| record.device_state == 38)
			{
				video_clip_number++;
			}
		}

		Log.i("CommTask", "canPlayVideo count:"+video_clip_number);
		// Returns true while fewer clips are playing than the maximum. With a maximum of 0 it is
		// always false.
		if(video_clip_number < m_max_video_clip_number){
			return true;
		}
		return false;
	}

	public boolean isNeedMirroringPermission(){
		return m_need_mirroring_permission;
	}

	public void setIsGotoPowserSetting(boolean isGoto){
	    this.mIsGotoPowerSetting = isGoto;
	}

    /**
     * Reads one PCM block of exactly BufferSize bytes and queues it to the encoder. Returns false
     * on a short read, on a codec state error, or when streaming is not active. Presentation time
     * is always 0.
     */
    private boolean handleCodecInput(AudioRecord audioRecorder,
                                     MediaCodec mediaCodec, ByteBuffer[] codecInputBuffers,
                                     boolean muxerStarted, int BufferSize) throws IOException {
        byte[] mPCMBuffer = new byte[BufferSize];
        final int length = audioRecorder.read(mPCMBuffer, 0, mPCMBuffer.length); // read
        // audio
        // data
        // to
        // send
        // to
        // MediaCodec
        // for
        // encoding

        if ((length != AudioRecord.ERROR_INVALID_OPERATION)
                && (length != AudioRecord.ERROR_BAD_VALUE)
                || (length == BufferSize)) {
            // Because && binds tighter than ||, any non-error length gets here, so a partial read
            // must still be rejected.
            if (length != BufferSize) { // short read
                Log.d("CommTask", "length != BufferSize calling onRecordFailed");
                return false;
            }

            // These checks run after the read, so the block just recorded is dropped whenever
            // streaming is paused.
            if (mPlayingYouTube) {
                return false;
            }

            if (!isConnected) {
                return false;
            }

            if (!mIsProjecting) {
                return false;
            }

            try {
                // length == BufferSize, do encoding

                int codecInputBufferIndex = mediaCodec.dequeueInputBuffer(10
                        * 1000); // wait 10ms for a codec buffer to become
                // available

                if (codecInputBufferIndex >= 0) {
                    ByteBuffer codecBuffer = codecInputBuffers[codecInputBufferIndex];
                    codecBuffer.clear(); // clear the buffer
                    // The whole BufferSize array is put, so the codec buffer must hold at least
                    // BufferSize bytes. KEY_MAX_INPUT_SIZE in createMediaCodec asks for that. An
                    // overflow here is not caught below.
                    codecBuffer.put(mPCMBuffer); // put the PCM audio data into
                    // the buffer for
                    // encoding
                    mediaCodec.queueInputBuffer(codecInputBufferIndex, 0,
                            length, 0,
                            (muxerStarted ? 0 : MediaCodec.BUFFER_FLAG_END_OF_STREAM));
                    // pass the buffer to MediaCodec for encoding (flagged as
                    // end of stream when muxerStarted is false)
                }
                // This also returns true when no input buffer freed up within 10 ms, and in that
                // case the PCM block is lost.
                return true;
            } catch (IllegalStateException e) {
                Log.e("CommTask", "handleCodecInput IllegalStateException:"
                        + e.getMessage());
                return false;
            }

        }

        Log.d("CommTask", "length != BufferSize calling onRecordFailed");
        return false;
    }

    /**
     * Builds the 7-byte ADTS header placed in front of each raw AAC packet. Byte 1 sets
     * protection_absent, so no CRC follows and the header stays 7 bytes long.
     */
    private byte[] createAdtsHeader(int packet_length) {
        final int ADTS_HEADER_LENGTH = 7;

        int wOffset = 0;
        // Create ADTS (Audio Data Transport Stream) header
        int frame_len = packet_length + ADTS_HEADER_LENGTH;
        int channel_configuration = 2; // CPE
        // The header always advertises index 4, so it matches the stream only while SAMPLE_RATE is
        // 44100.
        int sampling_freq_index = 4;// 44.1KHz

        byte[] aAdtsHeader = new byte[ADTS_HEADER_LENGTH];
        aAdtsHeader[wOffset++] = (byte) 0xFF; // 1111 1111 = syncword
        aAdtsHeader[wOffset++] = (byte) 0xF1; // 1111 0 00 1 = syncword MPEG-2
        // Layer CRC
        aAdtsHeader[wOffset] = (byte) 0x40;
        // 0x40 puts profile bits 01 (AAC LC, the profile set on the encoder). Index 4 shifted into
        // bits 5..2 then gives 0x50.
        aAdtsHeader[wOffset] |= ((sampling_freq_index & 0x0f) << 2);
        wOffset++;
        aAdtsHeader[wOffset] = (byte) ((channel_configuration & 0x03) << 6);
        // The low two bits carry bits 11-12 of frame_len.
        aAdtsHeader[wOffset] |= (((channel_configuration & 0x07) >> 2) | ((frame_len >> 11) & 0x03));
        wOffset++;
        // Bits 3-10 of frame_len.
        aAdtsHeader[wOffset++] = (byte) ((frame_len >> 3) & 0xff);
        // The low 3 bits of frame_len go in the top, and the low 5 bits start the all-ones buffer
        // fullness field.
        aAdtsHeader[wOffset] = (byte) (((frame_len & 0x07) << 5) | 0x1f);
        wOffset++;
        // This ends the buffer fullness field, and the last two bits 00 mean one raw data block
        // per frame.
        aAdtsHeader[wOffset++] = (byte) 0xFC;
        return aAdtsHeader;
    }

    /**
     * The format here must agree with createAdtsHeader, which assumes AAC LC at 44.1 kHz.
     */
    MediaCodec createMediaCodec(int BufferSize) throws IOException {

        final String AUDIO_MIME_TYPE = "audio/mp4a-latm"; // AAC Low Overhead
        // Audio
        // Codec
        final int KEY_BIT_RATE = 32000;
        final int KEY_AAC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;

        MediaCodec mediaCodec = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);

        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, BufferSize); // set
        // encoder's
        // max
        // input
        // size
        // to
        // the
        // audio's
        // max
        // input
        // size

        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, KEY_BIT_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, KEY_AAC_PROFILE);

        try {
            // On failure the codec is released before rethrowing, so a caller never holds a
            // half-configured encoder.
            mediaCodec.configure(mediaFormat, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            Log.w("CommTask", e);
            mediaCodec.release();
            throw new IOException(e);
        }

        return mediaCodec;
    }

    public void setPlayingYouTube(boolean bPlayingYouTube) {
        mPlayingYouTube = bPlayingYouTube;
        Log.i("CommTask", "setPlayingYouTube:" + bPlayingYouTube);
    }

    public boolean isPlayingYouTube() {
        return mPlayingYouTube;
    }

    public void rescan() {
        if (m_discover_thread.m_socket == null) {
            return;
        }
        m_discover_thread.m_socket.disconnect();
        m_discover_thread.m_socket.close();
        Log.e("CommTask", "after close, isClose?" + m_discover_thread.m_socket.isClosed());
        Log.e("CommTask", "after close, isConnected?" + m_discover_thread.m_socket.isConnected());
        if (m_discover_thread.m_socket.isClosed()) {
            // The flag is set before the notify and the interrupt, so it is already true whenever
            // the discovery thread wakes. The reference is then dropped.
            m_discover_thread.isDiscoverySocketClose = true;
            synchronized (m_discover_thread.m_discover_thread_sync_object) {
                m_discover_thread.m_discover_thread_sync_object.notify();
            }
            m_discover_thread.interrupt();
            m_discover_thread = null;
        }
    }

    /**
     * Streams source_data to the data socket in 8 KB chunks. Payloads of 8 bytes or fewer do not
     * set the upload flags.
     */
    private boolean writeFileSharingData(byte[] source_data) throws IOException {

        InputStream input_stream = new ByteArrayInputStream(source_data);
        byte[] buffer = new byte[8192];

        int send_count = 0;
        int percentage = 0;
        bCancelSharing = false;

        Log.i("CommTask", "###bCancelSharing:" + bCancelSharing);

        // RVA sharing, uplading to RVA
        if (source_data.length > 8) { // skip empty byte[] (i.e. byte[]
            // array{0,0,0,0,0,0,0,0})
            bUploading = true;
            bUploadingToRva = true;
            Log.i("CommTask", "update sending total count1");
            total_sending_user_count = (getUserCount() - 1);
        }

        try {
            int i = 0;
            while ((i = input_stream.read(buffer)) > 0) {

                // A cancel seen before a write ends the loop, resets the flags and still returns
                // true.
                if (bCancelSharing) {
                    break;
                }

                send_count += i;
                outputStream.write(buffer, 0, i);

                Log.i("CommTask", "send_count:" + send_count);
                Log.i("CommTask", "bCancelSharing:" + bCancelSharing);

                // A cancel seen after a write returns false, without running the flag reset at the
                // end.
                if (bCancelSharing) {
                    outputStream.flush();
                    return false;
                } else {
                    // The percentage is only logged. For example, 8192 of 16384 bytes gives 50.
                    percentage = (int) ((send_count) * 100 / (source_data.length));
                    Log.i("CommTask", "percent:" + percentage);
                }
            }
        } catch (IOException e) {
            // A write failure is logged and rethrown, so that writeData retries on a new connection.
            e.printStackTrace();
            throw e;
        }
        bUploadingToRva = false;
        bCancelSharing = false;
        return true;
    }

    public void start_send_keepalive_msg() {
        m_send_regular_keepalive = true;
        Log.i("CommTask", "start_send_keepalive_msg");
        // The flag is written before the notify, so the woken thread reads the new value.
        synchronized (m_service_task_object) {
            m_service_task_object.notify();
        }
    }

    public void stop_send_keepalive_msg() {
        m_send_regular_keepalive = false;
        // Stopping also clears the pending 2-second wait.
        m_wait_2_second = false;
        Log.i("CommTask", "stop_send_keepalive_msg");
        synchronized (m_service_task_object) {
            m_service_task_object.notify();
        }
    }

    public void setUserLeaveApp(boolean isLeave) {
        isUserLeaveApp = isLeave;
    }

    public void setHostRecord(ClientRecord hostRecord) {
        // Replaces the whole list with a new one holding only the host.
        client_record = new ArrayList<ClientRecord>();
        client_record.add(hostRecord);
    }

    public void cleanNotHostUsers() {
        synchronized (m_userlist_sync_object) {
            int host_user_id = getHostUser();
            // Walks backwards so that removing an entry does not shift entries not yet visited.
            // Every entry with the host's device_id is kept.
            for (int i = (client_record.size() - 1); i >= 0; i--) {
                if (client_record.get(i).device_id != host_user_id) {
                    client_record.remove(i);
                }
            }
        }
    }

    /**
     * Packet layout: bytes 0-3 length, 4 projector, 5 resolution, 6 nFPS, 7 zero, 8 name length,
     * then the name and then the file bytes. With no file it is the 8-byte header alone.
     */
    public void uploadSharingDataOnDataPort(int nProjector,
                                            int nResolution,
                                            int nFPS, byte[] file_data, String file_name) {
        if (!exchangeReadThread.IsRunning()) {
            exchangeReadThread.start();
        }
        byte[] send_bytes = null;

        if (file_data == null) {
            send_bytes = new byte[8];
        } else {
            // Uses the platform default charset. The length must fit in one byte, so names are
            // limited to 255 encoded bytes.
            byte[] name_data = file_name.getBytes();

            send_bytes = new byte[9 + file_data.length + name_data.length];

            send_bytes[8] = (byte) name_data.length;
            Log.i("CommTask", "file name length:" + send_bytes[8]);
            for (int i = 0; i < name_data.length; i++) {
                send_bytes[9 + i] = name_data[i];
                if (i < 30) {
                    Log.i("CommTask", "send_bytes[" + (9 + i) + "]:" + send_bytes[9 + i]);
                }
            }

            // the name length byte is signed, so lengths above 127 need 256 added back
            int data_start_index = 0;
            // For example, a 200-byte name is stored as -56, and 256 - 56 + 9 = 209 is where the
            // file data starts.
            if (send_bytes[8] < 0) {
                data_start_index = (256 + send_bytes[8] + 9);
            } else {
                data_start_index = (send_bytes[8] + 9);
            }

            Log.i("CommTask", "data_start_index:" + data_start_index);
            Log.i("CommTask", "file_data length:" + file_data.length);

            for (int i = 0; i < file_data.length; i++) {
                send_bytes[data_start_index + i] = file_data[i];
            }
        }
        byte[] length_data;
        if (file_data == null) {
            length_data = intToByteArray(8);
        } else {
            Log.i("CommTask", "total packet length:" + send_bytes.length);
            length_data = intToByteArray(send_bytes.length);
        }

        if ((length_data != null) && (length_data.length == 4)) {
            for (int i = 0; i < length_data.length; i++) {
                send_bytes[i] = length_data[i];
            }
        }

        send_bytes[4] = (byte) nProjector;
        send_bytes[5] = (byte) nResolution;
        send_bytes[6] = (byte) nFPS;
        send_bytes[7] = 0;

        byte[] xml_data = null;
        // Only the bytes after the 8-byte header are passed on, because projector, user id and
        // nFPS travel as separate sendData arguments. With no file this stays null.
        if (send_bytes.length > 8) {
            xml_data = new byte[send_bytes.length - 8];
            for (int i = 0; i < xml_data.length; i++) {
                xml_data[i] = send_bytes[i + 8];
            }
        }

        if (file_data != null) {
            Log.i("CommTask", "send FILE_SHARING_DATA with data");
        }

        exchangeWriteThread.sendData(nProjector, getMyUserID(), nFPS, 0,
                xml_data);

        if (nFPS == 4) {
            Log.i("CommTask", "after 5 secconds, close check server status dialog");
            // new Handler() binds to the calling thread's Looper, so nFPS 4 may only be sent from
            // a thread that has one.
            check_server_status_handler = new Handler();
            check_server_status_handler.postDelayed(
                    check_server_status_runnable, (5 * 1000));
        }
    }

    public void setLookupServerIp(String ip) {
        if ((ip == null) || (ip.length() == 0)) {
            m_lookup_server_ip = null;
        } else if (ip.equals("0.0.0.0")) {
            m_lookup_server_ip = null;
        } else {
            m_lookup_server_ip = ip;
        }
    }

    /**
     * Opens the lookup connection on port 20191 with a 5-second connect timeout. An existing
     * socket is reused.
     */
    private void connectWithLookupServer() {
        try {
            Log.i("CommTask", "lookup_socket:" + lookup_socket);
            if (lookup_socket == null) {
                Log.i("CommTask", "m_lookup_server_ip:" + m_lookup_server_ip);
                if (m_lookup_server_ip != null) {
                    InetSocketAddress socketAddress = new InetSocketAddress(
                            m_lookup_server_ip, 20191);
                    lookup_socket = new Socket();
                    lookup_socket.connect(socketAddress, 5 * 1000);

                    lookup_out = new PrintWriter(
                            lookup_socket.getOutputStream());
                    lookup_in = new BufferedReader(new InputStreamReader(
                            lookup_socket.getInputStream()));
                    Log.i("CommTask", "lookup server connect successfully");
                }
            }
        } catch (IOException e) {
            Log.e("CommTask", "lookup server connect fail");

            // lookup_socket is assigned before anything in the try can throw IOException, so it is
            // never null here.
            try {
                lookup_socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            lookup_socket = null;

            // After a failure the socket is cleared so the next call tries a fresh connection, and
            // the main handler gets 1038.
            Message msg = new Message();
            msg.what = 1038; // lookup server connect fail
            m_mainHandler.sendMessage(msg);

            e.printStackTrace();
        }
    }

    private void disConnectWithLookServer() {
        if ((lookup_socket != null) && (lookup_socket.isConnected())) {
            try {
                if (lookup_in != null) {
                    lookup_in.close();
                }
                if (lookup_out != null) {
                    lookup_out.close();
                }
                if (lookup_socket != null) {
                    lookup_socket.close();
                }
                lookup_in = null;
                lookup_out = null;
                lookup_socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendDataToLookupServer() {
        connectWithLookupServer();
        Log.i("CommTask", "lookup_out:" + lookup_out);

        if (lookup_out != null) {
            Log.i("CommTask", "lookup server write cmd:GetList");
            // "GetList" is sent with no line end or other terminator. PrintWriter never throws, so
            // a failed write leaves no trace here.
            lookup_out.write("GetList");
            lookup_out.flush();
        }
    }

    public String receiveDataFromServer() {
        String response = "";
        try {

            if (lookup_in != null) {
                Log.i("CommTask", "receiveDataFromServer receive start");
                char[] buffer = new char[2048];

                // Read response from the server.
                int charsRead = 0;
                // The reply accumulates across reads until EOF or until the closing tag appears,
                // so a tag split across two reads is still found. No read timeout is set here, so
                // a silent server blocks this call.
                while ((charsRead = lookup_in.read(buffer)) != -1) { // read: max
                    // buffer.length
                    // bytes
                    // read each time
                    response += new String(buffer).substring(0, charsRead);
                    if (response.contains("</NovoLookup>")) {
                        // break while loop, if you know server is not sending
                        // any more
                        // data
                        break;
                    }
                }
                Log.i("CommTask", "receiveDataFromServer receive end");
                // Closing the socket's reader also closes the socket.
                lookup_in.close();

                // response starts as "" and only grows, so it is never null here.
                if (response != null) {
                    Log.i("CommTask", "receiveDataFromServer parselookupxml start");
                    List<LookupServerXmlParser.Device> devices = parseLookupXml(response);
                    Log.i("CommTask", "receiveDataFromServer parselookupxml end");
                    if ((devices != null) && (devices.size() > 0)) {
                        Log.v("CommTask",
                                "receiveDataFromServer devices.size:" + devices.size() + " m_mainHandler:" + m_mainHandler);
                        Message msg = new Message();
                        // 1028 is sent only for a non-empty device list.
                        msg.what = 1028; // lookup server device list received
                        msg.obj = devices;
                        m_mainHandler.sendMessage(msg);
                    } else {
                        Log.v("CommTask", "receiveDataFromServer no devices");
                    }
                }
            }

            // Socket.isConnected stays true after close, so this still runs and clears the lookup
            // fields after the reader was closed above.
            disConnectWithLookServer();
        } catch (IOException e) {
            // Callers get this error text in place of the XML reply.
            response = "Error receiving response:  " + e.getMessage();
            disConnectWithLookServer();
        }

        return response;
    }

    /**
     * Returns null when the XML cannot be read or parsed, and callers treat that the same as an
     * empty list.
     */
    private List<LookupServerXmlParser.Device> parseLookupXml(String response) {

        List<LookupServerXmlParser.Device> parseResponse = null;

        if (response != null) {
            InputStream stream;
            try {
                stream = new ByteArrayInputStream(response.getBytes("UTF-8"));
                LookupServerXmlParser parser = new LookupServerXmlParser();
                parseResponse = parser.parse(stream);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return parseResponse;
    }

    public boolean checkIfIsHost() {
        return (getHostUser() == getMyUserID());
    }

    /**
     * Sends xml_data unchanged, or null, with the header values passed as separate arguments.
     */
    public void uploadGroupDataOnDataPort(int nProjector,
                                          int nResolution,
                                          int nFPS,
                                          byte[] xml_data) {
        if (!exchangeReadThread.IsRunning()) {
            exchangeReadThread.start();
        }

        byte[] send_bytes = null;
        if (xml_data == null) {
            send_bytes = new byte[8];
        } else {
            send_bytes = new byte[8 + xml_data.length];
            for (int i = 0; i < xml_data.length; i++) {
                send_bytes[8 + i] = xml_data[i];
            }
        }

        Log.i("CommTask", "send_bytes.length:" + send_bytes.length);
        byte[] length_data;
        if (xml_data == null) {
            length_data = intToByteArray(8);
        } else {
            length_data = intToByteArray(send_bytes.length);
        }

        if ((length_data != null) && (length_data.length == 4)) {
            for (int i = 0; i < length_data.length; i++) {
                send_bytes[i] = length_data[i];
            }
        }

        send_bytes[4] = (byte) nProjector;
        send_bytes[5] = (byte) nResolution;
        send_bytes[6] = (byte) nFPS;
        send_bytes[7] = send_bytes[5];

        exchangeWriteThread.sendData(nProjector, getMyUserID(), nFPS, 0,
                xml_data);
    }

    public void requestPreviewDataOnDataPort(int nProjector,
                                             int nResolution,
                                             int nFPS, byte[] xml_data) {
        Log.i("CommTask", "requestPreviewDataOnDataPort");
        if (!exchangeReadThread.IsRunning()) {
            exchangeReadThread.start();
        }
        byte[] send_bytes = null;
        if (xml_data == null) {
            send_bytes = new byte[8];
        } else {
            send_bytes = new byte[8 + xml_data.length];
            for (int i = 0; i < xml_data.length; i++) {
                send_bytes[8 + i] = xml_data[i];
            }
        }

        byte[] length_data;
        if (xml_data == null) {
            length_data = intToByteArray(8);
        } else {
            length_data = intToByteArray(send_bytes.length);
        }

        if ((length_data != null) && (length_data.length == 4)) {
            for (int i = 0; i < length_data.length; i++) {
                send_bytes[i] = length_data[i];
            }
        }

        send_bytes[4] = (byte) nProjector;
        send_bytes[5] = (byte) nResolution;
        send_bytes[6] = (byte) nFPS;
        send_bytes[7] = 0;

        // nFPS 0 marks a preview in progress, and that keeps closeTcpDataSocket from closing the
        // socket.
        if (nFPS == 0) {
            bPreviewing = true;
        }

        Log.i("CommTask", "start write preview");
        byte[] xml_data_full = null;
        if (send_bytes.length > 8) {
            xml_data_full = new byte[send_bytes.length - 8];
            for (int i = 0; i < xml_data_full.length; i++) {
                xml_data_full[i] = send_bytes[i + 8];
            }
        }

        if (xml_data != null) {
            Log.i("CommTask", "send FILE_SHARING_DATA with data");
        }

        exchangeWriteThread.sendData(nProjector, getMyUserID(), nFPS, 0,
                xml_data_full);
    }

    /**
     * Polls once a second, with no time limit, until neither an upload nor a download is running.
     * An interrupt is swallowed and polling goes on.
     */
    private void checkIfFileTransfering() {
        do {
            Log.e("CommTask", "bUploading:" + bUploading);
            Log.e("CommTask", "bDownloading:" + bDownloading);
            if (bUploading || bDownloading) {
                try {
                    Log.e("CommTask", "file sharing is running, can not preview");
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            } else {
                break;
            }
        } while (bUploading || bDownloading);
    }

    public void closeTcpDataSocket() {
        Log.i("CommTask", "closeTcpDataSocket");
        Log.i("CommTask", "closeTcpDataSocket bUploading:" + bUploading);
        Log.i("CommTask", "closeTcpDataSocket bDownloading:" + bDownloading);
        Log.i("CommTask", "closeTcpDataSocket bPreviewing:" + bPreviewing);
        Log.i("CommTask", "closeTcpDataSocket exchangeReadThread.IsRunning():"
                + exchangeReadThread.IsRunning());
        Log.i("CommTask", "closeTcpDataSocket exchangeWriteThread.IsRunning():"
                + exchangeWriteThread.IsRunning());

        // Closes only when no transfer, preview or exchange thread is active. Otherwise the call
        // does nothing.
        if (!bUploading && !bDownloading && !bPreviewing
                && !exchangeReadThread.IsRunning()
                && !exchangeWriteThread.IsRunning()) {
            Log.i("CommTask", "really closeTcpDataSocket");

            try {
                if (input_stream != null) {
                    input_stream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (tcpDataSocket != null) {
                    tcpDataSocket.close();
                    // Cleared only when a socket existed and every close succeeded.
                    bDataExchangeConnect = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void set_bCanCelSharing(boolean bCanCelSharing) {
        bCancelSharing = bCanCelSharing;
    }

    public void set_bUploading(boolean bUploading) {
        this.bUploading = bUploading;
    }

    public void set_bCancelDownloading(boolean bCancelDownloading) {
        this.bCancelDownloading = bCancelDownloading;
    }

    public boolean get_bUploading() {
        return bUploading;
    }

    public boolean get_bDownloading() {
        return bDownloading;
    }

    /**
     * A null list counts as zero users.
     */
    public int getUserCount() {
        if (client_record != null) {
            return client_record.size();
        }
        return 0;
    }

    public void set_isFirstStreamingUpdate(boolean isFirst) {
        isFirstStreamingUpdate = isFirst;
    }

    public void connect() {
        if (m_mainHandler == null) {
            return;
        }
        Message.obtain(m_mainHandler, 1050).sendToTarget(); // connect
    }

    public void disconnect() {
        Log.i("CommTask", "commtask disconnect");
        if (m_mainHandler == null) {
            return;
        }
        Message.obtain(m_mainHandler, 1051).sendToTarget(); // disconnect
    }

    public void onConncetionStatusChanged() {
        if (m_mainHandler == null) {
            return;
        }
        Message.obtain(m_mainHandler, 1052).sendToTarget(); // connection status changed
    }

	class ServiceTask implements Runnable {

		public Thread m_thread = new Thread(this);
		private boolean status;

		/**
		 * The thread starts as soon as a ServiceTask is built and loops for good.
		 */
		ServiceTask () {
			m_thread.start();
		}

		@Override
		public void run() {
			while(true) {
				// The whole round runs under this lock; wait() releases it, and a notify on the
				// same object ends the wait early.
				synchronized (m_service_task_object) {
					try {
						if(m_wait_2_second){
							m_service_task_object.wait(2 * 1000);

						} else if (m_send_regular_keepalive) {
                            boolean WindowsPC50 = false;
                            if (rva_version != null) {
                                // The 2.5 s interval applies only when rva_version is set,
                                // double_rva_version is at least 1.3, and rva_mode is not 1.
                                WindowsPC50 = (CommTask.double_rva_version >= 1.3) ? true : false;
                            }
                            if (rva_mode == 1) {
                                m_service_task_object.wait(10 * 1000); // 10 second
                            } else if (WindowsPC50) {
                                m_service_task_object.wait(2500);//2.5s
                            }else {
                                m_service_task_object.wait(10 * 1000); // 10 second
                            }
						} else {
							Log.w("CommTask", "ServiceTask: ready");
							m_service_task_object.wait();
						}

						if (m_wait_2_second) { 		//KEEP ALIVE - Check Response
							// If no update arrived within 2.5 s of the 2-second check, the
							// keepalive counts as failed and stops; the connection is closed
							// unless mIsGotoPowerSetting is set. The continue skips the status
							// check below, so this path never tries to reconnect.
							if ( (System.currentTimeMillis() - m_last_update_received) >= 2500) {
								Log.i("CommTask", "stop_send_keepalive_msg 3");
								m_is_keep_alive_fail = true;
								stop_send_keepalive_msg();
								if(!mIsGotoPowerSetting) {
									com_connection_close();
								}

								continue;
							} else {
								m_send_regular_keepalive = true;
								m_wait_2_second = false;
                                Log.i("CommTask", "send KEEP_ALIVE1");
                                status = sendCmdToConnectionMgr(0);
							}			
						} else if(m_send_regular_keepalive) { 	//send keepalive
							// 11 s is just over the 10 s regular wait, so an update received
							// during the last wait keeps regular mode. Otherwise the next round
							// becomes the 2-second response check. The keepalive is sent in both
							// cases.
							if ( (System.currentTimeMillis() - m_last_update_received) < 11 * 1000) { //update is received first
								m_send_regular_keepalive = true;
								m_wait_2_second = false;
							} else {
								m_send_regular_keepalive = false;
								m_wait_2_second = true;
							}
                            Log.i("CommTask", "send KEEP_ALIVE2");
                            status = sendCmdToConnectionMgr(0);

                            if(status){
                                m_is_keep_alive_fail =false;
                            }
                        }
                        // status is a field, so when this round sent nothing (woken from the
                        // untimed wait with neither flag set), the previous round's result is
                        // checked again.
                        if(!status){
                            Log.i("CommTask", "stop_send_keepalive_msg 4");
                            stop_send_keepalive_msg();
                            // Reconnects only when the user did not disconnect or leave the app
                            // and all three match checks passed.
                            if(!isUserDisconnect && !isUserLeaveApp && isMatch && isCompatible && isVersionMatch){
                                Log.e("CommTask","############reconection()3;");
                                if(reconnection()) {
                                    // Emptied before the new connection request, so the list only
                                    // holds records that arrive after the reconnect.
                                    client_record.clear();
                                    sendConnectionRequest(device_name, pin_code, pin_require, screenWidth, screenHeight);
                                    Log.e("CommTask", "reconnection success m_dataThread:" + m_dataThread);
                                    if (m_dataThread != null) {
                                        m_dataThread.openDataConnection();
                                    }
                                    // This sleep holds m_service_task_object, so any thread
                                    // synchronizing on it blocks for this second. isMatch and
                                    // isCompatible are read again after it.
                                    Thread.sleep(1000);
                                    Log.i("CommTask", "msg RECONNECT_SUCCESS isMatch: " + isMatch + " isCompatible:" + isCompatible);
                                    if (isMatch && isCompatible) {
                                        Message msg2 = new Message();
                                        msg2.what = 1005;
                                        msg2.arg1 = 0;
                                        m_mainHandler.sendMessage(msg2);
                                    }
                                }else{
                                    Log.e("CommTask","reconnection fail");
                                    Message msg = new Message();
                                    msg.what = 1006;
                                    msg.arg1 = 0;
                                    m_mainHandler.sendMessage(msg);
                                }
                            }
                        }
							
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * With no main handler set, the change is dropped.
	 */
	public void onCastControlStatusChanged (boolean isActive) {
		if(m_mainHandler == null)
			return;
		Message.obtain(m_mainHandler, 1053, Boolean.valueOf(isActive)).sendToTarget();
	}

	public void updateRemoteViewer () {
		if(m_mainHandler == null)
			return;
		Message.obtain(m_mainHandler, 1055).sendToTarget();
	}

	public void removeCheckServerStatus () {
		if(check_server_status_handler != null) {
			check_server_status_handler.removeCallbacks(check_server_status_runnable);
		}
	}

	public void notifyUploadDone() {
		bUploading = false;
		bUploadingToRva = false;
		Log.i("CommTask", "update sending total count0");
		// A zero count makes get_total_sending_user_count fall back to counting clients.
		total_sending_user_count = 0;
        Log.e("CommTask", "##############FS_CMD.UPLOAD closeTcpDataSocket");
		closeTcpDataSocket();

		Message msg = new Message();
		msg.what = 1020;
		m_mainHandler.sendMessage(msg);
	}

	/**
	 * When no count is set and the task is not connected, this returns -1.
	 */
	public int get_total_sending_user_count()
	{
		// without a known count, fall back to the non-LITE client count minus this device
		int user_count = total_sending_user_count != 0 ? total_sending_user_count
    			: getControllableClientCountExceptLite() - 1;

		return user_count;
	}

	public int getControllableClientCountExceptLite() {
		int user_count = 0;
		if(isConnected) {
			ArrayList<ClientRecord> client_list = getClientRecord();
			for (ClientRecord client : client_list) {
				Log.i("CommTask", "getControllableClientCount " + client.device_name + " " + isRegularRecordExceptLite(client));
				if (isRegularRecordExceptLite(client)) {
					user_count++;
				}
			}
		}

		return user_count;
	}

	public boolean isRegularRecordExceptLite(ClientRecord item) {
		// device types 12 to 16 and 21 are not counted as regular clients
		return item.device_type != 12 && item.device_type != 13 && item.device_type != 14 &&
				item.device_type != 15 && item.device_type != 16 &&
				item.device_type != 21;
	}

	public void set_bDownloading(boolean value) {
		bDownloading = value;
	}

	public void set_bPreviewing(boolean value) {
		bPreviewing = value;
	}

	public boolean get_bUploadingToRva() {
		return bUploadingToRva;
	}

	public void stopReadThread() {
		if (exchangeReadThread != null) {
			exchangeReadThread.stop();
		}
	}

	public void set_m_isCreatingGroupList(boolean value) {
		m_isCreatingGroupList = value;
	}

	/**
	 * Big-endian: 258 gives {0, 0, 1, 2}.
	 */
	public static final byte[] intToByteArray(int value) {
		return new byte[] {
			(byte) (value >>> 24),
			(byte) (value >>> 16),
			(byte) (value >>> 8),
			(byte) value
		};
	}
	public static boolean isHostState(int state){
		switch(state){
			case 14:
			case 20:
			case 31:
			case 32:
			case 33:
			case 34:
				return true;
			default:
				return false;
		}
	}
	/**
	 * State 37 counts for any meeting type. Meeting types outside 0 to 4 match nothing else.
	 */
	public static boolean isPresenterState(int state,int meeting_type){
		if(state == 37)
			return true;

		switch(meeting_type){
		case 0:
			if(state == 7 || state == 20)
				return true;
			break;

		case 1:
			if(state == 27 || state == 31)
				return true;
			break;

		case 2:
			if(state == 28 || state == 32)
				return true;
			break;

		case 3:
			if(state == 29 || state == 33)
				return true;
			break;

		case 4:
			if(state == 30 || state == 34)
				return true;
			break;
		}

		return false;
	}

    /**
     * Big-endian; only the low 32 bits of the long are kept.
     */
    byte[] convert_int_into_bytes(long name_int) {

        byte[] bytes = new byte[4];
        bytes[3] = (byte) (name_int & 0xff);
        bytes[2] = (byte) ((name_int >> 8) & 0xff);
        bytes[1] = (byte) ((name_int >> 16) & 0xff);
        bytes[0] = (byte) ((name_int >> 24) & 0xff);

        return bytes;
    }

   /**
    * Adds 7, shifts left by 5 and keeps the low 24 bits big-endian: 1 gives (8 << 5) = 256, that
    * is {0, 1, 0}. From 524281 up, the high bits are lost.
    */
   byte[] convert_int_into_bytes3(long name_int) {
        name_int += 7;
        name_int = name_int << 5;
        byte[] bytes = new byte[3];
        bytes[2] = (byte) (name_int & 0xff);
        bytes[1] = (byte) ((name_int >> 8) & 0xff);
        bytes[0] = (byte) ((name_int >> 16) & 0xff);

        return bytes;
    }

	class Discovery extends Thread implements Runnable {
		private static final String TAG = "Discovery";

		private WifiManager	m_wifiMgr = null;

		private byte[]	m_rcvbuf = new byte[128];
		private byte[]	m_sendbuf = new byte[128];

		public DatagramSocket m_socket = null;
		public DatagramPacket m_sendpacket = null;
		public DatagramPacket m_recvpacket = null;

		private final Object m_discover_thread_sync_object = new Object();
		private final int MAX_SCAN_IP_ADDRESSES = 100;
		public volatile int m_scaned_ip_num = 0;
		private String m_magic = "_%&*_";
		private String m_ssid = null;

		ArrayList<ScanIp> m_rva_ip = new ArrayList<>();

		private String m_token = null;

		Discovery () {
			m_rva_ip.clear();
		}
		public void set_wifi_mgr(WifiManager wifiMgr) {
			m_wifiMgr = wifiMgr;
		}

		public volatile boolean m_scan_done = false;
		public volatile int MSG_NEW_SCANNED_IP_ADDRESS = 200;
		public void start_scan() {
			m_rva_ip.clear();

			synchronized (m_discover_thread_sync_object) {
				m_discover_thread_sync_object.notify();
			}
		}

		public void cleanScanIp() {
			m_rva_ip.clear();
		}

		public String get_rva_ip_address(int index) {
			return m_rva_ip.get(index).ip;
		}

		public String get_rva_room_name(int index) {
			return m_rva_ip.get(index).room;
		}

		private void initialConnection() {
			Log.e("CommTask","#############initial discovery thread info");
			try {
				// The same port is bound locally and used as the broadcast target. set_wifi_mgr
				// must be called before the thread starts. On IOException the socket or packets
				// stay null, and the run loop checks them.
				m_socket = new DatagramSocket(20124);
                Log.e("CommTask","#############initial discovery thread info1");
				m_socket.setBroadcast(true);
                Log.e("CommTask","#############initial discovery thread info2");
				m_sendpacket = new DatagramPacket(m_sendbuf, m_sendbuf.length, getBroadcastAddress(), 20124);
                Log.e("CommTask","#############initial discovery thread info3");
				m_recvpacket = new DatagramPacket(m_rcvbuf, m_rcvbuf.length);
                Log.e("CommTask","#############initial discovery thread info4");
                m_ssid = m_wifiMgr.getConnectionInfo().getSSID();
                Log.e("CommTask","#############m_ssid:"+m_ssid);
                m_token = "NovoConnect";
			} catch (IOException e) {
				Log.e(TAG, "Failed to create DatagramSocket");
			}
		}
        private boolean isDiscoverySocketClose = false;
		@Override
		public void run()
		{
			initialConnection();

			// m_scan_done starts false, so the first round runs without waiting for start_scan.
			while (!isDiscoverySocketClose) {
				synchronized (m_discover_thread_sync_object) {
					try {
						if(m_scan_done) {
							m_discover_thread_sync_object.wait();
							Log.i("CommTask", "m_discover_thread_sync_object after wait");
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				try {
					if (m_socket != null) 
						m_socket.setSoTimeout(4000);
				} catch (SocketException e) {
					e.printStackTrace();
				}
				try {
					sendDiscoveryRequest();
				} catch (IOException e) {
					e.printStackTrace();
				}

				//receive packet from rva
				m_scaned_ip_num = 0;
				long startTime = System.currentTimeMillis();
				while (!isDiscoverySocketClose) {
					long endTime = System.currentTimeMillis();
					// Each scan round lasts 15 s. After that m_scan_done stays true, so the outer
					// loop waits for a notify from start_scan before the next round.
					if (endTime - startTime >= 15000) {
						Log.i("CommTask", "scan time up.");
						m_scan_done = true;
						break;
					}
					
					// Zeroed so bytes from a longer earlier reply do not show up in this one.
					for (int i = 0; i < m_rcvbuf.length; i++)
						m_rcvbuf[i] = 0;
					
					try {
						if(m_recvpacket!=null) {
							// receive() shrinks the packet length to the last reply's size, so the
							// full buffer length is restored before each call.
							m_recvpacket.setLength(m_rcvbuf.length);
							try {
				        		sleep(300);
			        		} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// With a 1 s timeout, a quiet second throws an IOException; the
							// request is then resent and the loop goes on. So while no reply
							// comes, the request repeats about every 1.3 s.
							m_socket.setSoTimeout(1 * 1000);
							m_socket.receive(m_recvpacket);
							m_socket.setSoTimeout(0);
						}
					} catch (IOException e) {
						Log.w(TAG, "scan IOException");
						e.printStackTrace();
						try {
							sendDiscoveryRequest();
						} catch (IOException e2) {
							e2.printStackTrace();
						}

						continue;
					}
					
					if(m_recvpacket!=null) {
						String s = new String(m_recvpacket.getData(), 0, m_recvpacket.getLength());
						Log.e(TAG, "scaned ip s="+s+"###");
						if(m_ssid != null ) {
							m_ssid.replace("\"", "");
							if ((m_token != null) && (m_ssid != null && ((s.contains(m_token) && s.contains(m_magic))))) {
								// substring(1) drops the leading '/' that InetAddress.toString()
								// gives when no host name is set.
								String ip_address = (m_recvpacket.getAddress().toString()).substring(1);
								int magic_index = s.indexOf(m_magic);
								// The room name is taken from index 12 up to one character before
								// the magic string. For example, magic at index 20 gives
								// characters 12 to 18. Replies whose magic starts before index 13
								// are skipped.
								if (magic_index - 1 < 12) {
									Log.w(TAG, "scan reply has no room name");
									continue;
								}
								String s_room = s.substring(12, magic_index - 1);

								boolean bNewIp = false;
								// bNewIp is set when the address is already listed. Then only its
								// room name is refreshed and no message is sent.
								for (int i = 0; i < m_rva_ip.size(); i++) {
									if(ip_address.equals(m_rva_ip.get(i).ip)) {
										m_rva_ip.get(i).room = s_room;
										bNewIp = true;
										break;
									}
								}

								if (!bNewIp) {
									ScanIp scan = new ScanIp();
									scan.ip = ip_address;
									scan.room = s_room;
									m_rva_ip.add(scan);
									Log.i("CommTask", "scan ip:" + scan.ip + " room:" + scan.room + "###");
									Message message = new Message();
									message.what = 1056;
									// The message carries m_rva_ip itself, so the handler sees the
									// same list this thread keeps adding to and clearing.
									message.obj = m_rva_ip;
									m_mainHandler.sendMessage(message);
								}
								// Counts every matching reply, repeats included. It restarts at 0
								// each round.
								m_scaned_ip_num++;
							}
						}
					}
				}
			}
		}

		private void sendScanFinishMessage() {
			Log.w(TAG, "send finish scan message");
			Message msg = new Message();
			msg.what = 998;
			msg.arg1 = 0;
			m_mainHandler.sendMessage(msg);
		}

		private void sendDiscoveryRequest() throws IOException {
			
			Log.i("CommTask", "sendDiscoveryRequest m_sendpacket:"+m_sendpacket);
			if(m_sendpacket!=null) {
				m_sendpacket.setData("ipaddressssid".getBytes());
				// 13 is the byte length of the request string; setData replaces the 128-byte
				// m_sendbuf.
				m_sendpacket.setLength(13);
				if(m_socket!=null && m_sendpacket!=null)
					m_socket.send(m_sendpacket);
				Log.i("CommTask", "sendDiscoveryRequest successfully");
			}
		}
		
		private InetAddress getBroadcastAddress() throws IOException {
			System.setProperty("java.net.preferIPv4Stack", "true");
			String found_bcast_address = null;
			Enumeration<NetworkInterface> niEnum;
			try {
				niEnum = NetworkInterface.getNetworkInterfaces();
				while (niEnum.hasMoreElements()) {
					NetworkInterface ni = niEnum.nextElement();
					if (!ni.isLoopback()) {
						for (InterfaceAddress interfaceAddress :
							ni.getInterfaceAddresses()) {
							if (interfaceAddress.getBroadcast() != null) {
								found_bcast_address = interfaceAddress.getBroadcast().toString();
								found_bcast_address = found_bcast_address.substring(1);
							}
						}
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
			
			Log.i("CommTask", "found_bcast_address:"+found_bcast_address);
	        if(found_bcast_address != null && found_bcast_address.length() > 0) {
	        	return InetAddress.getByName(found_bcast_address);
	        } else {
	        	return InetAddress.getByName("255.255.255.255");
	        }
		}
		
		private String getIpAddressinString(int ipAddress) {
			return ( ipAddress & 0xFF)+ "." + ((ipAddress >> 8 ) & 0xFF) + "." + ((ipAddress >> 16 ) & 0xFF) + "." + ( ipAddress >> 24 & 0xFF) ;
		}		
	}

    private class ExchangeMessage {
    	public int cmd;
    	public int userId;
    	public int arg1;
    	public int arg2;
    	public byte[] data;

    	public ExchangeMessage(int cmd, int userId, int arg1, int arg2, byte[] data) {
    		this.cmd = cmd;
    		this.userId = userId;
    		this.arg1 = arg1;
    		this.arg2 = arg2;
    		this.data = data;
    	}
    }
    public class ExchangeWriteThread implements Runnable
    {
        private Thread mThread;
        public static final String TAG = "ExchangeWriteThread";
        private boolean mRunning = false;
        private BlockingQueue<ExchangeMessage> mQueue = new LinkedBlockingQueue<>();
        ExchangeWriteThread()
        {

        }

        public synchronized void start()
        {
            Log.i(TAG, "[start]");
            if (mRunning)
            {
                return;
            }

            Log.i(TAG, "[start] Start the write thread.");
            mRunning = true;
            mThread = new Thread(this);
            mThread.start();
        }

        public void stop()
        {
            Log.i(TAG, "[stop]");

            if (!mRunning)
            {
                return;
            }

            Log.i(TAG, "[stop] Stop the write thread.");
            // Messages still in the queue are dropped, not sent.
            mRunning = false;
            // 清除所有消息
            mQueue.clear();
        }

        public boolean IsRunning()
        {
            return mRunning;
        }

        public void sendData(int cmd, int userId, int arg1, int arg2, byte[] data) {
            createDataConnection();
            // 将消息插入到消息集合里
            mQueue.offer(new ExchangeMessage(cmd, userId, arg1, arg2, data));
            // 若没有在运行, 则启动发送线程
            start();
        }

        public void sendData(int cmd, int userId, int arg1, byte[] data)
        {
            createDataConnection();
            // 将消息插入到消息集合里
            mQueue.offer(new ExchangeMessage(cmd, userId, arg1, 0, data));
            // 若没有在运行, 则启动发送线程
            start();
        }

        /**
         * Newer framing (version 1.6 and up): 8-byte header whose first 4 bytes are the big-endian
         * length of the whole frame, header included, then cmd, arg1, arg2 and arg3, each cut to
         * one byte. With 20 data bytes the length field is 28.
         */
        private boolean writeData(int cmd, int arg1, int arg2, int arg3, byte[] data){
            if (tcpDataSocket == null)
            {
                return false;
            }

            byte[] buf;
            int i = 1;
            if (data != null)
            {
                int total = 8 + data.length;
                buf = new byte[total];
            }
            else
            {
                buf = new byte[8];
            }

            int size;
            if (data != null)
            {
                size = buf.length;
            } else {
                size = 8;
            }
            System.arraycopy(ByteBuffer.allocate(4).putInt(size).array(), 0, buf, 0, 4);
            // i is 1, so these store into bytes 4 to 7, right after the length field.
            buf[i+3] = (byte)cmd;
            buf[i+4] = (byte)arg1;
            buf[i+5] = (byte)arg2;
            buf[i+6] = (byte)arg3;
            Log.i(TAG, "[sendData] buf = " + buf[0] + ", " + buf[1] + ", " + buf[2] + ", " + buf[3] +
                    ", " + buf[4] + ", " + buf[5] + ", " + buf[6] + ", " + buf[7]);

            if (data != null)
            {
                System.arraycopy(data, 0, buf, 8, data.length);
                Log.i(TAG, buf[8] + ", " + buf[9] + ", " + buf[10] + ", " + buf[11] + ", "
                        + buf[12] + ", " + buf[13] + ", " + buf[14] + ", " + buf[15]);
                Log.i(TAG, buf[16] + ", " + buf[17] + ", " + buf[18] + ", " + buf[19] + ", "
                        + buf[20] + ", " + buf[21] + ", " + buf[22] + ", " + buf[23] + ", data.length = "
                        + data.length);
            }

            // Up to three attempts. A failed write closes the socket and reconnects before the
            // next attempt, but not after the last one, so a final failure leaves the socket
            // closed.
            for (int retry = 2; retry >= 0; retry--)
            {
                try
                {
                    // Command 107 goes through writeFileSharingData instead of the plain write. If
                    // that returns false, the read thread is stopped and the message fails with no
                    // retry.
                    if (cmd == 107) {
                        boolean result = writeFileSharingData(buf);
                        Log.i("CommTask", "writeFileSharingData result:" + result);
                        if (!result) {
                            outputStream.flush();
                            exchangeReadThread.stop();
                            Log.i("CommTask", "mQueue.size():" + mQueue.size());
                            return false;
                        }
                        Log.i(TAG, "exchangeReadThread.IsRunning():" + exchangeReadThread.IsRunning());
                    }else{
                        outputStream.write(buf, 0, buf.length);
                    }
                    outputStream.flush();
                    Log.i(TAG, "[sendData] mOutStream writes successfully.");
                    Log.i(TAG, "[sendData] cmd:" + cmd);
                    Log.i(TAG, "[sendData] data:" + data);
                    return true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    Log.i(TAG, "[sendData] buf = " + buf[0] + ", " + buf[1] + ", " + buf[2] + ", " + buf[3] +
                            ", " + buf[4] + ", " + buf[5] + ", " + buf[6] + ", " + buf[7]);
                    if (buf.length >= 16) {
                        Log.i(TAG, buf[8] + ", " + buf[9] + ", " + buf[10] + ", " + buf[11] + ", "
                                + buf[12] + ", " + buf[13] + ", " + buf[14] + ", " + buf[15]);
                    }

                    closeTcpDataSocket();
                    // 建立 connection
                    if (retry > 0)
                    {
                        createDataConnection();
                    }
                }
            }

            return false;
        }

        /**
         * Older framing (below 1.6): byte 0 is 0x7f when data follows and 0x04 when it does not,
         * then cmd, arg1 and arg2. Without data the frame is only these 4 bytes. With data, bytes
         * 4 to 7 hold the big-endian payload length, header not counted, and the payload starts at
         * byte 8.
         */
        private boolean writeData(int cmd, int arg1, int arg2, byte[] data)
        {
            if (tcpDataSocket == null)
            {
                return false;
            }

            byte[] buf;
            if (data != null)
            {
                int total = 8 + data.length;
                buf = new byte[total];
            }
            else
            {
                buf = new byte[4];
            }
            buf[0] = (byte)((data != null) ? 0x7f : 0x04);
            buf[1] = (byte)cmd;
            buf[2] = (byte)arg1;
            buf[3] = (byte)arg2;
            Log.i(TAG, "[sendData] buf = " + buf[0] + ", " + buf[1] + ", " + buf[2] + ", " + buf[3]);

            if (data != null)
            {
                System.arraycopy(ByteBuffer.allocate(4).putInt(data.length).array(), 0, buf, 4, 4);
                System.arraycopy(data, 0, buf, 8, data.length);
                Log.i(TAG, buf[4] + ", " + buf[5] + ", " + buf[6] + ", " + buf[7] + ", "
                        + buf[8] + ", " + buf[9] + ", " + buf[10] + ", " + buf[11]);
                Log.i(TAG, buf[12] + ", " + buf[13] + ", " + buf[14] + ", " + buf[15] + ", "
                        + buf[16] + ", " + buf[17] + ", " + buf[18] + ", " + buf[19] + ", data.length = "
                        + data.length);
            }

            for (int retry = 2; retry >= 0; retry--)
            {
                try
                {
                    outputStream.write(buf, 0, buf.length);
                    outputStream.flush();
                    Log.i(TAG, "[sendData] mOutStream writes successfully.");
                    return true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    Log.i(TAG, "[sendData] buf = " + buf[0] + ", " + buf[1] + ", " + buf[2] + ", " + buf[3] +
                            ", " + buf[4] + ", " + buf[5] + ", " + buf[6] + ", " + buf[7]);
                    if (buf.length >= 16) {
                        Log.i(TAG, buf[8] + ", " + buf[9] + ", " + buf[10] + ", " + buf[11] + ", "
                                + buf[12] + ", " + buf[13] + ", " + buf[14] + ", " + buf[15]);
                    }

                    closeTcpDataSocket();
                    // 建立 connection
                    if (retry > 0)
                    {
                        createDataConnection();
                    }
                }
            }

            return false;
        }

        @Override
        public void run() {
            // The loop ends as soon as the queue is empty and then stops the writer and closes the
            // socket. This is why every sendData call reconnects before queueing.
            checkIfFileTransfering();

            // 发送消息
            while (true)
            {
            while (mRunning && mQueue.size() > 0)
            {
                ExchangeMessage message = mQueue.poll();
                if (message == null)
                {
                    SystemClock.sleep(200);
                    continue;
                }

                // The userId of the message fills the first argument slot of the frame, and the
                // remaining arguments shift one slot along.
                if (double_rva_version >= 1.6) {
                    writeData(message.cmd, message.userId, message.arg1, message.arg2, message.data);
                }
                else {
                    writeData(message.cmd, message.userId, message.arg1, message.data);
                }
            }
            // A message queued after this check has its start() wait for this block.
            synchronized (this)
            {
                if (!mRunning || mQueue.isEmpty())
                {
                    mRunning = false;
                    break;
                }
            }
            }

            // 停止发送线程
            stop();
            closeTcpDataSocket();

        }
    }

    public class ExchangeReadThread implements Runnable
    {
        public static final String TAG = "ExchangeReadThread";
        private Thread mThread;
        private boolean mRunning = false;
        private byte[] mReceiveBuf = new byte[256];
        public static final int BUFFER_SIZE = 256;
        public static final int BUFFER_SIZE_MAX = 1024*1024*30;

        ExchangeReadThread()
        {

        }

        public void start()
        {
            Log.i(TAG, "[start]");

            if (mRunning)
            {
                return;
            }

            Log.i(TAG, "[start] Start the read thread.");
            mRunning = true;
            mThread = new Thread(this);
            mThread.start();
        }

        public boolean IsRunning()
        {
            return mRunning;
        }

        public void stop()
        {
            Log.i(TAG, "[stop]");
            if (!mRunning)
            {
                return;
            }

            Log.i(TAG, "[stop] Stop the read thread.");
            mRunning = false;
            // 关闭连接
            closeTcpDataSocket();
        }

        private byte[] receiveData()
        {
            if (tcpDataSocket != null && input_stream != null)
            {
                try
                {
                    // Zeroing first means a read that times out or fails leaves the command byte
                    // at 0, and run skips that round.
                    Arrays.fill(mReceiveBuf, (byte)0);
                    // 读取数据
                    int result = input_stream.read(mReceiveBuf, 0, 8);

                    // 获取消息大小

                    int index = (double_rva_version >= 1.6) ? 0 : 4;
                    int total = ByteBuffer.wrap(mReceiveBuf, index, 4).getInt();
                    total = (double_rva_version >= 1.6) ? total - 8 : total;

                    // A header-only message returns null, but run still dispatches it from the
                    // header bytes left in mReceiveBuf.
                    if (total == 0)
                    {
                        Log.i(TAG, "[receiveData] length == 0.");
                        return null;
                    }
                    else if (total > BUFFER_SIZE_MAX || total < 0)
                    {
                        Log.e(TAG, "[receiveData] illegal length = " + total);
                        stop();
                        closeTcpDataSocket();
                        return null;
                    }

                    byte[] data = new byte[total];

                    Log.i(TAG, "[receiveData] total = " + data.length);

                    int offset = 0;
                    // 通过循环，读取不定量的数据.
                    do
                    {
                        result = input_stream.read(data, offset, data.length - offset);
                        if (result < 0)
                        {
                            SystemClock.sleep(1000);
                            return null;
                        }

                        offset += result;
                        Log.i(TAG, "[receiveData] offset = " + offset);
                    }
                    while (offset < total);

                    return data;
                }
                catch (SocketTimeoutException e)
                {
                    Log.i(TAG, "[receiveData] SocketTimeoutException!");
                    return null;
                }
                catch (IOException e)
                {
                    Log.e(TAG, "[receiveData] IOException!");

                    // 睡眠一秒时间
                    SystemClock.sleep(1000);
                }
            }
            return null;
        }
        @Override
        public void run() {
            // 循环读取消息
            while (mRunning)
            {
                // The payload goes into its own array, so mReceiveBuf still holds the 8-byte
                // header of this message when the fields below are read.
                Object data = exchangeReadThread.receiveData();

                int i = 0;
                // Header layout: for 1.6 and up, cmd, userId, arg1 and arg2 are in bytes 4 to 7.
                // For older versions they are in bytes 1 to 3, and arg2 repeats userId.
                byte cmd = (double_rva_version >= 1.6) ?  mReceiveBuf[i+4] : mReceiveBuf[i+1];
                byte userId = (double_rva_version >= 1.6) ?  mReceiveBuf[i+5] : mReceiveBuf[i+2];
                byte arg1 = (double_rva_version >= 1.6) ?  mReceiveBuf[i+6] : mReceiveBuf[i+3];
                byte arg2 = (double_rva_version >= 1.6) ? mReceiveBuf[i+7] : userId;
                if (cmd == 0) {
                    // 消息为空时, 执行了一次垃圾回收
                    System.gc();
                    continue;
                }

                Log.i(TAG, "[run] cmd = " + cmd + ", userId = " + userId + ", arg1 = " + arg1 + ", arg2 = " + arg2 + ", data = " + data );

                // File-sharing data with arg1 0 is wrapped so the handler also gets the sending
                // user.
                if (cmd == 107 && arg1 == 0) {
                    Log.i("CommTask", "CMD.FILE_SHARING_DATA data:" + data);
                    UploadData uploadData = new UploadData();
                    uploadData.data = data;
                    uploadData.userID = userId;
                    data = uploadData;
                }
                // For every command except 106 the handler's arg2 carries the header's arg2 byte
                // instead of userId. With older framing both are the same value.
                if (cmd != 106) {
                    userId = arg2;
                }
                // 发送数据
                Message message = new Message();
                message.what = cmd;
                message.arg1 = arg1;
                message.arg2 = userId;
                message.obj = data;
                m_mainHandler.sendMessage(message);
            }
        }
    }

    public class DataThread implements Runnable
    {
        private static final byte CMD_SEND_ACK = 2;
        private static final byte CMD_SEND_PAYLOAD = 1;
        private static final String LOG_TAG = "DataTask";
        private static final int SERVER_DATA_PORT = 20123;

        private MediaCodec mAudioMediaCodec;
        private long mChangeStaticScreenTime;
        private int mFailCountOfOutputBufferIndex;
        private boolean mIsInStaticScreen;
        private long mLastKeyFrameTime;

        private byte m_seqNum = 1;

        /**
         * Volatile because it is set and read from different threads.
         */
        public volatile boolean m_is_ready_to_send = true;

        private MediaCodec m_mediaCodec;

        private VirtualDisplay m_virtualDisplay;
        private int m_project_w;
        private int m_project_h;
        private int m_density;
        private long m_last_mirror_time;
        private int m_time_i;
        private int m_time_audio;

        private final Object m_datathread_sync_object = new Object();
        private final Object m_file_sync_object = new Object();

        private String m_serverIP = null;
        private Socket m_socket = null;
        private OutputStream m_outStream = null;
        private InputStream m_inStream = null;
        private boolean m_run_flag = false;
        private String m_filename = null;
        private byte[] m_fileBytes = null; // assume no one would modify
        // m_fileBytes content, or else we need
        // to do synchronization
        private byte[] receiveBuf = new byte[512000];
        private volatile boolean isDataConnected = false;
        private EncodeDecodeAES m_aes_obj = null;
        public volatile boolean m_isMirroring = false;
        private Object m_mirror_obj = new Object();
        private boolean m_is_switching_size = false;
        /**
         * Holds complete packets for the sender thread started by startSendMirrorDataThread, which
         * takes them out one at a time.
         */
        volatile Queue m_mirror_data_queue = new LinkedList<>();
        private Object m_send_mirror_data_queue_obj = new Object();
        MediaCodec.BufferInfo bufferInfo = null;
        ByteBuffer[] codecInputBuffers = null;
        ByteBuffer[] codecOutputBuffers = null;
        // 12 = stereo input channel mask, 2 = 16-bit PCM
        final int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, 12, 2);
        Object m_audio_obj = new Object();
        Object m_write_payload_obj = new Object();
        int count = 0;
        private Thread m_thread;

        DataThread()
        {
            m_aes_obj = new EncodeDecodeAES();
            m_thread = new Thread(this);
        }

        /**
         * This only starts the thread. m_run_flag stays false until startRun is called.
         */
        public void startThread()
        {
            m_run_flag = false;
            m_thread.start();

        }

        public  void startRun(String serverIP)
        {
            Log.i(LOG_TAG, "startRun m_run_flag:" + m_run_flag);
            if(m_run_flag) {
                return;
            }
            m_run_flag = true;


            m_serverIP = serverIP;
            // notify wakes one thread waiting on this monitor, if there is one. It has to be
            // called while holding the monitor.
            synchronized(m_datathread_sync_object)
            {
                m_datathread_sync_object.notify();
            }
        }

        public  void stopRun()
        {
            Log.i(LOG_TAG, "dataTask: stopRun m_run_flag:" + m_run_flag);
            // Mirroring is cleared even when the thread is already stopped.
            m_isMirroring = false;

            if(!m_run_flag)
                return;
            m_run_flag = false;
            Log.i(LOG_TAG, "closeDataConnection 11");
            closeDataConnection();

            // Wakes a waiter on the file monitor so it can see that m_run_flag is now false.
            synchronized (m_file_sync_object)
            {
                m_file_sync_object.notify();
            }

        }

        /**
         * Big-endian. The top byte is not masked, so its sign sets the result's sign. For example
         * {0,0,1,2} gives 258. Two bytes give an unsigned value, so {0xFF,0xFF} gives 65535. Any
         * other length gives 0.
         */
        public  int byteArrayToInt(byte[] b) {
            if(b.length == 4) {
                return b[0] << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8
                        | (b[3] & 0xff);
            }
            else if(b.length == 2) {
                return 0 | (b[0] & 0xff) << 8 | (b[1] & 0xff);
            }
            return 0;
        }

        public boolean setFileFordisplay(String pic_filename)
        {
            if (!m_run_flag)
                return false;
            this.m_filename = pic_filename;
            synchronized(m_file_sync_object)
            {
                m_file_sync_object.notify();
            }

            return true;
        }

        /**
         * Refused while a send is still in progress or the thread is not running. Otherwise the
         * bytes are stored before the waiter is woken, so it sees them.
         */
        public  boolean setFileForDisplay(byte[] data) {
            Log.i(LOG_TAG, "2 bCorporation:" + get_m_corporation_edition());
            Log.i(LOG_TAG, "2 setFileForDisplay m_is_ready_to_send:" + m_is_ready_to_send + " m_run_flag:" + m_run_flag
            + " size:" + data.length);
            if (!m_is_ready_to_send)
                return false;
            if (!m_run_flag)
                return false;

            m_fileBytes = data;
            synchronized(m_file_sync_object)
            {
                m_file_sync_object.notify();
            }

            return true;
        }

        public void sendFirstData(){

            byte[] header = getHeaderForTouch((byte) 1, 0, false);

            for (int i = 0; i < header.length; i++)
                Log.i(LOG_TAG, "touch header_12_1[" + i + "]:" + header[i]);
            writePayload(header, 12);
            Log.i(LOG_TAG, "sendFirstData done");
        }

        /**
         * Reply layout: 8 bytes. Byte 0 is 8, byte 1 is 1, or 3 when mirroring is supported, byte
         * 2 is the user id cut to one byte, and the rest are zero. Bytes are written one at a time
         * with no flush.
         */
        public boolean responseDataConnectionOk()
        {
            int i;
            byte[] message = new byte[]{8, 1, 0, 0, 0, 0,0,0};

            message[0] = 8;
            message[1] = 1;
            Log.i(LOG_TAG, "responseDataConnectionOk double_rva_version:" + double_rva_version);
            if(isSupportMirror())
            {
                Log.i(LOG_TAG, "responseDataConnectionOk set data[1] to 3");
                message[1] = 3;
            }

            message[2] = (byte)getMyUserID();
            message[3] = 0;
            message[4] = 0;
            message[5] = 0;
            message[6] = 0;
            message[7] = 0;
            try {
                for(i = 0;i < message.length; i++) {
                    m_outStream.write(message[i]);
                }
                Log.i(LOG_TAG, "responseDataConnectionOk done.");
                return true;
            } catch (IOException e) {
                Log.i(LOG_TAG, "responseDataConnectionOk fail.");
                e.printStackTrace();
            }
            return  false;
        }

        public boolean isReadyToSend()
        {
            return m_is_ready_to_send;
        }

        public boolean openDataConnection() {
            Log.i("DataTask", "openDataConnection m_socket:" + m_socket + " m_serverIP:" + m_serverIP + " isDataConnected:" + isDataConnected);
            // Returns without touching the socket when already connected, so repeated calls do not
            // open a second connection.
            if (isDataConnected) return true;

            try {
                InetAddress serverAddr = InetAddress.getByName(m_serverIP);
                m_socket = new Socket(serverAddr, 20123);
                if(m_socket != null) {
                    // Nagle is disabled so the short headers go out at once instead of waiting to
                    // merge with later writes; the send buffer is asked for 1 MiB (1048576 bytes).
                    m_socket.setTcpNoDelay(true);
                    m_socket.setSendBufferSize(1048576);
                    m_outStream = m_socket.getOutputStream();
                    m_inStream = m_socket.getInputStream();
                    isDataConnected = true;
                    // && binds tighter than ||, so the rva version check of 2.4 or higher applies
                    // only to the model just before it; every other listed model, or any model
                    // passing isSupportFeatureList(), enters regardless of version.
                    if (nvc_model != null &&
                            (nvc_model.equals("NovoConnect-NE3000") || nvc_model.equals("NovoConnect-NE4000")
                            || nvc_model.equals("NovoConnect-NT1000") || isSupportFeatureList() || nvc_model.equals("NovoConnect-NC300")
                            || nvc_model.equals("NovoConnect-NC400") || nvc_model.equals("NovoConnect-NC1000") || nvc_model.equals("NovoConnect-NV1000") || nvc_model.equals("NovoConnect-NC-X300")
                            || nvc_model.equals("NovoConnect-NC-X100") || nvc_model.equals("NovoConnect-B380") && (double_rva_version >= 2.4) || nvc_model.equals("NovoConnect-NC-B100"))) {
                        if (!isNovoTouch() && !isNovoTouch_NT1001() && !isSupportFeatureList()) {
                            if ((isNovoPro2() && (double_rva_version >= 2.7)) || (isNovoCast() && (double_rva_version >= 4.3)) ||
                                    (isB100() && (double_rva_version >= 3.0)) || (isNovoVue() && (double_rva_version >= 3.1)) ||
                                    isX300() || (isX100() && (double_rva_version >= 3.0))) {
                                // sendFirstData() runs only below API level 21; on newer Android
                                // nothing is sent here for these models and versions.
                                if (Build.VERSION.SDK_INT < 21) {
                                    sendFirstData();
                                }
                            } else {
                                Log.i("DataTask", "responseDataConnectionOk 1");
                                responseDataConnectionOk();
                            }
                        } else {
                            // This branch is reached when the device is a touch model or supports
                            // the feature list; here the version cut-off is 3.0 for all of them.
                            if(double_rva_version >= 3.0){
                                if (Build.VERSION.SDK_INT < 21){
                                    sendFirstData();
                                }
                            } else {
                                Log.i("DataTask", "responseDataConnectionOk 2");
                                responseDataConnectionOk();
                            }
                        }
                    }

                }

                Log.i("DataTask", "openDataConnection success connect to server: " + m_serverIP + ":" + 20123);
            } catch (UnknownHostException e1) {
                Log.e("DataTask", "openDataConnection UnknownHostException: failed to connect to server." + m_serverIP);
            } catch (IOException e1) {
                Log.e("DataTask", "openDataConnection IOException: failed to connect to server." + m_serverIP);
            }
            return isDataConnected;
        }

        public void  closeDataConnection() {
            Log.i("DataTask", "closeDataConnection");
            try {
                if(m_outStream != null) {
                    m_outStream.close();
                }
                if(m_inStream != null) {
                    m_inStream.close();
                }
                if(m_socket != null) {
                    m_socket.close();
                }
                isDataConnected = false;
                // The flags are reset only after every close succeeds; an IOException leaves them
                // as they were. Resetting m_is_ready_to_send lets the next connection start
                // sending.
                m_is_ready_to_send = true;
                Log.i("DataTask", "closeDataConnection successfully.");
            } catch (IOException e2) {
                Log.e("DataTask", "Control_CHNL: exception -- failed to close server connection.");
                e2.printStackTrace();
            }
        }

        /**
         * Six-byte header: type, first byte, then the low 32 bits of the length big-endian;
         * 0x12345 gives 00 01 23 45. The shared buffer is returned, so it must be written out
         * before the next header call overwrites it.
         */
        private byte[] getHeader(byte data_type, byte first_byte, long data_length) {
            buf_6_bytes[0] = data_type;
            buf_6_bytes[1] = (byte) (first_byte);
            buf_6_bytes[2] = (byte)((data_length >> 24) & 0xFF);
            buf_6_bytes[3] = (byte)((data_length >> 16) & 0xFF);
            buf_6_bytes[4] = (byte)((data_length >> 8) & 0xFF);
            buf_6_bytes[5] = (byte)((data_length) & 0xFF);
            return  buf_6_bytes;
        }

        /**
         * Twelve-byte header: user id, type, a flag byte, a zero byte, the size, then a time
         * field. The shared buffer is reused, so a type other than 1 to 4 leaves bytes 2 and 4 to
         * 11 as the previous call set them.
         */
        private byte[] getHeaderForAudio(byte data_type, int size, boolean isEncrypted) {
            buf_12_bytes_audio[0] = (byte)getMyUserID();
            buf_12_bytes_audio[1] = data_type;
            buf_12_bytes_audio[3] = 0;
            switch (data_type) {
                case 1:
                    // Flag 3 marks an encrypted type-1 header, flag 1 a plain one.
                    if(isEncrypted) {
                        buf_12_bytes_audio[2] = 3;
                    } else {
                        buf_12_bytes_audio[2] = 1;
                    }
                    buf_12_bytes_audio[4] = 0;
                    buf_12_bytes_audio[5] = 0;
                    buf_12_bytes_audio[6] = 0;
                    buf_12_bytes_audio[7] = 0;
                    buf_12_bytes_audio[8] = 0;
                    buf_12_bytes_audio[9] = 0;
                    buf_12_bytes_audio[10] = 0;
                    buf_12_bytes_audio[11] = 0;
                    break;
                case 2:
                    // Flag 2 is sent only in playback mode while full screen; otherwise flag 1.
                    if(mIsPlaybackMode && isFullScreen) {
                        buf_12_bytes_audio[2] = 2;
                    } else {
                        buf_12_bytes_audio[2] = 1;
                    }
                    Log.i("DataTask", "getHeaderForTouch case 2 convert_int_into_bytes  payloadSize:" + size);
                    byte_4bytes_audio = convert_int_into_bytes(size);
                    buf_12_bytes_audio[4] = byte_4bytes_audio[0];
                    buf_12_bytes_audio[5] = byte_4bytes_audio[1];
                    buf_12_bytes_audio[6] = byte_4bytes_audio[2];
                    buf_12_bytes_audio[7] = byte_4bytes_audio[3];
                    buf_12_bytes_audio[8] = 0;
                    buf_12_bytes_audio[9] = 0;
                    buf_12_bytes_audio[10] = 0;
                    buf_12_bytes_audio[11] = 0;
                    break;
                case 3:
                case 4:
                    buf_12_bytes_audio[2] = 0;
                    byte_4bytes_audio = convert_int_into_bytes(size);
                    buf_12_bytes_audio[4] = byte_4bytes_audio[0];
                    buf_12_bytes_audio[5] = byte_4bytes_audio[1];
                    buf_12_bytes_audio[6] = byte_4bytes_audio[2];
                    buf_12_bytes_audio[7] = byte_4bytes_audio[3];

                    long m_time_audio_temp = m_time_audio;
                    // The time field is sent only when isCorp() is true; otherwise it is zero.
                    if(!isCorp()) m_time_audio_temp = 0;

                    byte_4bytes_time_audio = convert_int_into_bytes(m_time_audio_temp);
                    buf_12_bytes_audio[8] = byte_4bytes_time_audio[0];
                    buf_12_bytes_audio[9] = byte_4bytes_time_audio[1];
                    buf_12_bytes_audio[10] = byte_4bytes_time_audio[2];
                    buf_12_bytes_audio[11] = byte_4bytes_time_audio[3];
                    break;
            }
            return  buf_12_bytes_audio;
        }

        /**
         * Same layout and flag rules as the audio header, but types 3 and 4 always carry m_time_i
         * from the last encrypted header.
         */
        private byte[] getHeaderForTouch(byte data_type, int size, boolean isEncrypted) {
            buf_12_bytes[0] = (byte)getMyUserID();
            buf_12_bytes[1] = (byte) data_type;
            buf_12_bytes[3] = 0;
            switch (data_type) {
                case 1:
                    if(isEncrypted) {
                        buf_12_bytes[2] = 3;
                    } else {
                        buf_12_bytes[2] = 1;
                    }
                    buf_12_bytes[4] = 0;
                    buf_12_bytes[5] = 0;
                    buf_12_bytes[6] = 0;
                    buf_12_bytes[7] = 0;
                    buf_12_bytes[8] = 0;
                    buf_12_bytes[9] = 0;
                    buf_12_bytes[10] = 0;
                    buf_12_bytes[11] = 0;
                    break;
                case 2:
                    if(mIsPlaybackMode && isFullScreen) {
                        buf_12_bytes[2] = 2;
                    } else {
                        buf_12_bytes[2] = 1;
                    }
                    Log.i("DataTask", "getHeaderForTouch case 2 convert_int_into_bytes  payloadSize:" + size);
                    byte_4bytes = convert_int_into_bytes(size);
                    buf_12_bytes[4] = byte_4bytes[0];
                    buf_12_bytes[5] = byte_4bytes[1];
                    buf_12_bytes[6] = byte_4bytes[2];
                    buf_12_bytes[7] = byte_4bytes[3];
                    buf_12_bytes[8] = 0;
                    buf_12_bytes[9] = 0;
                    buf_12_bytes[10] = 0;
                    buf_12_bytes[11] = 0;
                    break;
                case 3:
                case 4:
                    buf_12_bytes[2] = 0;
                    byte_4bytes = convert_int_into_bytes(size);
                    buf_12_bytes[4] = byte_4bytes[0];
                    buf_12_bytes[5] = byte_4bytes[1];
                    buf_12_bytes[6] = byte_4bytes[2];
                    buf_12_bytes[7] = byte_4bytes[3];

                    long m_time_i_temp = m_time_i;
                    byte_4bytes_time = convert_int_into_bytes(m_time_i_temp);
                    buf_12_bytes[8] = byte_4bytes_time[0];
                    buf_12_bytes[9] = byte_4bytes_time[1];
                    buf_12_bytes[10] = byte_4bytes_time[2];
                    buf_12_bytes[11] = byte_4bytes_time[3];
                    break;
            }
            return  buf_12_bytes;
        }

        /**
         * A new array is built on every call, so the result can be held while other headers are
         * built. Only type 2 fills it; any other type gets zeros past the user id and type.
         */
        private byte[] getHeaderForSecondData(byte data_type, int size, boolean isEncrypted) {
            byte[] header = new byte[12];
            header[0] = (byte)getMyUserID();
            header[1] = (byte) data_type;
            header[3] = 0;
            switch (data_type) {
                case 2:
                    if (mIsPlaybackMode && isFullScreen) {
                        header[2] = 2;
                    } else {
                        header[2] = 1;
                    }
                    Log.i("DataTask", "getHeaderForTouch case 2 convert_int_into_bytes  payloadSize:" + size);
                    byte[] byte_4bytes = convert_int_into_bytes(size);
                    header[4] = byte_4bytes[0];
                    header[5] = byte_4bytes[1];
                    header[6] = byte_4bytes[2];
                    header[7] = byte_4bytes[3];
                    header[8] = 0;
                    header[9] = 0;
                    header[10] = 0;
                    header[11] = 0;
                    break;
            }
            return  header;
        }

        private byte[] getHeaderForMirroring(byte data_type, byte first_byte, long data_length) {
            // Only the length is written, least significant byte first: 300 gives 2C 01 00 00.
            // Bytes 4 to 7 keep whatever the previous call left there.
            buf_8_bytes[0] = (byte)((data_length) & 0xFF);
            buf_8_bytes[1] = (byte)((data_length >> 8) & 0xFF);
            buf_8_bytes[2] = (byte)((data_length >> 16) & 0xFF);
            buf_8_bytes[3] = (byte)((data_length >> 24) & 0xFF);
            return  buf_8_bytes;
        }


        private byte[] getHeaderForMirroringWithEncryption(byte data_type, byte first_byte, long data_length) {
            buf_8_bytes[0] = (byte)((data_length) & 0xFF);
            buf_8_bytes[1] = (byte)((data_length >> 8) & 0xFF);
            buf_8_bytes[2] = (byte)((data_length >> 16) & 0xFF);
            buf_8_bytes[3] = (byte)((data_length >> 24) & 0xFF);

            Log.i("DataTask", "getHeaderForMirroringWithEncryption payloadSize" + data_length);
            // Taking the time modulo 2147483647 keeps it within 0 to 2147483646, so the cast to
            // int is never negative. The value is stored in m_time_i, and getHeaderForTouch types
            // 3 and 4 send that same value, so this must run before those headers are built.
            m_time_i  = (int)((System.currentTimeMillis())%2147483647L);
            buf_8_bytes[4] = (byte)((m_time_i) & 0xFF);
            buf_8_bytes[5] = (byte)((m_time_i >> 8) & 0xFF);
            buf_8_bytes[6] = (byte)((m_time_i >> 16) & 0xFF);
            buf_8_bytes[7] = (byte)((m_time_i >> 24) & 0xFF);
            Log.i("DataTask", "getHeaderForMirroringWithEncryption m_time_i"+ m_time_i);
            return  buf_8_bytes;
        }

        /**
         * Ten-byte header: type, first byte, 32-bit time, then 32-bit length, both big-endian.
         */
        private byte[] getHeaderWithEncryption(byte data_type, byte first_byte, long data_length) {
            buf_10_bytes[0] = data_type;
            buf_10_bytes[1] = (byte) (first_byte);

            // Same timestamp rule as the mirroring header, but written most significant byte first
            // here, unlike the little-endian mirroring header.
            m_time_i  = (int)((System.currentTimeMillis())%2147483647L);
            buf_10_bytes[2] = (byte)((m_time_i >> 24) & 0xFF);
            buf_10_bytes[3] = (byte)((m_time_i >> 16) & 0xFF);
            buf_10_bytes[4] = (byte)((m_time_i >> 8) & 0xFF);
            buf_10_bytes[5] = (byte)((m_time_i) & 0xFF);

            buf_10_bytes[6] = (byte)((data_length >> 24) & 0xFF);
            buf_10_bytes[7] = (byte)((data_length >> 16) & 0xFF);
            buf_10_bytes[8] = (byte)((data_length >> 8) & 0xFF);
            buf_10_bytes[9] = (byte)((data_length) & 0xFF);
            return  buf_10_bytes;
        }

        /**
         * Writes the same six-byte layout as getHeader and flushes. A stream that was never opened
         * ends in the NullPointerException path and returns false.
         */
        private boolean writeHeader(byte data_type, byte first_byte, long data_length) {
            buf_6_bytes[0] = data_type;
            buf_6_bytes[1] = (byte) (first_byte);
            buf_6_bytes[2] = (byte)((data_length >> 24) & 0xFF);
            buf_6_bytes[3] = (byte)((data_length >> 16) & 0xFF);
            buf_6_bytes[4] = (byte)((data_length >> 8) & 0xFF);
            buf_6_bytes[5] = (byte)((data_length) & 0xFF);
            try {
                m_outStream.write(buf_6_bytes, 0, 6);
                m_outStream.flush();
            } catch (NullPointerException nullPointerException) {
                nullPointerException.printStackTrace();
                return false;
            } catch (IOException e2) {
                Log.e("DataTask", "CommTask: exception -- failed to writeHeader.");
                return false;
            }
            return true;
        }

        private boolean writePayload(byte[] data, int length) {
            // The lock keeps two payload writes from interleaving their bytes on the stream;
            // writeHeader does not take it.
            synchronized(m_write_payload_obj) {
                try {
                    m_outStream.write(data, 0, length);
                    m_outStream.flush();
                } catch (NullPointerException nullPointerException) {
                    nullPointerException.printStackTrace();
                    return false;
                } catch (IOException e2) {
                    Log.e("DataTask", "CommTask: exception -- failed to writePayload.");
                    e2.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        /**
         * A single read may return fewer than 2 bytes; that counts as no ack. Byte 1 of the reply
         * must equal first_byte.
         */
        private boolean readAck(int first_byte) {
            try {
                int bytesRead = m_inStream.read(buf_2_bytes, 0, 2);
                if (bytesRead == 2 && buf_2_bytes[1] == first_byte) {
                    return true;
                }
            } catch (NullPointerException nullPointerException) {
                nullPointerException.printStackTrace();
            } catch (IOException e2) {
                Log.e("DataTask", "CommTask: exception -- failed to receive Ack.");
                return false;
            }
            return false;
        }

		@Override
		public void run() {
			// length of the data sent last, kept between rounds
			int dataLength = 0;

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

			Log.i("DataTask", "while 1 start");
			while (true) {
				if (!m_run_flag) {
					synchronized (m_datathread_sync_object) {
						try {
							Log.i("DataTask", "DataTask ready");
							m_datathread_sync_object.wait();
							Log.i("DataTask", "DataTask after wait");
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}

				int ip = wifi.getConnectionInfo()
						.getIpAddress();

				String client_ip = String.format(
						"%d.%d.%d.%d",
						(ip & 0xff),
						(ip >> 8 & 0xff),
						(ip >> 16 & 0xff),
						(ip >> 24 & 0xff));
				String pin = pin_value + "";
				String ssid = connecting_ssid;
				Log.i("DataTask", "$$$$$$$$$$$$$$rva_wifi_ip:"
						+ rva_wifi_ip);

				Log.i("DataTask", "$$$$$$$$$$$$$$client_ip:"
						+ client_ip);
				Log.i("DataTask", "$$$$$$$$$$$$$$ssid:" + ssid);
				Log.i("DataTask", "$$$$$$$$$$$$$$pin:****");

				// create the AES key for this session
				if (isNovoTouch() || isNovoTouch_NT1001() || isSupportFeatureList()) {
					if (double_rva_version >= 3.0) {
						m_aes_obj.createAesKeyWithParameter32Bytes(pin,
								mRvaRoomName, m_bsp_version);
					} else {
						m_aes_obj.createAesKeyWithParameter(rva_wifi_ip,
								ssid, pin);
					}
				} else if (isNovoVue() || isX300()) {
					m_aes_obj.createAesKeyWithParameter32Bytes(pin,
							mRvaRoomName, m_bsp_version);
				} else if (isX100()) {
					m_aes_obj.createAesKeyWithParameter32Bytes(pin,
							mRvaRoomName, m_bsp_version);
				} else if (isB100()) {
					m_aes_obj.createAesKeyWithParameter32Bytes(pin,
							mRvaRoomName, m_bsp_version);
				} else if (double_rva_version >= 3.1 || (double_rva_version >= 2.6 && double_rva_version < 3.0)) {
					Log.i("DataTask", "createAesKeyWithParameter 5");
					if (m_enable_encryption_256) {
						m_aes_obj.createAesKeyWithParameter32Bytes(pin,
								mRvaRoomName, m_bsp_version);
					} else {
						m_aes_obj.createAesKeyWithParameter(rva_wifi_ip,
								ssid, pin);
					}
				} else if (double_rva_version >= 1.6) {
					Log.i("DataTask", "encrypt with rva_wifi_ip:"
							+ rva_wifi_ip);
					Log.i("DataTask",
							"createAesKeyWithParameter 1");
					m_aes_obj.createAesKeyWithParameter(rva_wifi_ip,
							ssid, pin);
				} else {
					Log.i("DataTask", "encrypt with client_ip:"
							+ client_ip);
					Log.i("DataTask",
							"createAesKeyWithParameter 2");
					m_aes_obj.createAesKeyWithParameter(client_ip,
							ssid, pin);
				}

				while (true) {
					Log.i("DataTask", "while 2 start");
					Log.i("DataTask", "while 2 m_run_flag:" + m_run_flag);
					if (!m_run_flag) {
						Log.i("DataTask", "while 2 m_dataThread.stopRun 7 break");
						stopRun();
						break;
					}
					synchronized (m_file_sync_object) {
						try {
							if (!m_isMirroring) {
								// wait if there is no file
								Log.i("DataTask",
										"while 2 DataThread: wait for data");
								m_file_sync_object.wait();
							}
							if (!m_run_flag) {
								Log.i("DataTask",
										"while 2 closeDataConnection 2 break");
								closeDataConnection();
								break;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Log.i("DataTask", "while 3 start");
					int retry_count = 0;
exit_3:				while (true) {
						if (!m_run_flag) {
							Log.i("DataTask", "while 3 break 1");
							break exit_3;
						}
						if (retry_count > 0 && retry_count < 3) {
							Log.i("DataTask", "openDataConnection 5");
							if (!openDataConnection()) {
								Log.i("DataTask",
										"closeDataConnection 4");
								closeDataConnection();
								Log.i("DataTask", "add retry_count");
								retry_count++;
								continue;
							}
						} else if (retry_count >= 3) {
							Log.i("DataTask", "m_dataThread.stopRun()8");
							stopRun();
							Log.i("DataTask", "closeDataConnection 5");
							closeDataConnection();
							com_connection_close();

							Log.i("DataTask", "while 3 break 2");
							break exit_3;
						}

						try {
							if (!m_isMirroring && m_fileBytes != null) {
								m_buff = m_fileBytes;
								dataLength = m_fileBytes.length;
							}
							m_is_ready_to_send = false;

							Log.i("DataTask", "2 m_corporation_edition:"
									+ m_corporation_edition + " double_rva_version:"
									+ double_rva_version + " m_isMirroring:" + m_isMirroring);
							if (!m_corporation_edition || !(double_rva_version >= 1.5)) {
								Log.i("DataTask", "education m_isMirroring:" + m_isMirroring);
								if (m_isMirroring && double_rva_version >= 2.5) {
									if (isNovoCast() && double_rva_version <= 3.0
											|| isNovoEnterprise() && double_rva_version == 3.0) {
										Log.i("DataTask", "send image");
										byte[] header = getHeader((byte) 0x01,
												m_seqNum, dataLength);
										int body_bytes = (dataLength + 6);
										byte[] sendData = new byte[body_bytes];
										for (int i = 0; i < 6; i++) sendData[i] = header[i];
										for (int i = 0; i < dataLength; i++) sendData[i + 6] = m_buff[i];

										if (!writePayload(sendData, body_bytes)) {
											Log.e("DataTask",
													"DataThread: writePayload() failed  retry_count="
															+ retry_count);
											Log.i("DataTask", "closeDataConnection 7");
											closeDataConnection();
											Log.i("DataTask", "add retry_count 3");
											retry_count++;
											m_is_ready_to_send = true;
											continue;
										}
										Log.e("DataTask", "edu image write successfully");
										m_is_ready_to_send = true;
										Log.e("DataTask", "endtime:" + System.currentTimeMillis());
									} else {
										Log.i("DataTask", "edu send mirror");
										if (Build.VERSION.SDK_INT >= 16) {
											MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

											long start_time = System.currentTimeMillis();

											if (isFullScreen) {
												File file = new File(Environment.getExternalStorageDirectory(), "test.aac");
												file.createNewFile();

												if (audioOutputStream != null) {
													audioOutputStream.close();
												}
												audioOutputStream = new FileOutputStream(file);

												Log.i("DataTask", "minBufferSize:" + minBufferSize);
												int BUFFER_SIZE = minBufferSize * 30;

												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
													AudioFormat format = new
															AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
															.setSampleRate(SAMPLE_RATE)
															.setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
															.build();
													audioRecord = new
															AudioRecord.Builder()
															.setAudioPlaybackCaptureConfig(ConnectionActivity.mAudioPlaybackCaptureConfiguration)
															.setAudioFormat(format).setBufferSizeInBytes(BUFFER_SIZE).build();

													Log.i("DataTask", "audioRecord state:" + audioRecord.getState());
													Log.i("DataTask",
															"audioRecord source:" + audioRecord.getAudioSource());

													mAudioMediaCodec.start();

													Log.i("DataTask", "AudioRecord audioRecord:" + String.valueOf(audioRecord));
													audioRecord.startRecording();

													bufferInfo = new MediaCodec.BufferInfo();
													try {
														codecInputBuffers = mAudioMediaCodec.getInputBuffers();
														codecOutputBuffers = mAudioMediaCodec.getOutputBuffers();
													} catch (IllegalStateException e) {
														Log.e("DataTask", "mAudioMediaCodec.getInputBuffers IllegalStateException:" + e.getMessage());
														return;
													}
												}
											}

											Log.i("DataTask", "while 4 start");
											boolean send_thread_started = false;
											while (true) {
												if (!m_isMirroring) {
													Log.i("DataTask",
															"while 4 break at start");
													break;
												}
												if (System.currentTimeMillis() - start_time > 4 * 60 * 60 * 1000) {
													CommTask.this.disconnect();

													Log.i("DataTask", "while 4 break");
													break;
												}

												if (!send_thread_started) {
													// start sending data to mirror
													startSendMirrorDataThread();

													send_thread_started = true;
												}

												if (m_is_switching_size) {
													Log.i("DataTask", "while 4 before wait");
													synchronized (m_mirror_obj) {
														m_mirror_obj.wait();
													}
													Log.i("DataTask", "while 4after wait");
													if ((isNovoTouch() && double_rva_version >= 3.0) || isNovoTouch_NT1001() || isSupportFeatureList() || (isNovoPro2() && double_rva_version >= 2.7) || (isNovoCast() && double_rva_version >= 4.3) || (isB100() && double_rva_version >= 3.0) || (isNovoVue() && double_rva_version >= 3.1) || isX300() || (isX100() && double_rva_version >= 3.0)) {
														synchronized (m_send_mirror_data_queue_obj) {
															m_send_mirror_data_queue_obj.notify();

															// clean mirror old data.
															m_mirror_data_queue.clear();
														}
													}
													start_time = System.currentTimeMillis();
												}

												if (!m_isMirroring) {
													Log.i("DataTask",
															"while 4 break 2-0");
													break;
												}

												int outputBufferIndex = 0;
												try {
													if (LoginActivity.isChromebook) {
														outputBufferIndex = m_mediaCodec
																.dequeueOutputBuffer(
																		info,
																		900000);
													} else {
														outputBufferIndex = m_mediaCodec
																.dequeueOutputBuffer(
																		info,
																		0);
													}
												} catch (IllegalStateException e) {
													Log.e("DataTask", "dequeueOutputBuffer IllegalStateException:" + e.getMessage());
												}

												if (!m_isMirroring) {
													Log.i("DataTask",
															"while 4 break 2");
													break;
												}

												if (outputBufferIndex >= 0) {
													mFailCountOfOutputBufferIndex = 0;
													ByteBuffer outData = m_mediaCodec
															.getOutputBuffer(outputBufferIndex);

													if (!m_isMirroring) {
														Log.i("DataTask",
																"while 4 break 2-1");
														break;
													}

													if (info.size != 0) {
														outData.position(info.offset);
														outData.limit(info.offset + info.size);
														byte[] data = new VideoChunk(outData, info.flags, info
																.presentationTimeUs).getData();
														dataLength = data.length;

														boolean keyFrame = false;
														if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
															keyFrame = true;
														}

														// a key frame gap of 1500 ms or more means a static screen
														if (keyFrame) {
															Log.i("DataTask", "edu keyFrame:" + keyFrame);
															long current_key_frame_time = System.currentTimeMillis();
															if (mLastKeyFrameTime == 0) {
																mLastKeyFrameTime = current_key_frame_time;
															} else {
																boolean is_static_start = false;

																if (current_key_frame_time - mLastKeyFrameTime < 1500) {
																	is_static_start = false;
																} else {
																	is_static_start = true;
																}

																if (is_static_start != mIsInStaticScreen) {
																	mChangeStaticScreenTime = System.currentTimeMillis();
																}

																mIsInStaticScreen = is_static_start;
															}
															mLastKeyFrameTime = current_key_frame_time;
														}
														m_time_i = (int) (System.currentTimeMillis() % 2147483647);

														if (isNovoTouch() || isNovoTouch_NT1001() || isSupportFeatureList() || (isNovoPro2() && double_rva_version >= 2.7) || (isNovoCast() && double_rva_version >= 4.3)
																|| (isB100() && double_rva_version >= 3.0) || (isNovoVue() && double_rva_version >= 3.1) || isX300() || (isX100() && double_rva_version >= 3.0)) {
															byte[] sendData = getFullData(data, dataLength, true);

															if (!writePayload(sendData,
																	sendData.length)) {
																Log.e("DataTask",
																		"edu writePayload of video fail.");
															}

															if (!m_isMirroring) {
																Log.i("DataTask",
																		"while 4 break 3");
																break;
															}

															if (mIsPlaybackMode && !mIsInStaticScreen)
																writeAudio(false, codecInputBuffers, codecOutputBuffers, bufferInfo, minBufferSize);
														} else {
															int splitNHSC = nhsc;
															Log.i("DataTask", "edu split chunk length:" + dataLength
																	+ " nhsc:" + splitNHSC);
															byte[] header = getHeaderForMirroring((byte) 1, m_seqNum, dataLength);
															byte[] sendData = new byte[dataLength + 8];
															for (int i = 0; i < 8; i++) sendData[i] = header[i];
															for (int i = 0; i < data.length; i++) sendData[i + 8] = data[i];
															// pace the frames by the number of splits on the receiver
															if (!isFullScreen) {
																switch (splitNHSC) {
																	case 4:
																		synchronized (m_mirror_obj) {
																			m_mirror_obj.wait(45);
																		}
																		break;
																	case 3:
																		synchronized (m_mirror_obj) {
																			m_mirror_obj.wait(20);
																		}
																		break;
																	case 2:
																		synchronized (m_mirror_obj) {
																			m_mirror_obj.wait(20);
																		}
																		break;
																}
															}

															writePayload(sendData, sendData.length);
														}
													}

													try {
														m_mediaCodec.releaseOutputBuffer(
																outputBufferIndex, false);
													} catch (IllegalStateException e) {
														Log.e("DataTask", "edu m_mediaCodec.releaseOutputBuffer IllegalStateException:" + e.getMessage());
													}
												} else if (outputBufferIndex == -1) {
													mFailCountOfOutputBufferIndex++;

													if (LoginActivity.isChromebook && System.currentTimeMillis() - start_time < 7000) {
														// 56: stop presentation
														CommTask.this.sendCmdToConnectionMgr(56, CommTask.this.getMyUserID());
													}
												}
											}
											Log.i("DataTask", "while 4 end");
											// Done sending, as after an image: a still image may follow the stream.
											m_is_ready_to_send = true;
										}
									}
								} else {
									byte[] header = getHeader((byte) 0x01,
											m_seqNum, dataLength);
									int body_bytes = (dataLength + 6);
									byte[] sendData = new byte[body_bytes];
									for (int i = 0; i < 6; i++) sendData[i] = header[i];
									for (int i = 0; i < dataLength; i++) sendData[i + 6] = m_buff[i];

									if (!writePayload(sendData, body_bytes)) {
										Log.e("DataTask",
												"DataThread: writePayload() failed  retry_count="
														+ retry_count);
										Log.i("DataTask", "closeDataConnection 7");
										closeDataConnection();
										Log.i("DataTask", "add retry_count 3");
										retry_count++;
										m_is_ready_to_send = true;
										continue;
									}
									Log.e("DataTask", "edu image write successfully");
									m_is_ready_to_send = true;
									Log.e("DataTask", "endtime:" + System.currentTimeMillis());
								}

								if (!readAck(m_seqNum)) {
									Log.i("DataTask",
											"DataThread: readAck() failed");
									Log.i("DataTask", "add retry_count 4");
									m_is_ready_to_send = true;
									retry_count++;
									continue;
								}
								m_seqNum++;
								if (m_seqNum > 126)
									m_seqNum = 0x01;

								break exit_3;
							} else if (!m_isMirroring || !(double_rva_version >= 2.5)) {
								Log.i("DataTask", "send corp image 2");
								byte[] header = getHeaderWithEncryption((byte) 0x01,
										m_seqNum, dataLength);
								int encrypted_body_bytes = (dataLength + 10);
								byte[] sendData = new byte[encrypted_body_bytes];

								for (int i = 0; i < 10; i++) sendData[i] = header[i];

								m_aes_obj.encrypt(m_buff, dataLength, m_time_i,
										m_buff_cipher, 10);

								for (int i = 0; i < 10; i++) {
									m_buff_cipher[i] = header[i];
								}

								if (!writePayload(m_buff_cipher,
										encrypted_body_bytes)) {
									Log.e("DataTask",
											"corp DataThread: writePayload() failed  retry_count="
													+ retry_count);
									Log.i("DataTask", "closeDataConnection 6");
									closeDataConnection();

									m_is_ready_to_send = true;
								} else {
									Log.e("DataTask",
											"corp write successfully");
									m_is_ready_to_send = true;

									if (!readAck(m_seqNum)) {
										Log.i("DataTask", "add retry_count 2");
										m_is_ready_to_send = true;
									} else {
										m_seqNum++;

										if (m_seqNum > 126)
											m_seqNum = 0x01;

										break exit_3;
									}
								}
								retry_count++;
								continue;
							} else if (isNovoCast() && double_rva_version < 4.3
									|| isNovoEnterprise() && double_rva_version == 3.0) {
								Log.i("DataTask", "send corp image 1");
								byte[] header = getHeaderWithEncryption((byte) 0x01,
										m_seqNum, dataLength);

								int encrypted_body_bytes = (dataLength + 10);

								byte[] sendData = new byte[encrypted_body_bytes];
								for (int i = 0; i < 10; i++) sendData[i] = header[i];

								m_aes_obj.encrypt(m_buff, dataLength, m_time_i,
										m_buff_cipher, 10);

								for (int i = 0; i < 10; i++) {
									m_buff_cipher[i] = header[i];
								}
								if (!writePayload(m_buff_cipher,
										encrypted_body_bytes)) {
									Log.e("DataTask",
											"corp DataThread: writePayload() failed  retry_count="
													+ retry_count);
									Log.i("DataTask", "closeDataConnection 6");
									closeDataConnection();

									m_is_ready_to_send = true;
								} else {
									Log.e("DataTask",
											"corp write successfully");
									m_is_ready_to_send = true;

									if (!readAck(m_seqNum)) {
										Log.i("DataTask", "add retry_count 2");
										m_is_ready_to_send = true;
									} else {
										m_seqNum++;

										if (m_seqNum > 126)
											m_seqNum = 0x01;

										break exit_3;
									}
								}
								retry_count++;
								continue;
							} else {
								if (Build.VERSION.SDK_INT < 16) {
									break exit_3;
								}
								MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

								long start_time = System.currentTimeMillis();
								Log.i("DataTask", "corp m_isMirroring:" + m_isMirroring);

								if (isFullScreen) {
									File file = new File(Environment.getExternalStorageDirectory(), "test.aac");
									file.createNewFile();

									audioOutputStream = new FileOutputStream(file);

									int BUFFER_SIZE = minBufferSize * 30;

									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
										AudioFormat format = new
												AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
												.setSampleRate(SAMPLE_RATE)
												.setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
												.build();
										audioRecord = new
												AudioRecord.Builder()
												.setAudioPlaybackCaptureConfig(ConnectionActivity.mAudioPlaybackCaptureConfiguration)
												.setAudioFormat(format).setBufferSizeInBytes(BUFFER_SIZE).build();

										Log.i("DataTask", "audioRecord state:" + audioRecord.getState());
										Log.i("DataTask",
												"audioRecord source:" + audioRecord.getAudioSource());

										mAudioMediaCodec.start();

										Log.i("DataTask", "AudioRecord audioRecord:" + String.valueOf(audioRecord));
										audioRecord.startRecording();

										bufferInfo = new MediaCodec.BufferInfo();
										try {
											codecInputBuffers = mAudioMediaCodec.getInputBuffers();
											codecOutputBuffers = mAudioMediaCodec.getOutputBuffers();
										} catch (IllegalStateException e) {
											Log.e("DataTask", "mAudioMediaCodec.getInputBuffers IllegalStateException:" + e.getMessage());
											return;
										}
									}
								}

								boolean send_thread_started = false;
								while (true) {
									if (!m_isMirroring) {
										break;
									}
									android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
									if (System.currentTimeMillis() - start_time > 4 * 60 * 60 * 1000) {
										CommTask.this.disconnect();
										break;
									}

									if (!send_thread_started) {
										// start sending data to mirror
										startSendMirrorDataThread();

										send_thread_started = true;
									}

									if (m_is_switching_size) {
										Log.i("DataTask", "corp before wait");
										synchronized (m_mirror_obj) {
											m_mirror_obj.wait();
										}
										Log.i("DataTask", "corp after wait");
										start_time = System.currentTimeMillis();
									}

									int outputBufferIndex = 0;
									try {
										if (LoginActivity.isChromebook) {
											outputBufferIndex = m_mediaCodec
													.dequeueOutputBuffer(
															mBufferInfo,
															900000);
										} else {
											outputBufferIndex = m_mediaCodec
													.dequeueOutputBuffer(
															mBufferInfo,
															0);
										}
									} catch (IllegalStateException e) {
										Log.e("DataTask", "4 dequeueOutputBuffer IllegalStateException:" + e.getMessage());
									}

									if (outputBufferIndex >= 0) {
										mFailCountOfOutputBufferIndex = 0;
										ByteBuffer outData = m_mediaCodec
												.getOutputBuffer(outputBufferIndex);

										if (mBufferInfo.size != 0) {
											outData.position(mBufferInfo.offset);
											outData.limit(mBufferInfo.offset + mBufferInfo.size);
											byte[] data = new VideoChunk(outData, mBufferInfo.flags, mBufferInfo
													.presentationTimeUs).getData();
											dataLength = data.length;
											boolean keyFrame = false;
											if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
												keyFrame = true;
											}

											// a key frame gap of 1500 ms or more means a static screen
											if (keyFrame) {
												long current_key_frame_time = System.currentTimeMillis();
												if (mLastKeyFrameTime == 0) {
													mLastKeyFrameTime = current_key_frame_time;
												} else {
													boolean is_static_start = false;

													if (current_key_frame_time - mLastKeyFrameTime < 1500) {
														is_static_start = false;
													} else {
														is_static_start = true;
													}

													if (is_static_start != mIsInStaticScreen) {
														mChangeStaticScreenTime = System.currentTimeMillis();
													}

													mIsInStaticScreen = is_static_start;
												}
												mLastKeyFrameTime = current_key_frame_time;
											}

											synchronized (m_audio_obj) {
												m_audio_obj.notify();
											}

											if (isNovoTouch() || isNovoTouch_NT1001() || isSupportFeatureList() || (isNovoPro2() && double_rva_version >= 2.7) || (isNovoCast() && double_rva_version >= 4.3)
													|| (isB100() && double_rva_version >= 3.0) || (isNovoVue() && double_rva_version >= 3.1) || isX300() || (isX100() && double_rva_version >= 3.0)) {
												byte[] encryptedData = new byte[dataLength];
												m_time_i = (int) (System.currentTimeMillis() % 2147483647);
												m_aes_obj.encrypt(data, dataLength, m_time_i, encryptedData, 0);
												byte[] sendData = getFullData(encryptedData, dataLength, true);

												if (!writePayload(sendData,
														sendData.length)) {
													Log.e("DataTask",
															"writePayload of video fail.");
													break exit_3;
												}
												if (mIsPlaybackMode && isFullScreen)
													writeAudio(true, codecInputBuffers, codecOutputBuffers, bufferInfo, minBufferSize);
											} else {
												byte[] header = getHeaderForMirroringWithEncryption((byte) 1, m_seqNum, dataLength);
												byte[] encryptedData = new byte[dataLength];
												m_aes_obj.encrypt(data, dataLength, m_time_i, encryptedData, 0);
												byte[] sendData = new byte[dataLength + 8];
												for (int i = 0; i < 8; i++) sendData[i] = header[i];
												for (int i = 0; i < encryptedData.length; i++) sendData[i + 8] = encryptedData[i];
												// pace the frames by the number of splits on the receiver
												if (!isFullScreen) {
													switch (nhsc) {
														case 4:
															synchronized (m_mirror_obj) {
																m_mirror_obj.wait(45);
															}
															break;
														case 3:
															synchronized (m_mirror_obj) {
																m_mirror_obj.wait(20);
															}
															break;
														case 2:
															synchronized (m_mirror_obj) {
																m_mirror_obj.wait(20);
															}
															break;
													}
												}

												long startTime = System.currentTimeMillis();
												writePayload(sendData, sendData.length);
												long writeTime = System.currentTimeMillis() - startTime;
												// wait as long again as the write took
												if (writeTime > 0) {
													Thread.sleep(writeTime);
												}
											}
										}

										try {
											m_mediaCodec.releaseOutputBuffer(
													outputBufferIndex, false);
										} catch (IllegalStateException e) {
											Log.e("DataTask", "m_mediaCodec.releaseOutputBuffer IllegalStateException:" + e.getMessage());
										}
									} else if (outputBufferIndex == -1) {
										mFailCountOfOutputBufferIndex++;

										if (LoginActivity.isChromebook && System.currentTimeMillis() - start_time < 7000) {
											Log.e("DataTask", "corp outputBufferIndex is -1 STOP_PRESENTATION 1");
											// 56: stop presentation
											CommTask.this.sendCmdToConnectionMgr(56, CommTask.this.getMyUserID());
										}
									}
								}
								break exit_3;
							}
						} catch (Exception e) {
							e.printStackTrace();

							Log.e("DataTask", "DataThread: handler(): "
									+ e.getMessage());

							if (audioRecord != null) {
								audioRecord.stop();
								Log.i("DataTask", "stop record");
							}

							m_is_ready_to_send = true;
							break exit_3;
						}
					}
					Log.i("DataTask", "while 3 end");
				}
				Log.i("DataTask", "while 2 end");
			}
		}

        private void writeAudio(boolean bAes, ByteBuffer[] codecInputBuffers,
                                ByteBuffer[] codecOutputBuffers, MediaCodec.BufferInfo info, int keyItem) {
            if (!isFullScreen) {
                return;
            }
            // Audio is only sent on API level 29 and above, in full screen, while mirroring and
            // while no YouTube playback is active.
            if (Build.VERSION.SDK_INT < 29) {
                return;
            }
            if (!m_isMirroring) {
                return;
            }
            if (mPlayingYouTube) {
                return;
            }
            // With playback mode off, sleeps one second before returning, so a caller that polls
            // this does not spin.
            if (!mIsPlaybackMode) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
            try {
                if (handleCodecInput(audioRecord, mAudioMediaCodec, codecInputBuffers,
                        Thread.currentThread().isAlive(), keyItem)) {
                    handleCodecOutput(mAudioMediaCodec, codecOutputBuffers, info,
                            audioOutputStream, bAes);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void handleCodecOutput(MediaCodec mediaCodec,
                                       ByteBuffer[] codecOutputBuffers,
                                       MediaCodec.BufferInfo outputBufferInfo, OutputStream outputStream,
                                       boolean bEncryption) throws IOException {
            if (!m_isMirroring) {
                return;
            }
            byte[] audioChunk;
            int outputBufIndex = mediaCodec.dequeueOutputBuffer(outputBufferInfo, 0);
            ByteBuffer bb;
            // Drains every output buffer that is ready without blocking, because the timeout is 0.
            // It stops on INFO_TRY_AGAIN_LATER or as soon as mirroring is switched off. Other
            // negative indices, such as a format change, fall through and the loop dequeues again.
            while (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER && m_isMirroring) {
                if (!mIsPlaybackMode) {
                    return;
                }
                if (outputBufIndex >= 0) {
                    bb = codecOutputBuffers[outputBufIndex];
                    ((Buffer) bb).position(outputBufferInfo.offset);
                    ((Buffer) bb).limit(outputBufferInfo.offset + outputBufferInfo.size);
                    // Codec-config buffers and empty buffers are not sent, but they still reach
                    // the clear and release below, so the codec gets the buffer back.
                    if ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        if (outputBufferInfo.size != 0) {
                            // Each non-config AAC frame goes out with an ADTS header in front, and
                            // the header is built before the payload is copied. The encrypted and
                            // plain paths both frame the result with the same 12-byte header.
                            byte[] adtsHeader = createAdtsHeader(outputBufferInfo.size - outputBufferInfo.offset);
                            try {
                                audioChunk = new byte[bb.remaining()];

                                bb.get(audioChunk);
                                byte[] data = new byte[adtsHeader.length + audioChunk.length];
                                System.arraycopy(adtsHeader, 0, data, 0, adtsHeader.length);
                                System.arraycopy(audioChunk, 0, data, adtsHeader.length, audioChunk.length);
                                if (bEncryption) {
                                    byte[] encDatas = new byte[data.length];
                                    // The millisecond clock is folded into a non-negative int
                                    // below Integer.MAX_VALUE and passed to encrypt with each
                                    // frame.
                                    m_time_audio = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
                                    m_aes_obj.encrypt(data, data.length, m_time_audio, encDatas, 0);
                                    byte[] dataFull = getFullAudioData(encDatas,
                                            encDatas.length, false);
                                    long lTimeStart = System.currentTimeMillis();
                                    boolean result = writePayload(dataFull, dataFull.length);
                                } else {
                                    byte[] dataFull = getFullAudioData(data, data.length, false);
                                    boolean result = writePayload(dataFull, dataFull.length);
                                }

                            } catch (IllegalStateException e) {
                                Log.e("DataTask", "handleCodecOutput IllegalStateException 1:" + e.getMessage());
                                return;
                            }


                            try {
                                // A 1 ms pause after each sent frame spreads the writes out while
                                // the loop drains.
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    ((Buffer) bb).clear();
                    try {
                        mediaCodec.releaseOutputBuffer(outputBufIndex, false);
                    } catch (IllegalStateException e) {
                        Log.e("DataTask", "handleCodecOutput IllegalStateException 2:" + e.getMessage());
                        return;
                    }
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Only this call's local reference is replaced by the new buffer array.
                    codecOutputBuffers = mediaCodec.getOutputBuffers();
                }
                try {
                    outputBufIndex = mediaCodec.dequeueOutputBuffer(outputBufferInfo, 0);
                } catch (IllegalStateException e) {
                    // Once the codec is stopped, for example through stopAudioMediaCodec,
                    // dequeueOutputBuffer throws IllegalStateException, and this ends the drain.
                    Log.e("DataTask", "handleCodecOutput IllegalStateException 3:" + e.getMessage());
                    return;
                }
            }
        }

        private byte[] getFullAudioData(byte[] datas, int size, boolean audio) {
            byte[] header = null;
            if (audio) {
                // Type byte 3 marks audio and 4 marks everything else. The audio path in this
                // class passes false, so its frames carry type 4.
                header = getHeaderForAudio((byte) 3, size, true);
            } else {
                header = getHeaderForAudio((byte) 4, size, true);
            }
            // Packet is a 12-byte header followed by the payload; for example, a 100-byte payload
            // gives 112 bytes. The payload array must not be longer than size, or the copy
            // overflows the packet.
            byte[] data = new byte[12 + size];
            for (int i = 0; i < 12; i++) {
                data[i] = header[i];
            }
            System.arraycopy(datas, 0, data, 12, datas.length);
            // In split screen, throttle the sender of each non-first panel
            if (!isFullScreen) {
                switch (nhsc) {
                    case 1: {
                        break;
                    }
                    case 2: {
                        if (m_split_screen_numbers_frames[1] == 0 || m_split_screen_numbers_frames[1] == 30) {

                        } else {
                            synchronized (m_mirror_obj) {
                                try {
                                    m_mirror_obj.wait(20L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (m_split_screen_numbers_frames[2] == 0 || m_split_screen_numbers_frames[2] == 30) {

                        } else {
                            synchronized (m_mirror_obj) {
                                try {
                                    m_mirror_obj.wait(20L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (m_split_screen_numbers_frames[3] == 0 || m_split_screen_numbers_frames[3] == 30) {

                        } else {
                            synchronized (m_mirror_obj) {
                                try {
                                    m_mirror_obj.wait(45L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            return data;
        }

        private byte[] getFullData(byte[] datas, int size, boolean audio) {
            byte[] header = null;
            // Same framing and split-screen throttling as getFullAudioData, but with the touch
            // header.
            if (audio) {
                header = getHeaderForTouch((byte) 3, size, true);

            } else {
                header = getHeaderForTouch((byte) 4, size, true);
            }
            byte[] data = new byte[12 + size];
            for (int i = 0; i < 12; i++) {
                data[i] = header[i];
            }
            System.arraycopy(datas, 0, data, 12, datas.length);
            if (!isFullScreen) {
                switch (nhsc) {
                    case 1: {
                        break;
                    }
                    case 2: {
                        if (m_split_screen_numbers_frames[1] == 0 || m_split_screen_numbers_frames[1] == 30) {

                        } else {
                            synchronized (m_mirror_obj) {
                                try {
                                    m_mirror_obj.wait(20L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (m_split_screen_numbers_frames[2] == 0 || m_split_screen_numbers_frames[2] == 30) {

                        } else {
                            synchronized (m_mirror_obj) {
                                try {
                                    m_mirror_obj.wait(20L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (m_split_screen_numbers_frames[3] == 0 || m_split_screen_numbers_frames[3] == 30) {

                        } else {
                            synchronized (m_mirror_obj) {
                                try {
                                    m_mirror_obj.wait(45L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            return data;
        }


        public void sendFirstTwoData() {
            Log.i("DataTask", "touch start");
            // The first packet is a bare type-1 header with a zero-length body. It is always
            // followed by the second packet.
            byte[] header_12 = getHeaderForTouch((byte) 1, 0, true);
            for (int i = 0; i < header_12.length; i++) {
                Log.i("DataTask", "touch header_12_1[" + i + "]:" + header_12[i]);
            }
            writePayload(header_12, 12);
            Log.i("DataTask", "touch finish header 1");
            writeSecondData();
        }

        public void writeSecondData() {
            // The second packet is 24 bytes: a 12-byte type-2 header that declares a 12-byte body,
            // then width, height and sample rate, 4 bytes each, at offsets 12, 16 and 20.
            byte[] header_12_1 = getHeaderForSecondData((byte) 2, 12, true);
            byte[] header_12_2 = new byte[24];
            for (int i = 0; i < 12; i++) {
                header_12_2[i] = header_12_1[i];
            }
            int presenter_count = getPresenterCount();
            m_project_w = getRvaScreenWidth();
            m_project_h = getRvaScreenHeight();
            // In full screen the stream always covers the whole screen, whatever the presenter
            // count. With 2 presenters the width is halved. With 3 or 4 the width and height are
            // both halved, except on a Chromebook, which keeps full size. For example, 1920x1080
            // becomes 960x1080 for two panels and 960x540 for four.
            if (isFullScreen) {
                presenter_count = 1;
            }
            Log.i("DataTask", "sendFirstTwoData presenter_count:" + presenter_count);
            if (presenter_count == 2) {
                m_project_w = getRvaScreenWidth() / 2;
                m_project_h = getRvaScreenHeight();
            } else if (presenter_count == 3 || presenter_count == 4) {
                if (LoginActivity.isChromebook) {
                    m_project_w = getRvaScreenWidth();
                    m_project_h = getRvaScreenHeight();
                } else {
                    m_project_w = getRvaScreenWidth() / 2;
                    m_project_h = getRvaScreenHeight() / 2;
                }
            }
            Log.i("DataTask", "sendFirstTwoData m_project_w:" + m_project_w);
            Log.i("DataTask", "sendFirstTwoData m_project_h:" + m_project_h);
            Log.i("DataTask", "convert_int_into_bytes m_project_w:" + m_project_w + " m_project_h:" + m_project_h);
            // The original size of screen.
            byte[] bytes_width = convert_int_into_bytes(m_project_w);
            byte[] bytes_height = convert_int_into_bytes(m_project_h);
            byte[] bytes_sound_rate = convert_int_into_bytes(SAMPLE_RATE);
            for (int i = 0; i < 4; i++) {
                header_12_2[12 + i] = bytes_width[i];
            }
            for (int i = 0; i < 4; i++) {
                header_12_2[16 + i] = bytes_height[i];
            }
            for (int i = 0; i < 4; i++) {
                header_12_2[20 + i] = bytes_sound_rate[i];
            }
            for (int i = 0; i < header_12_2.length; i++) {
                Log.i("DataTask", "touch packet_2[" + i + "]" + header_12_2[i]);
            }
            writePayload(header_12_2, header_12_2.length);
            Log.i("DataTask", "touch finish header 2");
        }

        private void startSendMirrorDataThread() {
            Thread mirrorThread = new Thread() {
                @Override
                public void run() {
                    // Each wake-up sends at most one queued item. m_isMirroring is checked again
                    // only after a wake-up, so the thread ends on the first notification after
                    // mirroring stops.
                    while (m_isMirroring) {
                        synchronized (m_send_mirror_data_queue_obj) {
                            try {
                                m_send_mirror_data_queue_obj.wait();
                                Object obj = m_mirror_data_queue.poll();
                                if (obj != null) {
                                    byte[] datas = (byte[]) obj;
                                    writePayload(datas, datas.length);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            mirrorThread.start();
        }

        public boolean isDataConnected() {
            return isDataConnected;
        }
        public void startMirroring(MediaCodec mediaCodec, MediaCodec audioMediaCodec, VirtualDisplay virtualDisplay, int density) {
            Log.i("DataTask", "startMirroring");
            m_density = density;
            m_mediaCodec = mediaCodec;
            mAudioMediaCodec = audioMediaCodec;
            m_virtualDisplay = virtualDisplay;
            m_isMirroring = true;
            mIsProjecting = true;
            m_is_switching_size = false;
            // Wakes any split-screen throttle wait so that frames resume at once with the new
            // state.
            synchronized (m_mirror_obj) {
                m_mirror_obj.notify();
            }
            m_dataThread.startRun(m_com_serverIP);
            if (m_dataThread != null) {
                m_dataThread.openDataConnection();
            }
            // Notified last, after the flags and connection are set, so a thread waiting on this
            // lock sees the mirroring state when it wakes.
            synchronized (m_file_sync_object) {
                m_file_sync_object.notify();
            }
        }

        public void setSwitching(boolean is_switching) {
            m_is_switching_size = is_switching;
        }

        public void setProjectSize(int w, int h) {
            m_project_w = w;
            m_project_h = h;
        }

        public void stopAudioMediaCodec() {
            mAudioMediaCodec.stop();
        }
    }

    public class FullScreenDataThread implements Runnable {


        private Thread m_thread;
        private final Object m_datathread_sync_object = new Object();
        private final Object m_file_sync_object = new Object();
        private String m_serverIP = null;
        private Socket m_socket = null;
        private OutputStream m_outStream = null;
        private InputStream m_inStream = null;
        private boolean m_run_flag = false;
        private String m_filename = null;
        private byte[] m_fileBytes = null;

        private static final String LOG_TAG = "FullScreenDataThread";

        /**
         * TCP port for the full-screen data socket.
         */
        private static final int FULL_SCREEN_SERVER_DATA_PORT = 20127;

        // ControlCHNL commands
        private static final byte CMD_SEND_PAYLOAD = (byte) 0x01;
        private static final byte CMD_SEND_ACK = (byte) 0x02;

        private byte m_seqNum = 1;

        /**
         * Fixed 512000-byte receive buffer, reused for every read.
         */
        private byte[] receiveBuf = new byte[512000];

        private volatile boolean isDataConnected = false;

        public volatile boolean m_is_ready_to_send = true;


        private EncodeDecodeAES m_aes_obj = null;

        public volatile boolean m_isMirroring = false;

        private MediaCodec m_mediaCodec;
        private MediaCodec mAudioMediaCodec;

        private VirtualDisplay m_virtualDisplay;
        private int mFailCountOfOutputBufferIndex;

        private int m_time_i;

        private int m_time_audio;

        /**
         * The worker thread is created here but only starts in startThread.
         */
        FullScreenDataThread() {
            m_aes_obj = new EncodeDecodeAES();
            m_thread = new Thread(this);
        }

        public void startThread() {
            m_run_flag = false;
            m_thread.start();
        }

        public void startRun(String serverIP) {
            // A second call while running is ignored, so the server IP set by the first call stays
            // in use.
            if (m_run_flag) {
                return;
            }
            m_run_flag = true;
            m_serverIP = serverIP;
            synchronized (m_datathread_sync_object) {
                m_datathread_sync_object.notify();
            }
        }

        public void stopRun() {
            Log.i(LOG_TAG, "m_full_screen_dataTask: stopRun m_run_flag:" + m_run_flag);
            // Mirroring is cleared even when the thread is not running. The rest runs only once
            // per start.
            m_isMirroring = false;

            if (!m_run_flag) {
                return;
            }
            m_run_flag = false;
            closeDataConnection();
            m_can_mirror = false;

            // Wakes the worker waiting on the file lock so it can see that the run flag has been
            // cleared.
            synchronized (m_file_sync_object) {
                m_file_sync_object.notify();
            }
        }

        public boolean setFileFordisplay(String filename) {
            if (!m_run_flag) {
                return false;
            }
            m_filename = filename;
            synchronized (m_file_sync_object) {
                m_file_sync_object.notify();
            }
            return true;
        }

        public int byteArrayToInt(byte[] b) {
            if (b.length == 4) {
                // Big-endian: {0,0,1,2} gives 258, and the 2-byte form {1,2} also gives 258. b[0]
                // needs no mask because shifting by 24 drops its sign-extended bits. Any other
                // length gives 0.
                int data = (b[0] << 8 * 3) + ((b[1] & 0xff) << 8 * 2) + ((b[2] & 0xff) << 8) + ((b[3] & 0xff));
                return data;
            } else if (b.length == 2) {
                int data = ((b[0] & 0xff) << 8) + ((b[1] & 0xff));
                return data;
            } else {
                return 0;
            }
        }

        public boolean setFileForDisplay(byte[] fileByte) {
            Log.i(LOG_TAG, "bCorporation:" + get_m_corporation_edition());
            Log.i(LOG_TAG, "setFileForDisplay m_is_ready_to_send:" + m_is_ready_to_send
                    + " m_run_flag:" + m_run_flag + " size:" + fileByte.length);
            // Rejected unless the previous send is finished and the thread is running. Mirroring
            // is only switched on when isSupportMirror allows it.
            if (!m_is_ready_to_send) {
                return false;
            }
            if (!m_run_flag) {
                return false;
            }
            m_fileBytes = fileByte;
            if (isSupportMirror()) {
                m_isMirroring = true;
            }

            synchronized (m_file_sync_object) {
                m_file_sync_object.notify();
            }
            return true;
        }

        public boolean isReadyToSend() {
            return m_is_ready_to_send;
        }

        public boolean openDataConnection() {
            Log.i(LOG_TAG, "full screen openDataConnection m_socket:" + m_socket +
                    " m_serverIP:" + m_serverIP + " isDataConnected:" + isDataConnected);
            // Connecting again while already connected is a no-op that reports success.
            if (isDataConnected) {
                return true;
            }
            try {
                InetAddress serverAddr = InetAddress.getByName(m_serverIP);
                Log.i(LOG_TAG, "openDataConnection m_socket:" + m_socket);
                m_socket = new Socket(serverAddr, FULL_SCREEN_SERVER_DATA_PORT);
                Log.i(LOG_TAG, "openDataConnection after m_socket:" + m_socket);
                if (m_socket != null) {
                    m_outStream = m_socket.getOutputStream();
                    m_inStream = m_socket.getInputStream();
                    isDataConnected = true;
                }
                Log.i(LOG_TAG, "full screen connect to server: " + m_serverIP + ":" + FULL_SCREEN_SERVER_DATA_PORT);

            } catch (UnknownHostException e) {
                Log.i(LOG_TAG, "openDataConnection UnknownHostException: failed to connect to server." + m_serverIP);
            } catch (IOException e) {
                Log.i(LOG_TAG, "openDataConnection IOException: failed to connect to server." + m_serverIP);
            }
            if (isDataConnected)
                return true;
            else
                return false;
        }

        public void closeDataConnection() {
            Log.i(LOG_TAG, "full screen closeDataConnection");
            try {
                if (m_outStream != null)
                    m_outStream.close();
                if (m_inStream != null)
                    m_inStream.close();
                if (m_socket != null)
                    m_socket.close();
                // The connected flag is reset only if all three closes succeed. If one throws, the
                // later streams stay open and the flag stays true.
                isDataConnected = false;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Control_CHNL: exception -- failed to close server connection.");
                e.printStackTrace();
            }
        }
		private byte[] getHeader(byte t1, byte t2, long l)
		{
			buf_6_bytes[0] = t1;
			buf_6_bytes[1] = t2;
			// Big-endian low 32 bits of l after the two type bytes. For example, l = 0x01020304
			// gives 01 02 03 04 in bytes 2 to 5, and higher bits are dropped.
			buf_6_bytes[2] = (byte) ((long) (l >> 24) & 0xff);
			buf_6_bytes[3] = (byte) ((long) (l >> 16) & 0xff);
			buf_6_bytes[4] = (byte) ((long) (l >> 8) & 0xff);
			buf_6_bytes[5] = (byte) ((long) (l) & 0xff);
			
			return buf_6_bytes;
		}
		
		private byte[] getHeaderForMirroringOnCast(long l)
		{
			// Little-endian, unlike getHeader. For example, l = 0x01020304 gives 04 03 02 01.
			// Bytes 4 to 7 are never written in this class, so they stay zero.
			buf_8_bytes[0] = (byte) ((long) (l) & 0xff);
			buf_8_bytes[1] = (byte) ((long) (l >> 8) & 0xff);
			buf_8_bytes[2] = (byte) ((long) (l >> 16) & 0xff);
			buf_8_bytes[3] = (byte) ((long) (l >> 24) & 0xff);
			
			return buf_8_bytes;
		}
		
		private byte[] getHeaderForAudioMirroringOnCast(long l)
		{
			buf_8_bytes_audio[0] = (byte) ((long) (l) & 0xff);
			buf_8_bytes_audio[1] = (byte) ((long) (l >> 8) & 0xff);
			buf_8_bytes_audio[2] = (byte) ((long) (l >> 16) & 0xff);
			buf_8_bytes_audio[3] = (byte) ((long) (l >> 24) & 0xff);
			
			return buf_8_bytes_audio;
		}
		
		private byte[] getHeaderForMirroring(byte t1, byte t2, long l, boolean isAudio)
		{
			// Layout is the length in little-endian in bytes 0 to 3, the timestamp in
			// little-endian in bytes 4 to 7, then a flag byte (1 for audio, 2 otherwise).
			buf_9_bytes[0] = (byte) ((long) (l) & 0xff);
			buf_9_bytes[1] = (byte) ((long) (l >> 8) & 0xff);
			buf_9_bytes[2] = (byte) ((long) (l >> 16) & 0xff);
			buf_9_bytes[3] = (byte) ((long) (l >> 24) & 0xff);
			buf_9_bytes[4] = (byte) (m_time_i & 0xff);
			buf_9_bytes[5] = (byte) ((int) (m_time_i >> 8) & 0xff);
			buf_9_bytes[6] = (byte) ((int) (m_time_i >> 16) & 0xff);
			buf_9_bytes[7] = (byte) ((int) (m_time_i >> 24) & 0xff);
			if (isAudio) {
				buf_9_bytes[8] = 1;
			} else {
				buf_9_bytes[8] = 2;
			}
			
			return buf_9_bytes;
		}
		
		private byte[] getHeaderForAudioMirroring(byte t1, byte t2, long l, boolean isAudio)
		{
			buf_9_bytes_audio[0] = (byte) ((long) (l) & 0xff);
			buf_9_bytes_audio[1] = (byte) ((long) (l >> 8) & 0xff);
			buf_9_bytes_audio[2] = (byte) ((long) (l >> 16) & 0xff);
			buf_9_bytes_audio[3] = (byte) ((long) (l >> 24) & 0xff);
			buf_9_bytes_audio[4] = (byte) (m_time_audio & 0xff);
			buf_9_bytes_audio[5] = (byte) ((int) (m_time_audio >> 8) & 0xff);
			buf_9_bytes_audio[6] = (byte) ((int) (m_time_audio >> 16) & 0xff);
			buf_9_bytes_audio[7] = (byte) ((int) (m_time_audio >> 24) & 0xff);
			if (isAudio) {
				buf_9_bytes_audio[8] = 1;
			} else {
				buf_9_bytes_audio[8] = 2;
			}
			
			return buf_9_bytes_audio;
		}
		
		private byte[] getHeaderForAudioMirroringWithEncryption(byte t1, byte t2, long l, boolean isAudio)
		{
			buf_9_bytes_audio[0] = (byte) ((long) (l) & 0xff);
			buf_9_bytes_audio[1] = (byte) ((long) (l >> 8) & 0xff);
			buf_9_bytes_audio[2] = (byte) ((long) (l >> 16) & 0xff);
			buf_9_bytes_audio[3] = (byte) ((long) (l >> 24) & 0xff);
			buf_9_bytes_audio[4] = (byte) (m_time_audio & 0xff);
			buf_9_bytes_audio[5] = (byte) ((int) (m_time_audio >> 8) & 0xff);
			buf_9_bytes_audio[6] = (byte) ((int) (m_time_audio >> 16) & 0xff);
			buf_9_bytes_audio[7] = (byte) ((int) (m_time_audio >> 24) & 0xff);
			if (isAudio) {
				buf_9_bytes_audio[8] = 1;
			} else {
				buf_9_bytes_audio[8] = 2;
			}
			
			return buf_9_bytes_audio;
		}
		
		private byte[] getHeaderForMirroringWithEncryption(byte t1, byte t2, long l, boolean isAudio)
		{
			buf_9_bytes[0] = (byte) ((long) (l) & 0xff);
			buf_9_bytes[1] = (byte) ((long) (l >> 8) & 0xff);
			buf_9_bytes[2] = (byte) ((long) (l >> 16) & 0xff);
			buf_9_bytes[3] = (byte) ((long) (l >> 24) & 0xff);
			buf_9_bytes[4] = (byte) (m_time_i & 0xff);
			buf_9_bytes[5] = (byte) ((int) (m_time_i >> 8) & 0xff);
			buf_9_bytes[6] = (byte) ((int) (m_time_i >> 16) & 0xff);
			buf_9_bytes[7] = (byte) ((int) (m_time_i >> 24) & 0xff);
			if (isAudio) {
				buf_9_bytes[8] = 1;
			} else {
				buf_9_bytes[8] = 2;
			}
			
			return buf_9_bytes;
		}
		
		private byte[] getHeaderWithEncryption(byte t1, byte t2, long l)
		{
			buf_10_bytes[0] = t1;
			buf_10_bytes[1] = t2;
			// The modulo keeps the millisecond clock inside the non-negative int range (0 to
			// 2147483646). This is the only place m_time_i is set, so bytes 4 to 7 of the
			// mirroring headers carry the time of the last call here.
			m_time_i = (int) ((System.currentTimeMillis() % 2147483647L));
			// Here the timestamp goes out big-endian, while the mirroring headers write it
			// little-endian.
			buf_10_bytes[2] = (byte) (((int) (m_time_i >> 24)) & 0xff);
			buf_10_bytes[3] = (byte) (((int) (m_time_i >> 16)) & 0xff);
			buf_10_bytes[4] = (byte) (((int) (m_time_i >> 8)) & 0xff);
			buf_10_bytes[5] = (byte) ((int) (m_time_i) & 0xff);
			
			buf_10_bytes[6] = (byte) ((long) (l >> 24) & 0xff);
			buf_10_bytes[7] = (byte) ((long) (l >> 16) & 0xff);
			buf_10_bytes[8] = (byte) ((long) (l >> 8) & 0xff);
			buf_10_bytes[9] = (byte) ((long) (l) & 0xff);
			
			return buf_10_bytes;
		}
		
		private boolean writeHeader(byte t1, byte t2, long l)
		{
			buf_6_bytes[0] = t1;
			buf_6_bytes[1] = t2;		
			buf_6_bytes[2] = (byte) ((long) (l >> 24) & 0xff);
			buf_6_bytes[3] = (byte) ((long) (l >> 16) & 0xff);
			buf_6_bytes[4] = (byte) ((long) (l >> 8) & 0xff);
			buf_6_bytes[5] = (byte) ((long) l & 0xff);
			
			try
			{				
				// A null stream or an I/O failure returns false instead of throwing.
				m_outStream.write(buf_6_bytes, 0, 6);
				m_outStream.flush();
				return true;
			} catch (NullPointerException e)
			{
				e.printStackTrace();
				return false;
			} catch (IOException e)
			{
				Log.e("FullScreenDataThread", "CommTask: exception -- failed to writeHeader.");
				return false;
			}
		}
		
		/**
		 * This is synchronized on the FullScreenDataThread instance, but writeHeader is not.
		 */
		private synchronized boolean writePayload(byte[] payload, int len)
		{
			try
			{
				m_outStream.write(payload, 0, len);
				m_outStream.flush();
				return true;
			} catch (NullPointerException e)
			{
				e.printStackTrace();
				return false;
			} catch (IOException e)
			{
				Log.e("FullScreenDataThread", "CommTask: exception -- failed to writePayload for full screen.");
				return false;
			}
		}

		private boolean readAck(int i)
		{
			try
			{
				int ret = 0;
				// A single read is made, so a short read of one byte returns false rather than
				// waiting for the second byte.
				ret = m_inStream.read(buf_2_bytes, 0, 2);
				if (ret == 2) {
					// only the second byte of the ack is checked against the expected code
					if (buf_2_bytes[1] == i) {
						return true;
					}
				}
				return false;
			} catch (NullPointerException e)
			{
				e.printStackTrace();
				return false;
			} catch (IOException e)
			{
				Log.e("FullScreenDataThread", "CommTask: exception -- failed to receive Ack.");
				return false;
			}
		}

        @Override
        public void run() {
            // payload length of the last file or encoded frame
            int filesize = 0;
            while (true) {
                if (!m_run_flag) {
                    synchronized (m_datathread_sync_object) {
                        try {
                            m_datathread_sync_object.wait();
                        } catch (InterruptedException interruptedexception) {
                            interruptedexception.printStackTrace();
                        }
                    }
                }

                int myIp = wifi.getConnectionInfo().getIpAddress();
                String client_ip = String.format("%d.%d.%d.%d", myIp & 0xff, (myIp >> 8) & 0xff, (myIp >> 16) & 0xff, (myIp >> 24) & 0xff);
                String pin = "" + pin_value;
                String ssid = connecting_ssid;
                String roomName = mRvaRoomName;
                String version = m_bsp_version;
                Log.i("FullScreenDataThread", "$$$$$$$$$$$$$$rva_wifi_ip:" + rva_wifi_ip);
                Log.i("FullScreenDataThread", "$$$$$$$$$$$$$$client_ip:" + client_ip);
                Log.i("FullScreenDataThread", "$$$$$$$$$$$$$$ssid:" + ssid);
                Log.i("FullScreenDataThread", "$$$$$$$$$$$$$$pin: <hidden>");

                // the AES key derivation depends on the receiver model and its version
                if (isNovoTouch() || isNovoTouch_NT1001() || isSupportFeatureList())
                {
                    if (double_rva_version >= 3) {
                        m_aes_obj.createAesKeyWithParameter32Bytes(pin, roomName, version);
                    } else {
                        m_aes_obj.createAesKeyWithParameter(rva_wifi_ip, ssid, pin);
                    }
                }
                else if (isNovoVue() || isX300())
                {
                    m_aes_obj.createAesKeyWithParameter32Bytes(pin, roomName, version);

                }
                else if (isX100())
                {
                    m_aes_obj.createAesKeyWithParameter32Bytes(pin, roomName, version);
                }
                else if (isB100())
                {
                    m_aes_obj.createAesKeyWithParameter32Bytes(pin, roomName, version);
                }
                else if (double_rva_version >= 3.1 || (double_rva_version >= 2.6 && double_rva_version < 3.0))
                {
                    Log.i("FullScreenDataThread", "createAesKeyWithParameter 6");
                    if (m_enable_encryption_256) {
                        m_aes_obj.createAesKeyWithParameter32Bytes(pin, roomName, version);
                    } else {
                        m_aes_obj.createAesKeyWithParameter(rva_wifi_ip, ssid, pin);
                    }
                }
                else if (double_rva_version >= 1.6) {
                    Log.i("FullScreenDataThread", "encrypt with rva_wifi_ip:" + rva_wifi_ip);
                    Log.i("FullScreenDataThread", "createAesKeyWithParameter 3");
                    m_aes_obj.createAesKeyWithParameter(rva_wifi_ip, ssid, pin);

                } else {
                    Log.i("FullScreenDataThread", "encrypt with client_ip:" + client_ip);
                    Log.i("FullScreenDataThread", "createAesKeyWithParameter 4");
                    m_aes_obj.createAesKeyWithParameter(client_ip, ssid, pin);
                }

                while (true) {
                    Log.i("FullScreenDataThread", "m_run_flag:" + m_run_flag);
                    if (!m_run_flag) {
                        Log.i("FullScreenDataThread", "full screen m_dataThread.stopRun()5");
                        stopRun();
                        closeDataConnection();
                        break;
                    }

                    synchronized (m_file_sync_object) {
                        try {
                            Log.i("FullScreenDataThread", "full screen m_isMirroring " + m_isMirroring);

                            if (!m_isMirroring)
                            {
                                Log.i("FullScreenDataThread", "full screen DataThread: wait for data");
                                m_file_sync_object.wait();
                            }
                            if (!m_run_flag) {
                                closeDataConnection();
                                break;
                            }
                        } catch (InterruptedException interruptedexception) {
                            interruptedexception.printStackTrace();
                        }
                    }

                    int retry_count = 0;

                    while (true) {
                        if (!m_run_flag) {
                            break;
                        }

                        // retry connection if openDataConnection(), writeHeader or writePayload fail.
                        if (retry_count > 0 && retry_count < 3) {
                            if (!openDataConnection()) {
                                closeDataConnection();
                                retry_count++;
                                continue;
                            }
                        } else if (retry_count >= 3) {
                            Log.i("FullScreenDataThread", "full screen m_dataThread.stopRun()6");
                            stopRun();
                            closeDataConnection();
                            CommTask.this.com_connection_close();
                            break;
                        }

                        // send header and payload
                        try {
                            Log.i("FullScreenDataThread", " full screen m_isMirroring " + m_isMirroring);

                            if (m_fileBytes != null) {
                                m_buff = m_fileBytes;
                                filesize = m_fileBytes.length;
                            }
                            long payload_size = filesize;

                            m_is_ready_to_send = false;

                            Log.i("FullScreenDataThread", "m_corporation_edition:" + m_corporation_edition);
                            if (m_corporation_edition && (double_rva_version >= 1.5))
                            {
                                if (!m_isMirroring) {
                                    byte[] headerWithEncryption = getHeaderWithEncryption((byte) 1, m_seqNum, filesize);

                                    int totalLength = filesize + 10;
                                    byte[] EduVncMessage = new byte[totalLength];
                                    for (int i = 0; i < 10; i++) {
                                        EduVncMessage[i] = headerWithEncryption[i];
                                    }

                                    // the cipher text is written behind a 10-byte header
                                    m_aes_obj.encrypt(m_buff, filesize, m_time_i, m_buff_cipher, 10);
                                    for (int i = 0; i < 10; i++) {
                                        m_buff_cipher[i] = headerWithEncryption[i];
                                    }

                                    boolean success = writePayload(m_buff_cipher, totalLength);
                                    if (success == false) {
                                        Log.e("FullScreenDataThread", "full screen DataThread: writePayload() failed  retry_count=" + retry_count);
                                        closeDataConnection();
                                        m_is_ready_to_send = true;
                                        retry_count++;
                                    } else {
                                        m_is_ready_to_send = true;
                                        Log.e("FullScreenDataThread", "write successfully");
                                        break;
                                    }
                                }
                                else
                                {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        break;
                                    }
                                    System.currentTimeMillis();
                                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                                    long startTime = System.currentTimeMillis();
                                    int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                                    Log.i("FullScreenDataThread", "minBufferSize:" + bufferSize);
                                    if (isFullScreen) {
                                        File m_AacMediaFile = new File(Environment.getExternalStorageDirectory(), "test.aac");
                                        m_AacMediaFile.createNewFile();
                                        audioOutputStream = new FileOutputStream(m_AacMediaFile);

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                                            AudioFormat audioFormat = new AudioFormat.Builder()
                                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                                    .setSampleRate(SAMPLE_RATE)
                                                    .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                                                    .build();

                                            audioRecord = new AudioRecord.Builder()
                                                    .setAudioPlaybackCaptureConfig(ConnectionActivity.mAudioPlaybackCaptureConfiguration)
                                                    .setAudioFormat(audioFormat)
                                                    .setBufferSizeInBytes(bufferSize * 10)
                                                    .build();

                                            Log.i("FullScreenDataThread", "audioRecord state:" + audioRecord.getState());
                                            Log.i("FullScreenDataThread", "audioRecord source:" + audioRecord.getAudioSource());
                                            mAudioMediaCodec.start();
                                            Log.i("FullScreenDataThread", "AudioRecord audioRecord:" + String.valueOf(audioRecord));
                                            audioRecord.startRecording();
                                            byte[] m_buffer = new byte[bufferSize];
                                            if (isFullScreen && mIsPlaybackMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                                                final int minBufferSize = bufferSize;
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        MediaCodec.BufferInfo mediaCodecBufferInfo =
                                                                new MediaCodec.BufferInfo();
                                                        ByteBuffer[] inputBuffers = mAudioMediaCodec.getInputBuffers();
                                                        ByteBuffer[] outputBuffers = mAudioMediaCodec.getOutputBuffers();

                                                        while (m_isMirroring) {
                                                            try {
                                                                if (handleCodecInput(audioRecord,
                                                                        mAudioMediaCodec, inputBuffers,
                                                                        Thread.currentThread().isAlive(), minBufferSize)) {
                                                                    handleCodecOutput(mAudioMediaCodec,
                                                                            outputBuffers,
                                                                            mediaCodecBufferInfo,
                                                                            audioOutputStream,
                                                                            true);
                                                                }
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }.start();
                                            }
                                        }
                                    }

                                    while (m_isMirroring)
                                    {
                                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

                                        // stop mirroring after 4 hours
                                        if (System.currentTimeMillis() - startTime > 4 * 60 * 60 * 1000) {
                                            CommTask.this.disconnect();
                                            break;
                                        }

                                        m_time_i = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);

                                        int outputIndex = 0;
                                        try {
                                            if (LoginActivity.isChromebook) {
                                                outputIndex = m_mediaCodec.dequeueOutputBuffer(info, 900000);

                                            } else {
                                                outputIndex = m_mediaCodec.dequeueOutputBuffer(info, 0);
                                            }
                                        } catch (IllegalStateException e)
                                        {
                                            Log.e("FullScreenDataThread", "2 dequeueOutputBuffer IllegalStateException:" + e.getMessage());
                                            outputIndex = 0;
                                        }

                                        if (outputIndex < 0)
                                        {
                                            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {

                                                mFailCountOfOutputBufferIndex++;
                                                if (LoginActivity.isChromebook && System.currentTimeMillis() - startTime < 7000) {
                                                    sendCmdToConnectionMgr(56, getMyUserID());
                                                }
                                            }

                                        }
                                        else
                                        {
                                            mFailCountOfOutputBufferIndex = 0;
                                            ByteBuffer encodedData = m_mediaCodec.getOutputBuffer(outputIndex);
                                            if (info.size != 0) {

                                                encodedData.position(info.offset);
                                                encodedData.limit(info.offset + info.size);
                                                VideoChunk chunk = new VideoChunk(encodedData, info.flags, info.presentationTimeUs);
                                                byte[] data = chunk.getData();
                                                filesize = data.length;

                                                byte[] header2 = getHeaderForMirroringWithEncryption((byte) 1, m_seqNum, filesize, true);
                                                byte[] bufferCiperData = new byte[filesize];
                                                m_aes_obj.encrypt(data, filesize, m_time_i, bufferCiperData, 0);

                                                int totalLength = filesize + 9;
                                                byte[] EduVncMessage = new byte[totalLength];
                                                for (int i = 0; i < 9; i++) {
                                                    EduVncMessage[i] = header2[i];
                                                }

                                                for (int i = 0; i < bufferCiperData.length; i++) {
                                                    EduVncMessage[i + 9] = bufferCiperData[i];
                                                }

                                                boolean success = writePayload(EduVncMessage, totalLength);

                                                if (!success) {
                                                    break;
                                                }
                                            }
                                            m_mediaCodec.releaseOutputBuffer(outputIndex, false);
                                        }
                                    }

                                    break;
                                }
                            }
                            else
                            {
                                Log.i("FullScreenDataThread", "edu m_isMirroring:" + m_isMirroring);
                                if (m_isMirroring) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    {
                                        System.currentTimeMillis();
                                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                                        long startTime = System.currentTimeMillis();
                                        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                                        Log.i("FullScreenDataThread", "minBufferSize:" + bufferSize);
                                        if (isFullScreen) {
                                            File m_AacMediaFile = new File(Environment.getExternalStorageDirectory(), "test.aac");
                                            m_AacMediaFile.createNewFile();
                                            audioOutputStream = new FileOutputStream(m_AacMediaFile);

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                                                AudioFormat audioFormat = new AudioFormat.Builder()
                                                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                                        .setSampleRate(SAMPLE_RATE)
                                                        .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                                                        .build();

                                                audioRecord = new AudioRecord.Builder()
                                                        .setAudioPlaybackCaptureConfig(ConnectionActivity.mAudioPlaybackCaptureConfiguration)
                                                        .setAudioFormat(audioFormat)
                                                        .setBufferSizeInBytes(bufferSize * 10)
                                                        .build();

                                                Log.i("FullScreenDataThread", "audioRecord state:" + audioRecord.getState());
                                                Log.i("FullScreenDataThread", "audioRecord source:" + audioRecord.getAudioSource());
                                                mAudioMediaCodec.start();
                                                Log.i("FullScreenDataThread", "AudioRecord audioRecord:" + String.valueOf(audioRecord));
                                                audioRecord.startRecording();
                                                byte[] m_buffer = new byte[bufferSize];
                                                if (isFullScreen && mIsPlaybackMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                                                    final int minBufferSize = bufferSize;
                                                    new Thread() {
                                                        @Override
                                                        public void run() {

                                                            MediaCodec.BufferInfo mediaCodecBufferInfo =
                                                                    new MediaCodec.BufferInfo();
                                                            ByteBuffer[] inputBuffers = null;
                                                            ByteBuffer[] outputBuffers = null;
                                                            try {
                                                                inputBuffers = mAudioMediaCodec.getInputBuffers();
                                                                outputBuffers = mAudioMediaCodec.getOutputBuffers();
                                                            } catch (IllegalStateException e) {
                                                                Log.e("FullScreenDataThread", "mAudioMediaCodec.getInputBuffers IllegalStateException:" + e.getMessage());
                                                                return;
                                                            }

                                                            while (m_isMirroring) {
                                                                try {
                                                                    if (handleCodecInput(audioRecord,
                                                                            mAudioMediaCodec, inputBuffers,
                                                                            Thread.currentThread().isAlive(), minBufferSize)) {
                                                                        handleCodecOutput(mAudioMediaCodec,
                                                                                outputBuffers,
                                                                                mediaCodecBufferInfo,
                                                                                audioOutputStream,
                                                                                false);
                                                                    }
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    }.start();
                                                }
                                            }
                                        }

                                        while (m_isMirroring)
                                        {
                                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

                                            // stop mirroring after 4 hours
                                            if (System.currentTimeMillis() - startTime > 4 * 60 * 60 * 1000) {
                                                CommTask.this.disconnect();
                                                break;
                                            }

                                            m_time_i = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);

                                            int outputIndex = 0;
                                            try {
                                                if (LoginActivity.isChromebook) {
                                                    outputIndex = m_mediaCodec.dequeueOutputBuffer(info, 900000);

                                                } else {
                                                    outputIndex = m_mediaCodec.dequeueOutputBuffer(info, 0);
                                                }
                                            } catch (IllegalStateException e)
                                            {
                                                Log.e("FullScreenDataThread", "3 dequeueOutputBuffer IllegalStateException:" + e.getMessage());
                                                outputIndex = 0;
                                            }

                                            if (outputIndex < 0)
                                            {
                                                if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {

                                                    mFailCountOfOutputBufferIndex++;

                                                    if (LoginActivity.isChromebook && System.currentTimeMillis() - startTime < 7000) {
                                                        sendCmdToConnectionMgr(56, getMyUserID());
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                ByteBuffer encodedData = m_mediaCodec.getOutputBuffer(outputIndex);
                                                if (info.size != 0) {

                                                    encodedData.position(info.offset);
                                                    encodedData.limit(info.offset + info.size);
                                                    VideoChunk chunk = new VideoChunk(encodedData, info.flags, info.presentationTimeUs);
                                                    final byte[] data = chunk.getData();
                                                    filesize = data.length;

                                                    byte[] header;
                                                    if (isNovoCast() && double_rva_version < 4.3) {
                                                        header = getHeaderForMirroringOnCast(filesize);
                                                    } else {
                                                        header = getHeaderForMirroring((byte) 1, m_seqNum, filesize, true);
                                                    }

                                                    boolean success = false;
                                                    if (isNovoCast() && double_rva_version < 4.3) {
                                                        int totalLength = filesize + 8;
                                                        byte[] All_data = new byte[totalLength];
                                                        for (int i = 0; i < 8; i++) {
                                                            All_data[i] = header[i];
                                                        }
                                                        for (int j = 0; j < data.length; j++) {
                                                            All_data[j + 8] = data[j];
                                                        }
                                                        success = writePayload(All_data, totalLength);
                                                    } else {
                                                        int totalLength = filesize + 9;
                                                        byte[] All_data = new byte[totalLength];
                                                        for (int i = 0; i < 9; i++) {
                                                            All_data[i] = header[i];
                                                        }
                                                        for (int j = 0; j < data.length; j++) {
                                                            All_data[j + 9] = data[j];
                                                        }
                                                        success = writePayload(All_data, totalLength);
                                                    }

                                                    Log.i("FullScreenDataThread", "");
                                                    if (!success) {
                                                        break;
                                                    }
                                                }

                                                m_mediaCodec.releaseOutputBuffer(outputIndex, false);
                                            }
                                        }
                                        Log.e("FullScreenDataThread", "#######################leave while of mirroring");
                                    }
                                    break;
                                }

                                if (writeHeader((byte) 1, m_seqNum, payload_size) == false) {
                                    Log.e("FullScreenDataThread", "edu DataThread: writeHeader() failed  retry_count=" + retry_count);
                                    closeDataConnection();
                                    retry_count++;
                                } else {
                                    // send payload
                                    boolean success = writePayload(m_buff, filesize);
                                    if (success == false) {
                                        Log.e("FullScreenDataThread", "edu DataThread: writePayload() failed  retry_count=" + retry_count);
                                        closeDataConnection();
                                        m_is_ready_to_send = true;
                                        retry_count++;
                                    } else {
                                        Log.e("FullScreenDataThread", "write successfully");
                                        m_is_ready_to_send = true;
                                        Log.e("FullScreenDataThread", "endtime:" + System.currentTimeMillis());

                                        // read ACK
                                        if (readAck(m_seqNum) == true) { // completed

                                            m_seqNum++;
                                            if (m_seqNum > 126)
                                                m_seqNum = 1;

                                            break;
                                        } else { // re-try
                                            closeDataConnection();
                                            m_is_ready_to_send = true;
                                            retry_count++;
                                        }
                                    }
                                }
                            }

                        } catch (Exception exception) {

                            Log.e("FullScreenDataThread", "full DataThread: handler(): " + exception.getMessage());
                            Log.i("FullScreenDataThread", "full DataThread.stopRun()7");
                            m_is_ready_to_send = true;
                            stopRun();
                            closeDataConnection();
                            break;
                        }
                    }
                }
            }
        }


        private void handleCodecOutput(MediaCodec codec, ByteBuffer[] encoderOutputBuffers, MediaCodec.BufferInfo bufferInfo, OutputStream outputStream, boolean encrypt) throws IOException {
            int outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            // Drains every ready output buffer without blocking (timeout 0) and returns once the
            // codec reports none left. Format-change codes just loop again.
            while (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (outputBufIndex >= 0) {
                    ByteBuffer outBuffer = encoderOutputBuffers[outputBufIndex];
                    // Restricts the buffer to the valid bytes, so remaining() equals
                    // bufferInfo.size.
                    outBuffer.position(bufferInfo.offset);
                    outBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    // Codec-config buffers and empty buffers are not sent, but they are still
                    // released below.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != MediaCodec.BUFFER_FLAG_CODEC_CONFIG && bufferInfo.size != 0) {
                        // prepend an ADTS header to the raw AAC frame
                        byte[] adtsHeader = CommTask.this.createAdtsHeader(bufferInfo.size - bufferInfo.offset);
                        byte[] outData = new byte[outBuffer.remaining()];
                        outBuffer.get(outData);
                        // Packet layout is the ADTS header followed by the raw frame bytes.
                        byte[] packet = new byte[(adtsHeader.length + outData.length)];
                        System.arraycopy(adtsHeader, 0, packet, 0, adtsHeader.length);
                        System.arraycopy(outData, 0, packet, adtsHeader.length, outData.length);
                        int length = packet.length;
                        if (encrypt) {
                            // The current time in milliseconds, reduced modulo Integer.MAX_VALUE
                            // so it fits a non-negative int. It is passed to encrypt() with the
                            // packet.
                            m_time_audio = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
                            byte[] header = getHeaderForAudioMirroringWithEncryption((byte) 1, m_seqNum, length, false);
                            byte[] encData = new byte[length];
                            m_aes_obj.encrypt(packet, length, m_time_audio, encData, 0);
                            // The encrypted frame keeps the packet's length, so the sent size is
                            // the packet plus a 9-byte header.
                            length += 9;
                            byte[] sendPacket = new byte[length];
                            System.arraycopy(header, 0, sendPacket, 0, header.length);
                            System.arraycopy(encData, 0, sendPacket, header.length, encData.length);

                            writePayload(sendPacket, length);

                        } else {
                            m_time_audio = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
                            byte[] header;
                            // NovoCast receivers below version 4.3 use the 8-byte cast header. All
                            // others get the 9-byte header.
                            if (CommTask.this.isNovoCast() && double_rva_version < 4.3) {
                                header = getHeaderForAudioMirroringOnCast(length);
                            } else
                                header = getHeaderForAudioMirroring((byte) 1, m_seqNum, length, false);
                            if (CommTask.this.isNovoCast() && double_rva_version < 4.3) {
                                length += 8;
                                byte[] sendPacket = new byte[length];
                                System.arraycopy(header, 0, sendPacket, 0, header.length);
                                System.arraycopy(packet, 0, sendPacket, header.length, packet.length);
                                writePayload(sendPacket, length);
                            } else {
                                length += 9;
                                byte[] sendPacket = new byte[length];
                                System.arraycopy(header, 0, sendPacket, 0, header.length);
                                System.arraycopy(packet, 0, sendPacket, header.length, packet.length);
                                writePayload(sendPacket, length);
                            }
                        }
                        try {
                            // Pauses 1 ms after each sent frame. An interrupt is only logged, and
                            // draining continues.
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                    // Every dequeued index must go back to the codec, sent or skipped, or its
                    // output buffers run out.
                    outBuffer.clear();
                    codec.releaseOutputBuffer(outputBufIndex, false);
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The old buffer array is invalid after this code, so indexes must be looked
                    // up in the new one.
                    encoderOutputBuffers = codec.getOutputBuffers();
                }
                outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 0);

            }

        }


        public boolean isDataConnected() {
            return isDataConnected;
        }


        public void startMirroring(MediaCodec m_mediaCodec, MediaCodec mAudioMediaCodec, VirtualDisplay m_virtualDisplay) {

            Log.i("FullScreenDataThread", "full screen startMirroring");
            this.m_mediaCodec = m_mediaCodec;
            this.mAudioMediaCodec = mAudioMediaCodec;
            this.m_virtualDisplay = m_virtualDisplay;
            m_isMirroring = true;

            mIsProjecting = true;
            CommTask.this.m_full_screen_dataThread.startRun(CommTask.this.m_com_serverIP);
            if (CommTask.this.m_full_screen_dataThread != null) {
                CommTask.this.m_full_screen_dataThread.openDataConnection();
            }
            // Wakes one thread waiting on m_file_sync_object once the data connection has been
            // opened.
            synchronized (m_file_sync_object) {
                m_file_sync_object.notify();
            }

        }

        /**
         * Needs startMirroring() to have set the audio codec first.
         */
        public void stopAudioMediaCodec() {mAudioMediaCodec.stop();}


        public boolean responseDataConnectionOk() {
            return true;
        }



    }

}
