/*
 * Holds one file or folder entry with title, id, MIME type, folder flag, creation DateTime and
 * size.
 */
package com.obnebex.novovueapp.util;

import com.google.api.client.util.DateTime;

public class DriveObject{
    public String title;
    public String id;
    public String mimeType;
    public boolean bFolder;
    public DateTime createddate;
    public long size;
}
