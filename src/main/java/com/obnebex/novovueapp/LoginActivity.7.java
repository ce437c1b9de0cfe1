package com.obnebex.novovueapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.obnebex.novovueapp.network.IpInfo;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scans QR codes and turns the decoded text into an IpInfo, then hands the chosen addresses to the
 * connection screen. It also owns the camera, the receivers and the service binding, and releases
 * them in onDestroy.
 */
public class LoginActivity extends Activity implements ZXingScannerView.ResultHandler {

    private ServiceConnection mServiceConn;

    private ZXingScannerView mZXingScannerView;

    private int m_orientation;

    private String m_username;

    public IpInfo mIpInfo;

    private boolean mCloseApp;

    private boolean m_is_permission_show;


    private boolean m_need_restart_qrcode;

    private ScreenReceiver screenReceiver;
    private WifiReceiver wifiReceiver;
    private final BroadcastReceiver stopNovoConnectAppReceiver;

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.i("LoginActivity", "onDestroy");

        // The camera is stopped here because the scanner view is not stopped by the activity
        // lifecycle on its own.
        if(mZXingScannerView != null)
        {
            mZXingScannerView.stopCamera();
            mZXingScannerView.setVisibility(View.GONE);

        }

        // Each unregister sits in its own try so that a receiver that was never registered, which
        // throws IllegalArgumentException, does not skip the ones after it.
        try
        {
            if(screenReceiver != null){
                unregisterReceiver(screenReceiver);
            }
        }
        catch (IllegalArgumentException e)
        {
            Log.e("LoginActivity","unregisterReceiver(screenReceiver) IllegalArgumentException e");
        }

        try
        {
            if(wifiReceiver != null){
                unregisterReceiver(wifiReceiver);
            }
        }
        catch (IllegalArgumentException e)
        {
            Log.e("LoginActivity","unregisterReceiver(wifiReceiver) IllegalArgumentException e");
        }

        try
        {
            if(stopNovoConnectAppReceiver != null){
                unregisterReceiver(stopNovoConnectAppReceiver);
            }
        }
        catch (IllegalArgumentException e)
        {
            Log.e("LoginActivity","unregisterReceiver(stopNovoConnectAppReceiver) IllegalArgumentException e");
        }


        if(mServiceConn != null)
        {
            unbindService(mServiceConn);
        }

        if(m_orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            removeFragment();
        }


