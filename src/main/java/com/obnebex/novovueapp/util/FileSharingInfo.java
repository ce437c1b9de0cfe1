/*
 * Pairs a file id with a display name.
 */
package com.obnebex.novovueapp.util;

public class FileSharingInfo {
    public String file_id;
    public String name;
}
