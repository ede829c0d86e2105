// Stand-in for the Amplify Android SDK's result of sign-in.
package com.amplifyframework.auth.result;

public class AuthSignInResult {

    private final boolean signInComplete;

    public AuthSignInResult(boolean signInComplete) {
        this.signInComplete = signInComplete;
    }

    public boolean isSignInComplete() {
        return signInComplete;
    }
}
