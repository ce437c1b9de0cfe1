package com.obnebex.novovueapp.network;

/**
 * One user of the session as CommTask keeps it in client_record (online users) and group_record
 * (the class list, where offline entries have device_id -1).
 */
public class ClientRecord {
    public int device_id;
    public String device_name;
    /** The person's name from the class list; null or "" when there is none. */
    public String user_name;
    public int device_type;
    public int device_state;
    public boolean isOnLine;
    public long login_time;

    // Feature flags the app system service reports for this client.
    public int airNoteWindow;
    public boolean hasEventTypeAirnote;
    public int userList;
    public int preview;
    public int replyToQuery;
    public int votingStudent;
}
