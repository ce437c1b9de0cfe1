package com.obnebex.novovueapp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnebex.novovueapp.LoginActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.network.LookupServerXmlParser;
import com.obnebex.novovueapp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds one expandable row per device group, with a leading "all" row that holds every device.
 * Tapping a row shows that group's devices in a nested list.
 */
public class LookupAdapter extends ArrayAdapter
{
	private String 							LOG_TAG 		= "LookupAdapter";
	private final Context 					mContext;
	private final LoginActivity 			mActivity;
	private final LayoutInflater 			mInflater;
	private final LookupAdapter  			mAdapter = this;
	private List<LookupServerXmlParser.Device> m_ip_list;
	private ArrayList<LookupDevice> 		mGroupList;
	List<LookupServerXmlParser.Device>   	mSortList = new ArrayList<LookupServerXmlParser.Device>(); 	
	private static final int UNBOUNDED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	
	public LookupAdapter(Context context, int resource, List<LookupServerXmlParser.Device> list) 
	{
		super(context, resource, list);
		mContext = context;
		mActivity = (LoginActivity) context;
		mInflater = LayoutInflater.from(context);
		m_ip_list = list;
		
		Log.i(LOG_TAG, "categories.size start"); 
		// The set drops duplicate group names, so each group gets exactly one row. Every device's
		// group must be non-null for the toString and equals calls below.
		Set<String> categories = new HashSet<String>();
		for (LookupServerXmlParser.Device device : list){
			categories.add(device.group);
		}
		Log.i(LOG_TAG, "categories.size end:" + categories.size()); 
		
		//create a list of LookupDevices with the same group
		mGroupList = new ArrayList<LookupDevice>();
		for (Object object : categories){
			LookupDevice lookupDevice = new LookupDevice();
			lookupDevice.category = object.toString();
			mGroupList.add(lookupDevice);
		}
			
		// sort the list by the name of group  	
		Log.i(LOG_TAG, "sort start"); 
		// Case is ignored, and the empty group comes first because "" compares below any other
		// name. For example, "b", "", "A" becomes "", "A", "b".
		sort(mGroupList);
		Log.i(LOG_TAG, "sort end"); 
		
		//add the label ALL in the list
		if (m_ip_list.size() > 0){
			LookupDevice lookupDevice = new LookupDevice();
			lookupDevice.category = mContext.getResources().getString(R.string.all2);
			mGroupList.add(0, lookupDevice);
		}
		
		// add the devices with a label to the list
		Log.i(LOG_TAG, "categorize start"); 
		for (int i = 0; i < mGroupList.size(); i++){
			LookupDevice groupItem = mGroupList.get(i);
			
			String group = groupItem.category;
			Log.i(LOG_TAG, "categorize group name:" + groupItem.category); 
			// add the device to the list with the same group
			for(LookupServerXmlParser.Device deivce : m_ip_list){
				// Add the all device to the list
				if (i == 0) {
					groupItem.deviceList.add(deivce);
					continue;
				}
				// Add the device with a label Unassigned Devices
				if (group.equals("")){
					if (deivce.group.equals(""))
						groupItem.deviceList.add(deivce);
				}
				// Add the device to the list with the same group
				else{
					if (deivce.group.equals(group))
						groupItem.deviceList.add(deivce);
				}				
			}
		}
		Log.i(LOG_TAG, "categorize end"); 
		Log.i(LOG_TAG, "mLookupDeviceList.size:" + mGroupList.size()); 	
		
	}	
	
	/*
	 * Sort the group list by the group name alphabetical order
	 * @param list
	 * 		The list to be sorted 
	 * @return
	 * 		The sorted list. 
	 * */
	private ArrayList<LookupDevice> sort(ArrayList<LookupDevice> list){
		try{
			Collections.sort(list, new Comparator<LookupDevice>() {
				public int compare(LookupDevice list1, LookupDevice list2) {
					return list1.category.compareToIgnoreCase(list2.category);
				}
			});
		}
		catch (IllegalArgumentException ex){} 
		return list;
	}
	
	public int getCount() {
		return mGroupList.size();
	}

