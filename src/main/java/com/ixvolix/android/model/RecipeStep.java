/*
 * Holds one instruction step's id, text and optional RecipeSection, either read from JSON or
 * created empty and filled through setStep when Recipe splits instruction text.
 */
package com.ixvolix.android.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RecipeStep implements Serializable {

    private int id;
    private String step;
    private RecipeSection section;

    public RecipeStep() {
        super();
    }

    public RecipeStep(String inputString) {
        super();

        try {

            this.init(new JSONObject(inputString));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public RecipeStep(JSONObject jObj) {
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
            this.id = jObj.getInt("id");
            this.step = jObj.getString("step");

            // Test if section is returned in json
            JSONObject jObjSection = jObj.getJSONObject("section");
            // getJSONObject throws when "section" is missing or is not an object, so that case
            // ends in the catch below with id and step already set and section left null.
            if (jObjSection != null)
                this.section = new RecipeSection(jObjSection);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public RecipeSection getSection() {
        return section;
    }

    /**
     * Get the section number
     *
     * @return int sectionNumber
     */
    public int getSectionNumber() {
        // Steps without a section report section number 0, including every step Recipe builds from
        // instruction text.
        return (section == null) ? 0 : section.getSectionNumber();
    }

    @Override
    public String toString() {
        return step;
    }
}
