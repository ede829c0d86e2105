// Stand-in for the Amplify Android SDK's signed-in user.
package com.amplifyframework.auth;

public class AuthUser {

    private final String username;

    public AuthUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
