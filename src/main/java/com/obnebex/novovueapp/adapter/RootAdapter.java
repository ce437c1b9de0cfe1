/*
 * Renders storage locations as folder rows for the file explorer. Each entry string is matched
 * against "..", the internal storage path, three cloud-service string resources and the activity's
 * external storage paths, which picks the row's icon and display name. The row equal to the
 * selected entry gets a grey background, and the file count view is hidden on every row.
 */
package com.obnebex.novovueapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.R;

import java.io.File;
import java.util.ArrayList;

public class RootAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final ArrayList<String> mList;
	private final FileExplorerActivity mActivity;
	private final String mSelectedItem;
	
	ArrayList<String> mExternalDeviceList;
	
	public RootAdapter(FileExplorerActivity activity, ArrayList<String> list,String selected){
		mActivity = activity;
		// ArrayList.clone makes a shallow copy, so later adds or removes on the caller's list do
		// not change these rows.
		mList = (ArrayList<String>)list.clone();
		mInflater = LayoutInflater.from(mActivity);
		mSelectedItem = selected;

		// External paths are read once at construction, so volumes that appear later are not
		// recognized until a new adapter is built.
		mExternalDeviceList = mActivity.getExternalStorage();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = mInflater.inflate(R.layout.folder_list_cell, null);
		ImageView imgicon = (ImageView) v.findViewById(R.id.img_folder);
		TextView tvName = (TextView)v.findViewById(R.id.text_folder);
		TextView tvCount = (TextView)v.findViewById(R.id.text_file_count);
		
		tvCount.setVisibility(View.GONE);
		
		String value = mList.get(position);
		
		tvName.setText(value);
		
		if(value.equals("..")){
			imgicon.setImageResource(R.drawable.parent_folder);
		}else{
			if(value.equals(FileExplorerActivity.m_internal_storage_path)){
				tvName.setText(mActivity.getResources().getString(R.string.internal_storage));
				imgicon.setImageResource(R.drawable.internal_storage);
			}else if(value.equals(mActivity.getResources().getString(R.string.google_drive))){
				imgicon.setImageResource(R.drawable.google_drive);
			}else if(value.equals(mActivity.getResources().getString(R.string.one_drive))){
				imgicon.setImageResource(R.drawable.one_drive);
			}else if(value.equals(mActivity.getResources().getString(R.string.dropbox))){
				imgicon.setImageResource(R.drawable.dropbox);
			}else{
				// An entry that matches nothing above keeps its raw text and default icon unless
				// its absolute path equals an external device path. In that case, a folder name
				// containing "sd" (such as "sdcard1") gets the SD card label, and any other name
				// gets USB storage.
				if(mExternalDeviceList != null && mExternalDeviceList.size() > 0){
					File f = new File(mList.get(position));
					for(String external_device:mExternalDeviceList){
						String folderName = f.getName();
						String path = f.getAbsolutePath();
						if(path.equals(external_device)){
							if(folderName.contains("sd")){
								imgicon.setImageResource(R.drawable.sdcard);
								tvName.setText(mActivity.getResources().getString(R.string.sdcard));
								imgicon.setImageResource(R.drawable.sdcard);
							}else{
								imgicon.setImageResource(R.drawable.usb);
								tvName.setText(mActivity.getResources().getString(R.string.usb_storage));
								imgicon.setImageResource(R.drawable.usb);
							}
						}
					}
				}
			}
		}
		
		// Compares the raw entry, not the display name, so the selected value must be the string
		// as stored in the list.
		if(value.equals(mSelectedItem)){
			v.setBackgroundColor(mActivity.getResources().getColor(R.color.grey));
        }

		return v;
	}

}
