// Stand-in for the AWS SDK's Cognito user pool error: no user with that name.
package com.amazonaws.services.cognitoidentityprovider.model;

public class UserNotFoundException extends AmazonCognitoIdentityProviderException {

    public UserNotFoundException(String message) {
        super(message);
    }
}
