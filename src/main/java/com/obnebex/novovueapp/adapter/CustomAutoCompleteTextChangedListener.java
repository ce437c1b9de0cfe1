package com.obnebex.novovueapp.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import com.obnebex.novovueapp.LoginActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.network.ScanIp;

import java.util.ArrayList;

/**
 * Filters the nearby and history entries by the typed text (ip or room name, case-insensitive).
 * The filtered list is both the suggestion list and LoginActivity's mFilterIp, so a picked
 * position indexes the entry shown. The text that picking a suggestion puts in the field is not
 * filtered, so the list stays as it was when picked.
 */
public class CustomAutoCompleteTextChangedListener implements TextWatcher {
    private final LoginActivity mActivity;

    /**
     * The context must be a LoginActivity, or the cast fails.
     */
    public CustomAutoCompleteTextChangedListener(Context context) {
        mActivity = (LoginActivity) context;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence userInput, int start, int before, int count) {
        if (mActivity.m_editIp.isPerformingCompletion()) return;
        String text = userInput.toString().toLowerCase();
        ArrayList<ScanIp> filtered = new ArrayList<ScanIp>();
        for (ScanIp ip : mActivity.getAllList()) {
            if (ip.ip.toLowerCase().contains(text) || ip.room.toLowerCase().contains(text)) {
                filtered.add(ip);
            }
        }
        mActivity.setFilterIp(filtered);
        mActivity.mIpAdapter = new IpAdapter(mActivity, R.layout.ip_list_row, filtered, true);
        mActivity.m_editIp.setAdapter(mActivity.mIpAdapter);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
