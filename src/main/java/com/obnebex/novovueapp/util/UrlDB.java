/*
 * SQLite helper for url_table, which logs received URLs with a user string and a time under an
 * autoincrement _id. insert writes the time itself as local text in yyyy-MM-dd HH:mm:ss form, so
 * the CURRENT_TIMESTAMP default only applies to rows inserted without a time. queryAll reads every
 * row newest first into UrlRecord objects and closes its cursor, whereas select returns an open
 * cursor the caller must close. delete removes one row by id, and deleteAll empties the table. A
 * schema version change also drops all rows.
 */
package com.obnebex.novovueapp.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class UrlDB extends SQLiteOpenHelper {
    private final static String LOG_TAG = "UrlDB";
    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "url_db";

    // Table name
    private static final String TABLE_NAME = "url_table";

    // Table column names

    public static final String FIELD_URL  = "url";
    public static final String FIELD_TIME     = "received_time";
    public static final String FIELD_id = "_id";
    public static final String FIELD_USER = "user";

    public UrlDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_LOGIN_TABLE = "CREATE TABLE " + TABLE_NAME + " ("

                + FIELD_id +" INTEGER primary key autoincrement,  "
                + FIELD_URL+ " text, "
                + FIELD_USER + " text, "
                + FIELD_TIME + "  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";

        db.execSQL(CREATE_LOGIN_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public Cursor select(){
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(TABLE_NAME, null, null, null, null, null, null);
    }
    public long insert(String url, String user) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(FIELD_URL, url);
        values.put(FIELD_USER, user);
        // Stores the device's local clock time, overriding the column default.
        values.put(FIELD_TIME, getDateTime());

        return db.insert(TABLE_NAME, null, values);
    }

    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }
    public ArrayList<UrlRecord> queryAll(){
        ArrayList<UrlRecord> arrayList;
        SQLiteDatabase db = this.getWritableDatabase();
        String[] projection = null;
        Cursor cursor = db.query(
                TABLE_NAME,  // The table to query
                projection,            // The columns to return
                null,                  // The columns for the WHERE clause
                null,                  // The values for the WHERE clause
                null,                  // don't group the rows
                null,                  // don't filter by row groups
                FIELD_TIME +" DESC"               // The sort order
        );
        arrayList = new ArrayList<UrlRecord>();
        // An empty table skips the loop and returns an empty list.
        if (cursor.moveToFirst()) {
            // Keep getting all rows until the end
            while (cursor.isAfterLast() == false) {
                UrlRecord one;
                // And add the row to the ArrayList
                one = new UrlRecord();
                int  id = cursor.getInt(cursor.getColumnIndex(FIELD_id));
                String url = cursor.getString(cursor.getColumnIndex(FIELD_URL));
                String ip = cursor.getString(cursor.getColumnIndex(FIELD_USER));
                // The time is read only for the log line; UrlRecord has no field for it.
                String time= cursor.getString(cursor.getColumnIndex(FIELD_TIME));
                one.user = ip;
                one.url = url;
                one.id = id;
                arrayList.add (one);
               Log.i(LOG_TAG, "query All user:"+ ip+" url:"+ url + " time:"+time);
                cursor.moveToNext();
            }
        }

        // Closes the cursor before returning, so callers receive only the list.
        cursor.close();
        return arrayList;

    }
    public void delete(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selection = FIELD_id + " = ?";
        String[] selectionArgs = { Integer.toString(id) };
        db.delete(TABLE_NAME, selection, selectionArgs);
    }

    public void deleteAll(){
        SQLiteDatabase db = this.getWritableDatabase();
        String selection = null;
        String[] selectionArgs = null;
        // A null selection deletes every row.
        db.delete(TABLE_NAME, selection, selectionArgs);
    }
    public int queryUrl(String url){

        SQLiteDatabase db = this.getWritableDatabase();
        String selection = FIELD_URL + " = ?";

        String[] selectionArgs = { url };
        String[] projection = null;
        Cursor cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);

        // The url column is not unique, so the count can be above 1.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }


    
}
