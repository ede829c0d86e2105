/*
 * Turns Azure Speech SDK recognition results into voice commands for the callbacks held by a
 * TimerService. The constructor builds a SpeechRecognizer and attaches a recognized-event handler
 * that lowercases each final result, strips one trailing period or question mark and passes it to
 * processSpeechText. processSpeechText maps the phrase to a SpeechCommand and an optional
 * argument, first by exact phrase and then by an ordered chain of suffix regexes. listen and
 * stopListening start and stop either continuous or keyword-gated recognition on the main thread
 * and report completion to the callbacks from a shared background pool. Plain boolean fields carry
 * the shared state, and shutdown resumes itself after a pending stop finishes.
 */
package com.ixvolix.android.services.listen;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.microsoft.cognitiveservices.speech.KeywordRecognitionModel;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.ixvolix.android.RecognitionCallback;
import com.ixvolix.android.services.TimerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognition callbacks are fetched from the TimerService each time an event is dispatched, so
 * callbacks registered there after construction still receive later events.
 */
public class AzureListenService extends ListenService {

    /**
     * Azure region passed with the subscription key when the speech configuration is built in the
     * constructor.
     */
    private final static String serviceRegion = "eastus";
    private final static String TAG = "AzureListenService";
    /**
     * Static, so one cached pool is shared by every instance; its threads only block on SDK
     * futures and then run completion listeners.
     */
    private final static ExecutorService s_executorService = Executors.newCachedThreadPool();
    /**
     * Must be an Activity at runtime, because listen and stopListening cast it to Activity to post
     * work to the UI thread; it also supplies the cache directory and assets for the keyword
     * model.
     */
    private final Context context;
    private final TimerService mService;
    /**
     * Set to null by shutdown once it has been closed.
     */
    private SpeechRecognizer recognizer;
    /**
     * Loaded lazily by enableKeyword and reused for every keyword session afterwards.
     */
    private KeywordRecognitionModel kwsModel;
    /**
     * Set when the SDK reports a recognized keyword; it lets exactly one following phrase through
     * in keyword mode and is cleared after that phrase and on each listen.
     */
    private boolean foundKeyword = false;
    /**
     * Read by listen and stopListening to choose between keyword and continuous start and stop
     * calls.
     */
    private boolean useKeyword = false;
    /**
     * Set as soon as a start or stop is issued, before the SDK future completes, so repeated calls
     * are rejected while a start or stop is still in flight.
     */
    private boolean listening = false;
    /**
     * Set by shutdown while it waits for stopListening to finish; the stop completion listener
     * checks it to call shutdown again.
     */
    private boolean stopping = false;
    /**
     * True only between issuing a continuous stop and its completion, so results arriving while
     * the recognizer winds down are dropped.
     */
    private boolean skipProcessing = false;

    public AzureListenService(Context context, TimerService service) {
        Log.d(TAG, "constructor");

        this.context = context;
        this.mService = service;

        SpeechConfig speechConfig = SpeechConfig.fromSubscription("YOUR_SUBSCRIPTION_KEY", serviceRegion);
        recognizer = new SpeechRecognizer(speechConfig);

        recognizer.recognizing.addEventListener((o, speechRecognitionEventArgs) -> {
            final String text = speechRecognitionEventArgs.getResult().getText();
        });

        // The handler runs for every final result, including keyword detections, which arrive with
        // reason RecognizedKeyword and carry no command text.
        recognizer.recognized.addEventListener((o, speechRecognitionEventArgs) -> {
            // Discard results raised during a continuous stop so no command fires after the user
            // asked to stop listening.
            if (skipProcessing) return;

            if (speechRecognitionEventArgs.getResult().getReason() == ResultReason.RecognizedKeyword) {
                // Only arms the gate; the keyword result itself is never processed as a command.
                foundKeyword = true;
            } else {

                final String text = speechRecognitionEventArgs.getResult().getText();
                // Without keyword mode every phrase passes; with it, only the first phrase after a
                // keyword passes.
                if (!this.useKeyword || this.foundKeyword) {
                    // Only one trailing character is stripped, for example "Next step." becomes
                    // "next step", whereas "next step!" keeps its exclamation mark and is not
                    // matched by the exact-phrase switch.
                    if (text.endsWith(".") || text.endsWith("?")) {
                        String lowerText = text.toLowerCase();
                        this.processSpeechText(lowerText.substring(0, lowerText.length() - 1));
                    } else this.processSpeechText(text.toLowerCase());
                }
                // Cleared even when the phrase was ignored, so each keyword admits at most one
                // phrase.
                foundKeyword = false;
            }
        });
    }

