/*
 * Shows the about screen with the app name followed by the installed version name. Menu clicks,
 * including the up arrow, go first to Util.processMenuClick.
 */
package com.ixvolix.android.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvolix.android.R;
import com.ixvolix.android.Util;

public class AboutActivity extends AppCompatActivity {

    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts empty, so when the package info can't be found the text is still the app name
        // followed by a space.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "No package info: " + e.getMessage());
        }
        TextView aboutText = findViewById(R.id.text_about);
        aboutText.setText(getString(R.string.app_name) + " " + version);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The default handling runs only when Util.processMenuClick returns false, so that method
        // decides which items it handles.
        return Util.processMenuClick(this, item) || super.onOptionsItemSelected(item);
    }
}
