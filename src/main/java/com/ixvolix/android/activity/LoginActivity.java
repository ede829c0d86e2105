/*
 * Signs a user in with an email and password through Amplify Auth, after checking the fields
 * locally and checking for a network. The Amplify callbacks update views through runOnUiThread. A
 * completed sign-in finishes this screen; an unconfirmed account is sent on to
 * RegisterConfirmActivity. Links to registration and password reset replace this screen.
 */
package com.ixvolix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobile.auth.core.internal.util.ViewHelper;
import com.amplifyframework.auth.AuthException;
import com.amplifyframework.core.Amplify;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvolix.android.R;
import com.ixvolix.android.Util;

import java.util.Locale;
import java.util.Objects;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private Button loginButton;
    private TextInputEditText userEditText, passwordEditText;
    private TextView signupText, passwordResetText;
    private ProgressBar progressBar;
    private SharedPreferences preferences;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        setSupportActionBar(findViewById(R.id.topAppBar));
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setDisplayHomeAsUpEnabled(true);

        preferences = getSharedPreferences("com.ixvolix", Context.MODE_PRIVATE);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        loginButton = findViewById(R.id.buttonLogin);
        userEditText = findViewById(R.id.editTextUser);
        passwordEditText = findViewById(R.id.editTextPassword);
        signupText = findViewById(R.id.text3);
        passwordResetText = findViewById(R.id.text1);
        progressBar = findViewById(R.id.toolbar_progress_bar);

        // Prefills the email from the "USER" extra, if the starting intent supplies one.
        userEditText.setText(getIntent().getStringExtra("USER"));

        loginButton.setOnClickListener(view -> {
            // All three checks run before returning, so both fields can show errors together. An
            // empty password fails both password checks, and the length message, which is set
            // second, is the one shown.
            boolean error = false;
            if (userEditText.getText().toString().isEmpty()) {
                userEditText.setError("Please enter your email");
                error = true;
            }
            if (passwordEditText.getText().toString().isEmpty()) {
                passwordEditText.setError("Please enter your password");
                error = true;
            }
            if (passwordEditText.getText().toString().length() < 8) {
                passwordEditText.setError("Your password must be at least 8 characters");
                error = true;
            }
            if (error) {
                return;
            }
            // The network check runs only after the fields pass, and shows a dialog instead of
            // sending a request.
            if (!Util.isNetworkAvailable(getApplicationContext())) {
                ViewHelper.showDialog(LoginActivity.this, null, "No internet connection found.");
                return;
            }
            runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));
            Util.closeKeyboard(LoginActivity.this);
            // Lowercasing with Locale.ROOT gives the same user string whatever the device
            // language; PasswordResetActivity lowercases the same way.
            String user = userEditText.getText().toString().toLowerCase(Locale.ROOT);
            String password = passwordEditText.getText().toString();
            // The request is asynchronous. Only a complete sign-in finishes the screen; an
            // incomplete one just hides the progress bar and leaves the user here.
            Amplify.Auth.signIn(user, password, result -> {
                Log.i(TAG, result.isSignInComplete() ? "Sign in succeeded" : "Sign in not complete");
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                if (result.isSignInComplete()) {
                    finish();
                }
            }, authError -> {
                Log.e(TAG, authError.toString());
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                // Both fields are flagged with one message, so the user is not told which of the
                // two was wrong.
                if (authError instanceof AuthException.NotAuthorizedException) {
                    runOnUiThread(() -> {
                        userEditText.setError("Your email or password is incorrect");
                        passwordEditText.setError("Your email or password is incorrect");
                    });
                } else if (authError instanceof AuthException.UserNotConfirmedException) {
                    // The entered username and password travel as extras. CLEAR_TOP removes any
                    // screens above an existing RegisterConfirmActivity in the task.
                    Intent intent = new Intent(LoginActivity.this, RegisterConfirmActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("username", user);
                    intent.putExtra("password", password);
                    startActivity(intent);
                } else {
                    runOnUiThread(() -> ViewHelper.showDialog(LoginActivity.this, null, authError.getMessage()));
                }
            });
        });
        // Pressing Done or Send on the keyboard runs the same click path, with the same
        // validation, as the login button.
        passwordEditText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                loginButton.performClick();
                handled = true;
            }
            return handled;
        });
        // CLEAR_TOP together with finish keeps this login screen from staying in the back stack
        // after the switch; the reset link below does the same.
        signupText.setOnClickListener(view -> {
            Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
        passwordResetText.setOnClickListener(view -> {
            Intent intent = new Intent(LoginActivity.this, PasswordResetActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
    }

}
