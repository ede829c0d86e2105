/*
 * Holds a user's account details plus their bookmarks and favorites, parsed from a JSON string or
 * object and written back by toJson with the same keys, so its output can be fed to the String
 * constructor. Every constructor that parses goes through init, which fills the scalar fields
 * first and then rebuilds both lists from nested arrays, passing each element to Bookmark or
 * Favorite. Parse failures are logged and swallowed, so a partly filled Profile comes back instead
 * of an exception. The setters copy into the existing list instances rather than replacing them.
 */
package com.ixvolix.android.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile implements Serializable {

    private Integer id;
    private String email;
    private String lastName;
    private String firstName;
    private Character gender;
    private String zipcode;
    private String cookingSkill;
    private Integer mealServiceId;
    private boolean admin;

    /**
     * Created here as well as in init, so the lists are non-null even if init stops early on an
     * exception.
     */
    private List<Bookmark> bookmarks = new ArrayList<>();
    private List<Favorite> favorites = new ArrayList<>();

    private static String TAG = "Profile";

    public Profile() {
        super();
        bookmarks = new ArrayList<>();
        favorites = new ArrayList<>();
    }

    /**
     * A null or empty string skips parsing and reaches init with null, which gives a profile whose
     * scalar fields are null or false and whose lists are empty.
     */
    public Profile(String inputString) {
        super();
        JSONObject jObj = null;
        try {

            Log.e(TAG, "Setting Profile: " + inputString);
            if (inputString == null || inputString.isEmpty()) {
                jObj = null;
            }
            else {
                jObj = new JSONObject(inputString);
            }
            this.init(jObj);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Profile(JSONObject jObj) {
        super();
        this.init(jObj);
    }

    /**
     * Initialize this object
     *
     * @param jObj
     */
    private void init(JSONObject jObj) {
        Log.e(TAG, "jObj: " + jObj);
        if (jObj == null) {
            Log.e(TAG, "jObj is null");
            this.bookmarks = new ArrayList<Bookmark>();
            this.favorites = new ArrayList<Favorite>();
        }
        else {
            try {
                this.id = (jObj.isNull("id")) ? null : jObj.getInt("id");
                this.email = (jObj.isNull("email")) ? null : jObj.getString("email");
                this.lastName = (jObj.isNull("last_name")) ? null : jObj.getString("last_name");
                this.firstName = (jObj.isNull("first_name")) ? null : jObj.getString("first_name");
                // Only the first character is kept, so "male" becomes 'm', and an empty string is
                // treated like a missing value.
                this.gender = (jObj.isNull("gender") || jObj.getString("gender").isEmpty()) ? null : jObj.getString("gender").charAt(0);
                this.mealServiceId = (jObj.isNull("meal_service_id")) ? null : jObj.getInt("meal_service_id");
                this.zipcode = (jObj.isNull("zipcode")) ? null : jObj.getString("zipcode");
                this.cookingSkill = (jObj.isNull("cooking_skill")) ? null : jObj.getString("cooking_skill");
                // This nested try means a bad "is_admin" value only leaves admin false, while the
                // remaining fields and both lists are still read.
                try {
                    this.admin = (jObj.isNull("is_admin")) ? false : jObj.getBoolean("is_admin");
                } catch (Exception e) {
                    Log.e(TAG, "Profile Exception 1: " + e.getMessage());
                    e.printStackTrace();
                }

                // get all bookmarks associated with this object
                this.bookmarks = new ArrayList<Bookmark>();
                if (jObj.has("bookmarks")) {
                    JSONArray jArr = jObj.getJSONArray("bookmarks");
                    Log.e(TAG, "Setting Profile Bookmarks: " + jArr.length());
                    for (int i = 0; i < jArr.length(); i++) {
                        // optJSONObject returns null for entries that are not objects, such as
                        // JSON null or a number, so those entries are skipped instead of throwing.
                        if (jArr.optJSONObject(i) != null) {
                            this.bookmarks.add(new Bookmark( jArr.getJSONObject(i)));
                        }
                    }
                }

                // Get all the favorites
                this.favorites = new ArrayList<Favorite>();
                if (jObj.has("favorites")) {
                    JSONArray jArr = jObj.getJSONArray("favorites");
                    Log.e(TAG, "Setting Profile Favorites: " + jArr.length());
                    for (int i = 0; i < jArr.length(); i++) {
                        if (jArr.optJSONObject(i) != null) {
                            this.favorites.add(new Favorite(jArr.getJSONObject(i)));
                        }
                    }
                }
            }
            catch (Exception e) {
                // An exception stops the rest of init, so everything after the failing key keeps
                // its earlier value; for example, a "bookmarks" value that is not an array leaves
                // favorites empty.
                Log.e(TAG, "Profile Exception 2: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public Integer getId() {
        return id;
    }
    public String getLastName() {
        return lastName;
    }
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    public String getFirstName() {
        return firstName;
    }
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public Character getGender() {
        return gender;
    }
    public void setGender(Character gender) {
        this.gender = gender;
    }
    public String getCookingSkill() {
        return cookingSkill;
    }
    public void setCookingSkill(String cookingSkill) {
        this.cookingSkill = cookingSkill;
    }
    public String getZipcode() {
        return zipcode;
    }
    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }
    public Integer getMealServiceId() {
        return mealServiceId;
    }
    public void setMealServiceId(Integer mealServiceId) {
        this.mealServiceId = mealServiceId;
    }
    public boolean isAdmin() {
        return admin;
    }
    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }
    /**
     * Clears and refills the existing list instead of replacing it, so references obtained earlier
     * from getBookmarks see the new contents.
     */
    public void setBookmarks(List<Bookmark> bookmarks) {
        this.bookmarks.clear();
        this.bookmarks.addAll(bookmarks);
    }

    public List<Favorite> getFavorites() {
        return favorites;
    }

    public void setFavorites(List<Favorite> favorites) {
        this.favorites.clear();
        this.favorites.addAll(favorites);
    }

    @Override
    public String toString() {
        return firstName + " " + lastName;
    }

    /**
     * Serialize Profile object to JSON
     *
     * @return String
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", this.id);
            json.put("email", this.email);
            json.put("last_name", this.lastName);
            json.put("first_name", this.firstName);
            json.put("gender", this.gender);
            json.put("meal_service_id", this.mealServiceId);
            json.put("zipcode", this.zipcode);
            json.put("cooking_skill", this.cookingSkill);
            json.put("is_admin", this.admin);

            // add bookmarks as json array
            JSONArray jArr = new JSONArray();
            for (Bookmark b : bookmarks) {
                jArr.put(b.toJson());
            }
            json.put("bookmarks", jArr);

            // add favorites as json array
            jArr = new JSONArray();
            // Each Favorite writes the same keys that Favorite.init reads, so the nested objects
            // parse back through the loop in init.
            for (Favorite f : favorites) {
                jArr.put(f.toJson());
            }
            json.put("favorites", jArr);

        } catch (Exception e) {
            Log.e(TAG, "Error converting Profile to JSON." + e.getMessage());
            e.printStackTrace();
        }
        // Returns the JSON text, unlike Favorite.toJson, which returns the object that the loop
        // above nests.
        return json.toString();
    }
}
