// Stand-in for the AWS Mobile SDK's CognitoUser: starting a session asks the handler for the password and
// checks it against the in-memory user pool (the real one is AWS Cognito, which can't be reached here).
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;

public class CognitoUser {

    private static final String TAG = CognitoUser.class.getSimpleName();

    private final String userId;

    CognitoUser(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    // Runs synchronously on the caller's thread.
    public void getSessionInBackground(AuthenticationHandler callback) {
        Log.d(TAG, "Asking for authentication details of " + userId);
        callback.getAuthenticationDetails(new AuthenticationContinuation(callback), userId);
    }
}
