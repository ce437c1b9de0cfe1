/*
 * Shows the connection history on the shared list screen. onCreateView hides the refresh icon and
 * calls updateList, which reads the activity's history list, shows or hides the history icon by
 * its size, then passes it to showList. clearHistory deletes each entry by its ip but does not
 * call updateList itself.
 */
package com.obnebex.novovueapp.loginfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.network.ScanIp;

import java.util.ArrayList;

/**
 * Lists the past connections kept in the connection DB. The activity's delete-all icon shows
 * while the last list shown has entries.
 */
public class FragmentHistory extends LoginListFragment {
    private static FragmentHistory mFragmentHistory;
    public FragmentHistory(){
        LOG_TAG = "FragmentHistory";
    }

    /**
     * Gives one instance for the whole process: the first call creates it, and later calls return
     * that same object, even after its view is gone.
     */
    public static FragmentHistory newInstance() {
        if(mFragmentHistory == null) {
            mFragmentHistory = new FragmentHistory();
        }
        return mFragmentHistory;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        m_text_title.setText(getResources().getString(R.string.history_title));
        m_img_refresh.setVisibility(View.GONE);
        updateList();
        return v;
    }

    public void clearHistory() {
        for (ScanIp ip : mActivity.getHistoryList()) {
            mActivity.deleteIp(ip.ip);
        }
    }

    public void updateList() {
        ArrayList<ScanIp> list = mActivity.getHistoryList();
        if (list.size() > 0) {
            mActivity.showHistoryIcon();
        } else {
            mActivity.hideHistoryIcon();
        }
        showList(list);
    }
}
