// Stand-in for the AWS Mobile SDK's IdentityManager: resuming a session reports whether a user is signed
// in to the in-memory user pool (the real one is AWS Cognito, a sign-in service that can't be reached here).
package com.amazonaws.mobile.auth.core;

import android.app.Activity;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.InMemoryUserPool;

public class IdentityManager {

    private static final String TAG = IdentityManager.class.getSimpleName();

    private static final IdentityManager defaultIdentityManager = new IdentityManager();

    public static IdentityManager getDefaultIdentityManager() {
        return defaultIdentityManager;
    }

    /**
     * Calls back synchronously here; the SDK resumes asynchronously.
     */
    public void resumeSession(Activity callingActivity, StartupAuthResultHandler startupAuthResultHandler) {
        boolean signedIn = InMemoryUserPool.getCurrentUsername() != null;
        Log.d(TAG, "resumeSession: user signed in: " + signedIn);
        startupAuthResultHandler.onComplete(new StartupAuthResult(signedIn));
    }
}
