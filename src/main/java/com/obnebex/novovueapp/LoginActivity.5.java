package com.obnebex.novovueapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.obnebex.novovueapp.adapter.CustomAutoCompleteView;
import com.obnebex.novovueapp.adapter.LastConnectionIpAdapter;
import com.obnebex.novovueapp.miracast.ConnectionService;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.network.ScanIp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class LoginActivity extends Activity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mZXingScannerView;
    public CustomAutoCompleteView m_editIp;
    private CommTask m_commTask;
    private String m_username;

    private int m_orientation;
    private ServiceConnection mServiceConn;

    Handler mHandler;
    public ArrayList<ScanIp> m_nearby_list;
    public static ConnectionService mConnectionService;
    private long m_onConfigTIme;
    private ArrayList<ScanIp> mLastConnectionList;
    private PopupWindow mLastConnectionWindow;

    private View m_view_title;

    private boolean m_isOnpause;

    public static int screenWidth;

    private static LoginActivity m_activity;

    private void checkUserName() {
        String username = getUserName();
        Log.i("LoginActivity", "oncreate username:" + username);

        // A null or empty stored name leaves m_username unchanged.
        if (username == null || username.length() <= 0) {
            Log.i("LoginActivity", "oncreate username empty");
        } else {
            Log.i("LoginActivity", "oncreate username not empty");
            m_username = username;
        }
    }


    public void showKeyboard() {
        Log.i("LoginActivity", "showKeyboard");
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            // toggleSoftInput hides the keyboard if it is already showing.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    private void connectWithEditIp(String url) {
        boolean isIp = Patterns.IP_ADDRESS.matcher(url).matches();
        Log.i("LoginActivity", "connectWithEditIp isIp:" + isIp);
        Log.i("LoginActivity", "connectWithEditIp url:" + url + "#####");

        Log.i("LoginActivity", "connectWithEditIp m_nearby_list:" + m_nearby_list);

        boolean isIpInList = false;
        if(m_nearby_list != null) {
            Log.i("LoginActivity", "connectWithEditIp m_nearby_list size:" + m_nearby_list.size());
            for(ScanIp sip : m_nearby_list) {
                Log.i("LoginActivity", "connectWithEditIp sip.ip:" + sip.ip + "#####");
                Log.i("LoginActivity", "connectWithEditIp sip.room:" + sip.room + "#####");
                // A nearby entry matches on either its address or its room name, and the first
                // match wins.
                if(sip.ip.equals(url) || sip.room.equals(url)) {
                    Log.i("LoginActivity", "connectWithEditIp gotoConnectionActivity");
                    isIpInList = true;
                    gotoConnectionActivity(sip);
                    break;
                }
            }
        }

        boolean isValidMeetingId = false;
        // A six-character entry is treated as a meeting ID typed without its dash
        if(url.length() == 6) {
            // For example "123455" becomes "123-455". A dotted IPv4 address is at least seven
            // characters long, so this never alters an address.
            url = url.substring(0, 3) + "-" + url.substring(3);
            isValidMeetingId = getIsValidMeetingId(url);
        } else {
            isValidMeetingId = getIsValidMeetingId(url);
        }

        Log.i("LoginActivity", "isValidMeetingId:" + isValidMeetingId);
        if(isValidMeetingId) {
            gotoConnectionActivity(url.toUpperCase());
            // Marking the entry as handled keeps the plain-address fallback below from also firing
            // for a meeting ID.
            isIpInList = true;
        }

        if(isIp || isIpInList || isValidMeetingId == true) {
            // Only a typed address that matched no nearby entry gets here. It is wrapped in a
            // ScanIp with only the address set.
            if(isIpInList == false) {
                ScanIp ip = new ScanIp();
                ip.ip = url;
                gotoConnectionActivity(ip);
            }
        } else {
            Toast.makeText(this, R.string.failed_to_join_session, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean getIsValidMeetingId(String value) {

        // Uppercasing first means lower-case text IDs are accepted and are hashed in upper case.
        value = value.toUpperCase();
        Log.i("LoginActivity", "getIsValidMeetingId url:" + value);
        if (value.length() != 7) {
            return false;
        }

        if (false == value.contains("-")) {
            return false;
        }

        String [] strs = value.split("-");
        if(strs.length != 2) {
            return false;
        }

        // The length of 7, the two-part split and these two lengths together force exactly one
        // dash at index 3, as in "ABC-123". Split drops trailing empty strings, so "ABCDEF-" gives
        // one part and is rejected above.
        if(strs[0].length() != 3 || strs[1].length() != 3) {
            return false;
        }
        String numberValue = value.replace("-", "");

        // Digit-only IDs take the check-digit test, and anything else is treated as a text ID.
        boolean isNumberMeetingId = getIsNumberMeetingId(numberValue);
        Log.i("LoginActivity", "isNumberMeetingId:" + isNumberMeetingId);
        if(isNumberMeetingId) {
            boolean isValidNumberMeetingId = getIsValidNumberMeetingId(numberValue);
            Log.i("LoginActivity", "isValidNumberMeetingId:" + isValidNumberMeetingId);
            return isValidNumberMeetingId;
        } else {
            // Text IDs are checked with the dash still in place
            boolean value_bool = getIsValidTextMeetingId(value);
            Log.i("LoginActivity", "isValudTextMeetingId:" + value_bool);
            return value_bool;
        }
    }

    private boolean getIsNumberMeetingId(String value) {
        Log.i("LoginActivity", "getIsNumberMeetingId value:" + value);
        for(int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if(c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    // The sixth character is a check digit computed from the first five
    private boolean getIsValidNumberMeetingId(String value) {
        int check_code_owner = 0;
        int factor = 9;
        for(int i = 0; i < 5; i++){
            // Weights run 9 down to 5 over the raw character codes, not the digit values. '0' is
            // 48 and the weights sum to 35, so the codes add 48 × 35 = 1680, a multiple of ten.
            // The remainder is therefore the same as with digit values. For "12345" the sum is
            // 1775 and the remainder is 5.
            check_code_owner += value.charAt(i) * (factor - i);
        }
        int check_code_admin = check_code_owner % 10;
        Log.i("LoginActivity", "getIsValidNumberMeetingId rest:" + check_code_admin);
        if(check_code_admin == 0) {
            if(value.charAt(5) == '0') return true;
            else return false;
        } else {
            int last_number = value.charAt(5) - '0';
            // A non-zero remainder r needs a last digit of 10 − r. With remainder 5, "123455"
            // passes and "123450" fails. Remainder 0 is handled separately because 10 − 0 would
            // ask for a digit of 10.
            if(last_number == (10 - check_code_admin)) {
                return true;
            } else {
                return false;
            }
        }
    }

    // The last character must match a character of the MD5 of the first six
    public boolean getIsValidTextMeetingId(String value) {
        Log.i("LoginActivity", "getIsValudTextMeetingId length:" + value.length());
        if(value.length() != 7) {
            return false;
        }

        String md5_param = value.substring(0, 6);
        String md5_string = md5(md5_param).toUpperCase();
        Log.i("LoginActivity", "getIsValudTextMeetingId md5_param:" + md5_param + " md5_string:" + md5_string);

        if(md5_string != null && md5_string.length() > 0) {
            Log.i("LoginActivity", "getIsValudTextMeetingId md5_string.charAt(9):" + md5_string.charAt(9) + " value.charAt(6):" + value.charAt(6));
            // Index 9 of the 32-character uppercase digest is compared with the seventh character,
            // and that index is always in range. The six hashed characters include the dash, so
            // "ABC-DE" is hashed, not "ABCDE".
            if(md5_string.charAt(9) == value.charAt(6)) {
                return true;
            }
        }

        return false;
    }

    public static String md5(String string) {
        byte[] hash;
        try {
            // Both checked exceptions are rethrown unchecked, since Java requires every platform
            // to provide MD5 and UTF-8.
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Bytes below 0x10 get a leading zero so every byte yields two hex digits, e.g. 0x0A
            // gives "0a". The result is always 32 lowercase characters.
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    public boolean checkDebugFileExist() {
        File sdcard = Environment.getExternalStorageDirectory();
        String debugFilePath = sdcard.getAbsoluteFile() + "/debug";
        Log.i("LoginActivity", "checkDebugFileExist debugFilePath:" + debugFilePath);
        File f=new File(debugFilePath);
        if(f.exists()){
            Log.i("LoginActivity", "checkDebugFileExist true");
            return true;
        } else {
            Log.i("LoginActivity", "checkDebugFileExist false");
            return false;
        }
    }

    public static LoginActivity getInstance() {
        // Null until an instance is stored in m_activity.
        return m_activity;
    }

    public boolean isLanguageCN() {
        String country = Locale.getDefault().getCountry();
        String locale = Locale.getDefault().toString();
        Log.i("LoginActivity", "country:" + country + " locale:" + locale);
        // This matches mainland China by country, or the Simplified Chinese script, which
        // Locale.toString renders as "#Hans", e.g. "zh_TW_#Hans".
        if(country.equals("CN") || (locale.contains("Hans"))){
            Log.i("LoginActivity", "is simple chinese");
            return true;
        } else {
            Log.i("LoginActivity", "not simple chinese");
            return false;
        }
    }

    private void checkNewVersion() {
        // Network calls on the main thread throw NetworkOnMainThreadException, so the check runs
        // on its own thread. Its result reaches the UI only through mHandler.
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.i("LoginActivity", "########################checkServerVersion with url");
                    URL url = null;
                    String urlString = null;
                    HttpsURLConnection conn = null;
                    boolean isDebugFileExist = checkDebugFileExist();
                    // A file named "debug" at the external storage root switches the check to the
                    // staging endpoints.
                    if(isDebugFileExist) {
                        if(isLanguageCN()) {
                            url = new URL("http://staging.updates-cn.example/api/application/newVersion/16");
                            urlString = "http://staging.updates-cn.example/api/application/newVersion/16";
                        }else {
                            url = new URL("https://download.staging.updates.example/api/application/newVersion/16");
                            urlString = "https://download.staging.updates.example/api/application/newVersion/16";
                        }
                    } else {
                        if(isLanguageCN()) {
                            url = new URL("http://updates-cn.example/api/application/newVersion/16");
                            urlString = "http://updates-cn.example/api/application/newVersion/16";
                        } else {
                            url = new URL("https://download.updates.example/api/application/newVersion/16");
                            urlString = "https://download.updates.example/api/application/newVersion/16";
                        }
                    }

                    // The scheme picks the branch because casting a plain http connection to
                    // HttpsURLConnection would throw ClassCastException.
                    if(urlString.startsWith("https:")) {
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");

                        int responseCode = conn.getResponseCode();
                        Log.i("LoginActivity", "########################responseCode:" + responseCode);
                        if(responseCode == 200) {
                            InputStream in = conn.getInputStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                            StringBuilder builder = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // Lines are joined without separators, so a multi-line body runs
                                // together into one string.
                                builder.append(line);
                            }
                            reader.close();

                            String serverVersion = builder.toString();
                            if(serverVersion != null && serverVersion.length() > 0) {
                                Log.i("LoginActivity", "server version:" + serverVersion);
                                String msg = getResources().getString(R.string.new_version_available, serverVersion);

                                // Only the part after the last dot is compared with the installed
                                // versionCode, e.g. "2.4.57" gives 57. Without a dot the whole
                                // body is parsed. A non-numeric part throws NumberFormatException,
                                // which the outer handler catches, so no prompt is shown.
                                int dotPos = serverVersion.lastIndexOf(".");
                                String serverVersionCodeString = serverVersion.substring(dotPos + 1);
                                int serverVersionCode = Integer.parseInt(serverVersionCodeString);
                                Log.i("LoginActivity", "serverVersionCode:" + serverVersionCode);

                                try {
                                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                                    int versionCode = info.versionCode;
                                    Log.i("LoginActivity", "versionCode:" + versionCode);
                                    if(versionCode < serverVersionCode) {
                                        Message m = new Message();
                                        // Message code 1024 carries the formatted prompt text in
                                        // obj, and mHandler has to recognise that code.
                                        m.what = 1024;
                                        m.obj = msg;
                                        mHandler.sendMessage(m);
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if(urlString.startsWith("http:")) {
                        Log.i("LoginActivity", "checkServerVersion 1");
                        HttpURLConnection conn1 = (HttpURLConnection) url.openConnection();
                        Log.i("LoginActivity", "checkServerVersion 2");
                        conn1.setRequestMethod("GET");
                        Log.i("LoginActivity", "checkServerVersion 3");

                        int responseCode = conn1.getResponseCode();
                        Log.i("LoginActivity", "checkServerVersion 4");
                        Log.i("LoginActivity", "########################responseCode:" + responseCode);
                        if(responseCode == 200) {
                            InputStream in = conn1.getInputStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                            StringBuilder builder = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }
                            reader.close();

                            String serverVersion = builder.toString();
                            if(serverVersion != null && serverVersion.length() > 0) {
                                Log.i("LoginActivity", "server version:" + serverVersion);
                                String msg = getResources().getString(R.string.new_version_available, serverVersion);

                                int dotPos = serverVersion.lastIndexOf(".");
                                String serverVersionCodeString = serverVersion.substring(dotPos + 1);
                                int serverVersionCode = Integer.parseInt(serverVersionCodeString);
                                Log.i("LoginActivity", "serverVersionCode:" + serverVersionCode);

                                try {
                                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                                    int versionCode = info.versionCode;
                                    Log.i("LoginActivity", "versionCode:" + versionCode);
                                    if(versionCode < serverVersionCode) {
                                        Message m = new Message();
                                        m.what = 1024;
                                        m.obj = msg;
                                        mHandler.sendMessage(m);
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.i("LoginActivity", "checkServerVersion internet can NOT work 2");
                    e.printStackTrace();
                }catch (Exception e) {
                    Log.i("LoginActivity", "checkServerVersion internet can NOT work 3");
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void initConnectionService() {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i("LoginActivity", "[onServiceConnected]");
                // The reference is static, so it outlives this activity instance, and
                // onServiceDisconnected leaves it unchanged. m_commTask must already be set when
                // the binding completes.
                mConnectionService = ((ConnectionService.ConnectionServiceBinder) service).getService();
                m_commTask.onConncetionStatusChanged();
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // Binding supplies the service reference. Starting the service as well keeps it running
        // after this activity unbinds.
        bindService(new Intent(this, ConnectionService.class), mServiceConn, Context.BIND_AUTO_CREATE);
        startService(new Intent(this, ConnectionService.class));
    }

    private void showLastConnectWindow() {
        // Calls within 500 ms of the configuration change time recorded in m_onConfigTIme are
        // ignored.
        if(System.currentTimeMillis() - m_onConfigTIme < 500) {
            return;
        }

        mLastConnectionList = new ArrayList<ScanIp>();
        String ip = getLastConnectionIp();
        String room = getLastConnectionName();
        String date = getLastConnectionTime();
        Log.i("LoginActivity", "showLastConnectWindow ip:" + ip + " name:" + room + " time:" + date);
        // The separate ip, name and time entries are used only when all three are non-empty.
        // Otherwise the combined entry is parsed.
        if(ip.length() > 0 && room.length() > 0 && date.length() > 0) {
            ScanIp ip1 = new ScanIp();
            ip1.room = room;
            ip1.ip = ip;
            ip1.date = date;
            mLastConnectionList.add(ip1);
        } else {
            // Stored as "room@ip" or "room@ip@time"
            String last_connect = getLastConnection();
            Log.i("LoginActivity", "showLastConnectWindow:" + last_connect);
            if (last_connect != null && last_connect.length() > 0 && last_connect.contains("@")) {
                String[] last_connections = last_connect.split("@");
                if (last_connections != null && last_connections.length >= 2) {
                    String roomName = last_connections[0];
                    String roomIp = last_connections[1];
                    String time = "";
                    // With a fourth or later field the time stays empty.
                    if (last_connections.length == 3) {
                        time = last_connections[2];
                    }
                    ScanIp ip1 = new ScanIp();
                    ip1.room = roomName;
                    ip1.ip = roomIp;
                    ip1.date = time;
                    mLastConnectionList.add(ip1);
                }
            }
        }

        Log.i("LoginActivity", "mLastConnectionList size:" + mLastConnectionList.size());
        if(mLastConnectionList.size() > 0) {
            LastConnectionIpAdapter adapter = new LastConnectionIpAdapter(
                    this, R.layout.ip_list_row, mLastConnectionList
            );

            View view = getLayoutInflater().inflate(R.layout.last_connection, null);
            ListView lv = (ListView) view.findViewById(R.id.last_connection_list);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    mLastConnectionWindow.dismiss();
                    // The camera is stopped before moving to the connection screen.
                    mZXingScannerView.stopCamera();
                    ScanIp sip = mLastConnectionList.get(position);
                    gotoConnectionActivity(sip);
                }
            });

            if (m_orientation == Configuration.ORIENTATION_PORTRAIT) {
                int ipwidth = m_editIp.getLayoutParams().width;
                Log.i("LoginActivity", "ipwidth:" + ipwidth);
                mLastConnectionWindow = new PopupWindow(view, ipwidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                mLastConnectionWindow.setOutsideTouchable(true);
                // On older Android releases a PopupWindow closes on outside touches only when it
                // has a background. The empty BitmapDrawable draws nothing.
                mLastConnectionWindow.setBackgroundDrawable(new BitmapDrawable(null, ""));
            } else {
                // Landscape width is 60% of the screen. With screenWidth 1000 that is 600, and the
                // x offset used when showing, (1000 − 600) / 2 = 200, centres it under the title.
                mLastConnectionWindow = new PopupWindow(view, (int)(screenWidth * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                mLastConnectionWindow.setOutsideTouchable(true);
                mLastConnectionWindow.setBackgroundDrawable(new BitmapDrawable(null, ""));
            }

            mLastConnectionWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Restores the search hint that the reconnect hint replaced while the popup
                    // was open.
                    m_editIp.setHint(R.string.search_ip);
                }
            });

            // The popup is shown after a 1 s delay and skipped if the activity paused in the
            // meantime, so it is never attached to a paused screen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(m_isOnpause) {
                        return;
                    }
                    Log.i("LoginActivity", "orientation:" + m_orientation);
                    if (m_orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mLastConnectionWindow.showAsDropDown(m_editIp);
                        m_editIp.setHint(R.string.reconnect_session);
                        dimBehind(mLastConnectionWindow);
                    } else if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // Posting to the title view runs the show after the view's pending layout.
                        m_view_title.post(new Runnable() {
                            public void run() {
                                mLastConnectionWindow.showAsDropDown(m_view_title, (int) ((screenWidth - screenWidth * 0.6) / 2), 0);
                                m_editIp.setHint(R.string.reconnect_session);
                                dimBehind(mLastConnectionWindow);
                            }
                        });
                    }
                }
            }, 1000);
        }
    }

}
