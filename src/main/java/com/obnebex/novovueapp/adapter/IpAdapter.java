/*
 * Shows each ScanIp entry as a row with its ip and room text and an icon chosen by isHistory: a
 * clock for history entries, otherwise a Wi-Fi icon. The constructor takes a shallow copy of the
 * given list, and the count, items and rows all come from that copy. The screen orientation is
 * read once, when the adapter is built. In search mode on a tablet in portrait, each row is given
 * a fixed height.
 */
package com.obnebex.novovueapp.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnebex.novovueapp.LoginActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.network.ScanIp;

import java.util.ArrayList;

public class IpAdapter extends ArrayAdapter
{
	private final String 				LOG_TAG = "IpAdapter";
	private final LayoutInflater 	mInflater;
	private LoginActivity				mActivity;
	private final boolean				m_isSearchIp;
	private ArrayList<ScanIp> 			m_ip_list;
	private final int 				 	m_orientation;

	public IpAdapter(Context context, int resource, ArrayList<ScanIp> list, boolean isSearchIp)
	{
		super(context, resource, list);
		
		mActivity = (LoginActivity) context;
		mInflater = LayoutInflater.from(context) ;
		
		// ArrayList.clone copies only the list, so entries added to or removed from the caller's
		// list later do not appear here.
		m_ip_list = (ArrayList<ScanIp>)list.clone();
		for(ScanIp ip : m_ip_list)
		{
			Log.i("HistoryAdapter", "HistoryAdapter date:" + ip.date);
		}
				
		m_isSearchIp = isSearchIp;
		// This value is never refreshed, so rows follow the orientation at construction time, not
		// the current one.
		m_orientation = context.getResources().getConfiguration().orientation;	
	}

	/**
	 * Overridden so that the count, items and rows all come from the copied list rather than the
	 * list passed to the superclass.
	 */
	public int getCount() {
		return m_ip_list.size();
	}

	public Object getItem(int position) {
		return m_ip_list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated on every call and convertView is ignored, so the holder stored
		// below is never read back.
		convertView = mInflater.inflate(R.layout.ip_list_row, null);		
		if (m_isSearchIp && LoginActivity.bTablet && this.m_orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			// The 100 passed here is in pixels.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 100);
			convertView.setLayoutParams(params);
		}	
		ViewHolder holder = new ViewHolder(); 
		holder.img = (ImageView) convertView.findViewById(R.id.wifi_icon);
		if (m_ip_list.get(position).isHistory)
			holder.img.setImageResource(R.drawable.clock);
		else
			holder.img.setImageResource(R.drawable.wifi_32x24);		
		holder.text = (TextView) convertView.findViewById(R.id.ip_listitem_text);
		holder.room = (TextView) convertView.findViewById(R.id.ip_listitem_room);
		holder.text.setText(m_ip_list.get(position).ip);
		holder.room.setText(m_ip_list.get(position).room);
		convertView.setTag(holder);
		
		return convertView;
	}
	
	private class ViewHolder
	{
		ImageView img; 
		TextView text;
		TextView room;
	}
}
