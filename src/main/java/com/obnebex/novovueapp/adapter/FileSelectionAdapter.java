package com.obnebex.novovueapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obnebex.novovueapp.R;

import java.io.File;
import java.util.ArrayList;

/**
 * What DocumentAdapter (grid) and ListviewAdapter (list) of FragmentDocuments share: the list of
 * paths, and the selection of files to share, where a file that would take the selected files
 * past 30 MB together is refused.
 */
public abstract class FileSelectionAdapter extends BaseAdapter {
    public static final long MAX_SELECTED_SIZE = 30L * 1024 * 1024;

    protected final Context mContext;
    protected final LayoutInflater mInflater;
    protected final ArrayList<String> mList;
    /** Selected positions, in the order they were chosen. */
    private final ArrayList<Integer> mSelected = new ArrayList<>();

    protected FileSelectionAdapter(Context context, ArrayList<String> list) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = list;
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

    /**
     * Toggles the file at position. Returns false, leaving the selection as it was, when selecting
     * it would make the selected files larger than 30 MB.
     */
    public boolean setSelected(int position) {
        if (!mSelected.remove(Integer.valueOf(position))) {
            long total = new File(mList.get(position)).length();
            for (int selected : mSelected) {
                total += new File(mList.get(selected)).length();
            }
            if (total > MAX_SELECTED_SIZE) {
                return false;
            }
            mSelected.add(position);
        }
        notifyDataSetChanged();
        return true;
    }

    public boolean isSelected(int position) {
        return mSelected.contains(position);
    }

    public int getSelectedFileCount() {
        return mSelected.size();
    }

    public ArrayList<File> getSelectedFiles() {
        ArrayList<File> files = new ArrayList<>();
        for (int selected : mSelected) {
            files.add(new File(mList.get(selected)));
        }
        return files;
    }

    public void clearSelect() {
        mSelected.clear();
    }

    /**
     * A picture shows itself, decoded down to about size pixels; any other file shows the icon of
     * its type.
     */
    protected void setIcon(ImageView image, String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= size
                    && options.outHeight / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
                return;
            }
        }
        String name = path.toLowerCase();
        if (name.endsWith(".pdf")) {
            image.setImageResource(R.drawable.document_pdf);
        } else if (name.endsWith(".doc") || name.endsWith(".docx")) {
            image.setImageResource(R.drawable.document_word);
        } else if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
            image.setImageResource(R.drawable.document_excel);
        } else if (name.endsWith(".ppt") || name.endsWith(".pptx")) {
            image.setImageResource(R.drawable.document_ppt);
        } else if (name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".mkv")
                || name.endsWith(".webm") || name.endsWith(".avi") || name.endsWith(".mov")) {
            image.setImageResource(R.drawable.document_video);
        } else {
            image.setImageResource(R.drawable.document_text);
        }
    }
}
