/*
 * Turns a full-screen dialog into a remote control for a connected session: buttons, a touchpad
 * area and a text field become commands sent through the shared CommTask instance, most of them
 * from a short-lived background thread. Drags on the touchpad become pixel offsets put on a
 * concurrent queue, which a worker thread started by startQueue drains while the dialog is
 * showing. Arrow buttons held down repeat their command every 20 ms through a Handler until the
 * finger lifts. The hosting activity calls the public show, hide and update methods to mirror
 * remote state, and these rely on the views looked up in onCreate.
 */
package com.obnebex.novovueapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.network.CommTask;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RemoteControlDialog extends Dialog{
    private static final String LOG_TAG = "RemoteControlDialog";

    /**
     * Hosting activity, used for its click handlers, host check and system services; the
     * constructor's cast means the dialog can only be built from a FileExplorerActivity.
     */
    private final FileExplorerActivity mActivity;
    /**
     * Self reference assigned in onCreate; the queue worker and the back button read it, so
     * neither works before onCreate has run.
     */
    private RemoteControlDialog mDialog;
    /**
     * Shared connection object taken from CommTask.getInstance() in onCreate; every command in
     * this class goes through it.
     */
    private CommTask m_commTask;

    private ImageView m_img_back;
    private ConstraintLayout m_root_layout;
    private ImageView m_img_project_play_pause_connect;
    private ImageView m_img_project_full;
    private ImageView m_img_project_window_reset;
    private ImageView m_img_downloading_icon;
    private ImageView m_img_uploading_icon;
    private EditText mEditText;

    private ImageView m_img_launch_rva;

    private ImageView m_img_launch_skype;
    private ImageView m_img_launch_zoom;
    private ImageView m_img_launch_video_conference_source;
    private ImageView m_img_launch_video_conference_viewer;
    private ImageView m_img_launch_novods;

    private ImageView m_img_audio_on;
    private ImageView m_img_audio_off;
    private FrameLayout mFrameLayoutVolumeUp;
    private FrameLayout mFrameLayoutVolumeDown;

    private ImageView m_img_app_list;
    private ImageView m_img_home_key;
    private ImageView m_img_back_key;

    private FrameLayout mFrameLayoutMove;
    private ImageView m_img_move_up;
    private ImageView m_img_move_down;
    private ImageView m_img_move_left;
    private ImageView m_img_move_right;

    private ImageView mBtnMoveCursorOfEditTextToLeft;
    private ImageView mBtnMoveCursorOfEditTextToRight;

    private TextView mBtnTab;

    private ImageView m_img_shutdown;
    private ImageView m_img_power_on;

    /**
     * Created on first use and then reused, so each show rebinds its button listeners and texts.
     */
    private Dialog mReminderOfShutdownDialog;
    private Dialog mReminderOfProjectionDialog;

    /**
     * Kept so the hide methods can stop the frame animation that the matching show method started.
     */
    private AnimationDrawable m_img_downloading_icon_animation;
    private AnimationDrawable m_img_uploading_icon_animation;

    /**
     * Icon states recorded in m_project_icon by updateProjectstatus, set to match the drawable
     * chosen there.
     */
    public static final int PROJECT_ICON_CONNECT = 0x01;
    public static final int PROJECT_ICON_PAUSE = 0x02;
    public static final int PROJECT_ICON_PLAY = 0x03;
    private int m_project_icon = PROJECT_ICON_CONNECT;

    /**
     * Fed every touch on the touchpad area, so it can spot a single tap in the same stream that
     * produces cursor offsets.
     */
    private GestureDetector gestureDetector;

    /**
     * View id of the control last pressed; written by the click, long-click and touch listeners
     * and read by sendAction to pick the command.
     */
    private int mClickedId;

    public RemoteControlDialog(Context context) {
        super(context, R.style.full_screen_dialog);
        // A context that is not a FileExplorerActivity throws ClassCastException here.
        mActivity = (FileExplorerActivity) context;
    }

    /**
     * Must be called after the dialog is shown: the worker checks mDialog.isShowing() before each
     * poll, so a call before onCreate fails on a null mDialog and a call before show() ends the
     * thread at once.
     */
    public void startQueue(){
        new Thread(){
            @Override
            public void run() {
                // The loop ends on its own once the dialog is dismissed, which is what lets the
                // thread finish.
                while (mDialog.isShowing()){
                    // poll returns null when the queue is empty, so the null check skips sending
                    // until the touch listener offers a new offset.
                    Object temp = mOffsetQueue.poll();
                    if(temp != null){
                        Offset offset = (Offset) temp;
                        // Offsets go out in the order the touch listener queued them, because only
                        // this one thread removes from the queue.
                        m_commTask.sendMouseCursorOffset(offset.offsetX, offset.offsetY);
                    }
                }
                Log.i(LOG_TAG, "leave startQueue");
            }
        }.start();
    }

    /**
     * One step of cursor movement in whole pixels, built on the UI thread and read on the worker
     * thread.
     */
    class Offset{
        int offsetX;
        int offsetY;
    }

    /**
     * Handoff between the UI thread, which offers offsets, and the worker from startQueue, which
     * polls them; ConcurrentLinkedQueue lets both sides use it without locks.
     */
    Queue mOffsetQueue = new ConcurrentLinkedQueue();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any listener or startQueue can need it.
        mDialog = this;
        setContentView(R.layout.dialog_remote_control);
        // Stretches the window to the whole screen in both directions, on top of the
        // full_screen_dialog style.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        m_commTask = CommTask.getInstance();
        m_img_back = (ImageView)findViewById(R.id.img_back);
        m_img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the remote side to hide its cursor (command 21 via showCursor) before the
                // dialog closes.
                showCursor(false);
                mDialog.dismiss();
            }
        });
        m_root_layout = (ConstraintLayout)findViewById(R.id.root_layout);
        m_root_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "onClick m_root_layout");
                // Tapping empty background closes the soft keyboard and hides the two caret
                // buttons.
                hideKeyboard();
            }
        });
        m_img_project_play_pause_connect = (ImageView)findViewById(R.id.img_project_play_pause_connect);
        m_img_project_play_pause_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.clickProjectPlayPauseConnect();
            }
        });
        m_img_project_full = (ImageView)findViewById(R.id.img_project_full);
        m_img_project_full.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.clickProjectFull();
            }
        });
        m_img_project_window_reset = (ImageView)findViewById(R.id.img_project_window_reset);
        m_img_project_window_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike most sends here, this one runs on the click handler's own thread rather
                // than a new one.
                int userID = m_commTask.getMyUserID();
                m_commTask.sendCmdToConnectionMgr(85, userID, 0);
            }
        });
        m_img_downloading_icon = (ImageView)findViewById(R.id.img_downloading_icon);
        m_img_uploading_icon = (ImageView)findViewById(R.id.img_uploading_icon);
        m_img_downloading_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showDownloadListDialog();
            }
        });
        m_img_uploading_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showUploadingProgressDialog();
            }
        });
        mEditText = (EditText)findViewById(R.id.editText);
        mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on a field that already has focus fires no focus change, so the caret
                // buttons are shown here as well.
                mBtnMoveCursorOfEditTextToLeft.setVisibility(View.VISIBLE);
                mBtnMoveCursorOfEditTextToRight.setVisibility(View.VISIBLE);
            }
        });
        // Keeps the caret buttons visible exactly while the text field holds focus.
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(LOG_TAG, "hasFocus:" + hasFocus);
                if(hasFocus){
                    mBtnMoveCursorOfEditTextToLeft.setVisibility(View.VISIBLE);
                    mBtnMoveCursorOfEditTextToRight.setVisibility(View.VISIBLE);
                }else{
                    mBtnMoveCursorOfEditTextToLeft.setVisibility(View.GONE);
                    mBtnMoveCursorOfEditTextToRight.setVisibility(View.GONE);
                }
            }
        });
        // Listens at dialog level for Delete and Enter key presses, acting only on ACTION_DOWN so
        // one press sends one command; returning false lets normal key handling go on.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL){
                    Log.i(LOG_TAG, "KEYCODE_DEL 1");
                    new Thread(){
                        @Override
                        public void run() {
                            int myUserID = m_commTask.getMyUserID();
                            m_commTask.sendCmdToConnectionMgr(87, myUserID, 17);
                        }
                    }.start();
                }else if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
                    Log.i(LOG_TAG, "KEYCODE_ENTER");
                    // Enter also closes the keyboard before sending command 27.
                    hideKeyboard();
                    new Thread(){
                        @Override
                        public void run() {
                            int myUserID = m_commTask.getMyUserID();
                            m_commTask.sendCmdToConnectionMgr(87, myUserID, 27);
                        }
                    }.start();
                }
                return false;
            }
        });
        // Sends each typed character on its own instead of the whole text; deletions are handled
        // by the key listener.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i(LOG_TAG, "onTextChanged start:" + start + " before:" + before + " count:" + count);
                // A net removal (more characters replaced than inserted) sends nothing; for
                // example deleting one letter gives before 1 and count 0.
                if(before > count) //delete
                    return;
                if(count <= 0) //none
                    return;
                // The character sent is the last one in the field, which is the typed one when the
                // caret is at the end: typing c after ab gives value abc and input c.
                String value = mEditText.getText().toString();
                final String input = "" + value.charAt(value.length() - 1);
                Log.i(LOG_TAG, "onTextChanged value:" + value + " input:" + input);

                // Printable ASCII goes out as command 87 with argument 16 and the character as
                // data.
                if(checkCharacter(input)){
                    new Thread(){
                        @Override
                        public void run() {
                            int myUserID = m_commTask.getMyUserID();
                            m_commTask.sendRemoteInputData(87, myUserID, 16, input);
                        }
                    }.start();
                }else{
                    String string = mEditText.getText().toString();
                    // Removes every occurrence of the rejected character; for aé the field becomes
                    // a.
                    String replace = string.replace(input, "");
                    // setText calls this listener again, but with before greater than count (2 and
                    // 1 in the example), so the early return stops it from looping.
                    mEditText.setText(replace);
                    // Puts the caret back at the end, so the next typed character is again the
                    // last one.
                    mEditText.setSelection(mEditText.getText().length());
                    showInputIncorrectDialog();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
            }
        });
        m_img_launch_rva = (ImageView)findViewById(R.id.img_launch_rva);
        m_img_launch_novods = (ImageView)findViewById(R.id.img_launch_novods);
        m_img_launch_skype = (ImageView)findViewById(R.id.img_launch_skype);
        m_img_launch_zoom = (ImageView)findViewById(R.id.img_launch_zoom);
        m_img_launch_video_conference_source = (ImageView)findViewById(R.id.img_launch_video_conference_source);
        m_img_launch_video_conference_viewer = (ImageView)findViewById(R.id.img_launch_video_conference_viewer);
        m_img_audio_on = (ImageView)findViewById(R.id.img_audio_on);
        m_img_audio_off = (ImageView)findViewById(R.id.img_audio_off);
        mFrameLayoutVolumeUp = (FrameLayout)findViewById(R.id.frameLayoutVolumeUp);
        mFrameLayoutVolumeDown = (FrameLayout)findViewById(R.id.frameLayoutVolumeDown);
        m_img_app_list = (ImageView)findViewById(R.id.img_app_list);
        m_img_home_key = (ImageView)findViewById(R.id.img_home_key);
        m_img_back_key = (ImageView)findViewById(R.id.img_back_key);
        mFrameLayoutMove = (FrameLayout)findViewById(R.id.frameLayoutMove);
        m_img_move_up = (ImageView)findViewById(R.id.img_move_up);
        m_img_move_down = (ImageView)findViewById(R.id.img_move_down);
        m_img_move_left = (ImageView)findViewById(R.id.img_move_left);
        m_img_move_right = (ImageView)findViewById(R.id.img_move_right);
        mBtnMoveCursorOfEditTextToLeft = (ImageView)findViewById(R.id.btnMoveCursorOfEditTextToLeft);
        mBtnMoveCursorOfEditTextToRight = (ImageView)findViewById(R.id.btnMoveCursorOfEditTextToRight);
        mBtnTab = (TextView)findViewById(R.id.btnTab);
        m_img_shutdown = (ImageView)findViewById(R.id.img_shutdown);
        m_img_power_on = (ImageView)findViewById(R.id.img_power_on);
        // Detector and listener share the touchpad; the listener's own offsets are queued first
        // and the detector decides the return value.
        gestureDetector = new GestureDetector(mActivity, new GestureListener());
        mFrameLayoutMove.setOnTouchListener(new View.OnTouchListener() {
            // Last touch position for this listener only, updated after every move so each offset
            // is the change since the previous event.
            private float lastX;
            private float lastY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // Starting a drag closes the keyboard so it does not cover the touchpad.
                        hideKeyboard();
                        lastX = event.getX();
                        lastY = event.getY();
                        Log.i(LOG_TAG, "mFrameLayoutMove ACTION_DOWN lastX:" + lastX + " lastY:" + lastY);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float moveX = event.getX();
                        float moveY = event.getY();
                        // Worked case: last point (100.0, 200.0), new point (104.6, 195.2) gives
                        // offsets 4 and -4 after the int cast, which truncates toward zero; lastX
                        // and lastY keep the raw floats, so fractions still count toward the next
                        // move.
                        float offsetX = moveX - lastX;
                        float offsetY = moveY - lastY;
                        Log.i(LOG_TAG, "mFrameLayoutMove ACTION_MOVE"
                                        + " moveX:" + moveX
                                        + " moveY:" + moveY
                                        + " offsetX:" + offsetX
                                        + " offsetY:" + offsetY);
                        Offset offset = new Offset();
                        offset.offsetX = (int) offsetX;
                        offset.offsetY = (int) offsetY;
                        mOffsetQueue.offer(offset);
                        lastX = moveX;
                        lastY = moveY;
                        break;
                    // Lifting the finger queues the last piece of movement since the previous move
                    // event.
                    case MotionEvent.ACTION_UP:
                        float upX = event.getX();
                        float upY = event.getY();
                        float xX = upX - lastX;
                        float yY = upY - lastY;
                        offset = new Offset();
                        offset.offsetX = (int) xX;
                        offset.offsetY = (int) yY;
                        mOffsetQueue.offer(offset);
                        Log.i(LOG_TAG, "mFrameLayoutMove ACTION_UP"
                                + " upX:" + upX
                                + " upY:" + upY
                                + " offsetX:" + xX
                                + " offsetY:" + yY);
                        break;
                }
                // The detector returns true for ACTION_DOWN because GestureListener.onDown does,
                // which keeps the rest of the gesture coming to this view.
                return gestureDetector.onTouchEvent(event);
            }
        });
        // All remaining buttons share one click listener; sendAction tells them apart by view id.
        m_img_launch_rva.setOnClickListener(mOnClickListener);
        m_img_launch_novods.setOnClickListener(mOnClickListener);
        m_img_launch_skype.setOnClickListener(mOnClickListener);
        m_img_launch_zoom.setOnClickListener(mOnClickListener);
        m_img_launch_video_conference_source.setOnClickListener(mOnClickListener);
        m_img_launch_video_conference_viewer.setOnClickListener(mOnClickListener);
        m_img_audio_on.setOnClickListener(mOnClickListener);
        m_img_audio_off.setOnClickListener(mOnClickListener);
        mFrameLayoutVolumeUp.setOnClickListener(mOnClickListener);
        mFrameLayoutVolumeDown.setOnClickListener(mOnClickListener);
        m_img_move_up.setOnClickListener(mOnClickListener);
        m_img_move_down.setOnClickListener(mOnClickListener);
        m_img_move_left.setOnClickListener(mOnClickListener);
        m_img_move_right.setOnClickListener(mOnClickListener);
        mBtnMoveCursorOfEditTextToLeft.setOnClickListener(mOnClickListener);
        mBtnMoveCursorOfEditTextToRight.setOnClickListener(mOnClickListener);
        mBtnTab.setOnClickListener(mOnClickListener);
        m_img_app_list.setOnClickListener(mOnClickListener);
        m_img_home_key.setOnClickListener(mOnClickListener);
        m_img_back_key.setOnClickListener(mOnClickListener);
        m_img_shutdown.setOnClickListener(mOnClickListener);
        m_img_power_on.setOnClickListener(mOnClickListener);
        // Only the four arrows repeat when held; the long-click listener starts the repetition and
        // the touch listener stops it.
        m_img_move_up.setOnLongClickListener(mOnLongClickListener);
        m_img_move_down.setOnLongClickListener(mOnLongClickListener);
        m_img_move_left.setOnLongClickListener(mOnLongClickListener);
        m_img_move_right.setOnLongClickListener(mOnLongClickListener);
        m_img_move_up.setOnTouchListener(mTouchListener);
        m_img_move_down.setOnTouchListener(mTouchListener);
        m_img_move_left.setOnTouchListener(mTouchListener);
        m_img_move_right.setOnTouchListener(mTouchListener);
    }

    /**
     * 输入有误的提示框（输入的字符不是ASCII字符）
     */
    private void showInputIncorrectDialog() {
        final Dialog dialog = new Dialog(mActivity, R.style.share_note_style);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_remote_input_wrong_text);
        TextView textOkShareNote = (TextView) dialog.findViewById(R.id.text_ok_wrong_text);
        textOkShareNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "click text_ok_wrong_text");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Accepts only a first character in 32..127 inclusive; an empty string gives false. For
     * example A (65) passes and é (233) fails.
     */
    private boolean checkCharacter(String input){
        boolean result = false;
        if(input.length() > 0){
            char c = input.charAt(0);
            if(c >= 32 && c <= 127){//是ASCII
                result = true;
            }else{
                result = false;
            }
        }
       return result;
    }

    /**
     * Turns a single tap on the touchpad into command 87 with argument 19, clearing the local text
     * field first.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is needed for the detector to go on and report
            // onSingleTapUp.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            // Clearing the field calls onTextChanged with count 0, which returns early, so nothing
            // is sent for the cleared text.
            mEditText.setText("");
            Log.d(LOG_TAG, "onSingleTapUp Tapped at: (" + x + "," + y + ")");
            new Thread(){
                @Override
                public void run() {
                    int myUserID = m_commTask.getMyUserID();
                    m_commTask.sendCmdToConnectionMgr(87, myUserID, 19);
                }
            }.start();
            return super.onSingleTapUp(e);
        }
    }


    /**
     * Closes the soft keyboard through the root layout's window token and hides the caret buttons;
     * it expects onCreate to have looked those buttons up.
     */
    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        Log.i(LOG_TAG, "hideKeyboard imm");
        if(imm != null){
            Log.i(LOG_TAG, "hideKeyboard m_root_layout:" + m_root_layout);
            if(m_root_layout != null){
                imm.hideSoftInputFromWindow(m_root_layout.getWindowToken(), 0);
            }
        }
        mBtnMoveCursorOfEditTextToLeft.setVisibility(View.GONE);
        mBtnMoveCursorOfEditTextToRight.setVisibility(View.GONE);
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(LOG_TAG, "mOnClickListener");
            // The click path runs sendAction at once, on the UI thread, for the id just stored.
            mClickedId = v.getId();
            sendAction();
        }
    };

    /**
     * Starts the repeat 20 ms after the long press is detected. Returning false leaves the long
     * press unconsumed, so the later release also delivers a normal click and one more sendAction.
     */
    View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Log.i(LOG_TAG, "onLongClick");
            mClickedId = v.getId();
            mTouchDownHandler.postDelayed(mTouchDownRunnable, 20L);
            return false;
        }
    };

    /**
     * No-argument Handler, bound to the Looper of the thread that constructs the dialog.
     */
    Handler mTouchDownHandler = new Handler();
    // repeats the action of the held button until the finger is lifted
    Runnable mTouchDownRunnable = new Runnable() {
        @Override
        public void run() {
            sendAction();
            // Clearing pending copies before posting keeps at most one repeat scheduled, so a held
            // arrow sends about 50 commands a second, each on its own new thread.
            mTouchDownHandler.removeCallbacks(mTouchDownRunnable);
            mTouchDownHandler.postDelayed(mTouchDownRunnable, 20L);
        }
    };

    /**
     * ACTION_DOWN records which arrow is pressed; ACTION_UP or ACTION_CANCEL removes the pending
     * repeat, which is the only place the repetition stops.
     */
    View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    mClickedId = v.getId();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    Log.i(LOG_TAG, "m_img_move_up ACTION_UP");
                    mTouchDownHandler.removeCallbacks(mTouchDownRunnable);
                    break;
            }
            // Returning false lets the view's own click and long-click handling still see the
            // events.
            return false;
        }
    };

    /**
     * Maps mClickedId to a command; the user id is read once on the calling thread and captured as
     * final by the sender threads. An id matching no branch sends nothing, and if two views share
     * an id the first matching branch wins.
     */
    private void sendAction(){
        final int myId = m_commTask.getMyUserID();
        // Arrow buttons send 87 with 8, 9, 10 and 11 for up, down, left and right.
        if(mClickedId == m_img_move_up.getId()){
            new Thread(){
                @Override
                public void run() {
                    m_commTask.sendCmdToConnectionMgr(87, myId, 8);
                }
            }.start();
        }else if(mClickedId  == m_img_move_down.getId()){
            new Thread(){
                @Override
                public void run() {
                    m_commTask.sendCmdToConnectionMgr(87, myId, 9);
                }
            }.start();
        }else if(mClickedId == m_img_move_left.getId()){
            new Thread(){
                @Override
                public void run() {
                    m_commTask.sendCmdToConnectionMgr(87, myId, 10);
                }
            }.start();
        }else if(mClickedId == m_img_move_right.getId()){
            new Thread(){
                @Override
                public void run() {
                    m_commTask.sendCmdToConnectionMgr(87, myId, 11);
                }
            }.start();
        }else if(mClickedId == mBtnMoveCursorOfEditTextToLeft.getId()){
            Log.i(LOG_TAG, "click mBtnMoveCursorOfEditTextToLeft");
            new Thread(){
                @Override
                public void run() {
                    m_commTask.sendCmdToConnectionMgr(87, myId, 24);
                }
            }.start();
        }else if(mClickedId == mBtnMoveCursorOfEditTextToRight.getId()){
            Log.i(LOG_TAG, "click mBtnMoveCursorOfEditTextToRight");
            new Thread(){
                @Override
                public void run() {
                    m_commTask.sendCmdToConnectionMgr(87, myId, 25);
                }
            }.start();
        }else if(mClickedId == mBtnTab.getId()){
            new Thread(){
                @Override
                public void run() {
                    m_commTask.sendCmdToConnectionMgr(87, myId, 26);
                }
            }.start();
        }else if(mClickedId == m_img_launch_rva.getId()){
            new Thread(){
                @Override
                public void run() {
                    m_commTask.sendRemoteInputData(87, myId, 23, "com.obnebex.novoconnect.RemoteViewer");
                }
            }.start();
        }else if(mClickedId == m_img_launch_novods.getId()){ //if mirroring, switching apps trigger a reminder
            // With at least one presenter the package name goes to the confirmation dialog, which
            // sends it only if the user continues; with zero it is sent straight away as command
            // 87, argument 23.
            int presenterCount = m_commTask.getPresenterCount();
            if(presenterCount > 0){
                showReminderOfProjectionDialog("com.obnebex.novods");
            }else{
                new Thread(){
                    @Override
                    public void run() {
                        m_commTask.sendRemoteInputData(87, myId, 23, "com.obnebex.novods");
                    }
                }.start();
            }
        }else if(mClickedId == m_img_launch_skype.getId()){ //if mirroring, switching apps trigger a reminder
            int presenterCount = m_commTask.getPresenterCount();
            if (presenterCount > 0) {
                showReminderOfProjectionDialog("com.skype.raider");
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        m_commTask.sendRemoteInputData(87, myId, 23, "com.skype.raider");
                    }
                }.start();
            }
        }else if(mClickedId == m_img_launch_zoom.getId()){ //if mirroring, switching apps trigger a reminder
            int presenterCount = m_commTask.getPresenterCount();
            if (presenterCount > 0) {
                showReminderOfProjectionDialog("us.zoom.videomeetings");
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        m_commTask.sendRemoteInputData(87, myId, 23, "us.zoom.videomeetings");
                    }
                }.start();
            }
        }else if(mClickedId == m_img_launch_video_conference_source.getId()){ //if mirroring, switching apps trigger a reminder
            int presenterCount = m_commTask.getPresenterCount();
            if (presenterCount > 0) {
                showReminderOfProjectionDialog("com.obnebex.MeetingHubSourceServer");
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        m_commTask.sendRemoteInputData(87, myId, 23, "com.obnebex.MeetingHubSourceServer");
                    }
                }.start();
            }
        }else if(mClickedId == m_img_launch_video_conference_viewer.getId()){ //if mirroring, switching apps trigger a reminder
            int presenterCount = m_commTask.getPresenterCount();
            if (presenterCount > 0) {
                showReminderOfProjectionDialog("com.obnebex.MeetingHubViewer");
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        m_commTask.sendRemoteInputData(87, myId, 23, "com.obnebex.MeetingHubViewer");
                    }
                }.start();
            }
        }else if(mClickedId == m_img_audio_on.getId()){
            new Thread(){
                @Override
                public void run() {
                    m_commTask.sendCmdToConnectionMgr(87, myId, 4);
                    m_commTask.sendCmdToConnectionMgr(87, myId, 18);
                }
            }.start();
        }else if(mClickedId == m_img_audio_off.getId()){
            new Thread(){
                @Override
                public void run() {
                    m_commTask.sendCmdToConnectionMgr(87, myId, 5);
                    m_commTask.sendCmdToConnectionMgr(87, myId, 18);
                }
            }.start();
        }else if(mClickedId == mFrameLayoutVolumeUp.getId()){
            new Thread(){
                @Override
                public void run() {
                    m_commTask.sendCmdToConnectionMgr(87, myId, 6);
                    m_commTask.sendCmdToConnectionMgr(87, myId, 18);
                }
            }.start();
        }else if(mClickedId == mFrameLayoutVolumeDown.getId()){
            new Thread(){
                @Override
                public void run() {
                    m_commTask.sendCmdToConnectionMgr(87, myId, 7);
                    m_commTask.sendCmdToConnectionMgr(87, myId, 18);
                }
            }.start();
        }else if(mClickedId == m_img_app_list.getId()){
            new Thread(){
                @Override
                public void run() {
                    m_commTask.sendCmdToConnectionMgr(87, myId, 12);
                }
            }.start();
        }else if(mClickedId == m_img_home_key.getId()){
            new Thread(){
                @Override
                public void run() {
                    m_commTask.sendCmdToConnectionMgr(87, myId, 13);
                }
            }.start();
        }else if(mClickedId == m_img_back_key.getId()){
            new Thread(){
                @Override
                public void run() {
                    m_commTask.sendCmdToConnectionMgr(87, myId, 14);
                }
            }.start();
        }else if(mClickedId == m_img_shutdown.getId()){
            Log.i(LOG_TAG, "send REMOTE_CONTROLER-POWER_ON");
            new Thread(){
                @Override
                public void run() {
                    m_commTask.sendCmdToConnectionMgr(87, myId, 28);
                    m_commTask.sendCmdToConnectionMgr(87, myId, 29);
                }
            }.start();
        }else if(mClickedId == m_img_power_on.getId()){
            Log.i(LOG_TAG, "send REMOTE_CONTROLER-SHUTDOWN");
            showReminderOfShutDowndialog();
        }
    }

    /**
     * Asks for confirmation; the yes button sends 15 then 29 from a new thread, while no only
     * closes the dialog.
     */
    private void showReminderOfShutDowndialog() {
        if (mReminderOfShutdownDialog == null) {
            mReminderOfShutdownDialog = new Dialog(mActivity, R.style.share_note_style);
            mReminderOfShutdownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mReminderOfShutdownDialog.setContentView(R.layout.dialog_two_buttons);
        }
        // Texts and listeners are set on every call because the dialog object is reused.
        TextView textTitle = (TextView) mReminderOfShutdownDialog.findViewById(R.id.text_title);
        TextView textMessage = (TextView) mReminderOfShutdownDialog.findViewById(R.id.text_message);
        TextView textLeftButton = (TextView) mReminderOfShutdownDialog.findViewById(R.id.text_left_button);
        TextView textRightButton = (TextView) mReminderOfShutdownDialog.findViewById(R.id.text_right_button);
        textTitle.setText(R.string.enter_sleep_mode);
        textMessage.setText(R.string.enter_sleep_mode_terminate_connection);
        textLeftButton.setText(R.string.no);
        textRightButton.setText(R.string.yes);
        textLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReminderOfShutdownDialog.dismiss();
            }
        });
        textRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReminderOfShutdownDialog.dismiss();
                new Thread() {
                    @Override
                    public void run() {
                        int myUserID = m_commTask.getMyUserID();
                        m_commTask.sendCmdToConnectionMgr(87, myUserID, 15);
                        m_commTask.sendCmdToConnectionMgr(87, myUserID, 29);
                    }
                }.start();
            }
        });
        mReminderOfShutdownDialog.show();
    }

    /**
     * Asks before switching apps while someone is presenting; continuing sends packageName as
     * command 87, argument 23.
     */
    private void showReminderOfProjectionDialog(final String packageName) {
        if (mReminderOfProjectionDialog == null) {
            mReminderOfProjectionDialog = new Dialog(mActivity, R.style.share_note_style);
            mReminderOfProjectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mReminderOfProjectionDialog.setContentView(R.layout.dialog_two_buttons);
        }
        TextView textTitle = (TextView) mReminderOfProjectionDialog.findViewById(R.id.text_title);
        TextView textMessage = (TextView) mReminderOfProjectionDialog.findViewById(R.id.text_message);
        TextView textLeftButton = (TextView) mReminderOfProjectionDialog.findViewById(R.id.text_left_button);
        TextView textRightButton = (TextView) mReminderOfProjectionDialog.findViewById(R.id.text_right_button);
        textTitle.setText(R.string.remind);
        textMessage.setText(R.string.switching_app);
        textLeftButton.setText(R.string.cancel);
        textRightButton.setText(R.string.continue2);
        textLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReminderOfProjectionDialog.dismiss();
            }
        });
        // Rebinding on each call makes the reused dialog send the package of the latest button
        // press, not the first.
        textRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReminderOfProjectionDialog.dismiss();
                new Thread() {
                    @Override
                    public void run() {
                        int myID = m_commTask.getMyUserID();
                        m_commTask.sendRemoteInputData(87, myID, 23, packageName);
                    }
                }.start();
            }
        });
        mReminderOfProjectionDialog.show();
    }

    /**
     * Keeps exactly one of the two audio icons visible: the off icon when muted, the on icon
     * otherwise.
     */
    public void showMute(boolean mute) {
        Log.i(LOG_TAG, "showMute isMute:" + mute);
        if (mute) {
            m_img_audio_on.setVisibility(View.GONE);
            m_img_audio_off.setVisibility(View.VISIBLE);
        } else {
            m_img_audio_on.setVisibility(View.VISIBLE);
            m_img_audio_off.setVisibility(View.GONE);
        }
    }

    /**
     * Same pairing for power: shutdown shows only m_img_shutdown, otherwise only m_img_power_on is
     * shown.
     */
    public void showShutdown(boolean shutdown) {
        if (shutdown) {
            m_img_power_on.setVisibility(View.GONE);
            m_img_shutdown.setVisibility(View.VISIBLE);
        } else {
            m_img_power_on.setVisibility(View.VISIBLE);
            m_img_shutdown.setVisibility(View.GONE);
        }
    }

    /**
     * Sends 20 to show the remote cursor or 21 to hide it, on a new thread so the caller does not
     * wait on the network.
     */
    public void showCursor(final boolean isShow) {
        new Thread(){
            @Override
            public void run() {
                int myUserID = m_commTask.getMyUserID();
                if (isShow) {
                    m_commTask.sendCmdToConnectionMgr(87, myUserID, 20);
                } else {
                    m_commTask.sendCmdToConnectionMgr(87, myUserID, 21);
                }
            }
        }.start();

    }

    /**
     * Sends 18 and then 29 from a new thread.
     */
    public void query(){
        new Thread(){
            @Override
            public void run() {
                int myUserID = m_commTask.getMyUserID();
                m_commTask.sendCmdToConnectionMgr(87, myUserID, 18);
                m_commTask.sendCmdToConnectionMgr(87, myUserID, 29);
            }
        }.start();
    }

    /**
     * Works out which projection buttons to show from connection state, device type, presenter
     * count and host role; run on the thread that owns the views. When not connected, only the
     * window reset button is hidden and the others keep their last state.
     */
    public void updateProjectstatus(){
        Log.i(LOG_TAG, "updateProjectstatus m_commTask.isConnected:" + m_commTask.isConnected);
        if(m_commTask.isConnected){
            // On this device type neither projection button is shown.
            if(m_commTask.isX100()){
                m_img_project_play_pause_connect.setVisibility(View.GONE);
                m_img_project_full.setVisibility(View.GONE);
            }else if(m_commTask.isCorp() || m_commTask.checkIfIsHost()){//corp or local connected to corp
                int presenterCount = m_commTask.getPresenterCount();
                Log.i(LOG_TAG, "updateProjectstatus presenterCount:" + presenterCount);
                // No presenters: the play icon is offered, but on a corp device where a host
                // exists and this user is not it, it is hidden.
                if(presenterCount == 0){//nobody projecting
                    m_project_icon = PROJECT_ICON_PLAY;
                    m_img_project_play_pause_connect.setImageResource(R.drawable.project_play_state);
                    m_img_project_play_pause_connect.setVisibility(View.VISIBLE);
                    if(m_commTask.isCorp() && mActivity.checkIfExistHost()){
                        if(!m_commTask.checkIfIsHost()){
                            m_img_project_play_pause_connect.setVisibility(View.GONE);
                        }
                    }
                    m_img_project_full.setVisibility(View.GONE);
                }else {
                    // Worked case as presenter: a count of 1 shows only pause, a count of 2 shows
                    // full screen and pause; a non-presenter sees full screen and play. A
                    // presenter with a negative count hits neither branch and the icons stay as
                    // they were.
                    if(m_commTask.isPresenter()){
                        if(presenterCount == 1){
                            m_img_project_full.setVisibility(View.GONE);
                            m_img_project_play_pause_connect.setVisibility(View.VISIBLE);
                            m_img_project_play_pause_connect.setImageResource(R.drawable.project_pause_state);
                            m_project_icon = PROJECT_ICON_PAUSE;
                        }else if(presenterCount > 1){
                            m_img_project_full.setVisibility(View.VISIBLE);
                            m_img_project_full.setImageResource(R.drawable.project_full_state);
                            m_img_project_play_pause_connect.setVisibility(View.VISIBLE);
                            m_img_project_play_pause_connect.setImageResource(R.drawable.project_pause_state);
                            m_project_icon = PROJECT_ICON_PAUSE;
                        }
                    }else{
                        m_img_project_full.setVisibility(View.VISIBLE);
                        m_img_project_full.setImageResource(R.drawable.project_full_state);
                        m_img_project_play_pause_connect.setVisibility(View.VISIBLE);
                        m_img_project_play_pause_connect.setImageResource(R.drawable.project_play_state);
                        m_project_icon = PROJECT_ICON_PLAY;
                    }
                }
                Log.i(LOG_TAG, "updateProjectstatus checkIfExistHost():" + mActivity.checkIfExistHost());
                // Applied after the branches above and overriding them: when a host exists and
                // this user is not it, full screen is hidden and play/pause stays only for a
                // presenter.
                if(mActivity.checkIfExistHost()){
                    Log.i(LOG_TAG, "updateProjectstatus m_commTask.checkIfIsHost():" + m_commTask.checkIfIsHost());
                    if(!m_commTask.checkIfIsHost()){
                        m_img_project_full.setVisibility(View.GONE);
                        if(!m_commTask.isPresenter()){
                            m_img_project_play_pause_connect.setVisibility(View.GONE);
                        }else{
                            m_img_project_play_pause_connect.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }else {//local
                // Local connection: play/pause appears only as pause for a current presenter, and
                // full screen is never shown.
                m_img_project_play_pause_connect.setVisibility(View.GONE);
                if (m_commTask.isPresenter()) {
                    m_img_project_play_pause_connect.setVisibility(View.VISIBLE);
                    m_img_project_play_pause_connect.setImageResource(R.drawable.project_pause_state);
                    m_project_icon = PROJECT_ICON_PAUSE;
                }
                m_img_project_full.setVisibility(View.GONE);
            }
            // On devices that support window zoom the window status then decides both buttons: -1
            // hides both, 0 shows only full screen, 1 and 2 show only window reset, 1 also
            // resetting its image. Any other value leaves both as set above.
            if(m_commTask.isNTCanvas() && m_commTask.getSupportMirroringWindowZoom()){//NT or Canvas
                switch (m_commTask.getWindowStatus()){
                    case -1:
                        m_img_project_window_reset.setVisibility(View.GONE);
                        m_img_project_full.setVisibility(View.GONE);
                        break;
                    case 0:
                        m_img_project_window_reset.setVisibility(View.GONE);
                        m_img_project_full.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        m_img_project_window_reset.setVisibility(View.VISIBLE);
                        m_img_project_window_reset.setImageResource(R.drawable.project_window_reset_state);
                        m_img_project_full.setVisibility(View.GONE);
                        break;
                    case 2:
                        m_img_project_window_reset.setVisibility(View.VISIBLE);
                        m_img_project_full.setVisibility(View.GONE);
                        break;
                }
            }
        }else{
            m_img_project_window_reset.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the animation resource into the view, so getDrawable returns an AnimationDrawable that
     * is kept and started; hideUploadingIcon stops it later.
     */
    public void showUploadingIcon(){
        m_img_uploading_icon.setVisibility(View.VISIBLE);
        m_img_uploading_icon.setImageResource(R.anim.uploading_icon_anim);
        m_img_uploading_icon_animation = (AnimationDrawable) m_img_uploading_icon.getDrawable();
        m_img_uploading_icon_animation.start();
    }

    public void hideUploadingIcon(){
        // Null checks let this run safely before any upload has shown the icon.
        if(m_img_uploading_icon_animation != null){
            m_img_uploading_icon_animation.stop();
        }
        if(m_img_uploading_icon != null){
            m_img_uploading_icon.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as showUploadingIcon for the download indicator.
     */
    public void showDownloadingIcon(){
        if(m_img_downloading_icon != null){
            m_img_downloading_icon.setVisibility(View.VISIBLE);
            m_img_downloading_icon.setImageResource(R.anim.downloading_icon_anim);
        }
        m_img_downloading_icon_animation = (AnimationDrawable) m_img_downloading_icon.getDrawable();
        m_img_downloading_icon_animation.start();
    }

    /**
     * Stops the stored animation, if any, before hiding the view, so a later show starts from a
     * fresh drawable.
     */
    public void hideDownloadingIcon(){
        if(m_img_downloading_icon_animation != null){
            m_img_downloading_icon_animation.stop();
        }
        if(m_img_downloading_icon != null){
            m_img_downloading_icon.setVisibility(View.GONE);
        }
    }

}
