/*
 * Shows the devices found by a lookup-server search and lets the user refresh that search or, in
 * portrait, go back through the top bar. Search results arrive from outside through updateIpList
 * or setLookupList and are kept in mLookupList. A list that arrives while no view exists is stored
 * and not drawn. onCreateView schedules the first search 2.5 seconds after the view is built, and
 * the refresh button clears both the activity's list and this one before searching again. On
 * detach, a flag set through setNeedRestartQrcode makes the fragment ask the activity to restart
 * QR code scanning, once.
 */
package com.obnebex.novovueapp.loginfragment;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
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
import com.obnebex.novovueapp.adapter.LookupAdapter;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.network.LookupServerXmlParser;

import java.util.List;

public class FragmentDeviceDirectory extends Fragment{
    final private String LOG_TAG = "FragmentDeviceDirectory";
    private ListView m_nearby_listview;
    private LookupAdapter m_ipAdapter;
    private RelativeLayout m_top_layout;
    private ImageView m_img_back;
    private ImageView m_img_refresh;
    private TextView m_text_title;
    private CommTask m_commTask;
    private LoginActivity mActivity;
    /**
     * One shared instance held statically, so the stored list and the restart flag carry over each
     * time the fragment is handed out again.
     */
    private static FragmentDeviceDirectory mFragmentDeviceDirectory;
    private int m_orientation;
    private TextView m_text_error;
    private List<LookupServerXmlParser.Device> mLookupList;
    private View m_line;
    private boolean mIsNeedRestartQrCode;
    public FragmentDeviceDirectory(){}

    public static FragmentDeviceDirectory newInstance() {
        // Created on the first call only, and every later call returns that same object.
        if(mFragmentDeviceDirectory == null) {
            mFragmentDeviceDirectory = new FragmentDeviceDirectory();
        }
        return mFragmentDeviceDirectory;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView");
        mActivity = (LoginActivity)getActivity();
        // Fetched only when no task is held yet, so a view rebuilt later keeps the task it already
        // has.
        if(m_commTask == null) {
            m_commTask = CommTask.getInstance();
        }
        View v = inflater.inflate(R.layout.fragment_nearby_devices, container, false);
        m_top_layout = (RelativeLayout)v.findViewById(R.id.top_layout);
        m_text_title = (TextView)v.findViewById(R.id.text_title);
        m_img_back = (ImageView)v.findViewById(R.id.back);
        m_img_refresh = (ImageView)v.findViewById(R.id.img_refresh);
        m_text_title.setText(getResources().getString(R.string.device_directory));
        m_img_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(LOG_TAG, "click scan");
                mActivity.cleanLookupList();
                // Passing the now-empty list to updateIpList builds an empty adapter, so old rows
                // vanish before the new search reports; when no list has been stored yet, nothing
                // is redrawn.
                if(mLookupList != null) {
                    mLookupList.clear();
                    updateIpList(mLookupList);
                }
                if(m_commTask != null) {
                    m_commTask.searchLookupServer();
                }
            }
        });
        m_orientation = getResources().getConfiguration().orientation;
        // Only in portrait does the top bar get the touch and click listeners; in other
        // orientations it does nothing.
        if(m_orientation == Configuration.ORIENTATION_PORTRAIT) {
            m_top_layout.setOnTouchListener(new View.OnTouchListener() {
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
                    // Returning false leaves the event unconsumed, so the click listener below
                    // still receives it and calls onBackPressed.
                    return false;
                }
            });
            m_top_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(LOG_TAG, "click m_top_layout");
                    mActivity.onBackPressed();
                }
            });
        }
        m_text_error = (TextView)v.findViewById(R.id.text_error);
        m_nearby_listview = (ListView) v.findViewById(R.id.nearby_list);
        m_line = (View)v.findViewById(R.id.view);
        // The separator stays hidden until updateIpList shows the list.
        m_line.setVisibility(View.GONE);

        m_nearby_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // start the first lookup search after a delay
        if(m_commTask != null) {
            // The Handler binds to the looper of the thread running onCreateView, and the search
            // starts 2500 ms later.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    m_commTask.searchLookupServer();
                }
            }, 2500);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing m_text_error marks that no view exists, and showError and updateIpList check it
        // so they can be called while the fragment is off screen.
        m_nearby_listview = null;
        m_ipAdapter = null;
        m_top_layout = null;
        m_img_back = null;
        m_img_refresh = null;
        m_text_title = null;
        m_text_error = null;
        m_line = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(LOG_TAG,"onDetach mIsNeedRestartQrCode:"+mIsNeedRestartQrCode);
        if(mIsNeedRestartQrCode) {
            // The flag is cleared before startQrcode is called, so each setNeedRestartQrcode(true)
            // triggers one restart; mActivity is dropped only after that call.
            mIsNeedRestartQrCode = false;
            mActivity.startQrcode();
        }
        mActivity = null;
    }

    public void setLookupList(List<LookupServerXmlParser.Device> list) {
        // Only stores the list; it is drawn the next time updateIpList runs with a view present.
        mLookupList = list;
    }

    public void showError() {
        // Without a view there is nothing to hide or show, so the call does nothing.
        if (m_text_error == null) {
            return;
        }
        m_text_error.setVisibility(View.VISIBLE);
        m_line.setVisibility(View.GONE);
        m_nearby_listview.setVisibility(View.GONE);
    }

    public void updateIpList(List<LookupServerXmlParser.Device> lookup_list) {
        Log.i(LOG_TAG, "updateIpList lookup_list size:"+lookup_list.size());
        // With no view, the list is kept so a later call can draw it.
        if (m_text_error == null) {
            mLookupList = lookup_list;
            return;
        }
        m_text_error.setVisibility(View.GONE);
        mLookupList = lookup_list;
        if (mLookupList != null) {
            Log.i(LOG_TAG, "updateIpList mLookupList size:"+mLookupList.size()+" m_ipAdapter:"+m_ipAdapter);
            if (mLookupList != null && getActivity() != null) {
                // A fresh adapter is built on each call instead of refreshing the old one; if
                // getActivity() is null, the previous adapter, or null, is set on the list
                // instead.
                m_ipAdapter = new LookupAdapter(getActivity(), R.layout.lookup_row, mLookupList);
            }
            m_nearby_listview.setAdapter(m_ipAdapter);
            m_line.setVisibility(View.VISIBLE);
            m_nearby_listview.setVisibility(View.VISIBLE);
        }
    }

    public void setNeedRestartQrcode(boolean b) {
        // Only the stored flag changes here, and onDetach reads it.
        Log.i(LOG_TAG, "setNeedRestartQrcode b:"+b);
        mIsNeedRestartQrCode = b;
    }

}
