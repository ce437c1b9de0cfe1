package com.obnebex.novovueapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.network.LookupServerXmlParser;
import com.obnebex.novovueapp.network.ScanIp;
import com.obnebex.novovueapp.util.MyEditText;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class LoginActivity extends Activity implements ZXingScannerView.ResultHandler {
	
	private CheckBox m_checkBox_never_remind_software_update ;
	
	private int m_orientation;
	
	private ImageView m_img_delete_hostory;
	private ZXingScannerView mZXingScannerView;
	
	private Dialog m_loading_dialog;
	
	private TextView m_text_sub_title;
	public ArrayList<ScanIp> m_history_list;
	private ArrayList<ScanIp> mFilterIp;

	public ArrayList<ScanIp> m_nearby_list;

	public ArrayList<ScanIp> m_all_list;
	
	private MyEditText m_meeting_id_1;
	private MyEditText m_meeting_id_2;
	private MyEditText m_meeting_id_3;
	private MyEditText m_meeting_id_4;
	private MyEditText m_meeting_id_5;
	private MyEditText m_meeting_id_6;
	
	private CommTask m_commTask;
	private WifiReceiver wifiReceiver;
	
	private Dialog new_version_on_server_dialog, m_open_system_app_permission_dialog;
	public void setHistoryList(ArrayList<ScanIp> history_list) {
		// ArrayList.clone is shallow. Later changes to the caller's list do not reach this one,
		// but the ScanIp elements are shared objects.
		m_history_list = (ArrayList<ScanIp>)history_list.clone();
	}

	public void startQrcode(){
		Log.i("LoginActivity", "startQrcode");
		Log.i("LoginActivity", "startCamera 6");
		mZXingScannerView.startCamera();
		mZXingScannerView.setVisibility(View.VISIBLE);
		
	}
	
    public void showSubTitle(){
        // In portrait the subtitle's visibility is left unchanged, not hidden.
        if(m_orientation == Configuration.ORIENTATION_LANDSCAPE) m_text_sub_title.setVisibility(View.VISIBLE);
    }

    public void setFilterIp(ArrayList<ScanIp> filter_ip_list) {
    	mFilterIp = filter_ip_list;
    }
    
    /**
     * Moves focus back one field, 6 to 5 down to 2 to 1. Field 1 or any other id does nothing. The
     * request is posted 100 ms later instead of being run at once.
     */
    public void focusPreviousMeetindIdField(int id){
    	if(id == m_meeting_id_6.getId()){
    		Log.i("LoginActivity", "focus to 5:"+m_meeting_id_5.getText().toString());
    		
    		new Handler().postDelayed(new Runnable() { 
                @Override
                public void run() { 
                	m_meeting_id_5.requestFocus();
                } 
            }, 100);  
    	}
    	else if(id == m_meeting_id_5.getId()){
    		Log.i("LoginActivity", "focus to 4");
    		new Handler().postDelayed(new Runnable() { 
                @Override
                public void run() { 
                	m_meeting_id_4.requestFocus();
                } 
            }, 100);  
    	}
    	else if(id == m_meeting_id_4.getId()){
    		Log.i("LoginActivity", "focus to 3");
    		new Handler().postDelayed(new Runnable() { 
                @Override
                public void run() { 
                	m_meeting_id_3.requestFocus();
                } 
            }, 100);  
    	}
    	else if(id == m_meeting_id_3.getId()){
    		Log.i("LoginActivity", "focus to 2");
    		new Handler().postDelayed(new Runnable() { 
                @Override
                public void run() { 
                	m_meeting_id_2.requestFocus();
                } 
            }, 100);  
    	}
    	else if(id == m_meeting_id_2.getId()){
    		Log.i("LoginActivity", "focus to 1");
    		new Handler().postDelayed(new Runnable() { 
                @Override
                public void run() { 
                	m_meeting_id_1.requestFocus();
                } 
            }, 100);  
    	}
    }


    public void hideHistoryIcon(){
        m_img_delete_hostory.setVisibility(View.GONE);
    }

    public void showHistoryIcon(){
        m_img_delete_hostory.setVisibility(View.VISIBLE);
    }
	
	public String getWifiIpAddress() {
		

		try {
			// Returns the first non-loopback 4-byte (IPv4) address on an interface whose name
			// contains "wlan"; IPv6 addresses are skipped. The null check covers a platform that
			// reports no interfaces.
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();) {
				NetworkInterface nif = (NetworkInterface) en.nextElement();
				{
					if (nif.getName().contains("wlan")) {
						for (Enumeration enumIpAddr = nif.getInetAddresses(); enumIpAddr.hasMoreElements();) {
							InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
							byte[] addr = inetAddress.getAddress();
							if (!inetAddress.isLoopbackAddress() &&
									addr.length == 4) {
								return inetAddress.getHostAddress();
							}
						}
					}

				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		
		// This is the sentinel for "no Wi-Fi address", also used after a SocketException.
		// onReceive compares against this exact string.
		return "0.0.0.0";

	}
	
	private void detectWifi(){
    	// Any earlier receiver is dropped first so only one is registered. unregisterReceiver
    	// throws if the receiver is not registered, and that is swallowed here.
    	try {
			if(wifiReceiver != null){
				unregisterReceiver(wifiReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	wifiReceiver = new WifiReceiver();
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

    	registerReceiver(wifiReceiver, intentFilter);
	}
	
	public void initOpenSystemAppPermissionDialog(){
		
		m_open_system_app_permission_dialog = new Dialog(LoginActivity.this,
				R.style.share_note_style);
		m_open_system_app_permission_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_open_system_app_permission_dialog.setContentView(R.layout.remind_permission);
		
		TextView ok = (TextView)m_open_system_app_permission_dialog.findViewById(R.id.text_ok);
		
		ok.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				m_open_system_app_permission_dialog.dismiss();
				Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
				intent.setData( Uri.parse( "package:com.obnebex.novovueapp" ));
				startActivity( intent );
			}
		});
		
	}
	
	public void showOpenSystemAppPermissionDialog(){
		// This does nothing before initOpenSystemAppPermissionDialog has run, or while the dialog
		// is already visible.
		if(m_open_system_app_permission_dialog != null && !m_open_system_app_permission_dialog.isShowing())
			m_open_system_app_permission_dialog.show();
	}
	
	private TextView new_version_available_text;
	private void initNewVersionOnServerDialog(){
		new_version_on_server_dialog = new Dialog(LoginActivity.this,
				R.style.share_note_style);
		new_version_on_server_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		new_version_on_server_dialog.setContentView(R.layout.new_version_on_server_dialog);
		
		m_checkBox_never_remind_software_update = (CheckBox)new_version_on_server_dialog.findViewById(R.id.checkBox_remind);
		m_checkBox_never_remind_software_update.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.i("LoginActivity", "remind update isChecked:"+isChecked);
				
				saveNeverRemindNewversion(isChecked);
			}
		});
		
		new_version_available_text = (TextView)new_version_on_server_dialog.findViewById(R.id.new_version_available_text);
		
		TextView goto_store = (TextView)new_version_on_server_dialog.findViewById(R.id.goto_store);
		
		TextView close_new_version_on_server = (TextView)new_version_on_server_dialog.findViewById(R.id.close_new_version_on_server);
		
		close_new_version_on_server.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				new_version_on_server_dialog.dismiss();
			}
		});
		
		goto_store.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				new_version_on_server_dialog.dismiss();
				final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
			    try {
			        // The market: scheme is tried first. If no app handles it, the web store page
			        // is opened instead.
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			    } catch (ActivityNotFoundException anfe) {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
			    }
			}
		});
		
	}
	
	public void saveNeverRemindNewversion(boolean yes){
		SharedPreferences sp = getSharedPreferences("NovoVueApp", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("never_remind_new_version", yes);
		// commit writes synchronously, so the value can be read back at once by
		// getNeverRemindNewVersion.
		ed.commit();
	}
	
	public boolean getNeverRemindNewVersion() {
		SharedPreferences sp = getSharedPreferences("NovoVueApp", Context.MODE_PRIVATE);
		return sp.getBoolean("never_remind_new_version", false); // false : default
	}
	
	private void showLoadingDialog(){
		// The dialog is built once and reused. The wait text and animation are set up again on
		// every show.
		if(m_loading_dialog == null){
			m_loading_dialog = new Dialog(LoginActivity.this,
					R.style.share_note_style);
			m_loading_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_loading_dialog.setContentView(R.layout.waiting_progress);
			// The user cannot dismiss it with Back; it closes only through hideLoadingDialog.
			m_loading_dialog.setCancelable(false);
		}
		
		m_loading_dialog.show();
		
		ImageView img_wait_progress = (ImageView) m_loading_dialog.findViewById(R.id.img_wait_progress);
		TextView wait_text = (TextView) m_loading_dialog.findViewById(R.id.text_wait);
		wait_text.setText(getResources().getString(R.string.loading));
		img_wait_progress.setImageResource(R.anim.connecting_anim);
		
		// Get the image drawable, which has been compiled to an AnimationDrawable object.
		AnimationDrawable anim = (AnimationDrawable) img_wait_progress.getDrawable();
		anim.start();
		
	}
	
	private void hideLoadingDialog(){
		if(m_loading_dialog != null && m_loading_dialog.isShowing()){
			m_loading_dialog.dismiss();
		}
	}

	/**
	 * The array is static and so shared by every instance. onReceive replaces it whenever a usable
	 * network is seen.
	 */
	public static byte[] m_wifi_mac_byte_array = new byte[2];

	private ArrayList<ScanIp> convertLookupToScanip(List<LookupServerXmlParser.Device> device_list) {
		ArrayList<ScanIp> list = new ArrayList<ScanIp>();

		// Null or empty input gives an empty list, never null.
		if(device_list == null||device_list.size()<=0)
			return list;

		for(int i=0; i<device_list.size(); i++){
			ScanIp s = new ScanIp();
			s.ip = device_list.get(i).ip;
			s.room = device_list.get(i).deviceName;
			list.add(s);
		}

		return list;
	}
	
	Object nearby_sync_obj = new Object();
	public ArrayList<ScanIp> getAllList() {
		synchronized(nearby_sync_obj){

			// A fresh list is built on every call: nearby devices first, then history entries. If
			// either source list changes during iteration, the exception is caught and the partly
			// filled list is returned.
			m_all_list = new ArrayList<>();
			try{
		
				if (m_nearby_list != null) {
					for (ScanIp ip : m_nearby_list) {
						// Each ScanIp object's isHistory flag is overwritten in place, so an
						// object that sits in both lists ends up marked true by the later history
						// loop.
						ip.isHistory = false;
						m_all_list.add(ip);
					}
				}
		
				if (m_history_list != null) {
					for (ScanIp ip : m_history_list) {
						ip.isHistory = true;
						m_all_list.add(ip);
					}
				}
			}catch(ConcurrentModificationException e){
				Log.e("LoginActivity", "getAllList ConcurrentModificationException");
				e.printStackTrace();
			}

			return m_all_list;
		}
	}
	
	public class WifiReceiver extends BroadcastReceiver {

        private WifiManager m_wifiMgr;
        private SharedPreferences settings;

        private boolean bChangeWifi;

        @Override
        public void onReceive(Context context, Intent intent) {
            m_wifiMgr = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);

            // 当前网络的SSID
            String ssid = m_wifiMgr.getConnectionInfo().getSSID();
            System.out.println("wifi receiver current ssid:" + ssid);

            // restore previous ssid
            settings = context.getSharedPreferences("NovoVueApp", Activity.MODE_PRIVATE);
            String previous_ssid = settings.getString("ssid", "");
            System.out.println("wifi receiver previous_ssid:" + previous_ssid);
            System.out.println("bChangeWifi:" + bChangeWifi);
            
			System.out.println("novo");

			String ip_string = getWifiIpAddress();
			
			updateWiFi(); 

			// 如果ssid都不可用的话，那ip地址，mac地址，设备名称等都可以不用继续取得了
			if (ssid == null || ssid.length() <= 0
					|| ip_string.equals("0.0.0.0")) 
			{
				cleanNearByList();
				
			} else {
				
				m_wifi_mac_byte_array  = getWifiMac();

				Log.e("LoginActivity", "wifi receiver ip_string:" + ip_string);

				// Set here and reset once the rescan below has run, so the rescan happens only
				// when this branch was taken.
				bChangeWifi = true;
				
				// This must run after settings is assigned above in onReceive, because saveSSID
				// writes through that field.
				saveSSID(m_wifiMgr);

				// send new wifi mgr
				m_commTask.set_wifi_mgr(m_wifiMgr);
				
				cleanNearByList();
				scanNearByDevices();

			}

			if (bChangeWifi) {
				Log.e("LoginActivity", "save new wifi");
				// 先多传一次Wifi Manager
				m_commTask.set_wifi_mgr(m_wifiMgr);
				// 再执行Rescan的动作
				m_commTask.rescan();

				bChangeWifi = false;
			}

        }

        private void saveSSID(WifiManager mgr) {
            // A null manager falls back to the application context's Wi-Fi service.
            if (mgr == null) {
                mgr = (WifiManager) getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
            }

            String wifi = "";

            SharedPreferences.Editor ed = settings.edit();
            wifi = mgr.getConnectionInfo().getSSID();
            ed.putString("ssid", wifi);
            ed.commit();
            System.out.println("save ssid:"+mgr.getConnectionInfo().getSSID());
        }
		
	}
	
	/**
	 * The mask stops sign extension, e.g. byte 0xFF (-1) becomes 255 rather than -1.
	 */
	public int unsignedByteToInt(byte b) {
	    return (int) b & 0xFF;
	}
	
	public class ScreenReceiver extends BroadcastReceiver {

		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				// 收到screen off的广播，进行记录
				m_screen_off = true;
				// Only screen-off is forwarded to other receivers; screen-on just clears the flag.
				broadcastScreenOff();
				Log.i("LoginActivity", "ScreenReceiver ACTION_SCREEN_OFF");
				
				
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				m_screen_off = false;
				Log.i("LoginActivity", "ScreenReceiver ACTION_SCREEN_ON");

			}
		}
	};

	private boolean m_screen_off = false;
	
	private void broadcastScreenOff(){
		Intent i= new Intent();
		i.setAction("com.obnebex.novovueapp.broadcast_screen_off");
		// The extra is the string "true", not a boolean, so receivers must read it as a String.
		i.putExtra("is_screen_off","true");
        sendBroadcast(i);
	}
	
	private void detectScreenOnOff() {
		// Same pattern as detectWifi: the old receiver is removed before a new one is registered,
		// ignoring failure.
		try {
			if (screenReceiver != null) {
				unregisterReceiver(screenReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		screenReceiver = new ScreenReceiver();
		
		registerReceiver(screenReceiver, filter);
		
	}

	private ScreenReceiver screenReceiver;

	   /**
	    * High byte goes first, e.g. 0x1234 gives {0x12, 0x34} and -1 gives {0xFF, 0xFF}. The masks
	    * drop the sign bits that the shift carries in.
	    */
	   static public byte [] convert_short_into_bytes_big_endian(short n)
	   {
	      byte [] b = new byte[2];
	      b[1] = (byte) (n & 0xff);
	      b[0] = (byte) ((n >> 8) & 0xff);
	      
	      return b;
	   }
}
