// Stand-in for the Amplify Android SDK's Auth category: sign-up, sign-in and password reset against the
// in-memory user pool that CognitoUserPool uses too (the real one is AWS Cognito, a sign-in service that
// can't be reached here). Callbacks run synchronously on the caller's thread.
package com.amplifyframework.auth;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.InMemoryUserPool;
import com.amazonaws.services.cognitoidentityprovider.model.AmazonCognitoIdentityProviderException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;
import com.amplifyframework.auth.options.AuthSignUpOptions;
import com.amplifyframework.auth.result.AuthResetPasswordResult;
import com.amplifyframework.auth.result.AuthSignInResult;
import com.amplifyframework.auth.result.AuthSignUpResult;
import com.amplifyframework.core.Action;
import com.amplifyframework.core.Consumer;

import java.util.HashMap;
import java.util.Map;

public class AuthCategory {

    public AuthCategory() {
    }

    public void signUp(String username, String password, AuthSignUpOptions options,
                       Consumer<AuthSignUpResult> onSuccess, Consumer<AuthException> onError) {
        Map<String, String> attributes = new HashMap<>();
        for (AuthUserAttribute attribute : options.getUserAttributes()) {
            attributes.put(attribute.getKey().getKeyString(), attribute.getValue());
        }
        try {
            InMemoryUserPool.signUp(username, password, attributes);
        } catch (UsernameExistsException e) {
            onError.accept(new AuthException.UsernameExistsException(e.getMessage(), e));
            return;
        }
        onSuccess.accept(new AuthSignUpResult(true, new AuthUser(username)));
    }

    public void confirmSignUp(String username, String confirmationCode,
                              Consumer<AuthSignUpResult> onSuccess, Consumer<AuthException> onError) {
        try {
            InMemoryUserPool.confirmSignUp(username, confirmationCode);
        } catch (AmazonCognitoIdentityProviderException e) {
            onError.accept(new AuthException(e.getMessage(), e));
            return;
        }
        onSuccess.accept(new AuthSignUpResult(true, new AuthUser(username)));
    }

    public void resendSignUpCode(String username,
                                 Consumer<AuthSignUpResult> onSuccess, Consumer<AuthException> onError) {
        try {
            InMemoryUserPool.resendConfirmationCode(username);
        } catch (AmazonCognitoIdentityProviderException e) {
            onError.accept(new AuthException(e.getMessage(), e));
            return;
        }
        onSuccess.accept(new AuthSignUpResult(true, new AuthUser(username)));
    }

    public void signIn(String username, String password,
                       Consumer<AuthSignInResult> onSuccess, Consumer<AuthException> onError) {
        try {
            InMemoryUserPool.signIn(username, password);
        } catch (UserNotFoundException | NotAuthorizedException e) {
            onError.accept(new AuthException.NotAuthorizedException("Incorrect username or password.", e));
            return;
        } catch (UserNotConfirmedException e) {
            onError.accept(new AuthException.UserNotConfirmedException(e.getMessage(), e));
            return;
        }
        // Sign-in here always reports complete, while with Amplify a sign-in can stop at a further
        // step, such as an MFA challenge, and report not complete.
        onSuccess.accept(new AuthSignInResult(true));
    }

    public AuthUser getCurrentUser() {
        String username = InMemoryUserPool.getCurrentUsername();
        return username == null ? null : new AuthUser(username);
    }

    public void resetPassword(String username,
                              Consumer<AuthResetPasswordResult> onSuccess, Consumer<AuthException> onError) {
        try {
            InMemoryUserPool.forgotPassword(username);
        } catch (AmazonCognitoIdentityProviderException e) {
            onError.accept(new AuthException(e.getMessage(), e));
            return;
        }
        onSuccess.accept(new AuthResetPasswordResult(username));
    }

    // Like the real SDK, applies to the user of the last resetPassword call.
    public void confirmResetPassword(String newPassword, String confirmationCode,
                                     Action onSuccess, Consumer<AuthException> onError) {
        try {
            InMemoryUserPool.confirmForgotPassword(newPassword, confirmationCode);
        } catch (AmazonCognitoIdentityProviderException e) {
            onError.accept(new AuthException(e.getMessage(), e));
            return;
        }
        onSuccess.call();
    }
}
