/*
 * Opens the voting SQLite database under the given name and defines, as SQL strings, the schema of
 * a questions table and an answers table. onCreate has an empty body, so the create statements are
 * not run here. On any version change, up or down, only the questions table is dropped before the
 * empty onCreate runs.
 */
package com.obnebex.novovueapp.voting;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VotingDBHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;

    public static final String TABLE_NAME_QUESTIONS = "questions";
    public static final String FIELD_QUESTION_ID = "id";
    public static final String FIELD_QUESTION_TITLE = "title";
    public static final String FIELD_QUESTION_SUBJECT = "subject";
    public static final String FIELD_QUESTION_RICHSUBJECT = "richSubject";
    public static final String FIELD_QUESTION_TYPE = "type";
    public static final String FIELD_QUESTION_IMPORT_FILE = "import_file";
    public static final String FIELD_QUESTION_FILE_TYPE = "file_type";
    public static final String FIELD_QUESTION_ANSWER = "answer";

    public static final String TABLE_NAME_ANSWERS = "answers";
    public static final String FIELD_ANSWER_ID = "id";
    public static final String FIELD_ANSWER_QID = "qid";
    public static final String FIELD_ANSWER_SENDER_NAME = "sender_name";
    public static final String FIELD_ANSWER_ANSWER = "answer";
    public static final String FIELD_ANSWER_IMAGE = "image";

    /**
     * Each type string begins with a space so it can be appended directly after a column name.
     */
    public static final String SQL_TYPE_INTEGER = " INTEGER";
    public static final String SQL_TYPE_TEXT = " TEXT";
    public static final String SQL_TYPE_BLOB = " BLOB";
    public static final String COMMA_SEP = ",";
    /**
     * Question ids are assigned by SQLite autoincrement. The import_file column is a BLOB, so a
     * bitmap has to be turned into bytes before it is stored.
     */
    public static final String SQL_CREATE_QUESTION_ENTRIES =
            "CREATE TABLE " + TABLE_NAME_QUESTIONS + " (" +
                    FIELD_QUESTION_ID + SQL_TYPE_INTEGER + " PRIMARY KEY AUTOINCREMENT NOT NULL" + COMMA_SEP +
                    FIELD_QUESTION_TITLE + SQL_TYPE_TEXT + COMMA_SEP +
                    FIELD_QUESTION_SUBJECT + SQL_TYPE_TEXT + COMMA_SEP +
                    FIELD_QUESTION_RICHSUBJECT + SQL_TYPE_TEXT + COMMA_SEP +
                    FIELD_QUESTION_TYPE + SQL_TYPE_INTEGER + COMMA_SEP +
                    FIELD_QUESTION_IMPORT_FILE + SQL_TYPE_BLOB + COMMA_SEP +
                    FIELD_QUESTION_FILE_TYPE + SQL_TYPE_TEXT + COMMA_SEP +
                    FIELD_QUESTION_ANSWER + SQL_TYPE_TEXT +
                    ")" ;

    public static final String SQL_DELETE_QUES_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME_QUESTIONS;

    /**
     * qid refers to a question row by its id. No foreign key is declared, so removing a question
     * does not remove its answers.
     */
    public static final String SQL_CREATE_ANS_ENTRIES =
            "CREATE TABLE " + TABLE_NAME_ANSWERS + " (" +
                    FIELD_ANSWER_ID + SQL_TYPE_INTEGER + " PRIMARY KEY AUTOINCREMENT NOT NULL" + COMMA_SEP +
                    FIELD_ANSWER_QID + SQL_TYPE_INTEGER + COMMA_SEP +
                    FIELD_ANSWER_SENDER_NAME + SQL_TYPE_TEXT + COMMA_SEP +
                    FIELD_ANSWER_ANSWER + SQL_TYPE_INTEGER + COMMA_SEP +
                    FIELD_ANSWER_IMAGE + SQL_TYPE_BLOB+
                    ")";

    public static final String SQL_DELETE_ANS_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME_ANSWERS;

    /**
     * The name is passed straight to SQLiteOpenHelper, which opens the file only on the first
     * getReadableDatabase or getWritableDatabase call. That call is when onCreate, onUpgrade or
     * onDowngrade runs.
     */
    public VotingDBHelper(Context context, String dbFolder) {
        super(context, dbFolder, null, DATABASE_VERSION, db -> { }); // a file that is no database is refused, not deleted
    }
    /**
     * Runs once when the database file is first created. With an empty body, no table exists
     * afterwards unless one is created elsewhere.
     */
    public void onCreate(SQLiteDatabase database) {
    }
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only the questions table is dropped, so the answers table and its rows survive the
        // version change.
        database.execSQL(SQL_DELETE_QUES_ENTRIES);
        onCreate(database);
    }
    /**
     * Downgrades are handled like upgrades. Without this override, SQLiteOpenHelper throws when
     * the stored version is higher than DATABASE_VERSION.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
