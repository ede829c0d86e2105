// Stand-in for the AWS SDK's Cognito user pool error: wrong password.
package com.amazonaws.services.cognitoidentityprovider.model;

public class NotAuthorizedException extends AmazonCognitoIdentityProviderException {

    public NotAuthorizedException(String message) {
        super(message);
    }
}
