/*
 * Supplies the square cells of the main menu grid, one cell per label string in the list. The
 * constructor sizes every cell from the given width and the screen orientation, and it sets the
 * grid's row spacing. getView then matches each label against string resources to choose the
 * cell's icon, its enabled or activated state and its click action. Cells read live state from the
 * hosting activity and its communication task (connection, host and presenter records, download
 * progress) and from static AirNote and voting fields. A cell therefore shows that state only as
 * of its last getView call. Every click ends by asking the activity for a delayed sync.
 */
package com.obnebex.novovueapp.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.LoginActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.dialog.AirNoteDialog;
import com.obnebex.novovueapp.dialog.NovoDialog;
import com.obnebex.novovueapp.dialog.VotingDialog;
import com.obnebex.novovueapp.network.ClientRecord;
import com.obnebex.novovueapp.network.CommTask;

import java.util.ArrayList;

public class MainAdapter extends BaseAdapter {
    String LOG_TAG = "MainAdapter";
    private final LayoutInflater mInflater;
    /**
     * Labels in display order, assigned by reference, so getCount and getView read the caller's
     * list directly.
     */
    private final ArrayList<String> mData;

    /**
     * The constructor's context after the cast; it is used for resources, state queries and every
     * click action.
     */
    FileExplorerActivity mActivity;

    /**
     * Side length in pixels of each square cell, fixed at construction; getView derives the icon
     * size from it.
     */
    private int cellWidth;

    private final GridView mGridView;

    /**
     * The context must be a FileExplorerActivity, or the cast below throws ClassCastException.
     */
    public MainAdapter(Context context, ArrayList<String> listData , int width , GridView mGridViewObject){

        this.mData = listData;
        this.mActivity = (FileExplorerActivity)context;
        this.mInflater = LayoutInflater.from(context);
        this.mGridView = mGridViewObject;

        int orientation = context.getResources().getConfiguration().orientation;
        Log.i(LOG_TAG, "MainAdapter orientation:" + orientation);
        // In portrait, a width of 1000 gives a tablet cell of 300 and a phone cell of 350.
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            if(FileExplorerActivity.isTablet(mActivity)){
                cellWidth = (int)(width*0.3);
            }else {
                cellWidth = (int) (width * 0.35);
            }
        }else{
            // Landscape ignores the device type: a width of 1000 gives 1000/5.5 = 181.8, truncated
            // to 181.
            cellWidth = (int)((double)width/5.5);
        }

