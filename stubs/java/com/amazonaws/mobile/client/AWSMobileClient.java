// Stand-in for the AWS Mobile SDK's AWSMobileClient: hands out the configuration the app passes to
// CognitoUserPool (the real client talks to AWS Cognito, a sign-in service that can't be reached here).
package com.amazonaws.mobile.client;

import com.amazonaws.mobile.config.AWSConfiguration;

public class AWSMobileClient {

    private static final AWSMobileClient instance = new AWSMobileClient();

    private final AWSConfiguration configuration = new AWSConfiguration();

    private AWSMobileClient() {
    }

    public static AWSMobileClient getInstance() {
        return instance;
    }

    public AWSConfiguration getConfiguration() {
        return configuration;
    }
}
