package com.obnebex.novovueapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.obnebex.novovueapp.miracast.ConnectionService;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.network.LookupServerXmlParser;
import com.obnebex.novovueapp.network.ScanIp;
import com.obnebex.novovueapp.util.ConnectionDB;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class LoginActivity extends Activity implements
		ZXingScannerView.ResultHandler {

	public static ConnectionService mConnectionService = null;
	private boolean m_is_launch;
	private boolean m_is_permission_show = false;
	private static LoginActivity m_activity = null;
	private long m_onConfigTIme = 0;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int densityDpi;

	public static ConnectionService getConnServiceInstance() {
		return mConnectionService;
	}

	private ZXingScannerView mZXingScannerView;

	private float m_dp_height;
	private float m_dp_width;
	private boolean m_screen_off = false;
	private boolean m_need_restart_qrcode = false;
	private boolean m_need_open_login_screen = false;
	private TextView m_text_ssid;
	private TextView m_text_wifi_off_desc;
	private LinearLayout m_linearlayout_device_directory;
	private boolean m_isOnpause = false;
	Handler mHandler;

	/**
	 * Dims the activity behind a popup that is already showing; its root view must carry
	 * WindowManager.LayoutParams.
	 */
	public static void dimBehind(PopupWindow popupWindow) {
		View container;
		// From API 23 the content view sits inside one more parent, so the window root is one
		// level higher.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			container = (View) popupWindow.getContentView().getParent();
		} else {
			container = popupWindow.getContentView();
		}
		// a popup with a background is wrapped in one more decor view
		if (popupWindow.getBackground() != null) {
			container = (View) container.getParent();
		}
		WindowManager windowManager = (WindowManager) popupWindow
				.getContentView().getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) container
				.getLayoutParams();
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// Half-strength dim; 0 would leave the background untouched and 1 would black it out.
		params.dimAmount = 0.5f;
		windowManager.updateViewLayout(container, params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("LoginActivity", "0723 onActivityResult requestCode:"
				+ requestCode);
		Log.e("LoginActivity", " onActivityResult resultCode:"
				+ resultCode);
		Log.i("LoginActivity", "onActivityResult data:" + data);
		Bundle bundle = null;
		if (data != null) {
			bundle = data.getExtras();
			Log.i("LoginActivity", "onActivityResult bundle:" + bundle);
		}
		// Request codes used here: 1 is ConnectionActivity, 2 is FileExplorerActivity, 3 is GPS
		// settings.
		switch (requestCode) {
		case 3: { // GPS settings
			boolean isGPSopen = checkGPSIsOpen();
			Log.i("LoginActivity", "GPS_REQUEST_CODE isGPSopen:"
					+ isGPSopen);
			if (!isGPSopen) {
				showGPSdialog();
			}
			break;
		}
		case 2: { // FileExplorerActivity
			Log.i("LoginActivity", "0729 FILE_EXPLORER_ACTIVITY resultCode:"
					+ resultCode);
			if (resultCode == RESULT_OK) {
				Log.i("LoginActivity", "FILE_EXPLORER_ACTIVITY bundle:"
						+ bundle);
				if (bundle != null) {
					String ip = bundle.getString("reconnect_ip", "");
					String room = bundle
							.getString("reconnect_room_name", "");
					ScanIp item = new ScanIp();
					item.room = room;
					item.ip = ip;
					Log.i("LoginActivity", "FILE_EXPLORER_ACTIVITY reconnect_ip:"
							+ ip);
					gotoConnectionActivity(item);
				}
			} else {
				showSubTitle();

				Log.i("LoginActivity", "0729 m_screen_off:" + m_screen_off);
				// With the screen off, the login screen is not opened now. The flag is set after 1
				// s and consumed by the next onResume.
				if (m_screen_off) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							m_need_open_login_screen = true;
						}
					}, 1000);
				} else {
					long currentTime = System.currentTimeMillis();
					// A result arriving within 500 ms of m_onConfigTIme does not reopen the login
					// screen.
					if (currentTime - m_onConfigTIme < 500) {
						Log.i("LoginActivity",
								"currentTime - m_onConfigTIme < 500");
					} else {
						Log.i("LoginActivity", "0729 openLoginScreen");
						m_need_restart_qrcode = false;
						openLoginScreen();
					}
				}
			}
		}

			break;
		case 1: // ConnectionActivity
			Log.i("LoginActivity", "CONNECTION_ACTIVITY resultCode:"
					+ resultCode);
			if (resultCode == RESULT_OK) {
				Log.i("LoginActivity", "CONNECTION_ACTIVITY bundle:"
						+ bundle);
				if (bundle != null) {
					boolean IsGotoFileExplorerActivity = bundle.getBoolean(
							"isGotoFileExplorerActivity", false);
					// Setting this flag makes the next onResume return early, so the refresh does
					// not run while FileExplorerActivity is being started.
					m_isGotoFileExplorerActivity = IsGotoFileExplorerActivity;
					String m_group_name = bundle.getString("group_name", "");
					boolean need_show_wrong_password_dialog = bundle
							.getBoolean("need_show_wrong_password_dialog",
									false);
					boolean need_show_host_exist_dialog = bundle.getBoolean(
							"need_show_host_exist_dialog", false);
					boolean need_show_password_check_unavailable_dialog = bundle
							.getBoolean("need_show_password_check_unavailable_dialog",
									false);
					Log.i("LoginActivity",
							"CONNECTION_ACTIVITY need_show_wrong_password_dialog:"
									+ need_show_wrong_password_dialog);
					Log.i("LoginActivity",
							"CONNECTION_ACTIVITY need_show_host_exist_dialog:"
									+ need_show_host_exist_dialog);
					Log.i("LoginActivity",
							"CONNECTION_ACTIVITY need_show_password_check_unavailable_dialog:"
									+ need_show_password_check_unavailable_dialog);
					Log.i("LoginActivity",
							"CONNECTION_ACTIVITY isGotoFileExplorerActivity:"
									+ m_isGotoFileExplorerActivity);
					if (m_isGotoFileExplorerActivity) {
						gotoFileExplorerActivity(false, m_group_name,
								need_show_wrong_password_dialog,
								need_show_host_exist_dialog,
								need_show_password_check_unavailable_dialog);
					}
				}
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("LoginActivity", "activity onResume m_need_restart_qrcode:"
				+ m_need_restart_qrcode + " m_isGotoFileExplorerActivity:"
				+ m_isGotoFileExplorerActivity);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (!Settings.canDrawOverlays(this)) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, 1);
			}
		}
		// The flag is consumed once. Clearing it before returning lets the following resume do the
		// full refresh.
		if (m_isGotoFileExplorerActivity) {
			m_isGotoFileExplorerActivity = false;
			return;
		}
		m_isOnpause = false;
		m_username = getUserName();
		getHistoryList();
		m_commTask.setHandler(mHandler);
		updateWiFi();

		Log.i("LoginActivity", "0729 m_need_restart_qrcode:"
				+ m_need_restart_qrcode);
		// Restarts the camera only if onPause stopped it while the scanner was visible.
		if (m_need_restart_qrcode) {
			m_need_restart_qrcode = false;
			mZXingScannerView.setVisibility(View.VISIBLE);
			Log.i("LoginActivity", "startCamera 4");
			mZXingScannerView.startCamera();
		}
		connectNovoPresenterService();

		boolean has = hasPermission();
		Log.i("LoginActivity", "onresume m_is_permission_show:"
				+ m_is_permission_show + " has:" + has);
		// The permission dialog is shown only when permission is missing and it is not already
		// marked as shown.
		if (!m_is_permission_show && !has) {
			Log.i("LoginActivity", "showOpenSystemAppPermissionDialog 1");
			showOpenSystemAppPermissionDialog();
		}
		Log.i("LoginActivity", "onresume m_need_open_login_screen:"
				+ m_need_open_login_screen);
		if (m_need_open_login_screen) {
			m_need_open_login_screen = false;
			openLoginScreen();
		}
		m_is_launch = true;
		setDeviceDirectoryVisibility();
	}

	/**
	 * An empty lookup server address hides the device directory entry.
	 */
	private void setDeviceDirectoryVisibility() {
		String lookupIp = getNovoLookupIp();
		Log.i("LoginActivity", "onresume lookupIp:" + lookupIp);
		if (lookupIp.length() == 0) {
			m_linearlayout_device_directory.setVisibility(View.GONE);
		} else {
			m_linearlayout_device_directory.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("LoginActivity", "activity onPause");
		m_isOnpause = true;
		Log.i("LoginActivity", "0729 mZXingScannerView.getVisibility():"
				+ mZXingScannerView.getVisibility());
		// The camera is released only when the scanner is visible. The flag records that onResume
		// must restart it.
		if (mZXingScannerView.getVisibility() == View.VISIBLE) {
			mZXingScannerView.stopCamera();
			m_need_restart_qrcode = true;
		}
	}

	public static LoginActivity instance() {
		return m_activity;
	}

	private void saveHistoryIp(String history_ip) {
		Log.i("LoginActivity", "saveHistoryIp " + history_ip);
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		// commit() writes synchronously, so a later read of "history_ip" sees the new value.
		sharedPreferences.edit().putString("history_ip", history_ip).commit();
	}

	public String getHistoryIp() {
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		String history_ip = sharedPreferences.getString("history_ip", "");
		return history_ip;
	}

	private Cursor myCursor;
	public ArrayList<ScanIp> m_history_list;
	private boolean m_isGotoFileExplorerActivity = false;

	public String getLastConnection() {
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		String last_connection = sharedPreferences.getString("last_connection",
				"");
		return last_connection;
	}

	public String getLastConnectionIp() {
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		String last_connection_ip = sharedPreferences.getString(
				"last_connection_ip", "");
		return last_connection_ip;
	}

	public String getLastConnectionName() {
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		String last_connection_name = sharedPreferences.getString(
				"last_connection_name", "");
		return last_connection_name;
	}

	public String getLastConnectionTime() {
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		String last_connection_time = sharedPreferences.getString(
				"last_connection_time", "");
		return last_connection_time;
	}

	/**
	 * The user name is reread from preferences. If it is empty, nothing is started and no message
	 * is shown.
	 */
	private void gotoFileExplorerActivity(boolean is_from_skip,
			String group_name, boolean need_show_wrong_password_dialog,
			boolean need_show_host_exist_dialog,
			boolean need_show_password_check_unavailable_dialog) {
		m_username = getUserName();
		if (m_username != null && m_username.length() > 0) {
			removeFragment();
			Intent intent = new Intent(this, FileExplorerActivity.class);
			intent.putExtra("username", m_username);
			intent.putExtra("isFromSkip", is_from_skip);
			intent.putExtra("isFromLogin", true);
			intent.putExtra("need_show_wrong_password_dialog",
					need_show_wrong_password_dialog);
			intent.putExtra("need_show_host_exist_dialog",
					need_show_host_exist_dialog);
			intent.putExtra("need_show_password_check_unavailable_dialog",
					need_show_password_check_unavailable_dialog);
			intent.putExtra("group_name", group_name);
			startActivityForResult(intent, 2);
		}

	}

	/**
	 * Needs a non-empty user name; otherwise the user is only shown a toast.
	 */
	public void gotoConnectionActivity(LookupServerXmlParser.Device device) {
		Log.i("LoginActivity",
				"gotoConnectionActivity LookupServerXmlParser.Device m_username:"
						+ m_username);
		if (m_username != null && m_username.length() > 0) {
			removeFragment();
			Intent intent = new Intent(this, ConnectionActivity.class);
			intent.putExtra("ip", device.ip);
			intent.putExtra("room_name", device.deviceName);
			intent.putExtra("username", m_username);
			startActivityForResult(intent, 1);
		} else {
			Toast.makeText(this, R.string.please_input_name, Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void gotoConnectionActivity(ScanIp item) {
		Log.i("LoginActivity", "gotoConnectionActivity m_username:"
				+ m_username);
		if (m_username != null && m_username.length() > 0) {
			removeFragment();
			Intent intent = new Intent(this, ConnectionActivity.class);
			intent.putExtra("ip", item.ip);
			intent.putExtra("room_name", item.room);
			intent.putExtra("username", m_username);
			startActivityForResult(intent, 1);
		} else {
			Toast.makeText(this, R.string.please_input_name, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * The scanned contents go out as "meeting_id" with no ip. An empty user name starts nothing,
	 * silently.
	 */
	public void gotoConnectionActivity(String contents) {
		if (m_username != null && m_username.length() > 0) {
			removeFragment();
			Intent intent = new Intent(this, ConnectionActivity.class);
			intent.putExtra("username", m_username);
			intent.putExtra("meeting_id", contents);
			startActivityForResult(intent, 1);
		}
	}

	public void gotoConnectionActivity(String userName, String email,
			String groupName, String hostName) {
		if (m_username != null && m_username.length() > 0) {
			removeFragment();
			Intent intent = new Intent(this, ConnectionActivity.class);
			intent.putExtra("ip", userName);
			intent.putExtra("ip2", email);
			intent.putExtra("room_name", groupName);
			intent.putExtra("username", m_username);
			// The "pin" extra is added only when hostName is non-empty.
			if (hostName != null && hostName.length() > 0) {
				intent.putExtra("pin", hostName);
			}
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Defaults to sort type 0 when nothing is stored.
	 */
	public int getSortTypeOfUserlist() {
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		return sharedPreferences.getInt("sort_type_of_userlist", 0);
	}

	/**
	 * CommTask is a shared instance and is reused if already set. Sort type, handler, Wi-Fi
	 * manager and screen size are all applied before the thread and scan start.
	 */
	private void initCommTask() {
		if (m_commTask == null) {
			m_commTask = CommTask.getInstance();
		}
		int sortType = getSortTypeOfUserlist();
		m_commTask.setSortType(sortType);
		m_commTask.setHandler(mHandler);
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
				WIFI_SERVICE);
		m_commTask.set_wifi_mgr(wifiManager);

		m_commTask.setScreenWidthHeight(screenWidth, screenHeight);
		String lookupIp = getNovoLookupIp();
		Log.i("LoginActivity", "lookup_server_ip:" + lookupIp);
		// The lookup server is set only when an address is stored; otherwise CommTask keeps
		// whatever it had.
		if (lookupIp != null && lookupIp.length() > 0) {
			m_commTask.setLookupServerIp(lookupIp);
		}
		m_commTask.startThread();
		m_commTask.start_scan();
	}

	private String getNovoLookupIp() {
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		return sharedPreferences.getString("novo_lookup_server_ip", "");
	}

	/**
	 * Gives the full physical display size, including system bars. It uses the public API from 17,
	 * and reflection on 14–16. Below 14, or if reflection fails, the result is 0 x 0.
	 */
	public static Point getRealScreenSize(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point screenSize = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(screenSize);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				screenSize.x = (Integer) mGetRawW.invoke(display);
				screenSize.y = (Integer) mGetRawH.invoke(display);
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}

		return screenSize;
	}

	private void getScreenSize() {
		// get height and width in pixel
		Point size = getRealScreenSize(this);

		screenWidth = size.x;
		screenHeight = size.y;
		Log.i("LoginActivity", "getScreenSize screenWidth:" + screenWidth
				+ " screenHeight:" + screenHeight);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		densityDpi = displayMetrics.densityDpi;

		// convert to dp
		m_dp_width = dpFromPx(this, screenWidth);
		m_dp_height = dpFromPx(this, screenHeight);
		Log.i("LoginActivity", "getScreenSize screenWidth " + screenWidth
				+ " screenHeight " + screenHeight);
		Log.i("LoginActivity", "getScreenSize m_dp_width " + m_dp_width
				+ " m_dp_height " + m_dp_height);
	}

	public static float dpFromPx(final Context context, final float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static float pxFromDp(final Context context, final float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Keeps only the last two octets of the wlan0 address and halves them. For example, "..:12:34"
	 * becomes 0x1234 = 4660, then 2330. Halving caps the value at 65535 / 2 = 32767, so the cast
	 * to short never goes negative. If the address is empty or lacks six parts, the result stays
	 * two zero bytes.
	 */
	public byte[] getWifiMac() {
		byte[] mac_array = new byte[2];
		String mac = getMacAddr();
		Log.i("LoginActivity", "############# wifi mac address:" + mac);
		if (mac != null && mac.length() > 0) {
			String[] mac_parts = mac.split(":");
			if (mac_parts != null && mac_parts.length == 6) {
				String mac_semi = mac_parts[4] + mac_parts[5];
				Log.i("LoginActivity", "############# wifi mac hex:"
						+ mac_semi);
				int space_decimal = Integer.parseInt(mac_semi, 16);
				int mac_int = space_decimal / 2;
				short mac_short = (short) mac_int;
				Log.i("LoginActivity", "mac_short:" + mac_short);
				mac_array = convert_short_into_bytes_big_endian(mac_short);
			}
		}
		return mac_array;
	}

	public static String getMacAddr() {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface
					.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (nif.getName().equalsIgnoreCase("wlan0")) {
					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null) {
						return "";
					}

					StringBuilder res1 = new StringBuilder();
					for (byte b : macBytes) {
						// Formatter treats a negative byte as unsigned, so each octet is always
						// two hex digits (0xAB prints "AB", not a sign-extended value).
						res1.append(String.format("%02X:", b));
					}

					// Drops the trailing colon left by the loop; an empty hardware address yields
					// "".
					if (res1.length() > 0) {
						res1.deleteCharAt(res1.length() - 1);
					}
					return res1.toString();
				}
			}
		} catch (Exception ex) {
		}
		// Reached when no interface is named wlan0 or enumeration throws. Callers then get a fixed
		// six-part address rather than null.
		return "02:00:00:00:00:00";
	}

	private void saveUserName(String username) {
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		sharedPreferences.edit().putString("username", username).commit();
	}

	private String getUserName() {
		SharedPreferences sharedPreferences = getSharedPreferences("NovoVueApp",
				Context.MODE_PRIVATE);
		return sharedPreferences.getString("username", "");
	}

	private String getAndroidID() {
		return Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public void updateWiFi() {
		if (isWifiOn()) {
			String ssid = getSSID();
			m_text_ssid.setText(ssid);
			Log.i("LoginActivity", "onresume ssid:" + ssid);
			if (ssid != null && ssid.length() > 0) {
				m_text_wifi_off_desc.setVisibility(View.GONE);
			} else {
				m_text_ssid.setText(getString(R.string.not_connected));
				m_text_wifi_off_desc.setVisibility(View.VISIBLE);
			}
		} else {
			m_text_ssid.setText(getString(R.string.off));
			m_text_wifi_off_desc.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Legacy history is one preference string of "room@ip" records joined by ';'. Records without
	 * '@' are skipped.
	 */
	public void convertHistoryToDB() {
		String history_ip = getHistoryIp();
		Log.i("LoginActivity", "convertHistoryToDB historyIp:" + history_ip);
		if (history_ip != null && history_ip.length() > 0) {
			String[] history_array = history_ip.split(";");
			if (history_array != null && history_array.length > 0) {
				for (String history_record : history_array) {
					if (history_record.contains("@")) {
						Log.i("LoginActivity",
								"convertHistoryToDB history_record:"
										+ history_record);
						String[] historyRecordArray = history_record.split("@");
						Log.i("LoginActivity",
								"convertHistoryToDB historyRecordArray.length:"
										+ historyRecordArray.length);
						if (historyRecordArray != null) {
							int lastIndex = history_record.lastIndexOf("@");
							String room_name = history_record
									.substring(0, lastIndex);
							String ip = history_record
									.substring(lastIndex + 1);
							Log.i("LoginActivity",
									"convertHistoryToDB room_name:" + room_name
											+ " ip:" + ip);
							// An ip already in the database is updated rather than inserted twice.
							// Converted entries get time 0.
							if (mConnectionDB.queryIp(ip) > 0) {
								mConnectionDB.update(ip,
										room_name,
										0L);
							} else {
								mConnectionDB.insert(ip,
										room_name, 0L);
							}
						}
					}
				}
			}
		}
		// Clearing the preference makes the conversion run once; a second call finds nothing to
		// convert.
		saveHistoryIp("");
	}

	private ConnectionDB mConnectionDB;
	private CommTask m_commTask;
	private String m_username;

	public void deleteIp(String ip) {
		mConnectionDB.delete(ip);
	}

	/**
	 * Rebuilds m_history_list from scratch on every call. Cursor columns are read as 0 = ip, 1 =
	 * room name, 2 = date.
	 */
	public ArrayList<ScanIp> getHistoryList() {
		mConnectionDB.select();
		// The cursor must be requeried after select() so that count and rows reflect the current
		// table.
		myCursor.requery();
		int count = myCursor.getCount();
		Log.i("LoginActivity", "getHistoryList count:" + count);
		m_history_list = new ArrayList<ScanIp>();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				myCursor.moveToPosition(i);
				String ipTmp = myCursor.getString(0);
				String room_name = myCursor.getString(1);
				String date = myCursor.getString(2);
				ScanIp item = new ScanIp();
				item.room = room_name;
				item.ip = ipTmp;
				item.isHistory = true;
				item.date = date;
				m_history_list.add(item);
			}
		}
		return m_history_list;
	}
}
