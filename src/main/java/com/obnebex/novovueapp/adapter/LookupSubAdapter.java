/*
 * Lists a group's devices, binding each row's IP and device name from a Device. The connect icon
 * is always shown, and the Wi-Fi icon is visible only while the device is online. Rows are
 * recycled through a ViewHolder stored as the view's tag. The adapter holds the caller's list
 * itself, not a copy, so rows follow whatever order the caller has left it in.
 */
package com.obnebex.novovueapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnebex.novovueapp.LoginActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.network.LookupServerXmlParser;

import java.util.ArrayList;
import java.util.List;

public class LookupSubAdapter extends BaseAdapter 
{
	final String LOG_TAG = "LookupSubAdapter";
	private final LayoutInflater mInflater;
	private final LoginActivity mActivity;
	private final Context mContext;
	/**
	 * This empty initial list is always replaced in the constructor.
	 */
	private List<LookupServerXmlParser.Device> mAllList = new ArrayList<LookupServerXmlParser.Device>(); 	

	public LookupSubAdapter(Context context, List<LookupServerXmlParser.Device> allList) {
			
		mActivity = (LoginActivity) context;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// Only the reference is kept, so if the caller reorders or edits this list, the next
		// redraw shows the change.
		mAllList = allList;
	}

	public int getCount() {
		return mAllList.size();
	}

	public Object getItem(int position) {
		return mAllList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position,  View convertView, ViewGroup parent) {
		LookupServerXmlParser.Device ip = mAllList.get(position);
		ViewHolder holder;
		
		// A new row is inflated only when there is no recycled view; otherwise its views are taken
		// from the stored holder.
		if (convertView == null){
			holder = new ViewHolder(); 
			convertView = mInflater.inflate(R.layout.lookup_cell, null);
			holder.text_ip = (TextView) convertView.findViewById(R.id.ip_listitem_text);
			holder.text_device_name = (TextView) convertView.findViewById(R.id.ip_listitem_room);
			holder.img_wifi = (ImageView) convertView.findViewById(R.id.wifi_icon);
			holder.img_connect = (ImageView) convertView.findViewById(R.id.connect);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.text_ip.setText(ip.ip);
		holder.text_device_name.setText(ip.deviceName);
		holder.img_connect.setVisibility(View.VISIBLE);
		
		// Both branches set visibility because a recycled row may still carry the previous
		// device's state. INVISIBLE, unlike GONE, keeps the icon's space, so text stays aligned
		// across rows.
		if(ip.isOnline){
			holder.img_wifi.setVisibility(View.VISIBLE);
			
		}
		else{
			holder.img_wifi.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	
	private class ViewHolder
	{
		ImageView img_wifi;
		ImageView img_connect;
		TextView text_ip;
		TextView text_device_name; 
	}
	
}
