// Stands in for the cloud drives behind the drawer's drive labels (Google Drive, OneDrive, Dropbox).
// Those are sign-in services that the app cannot reach here, so each drive is a folder tree on this
// machine: <external storage>/CloudDrive/GoogleDrive, .../OneDrive and .../Dropbox. list(type, folder)
// gives one level of it; an entry's id is its path in the drive.
package clouddrive;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CloudDrive {
    /** The drive types of DriveFolderAdapter: GOOGLE_DRIVE 0, ONEDRIVE 1, DROPBOX 2. */
    private static final String[] NAMES = {"GoogleDrive", "OneDrive", "Dropbox"};

    public static final class Entry {
        public final String name;
        public final String id;
        public final boolean isFolder;

        Entry(String name, String id, boolean isFolder) {
            this.name = name;
            this.id = id;
            this.isFolder = isFolder;
        }
    }

    private CloudDrive() {
    }

    public static File getDrive(int type) {
        return new File(new File(Environment.getExternalStorageDirectory(), "CloudDrive"), NAMES[type]);
    }

    /** The folders and files in folder ("" is the top of the drive), by name. */
    public static List<Entry> list(int type, String folder) {
        List<Entry> entries = new ArrayList<>();
        File[] files = new File(getDrive(type), folder).listFiles();
        if (files == null) {
            return entries;
        }
        Arrays.sort(files);
        for (File f : files) {
            entries.add(new Entry(f.getName(), folder.isEmpty() ? f.getName() : folder + "/" + f.getName(),
                    f.isDirectory()));
        }
        return entries;
    }
}
