// Stands in for me.rosuh.filepicker.config.FilePickerConfig of AndroidFilePicker (not served by
// Maven Central). Only the builder calls VotingDialog makes. forResult(requestCode) starts
// FilePickerActivity for a result, so the calling activity's onActivityResult receives
// requestCode with RESULT_OK and a non-null Intent once a file is chosen;
// FilePickerManager.INSTANCE.obtainData() then returns the chosen paths.
package me.rosuh.filepicker.config;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import me.rosuh.filepicker.filetype.FileType;

public class FilePickerConfig {

    private final Activity activity;
    int maxSelectable = Integer.MAX_VALUE;
    boolean singleChoice = false;
    final List<String> mimeTypes = new ArrayList<>();

    FilePickerConfig(Activity activity) {
        this.activity = activity;
    }

    public FilePickerConfig maxSelectable(int max) {
        maxSelectable = max;
        return this;
    }

    public FilePickerConfig enableSingleChoice() {
        singleChoice = true;
        return this;
    }

    /** autoFilter is taken for the real signature: the system picker always filters by MIME type. */
    public FilePickerConfig registerFileType(List<FileType> types, boolean autoFilter) {
        for (FileType type : types) {
            mimeTypes.add(type.mimeType());
        }
        return this;
    }

    public void forResult(int requestCode) {
        FilePickerManager.INSTANCE.data.clear();
        activity.startActivityForResult(new Intent(activity, FilePickerActivity.class), requestCode);
    }
}
