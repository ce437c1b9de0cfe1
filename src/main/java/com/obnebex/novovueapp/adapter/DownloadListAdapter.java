/*
 * Fills the download dialog's list from a list of DownloadRecord that FileExplorerActivity owns;
 * the adapter holds that same list object rather than a copy. Each row shows the file name and the
 * sender, and colours the state text by comparing it with localized resource strings. It offers
 * Retry for failed records, strikes through failed or cancelled ones, and shows Open or Done once
 * a record reaches the "open" state. Taps on retry, open and close call back into the activity,
 * and removeItem/removeAll change the shared list in place and refresh the view. The
 * hideOpen/showOpen flag, together with several activity dialog states, decides whether finished
 * rows offer Open.
 */
package com.obnebex.novovueapp.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.util.DownloadRecord;

import java.util.ArrayList;

public class DownloadListAdapter extends BaseAdapter {

    private String LOG_TAG = "DownloadListAdapter";

    private ArrayList<DownloadRecord> m_download_records;

    private final LayoutInflater mInflater;
    private final FileExplorerActivity mActivity;
    /**
     * Set by hideOpen and cleared by showOpen. It is read only when a row is drawn, so callers
     * must refresh the list for a change to show.
     */
    private boolean mIsHideOpen;

    public DownloadListAdapter(Context c, ArrayList<DownloadRecord> records) {
        // The context must be a FileExplorerActivity, or this cast throws ClassCastException.
        mActivity = (FileExplorerActivity) c;
        m_download_records = records;
        mInflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return m_download_records.size();
    }

