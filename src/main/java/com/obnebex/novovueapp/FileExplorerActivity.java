package com.obnebex.novovueapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obnebex.novovueapp.adapter.DownloadListAdapter;
import com.obnebex.novovueapp.adapter.DriveFolderAdapter;
import com.obnebex.novovueapp.adapter.FileSelectionAdapter;
import com.obnebex.novovueapp.adapter.MainAdapter;
import com.obnebex.novovueapp.adapter.RootAdapter;
import com.obnebex.novovueapp.adapter.UrlAdapter;
import com.obnebex.novovueapp.annotation.DrawingOnPhone;
import com.obnebex.novovueapp.annotation.TouchImageViewPhone;
import com.obnebex.novovueapp.dialog.AirNoteDialog;
import com.obnebex.novovueapp.dialog.BrowseReceivedUrlDialog;
import com.obnebex.novovueapp.dialog.NovoDialog;
import com.obnebex.novovueapp.dialog.RemoteControlDialog;
import com.obnebex.novovueapp.dialog.UserlistDialog;
import com.obnebex.novovueapp.dialog.VotingDialog;
import com.obnebex.novovueapp.fileexplorerfragment.FragmentDocuments;
import com.obnebex.novovueapp.fileexplorerfragment.FragmentPdf;
import com.obnebex.novovueapp.fileexplorerfragment.FragmentSinglePhoto;
import com.obnebex.novovueapp.network.AppSystemServiceClient;
import com.obnebex.novovueapp.network.ClientRecord;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.network.Common;
import com.obnebex.novovueapp.network.UploadData;
import com.obnebex.novovueapp.util.DownloadRecord;
import com.obnebex.novovueapp.util.DriveObject;
import com.obnebex.novovueapp.util.DropboxObject;
import com.obnebex.novovueapp.util.OneDriveObject;
import com.obnebex.novovueapp.util.SortObj;
import com.obnebex.novovueapp.util.ToDoDB;
import com.obnebex.novovueapp.util.UrlDB;
import com.obnebex.novovueapp.util.XmlParser;

import clouddrive.CloudDrive;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;

/**
 * The session screen, shown after connecting or after "skip". It holds the main page tiles and
 * hosts the session dialogs (user list, received URLs, downloads), which are all built with this
 * activity as their Context. Its handler takes the CommTask messages while it is in front.
 * Result to LoginActivity (request code 2): RESULT_OK with reconnect_ip and reconnect_room_name
 * when the connection is lost for good, so that LoginActivity reconnects; any other result shows
 * the login screen.
 */
public class FileExplorerActivity extends Activity {
    private static final String LOG_TAG = "FileExplorerActivity";

    /**
     * Group-shared downloads land here. Callers append a file name directly, so it ends with the
     * separator.
     */
    public static String group_share_folder = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "NovoVueApp" + File.separator + "GroupShare" + File.separator;
    public static String m_internal_storage_path = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * 0 gesture (pan and zoom), 1 annotation.
     */
    public static int gestureMode = 0;
    /**
     * Written by CommTask on CM_VIEWER_STARTED.
     */
    public static long m_viewer_started_time = 0;

    public CommTask m_commTask;
    public LinearLayout m_linearLayout_folder;
    /**
     * 1 grid, 2 list.
     */
    public int m_show_type = 1;
    /**
     * UserlistDialog clears it for 3 s after a moderator release.
     */
    public boolean canReceiveModeratorBroadcastRequest = true;
    public boolean m_can_change_project_state = true;

    private String m_username = "";
    private boolean m_is_from_skip = false;
    private boolean m_is_from_login = false;
    private String m_group_name = "";

    private GridView m_gridview_main;
    private MainAdapter m_main_adapter;
    private ArrayList<String> m_main_items = new ArrayList<String>();
    private TextView m_text_title;
    private TextView m_text_folder_title;
    private TextView m_text_pin;
    private TextView m_text_browser_title;
    private ImageView m_img_dropdown_icon;
    private ImageView m_img_downloading_icon;
    private View m_img_back_main_page;
    private View m_layout_toolbar;
    private View m_layout_web_navigation;
    private ImageView m_img_qrcode;
    private View m_layout_drawer;
    private WebView m_webview;
    private boolean m_drawer_enabled = true;
    private boolean m_is_open_single_file = false;

    private UserlistDialog m_userlist_dialog;
    private VotingDialog m_voting_dialog;
    private AirNoteDialog m_airnote_dialog;
    private RemoteControlDialog m_remote_control_dialog;
    private boolean m_is_in_front = false;
    private BrowseReceivedUrlDialog m_received_url_dialog;
    private UrlAdapter m_url_adapter;
    private Dialog m_download_list_dialog;
    private DownloadListAdapter m_download_list_adapter;
    private final ArrayList<DownloadRecord> m_download_records = new ArrayList<DownloadRecord>();
    private boolean m_is_downloading = false;
    private String m_received_file_path;

    private NovoDialog m_network_fail_dialog;
    private NovoDialog m_waiting_response_dialog;
    private NovoDialog m_screen_lock_dialog;
    private boolean m_is_finishing_session = false;

    public static void dimBehind(PopupWindow popupWindow) {
        LoginActivity.dimBehind(popupWindow);
    }

    public static boolean isTablet(Context context) {
        return LoginActivity.isTablet(context);
    }

