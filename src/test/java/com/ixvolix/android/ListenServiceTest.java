/*
 * Checks how spoken phrases become SpeechCommand values with arguments, and which listening and
 * speaking events are reported, for the listen services of TimerService. A fresh TimerService is
 * created for each test, with a Recorder registered as its recognition callback. The say helper
 * starts listening, waits for startListening, then feeds phrases through
 * SpeechRecognizer.speakIntoMicrophone and collects what each produced. The builtin service is
 * driven through Robolectric's ShadowSpeechRecognizer instead, and its restarts are counted from
 * its log lines.
 */
package com.ixvolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.ixvolix.android.model.CookingTimer;
import com.ixvolix.android.services.TimerService;
import com.ixvolix.android.services.listen.BuiltinListenService;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class ListenServiceTest {

    /** What the services report to a registered callback: commands as "NAME [args]", and the events. */
    private static class Recorder implements RecognitionCallback {
        /**
         * Copy-on-write lists can be added to from a callback thread while the test reads or
         * clears them, without extra locking.
         */
        final List<String> commands = new CopyOnWriteArrayList<>();
        final List<String> events = new CopyOnWriteArrayList<>();

        public void onRecognitionFinished(List<String> result, SpeechCommand command) {
            // Each entry is the command name plus the argument list's toString, so no arguments
            // give "NEXT []" and the argument " eggs" gives "HOW_MANY [ eggs]".
            commands.add(command + " " + result);
        }
        public void onStartListening() { events.add("startListening"); }
        public void onStopListening() { events.add("stopListening"); }
        public void onStartSpeaking() { events.add("startSpeaking"); }
        public void onStopSpeaking() { events.add("stopSpeaking"); }
        /**
         * The cooking and timer callbacks record nothing; these tests look only at commands and at
         * listening or speaking events.
         */
        public void onInitialize() { }
        public void onChangeStep(int step) { }
        public void onStopCooking() { }
        public void onStartTimer(CookingTimer timer) { }
        public void onStopTimer(CookingTimer timer) { }
        public void onAddTimer(CookingTimer timer) { }
        public void onRemoveTimer(CookingTimer timer) { }
        public void onShowTimer(CookingTimer timer) { }
        public void onReadTimer(List<CookingTimer> timers) { }
        public void onTimerTick(CookingTimer timer) { }
    }

    private ServiceController<TimerService> controller;
    private TimerService service;
    private final Recorder recorder = new Recorder();

    @Before
    public void createService() {
        // Created only, neither started nor bound, so the test calls listen and speak on the
        // instance directly.
        controller = Robolectric.buildService(TimerService.class).create();
        service = controller.get();
        service.registerRecognitionCallback(recorder);
    }

    @After
    public void destroyService() {
        controller.destroy();
        // An always-true wait gives the destroy's pending work one pass of TestSupport.waitFor
        // before the next test.
        TestSupport.waitFor(() -> true);
    }

    /** Has the TimerService's AzureListenService listen, then says each phrase; returns what it made of them. */
    private List<String> say(String... phrases) {
        // Commands are cleared before each phrase, so each joined string holds only what that
        // phrase produced; a phrase that yields nothing gives an empty string. The read right
        // after speakIntoMicrophone relies on the result having been delivered before it returns.
        service.listen();
        TestSupport.waitFor(() -> recorder.events.contains("startListening"));
        List<String> heard = new ArrayList<>();
        for (String phrase : phrases) {
            recorder.commands.clear();
            SpeechRecognizer.speakIntoMicrophone(phrase);
            heard.add(String.join(", ", recorder.commands));
        }
        return heard;
    }

    @Test
    public void azureMapsExactPhrases() {
        // Exact phrases are matched regardless of case or trailing punctuation, and a phrase
        // matching no command is still reported as NONE.
        assertEquals(Arrays.asList("NEXT []", "BACK []", "SHOW_INGREDIENTS []", "NONE []"),
                say("Next step.", "Go back", "read me the ingredients", "hello there"));
    }

    @Test
    public void azureMapsPhrasesEndingInACommand() {
        // Phrases with words before the command still map, as long as they end with it.
        assertEquals(Arrays.asList("NEXT []", "REPEAT []", "ALL_INGREDIENTS []", "SHOW_INGREDIENTS []", "COOKING_STOP []"),
                say("Okay, what's next?", "could you repeat that", "please read me all the ingredients",
                        "now show the ingredients", "I said stop cooking."));
    }

    @Test
    public void azureMapsCommandsWithArguments() {
        // A number word becomes a digit (four gives 4), text after "how many" or "search for"
        // keeps its leading space, and "pause timer" with no number still yields TIMER_STOP with
        // 1.
        assertEquals(Arrays.asList("STEP [4]", "HOW_MANY [ eggs]", "SEARCH_FOR [ chicken soup]", "SEARCH_FOR [ minestrone]",
                        "TIMER_START [2]", "TIMER_STOP [1]"),
                say("Please read step four.", "how many eggs", "search for chicken soup", "search for minestrone",
                        "start timer two", "pause timer"));
    }

    @Test
    public void azureSpeechReportsStartAndStopOfSpeaking() {
        // With no phrases, say only starts listening and waits for it.
        say();
        recorder.events.clear();
        service.speak("Timer started.");
        // TestSupport.spoken is expected to hold just the one sentence sent to speech.
        assertEquals(Arrays.asList("Timer started."), TestSupport.spoken());
        assertTrue(recorder.events.contains("startSpeaking"));
        // Speaking ends with both stopSpeaking and stopListening; the wait accepts them in either
        // order.
        TestSupport.waitFor(() -> recorder.events.contains("stopSpeaking") && recorder.events.contains("stopListening"));
        // speaking stopped listening: a phrase said now is not taken
        recorder.commands.clear();
        SpeechRecognizer.speakIntoMicrophone("next step");
        // A phrase heard while not listening produces no command at all.
        assertTrue(recorder.commands.isEmpty());
    }

    @Test
    public void azureListensAgainAfterASecondListenAndASpokenAnswer() {
        // Two listen calls in a row followed by speech must still leave the service able to listen
        // again, so say then gets NEXT for "next".
        service.listen();
        service.listen();
        service.speak("Okay.");
        TestSupport.waitFor(() -> recorder.events.contains("stopListening"));
        assertEquals(Arrays.asList("NEXT []"), say("next"));
    }

    @Test
    public void builtinMapsAndroidRecognizerResults() {
        // The TimerService is passed for both constructor parameters, and the builtin service's
        // reports are expected in the recorder registered on it.
        BuiltinListenService builtin = new BuiltinListenService(service, service);
        builtin.listen();
        // Idling lets listen create the platform recognizer, which the shadow then exposes as the
        // latest one; its ready signal is reported as startListening.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        assertEquals(Arrays.asList("startListening"), recorder.events);

        // A result maps to the same commands as the Azure path, and listening is reported as
        // stopped after it.
        recognizer.triggerOnResults(results("Please read step four"));
        assertEquals(Arrays.asList("STEP [4]"), recorder.commands);
        assertEquals("stopListening", recorder.events.get(recorder.events.size() - 1));
        recorder.commands.clear();
        recognizer.triggerOnResults(results("How many eggs"));
        assertEquals(Arrays.asList("HOW_MANY [ eggs]"), recorder.commands);

        // an error while listening: it stops, and listens again after a short delay
        int listens = listenCalls();
        // The count is taken before the error, so the assertion sees exactly one new listen within
        // the 200 ms idled.
        recognizer.triggerOnError(android.speech.SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(listens + 1, listenCalls());
    }

    /**
     * Builds the bundle the platform recognizer hands to onResults, holding one recognized text.
     */
    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }

    /**
     * Counts the builtin service's log lines starting with "recognizer: ", which the test takes as
     * one per listen call.
     */
    private static int listenCalls() {
        return (int) ShadowLog.getLogsForTag("BuiltinListenService").stream()
                .filter(log -> log.msg.startsWith("recognizer: ")).count();
    }
}
