/*
 * Shows the voice commands layout with an up arrow in the action bar. Menu clicks go first to
 * Util.processMenuClick and fall back to the default handling only when it returns false.
 */
package com.ixvolix.android.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvolix.android.R;
import com.ixvolix.android.Util;

public class VoiceCommandsActivity extends AppCompatActivity {

    private static final String TAG = "VoiceCommandsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_voice_commands);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return Util.processMenuClick(this, item) || super.onOptionsItemSelected(item);
    }
}
