// Stand-in for the AWS Mobile SDK's auth challenge continuation; the in-memory user pool never sends challenges.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface ChallengeContinuation {

    void continueTask();
}
