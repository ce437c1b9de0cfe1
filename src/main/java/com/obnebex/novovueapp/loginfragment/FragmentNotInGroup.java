/*
 * Shows the address and room name passed in through setParam next to an editable username, and
 * lets the user retry the connection under that name. The username is written to shared
 * preferences when Enter is pressed and again on retry. Retry also hands the name to the activity,
 * switches to the connecting screen, and starts the connection 300 ms later. One instance is
 * shared statically, so values set through setParam or setUsername stay until overwritten.
 */
package com.obnebex.novovueapp.loginfragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnebex.novovueapp.ConnectionActivity;
import com.obnebex.novovueapp.R;

public class FragmentNotInGroup extends Fragment{
    final String LOG_TAG = "FragmentSameName";
    /**
     * Returned by every newInstance call, so fields set on it survive between displays.
     */
    private static FragmentNotInGroup mFragment;
    private ConnectionActivity mActivity;
    private EditText m_editUsername;
    private ImageView m_img_delete;
    private Button m_btnRetry;
    private String m_username = "";
    private String m_ip;
    private String m_room_name;
    public FragmentNotInGroup(){}
    public static FragmentNotInGroup newInstance() {
        if(mFragment == null) {
            mFragment = new FragmentNotInGroup();
        }
        return mFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (ConnectionActivity)getActivity();
        View v = inflater.inflate(R.layout.fragment_not_in_group, container, false);
        TextView text_ip = (TextView)v.findViewById(R.id.text_ip);
        TextView text_room_name = (TextView)v.findViewById(R.id.text_room_name);
        // INVISIBLE rather than GONE keeps the empty line's space in the layout.
        if(m_ip != null) {
            text_ip.setVisibility(View.VISIBLE);
            text_ip.setText(m_ip);
        } else {
            text_ip.setVisibility(View.INVISIBLE);
        }
        if(m_room_name != null) {
            text_room_name.setVisibility(View.VISIBLE);
            text_room_name.setText(m_room_name);
        } else {
            text_room_name.setVisibility(View.INVISIBLE);
        }
        m_editUsername = (EditText)v.findViewById(R.id.editUsername);
        m_img_delete = (ImageView)v.findViewById(R.id.img_delete);
        // The clear icon empties the field; the focus listener below shows the icon, and nothing
        // here hides it again.
        m_img_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_editUsername.setText("");
            }
        });
        m_btnRetry = (Button)v.findViewById(R.id.btnRetry);
        m_editUsername.setText(m_username);
        m_editUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    m_img_delete.setVisibility(View.VISIBLE);
                }
            }
        });

        m_editUsername.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean b = false;
                // Returning true for Enter consumes the key, so the EditText does not handle it
                // itself; other keys return false and pass through.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    Log.i(LOG_TAG,"click enter");
                    saveUserName(m_editUsername.getText().toString());
                    InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The root view's window token names the window whose soft keyboard is hidden.
                    View rootView = v.getRootView();
                    if (rootView != null) {
                        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                    } else {
                        imm.hideSoftInputFromWindow(new View(mActivity).getWindowToken(), 0);
                    }
                    b = true;
                }
                return b;
            }
        });

        m_btnRetry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The name is saved and passed to the activity before showConnectingFragment is
                // requested, and startConnect is posted afterwards, so connecting begins only once
                // the screen switch has been asked for.
                final String username = m_editUsername.getText().toString();
                saveUserName(username);
                mActivity.setUserName(username);
                mActivity.showConnectingFragment();

                // wait 300 ms then start connect
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mActivity.startConnect();
                    }
                }, 300);
            }
        });

        return v;
    }

    private void saveUserName(String name) {
        // m_username is updated too, so a rebuilt view shows the last saved name.
        m_username = name;
        // Preferences file "NovoVueApp" with mode 0 (private); commit writes synchronously under
        // key "username", and its success result is ignored.
        SharedPreferences pref = mActivity.getSharedPreferences("NovoVueApp", 0);
        pref.edit().putString("username",m_username).commit();
    }

    public void setUsername(String username) {
        // Only read in onCreateView, so it shows up in the field the next time the view is built.
        m_username = username;
    }

    public void setParam(String ip, String room_name, String username) {
        // Must be called before the view is built for the values to appear, because onCreateView
        // is the only place they are read.
        m_ip = ip;
        m_room_name = room_name;
        m_username = username;
    }

}
