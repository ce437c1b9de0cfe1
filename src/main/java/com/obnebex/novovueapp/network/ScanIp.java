/*
 * Holds one scanned ip with its room, date and isHistory flag, defaulting to empty strings and
 * false.
 */
package com.obnebex.novovueapp.network;

public class ScanIp {
    public String ip;
    public String room;
    public String date;
    public boolean isHistory;

    public ScanIp(){
        ip = "";
        room = "";
        date = "";
        isHistory = false;
    }
}
