/*
 * Holds a recipe parsed from JSON and keeps an ordered list of RecipeStep objects. The steps come
 * from a "steps" array when one is supplied; otherwise they are made by splitting the instruction
 * text into sentences. init fills the fields in order and then calls setSteps, which only
 * generates steps while the list is still empty, and setInstructions calls it again. Parse errors
 * are logged and swallowed.
 */
package com.ixvolix.android.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recipe implements Serializable {

    private int id;
    private Integer mealServiceId;
    private String title;
    private String ingredients;
    private String instructions;
    private Date date;
    private String url;
    private List<RecipeStep> steps;
    private String imageUrl;

    public Recipe() {
        super();
    }

    public Recipe(String inputString) {
        super();

        try {
            this.init(new JSONObject(inputString));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Recipe(JSONObject jObj) {
        super();
        this.init(jObj);
    }

    /**
     * Initialize this object
     *
     * @param jObj
     */
    private void init(JSONObject jObj) {
        Log.d("Recipe", "Recipe init...");
        try {
            // A missing or JSON-null id becomes 0 rather than throwing.
            this.id = (jObj.has("id") && !jObj.isNull("id")) ? jObj.getInt("id") : 0;
            this.title = (jObj.has("title")) ? jObj.getString("title") : null;

            Log.d("Recipe", "Ingredients init...");
            if (jObj.has("ingredients")) {
                Log.d("Recipe", "Ingredients: " +  jObj.getString("ingredients"));
                this.ingredients = jObj.getString("ingredients");
            }

            this.instructions = (jObj.has("instructions")) ? jObj.getString("instructions") : null;
            // getString turns a JSON null into the text "null", so that text is mapped back to a
            // Java null; the same check guards meal_service_id before getInt.
            this.url = (jObj.has("url"))
                    ? (jObj.getString("url").equals("null") ? null : jObj.getString("url"))
                    : null;
            this.mealServiceId = (jObj.has("meal_service_id"))
                    ? (jObj.getString("meal_service_id").equals("null") ? null : jObj.getInt("meal_service_id"))
                    : null;

            Log.d("Recipe", "Recipe init steps...");
            // Get steps if the JSON contains them
            this.steps = new ArrayList<>();
            // optJSONArray is null when the key is missing or is not an array, which leaves steps
            // empty for setSteps to fill.
            if (jObj.optJSONArray("steps") != null) {
                JSONArray jArr = jObj.getJSONArray("steps");
                for (int i = 0; i < jArr.length(); i++) {
                    this.steps.add(new RecipeStep(jArr.getJSONObject(i)));
                }
            }
            // create steps based on the instructions
            setSteps();

            // Get image url
            if (jObj.has("image")) {
                this.imageUrl = jObj.getString("image");
            }
        }
        catch (Exception e) {
            Log.e("Recipe", "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        Log.d("Recipe", "Recipe init Done!");
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIngredients() {
        return ingredients;
    }

    public String getInstructions() {
        return instructions;
    }

    public Date getDate() {
        return date;
    }

    public List<RecipeStep> getSteps() {
        return steps;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Get Id of meal service offering this recipe
     *
     * @return Integer mealServiceId
     */
    public Integer getMealServiceId() {
        return mealServiceId;
    }

    /**
     * Set instructions for this Recipe
     *
     * @param instructions
     */
    public void setInstructions(String instructions) {
        this.instructions = instructions;
        // Steps are rebuilt only when the list is empty, so once steps exist, new instructions do
        // not change them.
        setSteps();
    }

    /**
     * Get image URL for this recipe
     *
     * @return imageUrl
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Split instructions into list of RecipeStep
     */
    private void setSteps() {
        Log.d("Recipe", "in setSteps...");
        if (steps == null)
            steps = new ArrayList<>();
        // Splitting on periods turns "preheat oven. mix eggs. bake" into "Preheat oven.", "Mix
        // eggs." and "Bake."; blank pieces, such as the one between two periods in a row, are
        // skipped.
        if (steps.isEmpty() && instructions != null) {
            String[] instruct = instructions.split("\\.");

            for (int i = 0; i < instruct.length; i++) {
                instruct[i] = instruct[i].trim();
                if (!instruct[i].isEmpty()) {
                    instruct[i] = instruct[i].substring(0, 1).toUpperCase() + instruct[i].substring(1);
                    // split removes every period, so this check only spares pieces that already
                    // end in ? or !, such as "Serve now!".
                    if (!instruct[i].matches(".*[.?!]$")) {
                        instruct[i] = instruct[i] + ".";
                    }
                    RecipeStep step = new RecipeStep();
                    step.setStep(instruct[i]);
                    steps.add(step);
                }
            }
        }
        Log.d("Recipe", "done setSteps");
    }

    @Override
    public String toString() {
        return this.title;
    }
}