	public Object getItem(int position) {
		return mGroupList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Rows are recycled through the ViewHolder, so both branches below must reset the icon and
	 * visibility.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final LookupDevice item = mGroupList.get(position);
		final ViewHolder holder;
		if (convertView == null){
			holder = new ViewHolder(); 
			convertView = mInflater.inflate(R.layout.lookup_row, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img_category);
			holder.text = (TextView) convertView.findViewById(R.id.text_category);
			holder.list = (ListView) convertView.findViewById(R.id.listview);
			holder.view_divider = (View) convertView.findViewById(R.id.view_divider);
			convertView.setTag(holder);

		}
		else{
			holder = (ViewHolder)convertView.getTag();
		}
		final LookupDevice groupItem = mGroupList.get(position);
		final String category = groupItem.category;
		Log.i(LOG_TAG, "category:" + category + " position:" + position); 
		String text = "";
		if (category != null) {
			
			if (category.isEmpty() ){
				String localizedString = mContext.getResources().getString(R.string.unassigned_devices);
				text = localizedString + " (" + groupItem.deviceList.size() + ")";
			}
			else
				text = category + " (" + groupItem.deviceList.size() + ")";
			holder.text.setText(text);
		}
		if (mGroupList.get(position).isExpand) {
			holder.img.setImageResource(R.drawable.arrow_up2);
			holder.list.setVisibility(View.VISIBLE);
			holder.view_divider.setVisibility(View.VISIBLE);
			// A new sub-adapter is made on each bind, so the nested list shows this group's
			// current devices.
			LookupSubAdapter adapter = new LookupSubAdapter(mContext, groupItem.deviceList);
			holder.list.setAdapter(adapter);	
			onItemClick(holder.list, groupItem.deviceList);
			setListviewHeight(holder.list, groupItem.deviceList);			
		}
		else {
			holder.img.setImageResource(R.drawable.arrow_down);
			holder.list.setVisibility(View.GONE);
			holder.view_divider.setVisibility(View.GONE);
		}
		
		convertView.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) {
				
				Log.i(LOG_TAG, "onclick isExpand:" + item.isExpand); 
				// Only one group stays expanded: the tapped one flips and all others collapse.
				item.isExpand = !item.isExpand;
				for (int i = 0; i < mGroupList.size(); i++){
					if (i != position)
						mGroupList.get(i).isExpand = false;
				}
				
				//sort the list
				sortlist(groupItem.deviceList);	
				LookupSubAdapter adapter = new LookupSubAdapter(mContext, groupItem.deviceList);
				holder.list.setAdapter(adapter);
				
				onItemClick(holder.list, groupItem.deviceList);
				setListviewHeight(holder.list, groupItem.deviceList);
				// Rebinds every row so that collapsed groups hide their nested lists.
				mAdapter.notifyDataSetChanged();				
			}
		});
		return convertView;
	}
	
	private void onItemClick(final ListView list, final List<LookupServerXmlParser.Device> deviceList){
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				LookupServerXmlParser.Device device = deviceList.get(position);
				mActivity.gotoConnectionActivity(device);
			}
		});
	}
	
	private List<LookupServerXmlParser.Device> sort(List<LookupServerXmlParser.Device> list){
		try{
			Collections.sort(list, new Comparator<LookupServerXmlParser.Device>() {
				public int compare(LookupServerXmlParser.Device list1, LookupServerXmlParser.Device list2) {
					return list1.ip.compareToIgnoreCase(list2.ip);
				}
			});
			
			Collections.sort(list, new Comparator<LookupServerXmlParser.Device>() {
				public int compare(LookupServerXmlParser.Device list1, LookupServerXmlParser.Device list2) {
					return list1.deviceName.compareToIgnoreCase(list2.deviceName);
				}
			});
			
		}
		catch (IllegalArgumentException ex){} 
		return list;
	}
	
	
	//sort the device list by the status of online/offline 
	// the order:
	// online devices first, then offline devices,
	// each part sorted by device name, then by IP
	private void sortlist(List<LookupServerXmlParser.Device> list){
		List<LookupServerXmlParser.Device> online = new ArrayList<LookupServerXmlParser.Device>();
		List<LookupServerXmlParser.Device> offline = new ArrayList<LookupServerXmlParser.Device>();
		for(LookupServerXmlParser.Device device : list){
			if	(device.isOnline)
				online.add(device);
			else
				offline.add(device);
		}
		
		// sort the list by IP, device name
		sort(online);
		sort(offline);
		
		//remove all the items in the list
		list.clear();
		// add the sorted list. 
		for(LookupServerXmlParser.Device device : online){
			list.add(device);
		} 
		for(LookupServerXmlParser.Device device : offline){
			list.add(device);
		}
	}
	
	/*
	 * set the height of the listview. 
	 * The maximum number of the rows shown in the ListView is 5 rows.
	 * 
	 * @param list
	 * 		The listview to be configured. 
	 * @param deviceList
	 *  	The list to be displayed.
	 */
	private void setListviewHeight(ListView list, List<LookupServerXmlParser.Device> deviceList){
		
		// The height is the item count times one row, capped at five rows. For example, 3 devices
		// give 3 rows, 8 devices give 5 rows, and 0 devices give height 0.
		int numberOfItems = deviceList.size();
		int rowHeight = (int) Utils.dpToPx(40.0F);
		int numberOfRows = 5;
		int height = numberOfItems * rowHeight;
		if(numberOfItems > numberOfRows)
			height = rowHeight * numberOfRows;
		Log.i(LOG_TAG, "setListviewHeight height:" + height); 
		list.getLayoutParams().height = height;
	}
	
	/*
	 * calculate the height of the listview, 
	 * @param list
	 * 		The listview to be configured. 
	 * @return
	 * 		The height of the listview 
	 */
	private int calculateHeight(ListView list){
		int totalHight = 0;
		for (int i = 0; i < list.getCount(); i++) {
	        list.getAdapter().getView(i, null, list); 
	        totalHight += (int) Utils.dpToPx(40.0F);
		}
		return totalHight + list.getDividerHeight() * list.getCount();
	}
	
	private class ViewHolder
	{
		ImageView img; 
		TextView text;
		ListView list;
		View view_divider;
	}
	
	/**
	 * One group row: its name (empty for unassigned devices), its devices, and whether it is
	 * expanded.
	 */
	class LookupDevice{
		String 		category;
		List<LookupServerXmlParser.Device> deviceList;
		boolean 	isExpand;
	
		LookupDevice(){
			deviceList = new ArrayList<LookupServerXmlParser.Device>(); 	
		}		
	}
}
