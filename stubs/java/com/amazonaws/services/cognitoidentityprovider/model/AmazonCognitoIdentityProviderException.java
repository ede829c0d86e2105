// Stand-in for the AWS SDK's base error of the Cognito user pool service.
package com.amazonaws.services.cognitoidentityprovider.model;

public class AmazonCognitoIdentityProviderException extends RuntimeException {

    public AmazonCognitoIdentityProviderException(String message) {
        super(message);
    }
}