        // Row spacing is a fifth of the cell, for example 36 for a 181 cell.
        mGridView.setVerticalSpacing(cellWidth/5);
    }

    public int getCount() {

        return mData.size();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    /**
     * Positions double as ids, so an id follows a slot in the list, not a label.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // Inflates a fresh main_cell view on every call instead of reusing convertView, so no
        // icon, badge or enabled state carries over from another label.
        View v = mInflater.inflate(R.layout.main_cell, null);
        ImageView imgicon = (ImageView) v.findViewById(R.id.img_main);
        TextView tv = (TextView) v.findViewById(R.id.text_main);
        ImageView imgIconDownloading = (ImageView) v.findViewById(R.id.img_main_downloading);

        AbsListView.LayoutParams gridviewParams = new AbsListView.LayoutParams(cellWidth , cellWidth);
        v.setLayoutParams(gridviewParams);

        // The icon is a third of the cell, for example 60 pixels for a 181 cell.
        imgicon.getLayoutParams().width = cellWidth/3;
        imgicon.getLayoutParams().height = cellWidth/3;


        final String value = mData.get(position);

        tv.setText(value);

        // Labels are compared with localized resource strings, so the list must hold those exact
        // texts. A label that matches none keeps the layout's default icon, and tapping it only
        // triggers the sync.
        if(value.equals(mActivity.getResources().getString(R.string.my_files))){
            imgicon.setImageResource(R.drawable.mainpage_files_state);
        }else if(value.equals(mActivity.getResources().getString(R.string.user))){
            imgicon.setImageResource(R.drawable.mainpage_users_state);
        }else if(value.equals(mActivity.getResources().getString(R.string.group_share))){
            imgicon.setImageResource(R.drawable.mainpage_groupshare_state);

            // The downloading badge shows only while the activity's download list has entries. It
            // animates while a download runs, shows a finished icon otherwise, and opens the
            // download list dialog when tapped.
            if(!mActivity.isDownloadingListEmpty()){
                Log.i(LOG_TAG , "isDownloadingListEmpty false");
                imgIconDownloading.setVisibility(View.VISIBLE);

                if(mActivity.isDownloading()){
                    Log.i(LOG_TAG , "isDownloadingListEmpty false isDownloading true");
                    imgIconDownloading.setImageResource(R.anim.main_downloading_anim);
                    AnimationDrawable frameAnimation = (AnimationDrawable) imgIconDownloading.getDrawable();
                    frameAnimation.start();
                }else{
                    Log.i(LOG_TAG , "isDownloadingListEmpty false isDownloading false");
                    imgIconDownloading.setImageResource(R.drawable.main_downloading_finish);
                }

                imgIconDownloading.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.showDownloadListDialog();
                    }
                });

            }else{
                Log.i(LOG_TAG , "isDownloadingListEmpty true");
                imgIconDownloading.setVisibility(View.GONE);
            }

        }else if(value.equals(mActivity.getResources().getString(R.string.airnote))){

            // With no own client record, the AirNote cell keeps the inflated default icon and
            // enabled state.
            ClientRecord myselfRecord = mActivity.m_commTask.getMyselfRecord();
            if(myselfRecord != null) {

                // Cleared first, so the cell is activated only when the version check below sets
                // it.
                v.setActivated(false);

                // AirNote states: 20/21 waiting, 22 stopped
                if (AirNoteDialog.version == 1.0) {
                    // A presenter sees the on icon unless the state is 22. It can tap while a
                    // presenter exists and AirNote is waiting, or while its device_id equals
                    // AirNoteDialog.airnoteUserId.
                    if (CommTask.isPresenterState(myselfRecord.device_state)) {
                        imgicon.setImageResource((AirNoteDialog.airnoteState == 22)?
                                R.drawable.mainpage_airnote_state_off : R.drawable.mainpage_airnote_state_on);

                        v.setEnabled((mActivity.m_commTask.presenterExist() && (AirNoteDialog.airnoteState == 20 || AirNoteDialog.airnoteState == 21 || myselfRecord.device_id == AirNoteDialog.airnoteUserId))?
                                true : false);
                    } else {
                        // Non-presenters see the on icon only in state 21. They can tap only with
                        // a presenter present, state 21 and LoginActivity.bTablet set.
                        imgicon.setImageResource((AirNoteDialog.airnoteState != 21)? R.drawable.mainpage_airnote_state_off : R.drawable.mainpage_airnote_state_on);

                        v.setEnabled((mActivity.m_commTask.presenterExist() && AirNoteDialog.airnoteState == 21 && LoginActivity.bTablet)?
                                true : false);
                    }
                }else{
                    // For other versions, a host or presenter can tap whenever a presenter exists,
                    // and the icon is off only in state 22.
                    if(CommTask.isHostState(myselfRecord.device_state) || CommTask.isPresenterState(myselfRecord.device_state)) {
                        imgicon.setImageResource((AirNoteDialog.airnoteState == 22)? R.drawable.mainpage_airnote_state_off : R.drawable.mainpage_airnote_state_on);
                        v.setEnabled(mActivity.m_commTask.presenterExist());
                    } else {

                        imgicon.setImageResource((AirNoteDialog.airnoteState != 21)? R.drawable.mainpage_airnote_state_off : R.drawable.mainpage_airnote_state_on);

                        // Because && binds tighter than ||, this reads: a presenter exists and the
                        // state is 21, and either the version is at least 2.0 with feature-list
                        // support, or the tablet flag is set. For example, a phone at version 2.0
                        // with feature-list support in state 21 is enabled.
                        v.setEnabled(((mActivity.m_commTask.presenterExist() && AirNoteDialog.airnoteState == 21) && (AirNoteDialog.version >= 2.0 && mActivity.m_commTask.isSupportFeatureList() || LoginActivity.bTablet)));
                    }
                }

                // When the communication task reports a higher AirNote version than
                // getAvailVersion allows, the cell is forced enabled and activated. This overrides
                // everything above, so a tap can still reach the upgrade notice.
                if(mActivity.m_commTask.getAirNoteVersion() > AirNoteDialog.getAvailVersion()){
                    v.setEnabled(true);
                    v.setActivated(true);
                }
            }

        }else if(value.equals(mActivity.getResources().getString(R.string.voting))){
            imgicon.setImageResource(R.drawable.mainpage_voting_state);
        }else if(value.equals(mActivity.getResources().getString(R.string.youtube))){
            imgicon.setImageResource(R.drawable.mainpage_youtube_state);
        }

        // The handler re-checks the captured label on each tap instead of storing a chosen action.
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(value.equals(mActivity.getResources().getString(R.string.my_files))){
                    mActivity.clickMyFiles();
                }else if(value.equals(mActivity.getResources().getString(R.string.user))){
                    mActivity.showUserListDialog();
                }else if(value.equals(mActivity.getResources().getString(R.string.group_share))) {
                    mActivity.clickGroupShare();
                }else if(value.equals(mActivity.getResources().getString(R.string.airnote))) {

                    ClientRecord myselfRecord = mActivity.m_commTask.getMyselfRecord();

                    if(mActivity.m_commTask.getAirNoteVersion() > AirNoteDialog.getAvailVersion()){
                        // Clearing the record after the upgrade notice skips every AirNote command
                        // below for this tap.
                        myselfRecord = null;

                        final NovoDialog novoDialog = new NovoDialog(v.getContext());
                        novoDialog.setDialog("", v.getResources().getString(R.string.upgrade_to_support_this_feature), v.getResources().getString(R.string.ok) , "");

                        novoDialog.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                novoDialog.dismiss();
                            }
                        });

                        novoDialog.show();
                    }

                    if(myselfRecord != null){

                        // A host at version 2.0 or above gets a menu dialog; every other role
                        // sends a command straight away.
                        if(CommTask.isHostState(myselfRecord.device_state) && AirNoteDialog.version >= 2.0){

                            final Dialog airnotedialog = new Dialog(mActivity, R.style.share_note_style);
                            airnotedialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            airnotedialog.setContentView(R.layout.dialog_airnote_menu);

                            airnotedialog.show();

                            // The switch text names the action a tap would take: turn on when the
                            // state is 22, turn off otherwise.
                            String switchText = mActivity.getResources().getString((AirNoteDialog.airnoteState == 22)? R.string.Turn_on_AirNote : R.string.Turn_off_AirNote);

                            TextView text_airnote_switch = (TextView)airnotedialog.findViewById(R.id.text_airnote_switch);
                            text_airnote_switch.setText(switchText);

                            airnotedialog.findViewById(R.id.text_airnote_switch).setVisibility((CommTask.isHostState(myselfRecord.device_state) || CommTask.isPresenterState(myselfRecord.device_state))? View.VISIBLE : View.GONE);
                            // The launch entry is hidden for presenters.
                            airnotedialog.findViewById(R.id.text_airnote_launch).setVisibility((CommTask.isPresenterState(myselfRecord.device_state))? View.GONE : View.VISIBLE);

                            // This branch already requires version 2.0 or more, so this condition
                            // holds only at exactly 2.0 on a non-tablet, where launch is hidden
                            // too.
                            if(AirNoteDialog.version <= 2.0 && !LoginActivity.bTablet) {
                                airnotedialog.findViewById(R.id.text_airnote_launch).setVisibility(View.GONE);
                            }

                            // the divider is only needed when both entries are shown
                            if (airnotedialog.findViewById(R.id.text_airnote_switch).getVisibility() != View.VISIBLE || airnotedialog.findViewById(R.id.text_airnote_launch).getVisibility() != View.VISIBLE) {
                                airnotedialog.findViewById(R.id.view_middle_line_0).setVisibility(View.GONE);
                            }

                            airnotedialog.findViewById(R.id.text_airnote_switch).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    airnotedialog.dismiss();
                                    // 97: device command; 6 turns AirNote on, 7 turns it off
                                    mActivity.m_commTask.sendCmdToConnectionMgr(97, mActivity.m_commTask.getMyUserID(), (AirNoteDialog.airnoteState == 22)? 6 : 7);
                                }
                            });

                            airnotedialog.findViewById(R.id.text_airnote_launch).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    airnotedialog.dismiss();
                                    mActivity.m_commTask.sendCmdToConnectionMgr(97, mActivity.m_commTask.getMyUserID(), 13);
                                }
                            });

                            airnotedialog.findViewById(R.id.text_cancel).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    airnotedialog.dismiss();
                                }
                            });


                        }else{

                            // A presenter toggles directly, with the same on/off choice as the
                            // menu switch; any other role sends 0 with its own user id.
                            if (CommTask.isPresenterState(myselfRecord.device_state)) {
                                mActivity.m_commTask.sendCmdToConnectionMgr(97, mActivity.m_commTask.getMyUserID(), (AirNoteDialog.airnoteState == 22)? 6 : 7);
                            } else {

                                mActivity.m_commTask.sendCmdToConnectionMgr(97, mActivity.m_commTask.getMyUserID(), 0);
                            }
                        }
                    }

                }else if(value.equals(mActivity.getResources().getString(R.string.voting))){

                    final ClientRecord hostRecord = mActivity.m_commTask.getHostRecord();

                    // When not connected, the voting dialog opens without any host checks.
                    if(!mActivity.m_commTask.isConnected){ //not connected
                        mActivity.showVotingDialog();
                    }else {

                        // Connected with no host record: the information dialog leads on to the
                        // user list only through its yes button.
                        if (hostRecord == null) { //no host...
                            final NovoDialog novoDialog = new NovoDialog(v.getContext());
                            novoDialog.setDialog(v.getResources().getString(R.string.information), v.getResources().getString(R.string.Only_the_moderator_can_start_voting), v.getResources().getString(R.string.Yes_proceed), v.getResources().getString(R.string.cancel));

                            novoDialog.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    novoDialog.dismiss();
                                    if (v.getId() == R.id.dialog_yes) {
                                        mActivity.showUserListDialog();
                                    }
                                }
                            });

                            novoDialog.show();
                        } else if (hostRecord.device_id != mActivity.m_commTask.getMyUserID() && VotingDialog.questionData == null) { //client, no voting started!
                            final NovoDialog novoDialog = new NovoDialog(v.getContext());
                            novoDialog.setDialog(v.getResources().getString(R.string.warning), v.getResources().getString(R.string.voting_is_not_started_yet), v.getResources().getString(R.string.ok), "");

                            novoDialog.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    novoDialog.dismiss();
                                }
                            });

                            novoDialog.show();
                        } else { //open the voting list
                            // Reached by the host, or by a client once VotingDialog.questionData
                            // is set.
                            mActivity.showVotingDialog();
                        }
                    }

                }else if(value.equals(mActivity.getResources().getString(R.string.youtube))) {
                    // The reminder appears only if not yet acknowledged, but the page opens in the
                    // same tap either way.
                    if(!mActivity.getYouTubeRemind()){
                        mActivity.showYouTubeRemindDialog();
                    }

                    mActivity.openYouTubeWebPage();

                }

                // Runs after every branch, including unmatched labels and the upgrade notice.
                mActivity.delayToSyncRVA(300);
            }
        });

        return v;
    }
}
