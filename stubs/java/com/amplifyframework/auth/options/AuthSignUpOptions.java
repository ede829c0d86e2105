// Stand-in for the Amplify Android SDK's sign-up options: the user attributes to store.
package com.amplifyframework.auth.options;

import com.amplifyframework.auth.AuthUserAttribute;

import java.util.ArrayList;
import java.util.List;

public class AuthSignUpOptions {

    private final List<AuthUserAttribute> userAttributes;

    private AuthSignUpOptions(List<AuthUserAttribute> userAttributes) {
        this.userAttributes = userAttributes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<AuthUserAttribute> getUserAttributes() {
        return userAttributes;
    }

    public static class Builder {

        private List<AuthUserAttribute> userAttributes = new ArrayList<>();

        /**
         * Keeps the caller's list itself and accepts null, whereas the Amplify builder rejects
         * null and copies the items into its own list.
         */
        public Builder userAttributes(List<AuthUserAttribute> userAttributes) {
            this.userAttributes = userAttributes;
            return this;
        }

        public AuthSignUpOptions build() {
            return new AuthSignUpOptions(userAttributes);
        }
    }
}
