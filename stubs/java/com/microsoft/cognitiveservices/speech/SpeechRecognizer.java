// Stand-in for the Azure Speech SDK's SpeechRecognizer, which streams the microphone to Azure's cloud
// speech service; neither can be had here. The microphone is speakIntoMicrophone(text): while a
// recognizer is recognizing, a phrase said there raises its `recognizing` and `recognized` events
// with that text, on the caller's thread. Starting and stopping complete at once.
package com.microsoft.cognitiveservices.speech;

import android.util.Log;

import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

public class SpeechRecognizer {

    private static final String TAG = "SpeechRecognizer";
    private static final List<SpeechRecognizer> active = new CopyOnWriteArrayList<>();

    public final EventHandlerImpl<SpeechRecognitionEventArgs> recognizing = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechRecognitionEventArgs> recognized = new EventHandlerImpl<>();

    public SpeechRecognizer(SpeechConfig speechConfig) {
        Log.d(TAG, "new recognizer: " + speechConfig);
    }

    /**
     * The microphone: a phrase said while recognizers are recognizing. Returns how many heard it.
     */
    public static int speakIntoMicrophone(String text) {
        Log.i(TAG, "heard: " + text);
        int heard = 0;
        for (SpeechRecognizer recognizer : active) {
            heard++;
            recognizer.recognizing.fireEvent(recognizer,
                    new SpeechRecognitionEventArgs(new SpeechRecognitionResult(text, ResultReason.RecognizedSpeech)));
            recognizer.recognized.fireEvent(recognizer,
                    new SpeechRecognitionEventArgs(new SpeechRecognitionResult(text, ResultReason.RecognizedSpeech)));
        }
        return heard;
    }

    public Future<Void> startContinuousRecognitionAsync() {
        Log.d(TAG, "start recognizing");
        if (!active.contains(this)) active.add(this); // started twice, it still hears each phrase once
        return CompletableFuture.completedFuture(null);
    }

    public Future<Void> stopContinuousRecognitionAsync() {
        Log.d(TAG, "stop recognizing");
        active.remove(this);
        return CompletableFuture.completedFuture(null);
    }

    public Future<Void> startKeywordRecognitionAsync(KeywordRecognitionModel model) {
        return startContinuousRecognitionAsync();
    }

    public Future<Void> stopKeywordRecognitionAsync() {
        return stopContinuousRecognitionAsync();
    }

    public void close() {
        active.remove(this);
    }
}
