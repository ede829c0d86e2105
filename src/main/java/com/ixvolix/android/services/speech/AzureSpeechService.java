/*
 * Speaks text through the Azure Speech SDK synthesizer and brackets each utterance with
 * onStartSpeaking and onStopSpeaking calls to every callback the TimerService returns. speak
 * starts synthesis asynchronously and returns at once. A shared cached thread pool then waits on
 * the SDK's Future and reports the stop, so the stop callbacks run on a pool thread, not on the
 * caller's thread. shutdown closes the synthesizer and clears the field.
 */
package com.ixvolix.android.services.speech;

import android.content.Context;
import android.util.Log;

import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.ixvolix.android.RecognitionCallback;
import com.ixvolix.android.services.TimerService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AzureSpeechService extends SpeechService {

    private final static String serviceRegion = "eastus";
    private final static String TAG = "AzureSpeechService";
    /**
     * Static, so it is shared by all instances. A cached pool adds threads as they are needed, so
     * overlapping speak calls each get their own waiter.
     */
    private final static ExecutorService s_executorService = Executors.newCachedThreadPool();
    private final TimerService mService;
    private SpeechSynthesizer synthesizer;

    public AzureSpeechService(Context context, TimerService service) {
        Log.d(TAG, "constructor");

        this.mService = service;

        SpeechConfig speechConfig = SpeechConfig.fromSubscription("YOUR_SUBSCRIPTION_KEY", serviceRegion);
        synthesizer = new SpeechSynthesizer(speechConfig);
    }

    @Override
    public void speak(String text) {
        Log.d(TAG, "speak: " + text);
        for (RecognitionCallback callback : mService.getRecognitionCallbacks())
            callback.onStartSpeaking();

        final Future<SpeechSynthesisResult> t = synthesizer.SpeakTextAsync(text);
        // report the end of speaking once the synthesizer has finished
        s_executorService.submit(() -> {
            try {
                // get() blocks this pool thread until synthesis finishes, and the result is then
                // closed to release it.
                t.get().close();
            } catch (Exception e) {
                Log.e(TAG, "speak: " + e);
            }
            Log.d(TAG, "speak: done");
            // This also runs after a failed synthesis, so listeners that received onStartSpeaking
            // still get an onStopSpeaking.
            for (RecognitionCallback callback : mService.getRecognitionCallbacks())
                callback.onStopSpeaking();
            return null;
        });
    }

    @Override
    public void shutdown() {
        if (synthesizer != null) {
            synthesizer.close();
            synthesizer = null;
        }
    }
}