    /**
     * Draws a laid-out view into a bitmap of the view's own size.
     */
    public static Bitmap loadBitmapFromView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_file_explorer);

        m_commTask = CommTask.getInstance();
        m_commTask.setHandler(mHandler);
        // The download callbacks of AppSystemServiceClient come back to this activity.
        AppSystemServiceClient.getInstance().setActivity(this);

        Intent intent = getIntent();
        m_username = intent.getStringExtra("username");
        m_is_from_skip = intent.getBooleanExtra("isFromSkip", false);
        m_is_from_login = intent.getBooleanExtra("isFromLogin", false);
        m_group_name = intent.getStringExtra("group_name");
        Log.i(LOG_TAG, "onCreate username:" + m_username + " isFromSkip:" + m_is_from_skip
                + " isFromLogin:" + m_is_from_login + " group_name:" + m_group_name);
        if (m_group_name != null && m_group_name.length() > 0) {
            m_commTask.setGroupName(m_group_name);
        }

        new File(group_share_folder).mkdirs();

        initViews();
        initFileViews();
        initMainPage();
        showPin();
        m_download_list_adapter = new DownloadListAdapter(this, m_download_records);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_UPDATE_SCREEN);
        registerReceiver(m_receiver, filter);

        // The results LoginActivity passed on from ConnectionActivity.
        if (intent.getBooleanExtra("need_show_wrong_password_dialog", false)) {
            showInfoDialog(getString(R.string.wrong_moderator_password));
        }
        if (intent.getBooleanExtra("need_show_host_exist_dialog", false)) {
            showInfoDialog(getString(R.string.moderator_already_exists));
        }
        if (intent.getBooleanExtra("need_show_password_check_unavailable_dialog", false)) {
            showInfoDialog(getString(R.string.password_check_unavailable));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // LoginActivity sets its own handler in its onResume, so this one is set again here.
        m_commTask.setHandler(mHandler);
        m_is_in_front = true;
        stopService(new Intent(this, AirNoteNotificationService.class));
        stopService(new Intent(this, VotingNotificationService.class));
        updateMainPage();
        if (m_need_mirroring_permission) {
            stopService(new Intent(this, AppService.class));
            requestMirroringPermission();
        }
    }

    @Override
    protected void onPause() {
        m_is_in_front = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(m_sync_rva_runnable);
        try {
            unregisterReceiver(m_receiver);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "unregisterReceiver IllegalArgumentException");
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (m_layout_drawer.getVisibility() == View.VISIBLE) {
            m_layout_drawer.setVisibility(View.GONE);
            return;
        }
        if (m_is_open_single_file && getFragmentManager().getBackStackEntryCount() > 0) {
            closeViewer();
            return;
        }
        if (isDocumentsShowing()) {
            if (!backInDocuments()) {
                showMainPage();
            }
            return;
        }
        if (m_webview.getVisibility() == View.VISIBLE) {
            if (m_webview.canGoBack()) {
                m_webview.goBack();
            } else {
                showMainPage();
            }
            return;
        }
        leaveSession();
    }

    public static final String BROADCAST_UPDATE_SCREEN = "com.obnebex.novovueapp.update_screen";

    /**
     * CaptureScreenService's update_screen, sent when mirroring starts with three or more
     * presenters.
     */
    private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(LOG_TAG, "receiver action:" + action);
            if (BROADCAST_UPDATE_SCREEN.equals(action)) {
                updateUserListDialog();
            }
        }
    };

    private void initViews() {
        m_layout_toolbar = findViewById(R.id.layout_toolbar);
        m_text_title = (TextView) findViewById(R.id.text_title);
        m_text_pin = (TextView) findViewById(R.id.text_pin);
        m_linearLayout_folder = (LinearLayout) findViewById(R.id.linearlayout_folder);
        m_text_folder_title = (TextView) findViewById(R.id.text_folder_title);
        m_img_dropdown_icon = (ImageView) findViewById(R.id.img_dropdown_icon);
        m_text_browser_title = (TextView) findViewById(R.id.text_browser_title);
        m_layout_web_navigation = findViewById(R.id.layout_web_navigation);
        m_img_qrcode = (ImageView) findViewById(R.id.img_qrcode);
        m_layout_drawer = findViewById(R.id.layout_drawer);
        m_webview = (WebView) findViewById(R.id.webview);
        m_webview.setWebViewClient(new WebViewClient());
        m_gridview_main = (GridView) findViewById(R.id.gridview_main);

        m_img_back_main_page = findViewById(R.id.img_back_main_page);
        m_img_back_main_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainPage();
            }
        });

        m_img_downloading_icon = (ImageView) findViewById(R.id.img_downloading_icon);
        m_img_downloading_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDownloadListDialog();
            }
        });

        findViewById(R.id.img_received_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReceivedUrlDialog();
            }
        });

        // A remote-control request: the receiver's answer comes back as 1066, 1067 or 1068.
        findViewById(R.id.text_remote_control).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_commTask.setIsRemoteControlConnection(true);
                m_commTask.sendCmdToConnectionMgr(Common.CMD.MODERATOR_VIEWER_REQUEST, m_commTask.getMyUserID());
            }
        });

        // Plays the page shown on the receiver, or stops it there; the receiver answers with 75.
        findViewById(R.id.text_play_youtube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean playing = m_commTask.isPlayingYouTube();
                boolean sent = m_commTask.sendYoutubeURL(Common.CMD.PLAY_YOUTUBE, m_commTask.getMyUserID(),
                        playing ? Common.PLAY_CMD.EXIT : Common.PLAY_CMD.START, m_webview.getUrl());
                m_commTask.setPlayingYouTube(sent && !playing);
                updateYouTubeControl();
            }
        });

        findViewById(R.id.img_web_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_webview.canGoBack()) {
                    m_webview.goBack();
                }
            }
        });
    }

    /**
     * The tiles are told apart by their labels, so the labels are the resource strings
     * themselves. Without a session (skip) only the tiles that work offline are shown.
     */
    private void initMainPage() {
        m_main_items.clear();
        m_main_items.add(getString(R.string.my_files));
        if (!m_is_from_skip) {
            m_main_items.add(getString(R.string.user));
            m_main_items.add(getString(R.string.group_share));
            // This also sets AirNoteDialog.version, which the tile and its menu read.
            if (m_commTask.getIsRVASupportAirNote()) {
                m_main_items.add(getString(R.string.airnote));
            }
        }
        m_main_items.add(getString(R.string.voting));
        m_main_items.add(getString(R.string.youtube));

        m_main_adapter = new MainAdapter(this, m_main_items, getScreenWidth(), m_gridview_main);
        m_gridview_main.setAdapter(m_main_adapter);

        if (m_is_from_skip) {
            m_text_title.setText(m_username);
        } else {
            m_text_title.setText(m_commTask.getRvaRoomName());
        }
        showMainPage();
    }

    private void updateMainPage() {
        if (m_main_adapter != null) {
            m_main_adapter.notifyDataSetChanged();
        }
        // The receiver's feature list names remote_controller.
        findViewById(R.id.text_remote_control).setVisibility(
                m_commTask.getSupportRemoteControl() ? View.VISIBLE : View.GONE);
    }

    private void showMainPage() {
        closeFilePages();
        m_webview.setVisibility(View.GONE);
        m_gridview_main.setVisibility(View.VISIBLE);
        hideBrowserTitle();
        hideToolbarWebNavigation();
        hideBackMainPage();
        m_linearLayout_folder.setVisibility(View.GONE);
        m_text_title.setVisibility(View.VISIBLE);
        // The receiver's QR code (112), kept by CommTask while the app connects; none without a receiver.
        if (!m_is_from_skip && m_commTask.getQrBitmap() != null) {
            m_img_qrcode.setImageBitmap(m_commTask.getQrBitmap());
            m_img_qrcode.setVisibility(View.VISIBLE);
        }
        updateMainPage();
    }

    /**
     * The PIN, as on 68/72: those arrive while the app connects, before this handler is set; none without a receiver.
     */
    private void showPin() {
        if (!m_is_from_skip && m_commTask.getPinStatus()) {
            m_text_pin.setText(getString(R.string.pin_param, String.format("%04d", m_commTask.getPinValue())));
            m_text_pin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaving by the user: a connected client tells the receiver (REMOVE_REQUEST) and stops the
     * connection, then the login screen comes back.
     */
    private void leaveSession() {
        if (m_commTask.isConnected) {
            m_commTask.setUserDisconnect(true);
            m_commTask.sendCmdToConnectionMgr(1);
            m_commTask.stopRun();
        }
        finishToLogin();
    }

    /**
     * Back to the login screen: any result other than RESULT_OK.
     */
    private void finishToLogin() {
        if (m_is_finishing_session) {
            return;
        }
        m_is_finishing_session = true;
        NovoDialog.dismissAll();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The connection is lost for good: LoginActivity reconnects to the same receiver.
     */
    private void finishToReconnect() {
        if (m_is_finishing_session) {
            return;
        }
        m_is_finishing_session = true;
        NovoDialog.dismissAll();
        Intent data = new Intent();
        data.putExtra("reconnect_ip", m_commTask.getServerIp());
        data.putExtra("reconnect_room_name", m_commTask.getRvaRoomName());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Main-thread handler. CommTask posts to it after setHandler, and the app's own dialogs post
     * 1000, 1015 and 1016 to it.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i(LOG_TAG, "handleMessage what:" + msg.what + " arg1:" + msg.arg1 + " arg2:" + msg.arg2);
            handleMirroringMessage(msg);
            switch (msg.what) {
                case 1000: // UPDATE_USER_LIST
                case 36: // CLIENT_REMOVE, one user removed
                case 1: // REMOVE_REQUEST
                case 110: // RVA_ENTERPRISE_V2
                case 111: // RVA_EDUCATION
                    updateUserListDialog();
                    updateMainPage();
                    break;
                case 19: // MODERATOR_VIEWER_STATE_CHANGE
                case 6: // VIEWER_RELEASE
                case 1008: // SHOW_TITLEBAR_PAUSE
                case 29: // SPLIT_SCREEN_READY
                case 30: // FULL_SCREEN_READY
                case 57: // CM_VIEWER_PAUSE
                case 58: // CM_VIEWER_RESUME
                case 60: // CM_VIEWER_STARTED
                case 1060: // MSG_RESTART_MIRROR
                case 85: // WINDOW_ZOOM
                    // The capture itself belongs to the mirroring part; here the presenter
                    // views are brought up to date.
                    hideWaitingResponseDialog();
                    updateUserListDialog();
                    updateMainPage();
                    break;
                case 1002: // SHOW_ONE_PRESENTER
                    hideWaitingResponseDialog();
                    if (isUserListDialogVisible()) {
                        m_userlist_dialog.showOnePresenter();
                    }
                    break;
                case 1003: // SHOW_FOUR_PRESENTER
                    hideWaitingResponseDialog();
                    if (isUserListDialogVisible()) {
                        m_userlist_dialog.showFourPresenters();
                    }
                    break;
                case 3: // VIEWER_DENIED
                case 4: // VIEWER_APPROVED
                case 32: // REQUEST_CANCELLED
                    hideWaitingResponseDialog();
                    updateUserListDialog();
                    break;
                case 12: // MODERATOR_RELEASED
                case 125: // CM_STATUS
                    if (msg.what == 125 && msg.arg1 == 12) {
                        // Session locked: the connection is closed.
                        Toast.makeText(FileExplorerActivity.this, R.string.session_is_locked, Toast.LENGTH_LONG).show();
                        finishToLogin();
                        break;
                    }
                    if (isUserListDialogVisible()) {
                        m_userlist_dialog.updateToggleButtonBeModerator();
                    }
                    updateUserListDialog();
                    updateMainPage();
                    break;
                case 23: // MODERATOR_BROADCAST_REQUEST
                    // Ignored for 3 s after this client released the moderator.
                    if (canReceiveModeratorBroadcastRequest) {
                        if (isUserListDialogVisible()) {
                            m_userlist_dialog.updateToggleButtonBeModerator();
                        }
                        updateUserListDialog();
                    }
                    break;
                case 34: // SCREEN_LOCK_UNLOCK: 0 lock, 1 unlock; the moderator who locks is not locked out
                    if (msg.arg1 == 0 && !m_commTask.checkIfIsHost()) {
                        showScreenLock();
                    } else {
                        hideScreenLock();
                    }
                    break;
                case 35: // SESSION_LOCK_UNLOCK
                    if (isUserListDialogVisible()) {
                        m_userlist_dialog.updateLockSession(m_commTask.getIsSessionLocked());
                        m_userlist_dialog.updateUserList(m_userlist_dialog.getShowType());
                    }
                    break;
                case 68: // PIN_REQUIRED, arg1 pin
                case 72: // PIN_VALUE, arg1 pin
                    m_text_pin.setText(getString(R.string.pin_param, String.format("%04d", msg.arg1)));
                    m_text_pin.setVisibility(View.VISIBLE);
                    break;
                case 69: // PIN_NOT_REQUIRED
                    m_text_pin.setVisibility(View.GONE);
                    break;
                case 1004: // NETWORK_FAIL, CommTask is reconnecting
                    showNetworkFailDialog();
                    break;
                case 1005: // RECONNECT_SUCCESS
                    hideNetworkFailDialog();
                    updateUserListDialog();
                    showPin();
                    break;
                case 1006: // RECONNECT_FAIL
                    hideNetworkFailDialog();
                    finishToReconnect();
                    break;
                case 121: // CM_RESET_RVA, or this client removed
                case 122: // CM_RESET_DEVICE
                    Toast.makeText(FileExplorerActivity.this, R.string.you_left_the_session, Toast.LENGTH_LONG).show();
                    m_commTask.setUserDisconnect(true);
                    m_commTask.stopRun();
                    finishToLogin();
                    break;
                case 1015: // UPLOAD_XML_FAIL
                    Toast.makeText(FileExplorerActivity.this, R.string.group_upload_failed, Toast.LENGTH_SHORT).show();
                    if (isUserListDialogVisible()) {
                        m_userlist_dialog.updateGroup();
                    }
                    break;
                case 1016: // UPLOAD_XML_SUCCESS
                    Toast.makeText(FileExplorerActivity.this, R.string.group_uploaded, Toast.LENGTH_SHORT).show();
                    if (isUserListDialogVisible()) {
                        m_userlist_dialog.updateGroup();
                    }
                    break;
                case 109: // UPLOAD_GROUP_DATA, a group from the moderator
                    if (msg.obj != null && createUserList((String) msg.obj)) {
                        m_commTask.setGroupName(getGroupName((String) msg.obj));
                        if (isUserListDialogVisible()) {
                            m_userlist_dialog.setGroupName(getGroupName((String) msg.obj));
                            m_userlist_dialog.updateGroup();
                        }
                    }
                    m_commTask.set_m_isCreatingGroupList(false);
                    break;
                case 1020: // UPLOAD_SHARING_DATA_DONE
                    hideUploadingIcon();
                    if (isUserListDialogVisible()) {
                        m_userlist_dialog.hideUploadingIcon();
                    }
                    break;
                case 1023: // UPLOAD_SHARING_DATA_SERVER_BUSY
                    showInfoDialog(getString(R.string.server_busy));
                    break;
                case 107: // FILE_SHARING_DATA: 0 a file on the data port; 2, 3 busy, available
                    if (msg.arg1 == 0 && msg.obj instanceof UploadData) {
                        receiveSharedFile((UploadData) msg.obj);
                    } else if (msg.arg1 == 5) { // another user has the file this user shared
                        updateUploadingProgress();
                    }
                    break;
                case 98: // URL_SHARING, obj url, arg1 sender
                    receiveUrl((String) msg.obj, msg.arg1);
                    break;
                case 97: // ANNOTATION (AirNote), arg1 sub-command
                    routeAirNote(msg.arg1, msg.obj);
                    updateMainPage();
                    break;
                case 105: // POLLING_VOTING_V2, arg1 sub-command
                case 108: // POLLING_VOTING
                    routeVoting(msg.arg1, msg.obj);
                    break;
                case 87: // REMOTE_CONTROLER, arg1 sub-command, arg2 status
                    if (getIsRemoteControlDialogShow()) {
                        if (msg.arg1 == Common.REMOTE_CONTROLER_CMD.VOLUME_QUERY_MUTE) {
                            m_remote_control_dialog.showMute(msg.arg2 == Common.VOLUME_MUTE_STATUS.VOLUME_STATUS_MUTE);
                        } else if (msg.arg1 == Common.REMOTE_CONTROLER_CMD.SHUTDOWN_QUERY) {
                            m_remote_control_dialog.showShutdown(msg.arg2 == Common.SHUTDOWN_STATUS.SHUTDOWN);
                        }
                    }
                    break;
                case 1066: // remote control: moderator exists
                case 1068: // remote control: not supported, the connection is closed
                    m_commTask.setIsRemoteControlConnection(false);
                    showInfoDialog(getString(msg.what == 1066 ? R.string.moderator_already_exists
                            : R.string.upgrade_to_support_this_feature));
                    break;
                case 1067: // remote control: show the dialog
                    showRemoteControlDialog();
                    break;
                case 75: // PLAY_YOUTUBE, arg1 Common.PLAY_CMD: ready to show, or an error that ends playing
                    if (msg.arg1 == Common.PLAY_CMD.READY_TO_SHOW) {
                        Toast.makeText(FileExplorerActivity.this, R.string.youtube_playing, Toast.LENGTH_SHORT).show();
                    } else if (msg.arg1 == Common.PLAY_CMD.UNKNOWN_ERROR || (msg.arg1 >= 14 && msg.arg1 <= 20)) {
                        m_commTask.setPlayingYouTube(false);
                        String[] errors = getResources().getStringArray(R.array.youtube_errors); // 9, 14..20
                        Toast.makeText(FileExplorerActivity.this, getString(R.string.youtube_not_played,
                                errors[Math.max(0, msg.arg1 - 13)]), Toast.LENGTH_LONG).show();
                    }
                    updateYouTubeControl();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The receiver's screen image (4) opens the AirNote canvas, or refreshes the one that is open;
     * in the background a notification asks the user back. AirNote ended (21, CommTask has closed
     * its channel) or turned off (22) closes it.
     */
    private void routeAirNote(int subCommand, Object data) {
        if (subCommand == 4 && data instanceof byte[]) {
            if (getIsAirNoteWindowShow()) {
                m_airnote_dialog.refreshAirNoteImage((byte[]) data);
            } else {
                m_airnote_dialog = new AirNoteDialog(this, (byte[]) data);
                m_airnote_dialog.show();
                if (!m_is_in_front) {
                    Intent intent = new Intent(this, AirNoteNotificationService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
                    else startService(intent);
                }
            }
        } else if ((subCommand == 21 || subCommand == 22) && getIsAirNoteWindowShow()) {
            m_airnote_dialog.dismiss();
        }
    }

    /**
     * A remote-control connection was accepted: the dialog opens, starts sending touchpad
     * offsets, asks for the mute and power states and shows the receiver's cursor. Once it
     * closes, the connection is an ordinary one again.
     */
    private void showRemoteControlDialog() {
        if (getIsRemoteControlDialogShow()) {
            return;
        }
        m_remote_control_dialog = new RemoteControlDialog(this);
        m_remote_control_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_commTask.setIsRemoteControlConnection(false);
            }
        });
        m_remote_control_dialog.show();
        m_remote_control_dialog.startQueue();
        m_remote_control_dialog.query();
        m_remote_control_dialog.showCursor(true);
    }

    /**
     * Voting sub-commands: a question (0, 3) is kept for the voting tile and shown if the dialog
     * is open; stop (2) clears it; answers (1, 4, 11) and the correct answer (12) go to the open
     * dialog.
     */
    private void routeVoting(int subCommand, Object data) {
        switch (subCommand) {
            case 0: // VOTING_REQUEST
            case 3: // VOTING_EX_REQUEST
                if (data instanceof byte[]) {
                    VotingDialog.questionData = (byte[]) data;
                    if (getIsVotingDialogShow()) {
                        m_voting_dialog.parseJsonStudent((byte[]) data);
                    }
                    if (!m_is_in_front) { // announced by a full-screen notification that opens this screen
                        Intent intent = new Intent(this, VotingNotificationService.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
                        else startService(intent);
                    }
                }
                break;
            case 9: // VOTING_POST_QUESTION: the posted question's id, then "start" to all (voting 3.0)
            case 10: // VOTING_POST_REPLY: the posted answer's id, then "open_reply" to the moderator
                try {
                    JSONObject result = new JSONObject((String) data);
                    if (subCommand == 9) {
                        VotingDialog.questionId = result.getString("question_id");
                        AppSystemServiceClient.getInstance().notifyBroadcast(VotingDialog.questionId, 2, 0, null);
                    } else {
                        AppSystemServiceClient.getInstance().notifyUnicast(m_commTask.getHostUser(),
                                VotingDialog.questionId, 2, 3, result.getString("reply_id"));
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "routeVoting " + subCommand + " " + e.getMessage());
                }
                break;
            case 2: // VOTING_STOP
                VotingDialog.questionData = null;
                VotingDialog.clearSubmitAns();
                if (getIsVotingDialogShow()) {
                    m_voting_dialog.setMode(VotingDialog.getMode()); // shows the poll as closed
                }
                break;
            case 1: // VOTING_RESPONSE
            case 4: // VOTING_EX_RESPONSE
            case 11: // VOTING_RECEIVE_ANSWER
                if (data instanceof byte[] && getIsVotingDialogShow()) {
                    m_voting_dialog.parseJsonTeacher((byte[]) data);
                }
                break;
            case 12: // VOTING_SHOW_ANSWER
                if (data instanceof String && getIsVotingDialogShow()) {
                    m_voting_dialog.parseJsonCorrect((String) data);
                }
                break;
            default:
                break;
        }
        updateMainPage();
    }

    private void updateUserListDialog() {
        if (isUserListDialogVisible()) {
            m_userlist_dialog.updateUserList(m_userlist_dialog.getShowType());
            m_userlist_dialog.updateUserCount();
            m_userlist_dialog.updateProjectstatus();
        }
    }

    private void showInfoDialog(String text) {
        final NovoDialog novoDialog = new NovoDialog(this);
        novoDialog.setDialog(getString(R.string.information), text, getString(R.string.ok), "");
        novoDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                novoDialog.dismiss();
            }
        });
        novoDialog.show();
    }

    private void showNetworkFailDialog() {
        if (m_network_fail_dialog == null) {
            m_network_fail_dialog = new NovoDialog(this);
            m_network_fail_dialog.setDialog(getString(R.string.warning), getString(R.string.network_lost_reconnecting), "", "");
        }
        if (!m_network_fail_dialog.isShowing()) {
            m_network_fail_dialog.show();
        }
    }

    private void hideNetworkFailDialog() {
        if (m_network_fail_dialog != null && m_network_fail_dialog.isShowing()) {
            m_network_fail_dialog.dismiss();
        }
    }

    private void showScreenLock() {
        if (m_screen_lock_dialog == null) {
            m_screen_lock_dialog = new NovoDialog(this);
            m_screen_lock_dialog.setDialog("", getString(R.string.screen_locked_by_moderator), "", "");
        }
        if (!m_screen_lock_dialog.isShowing()) {
            m_screen_lock_dialog.show();
        }
    }

    private void hideScreenLock() {
        if (m_screen_lock_dialog != null && m_screen_lock_dialog.isShowing()) {
            m_screen_lock_dialog.dismiss();
        }
    }

    public int getScreenWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public int getScreenHeight() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    // ---------------------------------------------------------------- user list and session

    public void showUserListDialog() {
        if (isUserListDialogVisible()) {
            return;
        }
        m_userlist_dialog = new UserlistDialog(this);
        m_userlist_dialog.show();
        m_userlist_dialog.updateUserList(UserlistDialog.ALL);
        if (m_is_uploading) {
            m_userlist_dialog.showUploadingIcon();
        }
    }

    public boolean isUserListDialogVisible() {
        return m_userlist_dialog != null && m_userlist_dialog.isShowing();
    }

    /**
     * Whether the session has a moderator (host) at all; checkIfIsHost tells whether it is this
     * client.
     */
    public boolean checkIfExistHost() {
        return m_commTask.getHostRecord() != null;
    }

    /**
     * A presenter can be withdrawn by the moderator, by itself, or by anyone when there is no
     * moderator.
     */
    public boolean canWithdraw(ClientRecord record) {
        if (record == null || !CommTask.isPresenterState(record.device_state)) {
            return false;
        }
        if (!checkIfExistHost()) {
            return true;
        }
        return m_commTask.checkIfIsHost() || record.device_id == m_commTask.getMyUserID();
    }

    /**
     * Starts (VIEWER_REQUEST, full screen) or stops (VIEWER_RELEASE) that user's projection.
     */
    public void clickToggleProjection(boolean isPresenter, ClientRecord record) {
        Log.i(LOG_TAG, "clickToggleProjection isPresenter:" + isPresenter + " id:" + record.device_id);
        if (isPresenter) {
            m_commTask.sendCmdToConnectionMgr(Common.CMD.VIEWER_RELEASE, record.device_id, 0);
        } else {
            m_commTask.sendCmdToConnectionMgr(Common.CMD.VIEWER_REQUEST, record.device_id, 0);
            showWaitingResponseDialog(record.device_id, false);
        }
    }

    /**
     * Per-user dialog: its name and device, and what this client may do with it: project it,
     * withdraw its projection, or remove it from the session (moderator only).
     */
    public void showControlUserDialog(final ClientRecord record) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_control_user, null);
        final NovoDialog dialog = new NovoDialog(this);
        dialog.setDialog(getUserName(record), getDeviceType(record.device_type), view, getString(R.string.cancel), "");
        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        boolean isPresenter = CommTask.isPresenterState(record.device_state);
        boolean canControl = !checkIfExistHost() || m_commTask.checkIfIsHost();
        TextView text_project = (TextView) view.findViewById(R.id.text_project);
        TextView text_withdraw = (TextView) view.findViewById(R.id.text_withdraw);
        TextView text_remove = (TextView) view.findViewById(R.id.text_remove);
        text_project.setVisibility(canControl && !isPresenter && record.isOnLine ? View.VISIBLE : View.GONE);
        text_withdraw.setVisibility(canWithdraw(record) ? View.VISIBLE : View.GONE);
        text_remove.setVisibility(m_commTask.checkIfIsHost() && record.device_id != m_commTask.getMyUserID()
                && record.isOnLine ? View.VISIBLE : View.GONE);

        text_project.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                clickToggleProjection(false, record);
            }
        });
        text_withdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                clickToggleProjection(true, record);
            }
        });
        text_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                m_commTask.sendCmdToConnectionMgr(Common.CMD.CLIENT_REMOVE, record.device_id, 0);
            }
        });
        dialog.show();
    }

    private String getUserName(ClientRecord record) {
        if (record.user_name != null && record.user_name.length() > 0) {
            return record.user_name;
        }
        return record.device_name;
    }

    /**
     * "Waiting for a response" after a projection request; the answer (approved, denied,
     * cancelled or the new presenter layout) closes it.
     */
    public void showWaitingResponseDialog(int userId, boolean isSplitScreen) {
        hideWaitingResponseDialog();
        m_waiting_response_dialog = new NovoDialog(this);
        m_waiting_response_dialog.setDialog("", getString(R.string.waiting_for_response, m_commTask.getNameByID(userId)),
                getString(R.string.cancel), "");
        m_waiting_response_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWaitingResponseDialog();
            }
        });
        m_waiting_response_dialog.show();
    }

    private void hideWaitingResponseDialog() {
        if (m_waiting_response_dialog != null && m_waiting_response_dialog.isShowing()) {
            m_waiting_response_dialog.dismiss();
        }
        m_waiting_response_dialog = null;
    }

    /**
     * Confirmation before locking the session (SESSION_LOCK_UNLOCK, 0 = lock; unlocking sends 2).
     */
    public void showLockSessionDialog() {
        final NovoDialog novoDialog = new NovoDialog(this);
        novoDialog.setDialog(getString(R.string.lock_session), getString(R.string.lock_session_confirm),
                getString(R.string.ok), getString(R.string.cancel));
        novoDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                novoDialog.dismiss();
                if (v.getId() == R.id.dialog_yes) {
                    m_commTask.sendCmdToConnectionMgr(Common.CMD.SESSION_LOCK_UNLOCK, m_commTask.getMyUserID(),
                            Common.SESSION_LOCK_UNLOCK_STATUS.REQUEST_TO_CREATE_SESSION);
                }
            }
        });
        novoDialog.show();
    }

    /**
     * The group name from the start extras, or the one CommTask holds.
     */
    public String getGroupName() {
        if (m_group_name != null && m_group_name.length() > 0) {
            return m_group_name;
        }
        return m_commTask.getGroupName();
    }

    /**
     * The class name of a group file written by UserlistDialog.saveUserList; null when the text is
     * not such a file.
     */
    public String getGroupName(String groupXml) {
        XmlParser parser = new XmlParser();
        try {
            parser.parse(groupXml);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getGroupName " + e.getMessage());
            return null;
        }
        return parser.className;
    }

    /**
     * Makes the group of the XML the session's group list: the teacher first, then the students,
     * all offline (device_id -1) until CommTask matches them with the users who are in. False when
     * the XML holds no student, so there is nothing to upload.
     */
    public boolean createUserList(String groupXml) {
        XmlParser parser = new XmlParser();
        try {
            parser.parse(groupXml);
        } catch (Exception e) {
            Log.e(LOG_TAG, "createUserList " + e.getMessage());
            return false;
        }
        if (parser.teacher == null || parser.students.isEmpty()) {
            return false;
        }
        ArrayList<ClientRecord> records = new ArrayList<ClientRecord>();
        records.add(createGroupRecord(parser.teacher));
        for (XmlParser.User student : parser.students) {
            records.add(createGroupRecord(student));
        }
        m_commTask.group_record = records;
        return true;
    }

    private ClientRecord createGroupRecord(XmlParser.User user) {
        ClientRecord record = new ClientRecord();
        record.device_id = -1;
        record.user_name = user.name;
        record.device_name = user.device;
        record.isOnLine = false;
        return record;
    }

    public void saveSortTypeOfUserlist(int type) {
        SharedPreferences.Editor editor = getSharedPreferences(LoginActivity.NOVOVUE_APP, Context.MODE_PRIVATE).edit();
        editor.putInt(LoginActivity.SHAREPREFERENCE_SORT_TYPE_OF_USERLIST, type);
        editor.apply();
    }

    /**
     * Label for a Common.OS_DEV_TYPE code. Student variants are the base code plus 50.
     */
    public String getDeviceType(int deviceType) {
        int type = deviceType > Common.OS_DEV_TYPE.STUDENT ? deviceType - Common.OS_DEV_TYPE.STUDENT : deviceType;
        switch (type) {
            case Common.OS_DEV_TYPE.OS_WINDOWS_PC:
            case Common.OS_DEV_TYPE.OS_WINDOWS_PC_LITE:
            case Common.OS_DEV_TYPE.OS_CHROME_APP_ON_WIN:
                return "Windows PC";
            case Common.OS_DEV_TYPE.OS_MAC_PC:
            case Common.OS_DEV_TYPE.OS_MAC_PC_LITE:
            case Common.OS_DEV_TYPE.OS_CHROME_APP_ON_MAC:
                return "Mac";
            case Common.OS_DEV_TYPE.OS_LINUX_PC:
            case Common.OS_DEV_TYPE.OS_LINUX_PC_LITE:
                return "Linux PC";
            case Common.OS_DEV_TYPE.OS_UNIX_PC:
            case Common.OS_DEV_TYPE.OS_UNIX_PC_LITE:
                return "Unix PC";
            case Common.OS_DEV_TYPE.OS_ANDROID_TABLET:
            case Common.OS_DEV_TYPE.OS_ANDROID_TABLET_LITE:
                return "Android tablet";
            case Common.OS_DEV_TYPE.OS_ANDROID_PHONE:
            case Common.OS_DEV_TYPE.OS_ANDROID_PHONE_LITE:
                return "Android phone";
            case Common.OS_DEV_TYPE.OS_IOS_IPAD:
            case Common.OS_DEV_TYPE.OS_IOS_IPAD_LITE:
                return "iPad";
            case Common.OS_DEV_TYPE.OS_IOS_PHONE:
            case Common.OS_DEV_TYPE.OS_IOS_PHONE_LITE:
                return "iPhone";
            case Common.OS_DEV_TYPE.OS_CHROME_PC:
                return "Chromebook";
            case Common.OS_DEV_TYPE.OS_AIRPLAY:
            case Common.OS_DEV_TYPE.OS_OLD_AIRPLAY:
                return "AirPlay";
            case Common.OS_DEV_TYPE.OS_GOOGLE_CAST:
                return "Google Cast";
            case Common.OS_DEV_TYPE.OS_HDMI_IN:
                return "HDMI-in";
            case Common.OS_DEV_TYPE.OS_MIRACAST:
                return "Miracast";
            case Common.OS_DEV_TYPE.OS_ANDROID_RVA:
            case Common.OS_DEV_TYPE.OS_ANDROID_NTLIVESCREEN:
            case Common.OS_DEV_TYPE.OS_ANDROID_NTLIVERECEIVER:
                return "Receiver";
            default:
                return "";
        }
    }

    /**
     * True, with a message, while a file upload or download is running.
     */
    public boolean checkIfFileTransfering(int kind) {
        boolean transfering = m_commTask.get_bUploading() || m_commTask.get_bDownloading();
        if (transfering) {
            Toast.makeText(this, R.string.file_transfer_in_progress, Toast.LENGTH_SHORT).show();
        }
        return transfering;
    }

    // ---------------------------------------------------------------- dialogs of other parts

    /**
     * Play shows while this client does not present: it asks to present, full screen when nobody
     * else does, otherwise in the next split-screen place. Pause shows while it presents: it
     * releases the projection.
     */
    public void clickProjectPlayPauseConnect() {
        Log.i(LOG_TAG, "clickProjectPlayPauseConnect m_can_change_project_state:" + m_can_change_project_state);
        if (!m_can_change_project_state) {
            return;
        }
        if (m_commTask.isPresenter()) {
            m_commTask.sendCmdToConnectionMgr(Common.CMD.VIEWER_RELEASE, m_commTask.getMyUserID(), 0);
        } else {
            int presenterCount = m_commTask.getPresenterCount();
            m_commTask.sendCmdToConnectionMgr(Common.CMD.VIEWER_REQUEST, m_commTask.getMyUserID(),
                    presenterCount == 0 ? 0 : Math.min(presenterCount + 1, 4));
        }
    }

    /**
     * Asks to present this client full screen.
     */
    public void clickProjectFull() {
        Log.i(LOG_TAG, "clickProjectFull m_can_change_project_state:" + m_can_change_project_state);
        if (!m_can_change_project_state) {
            return;
        }
        m_commTask.sendCmdToConnectionMgr(Common.CMD.VIEWER_REQUEST, m_commTask.getMyUserID(), 0);
    }

    /**
     * "Send screen": the showing dialog goes to the receiver as a still image, on the data thread
     * that runs.
     */
    public void sendScreen() {
        Log.i(LOG_TAG, "sendScreen");
        byte[] image = compressScreen();
        if (image == null) {
            return;
        }
        // The full-screen data thread runs instead of the data thread on the older receivers.
        if (!m_commTask.m_dataThread.setFileForDisplay(image)) {
            Log.i(LOG_TAG, "sendScreen full screen:" + m_commTask.m_full_screen_dataThread.setFileForDisplay(image));
        }
    }

    /**
     * Saves the showing dialog as an image, as AirNote saves its canvas, and adds it to the
     * gallery.
     */
    public void saveScreenshot(boolean b) {
        Log.i(LOG_TAG, "saveScreenshot");
        Bitmap screen = getShowingScreen();
        if (screen == null) {
            return;
        }
        String date = new java.text.SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", java.util.Locale.getDefault())
                .format(new java.util.Date());
        File imageFile = new File(group_share_folder, date + ".png");
        imageFile.getParentFile().mkdirs();
        try {
            com.obnebex.novovueapp.util.Utils.writeBitmap(imageFile, screen);
        } catch (Exception e) {
            Log.e(LOG_TAG, "saveScreenshot " + e.getMessage());
            return;
        }
        showSaveSuccessDialog(imageFile.getAbsolutePath());
        galleryAddPic(this, imageFile.getAbsolutePath());
    }

    /**
     * The showing dialog (AirNote, voting, received URLs or the user list), else this screen.
     */
    private Bitmap getShowingScreen() {
        try {
            if (getIsAirNoteWindowShow()) {
                return m_airnote_dialog.getScreenshot();
            }
            if (getIsVotingDialogShow()) {
                return m_voting_dialog.getScreenshot();
            }
            if (m_received_url_dialog != null && m_received_url_dialog.isShowing()) {
                return m_received_url_dialog.getScreenshot();
            }
            if (isUserListDialogVisible()) {
                return loadBitmapFromView(m_userlist_dialog.getRootLayout());
            }
            return loadBitmapFromView(getWindow().getDecorView().getRootView());
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "getShowingScreen " + e.getMessage());
            return null;
        }
    }

    private byte[] compressScreen() {
        Bitmap screen = getShowingScreen();
        if (screen == null) {
            return null;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        screen.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /**
     * SCREENSHOT_REQUEST (27): CommTask has answered SCREENSHOT_RESPONSE and opened the data
     * connection; the image follows on it, [BE length] + JPEG, the way the receiver's side reads
     * it (CommTask on 28).
     */
    private void answerScreenshotRequest() {
        final byte[] image = compressScreen();
        if (image == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                byte[] data = java.nio.ByteBuffer.allocate(4 + image.length).putInt(image.length).put(image).array();
                Log.i(LOG_TAG, "answerScreenshotRequest sent:" + m_commTask.sendScreenShot(data, m_commTask.getMyUserID(), image.length));
            }
        }.start();
    }

    // ---------------------------------------------------------------- mirroring

    private static final int REQUEST_MEDIA_PROJECTION = 1003;
    private boolean m_need_mirroring_permission = false;
    private boolean m_is_waiting_mirroring_permission = false;

    /**
     * The receiver decides when this client streams: 1008 (before every new layout), 6 (released)
     * and 57 (paused) stop the capture; 60 (viewer started), 58 (resumed) and 29/30 (split or
     * full screen ready) start it, and 1060 (a new presenter count) starts it anew.
     */
    private void handleMirroringMessage(Message msg) {
        switch (msg.what) {
            case 1008: // SHOW_TITLEBAR_PAUSE
            case 6: // VIEWER_RELEASE
            case 57: // CM_VIEWER_PAUSE
                stopMirroring();
                break;
            case 1060: // MSG_RESTART_MIRROR
                stopMirroring();
                startMirroring();
                break;
            case 60: // CM_VIEWER_STARTED
            case 58: // CM_VIEWER_RESUME
            case 29: // SPLIT_SCREEN_READY
            case 30: // FULL_SCREEN_READY
                if (ConnectionActivity.m_encoderAsyncTask == null) {
                    startMirroring();
                }
                break;
            case 27: // SCREENSHOT_REQUEST
                answerScreenshotRequest();
                break;
            default:
                break;
        }
    }

    /**
     * Screen capture needs the user's grant each time. In front it is asked at once; in the
     * background AppService's notification asks for it, and it is asked when this screen comes
     * back.
     */
    private void startMirroring() {
        if (!m_commTask.isPresenter() || !m_commTask.isSupportMirror() || m_is_waiting_mirroring_permission) {
            return;
        }
        if (m_is_in_front) {
            requestMirroringPermission();
        } else {
            m_need_mirroring_permission = true;
            // From the background only a foreground service may be started (Android 8 and later).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, AppService.class));
            } else {
                startService(new Intent(this, AppService.class));
            }
        }
    }

    private void requestMirroringPermission() {
        m_need_mirroring_permission = false;
        m_is_waiting_mirroring_permission = true;
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
    }

    /**
     * The grant starts CaptureScreenService in the layout the receiver set; without it this client
     * stops presenting.
     */
    private void onMirroringPermissionResult(int resultCode, Intent data) {
        m_is_waiting_mirroring_permission = false;
        if (resultCode != RESULT_OK || data == null) {
            m_commTask.sendCmdToConnectionMgr(Common.CMD.VIEWER_RELEASE, m_commTask.getMyUserID(), 0);
            return;
        }
        if (!m_commTask.isPresenter()) {
            return;
        }
        Intent intent = new Intent(this, CaptureScreenService.class);
        intent.putExtra("code", resultCode);
        intent.putExtra("data", data);
        intent.putExtra("isFullscreen", m_commTask.isFullScreen);
        startService(intent);
    }

    private void stopMirroring() {
        if (m_need_mirroring_permission) {
            m_need_mirroring_permission = false;
            stopService(new Intent(this, AppService.class));
        }
        if (ConnectionActivity.m_encoderAsyncTask != null) {
            ConnectionActivity.m_encoderAsyncTask.stop();
            ConnectionActivity.m_encoderAsyncTask = null;
            stopService(new Intent(this, CaptureScreenService.class));
        }
    }

    public void showVotingDialog() {
        m_voting_dialog = new VotingDialog(this);
        m_voting_dialog.show();
    }

    /**
     * VotingDialog starts its pickers (1000, 1001, 1002) through this activity; a Dialog gets no
     * result of its own, so they are passed on to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            onMirroringPermissionResult(resultCode, data);
        }
        if (requestCode >= 1000 && requestCode <= 1002 && m_voting_dialog != null) {
            m_voting_dialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Confirmation after an image was saved (an annotated copy, or the AirNote canvas).
     */
    public void showSaveSuccessDialog(String path) {
        String text = (path != null) ? getString(R.string.is_saved, path) : getString(R.string.saved);
        showInfoDialog(text);
        // The photo viewer takes no further save until the last one is reported.
        if (m_open_viewer instanceof FragmentSinglePhoto) {
            ((FragmentSinglePhoto) m_open_viewer).setIsSaving(false);
        }
    }

    /**
     * Asks the media scanner to add the saved image, so that it shows in the gallery.
     */
    public void galleryAddPic(Context context, String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(mediaScanIntent);
    }

    public boolean getIsAirNoteWindowShow() {
        return m_airnote_dialog != null && m_airnote_dialog.isShowing();
    }

    public boolean getIsPlayingVideoStreaming() {
        return false;
    }

    public boolean getIsVotingDialogShow() {
        return m_voting_dialog != null && m_voting_dialog.isShowing();
    }

    public boolean getIsRemoteControlDialogShow() {
        return m_remote_control_dialog != null && m_remote_control_dialog.isShowing();
    }

    // ---------------------------------------------------------------- received files

    /**
     * A new batch offered by another user (AppSystemServiceClient, on its own thread).
     */
    public void notifyDownloadList(final ArrayList<DownloadRecord> list) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_download_records.addAll(list);
                m_is_downloading = true;
                m_download_list_adapter.notifyDataSetChanged();
                updateMainPage();
            }
        });
    }

    /**
     * State change of one record (downloading, open, failed, cancelled), matched by file_id.
     */
    public void notifyUpdateDownloading(final DownloadRecord record) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean found = false;
                for (int i = 0; i < m_download_records.size(); i++) {
                    if (m_download_records.get(i).file_id.equals(record.file_id)) {
                        m_download_records.set(i, record);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    m_download_records.add(record);
                }
                m_download_list_adapter.notifyDataSetChanged();
                updateMainPage();
            }
        });
    }

    public void notifyDownloadFinish(final String path, final int senderId) {
        Log.i(LOG_TAG, "notifyDownloadFinish path:" + path + " senderId:" + senderId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateMainPage();
            }
        });
    }

    public void notifyDownloadAllFilesFinish() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Finished unless another download waits or runs (a retried one).
                for (DownloadRecord r : m_download_records) {
                    if (r.state.equals(getString(R.string.waiting))
                            || r.state.equals(getString(R.string.downloading))) {
                        return;
                    }
                }
                m_is_downloading = false;
                updateMainPage();
            }
        });
    }

    public void showDownloadingIcon() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_is_downloading = true;
                m_img_downloading_icon.setVisibility(View.VISIBLE);
                if (isUserListDialogVisible()) {
                    m_userlist_dialog.showDownloadingIcon();
                }
                updateMainPage();
            }
        });
    }

    public void hideDownloadingIcon() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_img_downloading_icon.setVisibility(View.GONE);
                if (isUserListDialogVisible()) {
                    m_userlist_dialog.hideDownloadingIcon();
                }
            }
        });
    }

    /**
     * A file another user shared, sent on the data port as [name length][name][file] (receivers
     * without the download service). It is written to the group-share folder and listed as ready.
     */
    private void receiveSharedFile(UploadData upload) {
        byte[] data = (byte[]) upload.data;
        int nameLength = data[0] & 0xFF;
        String name = new File(new String(data, 1, nameLength, java.nio.charset.StandardCharsets.UTF_8)).getName();
        try (FileOutputStream output = new FileOutputStream(group_share_folder + name)) {
            output.write(data, 1 + nameLength, data.length - 1 - nameLength);
        } catch (IOException e) {
            Log.e(LOG_TAG, "receiveSharedFile " + e.getMessage());
            return;
        }
        DownloadRecord record = new DownloadRecord();
        record.file_id = name;
        record.file_name = name;
        record.sender_id = upload.userID;
        record.state = getString(R.string.open);
        m_download_records.add(record);
        m_download_list_adapter.notifyDataSetChanged();
        updateMainPage();
    }

    public boolean isDownloadingListEmpty() {
        return m_download_records.isEmpty();
    }

    public boolean isDownloading() {
        return m_is_downloading;
    }

    public void showDownloadListDialog() {
        if (m_download_list_dialog == null) {
            m_download_list_dialog = new Dialog(this, R.style.full_screen_dialog);
            m_download_list_dialog.setContentView(R.layout.dialog_download_list);
            ListView listview = (ListView) m_download_list_dialog.findViewById(R.id.listview_download);
            listview.setAdapter(m_download_list_adapter);
            m_download_list_dialog.findViewById(R.id.text_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideDownloadListDialog();
                }
            });
        }
        m_download_list_adapter.notifyDataSetChanged();
        m_download_list_dialog.show();
    }

    public void hideDownloadListDialog() {
        if (m_download_list_dialog != null && m_download_list_dialog.isShowing()) {
            m_download_list_dialog.dismiss();
        }
    }

    public void retryDownload(final DownloadRecord record) {
        new Thread() {
            @Override
            public void run() {
                if (AppSystemServiceClient.getInstance().downloadFile(record.password, record.file_id,
                        record.file_name, record.sender_id)) {
                    notifyDownloadAllFilesFinish();
                }
            }
        }.start();
    }

    /**
     * Stops that download if it runs and drops it from the list.
     */
    public void removeDownloadingItem(String fileId) {
        AppSystemServiceClient.getInstance().removeDownloadingItem(fileId);
        m_download_list_adapter.removeItem(fileId);
        if (m_download_records.isEmpty()) {
            m_is_downloading = false;
        }
        updateMainPage();
    }

    public void setReceivedFilePath(String path) {
        m_received_file_path = path;
    }

    /**
     * Opens the file chosen while the user list was showing; the list closes first.
     */
    public void openReceiveFile() {
        if (isUserListDialogVisible()) {
            m_userlist_dialog.dismiss();
        }
        if (m_received_file_path != null) {
            openFile(m_received_file_path);
            m_received_file_path = null;
        }
    }

    /**
     * A received file opens in the app's own viewer (PDF, photo, video), anything else in the app
     * that views its type.
     */
    public void openFile(String path) {
        if (path.toLowerCase().endsWith(".pdf") || isImage(path) || isVideo(path)) {
            FragmentDocuments.newInstance().openFile(new File(path), this, false);
        } else {
            openLocalFile(path);
        }
    }

    /**
     * Hands the file to another app that views its type.
     */
    public void openLocalFile(String path) {
        File file = new File(path);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file),
                    (mime != null) ? mime : "*/*");
            startActivity(intent);
        } catch (Exception e) {
            Log.e(LOG_TAG, "openLocalFile " + e.getMessage());
            Toast.makeText(this, R.string.no_app_to_open_file, Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------------------------------------------------------- received URLs

    /**
     * A URL another user shared (command 98): kept in UrlDB with the sender's name, and the list
     * refreshed if it is open.
     */
    private void receiveUrl(String url, int senderId) {
        if (url == null || url.length() == 0) {
            return;
        }
        new UrlDB(this).insert(url, m_commTask.getNameByID(senderId));
        Toast.makeText(this, getString(R.string.url_received, url), Toast.LENGTH_SHORT).show();
        if (m_received_url_dialog != null && m_received_url_dialog.isShowing()) {
            updateUrlList();
        }
    }

    public void showReceivedUrlDialog() {
        m_received_url_dialog = new BrowseReceivedUrlDialog(this);
        m_received_url_dialog.show();
        // The adapter is only taken once the dialog's views exist, that is after show().
        updateUrlList();
    }

    public void updateUrlList() {
        m_url_adapter = new UrlAdapter(this, new UrlDB(this).queryAll());
        if (m_received_url_dialog != null) {
            m_received_url_dialog.updateAdapter(m_url_adapter);
        }
    }

    public void setUrlAdapterType(int type) {
        if (m_url_adapter != null) {
            m_url_adapter.setType(type);
            m_url_adapter.notifyDataSetChanged();
        }
    }

    public void deleteUrl(int id) {
        new UrlDB(this).delete(id);
    }

    public void showConfirmClearAllWebpage() {
        final NovoDialog novoDialog = new NovoDialog(this);
        novoDialog.setDialog(getString(R.string.warning), getString(R.string.clear_all_webpages),
                getString(R.string.ok), getString(R.string.cancel));
        novoDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                novoDialog.dismiss();
                if (v.getId() == R.id.dialog_yes) {
                    new UrlDB(FileExplorerActivity.this).deleteAll();
                    updateUrlList();
                }
            }
        });
        novoDialog.show();
    }

    /**
     * Asks, then shares the URL with the session (URL_SHARING).
     */
    public void showConfirmUrl(final String url) {
        final NovoDialog novoDialog = new NovoDialog(this);
        novoDialog.setDialog(getString(R.string.share_url), url, getString(R.string.ok), getString(R.string.cancel));
        novoDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                novoDialog.dismiss();
                if (v.getId() == R.id.dialog_yes) {
                    m_commTask.sendShareUrl(url.getBytes());
                }
            }
        });
        novoDialog.show();
    }

    /**
     * Keeps the URL in the favourites (ToDoDB), once.
     */
    public void addBookmark(String url) {
        ToDoDB toDoDB = new ToDoDB(this);
        if (toDoDB.queryUrl(url) == 0) {
            toDoDB.insert(url, url, null);
        }
        Toast.makeText(this, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a received URL in the activity's web page.
     */
    public void openReceivedUrlFromReceivedList(String url) {
        if (m_received_url_dialog != null && m_received_url_dialog.isShowing()) {
            m_received_url_dialog.dismiss();
        }
        openWebPage(url);
    }

    private void openWebPage(String url) {
        m_gridview_main.setVisibility(View.GONE);
        m_webview.setVisibility(View.VISIBLE);
        m_webview.loadUrl(url);
        m_text_title.setVisibility(View.GONE);
        m_text_browser_title.setText(url);
        m_text_browser_title.setVisibility(View.VISIBLE);
        m_layout_web_navigation.setVisibility(View.VISIBLE);
        showBackMainPage();
    }

    public boolean getYouTubeRemind() {
        return getSharedPreferences(LoginActivity.NOVOVUE_APP, Context.MODE_PRIVATE)
                .getBoolean(LoginActivity.SHAREPREFERENCE_IS_NEVER_REMIND_YOUTUBE_DIALOG, false);
    }

    /**
     * Told once: shared YouTube pages play on the receiver.
     */
    public void showYouTubeRemindDialog() {
        final NovoDialog novoDialog = new NovoDialog(this);
        novoDialog.setDialog(getString(R.string.information), getString(R.string.youtube_remind), getString(R.string.ok), "");
        novoDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                novoDialog.dismiss();
                getSharedPreferences(LoginActivity.NOVOVUE_APP, Context.MODE_PRIVATE).edit()
                        .putBoolean(LoginActivity.SHAREPREFERENCE_IS_NEVER_REMIND_YOUTUBE_DIALOG, true).apply();
            }
        });
        novoDialog.show();
    }

    public void openYouTubeWebPage() {
        openWebPage(YOUTUBE_URL);
    }

    private static final String YOUTUBE_URL = "https://m.youtube.com";

    private void updateYouTubeControl() {
        ((TextView) findViewById(R.id.text_play_youtube)).setText(
                m_commTask.isPlayingYouTube() ? R.string.youtube_stop : R.string.youtube_play);
    }

    // ---------------------------------------------------------------- toolbar

    public void showBackMainPage() {
        m_img_back_main_page.setVisibility(View.VISIBLE);
    }

    public void hideBackMainPage() {
        m_img_back_main_page.setVisibility(View.GONE);
    }

    public void hideBrowserTitle() {
        m_text_browser_title.setVisibility(View.GONE);
    }

    public void hideToolbarWebNavigation() {
        m_layout_web_navigation.setVisibility(View.GONE);
    }

    public void hideQrCode() {
        m_img_qrcode.setVisibility(View.GONE);
    }

    public void showToolBar() {
        m_layout_toolbar.setVisibility(View.VISIBLE);
    }

    public void hideToolBar() {
        m_layout_toolbar.setVisibility(View.GONE);
    }

    /**
     * The folder title (with its dropdown) replaces the room name while a file page is shown.
     */
    public void showTitleFolder() {
        m_text_title.setVisibility(View.GONE);
        m_linearLayout_folder.setVisibility(View.VISIBLE);
        m_img_dropdown_icon.setVisibility(View.VISIBLE);
    }

    /**
     * A folder is shown by its last path segment; any other title (e.g. "All documents") as it is.
     */
    public void updateTitleFolder(String title, boolean isDirectory) {
        m_text_folder_title.setText(isDirectory ? new File(title).getName() : title);
        m_img_dropdown_icon.setVisibility(View.VISIBLE);
    }

    public boolean isImgDropdownIconVisible() {
        return m_linearLayout_folder.getVisibility() == View.VISIBLE
                && m_img_dropdown_icon.getVisibility() == View.VISIBLE;
    }

    /**
     * Title of an opened file (type 1 image, 2 video, 3 PDF): its name, with no folder dropdown.
     */
    public void updateToolbarWhenOpenVideoOrPhoto(String fileName, int type) {
        Log.i(LOG_TAG, "updateToolbarWhenOpenVideoOrPhoto type:" + type);
        m_text_title.setVisibility(View.GONE);
        m_linearLayout_folder.setVisibility(View.VISIBLE);
        m_text_folder_title.setText(fileName);
        m_img_dropdown_icon.setVisibility(View.GONE);
    }

    public void updatePhotoTitle(String fileName) {
        m_text_folder_title.setText(fileName);
    }

    /**
     * A single-file viewer is on top: back closes it first.
     */
    public void setIsOpenSingleFile(boolean isOpenSingleFile) {
        m_is_open_single_file = isOpenSingleFile;
    }

    public void setFullScreen(boolean isFullScreen) {
        if (m_open_viewer instanceof FragmentSinglePhoto) {
            getPreferences().edit().putBoolean(LoginActivity.SHAREPREFERENCE_IS_PICTURE_IN_FULL_SCREEN, isFullScreen).apply();
        }
        if (isFullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void hideKeyboardFromFragment(Fragment fragment) {
        View view = fragment.getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The drawer's control (storage roots and drives) in the title bar; the drawer opens from it.
     */
    public void showDrawer() {
        if (m_drawer_enabled) {
            m_img_drawer.setVisibility(View.VISIBLE);
        }
    }

    public void enableDrawer() {
        m_drawer_enabled = true;
        if (isDocumentsShowing() && !m_is_open_single_file) {
            m_img_drawer.setVisibility(View.VISIBLE);
        }
    }

    public void disableDrawer() {
        m_drawer_enabled = false;
        m_img_drawer.setVisibility(View.GONE);
        m_layout_drawer.setVisibility(View.GONE);
    }

    // ---------------------------------------------------------------- files: documents, PDF and photos

    /**
     * The annotation layer and the snapshot view of the open PDF or photo. The viewer fragments
     * set and clear them; the activity only holds them.
     */
    public DrawingOnPhone drawing;
    public TouchImageViewPhone view_image;

    private static final String FRAGMENT_DOCUMENTS = "FragmentDocuments";
    private static final int RECENT_FILES_MAX = 20;
    /** While a viewer is open, the shown page or photo is checked this often for the receiver. */
    private static final int SYNC_RVA_INTERVAL = 1000;

    private boolean m_is_select_file_mode = false;
    private ArrayList<File> m_file_sharing_list = new ArrayList<File>();
    private boolean m_open_file_from_group_share = false;
    private boolean m_need_refresh = false;
    private PopupWindow m_folder_window;
    private PopupWindow m_sort_window;
    /** The viewer on top (the PDF or the photo fragment), null when none is open. */
    private FragmentPdf m_open_viewer;
    /** What was last shown on the receiver: the file and its page. */
    private String m_last_displayed;
    private NovoDialog m_uploading_progress_dialog;
    private String m_uploading_name = "";
    private int m_uploading_received_count = 0;
    private int m_uploading_file_count = 0;
    private boolean m_is_uploading = false;

    private SharedPreferences getPreferences() {
        return getSharedPreferences(LoginActivity.NOVOVUE_APP, Context.MODE_PRIVATE);
    }

    /**
     * The file-page controls of the title bar (select, search, sort, grid or list) and the drawer.
     */
    private void initFileViews() {
        SharedPreferences preferences = getPreferences();
        m_show_type = preferences.getInt(LoginActivity.SHAREPREFERENCE_SHOW_TYPE, 1);
        m_layout_document_tools = findViewById(R.id.layout_document_tools);
        m_text_select = (TextView) findViewById(R.id.text_select);
        m_text_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_is_select_file_mode) {
                    showShareFileDialog(null, true);
                } else {
                    m_is_select_file_mode = true;
                    m_file_sharing_list = new ArrayList<File>();
                    setFileSelected(0);
                }
            }
        });
        findViewById(R.id.text_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentDocuments.newInstance().showSearchField();
            }
        });
        findViewById(R.id.text_sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortWindow(v);
            }
        });
        m_text_show_type = (TextView) findViewById(R.id.text_show_type);
        m_text_show_type.setText(m_show_type == 1 ? R.string.doc_show_list : R.string.doc_show_grid);
        m_text_show_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchShowType();
            }
        });
        m_img_uploading_icon = findViewById(R.id.img_uploading_icon);
        m_img_uploading_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUploadingProgressDialog();
            }
        });
        m_img_drawer = findViewById(R.id.img_drawer);
        m_img_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_layout_drawer.getVisibility() == View.VISIBLE) {
                    m_layout_drawer.setVisibility(View.GONE);
                } else {
                    showRootList();
                    m_layout_drawer.setVisibility(View.VISIBLE);
                }
            }
        });
        m_listview_drawer = (ListView) findViewById(R.id.listview_drawer);
        m_listview_drawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickDrawerItem(position);
            }
        });
    }

    private View m_layout_document_tools;
    private TextView m_text_select;
    private TextView m_text_show_type;
    private View m_img_uploading_icon;
    private View m_img_drawer;
    private ListView m_listview_drawer;

    private boolean isDocumentsShowing() {
        FragmentDocuments fragment = FragmentDocuments.newInstance();
        return fragment.isAdded() && fragment.getView() != null;
    }

    /**
     * The documents page (My files), in place of the main tiles.
     */
    public void clickMyFiles() {
        Log.i(LOG_TAG, "clickMyFiles");
        m_gridview_main.setVisibility(View.GONE);
        m_webview.setVisibility(View.GONE);
        FragmentDocuments fragment = FragmentDocuments.newInstance();
        if (!fragment.isAdded()) {
            getFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, FRAGMENT_DOCUMENTS).commitNow();
        }
        m_layout_document_tools.setVisibility(View.VISIBLE);
    }

    /**
     * The documents page on its group-share tab.
     */
    public void clickGroupShare() {
        Log.i(LOG_TAG, "clickGroupShare");
        clickMyFiles();
        FragmentDocuments.newInstance().clickGroupShare();
    }

    /**
     * Leaves the file pages: the viewer and the documents page are removed.
     */
    private void closeFilePages() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentDocuments fragment = FragmentDocuments.newInstance();
        if (fragment.isAdded()) {
            getFragmentManager().beginTransaction().remove(fragment).commitNow();
        }
        m_open_viewer = null;
        m_is_open_single_file = false;
        m_is_select_file_mode = false;
        m_layout_document_tools.setVisibility(View.GONE);
        m_img_drawer.setVisibility(View.GONE);
        m_layout_drawer.setVisibility(View.GONE);
        if (m_folder_window != null) {
            m_folder_window.dismiss();
        }
    }

    /**
     * Back while a viewer is on top closes it and returns to the page it was opened from; the
     * opened file is then no longer reopened with the documents page.
     */
    private void closeViewer() {
        getFragmentManager().popBackStackImmediate();
        m_open_viewer = null;
        m_is_open_single_file = false;
        setFullScreen(false);
        showToolBar();
        saveDocumentsPath("");
        if (isDocumentsShowing()) {
            FragmentDocuments fragment = FragmentDocuments.newInstance();
            showTitleFolder();
            fragment.updateTitleFolder();
            fragment.showSubTitle();
            showDrawer();
            showBackMainPage();
            m_layout_document_tools.setVisibility(View.VISIBLE);
            if (m_need_refresh) {
                m_need_refresh = false;
                fragment.updateDocumentList();
            }
            if (m_open_file_from_group_share) {
                fragment.clickGroupShare();
            }
        } else {
            showMainPage();
        }
    }

    private void showViewer(FragmentPdf fragment) {
        m_gridview_main.setVisibility(View.GONE);
        m_webview.setVisibility(View.GONE);
        m_layout_document_tools.setVisibility(View.GONE);
        m_layout_drawer.setVisibility(View.GONE);
        if (fragment.isAdded()) {
            // The viewers are single instances: one still on top is closed before it opens again.
            getFragmentManager().popBackStackImmediate();
        }
        getFragmentManager().beginTransaction().add(R.id.fragment_container, fragment)
                .addToBackStack(null).commit();
        getFragmentManager().executePendingTransactions();
        m_open_viewer = fragment;
        m_last_displayed = null;
        delayToSyncRVA(300);
    }

    /**
     * Opens a PDF in FragmentPdf, which reads the path when its view is made.
     */
    public void addFragmentPdf(String path) {
        Log.i(LOG_TAG, "addFragmentPdf path:" + path);
        FragmentPdf fragment = FragmentPdf.newInstance();
        fragment.setCurrentFile(path);
        showViewer(fragment);
    }

    /**
     * Opens a photo in FragmentSinglePhoto, which pages through the photos of its folder.
     */
    public void addFragmentOpenPhoto(String path, ArrayList<String> imagesInFolder) {
        Log.i(LOG_TAG, "addFragmentOpenPhoto path:" + path + " count:" + imagesInFolder.size());
        FragmentSinglePhoto fragment = FragmentSinglePhoto.newInstance();
        fragment.setPathAndList(path, imagesInFolder);
        showViewer(fragment);
    }

    /**
     * There is no video page in the app: a video plays in the app that views its type.
     */
    public void addFragmentOpenVideo(String path) {
        openLocalFile(path);
    }

    public boolean isImage(String path) {
        String name = path.toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".bmp")
                || name.endsWith(".gif") || name.endsWith(".webp");
    }

    public boolean isVideo(String path) {
        String name = path.toLowerCase();
        return name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".mkv") || name.endsWith(".webm")
                || name.endsWith(".avi") || name.endsWith(".mov");
    }

    public void setOpenFileFromGroupShare(boolean isFromGroupShare) {
        m_open_file_from_group_share = isFromGroupShare;
    }

    /**
     * Set after an annotated copy was saved: the documents list is read again when the viewer closes.
     */
    public void setNeedRefresh(boolean needRefresh) {
        m_need_refresh = needRefresh;
    }

    // ---- persisted file-browser state

    public void saveLastFragment(String name) {
        getPreferences().edit().putString(LoginActivity.SHAREPREFERENCE_LAST_FRAGMENT, name).apply();
    }

    public String getDocumentsFolder() {
        return getPreferences().getString(LoginActivity.SHAREPREFERENCE_LAST_DOCUMENTS_FOLDER, "");
    }

    public void saveDocumentsFolder(String folder) {
        getPreferences().edit().putString(LoginActivity.SHAREPREFERENCE_LAST_DOCUMENTS_FOLDER, folder).apply();
    }

    /**
     * The last opened file or folder of the documents page, opened again when the page comes back.
     */
    public String getDocumentsPath() {
        return getPreferences().getString(LoginActivity.SHAREPREFERENCE_LAST_DOCUMENTS_PATH, "");
    }

    public void saveDocumentsPath(String path) {
        getPreferences().edit().putString(LoginActivity.SHAREPREFERENCE_LAST_DOCUMENTS_PATH, path).apply();
    }

    public void savePhotosPath(String path) {
        getPreferences().edit().putString(LoginActivity.SHAREPREFERENCE_LAST_PHOTOS_PATH, path).apply();
    }

    public void saveVideosPath(String path) {
        getPreferences().edit().putString(LoginActivity.SHAREPREFERENCE_LAST_VIDEOS_PATH, path).apply();
    }

    /**
     * Recent files, newest first, one a line, each once.
     */
    public void saveRecentFile(String path) {
        if (path == null) {
            return;
        }
        ArrayList<String> recent = new ArrayList<String>();
        recent.add(path);
        String saved = getPreferences().getString(LoginActivity.SHAREPREFERENCE_RECENT_FILES, "");
        for (String file : saved.split("\n")) {
            if (file.length() > 0 && !file.equals(path) && recent.size() < RECENT_FILES_MAX) {
                recent.add(file);
            }
        }
        getPreferences().edit().putString(LoginActivity.SHAREPREFERENCE_RECENT_FILES, TextUtils.join("\n", recent)).apply();
    }

    public boolean getShowGroupShare() {
        return getPreferences().getBoolean(LoginActivity.SHAREPREFERENCE_SHOW_GROUPSHARE, false);
    }

    public void setShowGroupShare(boolean isShowGroupShare) {
        getPreferences().edit().putBoolean(LoginActivity.SHAREPREFERENCE_SHOW_GROUPSHARE, isShowGroupShare).apply();
    }

    /**
     * 0/1 date, 2/3 name, 4/5 size, 6/7 type; even ascending, odd descending.
     */
    public int getSortType() {
        return getPreferences().getInt(LoginActivity.SHAREPREFERENCE_SORT_TYPE, 0);
    }

    private void saveSortType(int sortType) {
        getPreferences().edit().putInt(LoginActivity.SHAREPREFERENCE_SORT_TYPE, sortType).apply();
    }

    /**
     * Photos open full screen when they were last left full screen.
     */
    public boolean getPictureFullScreen() {
        return getPreferences().getBoolean(LoginActivity.SHAREPREFERENCE_IS_PICTURE_IN_FULL_SCREEN, false);
    }

    // ---- sorting

    private static final int SORT_DATE = 0, SORT_NAME = 1, SORT_SIZE = 2, SORT_TYPE = 3;

    public ArrayList<String> sortByDate(ArrayList<String> paths, boolean asc) {
        return sortFiles(paths, asc, SORT_DATE);
    }

    public ArrayList<String> sortByAlpha(boolean asc, ArrayList<String> paths) {
        return sortFiles(paths, asc, SORT_NAME);
    }

    public ArrayList<String> sortBySize(boolean asc, ArrayList<String> paths) {
        return sortFiles(paths, asc, SORT_SIZE);
    }

    public ArrayList<String> sortByType(ArrayList<String> paths, boolean asc) {
        return sortFiles(paths, asc, SORT_TYPE);
    }

    /**
     * A sorted copy; names break ties of date, size and type.
     */
    private ArrayList<String> sortFiles(ArrayList<String> paths, boolean asc, final int by) {
        ArrayList<SortObj> objs = new ArrayList<SortObj>();
        for (String path : paths) {
            File file = new File(path);
            SortObj obj = new SortObj();
            obj.path = path;
            obj.name = file.getName().toLowerCase();
            obj.size = file.length();
            obj.create_date = file.lastModified();
            objs.add(obj);
        }
        Comparator<SortObj> comparator = new Comparator<SortObj>() {
            @Override
            public int compare(SortObj a, SortObj b) {
                int result = 0;
                if (by == SORT_DATE) {
                    result = Long.compare(a.create_date, b.create_date);
                } else if (by == SORT_SIZE) {
                    result = Long.compare(a.size, b.size);
                } else if (by == SORT_TYPE) {
                    result = extension(a.name).compareTo(extension(b.name));
                }
                return result != 0 ? result : a.name.compareTo(b.name);
            }
        };
        Collections.sort(objs, asc ? comparator : Collections.reverseOrder(comparator));
        ArrayList<String> sorted = new ArrayList<String>();
        for (SortObj obj : objs) {
            sorted.add(obj.path);
        }
        return sorted;
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Sort popup: date, name, size, type. Choosing the sort in use again turns its direction.
     */
    private void showSortWindow(View anchor) {
        final String[] labels = {getString(R.string.doc_sort_date), getString(R.string.sort_by_name),
                getString(R.string.doc_sort_size), getString(R.string.doc_sort_type)};
        ListView list = new ListView(this);
        list.setBackgroundResource(R.color.session_menu_background);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                m_sort_window.dismiss();
                int sortType = getSortType();
                sortType = (sortType / 2 == position) ? (sortType ^ 1) : position * 2;
                saveSortType(sortType);
                sortDocuments(sortType);
            }
        });
        m_sort_window = new PopupWindow(list, getScreenWidth() / 2, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        m_sort_window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        m_sort_window.showAsDropDown(anchor);
    }

    private void sortDocuments(int sortType) {
        FragmentDocuments fragment = FragmentDocuments.newInstance();
        boolean asc = sortType % 2 == 0;
        switch (sortType / 2) {
            case SORT_DATE:
                fragment.sortDate(asc);
                break;
            case SORT_NAME:
                fragment.sortAlpha(asc);
                break;
            case SORT_SIZE:
                fragment.sortSize(asc);
                break;
            case SORT_TYPE:
                fragment.sortType(asc);
                break;
        }
    }

    /**
     * Grid (1) or list (2), kept for the next time.
     */
    private void switchShowType() {
        m_show_type = (m_show_type == 1) ? 2 : 1;
        getPreferences().edit().putInt(LoginActivity.SHAREPREFERENCE_SHOW_TYPE, m_show_type).apply();
        m_text_show_type.setText(m_show_type == 1 ? R.string.doc_show_list : R.string.doc_show_grid);
        FragmentDocuments fragment = FragmentDocuments.newInstance();
        if (m_show_type == 1) {
            fragment.hideList();
            fragment.showGrid();
        } else {
            fragment.hideGrid();
            fragment.showList();
        }
        fragment.updatePosition();
    }

    // ---- folder dropdown

    /**
     * The folders that hold documents, each with its number of documents, under "All documents".
     * Choosing one shows only its documents; back returns to the folder shown before.
     */
    public void showFolderListWindow(LinkedHashSet<String> folders, final ArrayList<String> documents, boolean isGroupShare) {
        final ArrayList<String> items = new ArrayList<String>();
        items.add("");
        items.addAll(folders);
        ListView list = new ListView(this);
        list.setBackgroundResource(R.color.white);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = getLayoutInflater().inflate(R.layout.folder_list_cell, parent, false);
                TextView name = (TextView) v.findViewById(R.id.text_folder);
                TextView count = (TextView) v.findViewById(R.id.text_file_count);
                String folder = items.get(position);
                int documentCount = 0;
                for (String path : documents) {
                    if (position == 0 || folder.equals(new File(path).getParent())) {
                        documentCount++;
                    }
                }
                name.setText(position == 0 ? getString(R.string.all_documents) : new File(folder).getName());
                count.setText(String.valueOf(documentCount));
                return v;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                m_folder_window.dismiss();
                FragmentDocuments fragment = FragmentDocuments.newInstance();
                fragment.pushStack();
                if (position == 0) {
                    fragment.showAll();
                    updateTitleFolder(getString(R.string.all_documents), false);
                } else {
                    fragment.filterFolder(items.get(position));
                    updateTitleFolder(items.get(position), true);
                }
                delayToSyncRVA(300);
            }
        });
        m_folder_window = new PopupWindow(list, getScreenWidth() * 2 / 3, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        m_folder_window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        m_folder_window.showAsDropDown(m_linearLayout_folder);
    }

    /**
     * Back on the documents page: the folder shown before the last choice, else the main page.
     */
    private boolean backInDocuments() {
        FragmentDocuments fragment = FragmentDocuments.newInstance();
        if (m_is_select_file_mode) {
            m_is_select_file_mode = false;
            m_text_select.setText(R.string.doc_select);
            fragment.clearSelect();
            return true;
        }
        if (fragment.getStackSize() > 0) {
            String folder = fragment.popStack();
            fragment.filterFolder(folder);
            if (folder == null || folder.length() == 0) {
                updateTitleFolder(getString(R.string.all_documents), false);
            } else {
                updateTitleFolder(folder, true);
            }
            return true;
        }
        return false;
    }

    // ---- selection and sharing

    public boolean getIsSelectFileMode() {
        return m_is_select_file_mode;
    }

    /**
     * In select mode the select control shares the chosen files and tells how many they are.
     */
    public void setFileSelected(int count) {
        m_text_select.setText(getString(R.string.doc_share_selected, count));
    }

    public void setFileSharingList(ArrayList<File> files) {
        m_file_sharing_list = new ArrayList<File>(files);
    }

    /**
     * Asks before sending the files to share to the other users. Files over 30 MB together are
     * refused, and nothing is sent without a session.
     */
    public void showShareFileDialog(String path, boolean isFromDocuments) {
        Log.i(LOG_TAG, "showShareFileDialog path:" + path + " count:" + m_file_sharing_list.size());
        final ArrayList<File> files = new ArrayList<File>(m_file_sharing_list);
        if (files.isEmpty()) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        if (total > FileSelectionAdapter.MAX_SELECTED_SIZE) {
            showFileSizeLimitation30M();
            return;
        }
        if (!m_commTask.isConnected) {
            showInfoDialog(getString(R.string.doc_share_no_session));
            return;
        }
        if (checkIfFileTransfering(0)) {
            return;
        }
        String names = files.size() == 1 ? files.get(0).getName() : getString(R.string.doc_share_files_count, files.size());
        final NovoDialog novoDialog = new NovoDialog(this);
        novoDialog.setDialog(getString(R.string.share), getString(R.string.doc_share_confirm, names),
                getString(R.string.ok), getString(R.string.cancel));
        novoDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                novoDialog.dismiss();
                if (v.getId() == R.id.dialog_yes) {
                    uploadSharingFiles(files);
                    if (m_is_select_file_mode) {
                        backInDocuments();
                    }
                }
            }
        });
        novoDialog.show();
    }

    public void showFileSizeLimitation30M() {
        showInfoDialog(getString(R.string.doc_share_limit_30m));
    }

    /**
     * Sends each file on the exchange port (FILE_SHARING_DATA, upload) off the main thread, with
     * the uploading icon up until every other user has it.
     */
    private void uploadSharingFiles(final ArrayList<File> files) {
        m_is_uploading = true;
        m_uploading_received_count = 0;
        m_uploading_file_count = files.size();
        m_uploading_name = files.size() == 1 ? files.get(0).getName() : getString(R.string.doc_share_files_count, files.size());
        showUploadingIcon();
        new Thread() {
            @Override
            public void run() {
                m_commTask.createDataConnection();
                for (File file : files) {
                    byte[] data;
                    try {
                        data = readFile(file);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "uploadSharingFiles " + e.getMessage());
                        continue;
                    }
                    m_commTask.uploadSharingDataOnDataPort(Common.CMD.FILE_SHARING_DATA, m_commTask.getMyUserID(), 0,
                            data, file.getName());
                }
            }
        }.start();
    }

    private static byte[] readFile(File file) throws IOException {
        FileInputStream input = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            while (offset < data.length) {
                int read = input.read(data, offset, data.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            return data;
        } finally {
            input.close();
        }
    }

    /**
     * Another user has the file shared last (FILE_SHARING_DATA, progress): once all have it the
     * upload is done (UPLOAD_SHARING_DATA_DONE).
     */
    private void updateUploadingProgress() {
        if (!m_is_uploading) {
            return;
        }
        m_uploading_received_count++;
        int total = m_commTask.get_total_sending_user_count();
        Log.i(LOG_TAG, "updateUploadingProgress " + m_uploading_received_count + "/" + total);
        if (m_uploading_progress_dialog != null && m_uploading_progress_dialog.isShowing()) {
            ((TextView) m_uploading_progress_dialog.findViewById(R.id.dialog_message)).setText(uploadingProgressText());
        }
        if (m_uploading_received_count >= total * m_uploading_file_count) {
            m_commTask.notifyUploadDone();
        }
    }

    private String uploadingProgressText() {
        return getString(R.string.doc_share_progress, m_uploading_name, m_uploading_received_count,
                m_commTask.get_total_sending_user_count());
    }

    /**
     * The title bar's uploading icon, and that of the session dialog showing.
     */
    private void showUploadingIcon() {
        m_img_uploading_icon.setVisibility(View.VISIBLE);
        if (isUserListDialogVisible()) {
            m_userlist_dialog.showUploadingIcon();
        }
        if (getIsAirNoteWindowShow()) {
            m_airnote_dialog.showUploadingIcon();
        }
        if (getIsRemoteControlDialogShow()) {
            m_remote_control_dialog.showUploadingIcon();
        }
    }

    private void hideUploadingIcon() {
        m_is_uploading = false;
        m_img_uploading_icon.setVisibility(View.GONE);
        if (getIsAirNoteWindowShow()) {
            m_airnote_dialog.hideUploadingIcon();
        }
        if (getIsRemoteControlDialogShow()) {
            m_remote_control_dialog.hideUploadingIcon();
        }
        if (m_uploading_progress_dialog != null && m_uploading_progress_dialog.isShowing()) {
            m_uploading_progress_dialog.dismiss();
        }
    }

    /**
     * How far the upload is: how many of the other users have the files.
     */
    public void showUploadingProgressDialog() {
        Log.i(LOG_TAG, "showUploadingProgressDialog");
        if (!m_is_uploading) {
            return;
        }
        m_uploading_progress_dialog = new NovoDialog(this);
        m_uploading_progress_dialog.setDialog(getString(R.string.uploading), uploadingProgressText(), getString(R.string.ok), "");
        m_uploading_progress_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_uploading_progress_dialog.dismiss();
            }
        });
        m_uploading_progress_dialog.show();
    }

    // ---- the shown page or photo on the receiver

    private final Runnable m_sync_rva_runnable = new Runnable() {
        @Override
        public void run() {
            syncRVA();
        }
    };

    /**
     * After the given delay, what this screen shows goes to the receiver while this user presents
     * (the still-image path of the data threads). Later calls move the delay.
     */
    public void delayToSyncRVA(int ms) {
        mHandler.removeCallbacks(m_sync_rva_runnable);
        mHandler.postDelayed(m_sync_rva_runnable, ms);
    }

    /**
     * The open PDF's page or photo, else the screen, as a JPEG on the data thread that runs.
     * While a viewer is open this repeats, so page changes follow; the same page is sent once.
     */
    private void syncRVA() {
        if (isFinishing()) {
            return;
        }
        ClientRecord myself = m_commTask.getMyselfRecord();
        if (myself == null || !CommTask.isPresenterState(myself.device_state)
                || m_commTask.m_dataThread.m_isMirroring || m_commTask.m_full_screen_dataThread.m_isMirroring) {
            // Not presenting, or the screen capture already shows it: a viewer keeps checking.
            if (m_open_viewer != null) {
                mHandler.postDelayed(m_sync_rva_runnable, SYNC_RVA_INTERVAL);
            }
            return;
        }
        String shown;
        if (m_open_viewer == null) {
            shown = "screen";
        } else if (m_open_viewer instanceof FragmentSinglePhoto) {
            shown = m_open_viewer.getCurrentFile();
        } else {
            shown = m_open_viewer.getCurrentFile() + "#" + m_open_viewer.getPageNumber();
        }
        if (m_open_viewer == null || !shown.equals(m_last_displayed)) {
            byte[] jpeg = getDisplayImage();
            if (jpeg != null && setFileForDisplay(jpeg)) {
                m_last_displayed = shown;
            }
        }
        if (m_open_viewer != null) {
            mHandler.postDelayed(m_sync_rva_runnable, SYNC_RVA_INTERVAL);
        }
    }

    private boolean setFileForDisplay(byte[] jpeg) {
        if (m_commTask.m_dataThread.setFileForDisplay(jpeg)) {
            return true;
        }
        return m_commTask.m_full_screen_dataThread.setFileForDisplay(jpeg);
    }

    private byte[] getDisplayImage() {
        Bitmap bitmap = null;
        if (m_open_viewer instanceof FragmentSinglePhoto) {
            bitmap = decodePhoto(m_open_viewer.getCurrentFile(), getScreenWidth(), getScreenHeight());
        }
        if (bitmap == null) {
            View view = (m_open_viewer != null && m_open_viewer.getView() != null)
                    ? m_open_viewer.getView() : getWindow().getDecorView();
            if (view.getWidth() <= 0 || view.getHeight() <= 0) {
                return null;
            }
            bitmap = loadBitmapFromView(view);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
        return output.toByteArray();
    }

    private static Bitmap decodePhoto(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = FragmentSinglePhoto.calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    // ---- storage roots and drives (the drawer)

    /** The drive shown in the drawer (DriveFolderAdapter type), -1 for the storage roots. */
    private int m_drive_type = -1;
    private String m_drive_folder = "";
    private ArrayList<String> m_roots = new ArrayList<String>();

    /**
     * Mounted removable volumes: the roots of the app's external directories other than the
     * primary one.
     */
    public ArrayList<String> getExternalStorage() {
        ArrayList<String> list = new ArrayList<String>();
        File[] dirs = getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            String path = dirs[i].getAbsolutePath();
            int index = path.indexOf("/Android/data");
            list.add(index > 0 ? path.substring(0, index) : path);
        }
        return list;
    }

    private void showRootList() {
        m_drive_type = -1;
        m_roots = new ArrayList<String>();
        m_roots.add(m_internal_storage_path);
        m_roots.addAll(getExternalStorage());
        m_roots.add(getString(R.string.google_drive));
        m_roots.add(getString(R.string.one_drive));
        m_roots.add(getString(R.string.dropbox));
        String selected = getDocumentsFolder();
        for (String root : m_roots) {
            if (selected.startsWith(root)) {
                selected = root;
            }
        }
        m_listview_drawer.setAdapter(new RootAdapter(this, m_roots, selected));
    }

    private void clickDrawerItem(int position) {
        if (m_drive_type < 0) {
            String root = m_roots.get(position);
            if (root.equals(getString(R.string.google_drive))) {
                showDriveFolder(DriveFolderAdapter.GOOGLE_DRIVE, "");
            } else if (root.equals(getString(R.string.one_drive))) {
                showDriveFolder(DriveFolderAdapter.ONEDRIVE, "");
            } else if (root.equals(getString(R.string.dropbox))) {
                showDriveFolder(DriveFolderAdapter.DROPBOX, "");
            } else {
                m_layout_drawer.setVisibility(View.GONE);
                FragmentDocuments fragment = FragmentDocuments.newInstance();
                fragment.pushStack();
                fragment.filterFolder(root);
                updateTitleFolder(root, true);
            }
            return;
        }
        CloudDrive.Entry entry = (CloudDrive.Entry) m_drive_entries.get(position);
        if (entry == null) {
            // ".." goes up, and from the top of the drive back to the storage roots.
            if (m_drive_folder.length() == 0) {
                showRootList();
            } else {
                int slash = m_drive_folder.lastIndexOf('/');
                showDriveFolder(m_drive_type, slash < 0 ? "" : m_drive_folder.substring(0, slash));
            }
        } else if (entry.isFolder) {
            showDriveFolder(m_drive_type, entry.id);
        }
    }

    private ArrayList<CloudDrive.Entry> m_drive_entries = new ArrayList<CloudDrive.Entry>();

    /**
     * One folder level of a drive, its folders under "..", each provider in its own objects.
     */
    private void showDriveFolder(int type, String folder) {
        m_drive_type = type;
        m_drive_folder = folder;
        m_drive_entries = new ArrayList<CloudDrive.Entry>();
        m_drive_entries.add(null);
        for (CloudDrive.Entry entry : CloudDrive.list(type, folder)) {
            if (entry.isFolder) {
                m_drive_entries.add(entry);
            }
        }
        ArrayList<Object> list = new ArrayList<Object>();
        for (CloudDrive.Entry entry : m_drive_entries) {
            String title = (entry == null) ? ".." : entry.name;
            if (type == DriveFolderAdapter.GOOGLE_DRIVE) {
                DriveObject obj = new DriveObject();
                obj.title = title;
                obj.id = (entry == null) ? null : entry.id;
                obj.bFolder = true;
                list.add(obj);
            } else if (type == DriveFolderAdapter.ONEDRIVE) {
                OneDriveObject obj = new OneDriveObject();
                obj.title = title;
                obj.id = (entry == null) ? null : entry.id;
                obj.parent_id = folder;
                obj.bFolder = true;
                list.add(obj);
            } else {
                DropboxObject obj = new DropboxObject();
                obj.title = title;
                obj.path = (entry == null) ? null : "/" + entry.id;
                obj.bFolder = true;
                list.add(obj);
            }
        }
        String selected = folder.length() == 0 ? "" : new File(folder).getName();
        m_listview_drawer.setAdapter(new DriveFolderAdapter(this, list, selected, type));
    }
}

