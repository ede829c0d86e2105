/*
 * Resets a password in two steps. The first step takes an email and calls Amplify resetPassword;
 * on success panel1 is hidden and panel2 is shown. The second step checks the code and the new
 * password locally, then calls confirmResetPassword and finishes the screen when it succeeds.
 * Errors from either call appear in a dialog, and the toolbar progress bar is visible while a
 * request is outstanding.
 */
package com.ixvolix.android.activity;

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
import androidx.constraintlayout.widget.ConstraintLayout;

import com.amazonaws.mobile.auth.core.internal.util.ViewHelper;
import com.amplifyframework.core.Amplify;
import com.google.android.material.textfield.TextInputEditText;
import com.ixvolix.android.R;
import com.ixvolix.android.Util;

import java.util.Locale;
import java.util.Objects;

public class PasswordResetActivity extends AppCompatActivity {

    private static final String TAG = PasswordResetActivity.class.getSimpleName();

    private Button submitButton, confirmButton;
    private TextInputEditText emailText, newPasswordText, newPasswordText2, confirmationCodeText;
    /**
     * panel1 holds the email step and panel2 the code and new-password step; a successful
     * resetPassword call hides panel1 and shows panel2.
     */
    private ConstraintLayout panel1, panel2;
    private ProgressBar toolbarProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password_reset);

        setSupportActionBar(findViewById(R.id.topAppBar));
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setDisplayHomeAsUpEnabled(true);

        toolbarProgressBar = findViewById(R.id.toolbar_progress_bar);
        panel1 = findViewById(R.id.panel1);
        submitButton = findViewById(R.id.resetPassword);
        confirmButton = findViewById(R.id.buttonRegisterConfirm);
        emailText = findViewById(R.id.editTextUser);
        panel2 = findViewById(R.id.panel2);
        newPasswordText = findViewById(R.id.newPassword);
        newPasswordText2 = findViewById(R.id.newPassword2);
        confirmationCodeText = findViewById(R.id.confirmationCode);

        // Prefills the email from the "USER" extra, as LoginActivity does.
        emailText.setText(getIntent().getStringExtra("USER"));

        // Pressing Done or Send on the keyboard submits the email step.
        emailText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                submitButton.performClick();
                handled = true;
            }
            return handled;
        });

        submitButton.setOnClickListener(view -> {
            // Only emptiness is checked here; nothing validates the email's format before the
            // request.
            if (emailText.getText().toString().isEmpty()) {
                emailText.setError("Please enter your email");
                return;
            }
            if (!Util.isNetworkAvailable(getApplicationContext())) {
                ViewHelper.showDialog(PasswordResetActivity.this, null, "No internet connection found.");
                return;
            }
            // Lowercased with Locale.ROOT to match the form LoginActivity sends.
            String user = emailText.getText().toString().toLowerCase(Locale.ROOT);
            toolbarProgressBar.setVisibility(View.VISIBLE);
            // The callbacks can run off the main thread, so the panel swap and the dialog go
            // through runOnUiThread.
            Amplify.Auth.resetPassword(user, result -> {
                Log.i(TAG, result.toString());
                runOnUiThread(() -> {
                    toolbarProgressBar.setVisibility(View.GONE);
                    panel1.setVisibility(View.GONE);
                    panel2.setVisibility(View.VISIBLE);
                });
            }, error -> {
                Log.e(TAG, error.toString());
                runOnUiThread(() -> {
                    toolbarProgressBar.setVisibility(View.GONE);
                    ViewHelper.showDialog(PasswordResetActivity.this, null, error.getMessage());
                });
            });
        });

        // Done or Send on the repeat-password field submits the second step.
        newPasswordText2.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                confirmButton.performClick();
                handled = true;
            }
            return handled;
        });
        confirmButton.setOnClickListener(view -> {
            // The length check alone already rejects an empty field. Any six characters pass, with
            // no check for digits: "12345" fails, "abc123" passes.
            if (confirmationCodeText.getText().toString().isEmpty() || confirmationCodeText.getText().toString().length() != 6) {
                confirmationCodeText.setError("Please enter the confirmation code");
                return;
            }
            // Each check returns at its first failure, so only one problem is reported per tap,
            // unlike the login form.
            if (newPasswordText.getText().toString().isEmpty()) {
                newPasswordText.setError("Please enter a new password");
                return;
            }
            if (newPasswordText.getText().toString().length() < 8) {
                newPasswordText.setError("Password must be at least 8 characters");
                return;
            }
            // When the entries differ, both fields are flagged, since either one may hold the
            // typo.
            if (!newPasswordText.getText().toString().equals(newPasswordText2.getText().toString())) {
                newPasswordText.setError("Your password entries do not match");
                newPasswordText2.setError("Your password entries do not match");
                return;
            }
            if (!Util.isNetworkAvailable(getApplicationContext())) {
                ViewHelper.showDialog(PasswordResetActivity.this, null, "No internet connection found.");
                return;
            }

            // Only the new password and the code are sent; the email from the first step is not
            // passed to this call.
            String newPassword = newPasswordText.getText().toString();
            String confirmationCode = confirmationCodeText.getText().toString();
            toolbarProgressBar.setVisibility(View.VISIBLE);
            // On success the progress bar is hidden on the UI thread and the screen is finished.
            Amplify.Auth.confirmResetPassword(newPassword, confirmationCode, () -> {
                Log.i(TAG, "New password confirmed");
                runOnUiThread(() -> toolbarProgressBar.setVisibility(View.GONE));
                finish();
            }, error -> {
                Log.e(TAG, error.toString());
                runOnUiThread(() -> {
                    toolbarProgressBar.setVisibility(View.GONE);
                    ViewHelper.showDialog(PasswordResetActivity.this, null, error.getMessage());
                });
            });
        });
    }
}
