/*
 * Holds a saved recipe reference (its own id, the recipe id, title and URL). It is built either
 * from a Recipe or from JSON whose keys "id", "recipe_id", "title" and "url" match the ones toJson
 * writes, so a Favorite can be written out and read back. Parse errors are caught and logged,
 * which leaves the affected fields null.
 */
package com.ixvolix.android.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class Favorite implements Serializable {

    private Integer id;
    private Integer recipeId;
    private String title;
    private String url;

    private static String TAG = "Favorite";

    public Favorite() {
        super();
    }

    /**
     * Copies only the id, title and URL from the recipe, so the favorite's own id stays null until
     * it is read from JSON.
     */
    public Favorite(Recipe recipe) {
        this.recipeId = recipe.getId();
        this.title = recipe.getTitle();
        this.url = recipe.getUrl();
    }

    /**
     * If the string is not valid JSON, the exception is caught here and all four fields stay null.
     */
    public Favorite(String inputString) {
        super();
        try {
            Log.e("Setting Favorite", inputString);
            this.init(new JSONObject(inputString));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Favorite(JSONObject jObj) {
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
            // isNull is true for a key that is absent or holds JSON null, so either case gives a
            // null field rather than an exception.
            this.id = (jObj.isNull("id")) ? null : jObj.getInt("id");
            this.recipeId = (jObj.isNull("recipe_id")) ? null : jObj.getInt("recipe_id");
            this.title = (jObj.isNull("title")) ? null : jObj.getString("title");
            this.url = (jObj.isNull("url")) ? null : jObj.getString("url");
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    public Integer getId() {
        return id;
    }
    public Integer getRecipeId() {
        return recipeId;
    }
    public String getTitle() {
        return title;
    }
    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return (id == null) ? "null" : id.toString();
    }

    /**
     * Serialize Favorites object to JSON
     *
     * @return JSONObject
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Putting a null value removes the key, so null fields are left out of the output.
            json.put("id", this.id);
            json.put("recipe_id", this.recipeId);
            json.put("title", this.title);
            json.put("url", this.url);
        } catch (Exception e) {
            Log.e(TAG, "Error converting Favorite to JSON. " + e.getMessage());
            e.printStackTrace();
        }
        return json;
    }
}
