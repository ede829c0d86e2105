/*
 * Turns speech from the platform SpeechRecognizer into command values for the rest of the app. The
 * constructor builds one recognizer and one reusable request Intent; listen() starts a recognition
 * pass, and the inner listener receives that pass's events. On a result, the top hypothesis is
 * lower-cased, trailing number words become digits, and processSpeechText maps the text to a
 * RecognitionCallback.SpeechCommand plus string arguments. Each callback the TimerService returns
 * is told when listening starts, stops, and which command was chosen, and an error during an
 * active pass schedules a new listen() 200 ms later.
 */
package com.ixvolix.android.services.listen;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.widget.Toast;

import com.ixvolix.android.RecognitionCallback;
import com.ixvolix.android.services.TimerService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuiltinListenService extends ListenService {
    private static final String TAG = "BuiltinListenService";
    private final Context context;
    private final TimerService mService;
    private final AudioManager audioManager;
    private final SpeechRecognizer recognizer;
    private final Intent recognizerIntent;
    private final SpeechRecognitionListener recognitionListener;
    /**
     * Whether this class has muted the music stream itself. It is used only on the pre-API-23
     * branch of setMute, where AudioManager.isStreamMute is not available, so the class keeps its
     * own record.
     */
    private boolean muted;

    public BuiltinListenService(Context context, TimerService service) {
        this.context = context;
        this.mService = service;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognitionListener = new SpeechRecognitionListener();
        recognizer.setRecognitionListener(recognitionListener);
        // The Intent is built once and reused by every listen() call, so any extra changed here
        // applies to all later passes.
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        // These string keys ask the recognizer to treat input as complete after 500 ms of silence,
        // and request a minimum utterance length of 60000 ms.
        recognizerIntent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 500);
        recognizerIntent.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 60000);
    }

    @Override
    public void listen() {
        Log.e(TAG, "recognizer: " + recognizer);
        if (recognizer != null) {
            // Starts one asynchronous pass; its outcome arrives later through
            // SpeechRecognitionListener, not as a return value.
            recognizer.startListening(recognizerIntent);
        }
    }

    @Override
    public void stopListening() {
        if (recognizer != null) {
            recognizer.stopListening();
            // Callbacks are told of the stop here as well as in onEndOfSpeech, so a pass that
            // reaches both onEndOfSpeech and onResults calls onStopListening twice.
            for (RecognitionCallback recognitionCallback : mService.getRecognitionCallbacks()) {
                recognitionCallback.onStopListening();
            }
        }
    }

    /**
     * Mutes or unmutes the music stream. From API 23 it reads the current mute state and sends
     * ADJUST_MUTE only when muting a stream that is not yet muted; every other case sends
     * ADJUST_UNMUTE. Below API 23 it uses setStreamMute together with the muted flag, so a
     * repeated mute request is not sent again.
     */
    private void setMute(boolean mute) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (mute && !audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            } else {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            }
        } else {
            if (mute && !muted) {
                muted = true;
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            } else if (!mute) {
                muted = false;
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }
    }

    @Override
    public void shutdown() {
        if (recognizer != null) {
            // The recognizer field is final and is never recreated, so after destroy() this object
            // can no longer listen.
            recognizer.destroy();
        }
    }

    /**
     * Speech recognition
     */
    private class SpeechRecognitionListener implements RecognitionListener {
        /**
         * True from onReadyForSpeech until an error is handled. It gates the restart in onError,
         * so only an error after the recognizer became ready schedules a new listen(). Results do
         * not reset it.
         */
        private boolean listenActive = false;

        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.e(TAG, "onReadyForSpeech");
            listenActive = true;
            // Listeners learn that listening has begun only when the recognizer reports it is
            // ready, not when listen() is called.
            for (RecognitionCallback recognitionCallback : mService.getRecognitionCallbacks()) {
                recognitionCallback.onStartListening();
            }
        }

        @Override
        public void onBeginningOfSpeech() {
            Log.e(TAG, "onBeginningOfSpeech");
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] arg) {
            Log.e(TAG, "onBufferReceived");
        }

        @Override
        public void onEndOfSpeech() {
            Log.e(TAG, "onEndOfSpeech");

            for (RecognitionCallback recognitionCallback : mService.getRecognitionCallbacks()) {
                recognitionCallback.onStopListening();
            }
        }

        @Override
        public void onError(final int errorCode) {
            Log.e(TAG, "onError: " + errorCode + ", listenActive: " + listenActive);
            try {
                // An error while not active is only logged. While active, listening is stopped and
                // the flag is cleared, so a second error before the next ready event does not
                // schedule another restart. listen() is then posted to run 200 ms later.
                if (listenActive) {
                    stopListening();
                    listenActive = false;

                    // Continue listening - after a short delay
                    final Handler handler = new Handler();
                    // new Handler() binds to the looper of the thread running this callback, so
                    // the delayed listen() runs on that same thread.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listen();
                        }
                    }, 200);
                }
            } catch (Exception e) {
                // An exception here is shown only as a long toast. If it came from stopListening,
                // listenActive stays true and no restart is posted.
                Toast.makeText(context.getApplicationContext(), "----- ERROR -----", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onResults(Bundle bundle) {
            Log.e(TAG, "onResults");
            // Listening is stopped and callbacks are notified before the text is parsed, so
            // listeners see the stop before onRecognitionFinished.
            stopListening();

            List<String> results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Index 0 is the recognizer's top candidate. Lower-casing is required because every
            // phrase in processSpeechText is written in lower case.
            String text = results.get(0).toLowerCase();
            Log.e(TAG, "onResults: " + text);
            // Trailing number words become digits here; for example, "go to step three" becomes
            // "go to step 3".
            text = replaceNumbers(text);
            Log.e(TAG, "onResults 2: " + text);

            processSpeechText(text);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            Log.e(TAG, "onPartialResults");
            List<String> results = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Partial results are only logged; no command is chosen from them.
            Log.e(TAG, "onPartialResults... " + results.get(0));
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.e(TAG, "onEvent");
        }

        /**
         * Maps one lower-cased, digit-normalised phrase to a command and its arguments. An exact
         * phrase is looked up first. Anything else falls to an ordered chain of end-anchored
         * patterns where the first match wins, and text matching nothing is reported as NONE with
         * no arguments.
         */
        private void processSpeechText(String text) {
            Log.e(TAG, "processSpeechText: \"" + replaceNumbers(text) + "\"");
            List<String> args = new ArrayList<>();
            RecognitionCallback.SpeechCommand command = RecognitionCallback.SpeechCommand.NONE;

            // replaceNumbers runs again here. Digits produced by the call in onResults have no
            // number-word ending, so this second pass leaves them as they are.
            String textFinal = replaceNumbers(text);
            Pattern pattern;
            Matcher matcher;
            String arg;
            // Exact phrases only. Every other text, including longer sentences that end in one of
            // these phrases, goes to the default branch.
            switch (textFinal) {
                case "add favorite":
                    command = RecognitionCallback.SpeechCommand.ADD_FAVORITE;
                    break;
                case "read ingredients":
                case "read me the ingredients":
                case "read the ingredients":
                case "show ingredients":
                case "show me the ingredients":
                case "show the ingredients":
                case "list the ingredients":
                    command = RecognitionCallback.SpeechCommand.SHOW_INGREDIENTS;
                    break;
                case "back":
                case "backward":
                case "previous step":
                case "go back":
                    command = RecognitionCallback.SpeechCommand.BACK;
                    break;
                case "help":
                case "help me":
                case "show help":
                    command = RecognitionCallback.SpeechCommand.HELP;
                    break;
                // "8" and "got 8" are listed because replaceNumbers turns a trailing "it" into
                // "8", so a spoken "got it" arrives as "got 8".
                case "8":
                case "back to cooking":
                case "close help":
                case "close popup":
                case "close window":
                case "close":
                case "got 8":
                case "got it":
                case "hide popup":
                case "hide window":
                case "thank you":
                case "thanks":
                case "it":
                    command = RecognitionCallback.SpeechCommand.HELP_CLOSE;
                    break;
                case "max volume":
                case "sound max":
                case "volume max":
                    command = RecognitionCallback.SpeechCommand.VOLUME_MAX;
                    break;
                case "decrease volume":
                case "sound down":
                case "volume down":
                    command = RecognitionCallback.SpeechCommand.VOLUME_DOWN;
                    break;
                case "increase volume":
                case "sound up":
                case "volume up":
                    command = RecognitionCallback.SpeechCommand.VOLUME_UP;
                    break;
                case "text":
                case "sext":
                case "what's next":
                case "continue":
                case "what happens next":
                case "next":
                case "what next":
                case "flex":
                case "sex":
                case "hex":
                case "go forward":
                case "next instruction":
                case "next step":
                case "now what":
                    command = RecognitionCallback.SpeechCommand.NEXT;
                    break;
                case "remove favorite":
                    command = RecognitionCallback.SpeechCommand.REMOVE_FAVORITE;
                    break;
                case "start over":
                    command = RecognitionCallback.SpeechCommand.RESTART;
                    break;
                case "repeat":
                case "again":
                case "do what":
                case "repeat step":
                case "what":
                case "repeat that":
                case "what was that":
                case "what did you say":
                case "what you say":
                    command = RecognitionCallback.SpeechCommand.REPEAT;
                    break;
                case "show instructions":
                case "show me the instructions":
                case "read instructions":
                case "read the instructions":
                case "go back to cooking":
                case "return to cooking":
                case "show directions":
                case "show me the directions":
                case "show steps":
                case "show me the steps":
                case "show the steps":
                case "read me the instructions":
                case "show the instructions":
                case "show the directions":
                case "read me the directions":
                case "read directions":
                case "read steps":
                case "read me the steps":
                case "read the steps":
                case "read the directions":
                    command = RecognitionCallback.SpeechCommand.SHOW_STEPS;
                    break;
                case "stop cooking":
                case "stop listening":
                    command = RecognitionCallback.SpeechCommand.COOKING_STOP;
                    break;
                case "screen on":
                    command = RecognitionCallback.SpeechCommand.SCREEN_ON;
                    break;
                case "screen off":
                    command = RecognitionCallback.SpeechCommand.SCREEN_OFF;
                    break;
                default:
                    // Checks run in this order and the first match wins, which settles overlaps.
                    // For example, "so now what" also ends in "what", a REPEAT phrase, but the
                    // NEXT pattern is tried first. Most of these patterns need a space before the
                    // phrase, so they only fire on text that has words before it.
                    if (textFinal.matches(".* (continue|forward|next|next instruction|next step|now what|what next|what happens next|what's next)$")) {
                        command = RecognitionCallback.SpeechCommand.NEXT;
                    } else if (textFinal.matches(".* (previous step|back|backward)$")) {
                        command = RecognitionCallback.SpeechCommand.BACK;
                    } else if (textFinal.matches(".* (repeat|repeat that|repeat step|what|what did you say|what was that|what you say)$")) {
                        command = RecognitionCallback.SpeechCommand.REPEAT;
                    } else if (textFinal.matches(".* (start over|restart)$")) {
                        command = RecognitionCallback.SpeechCommand.RESTART;
                    } else if (textFinal.matches(".*(go to|ingredient|instruction|number|set|step|stop|stuck|top)\\s+\\d+$")) {
                        command = RecognitionCallback.SpeechCommand.STEP;
                        pattern = Pattern.compile(".* (\\d+)$");
                        matcher = pattern.matcher(textFinal);
                        if (matcher.find()) {
                            arg = matcher.group(1);
                        } else {
                            arg = "1";
                        }
                        Log.e(TAG, "STEP!!! #");
                        args.add(arg);
                    } else if (textFinal.matches(".* (stop listening|stop cooking)$")) {
                        command = RecognitionCallback.SpeechCommand.COOKING_STOP;
                    } else if (textFinal.matches(".* (screen off)$")) {
                        command = RecognitionCallback.SpeechCommand.SCREEN_OFF;
                    } else if (textFinal.matches(".* (screen on)$")) {
                        command = RecognitionCallback.SpeechCommand.SCREEN_ON;
                    } else if (textFinal.matches(".*((read|show|list)( me)?( the)? ingredients)$")) {
                        command = RecognitionCallback.SpeechCommand.SHOW_INGREDIENTS;
                    } else if (textFinal.matches(".*((return|go back) to cooking|(read|show|list)( me)?( the)? instructions|(read|show|list)( me)?( the)? directions|(read|show|list)( me)?( the)? steps)$")) {
                        command = RecognitionCallback.SpeechCommand.SHOW_STEPS;
                    } else if (textFinal.matches(".* (decrease volume|sound down|volume down)$")) {
                        command = RecognitionCallback.SpeechCommand.VOLUME_DOWN;
                    } else if (textFinal.matches(".* (max volume|sound max|volume max)$")) {
                        command = RecognitionCallback.SpeechCommand.VOLUME_MAX;
                    } else if (textFinal.matches(".* (increase volume|sound up|volume up)$")) {
                        command = RecognitionCallback.SpeechCommand.VOLUME_UP;
                    } else if (textFinal.matches(".* (help|help me|show help)$")) {
                        command = RecognitionCallback.SpeechCommand.HELP;
                    } else if (textFinal.matches(".* ((back )?to cooking|close|close help|close popup|close window|(got )?8|(got )?it|hide popup|hide window|thank you|thanks)$")) {
                        command = RecognitionCallback.SpeechCommand.HELP_CLOSE;
                    } else if (textFinal.matches(".*(how many|how much)( \\w+){1,3}$")) {
                        command = RecognitionCallback.SpeechCommand.HOW_MANY;
                        String match = "";
                        pattern = Pattern.compile("(how many|how much)(( \\w+){1,3})$");
                        matcher = pattern.matcher(textFinal);
                        if (matcher.find()) {
                            match = matcher.group(2);
                        }
                        if (match != null && !match.isEmpty()) {
                            args.add(match);
                        }
                    } else if (textFinal.matches(".*(restart) timer( \\d+)?$")) {
                        command = RecognitionCallback.SpeechCommand.TIMER_RESTART;
                        pattern = Pattern.compile(".* (\\d+)$");
                        matcher = pattern.matcher(textFinal);
                        if (matcher.find()) {
                            arg = matcher.group(1);
                        } else {
                            arg = "1";
                        }
                        args.add(arg);
                    } else if (textFinal.matches(".*(show) timer( \\d+)?$")) {
                        command = RecognitionCallback.SpeechCommand.TIMER_SHOW;
                        pattern = Pattern.compile(".* (\\d+)$");
                        matcher = pattern.matcher(textFinal);
                        if (matcher.find()) {
                            arg = matcher.group(1);
                        } else {
                            arg = "1";
                        }
                        args.add(arg);
                    } else if (textFinal.matches(".*(resume|start) timer( \\d+)?$")) {
                        command = RecognitionCallback.SpeechCommand.TIMER_START;
                        pattern = Pattern.compile(".* (\\d+)$");
                        matcher = pattern.matcher(textFinal);
                        if (matcher.find()) {
                            arg = matcher.group(1);
                        } else {
                            arg = "1";
                        }
                        args.add(arg);
                    } else if (textFinal.matches(".*(pause) timer( \\d+)?$")) {
                        command = RecognitionCallback.SpeechCommand.TIMER_STOP;
                        pattern = Pattern.compile(".* (\\d+)$");
                        matcher = pattern.matcher(textFinal);
                        if (matcher.find()) {
                            arg = matcher.group(1);
                        } else {
                            arg = "1";
                        }
                        args.add(arg);
                    } else if (!textFinal.matches(".*(add|at|set)( a)? timer$")) {
                        if (textFinal.matches(".*(cancel|delete|remove|stop) timer( \\d+)?$")) {
                            command = RecognitionCallback.SpeechCommand.TIMER_REMOVE;
                            pattern = Pattern.compile(".* (\\d+)$");
                            matcher = pattern.matcher(textFinal);
                            if (matcher.find()) {
                                arg = matcher.group(1);
                            } else {
                                arg = "1";
                            }
                            args.add(arg);
                        } else if (textFinal.matches(".*(test)( a)? timer$")) {
                            command = RecognitionCallback.SpeechCommand.TIMER_ADD;
                            // TIMER_ADD carries the word "one" as its argument, not a digit.
                            args.add("one");
                        } else if (textFinal.matches(".*add favorite$")) {
                            command = RecognitionCallback.SpeechCommand.ADD_FAVORITE;
                        } else if (textFinal.matches(".*remove favorite$")) {
                            command = RecognitionCallback.SpeechCommand.REMOVE_FAVORITE;
                        }
                    }
                    break;
            }

            // Every registered callback receives the same args list and command. A phrase that
            // matched nothing is delivered as NONE with an empty list.
            for (RecognitionCallback recognitionCallback : mService.getRecognitionCallbacks()) {
                Log.e(TAG, "RecognitionCallback!");
                recognitionCallback.onRecognitionFinished(args, command);
            }
        }
    }
}
