package com.ixvolix.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvolix.android.model.CookingTimer;
import com.ixvolix.android.model.Recipe;
import com.ixvolix.android.model.RecipeStep;
import com.ixvolix.android.services.TimerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list that shows either a recipe's steps or its ingredients and runs hands-free cooking. It
 * receives recognized commands through RecognitionCallback, speaks through the TimerService, and
 * turns step durations into timers. currentStep and maxSteps refer to whichever list is shown.
 */
public class RecipeListView extends ListView implements RecognitionCallback {

    private static final String TAG = "RecipeListView";

    /**
     * Even with a delay of 0, postDelayed runs the action on a later turn of the main loop, after
     * the current callback has returned.
     */
    private static final int BEEP_DELAY = 0;

    private FirebaseAnalytics mFirebaseAnalytics;

    private TimerService timerService;
    private Recipe recipe;

    private String intro;

    private int currentStep = 0;
    private int cookingStep = 0;
    private int ingredientStep = 0;
    private int maxSteps = 0;

    private List<String> instructions = null;
    private List<String> ingredients = null;

    private ArrayList<Integer> newTimerQueue;
    private AudioManager audioManager;

    private boolean cooking = false;
    private boolean vttInitialized = false;
    private boolean showingIngredients = false;
    boolean trialConfirmed;
    private boolean firstHowMany = true;
    private boolean enableTimers = true;

    private int trialMinutes = 15;

    private boolean firstShowIngredients = true;
    private int ingredientStepSize = 1;

    private boolean debug;

    private ImageView recipeImageView;
    private SharedPreferences preferences;

    public boolean isTrialConfirmed() {
        return trialConfirmed;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getIntro() {
        return intro;
    }

    public RecipeListView(Context context) {
        super(context);
        init();
    }

    public RecipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RecipeListView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    public void init() {
        Log.d(TAG, "init() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        // Once a timer service is attached, repeat calls leave the view unchanged.
        if (timerService != null) {
            Log.d(TAG, "init() speechService is not null, returning.");
            return;
        }

        preferences = getContext().getSharedPreferences("com.ixvolix", Context.MODE_PRIVATE);
        debug = preferences.getBoolean("debug", false);

        if (newTimerQueue == null) {
            newTimerQueue = new ArrayList<>();
        }


        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(TAG, "onItemClick() " + i);
                // Tapping the row already current does not read it again.
                if (i - getHeaderViewsCount() != currentStep) {
                    goTo(i - getHeaderViewsCount());
                }
            }
        });

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        recipeImageView = new ImageView(getContext());
        recipeImageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        recipeImageView.setAdjustViewBounds(true);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public void onStartListening() {

    }

    @Override
    public void onStopListening() {

    }

    @Override
    public void onStartSpeaking() {
    }

    @Override
    public void onRecognitionFinished(final List<String> hypotheses, final SpeechCommand command) {

        // Callbacks may arrive on another thread. Everything below touches views and is rerun on
        // the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Activity) getContext()).runOnUiThread(() -> onRecognitionFinished(hypotheses, command));
            return;
        }

        Log.d(TAG, "onRecognitionFinished: " + command);

        String text = "";
        // With no hypotheses the text stays empty.
        if (hypotheses.size() > 0) {
            text = hypotheses.get(0);
        }

