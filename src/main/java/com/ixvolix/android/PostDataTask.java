/*
 * Sends form-encoded data with POST on a background thread and returns the answer's body, or null
 * on any failure. Opening and reading reuse the static helpers of DownloadFileTask, so its
 * ixvolix.backend redirection and UTF-8 reading apply here too.
 */
package com.ixvolix.android;

import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * POSTs data to a URL: execute(url, data). The body of the answer is the result, null when the post fails.
 */
public class PostDataTask extends AsyncTask<String, Integer, String> {

    private static final String TAG = "PostDataTask";

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection connection = DownloadFileTask.open(params[0]);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The stream is closed before reading, so the whole body is sent first. A missing or
            // null data argument throws here and ends as null.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params[1].getBytes(StandardCharsets.UTF_8));
            }
            return DownloadFileTask.read(connection);
        } catch (Exception e) {
            // An HTTP error status makes getInputStream throw, so it also ends here.
            Log.e(TAG, "Post failed: " + params[0] + ", " + e);
            return null;
        }
    }
}
