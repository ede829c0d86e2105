// Stand-in for the AWS SDK's Cognito user pool error: the user has not confirmed the sign-up code yet.
package com.amazonaws.services.cognitoidentityprovider.model;

public class UserNotConfirmedException extends AmazonCognitoIdentityProviderException {

    public UserNotConfirmedException(String message) {
        super(message);
    }
}
