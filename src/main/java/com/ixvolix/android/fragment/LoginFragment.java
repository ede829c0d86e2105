/*
 * Presents a sign-in form, checks that both fields are filled, and authenticates the user against
 * a Cognito user pool in the background. The login click stores the lowercased username and the
 * password in fields that the shared authenticationHandler reads back when the SDK asks for
 * credentials, and again when it routes a failure. On success the identity manager's session is
 * resumed, then HomeActivity is started, the host activity finished and a "login" analytics event
 * logged. On failure the spinner is hidden and the user is sent to confirmation or shown a dialog.
 * The user pool is only built in onCreateView, so a login needs the view to have been created
 * first.
 */
package com.ixvolix.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.mobile.auth.core.StartupAuthResult;
import com.amazonaws.mobile.auth.core.StartupAuthResultHandler;
import com.amazonaws.mobile.auth.core.internal.util.ViewHelper;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvolix.android.R;
import com.ixvolix.android.Util;
import com.ixvolix.android.activity.HomeActivity;
import com.ixvolix.android.activity.PasswordResetActivity;
import com.ixvolix.android.activity.RegisterActivity;
import com.ixvolix.android.activity.RegisterConfirmActivity;

import java.util.Locale;

public class LoginFragment extends Fragment {


    private static final String LOG_TAG = LoginFragment.class.getSimpleName();

    private Button loginButton;
    private EditText userEditText;
    private EditText passwordEditText;

    /**
     * Built in onCreateView from the AWSMobileClient configuration and null before that.
     */
    private CognitoUserPool cognitoUserPool;
    /**
     * Credentials of the latest submitted attempt, written by the login click and read by
     * authenticationHandler in getAuthenticationDetails and onFailure.
     */
    private String username;
    private String password;
    private FirebaseAnalytics mFirebaseAnalytics;

    private ProgressBar progressBar;

    /**
     * The fragment argument representing the section number for the
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    public LoginFragment() {

    }
    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static LoginFragment newInstance(int sectionNumber) {
        LoginFragment fragment = new LoginFragment();
        // The section number goes into the arguments bundle rather than a field, because the
        // system restores arguments when it recreates the fragment.
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        loginButton = rootView.findViewById(R.id.buttonLogin);
        Button joinButton = rootView.findViewById(R.id.buttonJoin);
        Button forgotPasswordButton = rootView.findViewById(R.id.forgot_password_button);
        userEditText = rootView.findViewById(R.id.editTextUser);
        passwordEditText = rootView.findViewById(R.id.editTextPassword);
        progressBar = rootView.findViewById(R.id.progress_bar);

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Both fields are checked before deciding, so an empty email and an empty password
                // each get their error marker in the same tap.
                boolean errors = false;

                if (userEditText.getText().toString().isEmpty()) {
                    userEditText.setError("Please enter your email");
                    errors = true;
                }

                if (passwordEditText.getText().toString().isEmpty()) {
                    passwordEditText.setError("Please enter your password");
                    errors = true;
                }

                if (!errors) {
                    username = userEditText.getText().toString().toLowerCase(Locale.ROOT);
                    password = passwordEditText.getText().toString();

                    //check connection
                    if (!Util.isNetworkAvailable(getContext())) {
                        ViewHelper.showDialog(getActivity(), null, "No internet connection found.");
                    } else {
                        Log.e(LOG_TAG, "Logging in - username: " + username);

                        CognitoUser user = cognitoUserPool.getUser(username);

                        // Only onFailure hides the spinner again; on success the activity is
                        // finished instead.
                        progressBar.setVisibility(View.VISIBLE);

                        try {
                            // The session request runs off the main thread and reports back only
                            // through authenticationHandler's callbacks; an exception thrown
                            // synchronously is just logged.
                            user.getSessionInBackground(authenticationHandler);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Exception: " + e.toString());
                        }
                    }
                }

            }
        });

        joinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), RegisterActivity.class);
                // The raw typed text is forwarded under "USER", not the lowercased username, and
                // no validation runs first.
                intent.putExtra("USER", userEditText.getText().toString());
                startActivity(intent);
            }
        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Send and Done from the keyboard go through performClick, so they get the same
                // validation as a tap; other actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    loginButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PasswordResetActivity.class);
                intent.putExtra("USER", userEditText.getText().toString());
                startActivity(intent);
            }
        });

        // The pool must exist before the first login click, because the click listener calls
        // getUser on it.
        cognitoUserPool = new CognitoUserPool(getActivity(), AWSMobileClient.getInstance().getConfiguration());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        return rootView;
    }

    /**
     * One handler instance is shared by every login attempt, so its callbacks always see whatever
     * username and password the latest click stored.
     */
    private AuthenticationHandler authenticationHandler = new AuthenticationHandler() {

        @Override
        public void onSuccess(CognitoUserSession session, CognitoDevice newDevice) {

            Log.e(LOG_TAG, "Authenticated: " + session.getUsername());

            // The identity manager's session is resumed before navigating; isUserSignedIn is only
            // logged, and navigation does not depend on it.
            IdentityManager.getDefaultIdentityManager().resumeSession(getActivity(), new StartupAuthResultHandler() {
                @Override
                public void onComplete(StartupAuthResult authResults) {
                    Log.e(LOG_TAG, "resumeSession: " + authResults.isUserSignedIn());
                    // The callback can arrive after the fragment has left its activity, and
                    // getActivity then returns null, so returning here avoids starting an activity
                    // from a detached fragment.
                    if (getActivity() == null) {
                        return; // no longer attached
                    }
                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                    startActivity(intent);
                    getActivity().finish();

                    Bundle bundle = new Bundle();
                    // The user id is taken from the pool's current user after sign-in and sent as
                    // the "user" parameter of the "login" event.
                    bundle.putString("user", cognitoUserPool.getCurrentUser().getUserId());
                    mFirebaseAnalytics.logEvent("login", bundle);
                }
            });
        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation,
                                             String username) {
            Log.e(LOG_TAG, "getAuthenticationDetails: " + username);
            // The username here is the one the SDK passes in, but the password comes from the
            // field; if either is null, no details are set and continueTask is not called.
            if (username != null && password != null) {
                AuthenticationDetails authenticationDetails = new AuthenticationDetails(username, password, null);

                authenticationContinuation.setAuthenticationDetails(authenticationDetails);
                authenticationContinuation.continueTask();
                Log.e(LOG_TAG, "getAuthenticationDetails: continueTask");
            }
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
            Log.e(LOG_TAG, "getMFACode");
            continuation.continueTask();
        }

        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            Log.e(LOG_TAG, "authenticationChallenge");
            continuation.continueTask();
        }

        @Override
        public void onFailure(Exception exception) {
            // The spinner is hidden first because every branch below ends the attempt.
            progressBar.setVisibility(View.GONE);
            // An unconfirmed user is sent to confirmation with both credentials in the extras. An
            // unknown user and a wrong password share one generic message, and any other error
            // shows the exception's own message.
            if (exception instanceof UserNotConfirmedException) {
                Intent intent = new Intent(getActivity(), RegisterConfirmActivity.class);
                intent.putExtra("username", username);
                intent.putExtra("password", password);
                startActivity(intent);
            } else if (exception instanceof UserNotFoundException || exception instanceof NotAuthorizedException) {
                ViewHelper.showDialog(getActivity(), null, "Incorrect login.");
            } else {
                ViewHelper.showDialog(getActivity(), null, exception.getMessage());
            }

            Log.e(LOG_TAG, "Failed to login: " + exception.getMessage());
        }
    };


    /**
     * Only delegates to the superclass and adds no handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
