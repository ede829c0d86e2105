// Stand-in for the Amplify Android SDK's entry point: the Auth and Storage categories the app uses (the real ones talk to AWS Cognito and S3, which can't be reached here).
package com.amplifyframework.core;

import com.amplifyframework.auth.AuthCategory;
import com.amplifyframework.storage.StorageCategory;

public final class Amplify {

    public static final AuthCategory Auth = new AuthCategory();
    public static final StorageCategory Storage = new StorageCategory();

    private Amplify() {
    }
}
