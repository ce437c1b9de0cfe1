/*
 * Holds one question as a mutable record: plain and rich text, a type code from the constants
 * below, an optional attached bitmap with its file type, and an answer of any kind. Fields start
 * null or zero, except the show flag, which starts false, and the upload path, which starts as the
 * empty string.
 */
package com.obnebex.novovueapp.voting;

import android.graphics.Bitmap;

public class Question {

    // Question type.
    public static final int TYPE_THUMBS_UP_DOWN = 1;
    public static final int TYPE_TRUE_FALSE     = 2;
    public static final int TYPE_3CHOICES    = 3;
    public static final int TYPE_4CHOICES    = 4;
    public static final int TYPE_5CHOICES    = 5;
    public static final int TYPE_OPEN_ENDED     = 6;

    public int id;          // Database assigned ID.
    public String title;
    public String subject;
    public String richSubject;
    public int type;
    public Bitmap importFile;
    public String fileType;
    /**
     * Declared as Object so that any answer form fits, which means readers must cast it to the
     * type they expect.
     */
    public Object answer;
    public boolean isShowAnswer = false;
    public String uploadPath = "";

    public Question() {
    }

    public Question(int id, String title, String subject, String richSubject, int type, Bitmap importFile, String fileType, Object answer) {
        this.id = id;
        this.title = title;
        this.subject = subject;
        this.richSubject = richSubject;
        this.type = type;
        this.importFile = importFile;
        this.fileType = fileType;
        this.answer = answer;
    }
}
