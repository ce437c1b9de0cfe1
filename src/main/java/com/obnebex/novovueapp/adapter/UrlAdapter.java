/*
 * Shows URL records as rows of user and URL, with behaviour set by a mode. BROWSE opens the URL,
 * ADD bookmarks it, SHARE asks the activity to confirm it, and DELETE shows a per-row delete icon.
 * Row taps in BROWSE and SHARE run the hidden icons' listeners through performClick, so each of
 * those actions is written once. A boolean array parallel to the records tracks selection by
 * position for callers; getView neither reads nor writes it.
 */
package com.obnebex.novovueapp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.util.UrlRecord;

import java.util.ArrayList;

public class UrlAdapter extends BaseAdapter {
	private static final String LOG_TAG = null;
	private LayoutInflater mInflater;
	private ArrayList<UrlRecord> m_url_record;
	private final FileExplorerActivity mActivity;
	private final CommTask m_commTask = CommTask.getInstance();
	public static final int BROWSE = 0;
	public static final int ADD = 1;
	public static final int SHARE = 2;
	public static final int DELETE = 3;

	/**
	 * Sized once from the record count at construction; each index matches a position in
	 * m_url_record.
	 */
	private boolean[] isItemSelected;
	/**
	 * Rows already drawn keep their delete-icon visibility until redrawn, but click handlers read
	 * the current mode at tap time.
	 */
	private int mType = BROWSE;

	public UrlAdapter(Context context, ArrayList<UrlRecord> url_records) {
		mInflater = LayoutInflater.from(context);
		mActivity = (FileExplorerActivity) context;
		m_url_record = url_records;

		isItemSelected = new boolean[m_url_record.size()];
	}
	
	/**
	 * Expects one of the four constants; any other value hides every icon, and row taps do
	 * nothing.
	 */
	public void setType(int type){
		this.mType = type;
	}

	@Override
	public int getCount() {
		return m_url_record.size();
	}

	@Override
	public Object getItem(int position) {
		return m_url_record.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.url_list_row, null);
		TextView text_user = (TextView) v.findViewById(R.id.user);
		TextView text_url = (TextView) v.findViewById(R.id.url);
		final ImageView img_link = (ImageView) v.findViewById(R.id.img_link);
		ImageView img_delete = (ImageView) v.findViewById(R.id.img_delete);
		final ImageView img_share = (ImageView) v.findViewById(R.id.img_share);
		
		img_link.setVisibility(View.GONE);
		img_delete.setVisibility(View.GONE);
		img_share.setVisibility(View.GONE);
		
		Log.i(LOG_TAG , "UrlAdapter mType:" + mType);
		
		if(mType == DELETE){
			img_delete.setVisibility(View.VISIBLE);
		}

		// The link and share icons stay hidden, but they still get listeners because the row click
		// fires them with performClick.
		img_link.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				Log.i(LOG_TAG , "click img_link");
				String url = m_url_record.get(position).url;
				Log.i(LOG_TAG , "click img_link url:" + url);
				mActivity.openReceivedUrlFromReceivedList(url);
			}
		});
		
		img_share.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				Log.i(LOG_TAG , "click img_share");
				String url = m_url_record.get(position).url;
				mActivity.showConfirmUrl(url);
			}
		});

		img_delete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Log.i(LOG_TAG , "click img_delete");
				// Deletes by record id rather than position, then has the activity reload the list
				// and reapply the current mode.
				int id = m_url_record.get(position).id;
				mActivity.deleteUrl(id);
				mActivity.updateUrlList();
				mActivity.setUrlAdapterType(mType);
		  }
		});
		 
		text_user.setText(m_url_record.get(position).user);
		text_url.setText(m_url_record.get(position).url);

		v.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// DELETE has no case, so in that mode a row tap does nothing and only the delete
				// icon acts.
				switch(mType){
				case BROWSE:
					img_link.performClick();
					break;
				case ADD:
					String url = m_url_record.get(position).url;
					mActivity.addBookmark(url);
					break;
				case SHARE:
					img_share.performClick();
					break;
				}
				
		  }
		});

		return v;
	}

	public boolean getIsItemSelected(int position){
		return isItemSelected[position];
	}

	public void cleanAllSelectedItem(){
		for(int i = 0; i < isItemSelected.length; i++){
			isItemSelected[i] = false;
		}
	}

	/**
	 * Collects flagged records in position order; the result is an empty list when nothing is
	 * selected.
	 */
	public ArrayList<UrlRecord> getSelectedURLs(){

		ArrayList<UrlRecord> selectedURLs = new ArrayList<UrlRecord>();

		for(int i = 0; i < isItemSelected.length; i++){

			if(isItemSelected[i] == true){
				selectedURLs.add(m_url_record.get(i));
			}
		}

		return selectedURLs;
	}

	public void selectAll(){
		for(int i = 0; i < isItemSelected.length; i++){
			isItemSelected[i] = true;
		}
	}

	/**
	 * The position must be below the array length fixed at construction, or
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public void setIsItemSelected(boolean isSelected, int position){
		isItemSelected[position] = isSelected;
	}
}
