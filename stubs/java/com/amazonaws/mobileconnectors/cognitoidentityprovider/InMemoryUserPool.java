// Stand-in for the AWS Cognito user pool service itself, shared by CognitoUserPool and Amplify Auth: users,
// confirmation and reset codes and the signed-in user, kept in memory (the real one is a sign-in service
// that can't be reached here). Codes are "sent" by logging them.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.util.Log;

import com.amazonaws.services.cognitoidentityprovider.model.AmazonCognitoIdentityProviderException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class InMemoryUserPool {

    private static final String TAG = InMemoryUserPool.class.getSimpleName();

    private static final Map<String, User> users = new HashMap<>();
    private static final Random random = new Random();
    private static String currentUsername;
    private static String resetUsername;
    private static String resetCode;

    private InMemoryUserPool() {
    }

    /**
     * No password policy is checked here, unlike Cognito, which rejects a password that breaks the
     * pool's policy with InvalidPasswordException.
     */
    public static void signUp(String username, String password, Map<String, String> attributes) {
        if (users.containsKey(username)) {
            Log.w(TAG, "Sign up refused, username taken: " + username);
            throw new UsernameExistsException("An account with the given email already exists.");
        }
        User user = new User(password, attributes);
        users.put(username, user);
        Log.i(TAG, "Signed up " + username + " " + attributes);
        sendConfirmationCode(username, user);
    }

    public static void confirmSignUp(String username, String code) {
        User user = findUser(username);
        if (!code.equals(user.confirmationCode)) {
            Log.w(TAG, "Wrong confirmation code for " + username + ": " + code);
            throw codeMismatch();
        }
        user.confirmed = true;
        Log.i(TAG, "Confirmed " + username);
    }

    public static void resendConfirmationCode(String username) {
        sendConfirmationCode(username, findUser(username));
    }

    public static void signIn(String username, String password) {
        User user = findUser(username);
        if (!password.equals(user.password)) {
            Log.w(TAG, "Wrong password for " + username);
            throw new NotAuthorizedException("Incorrect username or password.");
        }
        if (!user.confirmed) {
            Log.w(TAG, "Not confirmed yet: " + username);
            throw new UserNotConfirmedException("User is not confirmed.");
        }
        currentUsername = username;
        Log.i(TAG, "Signed in " + username);
    }

    // The signed-in username, or null when nobody is signed in.
    public static String getCurrentUsername() {
        return currentUsername;
    }

    public static void forgotPassword(String username) {
        findUser(username);
        resetUsername = username;
        resetCode = newCode();
        Log.i(TAG, "Password reset code for " + username + ": " + resetCode);
    }

    // Applies to the user of the last forgotPassword call.
    public static void confirmForgotPassword(String newPassword, String code) {
        if (!code.equals(resetCode)) {
            Log.w(TAG, "Wrong password reset code: " + code);
            throw codeMismatch();
        }
        users.get(resetUsername).password = newPassword;
        resetCode = null;
        Log.i(TAG, "New password set for " + resetUsername);
    }

    private static User findUser(String username) {
        User user = users.get(username);
        if (user == null) {
            Log.w(TAG, "No such user: " + username);
            throw new UserNotFoundException("User does not exist.");
        }
        return user;
    }

    private static void sendConfirmationCode(String username, User user) {
        user.confirmationCode = newCode();
        Log.i(TAG, "Confirmation code for " + username + ": " + user.confirmationCode);
    }

    /**
     * Codes here never expire and stay valid until they are replaced, unlike Cognito's, which
     * expire after a set time.
     */
    private static String newCode() {
        return String.format(Locale.US, "%06d", random.nextInt(1000000));
    }

    private static AmazonCognitoIdentityProviderException codeMismatch() {
        return new AmazonCognitoIdentityProviderException("Invalid verification code provided, please try again.");
    }

    private static class User {

        String password;
        final Map<String, String> attributes;
        boolean confirmed;
        String confirmationCode;

        User(String password, Map<String, String> attributes) {
            this.password = password;
            this.attributes = attributes;
        }
    }
}
