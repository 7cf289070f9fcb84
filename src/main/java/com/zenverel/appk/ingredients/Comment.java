/*
 * Builds a read-only comment from a Firestore-style field map, keeping author id, name, text and
 * timestamp. The constructor also converts the timestamp to a java.util.Date once, so formatDate
 * can render it later with the device's date format.
 */
package com.zenverel.appk.ingredients;

import android.content.Context;
import android.text.format.DateFormat;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.Map;

public class Comment {
    private String uid;
    private String username;
    private String text;
    private Timestamp timestamp;
    private Date date;

    /**
     * Each string field stays null when its key is missing. Values of any type are stored through
     * toString.
     */
    public Comment(Map<String,Object> data){
        Object uid = data.get("uid");
        if (uid != null)
            this.uid = uid.toString();

        Object username = data.get("username");
        if (username != null)
            this.username = username.toString();

        // The comment body is read from the "comment" key.
        Object text = data.get("comment");
        if (text != null)
            this.text = text.toString();

        timestamp = (Timestamp) data.get("date");
            if (timestamp != null)
            {
                try{
                    // If the conversion throws, date is reset to null, so formatDate returns an
                    // empty string just as when no timestamp exists.
                    date = timestamp.toDate();
                } catch (Exception ex){
                    ex.printStackTrace();
                    date = null;
                }
            }
    }

    public String getText() {
        return text;
    }

    /**
     * Uses the device's date format. date is null whenever no Timestamp was present, which gives
     * an empty string.
     */
    public String formatDate(Context context){
        return date == null ? "" : DateFormat.getDateFormat(context).format(date);
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }
}
