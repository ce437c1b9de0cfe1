package com.obnebex.novovueapp.network;
import android.os.Build;
import android.util.Log;
import com.obnebex.novovueapp.LoginActivity;

public class CommTask extends Thread {

    public static double double_rva_version;
    public String nvc_model;
    private boolean m_run_flag;
    private String connecting_ssid;

    private String m_com_serverIP;
    private String lan_ip;
    private String m_usb_ip;
    private String rva_wifi_ip;

    private String m_clientName;
    private String m_group_name;
    private boolean isVersionMatch = false;
    private boolean isMatch = false;
    private boolean isCompatible = false;
    private short m_video_update_time_short = 0;
    private String mRvaRoomName;
    private String mMeetingID;
    private int mRvaScreenWidth;
    private int mRvaScreenHeight;
    private int m_max_video_clip_number;
    private int m_download_server_https_port;

    private boolean mIsHandleRemoteControlModeratorViewerRequestArg;
    private boolean bPreviewing = false;
    private volatile boolean bUploading = false;
    public boolean m_can_mirror = false;
    private volatile boolean bUploadingToRva = false;
    protected volatile boolean bDownloading = false;
    private boolean isPinNecessary = false;

    private boolean m_support_app_system_service;
    private boolean m_support_download_service;
    private boolean m_support_mirroring_window_zoom;
    private boolean m_support_video_clip_window_zoom;
    private String m_application_type;
    private boolean m_need_mirroring_permission;
    private int m_window_status = -1;
    private boolean m_support_feature_list;
    private boolean m_support_remote_control;
    private boolean m_support_chromebook_mirroring;

    private volatile boolean mIsProjecting = false;
    public boolean isScreenLock = false;
    private boolean isSessionLocked = false;

    private int[] m_split_screen_numbers_frames = {0, 0, 0, 0};

    public ExchangeReadThread exchangeReadThread;
    public ExchangeWriteThread exchangeWriteThread;
    public SocketClient airnoteSocketClient;
    public DataThread m_dataThread;
    public FullScreenDataThread m_full_screen_dataThread;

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
}
