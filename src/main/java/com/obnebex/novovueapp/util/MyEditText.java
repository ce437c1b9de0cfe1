/*
 * EditText whose input connection turns a backspace in an empty field into a request to the
 * hosting LoginActivity to focus the previous field. The wrapper checks the length before the
 * delete reaches the field: with one character the first backspace empties it and only the next
 * one moves focus. Keyboards that delete through deleteSurroundingText are routed into the same
 * key-event check.
 */
package com.obnebex.novovueapp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.obnebex.novovueapp.LoginActivity;

public class MyEditText
        extends EditText {
    private String TAG = "MyEditText";
    private LoginActivity mActivity;
    /**
     * Refers to the outer view, so the inner wrapper can read its text and id.
     */
    private MyEditText mEditText;
    public MyEditText(Context context) {
        super(context);
        Log.i(TAG, "MyEditText 1");
        mEditText = this;
    }

    public MyEditText(Context context, AttributeSet attrs, int arg2) {
        super(context, attrs, arg2);
        Log.i(TAG, "MyEditText 2");
        mEditText = this;
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.i(TAG, "MyEditText 3");
        mEditText = this;

        // Only this constructor sets mActivity, and it requires the context to be a LoginActivity
        // or the cast fails; the other constructors leave no activity to notify.
        mActivity = (LoginActivity)context;
    }
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

        // Wraps the platform connection, passing true for InputConnectionWrapper's mutable flag.
        return new ZanyInputConnection(super.onCreateInputConnection(outAttrs),
                true);
    }
    private class ZanyInputConnection
            extends InputConnectionWrapper {

        public ZanyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only ACTION_DOWN is checked, so one backspace asks for the focus change at most
            // once.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_DEL){
                // special handling DEL key here
                Log.e(TAG, "### sendKeyEvent:: delete length:"+mEditText.getText().length());
                if (mEditText.getText().length() == 0){
                    mActivity.focusPreviousMeetindIdField(mEditText.getId());
                }
            }

            return super.sendKeyEvent(event);

        }

        @Override
        public boolean deleteSurroundingText(int before, int after) {

            // A one-character delete before the cursor is re-sent as DEL down and up events so it
            // passes through sendKeyEvent's empty-field check. Because of &&, the up event is
            // skipped when the down event returns false. Other delete sizes go straight to the
            // wrapped connection.
            if (before == 1 && after == 0){
                // backspace
                Log.e(TAG, "### deleteSurroundingText::");
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));

            }

            return super.deleteSurroundingText(before, after);
        }

    }
}
