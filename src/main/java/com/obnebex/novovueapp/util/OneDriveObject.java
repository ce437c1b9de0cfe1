/*
 * Holds one OneDrive entry with title, id, parent id, folder flag, creation Date and a boxed size
 * that may be null.
 */
package com.obnebex.novovueapp.util;

import java.util.Date;

public class OneDriveObject {
    public String title;
    public String id;
    public String parent_id;
    public boolean bFolder;
    public Date createddate;
    public Long size;

}
