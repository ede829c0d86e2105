/*
 * Groups static helpers that share no state beyond the log tag. They cover a network check, a
 * quiet sleep, and server calls for profiles that wait for PostDataTask's result. Others build
 * bookmark JSON, route menu clicks, downsample images and hash strings, the last two being used
 * for the image file cache.
 */
package com.ixvolix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixvolix.android.activity.AboutActivity;
import com.ixvolix.android.activity.FeedbackActivity;
import com.ixvolix.android.activity.VoiceCommandsActivity;
import com.ixvolix.android.model.Bookmark;
import com.ixvolix.android.model.Profile;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONObject;

public class Util {

    private final static String TAG = "Util";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, which gives false.
        return (info != null && info.isConnected());
    }

    /**
     * An interruption is swallowed, so the call may return early and the thread's interrupted flag
     * stays cleared.
     */
    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {

        }
    }

    public static Profile getProfile(String emailAddress) {
        Profile profile = null;

        try {
            String url = "https://api.kitchenhelper.example/login2.php";
            String getData = "email=" + URLEncoder.encode(emailAddress.toLowerCase(Locale.ROOT), "UTF-8");
            // get() makes the calling thread wait until the task hands back its JSON string.
            String json = new PostDataTask().execute(url, getData).get();
            Log.d("getProfile json: ", json);

            // Any failure on the way returns null, so callers must handle a null profile.
            profile = new Profile(json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return profile;
    }

    public static void saveProfile(Profile profile) {
        try {
            String url = "https://api.kitchenhelper.example/saveProfile.php";
            // The reply is only logged, and any exception is printed and not passed on.
            String json = new PostDataTask().execute(url, profile.toJson()).get();
            Log.d("saveProfile json: ", json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static Bookmark addBookmark(Bookmark bookmark, Integer userId) {
        Log.d(TAG, "In addBookmark...");
        String resJson = processBookmark(bookmark, userId, "add");
        // Builds the returned Bookmark from the JSON string that processBookmark gives back.
        return new Bookmark(resJson);
    }

    public static void updateBookmark(Bookmark bookmark, Integer userId) {
        processBookmark(bookmark, userId, "update");
    }

    public static void deleteBookmark(Bookmark bookmark, Integer userId) {
        processBookmark(bookmark, userId, "delete");
    }

    /**
     * Adds action and user_id to one toJson result and logs it. The returned string comes from a
     * second toJson call, and is null if building the JSON throws.
     */
    private static String processBookmark(Bookmark bookmark, Integer userId, String action) {
        Log.d(TAG, "In processBookmark...");
        String resJson = null;

        try {
            JSONObject bookmarkJson = bookmark.toJson();
            bookmarkJson.put("action", action);
            bookmarkJson.put("user_id", userId);
            Log.e(TAG, "processBookmark json: " + bookmarkJson.toString());

            resJson = bookmark.toJson().toString();
            Log.e(TAG, "processBookmark resp: " + resJson);
        } catch (Exception ex) {
            Log.e(TAG, "processBookmark exception: " + ex.getMessage());
            ex.printStackTrace();
        }

        return resJson;
    }

    /**
     * Returns true when the item was handled: three ids open an activity and the home arrow
     * finishes the activity. Any other id returns false so the caller can handle it.
     */
    public static boolean processMenuClick(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_commands:
                activity.startActivity(new Intent(activity, VoiceCommandsActivity.class));
                return true;

            case R.id.action_about:
                activity.startActivity(new Intent(activity, AboutActivity.class));
                return true;

            case R.id.action_feedback:
                activity.startActivity(new Intent(activity, FeedbackActivity.class));
                return true;

            case android.R.id.home:
                activity.finish();
                return true;

            default:
                break;
        }

        return false;
    }

    public static Bitmap resample(String path, int width) {
        // Decode dimensions.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int originalWidth = options.outWidth;
        int scale = 1;
        // Doubles the sample size while the image stays over twice the target width. For 1000 px
        // and a target of 200 it goes 1000→500→250 with scale 4, so the decoded width never drops
        // below the target. A width of 0 or less skips scaling.
        while (width > 0 && originalWidth > 2 * width) {
            scale *= 2;
            originalWidth /= 2;
        }

        // New Options so inJustDecodeBounds from the first pass doesn't carry over and stop the
        // pixels being decoded.
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;

        if (width > 0) {
            // Decode again, with inSampleSize this time.
            return BitmapFactory.decodeFile(path, options);
        } else {
            // Simply return the decoded bitmap.
            return BitmapFactory.decodeFile(path);
        }
    }

    public static String md5(String input) {
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
            // US_ASCII uses one byte per character, so input.length() matches the byte count.
            // Characters outside ASCII are encoded as '?'.
            m.update(input.getBytes(StandardCharsets.US_ASCII), 0, input.length());
            byte[] mdbytes = m.digest();
            BigInteger bi = new BigInteger(1, mdbytes);
            // Signum 1 keeps the value positive, and the width of 32 for a 16-byte digest adds
            // back leading zeros that BigInteger drops.
            return String.format("%0" + (mdbytes.length << 1) + "x", bi);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Gives an empty name when MD5 is unavailable.
            return "";
        }
    }

    public static void closeKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Does nothing when no view in the activity has focus.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
