// Stand-in for the AWS Mobile SDK's callback for resuming a session.
package com.amazonaws.mobile.auth.core;

public interface StartupAuthResultHandler {

    void onComplete(StartupAuthResult authResults);
}
