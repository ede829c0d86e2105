// Stand-in for the Amplify Android SDK's storage access levels (only the one the app uses).
package com.amplifyframework.storage;

public enum StorageAccessLevel {
    PUBLIC
}
