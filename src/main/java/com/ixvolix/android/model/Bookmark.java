/*
 * Holds a bookmark's title and URL. It can be built from a JSON object or from JSON text, and
 * toJson turns it back into JSON with the same two keys.
 */
package com.ixvolix.android.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class Bookmark implements Serializable {

    private String title;
    private String url;

    private static String TAG = "Bookmark";

    public Bookmark() {
        super();
    }

    /**
     * Malformed text is logged and does not throw, so both fields stay null.
     */
    public Bookmark(String inputString) {
        super();
        try {
            this.init(new JSONObject(inputString));
        } catch (Exception e) {
            Log.e(TAG, "Error reading Bookmark: " + inputString);
            e.printStackTrace();
        }
    }

    /**
     * Unlike the text constructor, this one catches nothing, so a null object ends in a
     * NullPointerException.
     */
    public Bookmark(JSONObject jObj) {
        super();
        this.init(jObj);
    }

    /**
     * Initialize this object
     *
     * @param jObj
     */
    private void init(JSONObject jObj) {
        // isNull is true for both a missing key and JSON null, so both give a Java null, not the
        // string "null" that optString would return for JSON null.
        this.title = (jObj.isNull("title")) ? null : jObj.optString("title");
        this.url = (jObj.isNull("url")) ? null : jObj.optString("url");
    }

    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Serialize Bookmark object to JSON
     *
     * @return JSONObject
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Putting a null value removes the key, so a bookmark without a title gives JSON with
            // no title key, and reading that back gives null again.
            json.put("title", this.title);
            json.put("url", this.url);
        } catch (Exception e) {
            Log.e(TAG, "Error converting Bookmark to JSON. " + e.getMessage());
            e.printStackTrace();
        }
        return json;
    }
}
