/*
 * SQLite helper for favorite_table, which stores a URL, a title and a PNG icon per row under an
 * autoincrement _id. insert compresses the given Bitmap to bytes before storing it, and update
 * changes only the title and URL for an id, leaving the icon as is. URLs are not unique, so
 * queryUrl can count more than one row. select returns an open cursor the caller must close, and a
 * schema version change drops all rows.
 */
package com.obnebex.novovueapp.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ToDoDB extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "favorite_db";

    // Table name
    private static final String TABLE_NAME = "favorite_table";

    // Table column names

    public static final String FIELD_URL  = "favorite_url";
    public static final String FIELD_TITLE     = "favorite_title";
    public static final String FIELD_ICON  = "favorite_icon";
    /**
     * _id is also the column name Android's CursorAdapter looks for.
     */
    public static final String FIELD_id = "_id";

    public ToDoDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_LOGIN_TABLE = "CREATE TABLE " + TABLE_NAME + " ("

                + FIELD_id +" INTEGER primary key autoincrement,  "
                + FIELD_URL+ " text, "
                + FIELD_TITLE  + " text, "
                + FIELD_ICON  + " blob)";

        db.execSQL(CREATE_LOGIN_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Recreates the table empty, discarding all favorites.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public Cursor select(){
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns every row in no set order; the caller owns the cursor.
        return db.query(TABLE_NAME, null, null, null, null, null, null);
    }
    public long insert(String url, String title, Bitmap icon) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if(icon != null) {
            // PNG is lossless, so the quality value of 100 does not affect the output.
            icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }

        // With a null icon nothing was written, so an empty byte array is stored.
        byte[] imageInByte = stream.toByteArray();

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(FIELD_URL, url);
        values.put(FIELD_TITLE, title);
        values.put(FIELD_ICON, imageInByte);

        // Returns the new row id, or -1 if the insert fails.
        return db.insert(TABLE_NAME, null, values);
    }
    public void delete(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selection = FIELD_id + " = ?";
        // The id is bound as text; SQLite compares it to the integer _id column by type affinity.
        String[] selectionArgs = { Integer.toString(id) };
        db.delete(TABLE_NAME, selection, selectionArgs);
    }
    public int queryUrl(String url){
        SQLiteDatabase db = this.getWritableDatabase();

        String selection = FIELD_URL + " = ?";
        String[] selectionArgs = { url };
        String[] projection = null;
        Cursor cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);

        try {
            // Counts every row with an exactly matching URL; finally closes the cursor even if
            // getCount throws.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public void update(int id, String title, String url) {
        SQLiteDatabase db = this.getWritableDatabase();

        String selection = FIELD_id + " = ?";
        String[] selectionArgs = { Integer.toString(id) };

        ContentValues values = new ContentValues();
        values.put(FIELD_TITLE, title);
        values.put(FIELD_URL, url);

        // Rows with other ids are untouched, and an unknown id changes nothing.
        db.update(TABLE_NAME, values, selection, selectionArgs);
    }

}
