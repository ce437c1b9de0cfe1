/*
 * Carries one url_table row from UrlDB.queryAll: its url, user and _id.
 */
package com.obnebex.novovueapp.util;

public class UrlRecord {
    public String url;
    public String user;
    public int id;

    public UrlRecord(){

    }
}
