/*
 * Lists the folders of one cloud drive, Google Drive, OneDrive or Dropbox, chosen by the type
 * given at construction. The constructor shallow-copies the incoming list into the field for that
 * type and leaves the other two null. getCount, getItem and getView each branch on the same type.
 * Rows titled ".." get the parent-folder icon, and the row whose title equals the selected folder
 * name is highlighted grey.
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
import com.obnebex.novovueapp.util.DriveObject;
import com.obnebex.novovueapp.util.DropboxObject;
import com.obnebex.novovueapp.util.OneDriveObject;

import java.util.ArrayList;

public class DriveFolderAdapter extends BaseAdapter {

    /**
     * These three values select the provider and must match what callers pass as type. They are
     * mutable statics, not constants.
     */
    public static int GOOGLE_DRIVE = 0;
    public static int ONEDRIVE = 1;
    public static int DROPBOX = 2;

    private final LayoutInflater mInflater;

    private final FileExplorerActivity mActivity;
    private ArrayList<DriveObject> mDriveList;
    private ArrayList<OneDriveObject> mOneDriveList;
    private ArrayList<DropboxObject> mDropboxList;
    private final String mSelectedFolderName;
    private final int mType;

    public DriveFolderAdapter(FileExplorerActivity activity, ArrayList<?> list, String selectedFolderName, int type) {
        this.mActivity = activity;
        this.mType = type;

        // The unchecked cast trusts the caller to pass elements of the matching type. clone()
        // makes a shallow copy, so later changes to the caller's list do not show here, but the
        // element objects are shared.
        if( mType == GOOGLE_DRIVE )
            this.mDriveList = (ArrayList<DriveObject>)list.clone();
        else if( mType == DROPBOX )
            this.mDropboxList = (ArrayList<DropboxObject>)list.clone();
        else if( mType == ONEDRIVE )
            this.mOneDriveList = (ArrayList<OneDriveObject>)list.clone();

        mInflater = LayoutInflater.from(mActivity);
        this.mSelectedFolderName = selectedFolderName;
    }

    @Override
    public int getCount() {
        // A type outside 0 to 2 leaves every list null, and this returns 0 so no rows are ever
        // requested.
        if( mType == GOOGLE_DRIVE )
            return mDriveList.size();
        else if( mType == DROPBOX )
            return mDropboxList.size();
        else if( mType == ONEDRIVE )
            return mOneDriveList.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int arg0) {
        if( mType == GOOGLE_DRIVE )
            return mDriveList.get(arg0);
        else if( mType == DROPBOX )
            return mDropboxList.get(arg0);
        else if( mType == ONEDRIVE )
            return mOneDriveList.get(arg0);
        else
            return null;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int position, View arg1, ViewGroup arg2) {
        View cv = mInflater.inflate(R.layout.folder_list_cell, null);

        ImageView folderIcon = cv.findViewById(R.id.img_folder);
        TextView folderName = cv.findViewById(R.id.text_folder);
        TextView fileCount = cv.findViewById(R.id.text_file_count);
        fileCount.setVisibility(View.GONE);

        // The title stays "" when the type matches none of the three providers.
        String title = "";
        if( mType == GOOGLE_DRIVE )
            title = mDriveList.get(position).title;
        else if( mType == DROPBOX )
            title = mDropboxList.get(position).title;
        else if( mType == ONEDRIVE )
            title = mOneDriveList.get(position).title;

        // ".." is the link to the parent folder. Because this is an else-if chain, it is never
        // highlighted, even if the selected name is also "..".
        if( title.equals("..") ) {
            folderIcon.setImageResource(R.drawable.parent_folder);
        }
        else if( title.equals(mSelectedFolderName) ) {
            cv.setBackgroundColor(mActivity.getResources().getColor(R.color.grey));
        }
        folderName.setText(title);

        return cv;
    }
}
