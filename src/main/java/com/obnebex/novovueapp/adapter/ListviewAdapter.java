package com.obnebex.novovueapp.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnebex.novovueapp.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The list of FragmentDocuments: one row per path, icon, file name, then size and date, with the
 * selected rows marked. Only local files are listed (the cloud list is null and the type
 * CommTask.FILE_TYPE_LOCAL).
 */
public class ListviewAdapter extends FileSelectionAdapter {

    public ListviewAdapter(Context activity, ArrayList<String> list, ArrayList<?> cloudList, int fileType) {
        super(activity, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : mInflater.inflate(R.layout.document_list_row, parent, false);
        ImageView icon = (ImageView) v.findViewById(R.id.img_document_icon);
        TextView name = (TextView) v.findViewById(R.id.text_document_name);
        TextView info = (TextView) v.findViewById(R.id.text_document_info);
        File file = new File(mList.get(position));
        setIcon(icon, file.getPath(), icon.getLayoutParams().width);
        name.setText(file.getName());
        info.setText(Formatter.formatShortFileSize(mContext, file.length()) + "  "
                + DateFormat.getDateFormat(mContext).format(file.lastModified()));
        v.setBackgroundColor(mContext.getResources().getColor(
                isSelected(position) ? R.color.document_selected : R.color.document_normal));
        return v;
    }
}
