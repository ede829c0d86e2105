// Stand-in for the AWS SDK's Cognito user pool error: sign-up with a username already taken.
package com.amazonaws.services.cognitoidentityprovider.model;

public class UsernameExistsException extends AmazonCognitoIdentityProviderException {

    public UsernameExistsException(String message) {
        super(message);
    }
}