    @Override
    public Object getItem(int arg0) {
        return m_download_records.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int position, View arg1, ViewGroup arg2) {
        View cv = mInflater.inflate(R.layout.download_cell, null);
        TextView text_file_name = (TextView) cv.findViewById(R.id.text_file_name);
        TextView text_sender_name = (TextView) cv.findViewById(R.id.text_sender_name);
        TextView text_state = (TextView) cv.findViewById(R.id.text_state);
        TextView text_retry = (TextView) cv.findViewById(R.id.text_retry);
        TextView text_done = cv.findViewById(R.id.text_done);
        ImageView img_close = (ImageView) cv.findViewById(R.id.img_close);
        final TextView text_open = cv.findViewById(R.id.text_open);

        final String file_name = m_download_records.get(position).file_name;
        text_file_name.setText(file_name);

        // Sender ID 127 is shown as "Novo". Every other ID is resolved through the activity's
        // CommTask.
        String senderName = (m_download_records.get(position).sender_id == 127) ? "Novo" : mActivity.m_commTask.getNameByID(m_download_records.get(position).sender_id);
        text_sender_name.setText(senderName);

        final String state = m_download_records.get(position).state;
        text_state.setText(state);
        // States are compared with the current locale's resource strings, so a record must store
        // exactly that text for a colour or an action to apply. Unmatched states keep the layout's
        // default colour.
        if( state.equals(mActivity.getResources().getString(R.string.downloading)) ) {
            text_state.setTextColor(mActivity.getResources().getColor(R.color.green6));
        }
        else if( state.equals(mActivity.getResources().getString(R.string.waiting)) ) {
            text_state.setTextColor(mActivity.getResources().getColor(R.color.red4));
        }
        else if( state.equals(mActivity.getResources().getString(R.string.failed)) ||
                 state.equals(mActivity.getResources().getString(R.string.cancelled)) ) {
            text_state.setTextColor(mActivity.getResources().getColor(R.color.black8));
            // Only failed records get a retry button. Cancelled ones share the grey struck-through
            // look but offer no retry.
            if( state.equals(mActivity.getResources().getString(R.string.failed)) ) {
                text_retry.setVisibility(View.VISIBLE);
                text_retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.retryDownload(m_download_records.get(position));
                    }
                });
            }

            text_file_name.setPaintFlags(text_file_name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            text_file_name.setTextColor(mActivity.getResources().getColor(R.color.grey13));
        }
        else if( state.equals(mActivity.getResources().getString(R.string.open)) ) {
            // The "open" state marks a finished download, so the status text is hidden and
            // replaced by an Open or Done label.
            text_state.setVisibility(View.GONE);

            boolean isAirNoteWindowShow = mActivity.getIsAirNoteWindowShow();
            boolean isPlayingVideoStreaming = mActivity.getIsPlayingVideoStreaming();
            boolean isVotingDialogShow = mActivity.getIsVotingDialogShow();
            boolean isRemoteControlDialogShow = mActivity.getIsRemoteControlDialogShow();
            Log.i(LOG_TAG, "isAirNoteWindowShow:" + isAirNoteWindowShow + " isPlayingVideoStreaming:" + isPlayingVideoStreaming);
            // Open is offered only when no AirNote window, video stream, voting dialog or
            // remote-control dialog is active and hideOpen has not been called. If any of these
            // holds, the row shows Done instead.
            if( !isAirNoteWindowShow && !isPlayingVideoStreaming && !isVotingDialogShow && !mIsHideOpen && !isRemoteControlDialogShow ) {
                text_open.setVisibility(View.VISIBLE);
            }
            else {
                text_done.setVisibility(View.VISIBLE);
            }
            text_open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.hideDownloadListDialog();
                    // While the user-list dialog is visible, the path is handed over through
                    // setReceivedFilePath before openReceiveFile. Otherwise the file is opened
                    // directly. Both paths join group_share_folder and the file name.
                    if( mActivity.isUserListDialogVisible() ) {
                        mActivity.setReceivedFilePath(FileExplorerActivity.group_share_folder + file_name);
                        mActivity.openReceiveFile();
                    } else {
                        mActivity.openFile(FileExplorerActivity.group_share_folder + file_name);
                    }
                }
            });
        }

        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal is delegated to the activity by file_id rather than done here by
                // position.
                mActivity.removeDownloadingItem(m_download_records.get(position).file_id);
            }
        });

        return cv;
    }

    public void hideOpen() {
        mIsHideOpen = true;
    }

    public void showOpen() {
        mIsHideOpen = false;
    }

    /**
     * Returns true only when every record's state equals the "open" string, and stops at the first
     * one that differs. An empty list counts as all finished.
     */
    public boolean isAllFileFinish() {
        boolean is_all_finish = true;
        for (DownloadRecord record : m_download_records) {
            Log.i(LOG_TAG, "isAllFileFinish record.sate: "  + record.state);
            if (!record.state.equals(mActivity.getResources().getString(R.string.open))) {
                is_all_finish = false;
                break;
            }
        }

        Log.i(LOG_TAG, "isAllFileFinish return: "  + is_all_finish);
        return is_all_finish;
    }

    public ArrayList<DownloadRecord> getDownloadList() {
        return m_download_records;
    }

    /**
     * Builds a new list of the unfinished records. The records themselves are the same objects,
     * and the adapter's list is left untouched.
     */
    public ArrayList<DownloadRecord> getDownloadListExceptFinish() {
        ArrayList<DownloadRecord> downloadExceptFinish = new ArrayList<DownloadRecord>();

        for (DownloadRecord record : m_download_records) {
            Log.i(LOG_TAG, "getDownloadListExceptFinish record.sate: "  + record.state);
            if (!record.state.equals(mActivity.getResources().getString(R.string.open))) {
                downloadExceptFinish.add(record);
            }
        }

        return downloadExceptFinish;
    }

    /**
     * Only swaps the reference, without calling notifyDataSetChanged, so the caller must refresh
     * the view.
     */
    public void setDownloadList(ArrayList<DownloadRecord> records) {
        m_download_records = records;
    }

    public void removeItem(String file_id) {
        // Walking backwards keeps the indices that are still unvisited valid after a removal.
        // Every record with a matching file_id is removed, duplicates included.
        for (int i=m_download_records.size()-1; i>=0; i--) {
            if (m_download_records.get(i).file_id.equals(file_id)) {
                m_download_records.remove(i);
            }
        }

        notifyDataSetChanged();
    }

    public void removeAll() {
        // Clearing in place also empties the list object the caller passed in, because both refer
        // to the same list.
        m_download_records.clear();

        notifyDataSetChanged();
    }
}