        if (isCooking()) {

            switch (command) {

                case ADD_FAVORITE:
                    new Handler(Looper.getMainLooper()).postDelayed(() -> speak("Recipe added."), BEEP_DELAY);

                    logSpeechEvent(command);
                    break;
                case NEXT:
                    // While reading three at a time, "next" continues with the group after the
                    // last ingredient read instead of moving one row.
                    if (showingIngredients && ingredientStepSize > 1) {
                            readAllIngredients(currentStep + 1);
                    } else {
                        goNext();

                        logSpeechEvent(command);
                    }
                    break;

                case BACK:
                    goBack();

                    logSpeechEvent(command);
                    break;

                case REPEAT:
                    goTo(currentStep);

                    logSpeechEvent(command);
                    break;

                case VOLUME_DOWN:
                    new Handler(Looper.getMainLooper()).postDelayed(this::volumeDown, BEEP_DELAY);

                    logSpeechEvent(command);
                    break;

                case VOLUME_UP:
                    new Handler(Looper.getMainLooper()).postDelayed(this::volumeUp, BEEP_DELAY);

                    logSpeechEvent(command);
                    break;

                case VOLUME_MAX:
                    new Handler(Looper.getMainLooper()).postDelayed(this::volumeMax, BEEP_DELAY);

                    logSpeechEvent(command);
                    break;

                case TIMER_ADD:
                    addTimer(15);

                    logSpeechEvent(command);
                    break;

                case TIMER_REMOVE:
                    // The first hypothesis must hold the 1-based timer number as digits.
                    // Integer.parseInt throws on anything else.
                    int removeTimerNumber = Integer.parseInt(text);
                    if (timerService.getTimers().size() >= removeTimerNumber) {
                        removeTimer(timerService.getTimers().get(removeTimerNumber - 1));
                    } else {
                        new Handler(Looper.getMainLooper()).postDelayed(this::listen, BEEP_DELAY);
                    }

                    logSpeechEvent(command);
                    break;

                case TIMER_SHOW:
                    int showTimerNumber = Integer.parseInt(text);
                    if (timerService.getTimers().size() >= showTimerNumber) {
                        showTimer(timerService.getTimers().get(showTimerNumber - 1));
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(this::listen, BEEP_DELAY);

                    logSpeechEvent(command);
                    break;

                case TIMER_START:
                    int startTimerNumber = Integer.parseInt(text);
                    if (timerService.getTimers().size() >= startTimerNumber) {
                        startTimer(timerService.getTimers().get(startTimerNumber - 1));
                    } else {
                        new Handler(Looper.getMainLooper()).postDelayed(this::listen, BEEP_DELAY);
                    }

                    logSpeechEvent(command);
                    break;

                case TIMER_STOP:
                    int stopTimerNumber = Integer.parseInt(text);
                    if (timerService.getTimers().size() >= stopTimerNumber) {
                        stopTimer(timerService.getTimers().get(stopTimerNumber - 1));
                    } else {
                        new Handler(Looper.getMainLooper()).postDelayed(this::listen, BEEP_DELAY);
                    }

                    logSpeechEvent(command);
                    break;

                case TIMER_RESTART:
                    int restartTimerNumber = Integer.parseInt(text);
                    if (timerService.getTimers().size() >= restartTimerNumber) {
                        restartTimer(timerService.getTimers().get(restartTimerNumber - 1));
                    } else {
                        new Handler(Looper.getMainLooper()).postDelayed(this::listen, BEEP_DELAY);
                    }

                    logSpeechEvent(command);
                    break;

                case TIMER_READ:
                    int readTimerNumber = Integer.parseInt(text);
                    if (timerService.getTimers().size() >= readTimerNumber) {
                        StringBuilder sb = new StringBuilder();

                        CookingTimer timer = timerService.getTimers().get(readTimerNumber - 1);
                        sb.append("Timer ").append(readTimerNumber).append(" has ");
                        int seconds = timer.getSecondsLeft();
                        // 125 seconds reads as "Timer 2 has 2 minutes and 5 seconds. ", and 61
                        // seconds as "1 minute and 1 second".
                        int min = seconds / 60;
                        seconds = seconds % 60;

                        if (min > 0) {
                            if (min == 1) {
                                sb.append("1 minute ");
                            } else {
                                sb.append(min).append(" minutes ");
                            }

                            if (seconds > 0) {
                                sb.append("and ");
                            }
                        }

                        if (seconds > 0) {
                            if (seconds == 1) {
                                sb.append("1 second");
                            } else {
                                sb.append(seconds).append(" seconds");
                            }
                        }

                        sb.append(". ");

                        new Handler(Looper.getMainLooper()).postDelayed(() -> speak(sb.toString()), BEEP_DELAY);
                    } else {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> speak(timerService.getTimers().isEmpty()
                                ? "There are no timers." : "There is no timer " + readTimerNumber + "."), BEEP_DELAY);
                    }

                    logSpeechEvent(command);
                    break;

                case ALL_INGREDIENTS:
                    firstShowIngredients = false;
                    toggleIngredients(true);
                    ingredientStepSize = 3;
                    readAllIngredients(0);

                    logSpeechEvent(command);
                    break;

                case SHOW_INGREDIENTS:
                    if (firstShowIngredients) {

                        // The first request for ingredients asks a yes/no question. This extra
                        // callback takes the answer and removes itself on the first command other
                        // than NONE. YES reads three at a time; NO lists them one by one from the
                        // saved position.
                        timerService.registerRecognitionCallback(new RecognitionCallback() {
                            @Override
                            public void onTimerTick(CookingTimer cookingTimer) {

                            }

                            @Override
                            public void onAddTimer(CookingTimer cookingTimer) {

                            }

                            @Override
                            public void onRemoveTimer(CookingTimer cookingTimer) {

                            }

                            @Override
                            public void onShowTimer(CookingTimer cookingTimer) {

                            }

                            @Override
                            public void onStartTimer(CookingTimer cookingTimer) {

                            }

                            @Override
                            public void onStopTimer(CookingTimer cookingTimer) {

                            }

                            @Override
                            public void onReadTimer(List<CookingTimer> cookingTimers) {

                            }

                            @Override
                            public void onInitialize() {

                            }

                            @Override
                            public void onStartListening() {

                            }

                            @Override
                            public void onStopListening() {

                            }

                            @Override
                            public void onStartSpeaking() {

                            }

                            @Override
                            public void onStopSpeaking() {

                            }

                            @Override
                            public void onRecognitionFinished(List<String> hypotheses, SpeechCommand command) {
                                if (command != SpeechCommand.NONE) {
                                    Log.d(TAG, "COMMAND!");
                                    timerService.unregisterRecognitionCallback(this);
                                }
                                if (command == SpeechCommand.YES) {
                                    Log.d(TAG, "YES");
                                    RecipeListView.this.ingredientStepSize = 3;
                                    readAllIngredients(0);
                                } else if (command == SpeechCommand.NO){
                                    Log.d(TAG, "NO");
                                    RecipeListView.this.toggleIngredients(true);
                                    RecipeListView.this.ingredientStepSize = 1;
                                    RecipeListView.this.goTo(RecipeListView.this.currentStep);
                                }
                            }

                            @Override
                            public void onChangeStep(int step) {

                            }

                            @Override
                            public void onStopCooking() {

                            }
                        });
                        speak("Shall I read them three at a time?");
                        // Cleared after asking, so the question is put only once for this view.
                        // ALL_INGREDIENTS and MORE_INGREDIENTS clear it too.
                        firstShowIngredients = false;
                    } else {
                        toggleIngredients(true);
                        goTo(currentStep);

                        logSpeechEvent(command);
                    }
                    break;

                case COOKING_STOP:

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // Speaks before stopping because speak() does nothing once cooking is
                        // false.
                        speak("Stopping.");
                        stopCooking();
                    }, BEEP_DELAY);

