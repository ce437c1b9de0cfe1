/*
 * Shows one row per group file path. Each row reads the whole file, asks FileExplorerActivity to
 * extract the group name from the text, and displays that name cut to a short length. A path whose
 * file no longer exists yields a row with the layout's default text.
 */
package com.obnebex.novovueapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.util.XmlParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class GroupAdapter extends BaseAdapter {

    private final String LOG_TAG = "GroupAdapter";

    private final FileExplorerActivity mActivity;
    private final ArrayList<String> mList;
    private final LayoutInflater mInflater;
    private XmlParser m_xml_parser;

    public GroupAdapter(Context c, ArrayList<String> fileList) {
        // The context must be a FileExplorerActivity because getGroupName is called on it. Any
        // other context makes this cast throw.
        mActivity = (FileExplorerActivity) c;
        mList = fileList;
        mInflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int arg0) {
        return mList.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View arg1, ViewGroup arg2) {
        View cv = mInflater.inflate(R.layout.group_cell, null);
        TextView text_name = (TextView)cv.findViewById(R.id.text_group_name);

        File groupFile = new File(mList.get(position));
        // The file is read again each time the row is drawn, so the label follows edits to the
        // file.
        if( groupFile.exists() ) {
            // readFile returns null on any read error, and that null is passed on to getGroupName
            // unchanged.
            String fileContents = readFile(mList.get(position));
            String groupName = mActivity.getGroupName(fileContents);
            text_name.setText(shortenSettingGroupName(groupName));
        }

        return cv;
    }

    public String shortenSettingGroupName(String text) {
        // Names of 20 or more characters keep their first 19 plus "...". For example, a
        // 25-character name becomes 22 characters, while a 19-character name is left as it is.
        // Null comes back as null.
        if (text != null && text.length() >= 20) {
            text = text.substring(0, 19) + "...";
        }
        return text;
    }


    /**
     * Joins every line with a trailing "\n", so a non-empty result always ends in a newline. An
     * empty file gives "". Any exception, including a missing file, returns null.
     */
    public String readFile(String file) {
        try {
            File MyFile=new File(file);

            FileInputStream fIn=new FileInputStream(MyFile);
            BufferedReader myReader= new BufferedReader(new InputStreamReader(fIn));
            String aDataRow = "";
            String aBuffer = "";
            while ((aDataRow = myReader.readLine()) != null) {
                aBuffer += aDataRow + "\n";
            }

            myReader.close();
            return aBuffer;
        } catch (Exception e) {
            return null;
        }
    }
}
