// Stand-in for the AWS Mobile SDK's configuration (awsconfiguration.json); the in-memory user pool needs none.
package com.amazonaws.mobile.config;

public class AWSConfiguration {
}