                    logSpeechEvent(command);
                    break;

                case MORE_INGREDIENTS:
                    firstShowIngredients = false;
                    toggleIngredients(true);
                    readAllIngredients(currentStep + 1);

                    logSpeechEvent(command);
                    break;

                case HOW_MANY:
                    // The ingredient phrase is built from all hypotheses joined by spaces, not
                    // only the first.
                    String ingredient = TextUtils.join(" ", hypotheses);
                    ingredient = ingredient.trim();
                    final String ingredientText = ingredient;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> howMany(ingredientText, true), BEEP_DELAY);

                    logSpeechEvent(command);
                    break;

                case HELP:
                    new Handler(Looper.getMainLooper()).postDelayed(() -> speak("Here are my voice commands."), BEEP_DELAY);

                    logSpeechEvent(command);
                    break;

                case SHOW_STEPS:
                    toggleIngredients(false);
                    goTo(currentStep);

                    logSpeechEvent(command);
                    break;

                case STEP:
                    Log.d(TAG, "STEP!!!");
                    if (showingIngredients)  {
                        toggleIngredients(false);
                        for (RecognitionCallback cb : timerService.getRecognitionCallbacks()) {
                        }
                    }
                    // Spoken step numbers are 1-based. Switching back to steps first makes the
                    // number refer to instructions.
                    goTo(Integer.parseInt(text) - 1);

                    logSpeechEvent(command);
                    break;

                case RESTART:
                    goTo(0);

                    logSpeechEvent(command);
                    break;

                case REMOVE_FAVORITE:
                    new Handler(Looper.getMainLooper()).postDelayed(() -> speak("Recipe removed."), BEEP_DELAY);

                    logSpeechEvent(command);
                    break;

                // Already on the UI thread here, so runOnUiThread runs the block at once.
                case SCREEN_OFF:
                    ((Activity) getContext()).runOnUiThread(() -> {
                        screenOff();
                        listen();
                    });

                    logSpeechEvent(command);
                    break;

                case SCREEN_ON:
                    ((Activity) getContext()).runOnUiThread(() -> {
                        screenOn();
                        listen();
                    });

                    logSpeechEvent(command);
                    break;

                default:
                    listen();
                    break;
            }

        } else {
            processSpeechCommand(command);
        }
    }

    /**
     * Commands handled while not cooking. Anything else just resumes listening.
     */
    private void processSpeechCommand(SpeechCommand command) {

        switch (command) {

            case SHOW_INGREDIENTS:
                toggleIngredients(true);
                goTo(currentStep);

                break;

            case SHOW_STEPS:
                toggleIngredients(false);
                goTo(currentStep);

                break;

            case VOLUME_DOWN:
                new Handler(Looper.getMainLooper()).postDelayed(this::volumeDown, BEEP_DELAY);

                break;

            case VOLUME_UP:
                new Handler(Looper.getMainLooper()).postDelayed(this::volumeUp, BEEP_DELAY);

                break;

            case VOLUME_MAX:
                new Handler(Looper.getMainLooper()).postDelayed(this::volumeMax, BEEP_DELAY);

                break;

            case ADD_FAVORITE:
                new Handler(Looper.getMainLooper()).postDelayed(() -> speak("Recipe added."), BEEP_DELAY);

                break;

            case REMOVE_FAVORITE:
                new Handler(Looper.getMainLooper()).postDelayed(() -> speak("Recipe removed."), BEEP_DELAY);

                break;

            case SCREEN_OFF:
                ((Activity) getContext()).runOnUiThread(() -> {
                    screenOff();
                    listen();
                });
                break;

            case SCREEN_ON:
                ((Activity) getContext()).runOnUiThread(() -> {
                    screenOn();
                    listen();
                });
                break;

            case HELP:
                new Handler(Looper.getMainLooper()).postDelayed(() -> speak("Here are my voice commands."), BEEP_DELAY);

                break;

            default:
                listen();
                break;
        }
    }

    @Override
    public void onStopSpeaking() {
        if (cooking) {
            Log.d(TAG, "onStopSpeaking");

            // Takes one queued timer per finished utterance. Adding it makes onAddTimer speak,
            // which ends here again. Listening resumes only once the queue is empty.
            if (newTimerQueue.size() > 0) {
                addTimer(newTimerQueue.get(0));
                newTimerQueue.remove(0);
            } else {
                listen();
            }
        }
    }

    @Override
    public void onChangeStep(int newStep) {

    }

    @Override
    public void onAddTimer(CookingTimer timer) {
        // The new timer is taken to be last in the list, so its spoken number is the list size.
        if (timerService.getTimers().size() == 1) {
            speak("To start the timer say: Start timer.");
        } else {
            speak("To start the timer say: Start timer " + timerService.getTimers().size());
        }
    }

    @Override
    public void onRemoveTimer(CookingTimer timer) {
        speak("Timer deleted.");
    }

    @Override
    public void onShowTimer(CookingTimer timer) {

    }

    @Override
    public void onStartTimer(CookingTimer timer) {
        speak("Timer started.");
    }

    @Override
    public void onStopTimer(CookingTimer timer) {
        speak("Timer paused.");
    }

    @Override
    public void onReadTimer(List<CookingTimer> timers) {

    }

    @Override
    public void onInitialize() {
        vttInitialized = true;
    }

    @Override
    public void onStopCooking() {

    }

    public ArrayList<CookingTimer> getCookingTimers() {

        // Without a service this returns a new empty list.
        if (timerService != null) {
            Log.d(TAG, "getCookingTimers - " + timerService.getTimers().size());
            return timerService.getTimers();
        } else {
            Log.d(TAG, "getCookingTimers - timerService is null");
            return new ArrayList<>();
        }
    }

    /**
     * Cooking stops before the callback is removed. With cancelTimers, running countdowns are
     * cancelled and the list is emptied; timers without a countdown are just removed.
     */
    public void shutdown(boolean cancelTimers) {
        stopCooking();

        if (timerService != null) {
            timerService.unregisterRecognitionCallback(this);
        }

        if (cancelTimers && timerService != null) {
            for(CookingTimer timer : timerService.getTimers()) {
                if (timer.getCountDownTimer() != null) {
                    timer.getCountDownTimer().cancel();
                }
            }
            timerService.getTimers().clear();
        }
    }

    public void setRecipe(Recipe recipe) {
        this.recipe = recipe;

        /***********************************SET RECIPE STEPS********************************************/
        String[] steps = new String[recipe.getSteps().size()];
        for (int i = 0; i < recipe.getSteps().size(); i++) {
            steps[i] = recipe.getSteps().get(i).getStep();
        }

        instructions = Arrays.asList(steps);
        maxSteps = instructions.size();

        /***********************************SET RECIPE INGREDIENTS********************************************/
        String initIngredients = recipe.getIngredients();
        Log.d("RecipeModule", "Setting ingredients to: " + initIngredients);
        if (initIngredients != null) {
            // Runs of CR and LF split the text, so blank lines between ingredients produce no
            // entries. Trailing line breaks add none. A null ingredient text gives an empty list.
            String[] separated = initIngredients.split("[\r\n]+");
            for (int i = 0; i < separated.length; i++) {
                separated[i] = separated[i].trim();
            }
            ingredients = Arrays.asList(separated);
        } else {
            ingredients = new ArrayList<>();
        }


        Log.d(TAG, "setRecipe() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        setAdapter(new StringAdapter(getContext(), R.layout.recipe_view, instructions));
    }

    public void setRecipeBitmap(Bitmap bitmap) {
        Log.d(TAG, "setRecipeBitmap() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        Log.d(TAG , "setRecipeBitmap: " + bitmap);
        recipeImageView.setImageBitmap(bitmap);
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Caps the image at one third of the screen height, e.g. 800 px on a 2400 px screen.
        recipeImageView.setMaxHeight(displayMetrics.heightPixels / 3);
        // The header is added only once and only while steps are shown. It shifts list positions,
        // so the current row is selected again.
        if (getHeaderViewsCount() == 0 && !showingIngredients) {
            addHeaderView(recipeImageView, null, false);
            selectStep(currentStep);
        }
    }

    public boolean isCooking() {
        return cooking;
    }

    public boolean isVttInitialized() {
        return vttInitialized;
    }

    private void listen() {
        Log.d(TAG, "listen() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Activity) getContext()).runOnUiThread(this::listen);
            return;
        }
        Log.d(TAG, "timerService: " + timerService);
        if (timerService != null) {
            if (isMicAvailabile()) {
                // 0 means no start time is stored yet, so only the first mic use is recorded.
                if (preferences.getLong("micStartTime", 0) == 0) {
                    preferences.edit().putLong("micStartTime", new Date().getTime()).apply();
                }
                timerService.listen();
            } else {
                Toast.makeText(getContext().getApplicationContext(), "Microphone is in use by another application.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void stopListening() {
        Log.d(TAG, "stopListening() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        // Without a timer service there is nothing to stop, so it returns before moving to the UI
        // thread.
        if (timerService == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Activity) getContext()).runOnUiThread(this::stopListening);
            return;
        }
        timerService.stopListening();
    }

    public void speak(final String text) {
        // Does nothing unless cooking, so callers get no speech and no row selection outside
        // cooking.
        if (!cooking) {
            return;
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Activity) getContext()).runOnUiThread(() -> speak(text));
            return;
        }

        // Listening is stopped while speaking and resumes from onStopSpeaking.
        stopListening();

        // Reselects the row so the highlighted row matches what is read.
        selectStep(currentStep);
        timerService.speak(text);
    }

    ///////////////////////////////////////////////////////////////////////

    public void selectStep(final int position) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Activity) getContext()).runOnUiThread(() -> selectStep(position));
            return;
        }

        Log.d(TAG, "selectStep(): " + position + ", " + getHeaderViewsCount());

        requestFocusFromTouch();
        // position is an index into the shown list. ListView positions count header rows as well,
        // so the header count is added.
        setItemChecked(position + getHeaderViewsCount(), true);
        // Scrolls to the row just above the checked one, which is the image header for step 0, so
        // that row stays in view above it.
        smoothScrollToPositionFromTop(position + getHeaderViewsCount() - 1, getDividerHeight());
    }

    public static String ordinal(int i) {
        String[] sufixes = new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
        // 11, 12 and 13 take "th" in every hundred, so 112 gives "112th" while 22 gives "22nd".
        switch (i % 100) {
            case 11:
            case 12:
            case 13:
                return i + "th";
            default:
                return i + sufixes[i % 10];
        }
    }

    ///////////////////////////////////////////////////////////////////////

    public void goBack() {
        goTo(currentStep - 1);
    }

    public void goNext() {
        if (currentStep < maxSteps - 1) {
            goTo(currentStep + 1);

        } else {
            if (showingIngredients) {
                speak("There are no more ingredients.");
            } else {
                speak("All done!");
            }
        }
    }

    public void goTo(final int position) {

        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Activity) getContext()).runOnUiThread(() -> goTo(position));
            return;
        }

        Log.d(TAG, "STEP!!! " + position);
        // Out-of-range positions are spoken as an error and leave currentStep unchanged.
        if (position < 0 || position >= maxSteps) {
            speak("I can't do that.");
            return;
        }

        currentStep = position;
        // Callbacks receive the 1-based step number.
        for (RecognitionCallback cb : timerService.getRecognitionCallbacks()) {
            cb.onChangeStep(currentStep + 1);
        }

        if (showingIngredients) {
            // Index 0 is checked first, so a single ingredient is announced as "first".
            if (currentStep == 0) {
                speak(" The first ingredient is; " + ingredients.get(currentStep));
            } else if (currentStep == ingredients.size() - 1) {
                speak(" The last ingredient is; " + ingredients.get(currentStep));
            } else {
                speak(" The next ingredient is; " + ingredients.get(currentStep));
            }

        } else {
            String text = "Step " + (currentStep + 1) + ". " + instructions.get(currentStep);

            // Queue a timer when the step mentions a duration in minutes
            if (cooking && enableTimers) {
                int timerMinutes = checkForTimer(instructions.get(currentStep));
                if (timerMinutes > 0) {
                    // Queued in seconds, e.g. 10 minutes becomes 600. The timer is created in
                    // onStopSpeaking after this step has been read, not here. Each call queues
                    // again, so repeating the same step queues another timer.
                    newTimerQueue.add(timerMinutes * 60);
                }
            }

            speak(text);
        }
    }

    public void readAllIngredients(int position) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Activity) getContext()).runOnUiThread(() -> readAllIngredients(position));
            return;
        }

        toggleIngredients(true);

        if (position >= ingredients.size()) {
            speak("There are no more ingredients.");
            return;
        }

        currentStep = position;

        int ingredientsRemaining = ingredients.size() - currentStep;
        StringBuilder sb = new StringBuilder();

        // The opening phrase depends on how many ingredients are left from position. At position 0
        // with fewer than three it says "The ingredients are". Later positions with more than
        // three left say "next three".
        if (currentStep == 0) {
            if (ingredientsRemaining >= 3) {
                sb.append("The first three ingredients are; ");
            } else {
                sb.append("The ingredients are; ");
            }
        } else if (ingredientsRemaining == 3) {
            sb.append("The last three ingredients are; ");
        } else if (ingredientsRemaining == 2) {
            sb.append("The last two ingredients are; ");
        } else if (ingredientsRemaining == 1) {
            sb.append("The last ingredient is; ");
        } else {
            sb.append("The next three ingredients are; ");
        }

        for (int x = 0; x < 3 && x < ingredientsRemaining; x++) {
            sb.append(ingredients.get(currentStep + x)).append(". ");
        }

        // The hint to start cooking is added whenever this group reaches the end of the list,
        // including a first group of three or fewer.
        if (ingredientsRemaining <= 3) {
            sb.append(" When you're ready to cook say; Read the instructions.");
        }

        speak(sb.toString());

        // Leaves currentStep on the last ingredient just read, so the next group starts at
        // currentStep + 1. With 7 ingredients: position 0 reads 0–2 and stops on 2, position 3
        // reads 3–5 and stops on 5, position 6 reads only 6 and stops on min(8, 6) = 6.
        currentStep = Math.min(currentStep + 2, ingredients.size() - 1);

        selectStep(currentStep);

        for (RecognitionCallback cb : timerService.getRecognitionCallbacks()) {
            cb.onChangeStep(currentStep + 1);
        }
    }

    private int checkForTimer(String instruction) {
        Log.d(TAG, "checkForTimer: " + instruction);
        // The range form is tried first and keeps the lower bound, so "simmer 10 to 15 minutes"
        // gives 10. The greedy ".*" makes the last such phrase in the step win. A space must come
        // before the number, so a step that starts with the number does not match.
        Pattern pattern = Pattern.compile(".* (\\d+) to \\d+ min");
        Matcher matcher = pattern.matcher(instruction);

        int min = 0;

        if (matcher.find()) {
            min = Integer.parseInt(matcher.group(1));
        } else {
            // Fallback for a single duration, e.g. "bake for 25 min" gives 25. "min" also matches
            // "minute", "minutes" and "mins". Returns 0 when neither form matches.
            pattern = Pattern.compile(".* (\\d+) min");
            matcher = pattern.matcher(instruction);

            if (matcher.find()) {
                min = Integer.parseInt(matcher.group(1));
            }
        }

        return min;
    }

    public void startCooking() {

        Log.d(TAG, "startCooking() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        Log.d(TAG, "startCooking - initialized: " + vttInitialized);
        cooking = true;

        trialConfirmed = true;
        if (timerService != null) {
            timerService.registerRecognitionCallback(this);
        }

        // The flag is also set by onInitialize(). The intro and position reset happen only while
        // it is still false; otherwise the current step is read again.
        if (!vttInitialized) {
            volumeDefault(AudioManager.STREAM_MUSIC);
            speakIntro();
            currentStep = 0;
            ingredientStep = 0;
            vttInitialized = true;
        } else {
            goTo(currentStep);
        }
    }

    private void speakIntro() {
        Log.d(TAG, "speakIntro(): " + recipe.getTitle());
        if (intro != null && !intro.isEmpty()) {
            speak(intro);
        } else {
            // e.g. "Let's cook Soup. This recipe has 5 ingredients. To begin say, ...".
            String voiceIntro = "Let's cook " + recipe.getTitle() + ".";

            if (ingredients != null && !ingredients.isEmpty()) {
                voiceIntro += " This recipe has " + ingredients.size() + " ingredients.";
            }

            if (ingredients != null && !ingredients.isEmpty()) {
                voiceIntro += " To begin say, \"Read the ingredients\", or say, \"Read the instructions\".";
            } else {
                voiceIntro += " To begin say, \"Read the instructions\".";
            }

            speak(voiceIntro);
        }
    }

    public void stopCooking() {

        // A second call does nothing, so callbacks hear onStopCooking once per session.
        if (!cooking) {
            return;
        }

        Log.d(TAG, "stopCooking() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));

        cooking = false;
        for (RecognitionCallback cb : timerService.getRecognitionCallbacks()) {
            cb.onStopCooking();
        }
    }

    public void toggleIngredients(final boolean showing) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Activity) getContext()).runOnUiThread(() -> toggleIngredients(showing));
            return;
        }

        Log.d(TAG, "toggleIngredients: currentStep (1), " + currentStep);
        Log.d(TAG, "toggleIngredients: cookingStep (1), " + cookingStep);
        Log.d(TAG, "toggleIngredients: ingredientStep (1), " + ingredientStep);


        // Asking for the mode already shown changes nothing but still reselects the current row.
        if (showing && !showingIngredients) {
            showingIngredients = true;

            // Steps and ingredients each keep their own position. Switching saves the current
            // index for the list being left and restores the other one. maxSteps always follows
            // the shown list.
            cookingStep = currentStep;
            currentStep = ingredientStep;

            maxSteps = ingredients.size();

            // The image header is shown only with the steps, so it is removed here and added back
            // when switching to the steps.
            removeHeaderView(recipeImageView);
            setAdapter(new StringAdapter(getContext(), R.layout.recipe_ingredient_view, ingredients));
        } else if (!showing && showingIngredients){
            showingIngredients = false;

            ingredientStep = currentStep;
            currentStep = cookingStep;

            maxSteps = instructions.size();

            addHeaderView(recipeImageView, null, false);
            setAdapter(new StringAdapter(getContext(), R.layout.recipe_view, instructions));
        }

        Log.d(TAG, "toggleIngredients: currentStep (2), " + currentStep);
        Log.d(TAG, "toggleIngredients: cookingStep (2), " + cookingStep);
        Log.d(TAG, "toggleIngredients: ingredientStep (2), " + ingredientStep);

        Log.d(TAG, "toggleIngredients: " + currentStep + ", " + getHeaderViewsCount());
        selectStep(currentStep);
    }

    private void screenOff() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Activity) getContext()).runOnUiThread(this::screenOff);
            return;
        }
        WindowManager.LayoutParams layoutParams = ((Activity) getContext()).getWindow().getAttributes();
        // Changes brightness for this activity window only; the system setting is untouched.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        ((Activity) getContext()).getWindow().setAttributes(layoutParams);
    }

    private void screenOn() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Activity) getContext()).runOnUiThread(this::screenOn);
            return;
        }
        WindowManager.LayoutParams layoutParams = ((Activity) getContext()).getWindow().getAttributes();
        // restores the system's preferred brightness
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        ((Activity) getContext()).getWindow().setAttributes(layoutParams);
    }

    private void volumeDown() {
        Log.d(TAG, " volumeDown() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Activity) getContext()).runOnUiThread(this::volumeDown);
            return;
        }

        Log.d(TAG, "Volume: " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Steps of 3, never below 0: 5 becomes 2 and 2 becomes 0. Flag 0 shows no system volume
        // panel.
        int newVolume = Math.max(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 3, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        speak("Volume " + newVolume + ".");
    }

    private void volumeUp() {
        Log.d(TAG, "volumeUp() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Activity) getContext()).runOnUiThread(this::volumeUp);
            return;
        }

        Log.d(TAG, "Volume: " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // With a maximum of 15, 13 becomes 15, and the read-back volume then selects "Max
        // volume.".
        int newVolume = Math.min(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 3, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);

        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
            speak("Volume " + newVolume + ".");
        } else {
            speak("Max volume.");
        }

    }

    private void volumeMax() {
        Log.d(TAG, "volumeMax() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Activity) getContext()).runOnUiThread(this::volumeMax);
            return;
        }

        Log.d(TAG, "Volume: " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        speak("Max volume.");
    }

    /**
     * With a maximum of 15 the floor is ceil(7.5) = 8. A current volume of 10 stays 10 and 4
     * becomes 8.
     */
    public void volumeDefault(int stream) {

        Log.d(TAG, "volumeDefault() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        int volume = audioManager.getStreamVolume(stream);
        int maxVolume = audioManager.getStreamMaxVolume(stream);
        Log.d(TAG, "Current volume: " + volume);
        // Raise to at least half of the maximum, never lower the current volume
        int newVolume = Math.max((int) Math.ceil(maxVolume / 2.0f), volume);
        audioManager.setStreamVolume(stream, newVolume, 0);
    }

    /**
     * Answers "how many" questions. "ingredients" gives the count and the time-left phrases read
     * the timers; both return null. Otherwise it returns the set of matching ingredient lines.
     */
    private Set<String> howMany(String ingredient, boolean showErrors) {
        Log.d(TAG, "howMany() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        Log.d(TAG, "howMany: " + ingredient);
        Set<String> ingredientList = null;

        if ("ingredients".equals(ingredient)) {
            speak("This recipe has " + ingredients.size() + " ingredients.");
        } else if ("time is left".equals(ingredient) || "time left".equals(ingredient) || "times left".equals(ingredient) || "time's left".equals(ingredient)) {
            for (RecognitionCallback cb : timerService.getRecognitionCallbacks()) {
                cb.onReadTimer(timerService.getTimers());
            }
        } else {
            ingredientList = getIngredientByName(ingredient);

            if (ingredientList.size() == 1) {
                ingredient = ingredientList.iterator().next();

                // Only the first single-match answer gets the "This recipe uses" lead-in. Later
                // answers speak the ingredient line alone.
                if (firstHowMany) {
                speak("This recipe uses " + ingredient);
                firstHowMany = false;
            } else {
                speak(ingredient);
            }
        } else if (ingredientList.size() > 1) {
            Iterator<String> i = ingredientList.iterator();
            StringBuilder sb = new StringBuilder();
            // With two matches for "salt" this speaks "2 ingredients use salt. <first>. <second>".
            // The order comes from a HashSet and is not fixed.
            sb.append(ingredientList.size()).append(" ingredients use ").append(ingredient);

            while (i.hasNext()) {
                sb.append(". ").append(i.next());
            }

            speak(sb.toString());

            firstHowMany = false;
        } else {
            // No match for the whole phrase, so try each word on its own
            String[] split = ingredient.split("\\s");
            if (split.length > 1) {
                for (String s : split) {
                    if (!s.trim().isEmpty()) {
                        Set<String> wordMatches = howMany(s.trim(), false);
                        if (wordMatches != null) {
                            ingredientList.addAll(wordMatches);
                        }
                    }
                }
                if (!ingredientList.isEmpty()) {
                    return ingredientList;
                }
            }

            if (showErrors) {
                speak("Sorry, I don't see " + ingredient + " in this recipe.");
            }
        }
    }

        return ingredientList;
}

    public Set<String> getIngredientByName(String ingredient) {

        Set<String> ingredientSet = new HashSet<>();

        ingredient = ingredient.toLowerCase();

        // A space is put before both sides, so the query only matches at the start of a word,
        // case-insensitively. "salt" matches "1 tsp salt" and "Salted butter" but not "basalt".
        String searchString = " " + ingredient;
        for (String s : ingredients) {
            String compare = " " + s.toLowerCase();

            if (compare.contains(searchString)) {
                ingredientSet.add(s);
            }
        }

        return ingredientSet;
    }

    private void addTimer(int timerSeconds) {
        CookingTimer timer = new CookingTimer(timerSeconds, currentStep + 1, recipe.getSteps().get(currentStep));
        if (timerService != null) {
            timerService.addTimer(timer);
        } else {
            Log.d(TAG, "addTimer - timerService is null");
        }
    }



    public void removeTimer(CookingTimer timer) {
        if (timerService != null) {
            timerService.removeTimer(timer);
        }
    }

    public void showTimer(CookingTimer timer) {
        if (timerService != null) {
            timerService.showTimer(timer);
        }
    }

    public void startTimer(CookingTimer timer) {
        if (timerService != null) {
            timerService.startTimer(timer);
        }
    }

    public void stopTimer(CookingTimer timer) {
        if (timerService != null) {
            timerService.stopTimer(timer);
        }
    }

    public void restartTimer(CookingTimer timer) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Activity) getContext()).runOnUiThread(() -> restartTimer(timer));
            return;
        }

        // The seconds are reset before the countdown is created because it is built from
        // getSecondsLeft(). The old countdown is cancelled before the new one starts.
        timer.setSecondsLeft(timer.getStartingSeconds());
        if (timer.getCountDownTimer() != null) {
            timer.getCountDownTimer().cancel();
        }
        timerService.createCountdownTimer(timer, timer.getSecondsLeft()).start();
        timer.setRunning(true);
        for (RecognitionCallback cb : timerService.getRecognitionCallbacks()) {
            cb.onStartTimer(timer);
        }
        speak("Timer restarted.");
    }

    public void setEnableTimers(boolean enableTimers) {
        this.enableTimers = enableTimers;
    }

    public void setTimerService(TimerService timerService) {
        Log.d(TAG, "setTimerService");
        // A service is attached only when none is, and null detaches the current one. A different
        // service passed while one is attached is ignored.
        if (this.timerService == null && timerService != null) {
            this.timerService = timerService;
            this.timerService.registerRecognitionCallback(this);
        } else if (timerService == null && this.timerService != null) {
            this.timerService.unregisterRecognitionCallback(this);
            this.timerService = null;
        }
    }

    private void logSpeechEvent(SpeechCommand command) {
        Bundle bundle = new Bundle();
        bundle.putString("command", command.toString());

        mFirebaseAnalytics.logEvent("voice_command", bundle);
    }

    @Override
    public void onTimerTick(CookingTimer timer) {

    }

    private boolean isMicAvailabile() {
        // Always treats the microphone as available
        return true;
    }

    private class StringAdapter extends ArrayAdapter<String> {

        private int resource;

        public StringAdapter(Context context, int resource, List<String> strings) {
            // shows each string as a numbered row
            super(context, resource, strings);
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            View row = convertView;

            // Recycled rows reuse their ViewHolder, and a null item leaves the recycled row's old
            // text.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(resource, parent, false);
                holder = new ViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            String item = getItem(position);

            if (item != null) {
                // Row numbers are 1-based.
                holder.tvLeft.setText(position + 1 + "");
                holder.tvRight.setText(item);
            }

            return row;
        }

        private class ViewHolder {
            TextView tvLeft;
            TextView tvRight;

            ViewHolder(View v) {
                tvLeft = v.findViewById(R.id.textViewRecipeStepLeft);
                tvRight = v.findViewById(R.id.textViewRecipeStepRight);
            }
        }
    }
}
