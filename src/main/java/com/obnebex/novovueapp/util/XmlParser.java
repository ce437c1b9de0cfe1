/*
 * Turns an XML string into a class name, a teacher and a list of students, in one pass over the
 * start tags with the platform pull parser. A teacher or student tag opens a new User as the
 * current target. Each later name or device tag fills whichever user was opened last, and such
 * tags seen before any user opens are skipped.
 */
package com.obnebex.novovueapp.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Reads a group file as UserlistDialog.saveUserList writes it:
 * group / class, teacher (name, device), then one student (name, device) per member.
 */
public class XmlParser {
    public static class User {
        public String name = "";
        public String device = "";
    }

    public String className = "";
    /**
     * Stays null until a teacher tag is parsed; a second teacher tag replaces the first.
     */
    public User teacher;
    public ArrayList<User> students = new ArrayList<User>();

    /**
     * Fields are not reset, so a second call appends to students and keeps any value the new XML
     * does not overwrite.
     */
    public void parse(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        User user = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if (tag.equals("class")) {
                className = parser.nextText();
            } else if (tag.equals("teacher")) {
                user = teacher = new User();
            } else if (tag.equals("student")) {
                user = new User();
                students.add(user);
            } else if (tag.equals("name") && user != null) {
                user.name = parser.nextText();
            } else if (tag.equals("device") && user != null) {
                user.device = parser.nextText();
            }
        }
    }
}
