/*
 * Holds one download's file name, file id, sender id, password and state; only state gets a
 * default, the empty string.
 */
package com.obnebex.novovueapp.util;

public class DownloadRecord {
    public String file_name;
    public String file_id;
    public int sender_id;
    public String password;
    public String state;
    public DownloadRecord(){
        state = "";
    }
}
