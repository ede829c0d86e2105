// Stand-in for the Amplify Android SDK's result of sign-up, confirm sign-up and resend code.
package com.amplifyframework.auth.result;

import com.amplifyframework.auth.AuthUser;

public class AuthSignUpResult {

    private final boolean signUpComplete;
    private final AuthUser user;

    public AuthSignUpResult(boolean signUpComplete, AuthUser user) {
        this.signUpComplete = signUpComplete;
        this.user = user;
    }

    public boolean isSignUpComplete() {
        return signUpComplete;
    }

    public AuthUser getUser() {
        return user;
    }
}
