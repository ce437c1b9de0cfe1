// Stands in for the file list screen of AndroidFilePicker (me.rosuh.filepicker.FilePickerActivity,
// not served by Maven Central). It opens the system's document picker (ACTION_GET_CONTENT) for
// the MIME types of the registered file types, turns each chosen Uri into a file path, stores the
// paths in FilePickerManager and finishes with RESULT_OK and a non-null Intent, so the caller's
// onActivityResult gets its own request code. Declared in AndroidManifest.xml.
// A Uri whose file the app cannot reach by path (a cloud document, say) is copied to
// cacheDir/filepicker/ under its display name, and that copy's path is handed back.
package me.rosuh.filepicker.config;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FilePickerActivity extends Activity {

    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;  // recreated while the system picker is open: its result still comes here
        }
        FilePickerConfig config = FilePickerManager.INSTANCE.config;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(config.mimeTypes.size() == 1 ? config.mimeTypes.get(0) : "*/*");
        if (config.mimeTypes.size() > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, config.mimeTypes.toArray(new String[0]));
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !config.singleChoice && config.maxSelectable > 1);
        try {
            startActivityForResult(intent, REQUEST_PICK);
        } catch (android.content.ActivityNotFoundException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<String> paths = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            FilePickerConfig config = FilePickerManager.INSTANCE.config;
            int max = config.singleChoice ? 1 : config.maxSelectable;
            for (Uri uri : uris) {
                String path = toPath(uri);
                if (path != null && paths.size() < max) {
                    paths.add(path);
                }
            }
        }
        FilePickerManager.INSTANCE.data.clear();
        FilePickerManager.INSTANCE.data.addAll(paths);
        setResult(paths.isEmpty() ? RESULT_CANCELED : RESULT_OK, new Intent());
        finish();
    }

    private String toPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(this, uri)) {
            String id = DocumentsContract.getDocumentId(uri);
            if (id.startsWith("raw:")) {
                return id.substring(4);
            }
            if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && id.startsWith("primary:")) {
                File file = new File(Environment.getExternalStorageDirectory(), id.substring(8));
                if (file.canRead()) {
                    return file.getAbsolutePath();
                }
            }
        }
        String name = "picked";
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex("_data");
                String data = column >= 0 ? cursor.getString(column) : null;
                if (data != null && new File(data).canRead()) {
                    return data;
                }
                column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0 && cursor.getString(column) != null) {
                    name = new File(cursor.getString(column)).getName();
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        File dir = new File(getCacheDir(), "filepicker");
        dir.mkdirs();
        File copy = new File(dir, name);
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
