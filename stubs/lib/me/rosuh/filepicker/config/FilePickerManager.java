// Stands in for me.rosuh.filepicker.config.FilePickerManager of AndroidFilePicker (not served by
// Maven Central); a Kotlin object there, hence INSTANCE. Only the members VotingDialog calls:
// from(Activity) starts a pick, obtainData() returns the paths chosen in the last one (filled in
// by FilePickerActivity before it returns RESULT_OK).
package me.rosuh.filepicker.config;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class FilePickerManager {

    public static final FilePickerManager INSTANCE = new FilePickerManager();

    FilePickerConfig config;
    final ArrayList<String> data = new ArrayList<>();

    private FilePickerManager() {
    }

    public FilePickerConfig from(Activity activity) {
        config = new FilePickerConfig(activity);
        return config;
    }

    public List<String> obtainData() {
        return new ArrayList<>(data);
    }
}
