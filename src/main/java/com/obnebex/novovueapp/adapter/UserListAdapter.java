/*
 * Builds one row per ClientRecord for the device list of a FileExplorerActivity, reading the
 * session's state through the activity and its m_commTask to decide what each row shows. getView
 * fills in the annotation marker, the name and device type, the projection toggle and the "more"
 * button, then wires both buttons back to activity methods. canClickToggleProjection supplies the
 * toggle's enabled rule. The record list is held by reference and shared with callers through
 * getRecords, so getCount and getView always read its current contents.
 */
package com.obnebex.novovueapp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.dialog.AirNoteDialog;
import com.obnebex.novovueapp.network.ClientRecord;
import com.obnebex.novovueapp.network.CommTask;

import java.util.ArrayList;

/**
 * Adapter whose rows depend on live session flags (corp mode, host, edition, session lock), so the
 * list must be redrawn for changes in those flags to show.
 */
public class UserListAdapter extends BaseAdapter{
	private static final String LOG_TAG = "UserListAdapter";

    private final LayoutInflater mInflater;
    /**
     * The context passed in must be a FileExplorerActivity, or the constructor's cast throws
     * ClassCastException.
     */
    private final FileExplorerActivity mActivity;
    /**
     * When true each row gets a cell border so items read as grid cells.
     */
    private final boolean mIsGridView;

    /**
     * Kept by reference: anything the caller or a getRecords user adds or removes shows up on the
     * next getCount and getView.
     */
    private final ArrayList<ClientRecord> m_client_record;

    public UserListAdapter(Context context,
    					   ArrayList<ClientRecord> client_record,
    					   boolean isShowLastModif,
    					   boolean isGridView) {
    	mIsGridView   = isGridView;
    	mActivity    = (FileExplorerActivity)context;
		m_client_record = client_record;
    	mInflater 	  = LayoutInflater.from(context);
    }

    public int getCount() {
    	return m_client_record.size();
    }

    public Object getItem(int position) {
		return m_client_record.get(position);
    }

