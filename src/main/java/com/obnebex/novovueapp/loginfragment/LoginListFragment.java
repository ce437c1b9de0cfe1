/*
 * Subclasses call super.onCreateView first: it inflates the shared layout, sets mActivity, and
 * sets the view fields they then change. A tap on a row hands that row's ScanIp to
 * gotoConnectionActivity. showList puts in a new IpAdapter on each call, so callers pass the whole
 * list. setNeedRestartQrcode arms a flag, and the next onDetach then calls startQrcode on the
 * activity.
 */
package com.obnebex.novovueapp.loginfragment;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnebex.novovueapp.LoginActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.adapter.IpAdapter;
import com.obnebex.novovueapp.network.ScanIp;

import java.util.ArrayList;

/**
 * The list screen shared by FragmentNearbyDevices and FragmentHistory (layout
 * fragment_nearby_devices, as FragmentDeviceDirectory): a title bar that acts as back in portrait,
 * a refresh icon and a list of receivers; a tap connects to the receiver.
 */
abstract class LoginListFragment extends Fragment {
    protected String LOG_TAG = "LoginListFragment";
    private ListView m_listview;
    private ImageView m_img_back;
    protected ImageView m_img_refresh;
    protected TextView m_text_title;
    protected LoginActivity mActivity;
    private View m_line;
    private boolean mIsNeedRestartQrCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView");
        // mActivity is set only here, so any method that uses it, here or in a subclass, needs
        // onCreateView to have run first.
        mActivity = (LoginActivity)getActivity();
        View v = inflater.inflate(R.layout.fragment_nearby_devices, container, false);
        RelativeLayout top_layout = (RelativeLayout)v.findViewById(R.id.top_layout);
        m_text_title = (TextView)v.findViewById(R.id.text_title);
        m_img_back = (ImageView)v.findViewById(R.id.back);
        m_img_refresh = (ImageView)v.findViewById(R.id.img_refresh);
        // Only the portrait layout makes the top bar act as a back button.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Only tints the title and back icon while pressed, and restores them on release.
            top_layout.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            m_text_title.setTextColor(getResources().getColor(R.color.green2));
                            m_img_back.setImageResource(R.drawable.back_selected);
                            break;
                        case MotionEvent.ACTION_UP:
                            m_text_title.setTextColor(getResources().getColor(R.color.black2));
                            m_img_back.setImageResource(R.drawable.web_back);
                            break;
                    }
                    // Returning false leaves the touch unconsumed, so the click listener below
                    // still gets it and does the back.
                    return false;
                }
            });
            top_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(LOG_TAG, "click top_layout");
                    mActivity.onBackPressed();
                }
            });
        }
        m_listview = (ListView) v.findViewById(R.id.nearby_list);
        m_line = v.findViewById(R.id.view);
        // The divider stays hidden until showList has put a list in place.
        m_line.setVisibility(View.GONE);
        m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mActivity.gotoConnectionActivity((ScanIp) parent.getItemAtPosition(position));
            }
        });
        return v;
    }

    /**
     * Shows the list; does nothing while the fragment has no view or the list is null.
     */
    protected void showList(ArrayList<ScanIp> list) {
        // Covers calls made before the view exists and calls made after detach. Nothing is stored
        // here when a call is skipped, so each subclass shows its list again in its own
        // onCreateView.
        if (list == null || m_listview == null || getActivity() == null) {
            return;
        }
        Log.i(LOG_TAG, "showList size:" + list.size());
        // Replaces any earlier adapter rather than updating it. An empty list still gets an
        // adapter and makes the divider visible.
        m_listview.setAdapter(new IpAdapter(getActivity(), R.layout.ip_list_row, list, false));
        m_line.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(LOG_TAG,"onDetach mIsNeedRestartQrCode:"+mIsNeedRestartQrCode);
        // Cleared first, so a later detach restarts the scanner only if it is set again.
        if(mIsNeedRestartQrCode) {
            mIsNeedRestartQrCode = false;
            mActivity.startQrcode();
        }
    }

    /**
     * True makes the next detach restart the QR scanner; false cancels a pending restart.
     */
    public void setNeedRestartQrcode(boolean b) {
        Log.i(LOG_TAG, "setNeedRestartQrcode b:"+b);
        mIsNeedRestartQrCode = b;
    }
}
