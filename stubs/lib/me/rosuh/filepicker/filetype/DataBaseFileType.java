// Stands in for me.rosuh.filepicker.filetype.DataBaseFileType of AndroidFilePicker (not served by
// Maven Central): database files (.db). SQLite files have no MIME type that document providers
// agree on, so every file is offered and the caller checks the one picked.
package me.rosuh.filepicker.filetype;

public class DataBaseFileType implements FileType {

    @Override
    public String mimeType() {
        return "*/*";
    }
}
