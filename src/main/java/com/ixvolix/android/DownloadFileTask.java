package com.ixvolix.android;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a URL with GET; the body is the result, "" when the fetch fails.
 */
public class DownloadFileTask extends AsyncTask<URL, Integer, String> {

    private static final String TAG = "DownloadFileTask";

    @Override
    protected String doInBackground(URL... urls) {
        try {
            return read(open(urls[0].toString()));
        } catch (Exception e) {
            Log.e(TAG, "Download failed: " + urls[0] + ", " + e);
            return "";
        }
    }

    /**
     * Opens a connection to the url. The system property ixvolix.backend (e.g. http://127.0.0.1:8080)
     * points the app's own servers (http(s)://api.NAME.example[:port]) at another host.
     */
    static HttpURLConnection open(String url) throws IOException {
        String backend = System.getProperty("ixvolix.backend");
        if (backend != null) {
            url = url.replaceFirst("^https?://api\\.[\\w-]+\\.example(:\\d+)?", backend);
        }
        Log.d(TAG, "open: " + url);
        return (HttpURLConnection) new URL(url).openConnection();
    }

    static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }
}
