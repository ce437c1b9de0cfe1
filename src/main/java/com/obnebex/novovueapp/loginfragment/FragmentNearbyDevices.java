package com.obnebex.novovueapp.loginfragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.network.ScanIp;

import java.util.ArrayList;

/**
 * Lists the receivers found nearby (UDP scan and DNS-SD). The list comes from the activity
 * through setNearbyList and updateIpList; refresh empties it and scans again.
 */
public class FragmentNearbyDevices extends LoginListFragment {
    private static FragmentNearbyDevices mFragmentNearbyDevices;
    private ArrayList<ScanIp> mNearbyList;
    public FragmentNearbyDevices(){
        LOG_TAG = "FragmentNearbyDevices";
    }

    public static FragmentNearbyDevices newInstance() {
        if(mFragmentNearbyDevices == null) {
            mFragmentNearbyDevices = new FragmentNearbyDevices();
        }
        return mFragmentNearbyDevices;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        m_text_title.setText(getResources().getString(R.string.nearby_devices_title));
        m_img_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(LOG_TAG, "click scan");
                mActivity.cleanNearByList();
                mActivity.scanNearByDevices();
            }
        });
        showList(mNearbyList);
        return v;
    }

    public void setNearbyList(ArrayList<ScanIp> list) {
        mNearbyList = list;
    }

    /**
     * Called even while the fragment has no view, and the list may be null.
     */
    public void updateIpList(ArrayList<ScanIp> nearby_list) {
        mNearbyList = nearby_list;
        showList(mNearbyList);
    }
}
