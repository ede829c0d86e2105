package com.ixvolix.android.services.speech;

/**
 * Speaks text aloud and reports the start and stop of speaking to the TimerService's callbacks.
 */
public abstract class SpeechService {
    protected static final String TAG = "SpeechService";

    public abstract void speak(String text);

    public abstract void shutdown();
}
