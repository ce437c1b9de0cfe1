/*
 * Pairs an arbitrary data object with a userID; the constructor sets neither.
 */
package com.obnebex.novovueapp.network;

public class UploadData {
    public Object data;
    public int userID;
    public UploadData(){

    }

}
