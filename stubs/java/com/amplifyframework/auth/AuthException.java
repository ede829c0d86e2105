// Stand-in for the Amplify Android SDK's Auth error type and the subtypes the app tells apart.
package com.amplifyframework.auth;

public class AuthException extends Exception {

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }

    public static class NotAuthorizedException extends AuthException {

        public NotAuthorizedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class UserNotConfirmedException extends AuthException {

        public UserNotConfirmedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class UsernameExistsException extends AuthException {

        public UsernameExistsException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
