/*
 * Shows the feedback screen, whose send button lets the user pick an email app with the recipient
 * and subject already filled in. Menu clicks, including the up arrow, go first to
 * Util.processMenuClick and fall back to the default handling.
 */
package com.ixvolix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvolix.android.R;
import com.ixvolix.android.Util;

public class FeedbackActivity extends AppCompatActivity {

    private static final String TAG = "FeedbackActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button sendButton = findViewById(R.id.button_send_feedback);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "send feedback");
                // ACTION_SEND with the message/rfc822 type set below offers only apps that handle
                // email messages.
                Intent i = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL takes an array of addresses, not a single string.
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@cooking-service.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Ixvolix feedback");
                i.setType("message/rfc822");
                // The chooser makes Android ask for the email app on every send, even when a
                // default has been set.
                startActivity(Intent.createChooser(i, "Choose an Email client:"));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return Util.processMenuClick(this, item) || super.onOptionsItemSelected(item);
    }
}
