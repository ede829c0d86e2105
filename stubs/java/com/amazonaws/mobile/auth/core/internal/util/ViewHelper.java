// Stand-in for the AWS Mobile SDK's ViewHelper: shows a message in an AlertDialog with an OK button.
package com.amazonaws.mobile.auth.core.internal.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public final class ViewHelper {

    private static final String TAG = ViewHelper.class.getSimpleName();

    private ViewHelper() {
    }

    public static void showDialog(Activity activity, String title, String message) {
        Log.d(TAG, "showDialog: " + title + ": " + message);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
