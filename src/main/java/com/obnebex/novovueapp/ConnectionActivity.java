package com.obnebex.novovueapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnebex.novovueapp.loginfragment.FragmentNotInGroup;
import com.obnebex.novovueapp.loginfragment.FragmentNotInPresentation;
import com.obnebex.novovueapp.loginfragment.FragmentSessionLockFail;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.network.EncoderAsyncTask;
import com.obnebex.novovueapp.network.ScanIp;
import com.obnebex.novovueapp.util.ConnectionDB;

import java.util.ArrayList;

/**
 * Connects and logs in to a receiver. LoginActivity starts it with request code 1 and the extras
 * ip, ip2, room_name, username, pin and meeting_id. It shows a connecting view while CommTask
 * connects, asks for a PIN when the receiver wants one, and shows a failure fragment when the
 * connection is refused. On approval it returns RESULT_OK with isGotoFileExplorerActivity.
 */
public class ConnectionActivity extends Activity {
    final String LOG_TAG = "ConnectionActivity";

    // Mirroring state set by CaptureScreenService. It outlives this activity, which has finished
    // by the time mirroring starts.
    public static MediaProjection m_mediaProjection;
    public static AudioPlaybackCaptureConfiguration mAudioPlaybackCaptureConfiguration;
    public static EncoderAsyncTask m_encoderAsyncTask;
    public static int m_presenter_count;

    /**
     * The handler of the current connect attempt. Each attempt gets a new one, so messages that
     * CommTask still sends for an attempt that was stopped reach an old handler and are dropped.
     */
    public Handler mHandler;
    private Handler mUiHandler = new Handler();
    private CommTask m_commTask;

    private String m_ip, m_ip2, m_room_name, m_username, m_pin, m_meeting_id;
    // The receivers to try in turn: ip then ip2, or for a meeting ID every known receiver.
    private ArrayList<ScanIp> m_candidates = new ArrayList<ScanIp>();
    private int m_candidate_index;
    private boolean m_meeting_id_matched;
    private boolean m_pin_tried;
    private boolean m_is_waiting_password;
    private boolean m_is_connected;
    private boolean need_show_wrong_password_dialog;
    private boolean need_show_host_exist_dialog;
    private boolean need_show_password_check_unavailable_dialog;

    private LinearLayout m_connecting_layout;
    private TextView m_text_connecting_room;
    private TextView m_text_connecting_pin;
    private Fragment m_fail_fragment;
    private Dialog m_pin_dialog;
    private Dialog m_version_dialog;

