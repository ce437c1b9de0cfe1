/*
 * Shows why a connection did not lead into a presentation, along with the current Wi-Fi network,
 * the target address and the room or meeting, and offers a retry. The SSID line is underlined and
 * opens the system Wi-Fi settings when tapped, and onResume refreshes it when the user comes back.
 * The values shown come from setParam on a single shared instance, so they must be set before the
 * view is built.
 */
package com.obnebex.novovueapp.loginfragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnebex.novovueapp.ConnectionActivity;
import com.obnebex.novovueapp.R;

public class FragmentNotInPresentation extends Fragment{
    final String LOG_TAG = "FragmentNotInPresentation";
    /**
     * Shared by every newInstance call, so parameters stay set until setParam replaces them.
     */
    private static FragmentNotInPresentation mFragment;
    private ConnectionActivity mActivity;
    private TextView m_text_ssid;
    private TextView m_text_ip;
    private TextView m_text_room_name;
    private TextView m_text_retry;
    private String m_ip, m_ip2, m_room_name, m_meeting_id;
    private final int MAX_COUNT_DOWN_SECOND = 15;
    public FragmentNotInPresentation(){}

    public static FragmentNotInPresentation newInstance() {
        if(mFragment == null) {
            mFragment = new FragmentNotInPresentation();
        }
        return mFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (ConnectionActivity)getActivity();
        View v = inflater.inflate(R.layout.fragment_not_in_presentation, container, false);
        m_text_ssid = (TextView)v.findViewById(R.id.ssid);
        m_text_ssid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        // The underline is added to the existing paint flags so the SSID reads as a link.
        m_text_ssid.setPaintFlags(m_text_ssid.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        setSsid();

        m_text_ip = (TextView)v.findViewById(R.id.text_ip);
        m_text_room_name = (TextView)v.findViewById(R.id.text_room_name);
        if(m_ip != null) {
            m_text_ip.setText(m_ip);
        }
        // A non-empty second address replaces the first text with both on separate lines, for
        // example "A" and "B" become "A\nB".
        if(m_ip2 != null && m_ip2.length() > 0) {
            m_text_ip.setText(m_ip+"\n"+m_ip2);
        }
        if(m_room_name  != null) {
            m_text_room_name.setText(m_room_name);
        }
        // A non-empty meeting id takes precedence over the room name in the same field.
        if(m_meeting_id != null && m_meeting_id.length() > 0) {
            m_text_room_name.setText(m_meeting_id);
        }
        m_text_retry = (TextView)v.findViewById(R.id.text_retry);
        m_text_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a meeting id present, retry only switches to the connecting screen and does
                // not call startConnect.
                if(m_meeting_id != null && m_meeting_id.length() > 0) {
                    mActivity.showConnectingFragment();
                    return;
                }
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

    private void setSsid() {
        // When Wi-Fi is on but getSSID returns null, the previous text is left in place.
        if(mActivity.isWifiOn()) {
            String ssid = mActivity.getSSID();
            if(ssid != null) {
                m_text_ssid.setText(ssid);
            }
        } else {
            m_text_ssid.setText(getString(R.string.off));
        }
    }

    // re-set ssid
    @Override
    public void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onResume");
        // Reread here so the text is current after returning from the Wi-Fi settings opened by the
        // SSID tap.
        setSsid();
    }


    public void setParam(String ip, String ip2, String room_name, String meeting_id) {
        m_ip = ip;
        m_ip2 = ip2;
        m_room_name = room_name;
        m_meeting_id = meeting_id;
    }


}
