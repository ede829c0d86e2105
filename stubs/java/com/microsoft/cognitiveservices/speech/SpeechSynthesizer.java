// Stand-in for the Azure Speech SDK's SpeechSynthesizer, which has Azure's cloud speech service speak
// text on the device's speaker; neither can be had here. The speaker is the log: each text is logged
// under the tag "SpeechSynthesizer" as "speaking: <text>", and speaking takes a moment (100 ms), as
// on a speaker, so that it ends after the recognizer has stopped listening for it.
package com.microsoft.cognitiveservices.speech;

import android.util.Log;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SpeechSynthesizer {

    private static final String TAG = "SpeechSynthesizer";

    public SpeechSynthesizer(SpeechConfig speechConfig) {
        Log.d(TAG, "new synthesizer: " + speechConfig);
    }

    public Future<SpeechSynthesisResult> SpeakTextAsync(String text) {
        Log.i(TAG, "speaking: " + text);
        return CompletableFuture.supplyAsync(SpeechSynthesisResult::new,
                CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS));
    }

    /**
     * Only logs; the SDK's close releases the synthesizer's native resources.
     */
    public void close() {
        Log.d(TAG, "close");
    }
}
