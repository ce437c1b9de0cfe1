/*
 * Holds one submitted answer as a plain mutable record. Its public fields are set either one by
 * one after the empty constructor or all at once by the four-argument one. Nothing here checks the
 * answer text against the numeric codes below.
 */
package com.obnebex.novovueapp.voting;

public class Answer {
    /**
     * Answer codes numbered one through nine. This class never reads them itself.
     */
    public static final int JASON_TYPE_TRUE = 1;
    public static final int JASON_TYPE_FALSE = 2;
    public static final int JASON_TYPE_THUMBS_UP = 3;
    public static final int JASON_TYPE_THUMBS_DOWN = 4;
    public static final int JASON_TYPE_A = 5;
    public static final int JASON_TYPE_B = 6;
    public static final int JASON_TYPE_C = 7;
    public static final int JASON_TYPE_D = 8;
    public static final int JASON_TYPE_E = 9;
    public int id;          // Database assigned ID.
    public int qid;         // Question ID, which question this answer belongs.
    public String senderName;
    public String answer;

    public Answer() {
    }

    public Answer(int id, int qid, String senderName, String answer) {
        this.id = id;
        this.qid = qid;
        this.senderName = senderName;
        this.answer = answer;
    }
}
