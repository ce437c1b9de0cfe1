package com.obnebex.novovueapp.network;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommTask extends Thread {

    private final Object m_userlist_sync_object;
    private Socket m_com_socket;

    private byte[] m_recvbuf;
    private Handler m_mainHandler;

    private String m_com_serverIP;

    private int m_download_server_https_port;
    /**
     * Static, so the version is shared by every instance.
     */
    public static double double_rva_version;

    public ArrayList<ClientRecord> client_record = new ArrayList<>();
    public ArrayList<ClientRecord> group_record;

    private int myUserID;
    public String nvc_model;

    private boolean m_is_wait_present;
    Object presentObj;
    private String connecting_ssid;
    private String rva_wifi_ip;
    private String lan_ip;
    private String m_usb_ip;
    /**
     * One slot per split-screen index 0-3, each 0 until the feature list supplies a value.
     */
    private int[] m_split_screen_numbers_frames = {0, 0, 0, 0};

    public boolean isFullScreen;

    private String m_application_type;
    private int m_max_video_clip_number;
    private boolean m_support_video_clip_window_zoom;
    private boolean m_support_mirroring_window_zoom;
    private boolean m_support_download_service;
    private boolean m_support_app_system_service;
    private boolean m_support_feature_list;
    private boolean m_support_airnote;
    private float m_airnote_version;
    private boolean m_support_voting;
    private float m_voting_version;
    private boolean m_support_chromebook_mirroring;
    private boolean m_support_remote_control;

    private AppSystemServiceClient mAppSystemServiceClient;

    public boolean getSupportDownloadService() {
        return m_support_download_service;
    }

    public boolean getSupportVideoClipWindowZoom(){
        return m_support_video_clip_window_zoom;
    }

    public boolean getSupportMirroringWindowZoom(){
        return m_support_mirroring_window_zoom;
    }

    public boolean getSupportAppSystemService(){
        return m_support_app_system_service;
    }

    public boolean getSupportAirNote(){
        return m_support_airnote;
    }

    public float getAirNoteVersion(){
        return m_airnote_version;
    }

    public boolean getSupportVoting(){
        return m_support_voting;
    }

    public float getVotingVersion(){
        return m_voting_version;
    }

    public boolean isAirNoteVersionInSupportRange() {
        // Both bounds are inclusive. The default of 0 means no reported version is outside the
        // range.
        return m_airnote_version >= 2.0 && m_airnote_version <= 3.0;
    }

    /**
     * Keys that are absent keep their earlier values. Presence-only keys only ever set their flag
     * to true and never clear it.
     */
    private void parseFeatureList(String msg) {
        try {
            JSONObject json_obj = new JSONObject(msg);
            if (json_obj.has("application_type")) {
                m_application_type = json_obj.getString("application_type");
            }
            if (json_obj.has("max_video_clip_number")) {
                String max_video_clip_number = json_obj.getString("max_video_clip_number");
                if (max_video_clip_number.length() > 0) {
                    try {
                        m_max_video_clip_number = Integer.parseInt(max_video_clip_number);
                        Log.i("CommTask", "parseFeatureList m_max_video_clip_number:" + m_max_video_clip_number);
                    } catch (NumberFormatException e) {}
                }
            }

            if (json_obj.has("video_clip_window_zoom")) {
                m_support_video_clip_window_zoom = true;
            }

            if (json_obj.has("mirroring_window_zoom")) {
                m_support_mirroring_window_zoom = true;
            }

            if (json_obj.has("download_service")) {
                // Boolean.parseBoolean yields true only for "true", ignoring case. Any other text
                // turns the feature off.
                m_support_download_service = Boolean.parseBoolean(json_obj.getString("download_service"));
            }

            if (json_obj.has("app_system_service")) {
                m_support_app_system_service = Boolean.parseBoolean(json_obj.getString("app_system_service"));
                if (m_support_app_system_service && getSupportAppSystemService()) {
                    mAppSystemServiceClient = AppSystemServiceClient.getInstance();
                    mAppSystemServiceClient.setServerIp(m_com_serverIP);
                    mAppSystemServiceClient.setLoginName(get_device_name());
                }
            }

            if (json_obj.has("split_screen_numbers_frames")) {
                JSONArray split_screen_numbers_frames = json_obj.getJSONArray("split_screen_numbers_frames");
                if (split_screen_numbers_frames != null) {
                    for (int i=0; i<split_screen_numbers_frames.length(); i++){
                        String frames = split_screen_numbers_frames.getString(i);
                        Log.i("CommTask", "split_screen_numbers_frames frames:" + frames);
                        if (frames != null && frames.length() > 0) {
                            // Only the first four entries are stored. Extra entries are logged and
                            // dropped, and empty entries leave their slot unchanged.
                            if (i < m_split_screen_numbers_frames.length) {
                                m_split_screen_numbers_frames[i] = Integer.parseInt(frames);
                            }
                        }
                    }
                }
            }

            if (json_obj.has("airnote")) {
                m_support_airnote = Boolean.parseBoolean(json_obj.getString("airnote"));
            }

            if (json_obj.has("airnote_version")) {
                // An empty string keeps the previous version, and so does an unparsable one,
                // because its exception is swallowed.
                if (!json_obj.getString("airnote_version").isEmpty()) {
                    try {
                        m_airnote_version = Float.parseFloat(json_obj.getString("airnote_version"));
                    } catch (NumberFormatException e) {}
                }
            }

            if (json_obj.has("voting")) {
                m_support_voting = Boolean.parseBoolean(json_obj.getString("voting"));
            }

            if (json_obj.has("voting_version")) {
                if (!json_obj.getString("voting_version").isEmpty()) {
                    try {
                        m_voting_version = Float.parseFloat(json_obj.getString("voting_version"));
                    } catch (NumberFormatException e) {}
                }
            }

            // getInt throws JSONException on a non-numeric value. The outer catch then skips every
            // key after this one, while fields set above stay applied.
            if (json_obj.has("download_server_https_port")) {
                m_download_server_https_port = json_obj.getInt("download_server_https_port");
                Log.i("CommTask", "download_server_https_port:" + m_download_server_https_port);
            }

            if (json_obj.has("chromebook_mirroring")) {
                m_support_chromebook_mirroring = json_obj.getBoolean("chromebook_mirroring");
            }

            if (json_obj.has("remote_controller")) {
                m_support_remote_control = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // waits up to 500 ms for a presenter state update, then asks the main handler to refresh
    private void waitStateChange()
    {
        // The flag is set before the thread starts, so an updateState call that arrives in between
        // still sees it and notifies.
        m_is_wait_present = true;
        Thread nt = new Thread(){
            @Override
            public void run() {
                synchronized (presentObj) {
                    try {
                        Log.i("CommTask","wait present");
                        // The wait ends on notify from updateState or after 500 ms. Either way
                        // message 60 is posted and the flag is cleared.
                        presentObj.wait(500);
                        Log.i("CommTask","notify present");
                        m_is_wait_present = false;
                        Message msg =  new Message();
                        msg.what = 60;

                        m_mainHandler.sendMessage(msg);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        nt.start();
    }

    /**
     * Collapses runs of spaces into one and trims the ends. For example, "  a   b " becomes "a b".
     * Only space characters are collapsed, and blank input returns "".
     */
    public String getNewName(String origin)
    {
        String old_name = origin.trim();
        String[] name_array = old_name.split(" ");
        System.out.println("name_array.length:" + name_array.length);
        String new_name = "";
        for(int x=0; x<name_array.length; x++)
        {
            if(name_array[x].length() <= 0)
                continue;

            System.out.println("name_array[" + x + "]: " + name_array[x]);
            new_name += name_array[x] + " ";
        }

        new_name = new_name.trim();

        return new_name;
    }

    public boolean isPresenter()
    {
        // True if my id is in the presenter list or equals the single presenter id.
        int[] presenter_array = getPresenters();
        int my_id = getMyUserID();
        int presenter_list = getOnePresenter();

        if(isPresenter(my_id, presenter_array) || (my_id == presenter_list))
            return true;

        return false;
    }

    public boolean isPresenter(int my_id, int[] presenter_array)
    {
        for(int x=0; x<presenter_array.length; x++)
        {
            if(my_id == presenter_array[x])
            {
                return true;
            }

        }

        return false;
    }

    public boolean isSupportMirror()
    {
        // These two gates come before any model check, so every model needs API level 21 or later
        // and version 2.5 or later.
        if(Build.VERSION.SDK_INT < 21)
            return false;

        if(double_rva_version < 2.5)
            return false;

        if(isNovoPro2())
            return true;

        if(isB100())
            return true;

        if(isNovoTouch() && double_rva_version >= 3.0)
        {
            return true;

        }

        if (isNovoTouch_NT1001()) {
            return true;
        }

        if (isSupportFeatureList()) {
            return true;
        }

        if (isNovoCast() && double_rva_version >= 3.1) {
            return true;

        }

        // This model is accepted only from version 3.1.
        if (isNovoEnterprise()) {
            return double_rva_version < 3.1 ? false : true;
        }

        if (isNovoVue()) {
            return true;
        }

        if (isX300()) return true;

        if (isX100()) return true;

        return false;
    }

    public boolean isNovoVue() {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("NovoConnect-NV1000"))
        {
            return true;
        }

        return false;
    }

    public boolean isX700() {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("NovoConnect-NC-X700"))
        {
            return true;
        }

        return false;
    }

    public boolean isX900() {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("NovoConnect-NC-X900"))
        {
            return true;
        }

        return false;
    }

    public boolean isX300() {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("NovoConnect-NC-X300"))
        {
            return true;
        }

        return false;
    }

    public boolean isX100() {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("NovoConnect-NC-X100"))
        {
            return true;
        }

        return false;
    }

    public boolean isNovoDisplay()
    {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("ND-K1000"))
        {
            return true;
        }

        return false;
    }

    public boolean isNovoCast()
    {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("NovoConnect-B100") || nvc_model.equals("NovoConnect-NC300") || nvc_model.equals("NovoConnect-NC400")
            ||  nvc_model.equals("NovoConnect-NC1000"))
        {
            return true;
        }

        return false;
    }

    public boolean isNovoEnterprise()
    {
        if (nvc_model.equals("NovoConnect-NE3000") || nvc_model.equals("NovoConnect-NE4000")) {
            return true;
        }

        return false;
    }

    public boolean isNovoTouch()
    {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("NovoConnect-NT1000"))
        {
            return true;
        }

        return false;
    }

    public boolean isNovoTouch_NT1001()
    {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("NovoConnect-NT1001"))
        {
            return true;
        }

        return false;
    }

    public boolean isNTCanvas() {
        // The application type must match exactly, including case.
        if(m_application_type != null && m_application_type.length() > 0) {
            if(m_application_type.equals("NTCanvas")) {
                Log.i("CommTask", "isNTCanvas true");
                return true;
            }
        }

        Log.i("CommTask", "isNTCanvas false");
        return false;
    }

    public boolean isNovoTouch_NT2000()
    {
        if(nvc_model==null)
            return false;

        if(nvc_model.equals("NovoConnect-NT2000"))
        {
            return true;
        }

        return false;
    }

    public boolean isSupportFeatureList()
    {
        if(nvc_model==null)
            return false;

        if(this.m_support_feature_list)
        {
            return true;
        }

        return false;
    }

    public boolean isNovoSerials()
    {
        if(nvc_model==null)
            return false;

        // B380 and B360 match as substrings so that model names containing them also match. The
        // others must match exactly.
        if(nvc_model.contains("NovoConnect-B380") || nvc_model.contains("NovoConnect-B360")
                || nvc_model.equals("NovoConnect-T336")|| nvc_model.equals("NovoConnect-CN360S")
                || nvc_model.equals("NovoConnect-E300")|| nvc_model.equals("NovoConnect-NE3000")
                || nvc_model.equals("NovoConnect-NE4000") || nvc_model.equals("NovoConnect-NT1000")
                || nvc_model.equals("NovoConnect-NT1001")
                || nvc_model.equals("NovoConnect-NT2000")|| nvc_model.equals("NovoConnect-NC1000")
                || nvc_model.equals("NovoConnect-NV1000") || nvc_model.equals("NovoConnect-NC-X300")
                || isSupportFeatureList() || nvc_model.equals("NovoConnect-NC-B100") || nvc_model.equals("NovoConnect-NC-X100"))
        {
            return true;
        }

        return false;
    }
    public boolean isNovoPro2()
    {
        // Matched by substring, so any model name containing this text counts.
        if(nvc_model.contains("NovoConnect-B380"))
        {
            return true;
        }

        return false;
    }

    public boolean isB100()
    {
        if(nvc_model.contains("NovoConnect-NC-B100"))
        {
            return true;
        }

        return false;
    }

    // reads length-prefixed ssid, wifi ip, lan ip and usb ip from the receive buffer
    private void handleNetworkMode() {
        m_usb_ip = "0.0.0.0";
        lan_ip = "0.0.0.0";
        rva_wifi_ip = "0.0.0.0";

        if (m_recvbuf == null || m_recvbuf.length < 5) {
            Log.w("CommTask", "handleNetworkMode: message too short");
            return;
        }

        // Java bytes are signed, so a length byte above 127 reads as negative and is rejected by
        // the check below. The payload starts at index 5 because bytes 0-3 come before the ssid
        // length at index 4.
        int ssid_length = m_recvbuf[4];
        Log.i("CommTask", "ssid_length:" + ssid_length);
        // The test is >= rather than > because the next length byte, at index 5 + ssid_length,
        // must also be inside the buffer.
        if (ssid_length < 0 || 5 + ssid_length >= m_recvbuf.length) {
            Log.w("CommTask", "handleNetworkMode: invalid ssid_length");
            return;
        }
        byte[] ssid_array = new byte[ssid_length];
        for(int i=0; i<ssid_array.length; i++)
        {
            ssid_array[i] = m_recvbuf[5+i];
        }

        // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
        String ssid = new String(ssid_array);

        Log.i("CommTask", "ssid:" + ssid);
        connecting_ssid = ssid;

        // Each length byte sits right after the previous field. For example, with ssid "ab" the
        // wifi length is at index 7 and the wifi ip starts at index 8.
        int wifi_ip_length = m_recvbuf[5+ssid_length];
        Log.i("CommTask", "wifi_ip_length:" + wifi_ip_length);
        if (wifi_ip_length < 0 || 6 + ssid_length + wifi_ip_length >= m_recvbuf.length) {
            Log.w("CommTask", "handleNetworkMode: invalid wifi_ip_length");
            return;
        }

        byte[] wifi_ip_array = new byte[wifi_ip_length];


        for(int i=0; i<wifi_ip_array.length; i++)
        {
            wifi_ip_array[i] = m_recvbuf[6+i+ssid_length];
            Log.i("CommTask", "wifi_ip_array[i]:" + wifi_ip_array[i]);
        }
        rva_wifi_ip = new String(wifi_ip_array);

        Log.i("CommTask", "rva_wifi_ip:" + rva_wifi_ip);

        int lan_ip_length = m_recvbuf[6+wifi_ip_length+ssid_length];
        Log.i("CommTask", "lan_ip_length:" + lan_ip_length);
        if (lan_ip_length < 0 || 7 + ssid_length + wifi_ip_length + lan_ip_length >= m_recvbuf.length) {
            Log.w("CommTask", "handleNetworkMode: invalid lan_ip_length");
            return;
        }
        byte[] lan_ip_array = new byte[lan_ip_length];

        for(int i=0; i<lan_ip_array.length; i++)
        {
            lan_ip_array[i] = m_recvbuf[7+i+ssid_length+wifi_ip_length];
        }
        lan_ip = new String(lan_ip_array);

        Log.i("CommTask", "lan_ip:" + lan_ip);

        int usb_ip_length = m_recvbuf[7+wifi_ip_length+ssid_length+lan_ip_length];
        Log.i("CommTask", "usb_ip_length:" + usb_ip_length);
        // Only this check uses > because no length byte follows the usb ip, so its last byte may
        // be the last byte of the buffer.
        if (usb_ip_length < 0 || 8 + ssid_length + wifi_ip_length + lan_ip_length + usb_ip_length > m_recvbuf.length) {
            Log.w("CommTask", "handleNetworkMode: invalid usb_ip_length");
            return;
        }
        byte[] usb_ip_array = new byte[usb_ip_length];

        for(int i=0; i<usb_ip_array.length; i++)
        {
            usb_ip_array[i] = m_recvbuf[8+i+ssid_length+wifi_ip_length+lan_ip_length];
        }
        m_usb_ip = new String(usb_ip_array);
        Log.i("CommTask", "m_usb_ip:" + m_usb_ip);
    }

    public void deleteAllUserExceptHost() {
        Log.i("CommTask", "deleteAllUserExceptHost client_record:" + client_record);

        if(client_record != null) {
            int myid = getMyUserID();
            // Iterating backwards keeps indices not yet visited valid when an entry is removed.
            for(int i = client_record.size()-1; i>=0; i--) {
                ClientRecord record = client_record.get(i);
                if(record.device_id != myid) {

                    // Group entries are kept but marked offline, so group membership outlives the
                    // removal from client_record.
                    if (group_record != null && group_record.size() > 0) {
                        for (int x=0; x<group_record.size(); x++){
                            if (group_record.get(x).device_id == record.device_id){
                                group_record.get(x).isOnLine = false;
                            }
                        }

                    }

                    client_record.remove(i);
                }
            }
        }
        Log.i("CommTask", "after deleteAllUserExceptHost client size:" + client_record.size());
    }

    int read_qr_image_data_inputstream()
    {
        if(m_com_socket == null)
        {
            return -1;
        }

        // The 4-byte length prefix is read into m_recvbuf, then the payload overwrites it from
        // offset 0.
        read_inputstream(0, 4);

        int msg_len = 0;
        msg_len = convert_bytes_into_int(m_recvbuf);
        int msg_len2 = read_inputstream(0, msg_len);

        // A short read of the payload is reported as -1.
        if(msg_len != msg_len2)
        {
            return -1;
        }

        return msg_len;
    }

    int read_feature_list_data_inputstream()
    {
        int length = 0;
        if(m_com_socket == null)
        {
            return -1;
        }

        // Same framing as the QR read: a 4-byte length, then the payload at offset 0 of m_recvbuf.
        length = read_inputstream(0, 4);
        Log.i("CommTask", "read_feature_list_data_inputstream length:" + length);

        int msg_len = 0;
        msg_len = convert_bytes_into_int(m_recvbuf);

        Log.i("CommTask", "read_feature_list_data_inputstream msg_len:" + msg_len);
        int msg_len2 = read_inputstream(0, msg_len);
        Log.i("CommTask", "read_feature_list_data_inputstream msg_len2:" + msg_len2);

        // -1 signals that fewer bytes arrived than the prefix announced.
        if(msg_len != msg_len2)
        {
            return -1;
        }

        return msg_len;
    }

    private int byteArrayToInt(byte[] bytes) {
        // The value is big-endian, and & 0xFF stops sign extension. For example,
        // {0x00,0x00,0x01,0x02} gives 258.
        return  (bytes[3] & 0xFF) |
                ((bytes[2] & 0xFF) << 8) |
                ((bytes[1] & 0xFF) << 16) |
                ((bytes[0] & 0xFF) << 24);
    }

    public int getMyUserID() {
        return myUserID;
    }

    /**
     * Returns null when my own record is not in client_record.
     */
    public String getMyName() {
        for(ClientRecord record: client_record) {
            if(record.device_id == myUserID) {
                return record.device_name;
            }
        }

        return null;
    }

    private void updateState(int userid, int device_state) {

        // Held for the whole scan so client_record cannot change while states and messages are
        // produced.
        synchronized(m_userlist_sync_object) {

            for(int i=0; i<client_record.size(); i++) {
                if(client_record.get(i).device_id == userid) {
                    System.out.println("update state "+ device_state + "for user " + client_record.get(i).device_name);
                    client_record.get(i).device_state = device_state;
                    boolean handledAsMine = false;
                    boolean thisStateIsPresenter = false;

                    // Only presenter state 0 means full screen and posts 1002. States 1-4 post
                    // 1003.
                    if (isPresenterState(device_state, 0)) {
                        thisStateIsPresenter = true;
                        Log.i("CommTask", "isPresenter 0");
                        isFullScreen = true;
                        System.out.println("set user id " + i + "screenNumber " + 0);
                        Message msg = new Message();
                        msg.what = 1002;
                        msg.arg1 = 0;

                        m_mainHandler.sendMessage(msg);
                    } else if (isPresenterState(device_state, 1)) {
                        thisStateIsPresenter = true;

                        // The full-screen flag is cleared when the version is below 2.5, or on a
                        // NovoCast model below 4.3. For example, a NovoCast at 4.2 clears it, and
                        // one at 4.3 keeps whatever it was.
                        boolean keepFullScreen = (double_rva_version >= 2.5)
                                && !(isNovoCast() && double_rva_version < 4.3);
                        if (!keepFullScreen) {
                            isFullScreen = false;
                        }

                        Log.i("CommTask", "isPresenter 1");
                        Message msg = new Message();
                        msg.what = 1003;
                        msg.arg1 = 0;

                        m_mainHandler.sendMessage(msg);
                    } else if (isPresenterState(device_state, 2)) {
                        thisStateIsPresenter = true;
                        isFullScreen = false;
                        Log.i("CommTask", "isPresenter 2");
                        Message msg = new Message();
                        msg.what = 1003;
                        msg.arg1 = 0;

                        m_mainHandler.sendMessage(msg);
                    } else if (isPresenterState(device_state, 3)) {
                        thisStateIsPresenter = true;
                        isFullScreen = false;
                        Log.i("CommTask", "isPresenter 3");
                        Message msg = new Message();
                        msg.what = 1003;
                        msg.arg1 = 0;

                        m_mainHandler.sendMessage(msg);
                    } else if (isPresenterState(device_state, 4)) {
                        thisStateIsPresenter = true;
                        isFullScreen = false;
                        Log.i("CommTask", "isPresenter 4");
                        Message msg = new Message();
                        msg.what = 1003;
                        msg.arg1 = 0;

                        m_mainHandler.sendMessage(msg);
                    }

                    if (thisStateIsPresenter) {
                        Log.i("CommTask", "updateState userID:" + userid + " myid:" + getMyUserID() + " m_is_wait_present:" + m_is_wait_present);

                        if (userid == getMyUserID()) {
                            handledAsMine = true;
                            // The waiter started by waitStateChange wakes early here and posts
                            // message 60 itself, so no 1060 is sent for this update.
                            if (m_is_wait_present) {

                                synchronized (presentObj) {
                                    presentObj.notify();
                                }
                            } else if (isB100() || isNovoPro2()
                                    || (isNovoCast() && double_rva_version >= 4.3)) {
                                if (isPresenter()) {
                                    Message msg =  new Message();
                                    msg.what = 1060;

                                    m_mainHandler.sendMessage(msg);
                                }
                            }
                        }
                    }

                    // the update was not for my own presenter state, but I am still a presenter
                    if (!handledAsMine && isPresenter())
                    {
                        Message msg =  new Message();
                        msg.what = 1060;

                        m_mainHandler.sendMessage(msg);
                    }
                }
            }
        }


    }


    public boolean isPresenter(int myid) {

        if(isPresenterState(myid, 0))
        {
            Log.i("CommTask", "isPresenter 0");
            return true;
        }
        else if(isPresenterState(myid, 1))
        {
            Log.i("CommTask", "isPresenter 1");
            return true;
        }
        else if(isPresenterState(myid, 2)  )
        {
            Log.i("CommTask", "isPresenter 2");
            return true;
        }
        else if(isPresenterState(myid, 3))
        {
            Log.i("CommTask", "isPresenter 3");
            return true;
        }
        else if(isPresenterState(myid, 4)  )
        {
            Log.i("CommTask", "isPresenter 4");
            return true;
        }

        return false;

    }

}