    // The CommTask thread waits on its sync object between connections. Up to 50 checks 100 ms
    // apart are made for it to get there before the next connect is started anyway.
    private final int MAX_IDLE_CHECK = 50;
    private final int PASSWORD_RESULT_TIMEOUT = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_connection);

        Intent intent = getIntent();
        m_ip = intent.getStringExtra("ip");
        m_ip2 = intent.getStringExtra("ip2");
        m_room_name = intent.getStringExtra("room_name");
        m_username = intent.getStringExtra("username");
        m_pin = intent.getStringExtra("pin");
        m_meeting_id = intent.getStringExtra("meeting_id");
        Log.i(LOG_TAG, "ip:" + m_ip + " ip2:" + m_ip2 + " room_name:" + m_room_name + " meeting_id:" + m_meeting_id);

        initUI();
        initCommTask();
        startConnect();
    }

    private void initUI() {
        m_connecting_layout = (LinearLayout) findViewById(R.id.connecting_layout);
        m_text_connecting_room = (TextView) findViewById(R.id.text_connecting_room);
        m_text_connecting_pin = (TextView) findViewById(R.id.text_connecting_pin);
        ImageView img_connecting = (ImageView) findViewById(R.id.img_connecting);
        img_connecting.setImageResource(R.anim.connecting_anim);
        AnimationDrawable anim = (AnimationDrawable) img_connecting.getDrawable();
        anim.start();
    }

    /**
     * The PIN from a QR code goes with every connection request. Without one, a PIN typed for an
     * earlier receiver is cleared, because CommTask is shared.
     */
    private void initCommTask() {
        m_commTask = CommTask.getInstance();
        m_commTask.startThread();
        int pin = 0;
        if (m_pin != null && m_pin.length() > 0) {
            try {
                pin = Integer.parseInt(m_pin.trim());
                m_pin_tried = true;
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "invalid pin:" + m_pin);
            }
        }
        setPin(pin);
    }

    private void setPin(int pin) {
        m_commTask.setPinCode(pin);
        m_commTask.setPinRequire(pin != 0 ? 1 : 0);
    }

    private boolean isMeetingIdMode() {
        return m_meeting_id != null && m_meeting_id.length() > 0;
    }

    /**
     * (Re)starts the connection from the first receiver to try. With a meeting ID the candidates
     * are the nearby and history receivers that LoginActivity lists; the one that reports the same
     * meeting ID (command 42) is kept.
     */
    public void startConnect() {
        Log.i(LOG_TAG, "startConnect");
        m_candidates = new ArrayList<ScanIp>();
        if (isMeetingIdMode()) {
            LoginActivity login = LoginActivity.getInstance();
            if (login != null) {
                for (ScanIp item : login.getAllList()) {
                    if (!containsIp(m_candidates, item.ip)) {
                        m_candidates.add(item);
                    }
                }
            }
        } else {
            addCandidate(m_ip, m_room_name);
            if (m_ip2 != null && m_ip2.length() > 0) {
                addCandidate(m_ip2, m_room_name);
            }
        }
        m_candidate_index = 0;
        connectCandidate();
    }

    private void addCandidate(String ip, String room_name) {
        ScanIp item = new ScanIp();
        item.ip = ip;
        item.room = room_name;
        m_candidates.add(item);
    }

    private boolean containsIp(ArrayList<ScanIp> list, String ip) {
        for (ScanIp item : list) {
            if (item.ip.equals(ip)) {
                return true;
            }
        }
        return false;
    }

    private void connectCandidate() {
        stopConnect();
        if (m_candidate_index >= m_candidates.size()) {
            Log.i(LOG_TAG, "no receiver left to try");
            if (isMeetingIdMode()) {
                m_ip = null;
            } else if (m_candidates.size() > 0) {
                m_ip = m_candidates.get(0).ip;
            }
            showFragmentNotInPresentation();
            return;
        }
        ScanIp item = m_candidates.get(m_candidate_index);
        m_ip = item.ip;
        if (!isMeetingIdMode() || item.room.length() > 0) {
            m_room_name = item.room;
        }
        m_meeting_id_matched = false;
        updateConnectingText();
        startRunWhenIdle(0);
    }

    private void connectNextCandidate() {
        m_candidate_index++;
        connectCandidate();
    }

    /**
     * CommTask starts a connection only from its waiting state, so this waits for its thread to
     * get there after the previous connection was stopped.
     */
    private void startRunWhenIdle(final int count) {
        if (m_commTask.getState() != Thread.State.WAITING && count < MAX_IDLE_CHECK) {
            mUiHandler.postDelayed(new Runnable() {
                public void run() {
                    startRunWhenIdle(count + 1);
                }
            }, 100);
            return;
        }
        Log.i(LOG_TAG, "startRun ip:" + m_ip + " username:" + m_username);
        mHandler = createHandler();
        m_commTask.setHandler(mHandler);
        m_commTask.set_device_name(m_username);
        m_commTask.setUserDisconnect(false);
        m_commTask.startRun(m_ip);
    }

    /**
     * Stops the current attempt. Its handler is retired first, so what CommTask still reports for
     * it is ignored.
     */
    private void stopConnect() {
        mUiHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        m_commTask.setStopRetry(true);
        m_commTask.setUserDisconnect(true);
        m_commTask.stopRun();
    }

    private Handler createHandler() {
        return new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Messages of an attempt that has been stopped are dropped.
                if (this != mHandler || m_is_connected) {
                    return;
                }
                switch (msg.what) {
                    case 42: // MEETING_ID
                        if (isMeetingIdMode()) {
                            String meeting_id = m_commTask.getMeetingID();
                            Log.i(LOG_TAG, "receiver meeting id:" + meeting_id);
                            if (isSameMeetingId(meeting_id, m_meeting_id)) {
                                m_meeting_id_matched = true;
                            } else {
                                connectNextCandidate();
                            }
                        }
                        break;
                    case 126: // CM_CONNECTION_APPROVAL
                        if (isMeetingIdMode() && !m_meeting_id_matched) {
                            // Not the receiver with this meeting ID: leave it and try the next.
                            m_commTask.sendCmdToConnectionMgr(1);
                            connectNextCandidate();
                            break;
                        }
                        onConnectionApproved();
                        break;
                    case 103: // REQUEST_TEACHER_PRIORITY result
                        if (m_is_waiting_password) {
                            Log.i(LOG_TAG, "teacher password result:" + msg.arg1);
                            if (msg.arg1 == 1) { // PASSWORD_INCORRECT
                                need_show_wrong_password_dialog = true;
                            } else if (msg.arg1 == 6) { // NO_PERMISSION_TEACHER_ON
                                need_show_host_exist_dialog = true;
                            } else if (msg.arg1 == 7) { // PASSWORD_CHECK_UNAVAILABLE
                                need_show_password_check_unavailable_dialog = true;
                            }
                            finishConnected();
                        }
                        break;
                    case 1058: // MSG_CONNECTION_TIME_OUT
                        connectNextCandidate();
                        break;
                    case 1004: // NETWORK_FAIL
                        stopConnect();
                        showFragmentNotInPresentation();
                        break;
                    case 1009: // SHOW_VERSION_NOT_MATCH
                        showVersionDialog(msg.arg1, (String) msg.obj);
                        break;
                    case 125: // CM_STATUS
                        if (msg.arg1 == 12) { // CONNECTION_FAIL_SESSION_LOCKED
                            showFragmentSessionLockFail();
                        }
                        break;
                    case 127: // CM_INVALID_CMD, the connection is closed
                        if (msg.arg1 == 1) { // PIN_INVALID
                            showPinDialog(true);
                        } else if (msg.arg1 == 10) { // NAME_NOT_IN_GROUP
                            showFragmentNotInGroup();
                        } else {
                            showFragmentNotInPresentation();
                        }
                        break;
                    case 68: // PIN_REQUIRED
                        // The PIN goes with the connection request, so this one is left and a
                        // new one is made once the PIN is typed.
                        stopConnect();
                        showPinDialog(m_pin_tried);
                        break;
                    case 69: // PIN_NOT_REQUIRED
                        if (m_pin_dialog != null && m_pin_dialog.isShowing()) {
                            m_pin_dialog.dismiss();
                        }
                        break;
                    case 72: // PIN_VALUE: arg1 the PIN, arg2 1 when the PIN is in use
                        if (msg.arg2 == 1) {
                            m_text_connecting_pin.setText(getString(R.string.connection_pin_value, msg.arg1));
                            m_text_connecting_pin.setVisibility(View.VISIBLE);
                        } else {
                            m_text_connecting_pin.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Dashes and case are ignored, so "ABC-DEF" matches a receiver reporting "abcdef".
     */
    private boolean isSameMeetingId(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return a.replace("-", "").trim().equalsIgnoreCase(b.replace("-", "").trim());
    }

    /**
     * With "connect as moderator" set, the teacher password is sent first and its result decides
     * which dialog FileExplorerActivity shows.
     */
    private void onConnectionApproved() {
        SharedPreferences pref = getSharedPreferences("NovoVueApp", Context.MODE_PRIVATE);
        // The login screen's history and reconnect popup list the receivers connected to.
        String room_name = m_commTask.getRvaRoomName();
        long time = System.currentTimeMillis();
        ConnectionDB db = new ConnectionDB(this);
        if (db.insert(m_ip, room_name, time) == -1) {
            db.update(m_ip, room_name, time);
        }
        pref.edit().putString("last_connection_ip", m_ip).putString("last_connection_name", room_name)
                .putString("last_connection_time", String.valueOf(time)).apply();
        boolean connect_as_moderator = pref.getBoolean("is_connect_as_moderator", false);
        String password = pref.getString("password_of_connect_as_moderator", "");
        Log.i(LOG_TAG, "connection approved connect_as_moderator:" + connect_as_moderator);
        if (connect_as_moderator && password != null && password.length() > 0) {
            m_is_waiting_password = true;
            m_commTask.sendPassword(password);
            mUiHandler.postDelayed(new Runnable() {
                public void run() {
                    finishConnected();
                }
            }, PASSWORD_RESULT_TIMEOUT);
            return;
        }
        finishConnected();
    }

    private void finishConnected() {
        if (m_is_connected) {
            return;
        }
        m_is_connected = true;
        m_is_waiting_password = false;
        Intent data = new Intent();
        data.putExtra("isGotoFileExplorerActivity", true);
        data.putExtra("group_name", m_commTask.getGroupName());
        data.putExtra("need_show_wrong_password_dialog", need_show_wrong_password_dialog);
        data.putExtra("need_show_host_exist_dialog", need_show_host_exist_dialog);
        data.putExtra("need_show_password_check_unavailable_dialog", need_show_password_check_unavailable_dialog);
        setResult(RESULT_OK, data);
        finish();
    }

    private void updateConnectingText() {
        String target = m_room_name;
        if (isMeetingIdMode()) {
            target = m_meeting_id;
        } else if (target == null || target.length() == 0) {
            target = m_ip;
        }
        m_text_connecting_room.setText(target);
        m_text_connecting_pin.setVisibility(View.GONE);
    }

    /**
     * Puts the connecting view back in place of a failure fragment. With a meeting ID, the retry
     * of FragmentNotInPresentation and FragmentSessionLockFail only calls this, so the search for
     * the receiver is started again from here.
     */
    public void showConnectingFragment() {
        Log.i(LOG_TAG, "showConnectingFragment");
        Fragment fail_fragment = m_fail_fragment;
        if (m_fail_fragment != null) {
            getFragmentManager().beginTransaction().remove(m_fail_fragment).commitAllowingStateLoss();
            m_fail_fragment = null;
        }
        m_connecting_layout.setVisibility(View.VISIBLE);
        updateConnectingText();
        if (isMeetingIdMode() && fail_fragment != null && !(fail_fragment instanceof FragmentNotInGroup)) {
            mUiHandler.postDelayed(new Runnable() {
                public void run() {
                    startConnect();
                }
            }, 300);
        }
    }

    private void showFailFragment(Fragment fragment, String tag) {
        if (isFinishing()) {
            return;
        }
        m_connecting_layout.setVisibility(View.GONE);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.connection_container, fragment, tag);
        // commit(): can not perform this action after onSaveInstanceState
        fragmentTransaction.commitAllowingStateLoss();
        m_fail_fragment = fragment;
    }

    private void showFragmentNotInPresentation() {
        FragmentNotInPresentation fragment = FragmentNotInPresentation.newInstance();
        fragment.setParam(m_ip, isMeetingIdMode() ? "" : m_ip2, m_room_name, m_meeting_id);
        showFailFragment(fragment, "FragmentNotInPresentation");
    }

    private void showFragmentSessionLockFail() {
        FragmentSessionLockFail fragment = FragmentSessionLockFail.newInstance();
        fragment.setParam(m_ip, isMeetingIdMode() ? "" : m_ip2, m_room_name, m_meeting_id);
        showFailFragment(fragment, "FragmentSessionLockFail");
    }

    private void showFragmentNotInGroup() {
        FragmentNotInGroup fragment = FragmentNotInGroup.newInstance();
        fragment.setParam(m_ip, m_room_name, m_username);
        showFailFragment(fragment, "FragmentNotInGroup");
    }

    /**
     * The new name is used from the next startConnect on.
     */
    public void setUserName(String username) {
        m_username = username;
    }

    /**
     * A typed PIN connects again to the same receiver. Cancel goes back to the login screen.
     */
    private void showPinDialog(boolean is_wrong_pin) {
        if (isFinishing()) {
            return;
        }
        if (m_pin_dialog == null) {
            m_pin_dialog = new Dialog(this, R.style.share_note_style);
            m_pin_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_pin_dialog.setContentView(R.layout.connection_pin_dialog);
            m_pin_dialog.setCancelable(false);
            final EditText edit_pin = (EditText) m_pin_dialog.findViewById(R.id.edit_pin);
            TextView text_pin_ok = (TextView) m_pin_dialog.findViewById(R.id.text_pin_ok);
            TextView text_pin_cancel = (TextView) m_pin_dialog.findViewById(R.id.text_pin_cancel);
            text_pin_ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String pin = edit_pin.getText().toString().trim();
                    // An empty PIN is ignored and the dialog stays open.
                    if (pin.length() == 0) {
                        return;
                    }
                    try {
                        setPin(Integer.parseInt(pin));
                    } catch (NumberFormatException e) {
                        return;
                    }
                    m_pin_tried = true;
                    m_pin_dialog.dismiss();
                    connectCandidate();
                }
            });
            text_pin_cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    m_pin_dialog.dismiss();
                    cancelConnect();
                }
            });
        }
        EditText edit_pin = (EditText) m_pin_dialog.findViewById(R.id.edit_pin);
        edit_pin.setText("");
        TextView text_pin_error = (TextView) m_pin_dialog.findViewById(R.id.text_pin_error);
        text_pin_error.setVisibility(is_wrong_pin ? View.VISIBLE : View.GONE);
        m_pin_dialog.show();
    }

    /**
     * arg1 1: the receiver is not compatible with this app; 0: its version does not match. CommTask
     * has already left the receiver; OK goes back to the login screen.
     */
    private void showVersionDialog(int incompatible, String server_ip) {
        if (isFinishing()) {
            return;
        }
        if (m_version_dialog == null) {
            m_version_dialog = new Dialog(this, R.style.share_note_style);
            m_version_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_version_dialog.setContentView(R.layout.connection_version_dialog);
            m_version_dialog.setCancelable(false);
            TextView text_version_ok = (TextView) m_version_dialog.findViewById(R.id.text_version_ok);
            text_version_ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    m_version_dialog.dismiss();
                    cancelConnect();
                }
            });
        }
        TextView text_version_message = (TextView) m_version_dialog.findViewById(R.id.text_version_message);
        if (incompatible == 1) {
            text_version_message.setText(getString(R.string.connection_incompatible, server_ip));
        } else {
            text_version_message.setText(getString(R.string.connection_version_not_match, server_ip));
        }
        m_version_dialog.show();
    }

    private void cancelConnect() {
        stopConnect();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        Log.i(LOG_TAG, "onBackPressed");
        cancelConnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUiHandler.removeCallbacksAndMessages(null);
        if (m_pin_dialog != null && m_pin_dialog.isShowing()) {
            m_pin_dialog.dismiss();
        }
        if (m_version_dialog != null && m_version_dialog.isShowing()) {
            m_version_dialog.dismiss();
        }
    }

    // Shared with the login screen: LoginActivity has the same two checks.
    public boolean isWifiOn() {
        return LoginActivity.getInstance().isWifiOn();
    }

    public String getSSID() {
        return LoginActivity.getInstance().getSSID();
    }
}
