// Stand-in for the AWS Mobile SDK's continuation that takes the user's credentials and finishes sign-in
// against the in-memory user pool, reporting to the handler (the real one calls AWS Cognito).
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.InMemoryUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.services.cognitoidentityprovider.model.AmazonCognitoIdentityProviderException;

public class AuthenticationContinuation {

    private final AuthenticationHandler callback;
    private AuthenticationDetails authenticationDetails;

    public AuthenticationContinuation(AuthenticationHandler callback) {
        this.callback = callback;
    }

    public void setAuthenticationDetails(AuthenticationDetails authenticationDetails) {
        this.authenticationDetails = authenticationDetails;
    }

    /**
     * Always runs on the calling thread; the SDK may run it in the background.
     */
    public void continueTask() {
        String userId = authenticationDetails.getUserId();
        try {
            InMemoryUserPool.signIn(userId, authenticationDetails.getPassword());
        } catch (AmazonCognitoIdentityProviderException e) {
            callback.onFailure(e);
            return;
        }
        callback.onSuccess(new CognitoUserSession(userId), null);
    }
}