        // System.exit ends the process, so it must stay the last step; anything placed after it
        // never runs.
        if(mCloseApp)
        {
            System.exit(0);
        }
    }

    /**
     * Scanning needs both permissions; if either is denied, the result is false.
     */
    private boolean hasPermission() {
        int camera = checkCallingOrSelfPermission(Manifest.permission.CAMERA);
        int storage = checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (camera == PackageManager.PERMISSION_GRANTED) && (storage == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("LoginActivity", "onRequestPermissionsResult requestCode:" + requestCode + " grantResults.length:" + grantResults.length);
        // Cleared on every result, granted or not, so that a new permission request can be shown
        // later.
        m_is_permission_show = false;
        switch (requestCode) {
            // Request code 1 is the camera and storage request; other codes are ignored.
            case 1:
                Log.i("LoginActivity", "onRequestPermissionsResult REQUEST_CAMERA_RESULT");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("LoginActivity", "onRequestPermissionsResult start camera");
                    Log.i("LoginActivity","startCamera 5");
                    saveAllowPermission(true);

                    PackageManager pm = getPackageManager();
                    // On API 28 and later, outside PC mode, location must be on before the WiFi
                    // SSID can be read, so the user is asked to turn it on.
                    if (!pm.hasSystemFeature(PackageManager.FEATURE_PC) && Build.VERSION.SDK_INT >= 28) {
                        boolean isGPSopen = checkGPSIsOpen();
                        Log.i("LoginActivity", "onRequestPermissionsResult isGPSopen:" + isGPSopen);
                        if (!isGPSopen) {
                            showGPSdialog();
                        }
                    }
                    mZXingScannerView.startCamera();
                    checkUserName();

                } else {
                    Log.i("LoginActivity", "onRequestPermissionsResult");
                }
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                int sdk_version = Build.VERSION.SDK_INT;
                Log.i("LoginActivity", "manufacturer:" + manufacturer + " model:" + model + " sdk_version:"+sdk_version);
                // The background-run prompt applies only to one manufacturer on API 26 and later.
                // It appears until the user ticks the checkbox to stop it.
                if (manufacturer.equals("HUAWEI")) {
                    if (sdk_version >= 26) {
                        if(getRemindShowAllowRunInBackground()) {
                            showAllowRunInBackgroundDialog();
                        }
                    }
                }

                break;
        }
    }

    private void saveAllowPermission(boolean is_allow) {
        getSharedPreferences("NovoVueApp", MODE_PRIVATE).edit().putBoolean("is_allow_permission", is_allow).commit();
    }

    public boolean getAllowPermission() {
        return getSharedPreferences("NovoVueApp", MODE_PRIVATE).getBoolean("is_allow_permission", false);
    }

    /**
     * The dialog cannot be dismissed: Cancel closes the activity, and Settings opens the location
     * settings with request code 3.
     */
    private void showGPSdialog() {
        new AlertDialog.Builder(this)
                .setTitle("Remind")
                .setMessage("Please enable GPS to get WiFi SSID")
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 3);
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void showAllowRunInBackgroundDialog() {
        // The dialog is shown before the lookups, because its views only exist once setContentView
        // has run.
        final Dialog allow_run_in_background_dialog = new Dialog(this, R.style.share_note_style);
        allow_run_in_background_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        allow_run_in_background_dialog.setContentView(R.layout.allow_run_in_background_dialog);
        allow_run_in_background_dialog.show();

        final TextView run_in_background = (TextView) allow_run_in_background_dialog.findViewById(R.id.text_run_in_background);
        if (Build.VERSION.SDK_INT >= 28) {
            run_in_background.setText(getResources().getString(R.string.allow_run_in_background2));
        }
        final TextView setting = (TextView) allow_run_in_background_dialog.findViewById(R.id.text_setting);
        final TextView skip = (TextView) allow_run_in_background_dialog.findViewById(R.id.text_skip);
        final CheckBox checkBox_remind = (CheckBox) allow_run_in_background_dialog.findViewById(R.id.checkBox_remind);
        // A ticked checkbox means "don't remind again", so the negation is stored. Both buttons
        // store it.
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allow_run_in_background_dialog.dismiss();
                setRemindShowAllowRunInBackground(!checkBox_remind.isChecked());
            }
        });
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allow_run_in_background_dialog.dismiss();
                setRemindShowAllowRunInBackground(!checkBox_remind.isChecked());
                // Each API range uses a different settings screen inside the manufacturer's system
                // app.
                if (Build.VERSION.SDK_INT >= 28) {
                    Intent intent = new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
                    startActivity(intent);
                }
            }
        });
    }

    private void setRemindShowAllowRunInBackground(boolean is_remind) {
        Log.i("LoginActivity", "setRemindShowAllowRunInBackground "+is_remind);
        getSharedPreferences("NovoVueApp", MODE_PRIVATE).edit().putBoolean("remind_run_in_background", is_remind).commit();
    }

    /**
     * Defaults to true, so the prompt appears until the user opts out.
     */
    private boolean getRemindShowAllowRunInBackground()
    {
        Log.i("LoginActivity", "getRemindShowAllowRunInBackground");
        return getSharedPreferences("NovoVueApp", MODE_PRIVATE).getBoolean("remind_run_in_background", true);
    }

    /**
     * The mask keeps only the screen size bits, so both the large and the xlarge sizes count as a
     * tablet.
     */
    public static boolean isTablet(Context context)
    {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    public boolean isWifiOn() {
        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifi.isWifiEnabled())
            return true;
        else
            return false;
    }

    /**
     * Returns an empty string unless the WiFi association has completed.
     */
    private String getSSID() {
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            return wifiInfo.getSSID();
        }
        return "";
    }

    @Override
    public void handleResult(Result result) {
        Toast.makeText(this, result.getText(), Toast.LENGTH_SHORT).show();
        // The scanner stops delivering results after each scan until the preview is resumed.
        mZXingScannerView.resumeCameraPreview(this);
        handleDecodeData(result.getText());
    }

    public void handleDecodeData(String decodedData)
    {

        // Only URLs that point at Projection.htm are handled; any other scanned text is ignored.
        if(decodedData.startsWith("http") && decodedData.contains("Projection.htm"))
        {
            IpInfo ipInfo;
            // substring and array indexing both throw subclasses of IndexOutOfBoundsException, so
            // a payload with missing fields is logged and dropped here.
            try
            {
                ipInfo = fillConnectionInfo(decodedData);
            }
            catch (IndexOutOfBoundsException e)
            {
                Log.e("LoginActivity","handleDecodeData unexpected format: " + e.getMessage());
                return;
            }
            // The parsed info is always stored, but the connection only starts once a user name is
            // set.
            mIpInfo = ipInfo;
            if(m_username != null && m_username.length()>0) {
                mZXingScannerView.setVisibility(View.GONE);
                mZXingScannerView.stopCamera();
                connectWithIpInfo(mIpInfo, true);
            }
        }
    }


    private void connectWithIpInfo(IpInfo ipInfo, boolean need_restart_qrcode)
    {
        Log.i("LoginActivity","ipInfo.lan_ip:"+ipInfo.lan_ip);
        Log.i("LoginActivity","ipInfo.usb_ip:"+ipInfo.usb_ip);
        Log.i("LoginActivity","ipInfo.wifi_ip:"+ipInfo.wifi_ip);
        if((!ipInfo.wifi_ip.equals("0.0.0.0") && (ipInfo.lan_ip.equals("0.0.0.0")) && ipInfo.usb_ip.equals("0.0.0.0")) ||
                (!ipInfo.lan_ip.equals("0.0.0.0") && (ipInfo.wifi_ip.equals("0.0.0.0")) && ipInfo.usb_ip.equals("0.0.0.0")) ||
                (!ipInfo.usb_ip.equals("0.0.0.0") && (ipInfo.wifi_ip.equals("0.0.0.0")) && ipInfo.lan_ip.equals("0.0.0.0")) ||
                (ipInfo.wifi_ip.length()>0 && ipInfo.lan_ip.length()==0 && ipInfo.usb_ip.length()==0) ||
                (ipInfo.lan_ip.length()>0 && ipInfo.wifi_ip.length()==0 && ipInfo.usb_ip.length()==0) ||
                (ipInfo.usb_ip.length()>0 && ipInfo.wifi_ip.length()==0 && ipInfo.lan_ip.length()==0))
        {
            Log.i("LoginActivity","handleDecodeData only one network");
            // With a single network, the order is WiFi, then USB, then LAN.
            if(ipInfo.wifi_ip.length()>0 && !ipInfo.wifi_ip.equals("0.0.0.0"))
            {
                m_need_restart_qrcode = need_restart_qrcode;
                mZXingScannerView.stopCamera();
                mZXingScannerView.setVisibility(View.GONE);
                gotoConnectionActivity(ipInfo.wifi_ip, "", ipInfo.room, ipInfo.pin);
            }
            else if(ipInfo.usb_ip.length()>0 && !ipInfo.usb_ip.equals("0.0.0.0"))
            {
                m_need_restart_qrcode = need_restart_qrcode;
                mZXingScannerView.stopCamera();
                mZXingScannerView.setVisibility(View.GONE);
                gotoConnectionActivity(ipInfo.usb_ip, "", ipInfo.room, ipInfo.pin);
            }
            else if(ipInfo.lan_ip.length()>0 && !ipInfo.lan_ip.equals("0.0.0.0"))
            {
                m_need_restart_qrcode = need_restart_qrcode;
                mZXingScannerView.stopCamera();
                mZXingScannerView.setVisibility(View.GONE);
                gotoConnectionActivity(ipInfo.lan_ip, "", ipInfo.room, ipInfo.pin);
            }
        }
        else
        {
            Log.i("LoginActivity","handleDecodeData two network");
            Log.i("LoginActivity","mIpInfo.lan_ip:"+ipInfo.lan_ip);
            Log.i("LoginActivity","mIpInfo.usb_ip:"+ipInfo.usb_ip);
            Log.i("LoginActivity","mIpInfo.wifi_ip:"+ipInfo.wifi_ip);
            // 2 network
            if(ipInfo.usb_ip != null && ipInfo.usb_ip.length()>0 && !ipInfo.usb_ip.equals("0.0.0.0") &&
                    ipInfo.wifi_ip != null && ipInfo.wifi_ip.length()>0 && !ipInfo.wifi_ip.equals("0.0.0.0"))
            {
                Log.i("LoginActivity","handleDecodeData two network if 1");
                m_need_restart_qrcode = need_restart_qrcode;
                mZXingScannerView.stopCamera();
                mZXingScannerView.setVisibility(View.GONE);
                gotoConnectionActivity(ipInfo.usb_ip, ipInfo.wifi_ip, ipInfo.room, ipInfo.pin);
            }
            else if(ipInfo.lan_ip != null && ipInfo.lan_ip.length()>0 && !ipInfo.lan_ip.equals("0.0.0.0") &&
                    ipInfo.wifi_ip != null && ipInfo.wifi_ip.length()>0 && !ipInfo.wifi_ip.equals("0.0.0.0"))
            {

                Log.i("LoginActivity","handleDecodeData two network if 2");
                m_need_restart_qrcode = need_restart_qrcode;
                mZXingScannerView.stopCamera();
                mZXingScannerView.setVisibility(View.GONE);
                gotoConnectionActivity(ipInfo.lan_ip, ipInfo.wifi_ip, ipInfo.room, ipInfo.pin);
            }
        }
    }
    /**
     * Accepts three layouts: an http URL with a query string, a ";"-separated list whose last
     * field has no "v1." or "v2.", and a ";"-separated list ending in such a version field. Fields
     * that the layout does not carry are left untouched on the new IpInfo.
     */
    public IpInfo fillConnectionInfo(String remote)
    {
        Log.i("LoginActivity","decodedData:"+remote);
        // Split before the layout is known. The http branch does not use it.
        String[] con_info = remote.split(";");
        IpInfo ipInfo = new IpInfo();
        // remote as http
        if(remote.startsWith("http://"))
        {
            int start = remote.indexOf("?");
            // A URL without "?" leaves every field of the returned IpInfo unset.
            if(start > 0) {
                String parameterString = remote.substring(start+1);
                Log.i("LoginActivity","parameterString:"+parameterString);
                // Parameters are read by position, not by name, so their order in the QR code is
                // fixed. Each substring offset is the key length plus "=": "WiFi_IP=" is 8,
                // "LAN_IP=" and "USB_IP=" are 7, "PIN=" is 4, "ROOM_NAME=" is 10.
                String[] con_info_parameters = parameterString.split("&");
                // The branches are chosen by which of the three IP keys occur anywhere in the
                // query. If none occur, the IpInfo is returned unfilled.
                if (parameterString.contains("WiFi_IP") && parameterString.contains("LAN_IP") && parameterString.contains("USB_IP"))
                {
                    Log.i("LoginActivity","fillConnectionInfo if 1");
                    String SSID = con_info_parameters[0].substring(5); // SSID
                    String IP = con_info_parameters[1].substring(8); // wifi_ip
                    String LAN_IP = con_info_parameters[2].substring(7); // lan ip
                    String USB_IP = con_info_parameters[3].substring(7);  // usb ip
                    String PIN = con_info_parameters[4].substring(4); // pin
                    ipInfo.wifi_ip = IP;
                    ipInfo.lan_ip = LAN_IP;
                    ipInfo.usb_ip = USB_IP;
                    ipInfo.pin = PIN;
                    Log.i("LoginActivity","fillConnectionInfo if 1 SSID:"+SSID+" wifi_ip:"+IP+" lan_ip:"+LAN_IP+" usb_ip:"+USB_IP+" pin:"+PIN);
                }
                else if(parameterString.contains("WiFi_IP") && !parameterString.contains("LAN_IP") && parameterString.contains("USB_IP"))
                {
                    Log.i("LoginActivity","fillConnectionInfo if 2 con_info length:"+con_info_parameters.length);
                    String SSID = con_info_parameters[0].substring(5); // SSID
                    String IP = con_info_parameters[1].substring(8); // wifi_ip
                    String USB_IP = con_info_parameters[2].substring(7);  // usb ip
                    String PIN = con_info_parameters[3].substring(4); // pin
                    String ROOM_NAME = "";
                    if (parameterString.contains("ROOM_NAME")) {
                        ROOM_NAME = con_info_parameters[5].substring(10); // room_name
                        Log.i("LoginActivity","fillConnectionInfo if 2 room_name:"+ROOM_NAME);
                        ipInfo.room = ROOM_NAME;
                    }
                    ipInfo.wifi_ip = IP;
                    ipInfo.usb_ip = USB_IP;
                    ipInfo.pin = PIN;
                    Log.i("LoginActivity","fillConnectionInfo if 2 SSID:"+SSID+" wifi_ip:"+IP+" usb_ip:"+USB_IP+" pin:"+PIN);
                }
                else if(parameterString.contains("WiFi_IP") && parameterString.contains("LAN_IP") && !parameterString.contains("USB_IP"))
                {
                    Log.i("LoginActivity","fillConnectionInfo if 3");
                    String SSID = con_info_parameters[0].substring(5); // SSID
                    String IP = con_info_parameters[1].substring(8); // wifi_ip
                    String LAN_IP = con_info_parameters[2].substring(7); // lan ip
                    String PIN = con_info_parameters[3].substring(4); // pin
                    ipInfo.wifi_ip = IP;
                    ipInfo.lan_ip = LAN_IP;
                    ipInfo.pin = PIN;
                    Log.i("LoginActivity","fillConnectionInfo if 3 SSID:"+SSID+" IP:"+IP+" pin:"+PIN+" lan_ip:"+LAN_IP);
                }
                else if(parameterString.contains("WiFi_IP") && !parameterString.contains("LAN_IP") && !parameterString.contains("USB_IP"))
                {
                    Log.i("LoginActivity","fillConnectionInfo if 4");
                    String SSID = con_info_parameters[0].substring(5); // SSID
                    String IP;
                    // The address field is either "WiFi_IP=" (8 characters) or the shorter "IP="
                    // (3 characters).
                    if(con_info_parameters[1].contains("WiFi")) {
                        IP = con_info_parameters[1].substring(8); // wifi_ip
                    }
                    else
                    {
                        IP = con_info_parameters[1].substring(3); // wifi_ip
                    }

                    String PIN = con_info_parameters[2].substring(4); // pin
                    if(parameterString.contains("ROOM_NAME"))
                    {
                        String ROOM_NAME = con_info_parameters[4].substring(10); // room_name
                        Log.i("LoginActivity","fillConnectionInfo if 4 room_name:"+ROOM_NAME);
                        ipInfo.room = ROOM_NAME;
                    }
                    ipInfo.lan_ip = "0.0.0.0";
                    ipInfo.wifi_ip = IP;
                    ipInfo.pin = PIN;
                    Log.i("LoginActivity", "SSID:" + SSID + " IP:" + IP + " pin:" + PIN);

                }
                else if(!parameterString.contains("WiFi_IP") && parameterString.contains("LAN_IP") && !parameterString.contains("USB_IP"))
                {
                    Log.i("LoginActivity","fillConnectionInfo if 5");
                    String LAN_IP = con_info_parameters[0].substring(7); // lan_ip
                    String PIN = con_info_parameters[1].substring(4); // pin
                    ipInfo.lan_ip = LAN_IP;
                    ipInfo.wifi_ip = "0.0.0.0";
                    ipInfo.pin = PIN;
                }
                else if(!parameterString.contains("WiFi_IP") && !parameterString.contains("LAN_IP") && parameterString.contains("USB_IP"))
                {
                    Log.i("LoginActivity","fillConnectionInfo if 6");
                    String USB_IP = con_info_parameters[0].substring(7); // usb_ip
                    String PIN = con_info_parameters[1].substring(4); // pin
                    ipInfo.usb_ip = USB_IP;
                    ipInfo.wifi_ip = "0.0.0.0";
                    ipInfo.pin = PIN;
                }
                else if(!parameterString.contains("WiFi_IP") && parameterString.contains("LAN_IP") && parameterString.contains("USB_IP"))
                {
                    Log.i("LoginActivity","fillConnectionInfo if 7");
                    String LAN_IP = con_info_parameters[0].substring(7); // lan_ip
                    String USB_IP = con_info_parameters[1].substring(7); // usb_ip
                    String PIN = con_info_parameters[2].substring(4); // pin
                    ipInfo.lan_ip = LAN_IP;
                    ipInfo.usb_ip = USB_IP;
                    ipInfo.pin = PIN;
                }
            }
        }
        // remote as IP without version suffix
        else if(!con_info[con_info.length - 1].contains("v1.") && !con_info[con_info.length - 1].contains("v2.")) {
            String SSID = con_info[0].substring(5); // SSID
            String IP;
            if(con_info[1].contains("WiFi")) {
                IP = con_info[1].substring(8); // wifi ip
            }
            else
            {
                IP = con_info[1].substring(3); // IP
            }
            String PIN = con_info[2].substring(4); // pin
            ipInfo.wifi_ip = IP;
            ipInfo.lan_ip = "0.0.0.0";
            ipInfo.pin = PIN;
            Log.i("LoginActivity", "SSID:" + SSID + " IP:" + IP + " pin:" + PIN);
        }
        // remote as IP with version suffix
        else {
            // Three fields: LAN address, PIN, version.
            if (con_info != null && con_info.length == 3) {
                String LAN_IP = con_info[0].substring(7); // lan ip
                String PIN = con_info[1].substring(4); // pin
                ipInfo.lan_ip = LAN_IP;
                ipInfo.wifi_ip = "0.0.0.0";
                ipInfo.pin = PIN;
            }
            // Four fields: SSID, WiFi address, PIN, version. Five fields add a LAN address before
            // the PIN. Any other count leaves the IpInfo unfilled.
            if (con_info != null && con_info.length == 4) {
                String SSID = con_info[0].substring(5); // SSID
                String IP;
                if(con_info[1].contains("WiFi")) {
                    IP = con_info[1].substring(8); // wifi ip
                }
                else
                {
                    IP = con_info[1].substring(3); // IP
                }
                String PIN = con_info[2].substring(4); // pin
                ipInfo.lan_ip = "0.0.0.0";
                ipInfo.wifi_ip = IP;
                ipInfo.pin = PIN;
                Log.i("LoginActivity", "SSID:" + SSID + " IP:" + IP + " pin:" + PIN);
            } else if (con_info != null && con_info.length == 5) {

                String SSID = con_info[0].substring(5); // SSID
                String IP = con_info[1].substring(8); // wifi_ip
                String LAN_IP = con_info[2].substring(7);  // lan_ip
                String PIN = con_info[3].substring(4); // pin

                ipInfo.wifi_ip = IP;
                ipInfo.lan_ip = LAN_IP;
                ipInfo.pin = PIN;
                Log.i("LoginActivity","SSID:"+SSID+" IP:"+IP+" pin:"+PIN);
            }


        }
        return ipInfo;
    }
}
