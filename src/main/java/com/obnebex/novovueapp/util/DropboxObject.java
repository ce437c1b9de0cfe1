/*
 * Holds one Dropbox file or folder entry with title, path, folder flag, size, creation Date and
 * optionally the SDK's FileMetadata.
 */
package com.obnebex.novovueapp.util;

import com.dropbox.core.v2.files.FileMetadata;

import java.util.Date;

public class DropboxObject {
    public String title;
    public String path;
    public FileMetadata data;
    public boolean bFolder;
    public long size;
    public Date createddate;
}
