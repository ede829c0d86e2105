// Stand-in for the Amplify Android SDK's result/error callback type.
package com.amplifyframework.core;

public interface Consumer<T> {

    void accept(T value);
}
