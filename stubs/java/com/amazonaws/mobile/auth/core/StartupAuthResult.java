// Stand-in for the AWS Mobile SDK's result of resuming a session.
package com.amazonaws.mobile.auth.core;

public class StartupAuthResult {

    private final boolean userSignedIn;

    public StartupAuthResult(boolean userSignedIn) {
        this.userSignedIn = userSignedIn;
    }

    public boolean isUserSignedIn() {
        return userSignedIn;
    }
}
