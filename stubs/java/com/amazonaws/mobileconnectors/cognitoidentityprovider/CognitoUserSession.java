// Stand-in for the AWS Mobile SDK's session of a signed-in Cognito user.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoUserSession {

    private final String username;

    public CognitoUserSession(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
