/*
 * SQLite helper for connection_table, which stores one row per device ip with a device name and an
 * integer connection time. Because device_ip is the primary key, a second insert for an ip that is
 * already stored fails, so a caller can use queryIp to choose between update and insert. select
 * hands back an open cursor over all rows that the caller must close. A schema version change
 * drops the table, so stored connections do not survive an upgrade.
 */
package com.obnebex.novovueapp.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConnectionDB extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "connection_db";

    // Table name
    private static final String TABLE_NAME = "connection_table";

    // Table column names

    public static final String FIELD_DEVICE_IP  = "device_ip";
    public static final String FIELD_DEVICE_NAME     = "device_name";
    public static final String FIELD_CONNECTION_TIME      = "connection_time";

    public ConnectionDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_LOGIN_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + FIELD_DEVICE_IP + " text primary key, " + FIELD_DEVICE_NAME + " text, "
                + FIELD_CONNECTION_TIME + " INTEGER)";
        db.execSQL(CREATE_LOGIN_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Deletes every stored row before the table is recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public Cursor select(){
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns all rows in no set order; the caller owns the cursor.
        return db.query(TABLE_NAME, null, null, null, null, null, null);
    }
    public long insert(String ip, String name, long time) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FIELD_DEVICE_IP, ip);
        values.put(FIELD_DEVICE_NAME, name);
        values.put(FIELD_CONNECTION_TIME, time);
        // Returns the new row id, or -1 when the insert fails, e.g. for an ip already present.
        return db.insert(TABLE_NAME, null, values);
    }
    public void delete(String ip) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selection = FIELD_DEVICE_IP + " = ?";
        String[] selectionArgs = { ip };
        db.delete(TABLE_NAME, selection, selectionArgs);
    }

    public int queryIp(String ip){
        SQLiteDatabase db = this.getWritableDatabase();
        String selection = FIELD_DEVICE_IP + " = ?";
        String[] selectionArgs = { ip };
        String[] projection = null;
        // The primary key limits the count to 0 or 1; finally closes the cursor even if getCount
        // throws.
        Cursor cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
    public void update(String ip, String name, long time) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selection = FIELD_DEVICE_IP + " = ?";
        String[] selectionArgs = { ip };
        ContentValues values = new ContentValues();
        values.put(FIELD_DEVICE_IP, ip);
        values.put(FIELD_DEVICE_NAME, name);
        values.put(FIELD_CONNECTION_TIME, time);

        // Matches by ip only; when no row has that ip nothing is changed and no row is added.
        db.update(TABLE_NAME, values, selection, selectionArgs);
    }



}
