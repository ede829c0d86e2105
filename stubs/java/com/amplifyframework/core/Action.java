// Stand-in for the Amplify Android SDK's no-value callback type.
package com.amplifyframework.core;

public interface Action {

    void call();
}
