/*
 * Holds the name, path, size and creation time used for one sortable entry.
 */
package com.obnebex.novovueapp.util;

public class SortObj {
    public String name;
    public String path;
    public long size;
    public long create_date;
}
