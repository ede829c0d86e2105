// Stand-in for the Amplify Android SDK's Storage error type.
package com.amplifyframework.storage;

public class StorageException extends Exception {

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
