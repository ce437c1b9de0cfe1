package com.obnebex.novovueapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obnebex.novovueapp.adapter.DownloadListAdapter;
import com.obnebex.novovueapp.adapter.MainAdapter;
import com.obnebex.novovueapp.adapter.UrlAdapter;
import com.obnebex.novovueapp.dialog.AirNoteDialog;
import com.obnebex.novovueapp.dialog.BrowseReceivedUrlDialog;
import com.obnebex.novovueapp.dialog.NovoDialog;
import com.obnebex.novovueapp.dialog.RemoteControlDialog;
import com.obnebex.novovueapp.dialog.UserlistDialog;
import com.obnebex.novovueapp.dialog.VotingDialog;
import com.obnebex.novovueapp.network.AppSystemServiceClient;
import com.obnebex.novovueapp.network.ClientRecord;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.network.Common;
import com.obnebex.novovueapp.network.UploadData;
import com.obnebex.novovueapp.util.DownloadRecord;
import com.obnebex.novovueapp.util.ToDoDB;
import com.obnebex.novovueapp.util.UrlDB;
import com.obnebex.novovueapp.util.XmlParser;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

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
    private View m_img_qrcode;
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
        initMainPage();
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
        try {
            unregisterReceiver(m_receiver);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "unregisterReceiver IllegalArgumentException");
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (m_is_open_single_file && getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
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
        m_img_qrcode = findViewById(R.id.img_qrcode);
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
    }

    private void showMainPage() {
        m_webview.setVisibility(View.GONE);
        m_gridview_main.setVisibility(View.VISIBLE);
        hideBrowserTitle();
        hideToolbarWebNavigation();
        hideBackMainPage();
        m_linearLayout_folder.setVisibility(View.GONE);
        m_text_title.setVisibility(View.VISIBLE);
        updateMainPage();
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
                case 34: // SCREEN_LOCK_UNLOCK: 0 lock, 1 unlock
                    if (msg.arg1 == 0) {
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
                    showInfoDialog(getString(R.string.moderator_already_exists));
                    break;
                case 1067: // remote control: show the dialog
                    showRemoteControlDialog();
                    break;
                case 1068: // remote control: not supported, the connection is closed
                    showInfoDialog(getString(R.string.upgrade_to_support_this_feature));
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
     * offsets, asks for the mute and power states and shows the receiver's cursor.
     */
    private void showRemoteControlDialog() {
        if (getIsRemoteControlDialogShow()) {
            return;
        }
        m_remote_control_dialog = new RemoteControlDialog(this);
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
     * Confirmation before locking the session (SESSION_LOCK_UNLOCK, 1 = lock; unlocking sends 2).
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
                    m_commTask.sendCmdToConnectionMgr(Common.CMD.SESSION_LOCK_UNLOCK, m_commTask.getMyUserID(), 1);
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

    public void showUploadingProgressDialog() {
        Log.i(LOG_TAG, "showUploadingProgressDialog");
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

    public void clickMyFiles() {
        Log.i(LOG_TAG, "clickMyFiles");
    }

    public void clickGroupShare() {
        Log.i(LOG_TAG, "clickGroupShare");
    }

    public void delayToSyncRVA(int ms) {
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
        String name = new String(data, 1, nameLength, java.nio.charset.StandardCharsets.UTF_8);
        try {
            FileOutputStream output = new FileOutputStream(group_share_folder + name);
            output.write(data, 1 + nameLength, data.length - 1 - nameLength);
            output.close();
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
                AppSystemServiceClient.getInstance().downloadFile(record.password, record.file_id,
                        record.file_name, record.sender_id);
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

    public void openFile(String path) {
        openLocalFile(path);
    }

    /**
     * Hands the file to another app that views its type.
     */
    public void openLocalFile(String path) {
        File file = new File(path);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), (mime != null) ? mime : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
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

    public void showDrawer() {
        if (m_drawer_enabled) {
            m_layout_drawer.setVisibility(View.VISIBLE);
        }
    }

    public void enableDrawer() {
        m_drawer_enabled = true;
    }

    public void disableDrawer() {
        m_drawer_enabled = false;
        m_layout_drawer.setVisibility(View.GONE);
    }
}
