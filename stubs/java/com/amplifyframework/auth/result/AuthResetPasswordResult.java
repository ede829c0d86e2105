// Stand-in for the Amplify Android SDK's result of a password reset request (a code was sent; confirm it next).
package com.amplifyframework.auth.result;

public class AuthResetPasswordResult {

    private final String username;

    public AuthResetPasswordResult(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        return "AuthResetPasswordResult{username=" + username + ", nextStep=CONFIRM_RESET_PASSWORD_WITH_CODE}";
    }
}
