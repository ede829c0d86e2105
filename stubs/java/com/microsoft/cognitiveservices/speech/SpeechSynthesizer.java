// Stand-in for the Azure Speech SDK's SpeechSynthesizer, which has Azure's cloud speech service speak
// text on the device's speaker; neither can be had here. The speaker is the log: each text is logged
// under the tag "SpeechSynthesizer" as "speaking: <text>", and speaking completes at once.
package com.microsoft.cognitiveservices.speech;

import android.util.Log;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class SpeechSynthesizer {

    private static final String TAG = "SpeechSynthesizer";

    public SpeechSynthesizer(SpeechConfig speechConfig) {
        Log.d(TAG, "new synthesizer: " + speechConfig);
    }

    public Future<SpeechSynthesisResult> SpeakTextAsync(String text) {
        Log.i(TAG, "speaking: " + text);
        return CompletableFuture.completedFuture(new SpeechSynthesisResult());
    }

    public void close() {
        Log.d(TAG, "close");
    }
}