    /**
     * The device id serves as the row id, so rows are keyed by device rather than by position.
     */
    public long getItemId(int position) {
        return m_client_record.get(position).device_id;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, so every view starts from the layout's defaults;
		// that is why later branches only ever disable or hide and never need to re-enable a view.
		convertView = mInflater.inflate(R.layout.userlist_row, null);

		if ( mIsGridView ) {
			convertView.setBackgroundResource(R.drawable.userlist_cell_border);
		}

		Log.i(LOG_TAG, "convertView:"+convertView);


		final TextView deviceNameView = (TextView)convertView.findViewById(R.id.text_device_name);
		TextView deviceDescriView = (TextView)convertView.findViewById(R.id.text_moderator);
		final TextView deviceTypeView = (TextView)convertView.findViewById(R.id.text_device_type);
		final ImageView projectionView =  (ImageView)convertView.findViewById(R.id.img_projection);
		final ImageView moreView = (ImageView)convertView.findViewById(R.id.img_more);
		final ImageView airnoteView =  (ImageView)convertView.findViewById(R.id.img_airnote);
		//mark  airnote
		if(m_client_record.get(position).device_id == AirNoteDialog.airnoteCurrAnnotator && AirNoteDialog.airnoteCurrAnnotator > -1){
			// Shown only on the row whose device is the current annotator, and only when that id
			// is above -1, so no row is marked while nobody annotates.
			airnoteView.setVisibility(View.VISIBLE);
			Log.i(LOG_TAG, "img_airnote visible");
			// In corp mode the marker is active for everyone when no host exists, and only for the
			// host when one does; outside corp mode only the host gets an active marker.
			if (mActivity.m_commTask.isCorp()){
				if (mActivity.checkIfExistHost()){
					if (mActivity.m_commTask.checkIfIsHost()){
						airnoteView.setAlpha(1.0f);
						airnoteView.setEnabled(true);
					}else{
						airnoteView.setAlpha(0.2f);
						airnoteView.setEnabled(false);
					}
				}else{
					airnoteView.setAlpha(1.0f);
					airnoteView.setEnabled(true);
				}
			}else{
				if(mActivity.m_commTask.checkIfIsHost()){
					airnoteView.setAlpha(1.0f);
					airnoteView.setEnabled(true);
				}else{
					airnoteView.setAlpha(0.2f);
					airnoteView.setEnabled(false);
				}
			}
		}else{
			airnoteView.setVisibility(View.GONE);
			Log.i(LOG_TAG, "img_airnote gone");
		}
		
		/*
		 * display device name.
		 * 1.if myself display myself+"("+device_name+")".
		 * 2.if other client display user_name or device_name.
		 */
		
		if(mActivity.m_commTask.getMyUserID() == m_client_record.get(position).device_id){
			if(mActivity.m_commTask.g_is_edition == 4){
				String  user_name = m_client_record.get(position).user_name;
				Log.i(LOG_TAG, "userlist name:"+user_name+" device_name:"+m_client_record.get(position).device_name);
				if(user_name != null && user_name.length() == 0){
					String device_name =  m_client_record.get(position).device_name;
					deviceNameView.setText(mActivity.getResources().getString(R.string.myself)+"("+device_name+")");
				}
			}else{
				deviceNameView.setText(mActivity.getResources().getString(R.string.myself)+"("+m_client_record.get(position).device_name+")");	
			}
		}else{
			String user_name = m_client_record.get(position).user_name;
			String device_name = m_client_record.get(position).device_name;
			Log.i(LOG_TAG, "userlist other name:"+user_name+" device_name:"+device_name);
			// Other rows prefer user_name, fall back to device_name, and keep the layout's text if
			// both are null or empty.
			if(user_name != null && user_name.length() > 0){
				deviceNameView.setText(user_name);
				
			}else{
				if(device_name != null && device_name.length() > 0){
					deviceNameView.setText(device_name);
				}
			}
		}

		int device_type = m_client_record.get(position).device_type;
		deviceTypeView.setText(mActivity.getDeviceType(device_type));	
		final int device_state = m_client_record.get(position).device_state;
		final boolean isPresenter = mActivity.m_commTask.isPresenter(device_state);

		if(mActivity.checkIfExistHost()){
			/*
			 * Is Host
			 */
			if(mActivity.m_commTask.checkIfIsHost()){
				projectionView.setVisibility(View.VISIBLE);
				if(isPresenter){
					projectionView.setImageResource(R.drawable.toggle_on);
				}else{
					projectionView.setImageResource(R.drawable.toggle_off);
				}
			}else{
				/*
				 * ! host && No Options
				 */
				Log.i(LOG_TAG, "img_more gone 1");

				moreView.setVisibility(View.INVISIBLE);
				/*
				 * Not host.
				 */
				if(isPresenter){
					projectionView.setImageResource(R.drawable.projecting);
					projectionView.setVisibility(View.VISIBLE);
				}else{
					projectionView.setVisibility(View.INVISIBLE);

				}
			}
			
		}else{
			// With no host, corp mode behaves like host mode (toggle on every row), while other
			// modes show only the projecting icon and hide "more" unless this device is the host.
			if(!mActivity.m_commTask.isCorp()){
				if(isPresenter){
					projectionView.setImageResource(R.drawable.projecting);
					projectionView.setVisibility(View.VISIBLE);
				}else{
					projectionView.setVisibility(View.INVISIBLE);
				}
				if (!mActivity.m_commTask.checkIfIsHost()){
					moreView.setVisibility(View.INVISIBLE);
					Log.i(LOG_TAG, "img_more gone 2");

				}

			}else{
				projectionView.setVisibility(View.VISIBLE);
				if(isPresenter){
					projectionView.setImageResource(R.drawable.toggle_on);
				}else{
					projectionView.setImageResource(R.drawable.toggle_off);
				}
			}
		}
		if (mActivity.m_commTask.isNTCanvas())
		{
			// GONE here overrides the earlier INVISIBLE, but the enable logic below still runs on
			// the hidden view.
			moreView.setVisibility(View.GONE);
		}

		/*
		 * Change the toggle projection style
		 */
		if (canClickToggleProjection(isPresenter,position)){
			projectionView.setAlpha(1.0f);
		}else{			
			projectionView.setAlpha(0.2f);
			projectionView.setEnabled(false);
			 
		}
		// A locked session disables the toggle of any offline device even when
		// canClickToggleProjection allowed it.
		if (mActivity.m_commTask.getIsSessionLocked() && !m_client_record.get(position).isOnLine ){
			projectionView.setAlpha(0.2f);
			projectionView.setEnabled(false);
		}

		 projectionView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {		

				// Host status is checked again at click time rather than at bind time, so a row
				// drawn before this device lost host rights no longer acts; isPresenter, however,
				// is the value captured when the row was bound.
				if(!mActivity.checkIfExistHost()){
					mActivity.clickToggleProjection(isPresenter,m_client_record.get(position));
				}else{
					if(mActivity.m_commTask.checkIfIsHost()){
						mActivity.clickToggleProjection(isPresenter,m_client_record.get(position));
					}
				}
			}
		 });
		
		 
		 /*
		 * Enable state of the more button.
		 */
		if(mActivity.m_commTask.isCorp()){
			int projectionFlag = 0;
			if (mActivity.checkIfExistHost() && mActivity.m_commTask.checkIfIsHost()){
				projectionFlag = 1;
			}
			
			boolean presenterState = CommTask.isPresenterState(m_client_record.get(position).device_state, 0);
			boolean nonPresenter      = !presenterState;
			
			boolean canProject = !(mActivity.checkIfExistHost() && !mActivity.m_commTask.checkIfIsHost());
			int mirrorFalg = 0;
			if (!mActivity.m_commTask.isSupportMirror() && canProject){
				mirrorFalg = 1;
			}
			boolean withdraw = mActivity.canWithdraw(m_client_record.get(position));
			
			if (projectionFlag == 0 && !nonPresenter && mirrorFalg == 0 && !withdraw) {
				moreView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.userlist_more_disable));
				moreView.setEnabled(false);
			}	
			if (mActivity.m_commTask.getIsSessionLocked() && !m_client_record.get(position).isOnLine ){	
				moreView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.userlist_more_disable));
				moreView.setEnabled(false);
			}
			
		}else{
			
			 int projectionFlag = 0;
			 int highResulationFalg = 0;
			 int otherBlackScreenFalg = 0;
			 int myUserId = mActivity.m_commTask.getMyUserID();
			/*
			 * projectionFlag
			 */
			 if(!(mActivity.m_commTask.isPresenter(m_client_record.get(position).device_state) || (myUserId == m_client_record.get(position).device_id) )){
				projectionFlag = 1;
			 }
			
			 /*
			  * otherBlackScreenFalg
			  */
			 if(mActivity.m_commTask.getHostUser()== m_client_record.get(position).device_id){
				if(mActivity.m_commTask.g_is_edition == 4){
					deviceDescriView.setVisibility(View.VISIBLE);
				}
			}else{
				otherBlackScreenFalg = 1;
			}
			
			boolean presenterState = CommTask.isPresenterState(m_client_record.get(position).device_state, 0);
			boolean nonPresenter      = false;

			if (!presenterState) {
					nonPresenter = true;
			}
			/*
			 * HighResulationFlag
			 */
			
			if(mActivity.m_commTask.checkIfIsHost() && myUserId != m_client_record.get(position).device_id){
				highResulationFalg = 1;
			}
			
			boolean canProject = true;
			boolean canProjectionSplit = true;
			if(mActivity.checkIfExistHost() && !mActivity.m_commTask.checkIfIsHost()){
				canProject = false;
			}

			// Split projection counts as an action only when mirroring is unsupported and this
			// device may project.
			if (mActivity.m_commTask.isSupportMirror() || !canProject){
				canProjectionSplit = false;
			}
			
			boolean withdraw = mActivity.canWithdraw(m_client_record.get(position));
			
			Log.i(LOG_TAG, "canProject:"+canProject+" canProjectionSplit:"+canProjectionSplit);
			
			if (projectionFlag == 0 && otherBlackScreenFalg == 0 && !withdraw && !nonPresenter && highResulationFalg == 0 && !canProjectionSplit){
				moreView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.userlist_more_disable));
				moreView.setEnabled(false);
			}
			
			// Edition 4 disables "more" for any offline device, locked session or not.
			if(mActivity.m_commTask.g_is_edition == 4 && !m_client_record.get(position).isOnLine){
				moreView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.userlist_more_disable));
				moreView.setEnabled(false);
			}
			if (mActivity.m_commTask.getIsSessionLocked() && !m_client_record.get(position).isOnLine ){
				moreView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.userlist_more_disable));
				moreView.setEnabled(false);
			}
		}

		 moreView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				/*
				 * Open the manage dialog.
				 * More operations and More info.
				 */
				mActivity.showControlUserDialog(m_client_record.get(position));
			}
		 });
		return convertView;
    }

    public boolean canClickToggleProjection(boolean presenterState,int position){
    	boolean canClick = false;
    	if(!presenterState){
    		if(mActivity.m_commTask.g_is_edition == 4 && !m_client_record.get(position).isOnLine){
				return false;
			}
    		if(mActivity.m_commTask.isSupportMirror()){
				canClick = true;
			}else{
				canClick = true;
			}
			return canClick;
    	}else if(mActivity.m_commTask.isCorp()){
    		if(mActivity.checkIfExistHost()){
    			if(mActivity.m_commTask.checkIfIsHost()){
    				return true;
    			}else if(mActivity.m_commTask.getMyUserID() == m_client_record.get(position).device_id){
    				return true;
    			}
    		}else{
    			if(mActivity.m_commTask.getMyUserID() == m_client_record.get(position).device_id){
    				return true;
    			}
    		}
    	}else{
    		if(mActivity.m_commTask.checkIfIsHost()){
				return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Returns the same list the adapter reads, not a copy; changes to it need a data-set change
     * notification to be redrawn.
     */
    public ArrayList<ClientRecord> getRecords(){
    	return m_client_record;
	}
	
}
