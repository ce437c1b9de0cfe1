package com.obnebex.novovueapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnebex.novovueapp.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The grid of FragmentDocuments: one cell per path, a thumbnail or type icon over the file name,
 * with the selected cells marked. Only local files are listed (the cloud list is null and the
 * type CommTask.FILE_TYPE_LOCAL).
 */
public class DocumentAdapter extends FileSelectionAdapter {
    /** Icon side: a quarter of the screen width, less the grid spacing. */
    private final int mIconSize;

    public DocumentAdapter(Context activity, ArrayList<String> list, int screenWidth,
                           ArrayList<?> cloudList, int fileType) {
        super(activity, list);
        mIconSize = screenWidth / 4 - 40;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : mInflater.inflate(R.layout.document_grid_cell, parent, false);
        ImageView icon = (ImageView) v.findViewById(R.id.img_document_icon);
        TextView name = (TextView) v.findViewById(R.id.text_document_name);
        String path = mList.get(position);
        icon.getLayoutParams().width = mIconSize;
        icon.getLayoutParams().height = mIconSize;
        setIcon(icon, path, mIconSize);
        name.setText(new File(path).getName());
        v.setBackgroundColor(mContext.getResources().getColor(
                isSelected(position) ? R.color.document_selected : R.color.document_normal));
        return v;
    }
}
