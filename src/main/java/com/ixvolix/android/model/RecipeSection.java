/*
 * Holds one titled section of a recipe with its caption and section number, parsed from JSON with
 * getInt and getString, which throw when a key is missing.
 */
package com.ixvolix.android.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RecipeSection implements Serializable {

    private int id;
    private String caption;
    private int sectionNumber;

    public RecipeSection() {
        super();
    }

    public RecipeSection(String inputString) {
        super();
        try {

            this.init(new JSONObject(inputString));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public RecipeSection(JSONObject jObj) {
        super();
        this.init(jObj);
    }

    /**
     * Initialize this object
     *
     * @param jObj
     */
    private void init(JSONObject jObj) {
        try {
            // Fields are read in this order and a failure is caught below, so a missing "caption"
            // leaves caption null and sectionNumber 0 while id is already set.
            this.id = jObj.getInt("id");
            this.caption = jObj.getString("caption");
            this.sectionNumber = jObj.getInt("section_number");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public int getSectionNumber() {
        return sectionNumber;
    }

    @Override
    public String toString() {
        return caption;
    }
}
