/*
 * Lets a newly registered user enter the six-character code sent to the email passed in the
 * "username" extra, and either confirm the sign-up through Amplify Auth or request a fresh code.
 * Confirm and resend each check connectivity and show the toolbar progress bar. Their callbacks
 * hide the bar again on the main thread and show errors as dialogs. After confirmation, the
 * profile JSON that RegisterActivity stored in the "com.ixvolix" preferences is read back and
 * passed to Util.saveProfile, and then the screen closes.
 */
package com.ixvolix.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobile.auth.core.internal.util.ViewHelper;
import com.amplifyframework.core.Amplify;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvolix.android.R;
import com.ixvolix.android.Util;
import com.ixvolix.android.model.Profile;

import java.util.Objects;

public class RegisterConfirmActivity extends AppCompatActivity {

    private static final String TAG = "RegisterConfirmActivity";

    // Firebase Analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Email handed over by RegisterActivity; it is the username for both confirming and resending,
     * and it is shown in the account label.
     */
    private String username;
    private Button confirmButton;
    private Button resendButton;
    private TextInputEditText confirmEditText;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_confirm);

        // Setup toolbar
        MaterialToolbar materialToolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(materialToolbar);
        ActionBar actionbar = getSupportActionBar();
        Objects.requireNonNull(actionbar);
        actionbar.setDisplayHomeAsUpEnabled(true);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        confirmButton = findViewById(R.id.buttonRegisterConfirm);
        resendButton = findViewById(R.id.buttonResendConfirm);
        confirmEditText = findViewById(R.id.editTextConfirmation);
        TextView accountLabel = findViewById(R.id.account_label);
        progressBar = findViewById(R.id.toolbar_progress_bar);

        // username/email
        Intent intent = getIntent();
        username = intent.getStringExtra("username");

        accountLabel.setText("A confirmation code has been sent to you at "+username+". Please enter it below to continue.");

        confirmButton.setOnClickListener(view -> {
            boolean invalidInputFound = false;

            // Only length matters: "123456" passes, while "12345" or "" is rejected. The empty
            // test is already covered by the length test, and which characters were typed is left
            // to the confirm call to judge.
            if(confirmEditText.getText().toString().isEmpty() || confirmEditText.getText().toString().length() != 6){
                confirmEditText.setError("Please enter your six digit confirmation number");
                invalidInputFound = true;
            }

            if(invalidInputFound)
                return;

            // When offline, a dialog is shown and no call is made, so the progress bar is never
            // shown.
            if(!Util.isNetworkAvailable(getApplicationContext())) {
                ViewHelper.showDialog(RegisterConfirmActivity.this,
                        null,
                        "No internet connection found.");
                return;
            }

            runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));

            Util.closeKeyboard(RegisterConfirmActivity.this);

            // Confirm the sign-up code
            Amplify.Auth.confirmSignUp(
                    username,
                    confirmEditText.getText().toString(),
                    result -> {
                        // The success path runs whether or not isSignUpComplete is true; the flag
                        // changes only the log message.
                        Log.i(TAG, result.isSignUpComplete() ? "Confirm signUp succeeded" : "Confirm sign up not complete");
                        runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), "Registration complete", Toast.LENGTH_LONG).show();
                        });

                        // Reads the profile RegisterActivity saved at sign-up (null if nothing is
                        // stored) and passes it to Util.saveProfile; this runs in the callback
                        // itself, not inside runOnUiThread.
                        SharedPreferences preferences = getSharedPreferences("com.ixvolix", MODE_PRIVATE);
                        Profile profile = new Profile(preferences.getString("profile", null));

                        Util.saveProfile(profile);
                        // The toast uses the application context, so it can still appear after
                        // this activity has finished.
                        finish();
                    },
                    error -> {
                        Log.e(TAG, error.toString());
                        runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            ViewHelper.showDialog(RegisterConfirmActivity.this, null, error.getMessage());
                        });
                    }
            );
        });

        // Resend skips code validation; it needs only the stored username and a network
        // connection.
        resendButton.setOnClickListener(view -> {
            if(!Util.isNetworkAvailable(getApplicationContext())) {
                ViewHelper.showDialog(RegisterConfirmActivity.this,
                        null,
                        "No internet connection found.");
                return;
            }

            runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));

            // Resend the sign-up confirmation code
            Amplify.Auth.resendSignUpCode(
                    username,
                    result -> {
                        Log.i(TAG, result.isSignUpComplete() ? "Confirm signUp succeeded" : "Confirm sign up not complete");
                        runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            // Unlike the error dialogs, this confirmation dialog has a title and
                            // repeats the address the code went to.
                            ViewHelper.showDialog(RegisterConfirmActivity.this, "Confirmation code sent", "A new confirmation code has been sent to "+username);
                        });
                    },
                    error -> {
                        Log.e(TAG, error.toString());
                        runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            ViewHelper.showDialog(RegisterConfirmActivity.this, null, error.getMessage());
                        });
                    }
            );
        });

        // Support press enter on the confirmation code
        confirmEditText.setOnEditorActionListener((textView, i, keyEvent) -> {
            // Only the Done action submits; other keyboard actions return false and get the
            // default handling.
            if (i == EditorInfo.IME_ACTION_DONE) {
                confirmButton.performClick();
                return true;
            }
            return false;
        });
    }
}
