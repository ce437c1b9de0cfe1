package com.obnebex.novovueapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.obnebex.novovueapp.adapter.CustomAutoCompleteTextChangedListener;
import com.obnebex.novovueapp.adapter.CustomAutoCompleteView;
import com.obnebex.novovueapp.loginfragment.FragmentDeviceDirectory;
import com.obnebex.novovueapp.loginfragment.FragmentHistory;
import com.obnebex.novovueapp.loginfragment.FragmentNearbyDevices;
import com.obnebex.novovueapp.network.LookupServerXmlParser;
import com.obnebex.novovueapp.network.ScanIp;
import com.obnebex.novovueapp.util.MyEditText;
import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class LoginActivity extends Activity implements ZXingScannerView.ResultHandler {
    private static LoginActivity m_activity = null;

    private int m_previous_screen;
    private View m_view_title;

    private ZXingScannerView mZXingScannerView;
    private ConstraintLayout m_root_layout;
    private ScrollView mScrollView;

    private LinearLayout m_btn_connect_meeting_id;
    private LinearLayout m_btn_connect_roomname_ip;

    private TextView m_text_ssid;
    private TextView m_text_wifi_off_desc;
    private boolean m_need_restart_qrcode = false;

    private MyEditText m_meeting_id_1;
    private MyEditText m_meeting_id_2;
    private MyEditText m_meeting_id_3;
    private MyEditText m_meeting_id_4;
    private MyEditText m_meeting_id_5;
    private MyEditText m_meeting_id_6;

    private EditText m_edit_roomname;

    private View m_center_line;
    private View m_center_line2;
    private FrameLayout m_qrcode_center_line_frame;

    private TextView m_text_sub_title;

    private TextView m_text_title_qrcode;
    private TextView m_text_title_nearby;
    private TextView m_text_title_history;

    private TextView m_text_meeting_id;
    private TextView m_text_qrcode;
    private TextView m_text_roomname;
    private TextView m_text_nearby;
    private TextView m_text_history;
    private TextView m_text_device_directory;

    private TextView m_text_or;
    private TextView m_text_skip;
    private TextView m_text_sub_title_qrcode;

    private ImageView m_img_meeting_id;
    private ImageView m_img_qrcode;
    private ImageView m_img_roomname;
    private ImageView m_img_nearby;
    private ImageView m_img_history;
    private ImageView m_img_delete_hostory;
    private ImageView m_img_device_directory;

    private FrameLayout m_container;
    private ImageView m_img_edit_connect;
    private ImageView m_img_edit_delete;

    public CustomAutoCompleteView m_editIp;

    private LinearLayout m_linearlayout_meeting_id;
    private LinearLayout m_linearlayout_qrcode;
    private LinearLayout m_linearlayout_roomname;
    private LinearLayout m_linearlayout_nearby;
    private LinearLayout m_linearlayout_history;
    private LinearLayout m_linearlayout_device_directory;
    private LinearLayout m_meeting_id_layout;
    private LinearLayout m_roomname_layout;

    public static double app_version;
    public static String m_version;
    public static boolean bTablet;
    public static int screenWidth;
    public static int screenHeight;
    public static byte[] m_wifi_mac_byte_array = new byte[2];

    private long m_click_btn_connect_meeting_id_time;
    private long m_click_btn_connect_roomname_ip;

    public ArrayList<ScanIp> m_nearby_list;
    private ArrayList<ScanIp> mFilterIp;

    public List<LookupServerXmlParser.Device> m_lookup_list;

    private FragmentNearbyDevices mFragmentNearbyDevices;
    private FragmentHistory mFragmentHistory;
    private FragmentDeviceDirectory mFragmentDeviceDirectory;

    private long mClickNearbyTime;
    private long mClickHistoryTime;
    private long mClickDeviceDirectoryTime;

    private int m_orientation;

    private float m_dp_width;
    private float m_dp_height;

    private boolean m_is_launch = false;
    private boolean m_is_permission_show = false;

    /**
     * Finds every view, attaches the listeners and sizes the camera preview from the screen size,
     * then runs the start-up checks. It ends with openLoginScreen. The sizing code below reads
     * screenWidth, screenHeight, m_dp_width and m_dp_height, so getScreenSize has to run first.
     */
    private void initUI()
    {
        getScreenSize();

        // Static reference to the latest instance, replaced each time this runs.
        m_activity = this;

        m_orientation = getResources().getConfiguration().orientation;

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch(PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        m_version = "V" + pInfo.versionName;
        Log.e("LoginActivity", "m_version:" + m_version);
        // Takes the three characters after the "V" as the numeric version. For example, "2.15.3"
        // becomes "V2.15.3", then "2.1", then 2.1. "10.3" becomes "10.", which parses as 10.0. A
        // versionName shorter than three characters, or one whose first three are not a number,
        // throws here.
        app_version = Double.parseDouble(m_version.substring(1, 4));
        Log.e("LoginActivity", "app_version:" + app_version);

        bTablet = isTablet(this);
        m_wifi_mac_byte_array = getWifiMac();

        m_root_layout = (ConstraintLayout) findViewById(R.id.root_layout);
        m_editIp = (CustomAutoCompleteView) findViewById(R.id.editIp);

        m_img_edit_connect = (ImageView) findViewById(R.id.img_edit_connect);
        m_img_edit_delete = (ImageView) findViewById(R.id.img_edit_delete);

        // The icons are null-checked because a layout variant may not contain them.
        if (m_img_edit_connect != null) {
            m_img_edit_connect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("LoginActivity", "click on icon connect");
                    String ip = m_editIp.getText().toString();
                    connectWithEditIp(ip);
                }
            });
        }

        if (m_img_edit_delete != null) {
            m_img_edit_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_editIp.setText("");
                }
            });
        }

        // The connect and delete icons are visible only while the field has focus. Losing focus
        // also hides the keyboard.
        m_editIp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                Log.i("LoginActivity", "m_editIp isFocus:" + isFocus);
                if (isFocus) {
                    m_editIp.setBackgroundResource(R.drawable.edit_ip_bg_selected);
                    if (m_img_edit_connect != null) m_img_edit_connect.setVisibility(View.VISIBLE);
                    if (m_img_edit_delete != null) m_img_edit_delete.setVisibility(View.VISIBLE);
                } else {
                    m_editIp.setBackgroundResource(R.drawable.edit_ip_bg);
                    if (m_img_edit_connect != null) m_img_edit_connect.setVisibility(View.INVISIBLE);
                    if (m_img_edit_delete != null) m_img_edit_delete.setVisibility(View.INVISIBLE);
                    m_editIp.hideKeyboard();
                }
            }
        });

        m_editIp.addTextChangedListener(new CustomAutoCompleteTextChangedListener(this));
        // Returns true for every editor action, which consumes all of them. Only IME_ACTION_DONE
        // starts a connection.
        m_editIp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                Log.i("LoginActivity", "m_editIp onEditorAction keyCode:" + keyCode);
                if (keyCode == EditorInfo.IME_ACTION_DONE) {
                    String ip = m_editIp.getText().toString();
                    connectWithEditIp(ip);
                }
                return true;
            }
        });

        // pos indexes mFilterIp, so that list must hold the same entries in the same order as the
        // suggestions shown. pos is bounds-checked, and an empty list does nothing. The camera is
        // stopped before leaving for the connection.
        m_editIp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Log.i("LoginActivity", "m_editIp onItemClick mFilterIp:" + mFilterIp);
                Log.i("LoginActivity", "m_editIp onItemClick mFilterIp size:" + mFilterIp.size());

                if (mFilterIp != null) {
                    if (mFilterIp.size() > 0) {
                        mZXingScannerView.stopCamera();
                        Log.i("LoginActivity", "m_editIp onItemClick pos:" + pos);
                        if (pos < mFilterIp.size()) {
                            ScanIp ip = mFilterIp.get(pos);
                            Log.i("LoginActivity", "m_editIp onItemClick ip:" + ip.ip);
                            m_editIp.setText(ip.ip);
                            gotoConnectionActivity(ip);
                        }
                    }
                }
            }
        });

        m_text_title_qrcode = (TextView) findViewById(R.id.title_qrcode);
        m_text_title_nearby = (TextView) findViewById(R.id.title_nearby);
        m_text_title_history = (TextView) findViewById(R.id.title_history);

        if (m_text_title_qrcode != null) {
            m_text_title_qrcode.requestFocus();
        }

        m_container = (FrameLayout) findViewById(R.id.container);

        mFragmentNearbyDevices = FragmentNearbyDevices.newInstance();
        mFragmentHistory = FragmentHistory.newInstance();
        mFragmentDeviceDirectory = FragmentDeviceDirectory.newInstance();

        // On O and later the permissions are requested every time. Q and later also include
        // RECORD_AUDIO. Both paths use request code 1, so the result handler cannot tell them
        // apart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            m_is_permission_show = true;
            int isOar = 0;
            String[] oars;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                isOar = 1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    oars = new String[]{
                            Manifest.permission.CAMERA
                            , Manifest.permission.WRITE_EXTERNAL_STORAGE
                            , Manifest.permission.GET_ACCOUNTS
                            , Manifest.permission.ACCESS_FINE_LOCATION
                            , Manifest.permission.ACCESS_COARSE_LOCATION
                            , Manifest.permission.RECORD_AUDIO};
                } else {
                    oars = new String[]{
                            Manifest.permission.CAMERA
                            , Manifest.permission.WRITE_EXTERNAL_STORAGE
                            , Manifest.permission.GET_ACCOUNTS
                            , Manifest.permission.ACCESS_FINE_LOCATION
                            , Manifest.permission.ACCESS_COARSE_LOCATION};
                }
                requestPermissions(oars, 1);
            } else {
                oars = new String[]{
                        Manifest.permission.CAMERA
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE
                        , Manifest.permission.GET_ACCOUNTS};
            }

            // below Android O the permissions are only asked for while not yet allowed
            if (!getAllowPermission()) {
                if (isOar == 0) {
                    requestPermissions(oars, 1);
                }
            }
        }

        m_meeting_id_layout = (LinearLayout) findViewById(R.id.meeting_id_layout);
        m_roomname_layout = (LinearLayout) findViewById(R.id.roomname_layout);

        if (mZXingScannerView == null) {
            mZXingScannerView = (ZXingScannerView) findViewById(R.id.ZXingScannerView);
        }

        m_center_line = findViewById(R.id.center_line);
        m_text_or = findViewById(R.id.text_or);
        m_center_line2 = findViewById(R.id.center_line2);
        m_qrcode_center_line_frame = findViewById(R.id.qrcode_center_line_frame);

        // Uses the shorter screen side. For example, a 1080 x 1920 screen gives 1080, which is
        // halved to a 540 x 540 preview.
        int length = screenWidth;
        if (screenWidth > screenHeight) {
            length = screenHeight;
        }

        Log.i("LoginActivity", "camera length:" + length);
        FrameLayout.LayoutParams frame_layout_params;
        RelativeLayout.LayoutParams relative_layout_params;

        // the camera preview takes half of the shorter screen side
        length = (int) (length * 0.5);
        frame_layout_params = new FrameLayout.LayoutParams(length, length);
        frame_layout_params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Landscape with at least 720 x 960 dp centres the preview, while every other case keeps
        // it at the bottom centre.
        if (m_orientation != Configuration.ORIENTATION_PORTRAIT && m_dp_width >= 720 && m_dp_height >= 960) {
            frame_layout_params.gravity = Gravity.CENTER;
        }
        mZXingScannerView.setLayoutParams(frame_layout_params);

        mZXingScannerView.setResultHandler(this);

        FrameLayout.LayoutParams frame_layout_params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);
        frame_layout_params2.gravity = Gravity.CENTER;
        // The centre line is 1 pixel tall and as wide as the camera preview.
        relative_layout_params = new RelativeLayout.LayoutParams(length, 1);
        relative_layout_params.addRule(RelativeLayout.CENTER_IN_PARENT);

        if (m_orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (m_dp_width >= 720 && m_dp_height >= 960) {
                // The extra offsets apply only when the screen size values equal the dp size
                // values on both axes.
                if (screenWidth == m_dp_width && screenHeight == m_dp_height) {
                    relative_layout_params.topMargin = -80;
                }
            }
        }

        if (m_center_line != null) {
            m_center_line.setLayoutParams(relative_layout_params);
        }

        // In portrait below 720 x 960 dp, the code frame sits 25 below the centre line.
        // m_center_line must exist in every portrait layout, because its id is read without a null
        // check.
        if (m_orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!(m_dp_width >= 720 && m_dp_height >= 960)) {
                RelativeLayout.LayoutParams relative_layout_params2 = new RelativeLayout.LayoutParams(length, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relative_layout_params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                relative_layout_params2.topMargin = 25;
                relative_layout_params2.addRule(RelativeLayout.BELOW, m_center_line.getId());
                m_qrcode_center_line_frame.setLayoutParams(relative_layout_params2);
            }
        }

        // Large portrait screens get two cases. When the sizes match, the line is at -80 with the
        // frame 100 below it. Otherwise the line moves to -150 and the frame to 200 below.
        // Landscape keeps the layout's own placement.
        if (m_orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (m_dp_width >= 720 && m_dp_height >= 960) {
                if (screenWidth == m_dp_width && screenHeight == m_dp_height) {
                    RelativeLayout.LayoutParams relative_layout_params2 = new RelativeLayout.LayoutParams(length, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    relative_layout_params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    relative_layout_params2.topMargin = 100;
                    relative_layout_params2.addRule(RelativeLayout.BELOW, m_center_line.getId());
                    m_qrcode_center_line_frame.setLayoutParams(relative_layout_params2);
                } else {
                    relative_layout_params.topMargin = -150;
                    m_center_line.setLayoutParams(relative_layout_params);

                    RelativeLayout.LayoutParams relative_layout_params2 = new RelativeLayout.LayoutParams(length, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    relative_layout_params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    relative_layout_params2.topMargin = 200;
                    relative_layout_params2.addRule(RelativeLayout.BELOW, m_center_line.getId());
                    m_qrcode_center_line_frame.setLayoutParams(relative_layout_params2);
                }
            }
        }

        m_text_sub_title = (TextView) findViewById(R.id.text_sub_title);
        m_text_sub_title_qrcode = (TextView) findViewById(R.id.text_sub_title_qrcode);

        m_linearlayout_meeting_id = (LinearLayout) findViewById(R.id.linearlayout_meeting_id);
        m_linearlayout_qrcode = (LinearLayout) findViewById(R.id.linearlayout_qrcode);
        m_linearlayout_roomname = (LinearLayout) findViewById(R.id.linearlayout_roomname);
        m_linearlayout_nearby = (LinearLayout) findViewById(R.id.linearlayout_nearby);
        m_linearlayout_history = (LinearLayout) findViewById(R.id.linearlayout_history);
        m_linearlayout_device_directory = (LinearLayout) findViewById(R.id.linearlayout_device_directory);

        m_text_device_directory = (TextView) findViewById(R.id.text_device_directory);
        m_img_device_directory = (ImageView) findViewById(R.id.img_device_directory);
        m_text_meeting_id = (TextView) findViewById(R.id.text_meeting_id);
        m_img_meeting_id = (ImageView) findViewById(R.id.img_meeting_id);
        m_text_qrcode = (TextView) findViewById(R.id.text_qrcode);
        m_img_qrcode = (ImageView) findViewById(R.id.img_qrcode);
        m_text_roomname = (TextView) findViewById(R.id.text_roomname);
        m_img_roomname = (ImageView) findViewById(R.id.img_roomname);
        m_text_nearby = (TextView) findViewById(R.id.text_nearby);
        m_img_nearby = (ImageView) findViewById(R.id.img_nearby);
        m_text_history = (TextView) findViewById(R.id.text_history);
        m_img_history = (ImageView) findViewById(R.id.img_history);

        mScrollView = (ScrollView) findViewById(R.id.scrollview);
        // The scroll listener needs API 23. Scrolling clears any highlight left by an ACTION_DOWN
        // that turned into a drag, since ACTION_CANCEL is not handled.
        if (mScrollView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        clearAllHighlight();
                    }
                });
            }
        }

        // ACTION_DOWN highlights the item in green, and ACTION_UP restores black and switches the
        // screen. A cancelled gesture leaves the highlight until the next clearAllHighlight.
        m_linearlayout_meeting_id.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        clearAllHighlight();
                        m_text_meeting_id.setTextColor(getResources().getColor(R.color.green2));
                        m_img_meeting_id.setImageResource(R.drawable.login_meeting_id_selected);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        Log.i("LoginActivity", "click m_linearlayout_meeting_id ACTION_UP");

                        // The camera is stopped on purpose here, so no fragment should restart it
                        // when it closes.
                        if (mFragmentHistory != null) {
                            mFragmentHistory.setNeedRestartQrcode(false);
                        }

                        if (mFragmentNearbyDevices != null) {
                            mFragmentNearbyDevices.setNeedRestartQrcode(false);
                        }

                        if (mFragmentDeviceDirectory != null) {
                            mFragmentDeviceDirectory.setNeedRestartQrcode(false);
                        }
                        m_text_meeting_id.setTextColor(getResources().getColor(R.color.black2));
                        m_img_meeting_id.setImageResource(R.drawable.login_meeting_id);
                        m_text_sub_title.setText(getResources().getString(R.string.meeting_id));

                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            m_text_sub_title.setVisibility(View.VISIBLE);
                        } else {
                            m_center_line.setVisibility(View.VISIBLE);
                            if (m_text_or != null) {
                                m_text_or.setVisibility(View.VISIBLE);
                            }
                        }

                        if (m_text_sub_title_qrcode != null) {
                            m_text_sub_title_qrcode.setVisibility(View.GONE);
                        }

                        if (m_qrcode_center_line_frame != null) {
                            m_qrcode_center_line_frame.setVisibility(View.GONE);
                        }

                        mZXingScannerView.stopCamera();
                        mZXingScannerView.setVisibility(View.GONE);

                        m_meeting_id_layout.setVisibility(View.VISIBLE);
                        m_roomname_layout.setVisibility(View.GONE);

                        // Landscape shows fragments in the side container. Picking a tab removes
                        // the one shown there.
                        hideLoginBottomItem(m_linearlayout_meeting_id);

                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            removeFragment();
                        }

                        // The previous screen is read before the new one is saved. The codes are 0
                        // meeting id, 1 QR code, 2 room name or IP, 3 nearby, 4 history and 5
                        // device directory.
                        m_previous_screen = getLoginScreen();
                        saveLoginScreen(0);
                        break;
                    }
                }

                return false;
            }
        });

        // Setting a click listener makes the layout clickable, so it keeps receiving the gesture
        // after ACTION_DOWN and the touch listener above also gets ACTION_UP. That listener
        // returns false and never claims the gesture itself. The same holds for the click
        // listeners on the other five items.
        m_linearlayout_meeting_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LoginActivity", "click m_linearlayout_meeting_id");
            }
        });

        m_linearlayout_qrcode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        clearAllHighlight();
                        m_text_qrcode.setTextColor(getResources().getColor(R.color.green2));
                        m_img_qrcode.setImageResource(R.drawable.login_qr_selected);
                        break;
                    }
                    // The need-restart flags are left alone here, because this tab restarts the
                    // camera itself.
                    case MotionEvent.ACTION_UP: {
                        Log.i("LoginActivity", "click m_linearlayout_qrcode ACTION_UP");

                        m_text_qrcode.setTextColor(getResources().getColor(R.color.black2));
                        m_img_qrcode.setImageResource(R.drawable.login_qr);
                        m_text_sub_title.setText(getResources().getString(R.string.qrcode));

                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            m_text_sub_title.setVisibility(View.VISIBLE);
                        } else {
                            if (m_qrcode_center_line_frame != null) {
                                m_qrcode_center_line_frame.setVisibility(View.VISIBLE);
                            }
                            m_center_line.setVisibility(View.INVISIBLE);
                            if (m_text_or != null) {
                                m_text_or.setVisibility(View.INVISIBLE);
                            }
                        }

                        if (m_text_sub_title_qrcode != null) {
                            m_text_sub_title_qrcode.setVisibility(View.VISIBLE);
                        }

                        Log.i("LoginActivity", "startCamera 2");
                        // The camera starts before the view becomes visible, and the two input
                        // layouts are hidden.
                        mZXingScannerView.startCamera();
                        mZXingScannerView.setVisibility(View.VISIBLE);

                        m_meeting_id_layout.setVisibility(View.GONE);
                        m_roomname_layout.setVisibility(View.GONE);

                        hideLoginBottomItem(m_linearlayout_qrcode);

                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            removeFragment();
                        }

                        m_previous_screen = getLoginScreen();
                        saveLoginScreen(1);
                        break;
                    }
                }

                return false;
            }
        });

        m_linearlayout_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LoginActivity", "click m_linearlayout_qrcode");
            }
        });

        m_linearlayout_roomname.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        clearAllHighlight();
                        m_text_roomname.setTextColor(getResources().getColor(R.color.green2));
                        m_img_roomname.setImageResource(R.drawable.login_wifi_selected);
                        break;
                    }
                    // Same stop-camera rules as the meeting id tab, with the room name layout
                    // shown instead.
                    case MotionEvent.ACTION_UP: {
                        if (mFragmentHistory != null) {
                            mFragmentHistory.setNeedRestartQrcode(false);
                        }

                        if (mFragmentNearbyDevices != null) {
                            mFragmentNearbyDevices.setNeedRestartQrcode(false);
                        }

                        if (mFragmentDeviceDirectory != null) {
                            mFragmentDeviceDirectory.setNeedRestartQrcode(false);
                        }

                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            m_text_sub_title.setVisibility(View.VISIBLE);
                        } else {
                            m_center_line.setVisibility(View.VISIBLE);
                            if (m_text_or != null) {
                                m_text_or.setVisibility(View.VISIBLE);
                            }
                        }

                        if (m_text_sub_title_qrcode != null) {
                            m_text_sub_title_qrcode.setVisibility(View.GONE);
                        }

                        if (m_qrcode_center_line_frame != null) {
                            m_qrcode_center_line_frame.setVisibility(View.GONE);
                        }

                        m_text_roomname.setTextColor(getResources().getColor(R.color.black2));
                        m_img_roomname.setImageResource(R.drawable.login_wifi);
                        m_text_sub_title.setText(getResources().getString(R.string.room_name_or_ip));

                        mZXingScannerView.stopCamera();
                        mZXingScannerView.setVisibility(View.GONE);

                        m_meeting_id_layout.setVisibility(View.GONE);
                        m_roomname_layout.setVisibility(View.VISIBLE);

                        hideLoginBottomItem(m_linearlayout_roomname);

                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            removeFragment();
                        }

                        m_previous_screen = getLoginScreen();
                        saveLoginScreen(2);
                        break;
                    }
                }
                return false;
            }
        });

        m_linearlayout_roomname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LoginActivity", "click m_linearlayout_meeting_id");
            }
        });

        // Each of these three items stamps its own time on every event, then checks it against the
        // other two. A gesture within 1000 ms of the others is dropped. Example: nearby is touched
        // at t=5000 and history at t=5600. History is ignored (600 < 1000), but its time is still
        // 5600, so a nearby touch at t=6200 is ignored too.
        m_linearlayout_nearby.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // ignore touches within a second of touching history or device directory
                mClickNearbyTime = System.currentTimeMillis();
                if ((mClickNearbyTime - mClickHistoryTime >= 1000) && (mClickNearbyTime - mClickDeviceDirectoryTime >= 1000)) {
                } else {
                    return false;
                }

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        clearAllHighlight();
                        m_text_nearby.setTextColor(getResources().getColor(R.color.green2));
                        m_img_nearby.setImageResource(R.drawable.login_nearby_selected);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        m_text_nearby.setTextColor(getResources().getColor(R.color.black2));
                        m_img_nearby.setImageResource(R.drawable.login_nearby);

                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            m_text_sub_title.setVisibility(View.INVISIBLE);
                            hideLoginBottomItem(m_linearlayout_nearby);
                        }

                        // Passes the list only when one exists. Otherwise the fragment keeps
                        // whatever it was given before.
                        if (m_nearby_list != null) {
                            Log.i("LoginActivity", "click m_linearlayout_nearby m_nearby_list size:" + m_nearby_list.size());
                            mFragmentNearbyDevices.setNearbyList(m_nearby_list);
                        }

                        // The restart flag is set only if the camera was actually running. The
                        // fragment can then bring it back when it closes.
                        if (mZXingScannerView.getVisibility() == View.VISIBLE) {
                            mZXingScannerView.stopCamera();
                            mZXingScannerView.setVisibility(View.GONE);
                            mFragmentNearbyDevices.setNeedRestartQrcode(true);
                        }

                        Log.i("LoginActivity", "touch up m_linearlayout_nearby m_orientation:" + m_orientation);
                        // Landscape replaces the side fragment. Portrait adds the fragment on top
                        // and first records the screen to go back to.
                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            replaceFragment(mFragmentNearbyDevices, "FragmentNearbyDevices");
                        } else {
                            m_previous_screen = getLoginScreen();
                            Log.i("LoginActivity", "touch up m_linearlayout_nearby m_previous_screen:" + m_previous_screen);
                            addFragment(mFragmentNearbyDevices, "FragmentNearbyDevices");
                        }

                        saveLoginScreen(3);
                        break;
                    }
                }
                return false;
            }
        });

        m_linearlayout_nearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LoginActivity", "click m_linearlayout_meeting_id");
            }
        });

        m_linearlayout_device_directory.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The own timestamp is written before the check, including on MOVE and UP events.
                // This keeps ACTION_UP of the same gesture always passing, because only the other
                // two times are compared.
                mClickDeviceDirectoryTime = System.currentTimeMillis();

                Log.i("LoginActivity", "m_linearlayout_device_directory onTouch");
                if ((mClickDeviceDirectoryTime - mClickHistoryTime >= 1000) && (mClickDeviceDirectoryTime - mClickNearbyTime >= 1000)) {
                } else {
                    Log.i("LoginActivity", "m_linearlayout_device_directory onTouch return");
                    return false;
                }

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        Log.i("LoginActivity", "m_linearlayout_device_directory onTouch down");
                        clearAllHighlight();
                        m_text_device_directory.setTextColor(getResources().getColor(R.color.green2));
                        m_img_device_directory.setImageResource(R.drawable.login_device_directory_light);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        Log.i("LoginActivity", "m_linearlayout_device_directory onTouch up");
                        m_text_device_directory.setTextColor(getResources().getColor(R.color.black2));
                        m_img_device_directory.setImageResource(R.drawable.login_device_directory);

                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            m_text_sub_title.setVisibility(View.INVISIBLE);
                            hideLoginBottomItem(m_linearlayout_device_directory);
                        }

                        // Same pattern as nearby, using the lookup list and screen code 5.
                        if (m_lookup_list != null) {
                            Log.i("LoginActivity", "click m_linearlayout_device_directory m_lookup_list size:" + m_lookup_list.size());
                            mFragmentDeviceDirectory.setLookupList(m_lookup_list);
                        }

                        if (mZXingScannerView.getVisibility() == View.VISIBLE) {
                            mZXingScannerView.stopCamera();
                            mZXingScannerView.setVisibility(View.GONE);
                            mFragmentDeviceDirectory.setNeedRestartQrcode(true);
                        }

                        Log.i("LoginActivity", "touch up m_linearlayout_device_directory m_orientation:" + m_orientation);
                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            replaceFragment(mFragmentDeviceDirectory, "FragmentDeviceDirectory");
                        } else {
                            m_previous_screen = getLoginScreen();
                            Log.i("LoginActivity", "touch up m_linearlayout_nearby m_previous_screen:" + m_previous_screen);
                            addFragment(mFragmentDeviceDirectory, "FragmentDeviceDirectory");
                        }

                        saveLoginScreen(5);
                        break;
                    }
                }
                return false;
            }
        });

        m_linearlayout_device_directory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LoginActivity", "click m_linearlayout_device_directory");
            }
        });

        m_linearlayout_history.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // History follows the same 1000 ms rule as nearby and device directory, and it
                // also updates its timestamp before the check.
                mClickHistoryTime = System.currentTimeMillis();
                if ((mClickHistoryTime - mClickNearbyTime >= 1000) && (mClickHistoryTime - mClickDeviceDirectoryTime >= 1000)) {
                } else {
                    return false;
                }

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        clearAllHighlight();
                        m_text_history.setTextColor(getResources().getColor(R.color.green2));
                        m_img_history.setImageResource(R.drawable.login_history_selected);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        Log.i("LoginActivity", "history up");
                        m_text_history.setTextColor(getResources().getColor(R.color.black2));
                        m_img_history.setImageResource(R.drawable.login_history);

                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            m_text_sub_title.setVisibility(View.INVISIBLE);
                            hideLoginBottomItem(m_linearlayout_history);
                        }

                        // History has no list to pass. It only stops the camera and marks it for
                        // restart.
                        if (mZXingScannerView.getVisibility() == View.VISIBLE) {
                            mZXingScannerView.stopCamera();
                            mZXingScannerView.setVisibility(View.GONE);
                            mFragmentHistory.setNeedRestartQrcode(true);
                        }

                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            replaceFragment(mFragmentHistory, "FragmentHistory");
                        } else {
                            m_previous_screen = getLoginScreen();
                            addFragment(mFragmentHistory, "FragmentHistory");
                        }

                        saveLoginScreen(4);
                        break;
                    }
                }
                return false;
            }
        });

        m_linearlayout_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LoginActivity", "click m_linearlayout_history");
            }
        });

        // Replaces the click listener set earlier on the same layout. Either one keeps it
        // clickable.
        m_linearlayout_meeting_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LoginActivity", "click m_linearlayout_meeting_id");
            }
        });

        m_meeting_id_1 = (MyEditText) findViewById(R.id.meeting_id_1);
        m_meeting_id_2 = (MyEditText) findViewById(R.id.meeting_id_2);
        m_meeting_id_3 = (MyEditText) findViewById(R.id.meeting_id_3);
        m_meeting_id_4 = (MyEditText) findViewById(R.id.meeting_id_4);
        m_meeting_id_5 = (MyEditText) findViewById(R.id.meeting_id_5);
        m_meeting_id_6 = (MyEditText) findViewById(R.id.meeting_id_6);

        // The keyboard is hidden only when focus leaves a box and no other edit field has it.
        // Moving between boxes therefore keeps the keyboard open.
        m_meeting_id_1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                if (isFocus == false && isEditTextFocus() == false) {
                    hideKeyboard();
                }
            }
        });
        m_meeting_id_2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                if (isFocus == false && isEditTextFocus() == false) {
                    hideKeyboard();
                }
            }
        });
        m_meeting_id_3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                if (isFocus == false && isEditTextFocus() == false) {
                    hideKeyboard();
                }
            }
        });
        m_meeting_id_4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                if (isFocus == false && isEditTextFocus() == false) {
                    hideKeyboard();
                }
            }
        });
        m_meeting_id_5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                if (isFocus == false && isEditTextFocus() == false) {
                    hideKeyboard();
                }
            }
        });
        m_meeting_id_6.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                if (isFocus == false && isEditTextFocus() == false) {
                    hideKeyboard();
                }
            }
        });

        // Each box takes one character, upper-cased. The same filter array is shared by all six
        // boxes.
        InputFilter opFilter = new InputFilter.AllCaps();
        InputFilter lengthFilter = new InputFilter.LengthFilter(1);
        InputFilter[] allInputFilter = new InputFilter[]{opFilter, lengthFilter};
        m_meeting_id_1.setFilters(allInputFilter);
        m_meeting_id_2.setFilters(allInputFilter);
        m_meeting_id_3.setFilters(allInputFilter);
        m_meeting_id_4.setFilters(allInputFilter);
        m_meeting_id_5.setFilters(allInputFilter);
        m_meeting_id_6.setFilters(allInputFilter);

        // move to the next meeting id field once a character is entered
        m_meeting_id_1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    m_meeting_id_2.requestFocus();
                }
            }
        });

        // Boxes 2 to 5 each advance focus once they hold a character. Box 6 has no watcher, so
        // focus stays there.
        m_meeting_id_2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    m_meeting_id_3.requestFocus();
                }
            }
        });

        m_meeting_id_3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    m_meeting_id_4.requestFocus();
                }
            }
        });

        m_meeting_id_4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    m_meeting_id_5.requestFocus();
                }
            }
        });

        m_meeting_id_5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    m_meeting_id_6.requestFocus();
                }
            }
        });

        // delete on an empty field goes back to the previous field and clears it
        m_meeting_id_6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, final KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && m_meeting_id_6.getText().length() == 0) {
                        m_meeting_id_5.requestFocus();
                        m_meeting_id_5.setText("");
                    }
                }
                return false;
            }
        });

        m_meeting_id_5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, final KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && m_meeting_id_5.getText().length() == 0) {
                        m_meeting_id_4.requestFocus();
                        m_meeting_id_4.setText("");
                    }
                }
                return false;
            }
        });

        m_meeting_id_4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, final KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && m_meeting_id_4.getText().length() == 0) {
                        m_meeting_id_3.requestFocus();
                        m_meeting_id_3.setText("");
                    }
                }
                return false;
            }
        });

        m_meeting_id_3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, final KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && m_meeting_id_3.getText().length() == 0) {
                        m_meeting_id_2.requestFocus();
                        m_meeting_id_2.setText("");
                    }
                }
                return false;
            }
        });

        m_meeting_id_2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, final KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && m_meeting_id_2.getText().length() == 0) {
                        m_meeting_id_1.requestFocus();
                        m_meeting_id_1.setText("");
                    }
                }
                return false;
            }
        });

        m_edit_roomname = (EditText) findViewById(R.id.edit_roomname);
        m_edit_roomname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                if (isFocus == false && isEditTextFocus() == false) {
                    hideKeyboard();
                }
            }
        });

        m_btn_connect_roomname_ip = (LinearLayout) findViewById(R.id.btn_connect_roomname_ip);
        m_btn_connect_meeting_id = (LinearLayout) findViewById(R.id.btn_connect_meeting_id);
        m_btn_connect_meeting_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                // Taps within 2000 ms of the last accepted tap are ignored. The time is stored
                // before validation, so a rejected attempt also starts the 2000 ms window.
                if (currentTime - m_click_btn_connect_meeting_id_time < 2000) return;
                m_click_btn_connect_meeting_id_time = currentTime;
                if (m_meeting_id_1.getText().toString().isEmpty() || m_meeting_id_2.getText().toString().isEmpty()
                        || m_meeting_id_2.getText().toString().isEmpty() || m_meeting_id_3.getText().toString().isEmpty()
                        || m_meeting_id_4.getText().toString().isEmpty() || m_meeting_id_5.getText().toString().isEmpty()
                        || m_meeting_id_6.getText().toString().isEmpty()) {
                    Toast.makeText(LoginActivity.this, R.string.failed_to_join_session, Toast.LENGTH_LONG).show();
                    return;
                }

                // Joins the boxes as three characters, a dash, then three. For example, input
                // "abcdef" becomes "ABC-DEF".
                String meetingid = m_meeting_id_1.getText().toString()
                        + m_meeting_id_2.getText().toString()
                        + m_meeting_id_3.getText().toString()
                        + "-"
                        + m_meeting_id_4.getText().toString()
                        + m_meeting_id_5.getText().toString()
                        + m_meeting_id_6.getText().toString();
                gotoConnectionActivity(meetingid);
            }
        });

        m_btn_connect_roomname_ip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                // Room name or IP uses its own 2000 ms window, separate from the meeting id
                // button.
                if (currentTime - m_click_btn_connect_roomname_ip < 2000) return;
                m_click_btn_connect_roomname_ip = currentTime;
                String ip = m_edit_roomname.getText().toString();
                connectWithEditIp(ip);
            }
        });

        checkUserName();

        m_text_ssid = (TextView) findViewById(R.id.ssid);
        // Adds the underline while keeping the paint flags already set.
        m_text_ssid.setPaintFlags(m_text_ssid.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        m_text_ssid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera is released before opening Wi-Fi settings. m_need_restart_qrcode
                // records that it was running.
                if (mZXingScannerView.getVisibility() == View.VISIBLE) {
                    m_need_restart_qrcode = true;

                    mZXingScannerView.stopCamera();
                    mZXingScannerView.setVisibility(View.GONE);
                }

                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        m_text_wifi_off_desc = (TextView) findViewById(R.id.text_wifi_off_desc);

        m_img_delete_hostory = (ImageView) findViewById(R.id.img_delete_hostory);
        m_img_delete_hostory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteHistoryDialog();
            }
        });

        m_view_title = findViewById(R.id.view_title);

        m_text_skip = (TextView) findViewById(R.id.text_skip);
        m_text_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoFileExplorerActivity( true, "", false, false, false);
            }
        });

        initCommTask();
        setPlayback();

        detectWifi();
        detectScreenOnOff();

        showLastConnectWindow();

        Log.i("LoginActivity", "m_orientation:" + m_orientation);

        initConnectionService();

        initNewVersionOnServerDialog();

        // The new-version check is skipped once the user has chosen never to be reminded.
        boolean isNeverRemindNewVersion = getNeverRemindNewVersion();
        Log.i("LoginActivity", "isNeverRemindNewVersion:" +isNeverRemindNewVersion);
        if (!isNeverRemindNewVersion) {
            checkNewVersion();
        }


        boolean isInputDeviceName = false;
        isInputDeviceName = getIsInputDeviceName();
        // Asks for a device name until one has been entered.
        if (!isInputDeviceName) {
            showInputDeviceNameDialog();
        }

        // launched through a novovue:// link: handle it like a scanned code
        Intent intent = getIntent();
        String action = intent.getScheme();
        // Runs only when m_is_launch is false and the scheme is exactly "novovue". The link must
        // carry data, because it is read without a check.
        if (!m_is_launch && action != null && action.equals("novovue")) {
            Uri data = intent.getData();
            String uri_string = data.toString();
            Log.i("LoginActivity", "0729 uri_string:" + uri_string);
            String http_address = uri_string.replace("novovue://", "http://");

            handleDecodeData(http_address);
        }

        // Runs last, after every view and listener above is in place.
        openLoginScreen();
    }
}
