// Stand-in for the AWS Mobile SDK's MFA continuation; the in-memory user pool never asks for MFA.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface MultiFactorAuthenticationContinuation {

    void continueTask();
}
