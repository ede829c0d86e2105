/*
 * Routes each launch: a shared plain-text send goes to InternetSearchActivity, with the text in
 * its "URL" extra and the send action copied over, and any other launch opens IntroActivity.
 * Either way this screen then finishes.
 */
package com.ixvolix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity"; // tag for logging

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent receivedIntent = getIntent();
        String receivedAction = receivedIntent.getAction();
        String receivedType = receivedIntent.getType();
        String receivedText = receivedIntent.getStringExtra(Intent.EXTRA_TEXT);

        Log.d(TAG, "receivedAction: "+receivedAction);
        Log.d(TAG, "receivedType: "+receivedType);
        Log.d(TAG, "receivedText: "+receivedText);

        Intent intent;
        // The null checks come first because a normal launch usually carries no type, and calling
        // equals on null would throw; a send of, say, "text/html" falls through to the intro
        // screen.
        if(receivedAction != null
                && receivedAction.equals(Intent.ACTION_SEND)
                && receivedType != null
                && receivedType.equals("text/plain")) {
            intent = new Intent(this, InternetSearchActivity.class);
            intent.putExtra("URL", receivedText);
            intent.setAction(receivedAction);
        }
        else {
            // no shared text received
            intent = new Intent(this, IntroActivity.class);
        }
        startActivity(intent);
        finish(); // finish the splash activity; user should not go back to this activity
    }

}
