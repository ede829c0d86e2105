// Stand-in for the AWS Mobile SDK's CognitoUserPool, backed by the in-memory user pool (the real one is
// AWS Cognito, a sign-in service that can't be reached here).
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;

import com.amazonaws.mobile.config.AWSConfiguration;

public class CognitoUserPool {

    public CognitoUserPool(Context context, AWSConfiguration awsConfiguration) {
    }

    public CognitoUser getUser(String userId) {
        return new CognitoUser(userId);
    }

    // Never null, like the real SDK: the user id is null when nobody is signed in.
    public CognitoUser getCurrentUser() {
        return new CognitoUser(InMemoryUserPool.getCurrentUsername());
    }
}