    @Override
    public void listen() {
        // Guarding before the thread hop means a call made off the UI thread while already
        // listening returns without posting anything.
        if (listening) {
            Log.d(TAG, "listen() Already listening - abort");
            return;
        }

        // Off the main thread the same method is re-posted through runOnUiThread and this call
        // returns at once, so callers cannot assume recognition has started when listen returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Activity) context).runOnUiThread(this::listen);
            return;
        }

        Log.d(TAG, "listen()");
        final Future t;
        if (useKeyword) {
            // Resets the gate so a keyword heard in an earlier session cannot let the first phrase
            // of this one through.
            foundKeyword = false;
            t = recognizer.startKeywordRecognitionAsync(kwsModel);
        } else {
            t = recognizer.startContinuousRecognitionAsync();
        }
        // Set before the start future completes; a stopListening issued meanwhile is accepted and
        // issues its stop against a session that may still be starting.
        listening = true;

        // onStartListening is delivered on a pool thread, not the UI thread, and only if the start
        // future completes without throwing.
        setOnTaskCompletedListener(t, result -> {
            Log.d(TAG, "listen: success");
            for (RecognitionCallback callback : mService.getRecognitionCallbacks())
                callback.onStartListening();
        });
    }

    @Override
    public void stopListening() {
        // Mirrors listen: nothing is stopped or reported unless a start was issued earlier.
        if (!listening) {
            Log.d(TAG, "stopListening() Not listening - abort");
            return;
        }

        // Re-posted to the UI thread the same way as listen; shutdown relies on listening still
        // being true after this early return, so it waits instead of closing the recognizer.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Activity) context).runOnUiThread(this::stopListening);
            return;
        }

        Log.d(TAG, "stopListening()");
        final Future t;
        // Keyword sessions stop without setting skipProcessing, so a result arriving during a
        // keyword stop can still reach processSpeechText.
        if (useKeyword) {
            t = recognizer.stopKeywordRecognitionAsync();
        } else {
            Log.d(TAG, "stopContinuousRecognitionAsync");
            skipProcessing = true;
            t = recognizer.stopContinuousRecognitionAsync();
        }
        listening = false;

        setOnTaskCompletedListener(t, result -> {
            Log.d(TAG, "stopListening: " + listening);

            // Re-enables processing only after the SDK confirms the stop, so later sessions are
            // not muted.
            skipProcessing = false;

            for (RecognitionCallback callback : mService.getRecognitionCallbacks())
                callback.onStopListening();

            // Completes a shutdown that was waiting for this stop; by now listening is false, so
            // shutdown closes the recognizer.
            if (stopping) shutdown();
        });

    }

    @Override
    public void shutdown() {

        // Raised first so that a stop completion triggered from here calls shutdown again.
        stopping = true;
        if (recognizer != null) {
            // Closing is deferred while a session is active: the stop completion listener calls
            // shutdown again, which then reaches the close branch with listening false.
            if (listening) {
                // shutdown is resumed once stopping has completed
                stopListening();
                // stopping stays true here, which is what makes the stop completion call back into
                // shutdown.
                return;
            } else {
                recognizer.close();
                // Nulling it makes a repeated shutdown skip the close and only reset stopping.
                recognizer = null;
            }
        }

        // Reached only after the recognizer has been closed or was already null, so it never
        // clears a pending deferred shutdown.
        stopping = false;
    }

    /**
     * Runs on the thread that raised the recognized event, and every result, including
     * SpeechCommand.NONE, is delivered to all current callbacks through onRecognitionFinished.
     */
    private void processSpeechText(String speechText) {
        Log.d(TAG, "processSpeechText: \"" + replaceNumbers(speechText) + "\"");

        // The empty check happens before replaceNumbers, so an empty result produces no callback
        // at all, while any non-empty text produces one even if nothing matches.
        if (speechText.isEmpty()) return;

        // NONE and an empty argument remain when neither the switch nor any suffix regex matches.
        RecognitionCallback.SpeechCommand command = RecognitionCallback.SpeechCommand.NONE;
        String arg = "";
        // Matching runs on the text after replaceNumbers, so cases such as "8" and the digit
        // patterns below are tested against that output rather than the raw transcript.
        speechText = replaceNumbers(speechText);

        // Exact whole-phrase matches are tried first; each phrase maps to one command and none of
        // these cases set an argument.
        switch (speechText) {
            case "help":
            case "help me":
            case "show help":
            case "voice commands":
                command = RecognitionCallback.SpeechCommand.HELP;
                break;

            case "again":
            case "repeat":
            case "repeat step":
            case "repeat that":
            case "what":
            case "what did you say":
            case "what was that":
            case "what you say":
            case "do what":
                command = RecognitionCallback.SpeechCommand.REPEAT;
                break;

            case "back":
            case "backward":
            case "go back":
            case "previous ingredient":
            case "previous instruction":
            case "previous step":
                command = RecognitionCallback.SpeechCommand.BACK;
                break;

            case "continue":
            case "flex":
            case "go forward":
            case "hex":
            case "now what":
            case "sex":
            case "sext":
            case "text":
            case "next":
            case "next ingredient":
            case "next instruction":
            case "next step":
            case "what happens next":
            case "what next":
            case "what's next":
                command = RecognitionCallback.SpeechCommand.NEXT;
                break;

            case "start over":
                command = RecognitionCallback.SpeechCommand.RESTART;
                break;

            case "voice enable":
            case "start cooking":
            case "start listening":
                command = RecognitionCallback.SpeechCommand.COOKING_START;
                break;

            case "stop demo":
            case "stop cooking":
            case "stop listening":
                command = RecognitionCallback.SpeechCommand.COOKING_STOP;
                break;

            case "screen off":
                command = RecognitionCallback.SpeechCommand.SCREEN_OFF;
                break;

            case "screen on":
                command = RecognitionCallback.SpeechCommand.SCREEN_ON;
                break;

            case "read all ingredients":
            case "read me all the ingredients":
            case "read all the ingredients":
            case "show all ingredients":
            case "show all the ingredients":
            case "show me all the ingredients":
            case "all ingredients":
                command = RecognitionCallback.SpeechCommand.ALL_INGREDIENTS;
                break;

            case "list the ingredients":
            case "read ingredients":
            case "read the ingredients":
            case "read me the ingredients":
            case "show ingredients":
            case "show the ingredients":
            case "show me the ingredients":
                command = RecognitionCallback.SpeechCommand.SHOW_INGREDIENTS;
                break;

            case "more ingredients":
            case "read me more ingredients":
            case "read more ingredients":
            case "show more ingredients":
                command = RecognitionCallback.SpeechCommand.MORE_INGREDIENTS;
                break;

            case "go back to cooking":
            case "return to cooking":

            case "read directions":
            case "read the directions":
            case "read me the directions":
            case "show directions":
            case "show the directions":
            case "show me the directions":

            case "read instructions":
            case "read the instructions":
            case "read me the instructions":
            case "show the instructions":
            case "show instructions":
            case "show me the instructions":

            case "read steps":
            case "read the steps":
            case "read me the steps":
            case "show steps":
            case "show the steps":
            case "show me the steps":
                command = RecognitionCallback.SpeechCommand.SHOW_STEPS;
                break;

            case "close help":
            case "close window":
            case "close":
            case "close popup":
            case "hide popup":
            case "hide window":
            case "back to cooking":
            case "it":
            case "got it":
            case "8":
            case "got 8":
            case "thank you":
            case "thanks":
                command = RecognitionCallback.SpeechCommand.HELP_CLOSE;
                break;

            case "sound down":
            case "decrease volume":
            case "volume down":
                command = RecognitionCallback.SpeechCommand.VOLUME_DOWN;
                break;

            case "sound max":
            case "volume max":
            case "max volume":
                command = RecognitionCallback.SpeechCommand.VOLUME_MAX;
                break;

            case "sound up":
            case "increase volume":
            case "volume up":
                command = RecognitionCallback.SpeechCommand.VOLUME_UP;
                break;

            case "add favorite":
                command = RecognitionCallback.SpeechCommand.ADD_FAVORITE;
                break;

            case "remove favorite":
                command = RecognitionCallback.SpeechCommand.REMOVE_FAVORITE;
                break;

            case "load recipe":
                command = RecognitionCallback.SpeechCommand.LOAD_RECIPE;
                break;

            case "example recipe":
            case "example recipes":
                command = RecognitionCallback.SpeechCommand.EXAMPLE_RECIPES;
                break;

            case "my favorite":
            case "my favorites":
                command = RecognitionCallback.SpeechCommand.MY_FAVORITES;
                break;

            case "find recipes":
                command = RecognitionCallback.SpeechCommand.FIND_RECIPES;
                break;

            case "start demo":
                command = RecognitionCallback.SpeechCommand.DEMO_START;
                break;

            case "yes":
                command = RecognitionCallback.SpeechCommand.YES;
                break;

            case "no":
                command = RecognitionCallback.SpeechCommand.NO;
                break;

            // Suffix matching: the branches are tested top to bottom and the first match wins. For
            // example, "so now what" matches the NEXT pattern before the REPEAT pattern that ends
            // in "what", and "please go back to cooking" reaches SHOW_STEPS before the HELP_CLOSE
            // pattern for "back to cooking".
            default:
                // Most patterns require at least one word and a space before the phrase, because
                // the bare phrase is already handled by the switch.
                if (speechText.matches(".* (continue|forward|next|next ingredient|next instruction|next step|now what|what next|what happens next|what's next)$")) {
                    // "next" at the end
                    command = RecognitionCallback.SpeechCommand.NEXT;
                } else if (speechText.matches(".* (previous ingredient|previous instruction|previous step|back|backward)$")) {
                    // "back" at the end
                    command = RecognitionCallback.SpeechCommand.BACK;
                } else if (speechText.matches(".* (repeat|repeat that|repeat step|what|what did you say|what was that|what you say)$")) {
                    // "repeat" at the end
                    command = RecognitionCallback.SpeechCommand.REPEAT;
                } else if (speechText.matches(".* (start over|restart)$")) {
                    // "start over" at the end
                    command = RecognitionCallback.SpeechCommand.RESTART;
                } else if (speechText.matches(".*(go to|ingredient|instruction|number|set|step|stop|stuck|top)\\s+\\d+$")) {
                    // "go to step #" at the end
                    command = RecognitionCallback.SpeechCommand.STEP;
                    // Takes the trailing number as the step argument; "go to step 12" yields "12".
                    // If no single space precedes the digits, for example when a tab separates
                    // them, the argument falls back to "1".
                    Pattern p = Pattern.compile(".* (\\d+)$");
                    Matcher m = p.matcher(speechText);
                    if (m.find()) {
                        arg = m.group(1);
                    } else {
                        arg = "1";
                    }
                } else if (speechText.matches(".* (start listening|start cooking|voice enable)$")) {
                    // "start cooking" at the end
                    command = RecognitionCallback.SpeechCommand.COOKING_START;
                } else if (speechText.matches(".* (stop listening|stop cooking|stop demo)$")) {
                    // "stop cooking" at the end
                    command = RecognitionCallback.SpeechCommand.COOKING_STOP;
                } else if (speechText.matches(".* (screen off)$")) {
                    // "screen off" at the end
                    command = RecognitionCallback.SpeechCommand.SCREEN_OFF;
                } else if (speechText.matches(".* (screen on)$")) {
                    // "screen on" at the end
                    command = RecognitionCallback.SpeechCommand.SCREEN_ON;
                } else if (speechText.matches(".*((read|show|list)( me)? all( the)? ingredients)$")) {
                    // "all ingredients" at the end
                    command = RecognitionCallback.SpeechCommand.ALL_INGREDIENTS;
                } else if (speechText.matches(".*((read|show|list)( me)?( the)? ingredients)$")) {
                    // "read/show/list the ingredients" at the end
                    command = RecognitionCallback.SpeechCommand.SHOW_INGREDIENTS;
                } else if (speechText.matches(".* more ingredients$")) {
                    // "more ingredients" at the end
                    command = RecognitionCallback.SpeechCommand.MORE_INGREDIENTS;
                } else if (speechText.matches(".*((go back|return) to cooking|(read|show|list)( me)?( the)? directions|(read|show|list)( me)?( the)? instructions|(read|show|list)( me)?( the)? steps)$")) {
                    // "go back to cooking" at the end
                    command = RecognitionCallback.SpeechCommand.SHOW_STEPS;
                } else if (speechText.matches(".* (decrease volume|sound down|volume down)$")) {
                    // "volume down" at the end
                    command = RecognitionCallback.SpeechCommand.VOLUME_DOWN;
                } else if (speechText.matches(".* (max volume|volume max|sound max)$")) {
                    // "volume max" at the end
                    command = RecognitionCallback.SpeechCommand.VOLUME_MAX;
                } else if (speechText.matches(".* (increase volume|sound up|volume up)$")) {
                    // "volume up" at the end
                    command = RecognitionCallback.SpeechCommand.VOLUME_UP;
                } else if (speechText.matches(".* (help|help me|show help|voice commands)$")) {
                    // "help" at the end
                    command = RecognitionCallback.SpeechCommand.HELP;
                } else if (speechText.matches(".* ((back )?to cooking|close|close help|close popup|close window|(got )?8|(got )?it|hide popup|hide window|thank you|thanks)$")) {
                    // "back to cooking" at the end
                    command = RecognitionCallback.SpeechCommand.HELP_CLOSE;
                } else if (speechText.matches(".* yes$")) {
                    // "yes" at the end
                    command = RecognitionCallback.SpeechCommand.YES;
                } else if (speechText.matches(".* no$")) {
                    // "no" at the end
                    command = RecognitionCallback.SpeechCommand.NO;
                } else if (speechText.matches(".*(how many|how much)( \\w+){1,3}$")) {
                    // "How many/how much ___" at the end
                    command = RecognitionCallback.SpeechCommand.HOW_MANY;
                    // find() locates the phrase and the capture keeps its leading space and at
                    // most three following words, so "how many eggs" gives " eggs" and "so how
                    // much flour do i" gives " flour do i".
                    Pattern p = Pattern.compile("(how many|how much)(( \\w+){1,3})$");
                    Matcher m = p.matcher(speechText);
                    if (m.find()) {
                        arg = m.group(2);
                    }
                } else if (speechText.matches(".*(read) timer( \\d+)?$")) {
                    // "read timer" at the end
                    command = RecognitionCallback.SpeechCommand.TIMER_READ;
                    // The outer pattern makes the number optional: "read timer 2" gives argument
                    // "2" and plain "read timer" falls back to "1". The same extraction is
                    // repeated for the other timer commands below.
                    Pattern p = Pattern.compile(".* (\\d+)$");
                    Matcher m = p.matcher(speechText);
                    if (m.find()) {
                        arg = m.group(1);
                    } else {
                        arg = "1";
                    }
                } else if (speechText.matches(".*(restart) timer( \\d+)?$")) {
                    // "restart timer" at the end
                    command = RecognitionCallback.SpeechCommand.TIMER_RESTART;
                    Pattern p = Pattern.compile(".* (\\d+)$");
                    Matcher m = p.matcher(speechText);
                    if (m.find()) {
                        arg = m.group(1);
                    } else {
                        arg = "1";
                    }
                } else if (speechText.matches(".*(show) timer( \\d+)?$")) {
                    // "show timer" at the end
                    command = RecognitionCallback.SpeechCommand.TIMER_SHOW;
                    Pattern p = Pattern.compile(".* (\\d+)$");
                    Matcher m = p.matcher(speechText);
                    if (m.find()) {
                        arg = m.group(1);
                    } else {
                        arg = "1";
                    }
                } else if (speechText.matches(".*(resume|start) timer( \\d+)?$")) {
                    // "start timer" at the end
                    command = RecognitionCallback.SpeechCommand.TIMER_START;
                    Pattern p = Pattern.compile(".* (\\d+)$");
                    Matcher m = p.matcher(speechText);
                    if (m.find()) {
                        arg = m.group(1);
                    } else {
                        arg = "1";
                    }
                } else if (speechText.matches(".*(pause) timer( \\d+)?$")) {
                    // "pause timer" at the end
                    command = RecognitionCallback.SpeechCommand.TIMER_STOP;
                    Pattern p = Pattern.compile(".* (\\d+)$");
                    Matcher m = p.matcher(speechText);
                    if (m.find()) {
                        arg = m.group(1);
                    } else {
                        arg = "1";
                    }
                } else if (speechText.matches(".*(add|at|set)( a)? timer$")) {
                    // "add timer" at the end
                    // not implemented
                } else if (speechText.matches(".*(cancel|delete|remove|stop) timer( \\d+)?$")) {
                    // "stop timer" at the end
                    command = RecognitionCallback.SpeechCommand.TIMER_REMOVE;
                    Pattern p = Pattern.compile(".* (\\d+)$");
                    Matcher m = p.matcher(speechText);
                    if (m.find()) {
                        arg = m.group(1);
                    } else {
                        arg = "1";
                    }
                } else if (speechText.matches(".*(test)( a)? timer$")) {
                    // "test timer" at the end
                    command = RecognitionCallback.SpeechCommand.TIMER_ADD;
                    // This is the only argument given as a word rather than digits.
                    arg = "one";
                } else if (speechText.matches(".* add favorite$")) {
                    // "add favorite" at the end
                    command = RecognitionCallback.SpeechCommand.ADD_FAVORITE;
                } else if (speechText.matches(".* remove favorite$")) {
                    // "remove favorite" at the end
                    command = RecognitionCallback.SpeechCommand.REMOVE_FAVORITE;
                } else if (speechText.matches(".* start demo$")) {
                    // "start demo" at the end
                    command = RecognitionCallback.SpeechCommand.DEMO_START;
                } else if (speechText.matches(".* find recipes$")) {
                    // "find recipes" at the end
                    command = RecognitionCallback.SpeechCommand.FIND_RECIPES;
                } else if (speechText.matches(".* load recipe$")) {
                    // "load recipe" at the end
                    command = RecognitionCallback.SpeechCommand.LOAD_RECIPE;
                } else if (speechText.matches(".* example recipes?$")) {
                    // "example recipe(s)" at the end
                    command = RecognitionCallback.SpeechCommand.EXAMPLE_RECIPES;
                } else if (speechText.matches(".* my favorites?$")) {
                    // "my favorite(s)" at the end
                    command = RecognitionCallback.SpeechCommand.MY_FAVORITES;
                } else if (speechText.matches(".*(search for)( \\w+){1,5}$")) {
                    // "search for ______" at the end
                    command = RecognitionCallback.SpeechCommand.SEARCH_FOR;
                    // As with HOW_MANY, the argument keeps its leading space: "please search for
                    // chicken soup" gives " chicken soup", and at most five trailing words are
                    // accepted.
                    Pattern p = Pattern.compile("(search for)(( \\w+){1,5})$");
                    Matcher m = p.matcher(speechText);
                    if (m.find()) {
                        arg = m.group(2);
                    }
                }
                // Breaks out of the default case after the chain, whatever branch matched.
                break;

        }

        Log.d(TAG, "processSpeechText Command: " + command);
        // Callbacks receive an empty list when there is no argument, or a single-element list
        // otherwise.
        final List<String> args = new ArrayList<>();
        if (arg != null) {
            if (!arg.isEmpty()) {
                args.add(arg);
            }
        }

        Log.d(TAG, "processSpeechText callbacks: " + mService.getRecognitionCallbacks().size());
        // Each callback is called in turn on this thread, so a slow callback delays the ones after
        // it and the next recognized result.
        for (RecognitionCallback callback : mService.getRecognitionCallbacks())
            callback.onRecognitionFinished(args, command);
    }

    /**
     * Loads the keyword model once from the asset copied to the cache, then records the mode. The
     * new mode takes effect when listen or stopListening next reads useKeyword, not in a session
     * that is already running.
     */
    public void enableKeyword(boolean enable) {
        if (kwsModel == null)
            kwsModel = KeywordRecognitionModel.fromFile(copyAssetToCacheAndGetFilePath("volley.table"));
        useKeyword = enable;
    }

    private String copyAssetToCacheAndGetFilePath(String filename) {
        // The cached copy is keyed only by file name, so once written it is reused on every later
        // call and never refreshed from the asset.
        File cacheFile = new File(context.getCacheDir() + "/" + filename);
        // The asset is only copied when no cached file exists; otherwise the existing path is
        // returned at once.
        if (!cacheFile.exists()) {
            try {
                InputStream is = context.getAssets().open(filename);
                // The whole asset is read into one buffer whose size comes from available(), then
                // written to the cache in a single call.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                FileOutputStream fos = new FileOutputStream(cacheFile);
                fos.write(buffer);
                fos.close();
            } catch (Exception e) {
                // Any I/O failure is rethrown unchecked, so enableKeyword fails and kwsModel stays
                // null.
                throw new RuntimeException(e);
            }
        }
        // Returns the absolute cache path, which KeywordRecognitionModel.fromFile opens.
        return cacheFile.getPath();
    }

    // Function to connect callbacks to the events raised by the asynchronous tasks.
    private <T> void setOnTaskCompletedListener(Future<T> task, OnTaskCompletedListener<T> listener) {
        // Occupies one pool thread per call while task.get() blocks until the SDK operation
        // finishes. Because the lambda returns a value, it is a Callable, so an exception from
        // get() is captured in the discarded Future and the listener is simply not called.
        s_executorService.submit(() -> {
            T result = task.get();
            // Runs on the pool thread, so code inside the listeners must not assume the UI thread.
            listener.onCompleted(result);
            return null;
        });
    }

    /**
     * Callback invoked with the completed task's result after the task finishes.
     */
    private interface OnTaskCompletedListener<T> {
        void onCompleted(T taskResult);
    }


}
