/*
 * Collects email, password and first name, checks them on the device, and then registers the
 * account through Amplify Auth sign-up with email, given-name and family-name attributes. When
 * sign-up completes, it merges the email and first name into the JSON profile kept in the
 * "com.ixvolix" shared preferences and logs a "register" analytics event. It then passes the email
 * to RegisterConfirmActivity, which reads the same stored profile after the code is confirmed.
 * Each failure path hides the progress bar and shows a dialog. Pressing Done or Send on the
 * password field submits the form, and the login link switches screens.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobile.auth.core.internal.util.ViewHelper;
import com.amplifyframework.auth.AuthException;
import com.amplifyframework.auth.AuthUserAttribute;
import com.amplifyframework.auth.AuthUserAttributeKey;
import com.amplifyframework.auth.options.AuthSignUpOptions;
import com.amplifyframework.core.Amplify;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvolix.android.R;
import com.ixvolix.android.Util;
import com.ixvolix.android.model.Profile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class RegisterActivity extends AppCompatActivity {

    private static final String TAG = "RegisterActivity";

    // Firebase Analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    private Button registerButton;
    private TextInputEditText userEditText;
    private TextInputEditText passwordEditText;
    private TextInputEditText firstNameEditText;
    private TextView loginText;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Setup toolbar
        MaterialToolbar materialToolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(materialToolbar);
        ActionBar actionbar = getSupportActionBar();
        Objects.requireNonNull(actionbar);
        actionbar.setDisplayHomeAsUpEnabled(true);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        registerButton = findViewById(R.id.buttonRegister);

        userEditText = findViewById(R.id.editTextUser);
        passwordEditText = findViewById(R.id.editTextPassword);
        firstNameEditText = findViewById(R.id.editTextFirstName);
        loginText = findViewById(R.id.text3);
        progressBar = findViewById(R.id.toolbar_progress_bar);

        // prefill the email from the launching intent
        Intent intent = getIntent();
        // The "USER" extra is optional; when it is absent getStringExtra returns null and the
        // field is left empty.
        userEditText.setText(intent.getStringExtra("USER"));

        registerButton.setOnClickListener(v -> {
            // Every check runs before returning, so all invalid fields show their errors after a
            // single tap.
            boolean invalidInputFound = false;

            if(userEditText.getText().toString().isEmpty()){
                userEditText.setError("Please enter your email");
                invalidInputFound = true;
            }

            if(passwordEditText.getText().toString().isEmpty()){
                passwordEditText.setError("Please enter a password");
                invalidInputFound = true;
            }

            // An empty password also fails this length check, so the error it ends up showing is
            // the 8-character message; "abc1234" (7 chars) is rejected and "abc12345" passes.
            if(passwordEditText.getText().toString().length() < 8) {
                passwordEditText.setError("Your password must be at least 8 characters");
                invalidInputFound = true;
            }

            if(firstNameEditText.getText().toString().isEmpty()){
                firstNameEditText.setError("Please enter your first name");
                invalidInputFound = true;
            }

            if(invalidInputFound)
                return;

            // Connectivity is checked only after the fields pass, so a form with missing fields
            // reports those first and makes no network call.
            if(!Util.isNetworkAvailable(getApplicationContext())) {
                ViewHelper.showDialog(RegisterActivity.this,
                        null,
                        "No internet connection found.");
                return;
            }

            // The click handler already runs on the main thread, so the bar appears at once; it
            // stays visible until one of the sign-up callbacks hides it.
            runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));

            Util.closeKeyboard(RegisterActivity.this);

            // Register the user

            String email = userEditText.getText().toString().toLowerCase(Locale.ROOT);
            String password = passwordEditText.getText().toString();
            String firstName = firstNameEditText.getText().toString();

            List<AuthUserAttribute> userAttributes = new ArrayList<>(3);
            userAttributes.add(new AuthUserAttribute(AuthUserAttributeKey.email(), email));
            userAttributes.add(new AuthUserAttribute(AuthUserAttributeKey.givenName(), firstName));
            // The form has no field for a family name, so that attribute is always sent as an
            // empty string.
            userAttributes.add(new AuthUserAttribute(AuthUserAttributeKey.familyName(), ""));

            AuthSignUpOptions options = AuthSignUpOptions.builder().userAttributes(userAttributes).build();

            Amplify.Auth.signUp(
                    email,
                    password,
                    options,
                    result -> {
                        // The bar is hidden before completion is checked; if sign-up is not
                        // complete, nothing else happens and the user stays on this form.
                        runOnUiThread(() -> progressBar.setVisibility(View.GONE));

                        if(result.isSignUpComplete()) {
                            Log.d(TAG, "Signed up. User ID = " + result.getUser().getUsername());

                            // store email and first name locally in profile
                            SharedPreferences preferences = getSharedPreferences("com.ixvolix", MODE_PRIVATE);
                            // Any profile JSON already stored is reused (null when none exists),
                            // so only email and first name are overwritten; apply writes the
                            // result back asynchronously.
                            Profile profile = new Profile(preferences.getString("profile", null));

                            profile.setEmail(email);
                            profile.setFirstName(firstName);

                            preferences.edit().putString("profile", profile.toJson()).apply();

                            // firebase analytics
                            Bundle bundle = new Bundle();
                            bundle.putString("user", email);
                            mFirebaseAnalytics.logEvent("register", bundle);

                            // The email is passed in the "username" extra because the confirm
                            // screen needs it to confirm and resend the code; finish removes this
                            // form so Back does not return to it.
                            Intent goToNextActivity = new Intent(RegisterActivity.this, RegisterConfirmActivity.class);
                            goToNextActivity.putExtra("username", email);
                            startActivity(goToNextActivity);
                            finish();
                        }
                    },
                    error -> {
                        Log.d(TAG, "Sign up failed.", error);
                        // An already-registered email gets a fixed message; every other failure
                        // shows the exception's own message.
                        if(error instanceof AuthException.UsernameExistsException) {
                            runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                ViewHelper.showDialog(RegisterActivity.this,
                                        null,
                                        "This email address is already registered.");
                            });
                        }
                        else {
                            runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                ViewHelper.showDialog(RegisterActivity.this,
                                        null,
                                        error.getMessage());
                            });
                        }
                    }
            );
        });

        // Support press enter on password
        passwordEditText.setOnEditorActionListener((textView, i, keyEvent) -> {
            // Both Done and Send keyboard actions go through performClick, so they get exactly the
            // same validation and flow as a tap.
            if (i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_ACTION_SEND) {
                registerButton.performClick();
                return true;
            }
            return false;
        });

        loginText.setOnClickListener(view -> {
            Intent goToNextActivity = new Intent(RegisterActivity.this, LoginActivity.class);
            // With CLEAR_TOP, a LoginActivity already in the back stack is brought forward and the
            // activities above it are dropped, instead of stacking a new copy.
            goToNextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goToNextActivity);
            finish();
        });
    }
}
