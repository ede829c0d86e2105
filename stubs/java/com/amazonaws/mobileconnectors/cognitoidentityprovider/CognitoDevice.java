// Stand-in for the AWS Mobile SDK's remembered device; the in-memory user pool remembers none (always null).
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoDevice {
}
