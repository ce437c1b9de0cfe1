package com.obnebex.novovueapp.adapter;

import android.content.Context;

import com.obnebex.novovueapp.network.ScanIp;

import java.util.ArrayList;

/**
 * Row of the "reconnect last session" popup: the same row as IpAdapter (ip and room name).
 */
public class LastConnectionIpAdapter extends IpAdapter {

    /**
     * The context must be a LoginActivity, or the cast in IpAdapter fails.
     */
    public LastConnectionIpAdapter(Context context, int resource, ArrayList<ScanIp> list) {
        super(context, resource, list, false);
    }
}
