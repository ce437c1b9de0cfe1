package com.obnebex.novovueapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.obnebex.novovueapp.adapter.CustomAutoCompleteView;
import com.obnebex.novovueapp.adapter.IpAdapter;
import com.obnebex.novovueapp.loginfragment.FragmentDeviceDirectory;
import com.obnebex.novovueapp.loginfragment.FragmentHistory;
import com.obnebex.novovueapp.loginfragment.FragmentNearbyDevices;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.network.LookupServerXmlParser;
import com.obnebex.novovueapp.network.ScanIp;
import com.obnebex.novovueapp.util.MyEditText;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class LoginActivity extends Activity implements ZXingScannerView.ResultHandler {

    private ConstraintLayout m_root_layout;
    private ZXingScannerView mZXingScannerView;
    private Dialog inputDeviceNameDialog;

    private EditText m_edit_roomname;
    private ImageView m_img_device_directory;
    private ImageView m_img_history;
    private ImageView m_img_meeting_id;
    private ImageView m_img_nearby;
    private ImageView m_img_qrcode;
    private ImageView m_img_roomname;
    private LinearLayout m_linearlayout_device_directory;
    private LinearLayout m_linearlayout_history;
    private LinearLayout m_linearlayout_meeting_id;
    private LinearLayout m_linearlayout_nearby;
    private LinearLayout m_linearlayout_qrcode;
    private LinearLayout m_linearlayout_roomname;
    private MyEditText m_meeting_id_1;
    private MyEditText m_meeting_id_2;
    private MyEditText m_meeting_id_3;
    private MyEditText m_meeting_id_4;
    private MyEditText m_meeting_id_5;
    private MyEditText m_meeting_id_6;
    private TextView m_text_device_directory;
    private TextView m_text_history;
    private TextView m_text_meeting_id;
    private TextView m_text_nearby;
    private TextView m_text_qrcode;
    private TextView m_text_roomname;
    private String m_username;

    Object nearby_sync_obj;

    /**
     * Below SDK 29 playback mode is always off. From 29 on, the stored preference decides.
     */
    private void setPlayback() {
        if (Build.VERSION.SDK_INT >= 29) {
            boolean is_playback_mode = getPlayback();
            Log.i("LoginActivity", "getPlayback isPlayback:" + is_playback_mode);
            m_commTask.setIsPlaybackMode(is_playback_mode);
        } else {
            m_commTask.setIsPlaybackMode(false);
        }
    }

    public boolean getPlayback() {
        SharedPreferences sharedPref = getSharedPreferences(
                "NovoVueApp", Context.MODE_PRIVATE);
        // Defaults to true when the preference was never written.
        boolean is_playback_mode = sharedPref.getBoolean("is_playback_mode", true);
        return is_playback_mode;
    }

    private void clearAllHighlight() {
        m_text_meeting_id.setTextColor(getResources().getColor(R.color.black2));
        m_img_meeting_id.setImageResource(R.drawable.login_meeting_id);
        m_text_qrcode.setTextColor(getResources().getColor(R.color.black2));
        m_img_qrcode.setImageResource(R.drawable.login_qr);
        m_text_roomname.setTextColor(getResources().getColor(R.color.black2));
        m_img_roomname.setImageResource(R.drawable.login_wifi);
        m_text_nearby.setTextColor(getResources().getColor(R.color.black2));
        m_img_nearby.setImageResource(R.drawable.login_nearby);
        m_text_device_directory.setTextColor(getResources().getColor(R.color.black2));
        m_img_device_directory.setImageResource(R.drawable.login_device_directory);
        m_text_history.setTextColor(getResources().getColor(R.color.black2));
        m_img_history.setImageResource(R.drawable.login_history);
    }

    private void showDeleteHistoryDialog() {
        final Dialog clear_history_dialog = new Dialog(this, R.style.share_note_style);
        clear_history_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        clear_history_dialog.setContentView(R.layout.clear_history_dialog);
        clear_history_dialog.show();
        TextView cancel_clear_all = (TextView) clear_history_dialog.findViewById(R.id.cancel_clear_all);
        TextView yes_clear_all = (TextView) clear_history_dialog.findViewById(R.id.yes_clear_all);

        cancel_clear_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear_history_dialog.dismiss();
            }
        });

        // Clears the stored history first, then hides the history icon.
        yes_clear_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear_history_dialog.dismiss();
                // clear the history
                clearHistory();
                // set the history icon to not visible
                hideHistoryIcon();
            }
        });
    }

    private void clearHistory() {
        // Does nothing when the history fragment was never created. updateList refreshes the shown
        // list after clearing.
        if (mFragmentHistory != null) {
            mFragmentHistory.clearHistory();
            mFragmentHistory.updateList();
        }
    }

    /**
     * Restores the saved login tab by sending a synthetic ACTION_UP at (0,0) to that tab's layout,
     * so the tab's own touch handling does the switching. Tabs 3 to 5 are sent 200 ms later rather
     * than at once. Tab 5 is skipped when no lookup IP is stored. Any saved value outside 0..5
     * leaves every tab unselected.
     */
    private void openLoginScreen() {
        m_login_screen = getLoginScreen();
        Log.i("LoginActivity", "openLoginScreen m_login_screen:" + m_login_screen);
        switch(m_login_screen) {
            case 0: // meeting id
                m_linearlayout_meeting_id.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.elapsedRealtime(),
                        SystemClock.elapsedRealtime(),
                        MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
                break;
            case 1: // qr code
                m_linearlayout_qrcode.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.elapsedRealtime(),
                        SystemClock.elapsedRealtime(),
                        MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
                break;
            case 2: // room name
                m_linearlayout_roomname.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.elapsedRealtime(),
                        SystemClock.elapsedRealtime(),
                        MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
                break;
            case 3: // nearby
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m_linearlayout_nearby.dispatchTouchEvent(MotionEvent.obtain(
                                SystemClock.elapsedRealtime(),
                                SystemClock.elapsedRealtime(),
                                MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
                    }
                }, 200);
                break;
            case 4: // history
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m_linearlayout_history.dispatchTouchEvent(MotionEvent.obtain(
                                SystemClock.elapsedRealtime(),
                                SystemClock.elapsedRealtime(),
                                MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
                    }
                }, 200);
                break;
            case 5: // device directory
                if (getNovoLookupIp().length() > 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            m_linearlayout_device_directory.dispatchTouchEvent(MotionEvent.obtain(
                                    SystemClock.elapsedRealtime(),
                                    SystemClock.elapsedRealtime(),
                                    MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
                        }
                    }, 200);
                }
                break;
        }
    }

    /**
     * Reports only the GPS provider. Network-based location is ignored.
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gps;
    }

    private int m_orientation;
    private long m_onConfigTIme;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        Log.i("LoginActivity", "0723 onConfigurationChanged newOrientation:" + orientation
                + " m_orientation:" + m_orientation
                + " mZXingScannerView visible:" + mZXingScannerView.getVisibility()
        );
        // Runs only when the orientation really differs from m_orientation. It stops the camera,
        // drops the scanner view, closes open popups, then rebuilds the layout through
        // setContentView and initUI. The scanner field is null between here and initUI.
        if (orientation != m_orientation) { //  new orientation
            mZXingScannerView.stopCamera();
            mZXingScannerView.removeAllViews();
            mZXingScannerView = null;
            if (inputDeviceNameDialog != null && inputDeviceNameDialog.isShowing()) {
                inputDeviceNameDialog.dismiss();
            }
            if (mLastConnectionWindow != null) {
                mLastConnectionWindow.dismiss();
            }
            m_onConfigTIme = System.currentTimeMillis();
            // removeFragment can throw IllegalStateException if state was already saved. It is
            // logged and swallowed so the layout is still rebuilt.
            try {
                removeFragment();
            } catch (java.lang.IllegalStateException ex) {
                Log.e("LoginActivity", "onConfigurationChanged IllegalStateException " + ex.getMessage());
            }
            setContentView(R.layout.activity_login);
            initUI();
        }


    }

    private final BroadcastReceiver stopNovoConnectAppReceiver;

    private void registerStopNovoConnectAppReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obnebex.novovueapp.stop_novoconnect_app");
        registerReceiver(stopNovoConnectAppReceiver, intentFilter);
    }

    private int getLoginScreen() {
        SharedPreferences sharedPref = getSharedPreferences(
                "NovoVueApp", Context.MODE_PRIVATE);
        // 0 is the meeting ID tab, matching the switch in openLoginScreen.
        int login_screen = sharedPref.getInt("login_screen", 0);
        return login_screen;
    }

    private void saveLoginScreen(int screen) {
        SharedPreferences sharedPref = getSharedPreferences(
                "NovoVueApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("login_screen", screen);
        // commit() writes synchronously, so a following getLoginScreen, as in onBackPressed, sees
        // the new value.
        editor.commit();
    }

    /**
     * True when any of the six meeting ID boxes or the room name field has focus.
     */
    private boolean isEditTextFocus() {
        if (!m_meeting_id_1.isFocused() && !m_meeting_id_2.isFocused() && !m_meeting_id_3.isFocused()
                && !m_meeting_id_4.isFocused() && !m_meeting_id_5.isFocused() && !m_meeting_id_6.isFocused()
                && !m_edit_roomname.isFocused()) {
            Log.i("LoginActivity", "isEditTextFocus false");
            return false;
        }
        Log.i("LoginActivity", "isEditTextFocus true");
        return true;
    }

    private int m_previous_screen;

    /**
     * Portrait only. If the saved tab equals the previous tab, the saved tab is reset to 0 and the
     * meeting ID tab is re-selected. Otherwise the previous tab becomes the saved one. In
     * landscape the saved tab is left unchanged.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        m_orientation = getResources().getConfiguration().orientation;
        Log.i("LoginActivity", "onBackPressed m_orientation:" + m_orientation);
        if (m_orientation == Configuration.ORIENTATION_PORTRAIT) {
            m_login_screen = getLoginScreen();
            Log.i("LoginActivity", "onBackPressed m_login_screen:" + m_login_screen
                    + " m_previous_screen:" + m_previous_screen);
            if (m_login_screen == m_previous_screen) {
                saveLoginScreen(0);
                m_linearlayout_meeting_id.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.elapsedRealtime(),
                        SystemClock.elapsedRealtime(),
                        MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
            } else {
                saveLoginScreen(m_previous_screen);
            }
        }
    }

    public CustomAutoCompleteView m_editIp;

    public List<LookupServerXmlParser.Device> m_lookup_list;
    public ArrayList<ScanIp> m_nearby_list;
    public IpAdapter mIpAdapter;

    /**
     * Checks only non-system packages. A system-installed copy of the presenter app is not
     * signalled. The stop extra is the string "true", not a boolean.
     */
    private void notifyNovoPresenter() {
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        Log.e("LoginActivity", "install app size:" + packages.size());
        for (int i=0; i < packages.size(); i++) {
            PackageInfo p = packages.get(i);
            if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                String appName = p.applicationInfo.packageName;
                Log.e("LoginActivity", "install app:" + appName);
                if (appName.equals("com.obnebex.novopresenter")) {
                    Intent stop_novopresenter_intent = new Intent();
                    stop_novopresenter_intent.setAction("com.obnebex.novopresenter.stop_novopresenter");
                    stop_novopresenter_intent.putExtra("stop_novoPresenter", "true");
                    sendBroadcast(stop_novopresenter_intent);
                }
            }
        }
    }

    /////////////////////////////// Add the fragment to screen.

    private FragmentNearbyDevices mFragmentNearbyDevices;
    private FragmentHistory mFragmentHistory;
    private FragmentDeviceDirectory mFragmentDeviceDirectory;

    // Remove the fragment from the screen
    public void removeFragment() {
        Log.i("LoginActivity", "removeFragment");
        FragmentManager fm = getFragmentManager();
        int fragment_count = fm.getBackStackEntryCount();
        Log.i("LoginActivity", "removeFragment fragment_count:" + fragment_count);
        if (mFragmentNearbyDevices != null && mFragmentNearbyDevices.isVisible()) {
            Log.i("LoginActivity", "removeFragment nearby");
            fm.beginTransaction().remove(mFragmentNearbyDevices).commit();
        }
        if (mFragmentHistory != null && mFragmentHistory.isVisible()) {
            Log.i("LoginActivity", "removeFragment history");
            fm.beginTransaction().remove(mFragmentHistory).commit();
        }
        if (mFragmentDeviceDirectory != null && mFragmentDeviceDirectory.isVisible()) {
            Log.i("LoginActivity", "removeFragment mFragmentDeviceDirectory");
            fm.beginTransaction().remove(mFragmentDeviceDirectory).commit();
        }
    }

    // Add the fragment to the screen
    public void addFragment(Fragment fragment, String tag) {
        FragmentManager fm = getFragmentManager();
        Fragment fragmentA = fm.findFragmentByTag(tag);
        Log.i("LoginActivity", "addFragment fragmentA:" + fragmentA);

        // A tag not yet in the manager is added and put on the back stack, so Back undoes it. An
        // IllegalStateException from commit is swallowed, and the fragment is then simply not
        // shown.
        if (fragmentA == null) {
            Log.i("LoginActivity", "addFragment fragment.isAdded():" + fragment.isAdded());
            Log.i("LoginActivity", "addFragment fm.findFragmentByTag(tag):" + fm.findFragmentByTag(tag));
            int fragment_count = fm.getBackStackEntryCount();
            Log.i("LoginActivity", "addFragment fragment_count:" + fragment_count + " tag:" + tag);
            try {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.container, fragment, tag);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack(null);
                // commit(): can not perform this action after onSaveInstanceState
                transaction.commit();
            } catch (IllegalStateException e) {

            }
        } else {
            // A fragment already registered under this tag is put back with replace. This path is
            // not on the back stack and uses plain commit, so it can throw after
            // onSaveInstanceState.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, fragmentA, tag);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
        }
    }

    // Replace the Fragment
    public void replaceFragment(Fragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment, tag);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // commit(): can not perform this action after onSaveInstanceState
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * All tabs are made visible first and device directory visibility is decided by
     * setDeviceDirectoryVisibility. The selected tab is hidden last, so it ends up GONE even if it
     * is the device directory.
     */
    private void hideLoginBottomItem(LinearLayout selected_item) {
        m_linearlayout_meeting_id.setVisibility(View.VISIBLE);
        m_linearlayout_qrcode.setVisibility(View.VISIBLE);
        m_linearlayout_roomname.setVisibility(View.VISIBLE);
        m_linearlayout_nearby.setVisibility(View.VISIBLE);
        m_linearlayout_history.setVisibility(View.VISIBLE);
        setDeviceDirectoryVisibility();
        selected_item.setVisibility(View.GONE);
    }

    //////////////////////////////// Input device name
    private void showInputDeviceNameDialog() {
        inputDeviceNameDialog = new Dialog(this, R.style.share_note_style);
        inputDeviceNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inputDeviceNameDialog.setContentView(R.layout.input_device_name);
        inputDeviceNameDialog.show();
        EditText edit_device_name = (EditText) inputDeviceNameDialog.findViewById(R.id.edit_device_name);
        ImageView img_delete_device_name = (ImageView) inputDeviceNameDialog.findViewById(R.id.img_delete_device_name);
        img_delete_device_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_device_name.setText("");
            }
        });

        // The fallback name is Build.MODEL followed by ten digits: two each for month, day, hour,
        // minute and second, with no year.
        Calendar calendar = Calendar.getInstance();
        System.out.println("Current time => " + calendar.getTime());
        SimpleDateFormat df = new SimpleDateFormat("MMddHHmmss");
        String formattedDate = df.format(calendar.getTime());
        String default_name = Build.MODEL + formattedDate;

        // A stored non-empty default always wins. The chosen name is saved right away, so the
        // first generated name is reused by every later dialog.
        String old_default_login_name = getDefaultLoginName();
        if (old_default_login_name != null && old_default_login_name.length() > 0) {
            default_name = old_default_login_name;
        }

        saveDefaultLoginName(default_name);
        edit_device_name.setText(default_name);

        TextView text_ok = (TextView) inputDeviceNameDialog.findViewById(R.id.text_ok);
        text_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_username = edit_device_name.getText().toString();
                // An empty name keeps the dialog open and saves nothing. The "device name entered"
                // flag is set only after a non-empty name is saved.
                if (m_username.length() > 0) {

                    inputDeviceNameDialog.dismiss();
                    saveUserName(m_username);
                    setIsInputDeviceName(true);
                }
            }
        });
    }

    private void saveDefaultLoginName(String default_login_name) {
        SharedPreferences sharedPref = getSharedPreferences(
                "NovoVueApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("default_login_name", default_login_name);
        editor.commit();
    }
    
    public String getDefaultLoginName() {
        SharedPreferences sharedPref = getSharedPreferences(
                "NovoVueApp", Context.MODE_PRIVATE);
        String default_name = sharedPref.getString("default_login_name", "");
        return default_name;
    }
    

    public void setIsInputDeviceName(boolean is_input_device_name) {
        SharedPreferences sharedPref = getSharedPreferences(
                "NovoVueApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("is_input_device_name", is_input_device_name);
        editor.commit();
    }

    public boolean getIsInputDeviceName() {
        SharedPreferences sharedPref = getSharedPreferences(
                "NovoVueApp", Context.MODE_PRIVATE);
        boolean is_input_device_name = sharedPref.getBoolean("is_input_device_name", false);
        return is_input_device_name;
    }


    private CommTask m_commTask;

    private int m_login_screen;

    private void updateNearby() {

        getAllList();

        // getAllList runs outside the lock. The adapter is replaced only when the list is
        // non-null. The visible fragment receives the list even when it is null.
        synchronized (nearby_sync_obj) {
            if (m_nearby_list != null) {
                mIpAdapter = new IpAdapter(LoginActivity.this, R.layout.ip_list_row, m_nearby_list, false);
                m_editIp.setAdapter(mIpAdapter);
            }

            if (mFragmentNearbyDevices != null && mFragmentNearbyDevices.isVisible()) {
                mFragmentNearbyDevices.updateIpList(m_nearby_list);
            }
        }
    }

    private void updateDeviceDiscovery() {
        Log.i("LoginActivity", "updateDeviceDiscovery mFragmentDeviceDirectory:" + mFragmentDeviceDirectory);
        // A hidden or uncreated directory fragment is not updated here. It only gets the list on a
        // later call while it is visible.
        if (mFragmentDeviceDirectory != null && mFragmentDeviceDirectory.isVisible()) {
            mFragmentDeviceDirectory.updateIpList(m_lookup_list);
        }
    }

    private PopupWindow mLastConnectionWindow;

    private void startAppService() {
        Intent service_intent = new Intent(this, AppService.class);
        startService(service_intent);
    }

    private void connectNovoPresenterService() {
        Intent intent = new Intent();
        intent.putExtra("closeApp", true);
        intent.setComponent(new ComponentName("com.obnebex.novopresenter",
                "com.obnebex.novopresenter.miracast.ConnectionService"));
        // From Android O, starting a service from the background requires startForegroundService.
        // A SecurityException is swallowed, so a refused start fails silently.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
            else startService(intent);
        } catch(SecurityException e) {

        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Log.i("LoginActivity", "hideKeyboard imm");
        if (imm != null) {
            Log.i("LoginActivity", "hideKeyboard m_root_layout:" + m_root_layout);
            // Does nothing until the root layout is set, because its window token is needed.
            if (m_root_layout != null) {
                imm.hideSoftInputFromWindow(m_root_layout.getWindowToken(), 0);
            }
        }
    }
}
