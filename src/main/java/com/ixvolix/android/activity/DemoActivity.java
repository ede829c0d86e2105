/*
 * Runs a guided voice-command demo over a fixed sample recipe, driven by callbacks from a bound
 * TimerService. onResume binds to the service (or re-registers if already bound), and the service
 * then reports listening, speaking and recognition events back here. Each listen prompt shows the
 * phrase at currentStep, a matching recognized command advances currentStep, and a different
 * non-NONE command shows an error. Once currentStep passes the last wizard step, demoFinished
 * stops cooking and shows the finished view. startRunning and stopRunning toggle the session and
 * the keep-screen-on flag, while onPause records in autoStart whether a session was running so
 * onResume can restart it.
 */
package com.ixvolix.android.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvolix.android.R;
import com.ixvolix.android.RecipeListView;
import com.ixvolix.android.RecognitionCallback;
import com.ixvolix.android.Util;
import com.ixvolix.android.model.CookingTimer;
import com.ixvolix.android.model.Recipe;
import com.ixvolix.android.services.TimerService;

import java.util.ArrayList;
import java.util.List;

public class DemoActivity extends AppCompatActivity implements RecognitionCallback, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "DemoActivity";

    private RecipeListView recipeView;
    private View demoFinishedView;
    private ProgressBar micLoading;
    private ImageButton micButton;
    private ImageView recipeImage;
    private TextView errorView;
    private Button demoButton;
    private TextView wizardView;
    private ImageView checkmarkView;
    /**
     * Ordered wizard: each entry pairs the prompt text shown to the user with the SpeechCommand
     * that must be recognized, and currentStep indexes it, so the list order is the demo order.
     */
    private List<Pair<String, SpeechCommand>> wizardSteps;
    /**
     * Index into wizardSteps, reset to 0 by startRunning and incremented on each matching command;
     * when it reaches wizardSteps.size() the demo counts as complete.
     */
    private int currentStep;
    /**
     * Set after a non-matching command so the next listen prompt keeps the "Try again..." text and
     * error background instead of resetting to "Say this:".
     */
    private boolean error = false;
    /**
     * Set by demoFinished and cleared by startRunning; while set, stopRunning re-applies the
     * finished screen instead of resetting the UI and logging demo_stop.
     */
    private boolean demoFinished = false;

    /**
     * Whether to start without a tap: seeded from the "autostart" extra in onCreate, set in
     * onPause from whether cooking was under way, and cleared once used in onResume or
     * onServiceConnected.
     */
    private boolean autoStart = true;

    // Bound Service
    private TimerService mService;
    /**
     * Guards mService calls in onPause, onResume and onDestroy; true from onServiceConnected until
     * onServiceDisconnected or unbinding in onDestroy.
     */
    private boolean mBound = false;
    /**
     * Set before leaving through back or the BACK command so onPause leaves the service listening;
     * cleared on the next bound onPause.
     */
    private boolean loadingNewActivity = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        errorView = findViewById(R.id.textview_wizard_1);
        wizardView = findViewById(R.id.textview_wizard_2);
        checkmarkView = findViewById(R.id.imageview_check);
        recipeImage = findViewById(R.id.recipe_image);
        demoFinishedView = findViewById(R.id.demoFinished);

        Intent intent = getIntent();
        // The extra defaults to false, which replaces the field's initial true.
        autoStart = intent.getBooleanExtra("autostart", false);

        Recipe recipe = new Recipe("{" +
                "'title':'Simply Spaghetti'" +
                "}");
        // Instructions are set separately from the title string passed to the constructor; the
        // wizard phrases ("Read step 3" and so on) are meant to be spoken against this text.
        recipe.setInstructions("Add 2 cups of water to a medium pan. Bring water to a boil and add pasta. " +
                "Cook pasta for 8 to 11 minutes.");

        micLoading = findViewById(R.id.mic_loading);

        recipeView = findViewById(R.id.recipeModule);
        recipeView.setRecipe(recipe);
        // Timers are off for the demo; the timer callbacks further down have empty bodies.
        recipeView.setEnableTimers(false);
        recipeView.setIntro("Welcome to Ixvolix. To begin say, \"Read the instructions\".");

        micButton = findViewById(R.id.mic_icon);
        // Toggles the session: stops cooking if running, else starts. The finished view is hidden
        // first so a restart after completion clears it.
        micButton.setOnClickListener(v -> {
            Log.d(TAG, "micButton setOnClickListener() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
            demoFinishedView.setVisibility(View.GONE);
            if (recipeView.isCooking()) {
                recipeView.stopCooking();
            } else {
                startRunning();
            }
        });

        demoButton = findViewById(R.id.start_button);
        demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the mic button's toggle so both controls behave the same.
                micButton.callOnClick();
            }
        });

        Button commandsButton = findViewById(R.id.buttonCommands);
        commandsButton.setOnClickListener(view -> startActivity(new Intent(DemoActivity.this, VoiceCommandsActivity.class)));

        Button nextButton = findViewById(R.id.buttonNext);
        // Finishing here keeps back navigation from returning to the demo.
        nextButton.setOnClickListener(view -> {
            startActivity(new Intent(DemoActivity.this, HomeActivity.class));
            finish();
        });

        // Restarts the session when the saved state says it was cooking.
        if (savedInstanceState != null) {
            Log.d(TAG, "Loading...");
            boolean cooking = savedInstanceState.getBoolean("cooking");
            if (cooking) startRunning();
        }

        wizardSteps = new ArrayList<>();
        wizardSteps.add(new Pair("\"Read the instructions\"", SpeechCommand.SHOW_STEPS));
        wizardSteps.add(new Pair("\"What's next?\"", SpeechCommand.NEXT));
        wizardSteps.add(new Pair("\"Repeat that\"", SpeechCommand.REPEAT));
        wizardSteps.add(new Pair("\"Go back\"", SpeechCommand.BACK));
        wizardSteps.add(new Pair("\"Read step 3\"", SpeechCommand.STEP));

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onRecognitionFinished(List<String> list, SpeechCommand command) {
        // Off the main thread, the same call is re-posted to the UI thread and this invocation
        // does nothing else; the views are only touched on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> {
                onRecognitionFinished(list, command);
            });
        } else {
            Log.d(TAG, "onRecognitionFinished: " + (command == null ? "null" : command));
            if (recipeView.isCooking()) {
                switch (command) {
                    // While running, COOKING_STOP ends the session at any step.
                    case COOKING_STOP:
                        stopRunning();
                        break;
                    default:
                        Log.d(TAG, "Next step: " + wizardSteps.get(currentStep).second);
                        // Example: with currentStep 1 the expected command is NEXT; hearing NEXT
                        // shows the checkmark and moves to step 2, hearing REPEAT shows "Try
                        // again..." and keeps step 1, and NONE changes nothing.
                        if (wizardSteps.get(currentStep).second.equals(command)) {
                            Log.d(TAG, "Show checkmark");
                            error = false;
                            checkmarkView.setVisibility(View.VISIBLE);
                            errorView.setVisibility(View.INVISIBLE);
                            wizardView.setVisibility(View.GONE);
                            currentStep++;
                        } else if (command != SpeechCommand.NONE) {
                            Log.d(TAG, "Show error");
                            error = true;
                            errorView.setText("Try again...");
                            errorView.setVisibility(View.VISIBLE);
                            wizardView.setBackgroundResource(R.drawable.rounded_background_error);
                        }
                        break;
                }
            } else {
                // When idle, start commands begin the demo and BACK leaves; loadingNewActivity is
                // set first so onPause does not stop the service listening.
                switch (command) {
                    case COOKING_START:
                    case DEMO_START:
                        startRunning();
                        break;
                    case BACK:
                        loadingNewActivity = true;
                        finish();
                        break;
                }
            }
        }
    }

    @Override
    public void onStartListening() {
        Log.d(TAG, "onStartListening() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::onStartListening);
        } else {
            micLoading.setVisibility(View.GONE);
            micButton.setImageResource(R.drawable.chef_mic_on);
            // While steps remain, the prompt for the current step is shown. When error is set, the
            // text and background update is skipped so the error styling from the last attempt
            // stays visible.
            if (currentStep < wizardSteps.size()) {
                checkmarkView.setVisibility(View.GONE);
                if (!error) {
                    errorView.setText("Say this:");
                    errorView.setVisibility(View.VISIBLE);
                    wizardView.setBackgroundResource(R.drawable.rounded_background_filled);
                    // Dims the recipe image so the prompt stands out; stopRunning restores alpha
                    // 1.
                    recipeImage.setAlpha(0.15f);
                }
                wizardView.setText(wizardSteps.get(currentStep).first);
                wizardView.setVisibility(View.VISIBLE);
            } else {
                // Listening started with every step already matched, so the demo ends here.
                demoFinished();
            }
        }
    }

    @Override
    public void onStopListening() {
        Log.d(TAG, "onStopListening() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        // Posts even when already on the main thread.
        runOnUiThread(() -> micButton.setImageResource(R.drawable.chef_mic));
    }

    @Override
    public void onStartSpeaking() {
        Log.d(TAG, "onStartSpeaking() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        runOnUiThread(() -> {
            micLoading.setVisibility(View.GONE);
            micButton.setImageResource(R.drawable.chef_mic);
        });
    }

    @Override
    public void onStopSpeaking() {
        Log.d(TAG, "onStopSpeaking() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::onStopSpeaking);
        } else {
            // After speech ends, the demo either finishes or asks the service to listen again for
            // the next phrase, which keeps the wizard loop going.
            if (currentStep >= wizardSteps.size()) {
                demoFinished();
            } else {
                // mService is used without an mBound check here.
                mService.listen();
            }
        }
    }

    @Override
    public void onStopCooking() {
        Log.d(TAG, "onStopCooking() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::onStopCooking);
        } else {
            // Passes ListView.INVALID_POSITION to setItemChecked on the recipe view before the
            // session is torn down.
            recipeView.setItemChecked(ListView.INVALID_POSITION, true);
            stopRunning();
        }
    }

    @Override
    public void onInitialize() {
        Log.d(TAG, "onInitialize()");
    }

    @Override
    public void onChangeStep(int position) {
    }

    @Override
    public void onAddTimer(CookingTimer timer) {
    }

    @Override
    public void onShowTimer(CookingTimer timer) {
    }

    @Override
    public void onRemoveTimer(CookingTimer timer) {
    }

    @Override
    public void onStartTimer(CookingTimer timer) {
    }

    @Override
    public void onStopTimer(CookingTimer timer) {
    }

    @Override
    public void onTimerTick(CookingTimer timer) {
    }

    @Override
    public void onReadTimer(List<CookingTimer> timers) {
    }

    /**
     * On connect, takes the service from the local binder, registers this activity for callbacks
     * and hands the service to the recipe view. If autoStart is still set when the binding
     * completes, it starts the demo and clears the flag so the start happens once.
     */
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.d(TAG, "onServiceConnected");
            final TimerService.LocalBinder binder = (TimerService.LocalBinder) service;
            mService = binder.getService();
            mService.registerRecognitionCallback(DemoActivity.this);
            mBound = true;

            recipeView.setTimerService(mService);

            if (autoStart) {
                startRunning();
                autoStart = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "onServiceDisconnected");
            // Detaches both this activity and the recipe view from the lost service.
            mBound = false;
            mService.unregisterRecognitionCallback(DemoActivity.this);
            recipeView.setTimerService(null);
        }
    };

    private void startRunning() {
        Log.d(TAG, "startRunning() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        // Returns early when cooking is already under way, so repeated triggers (tap, voice,
        // restore, autostart) are no-ops during a session.
        if (recipeView.isCooking()) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::startRunning);
        } else {
            // On API 23 and later, RECORD_AUDIO must be granted at runtime. Request code 1 matches
            // onRequestPermissionsResult, which retries startRunning after a grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        1);
            } else {
                mFirebaseAnalytics.logEvent("demo_start", null);
                errorView.setVisibility(View.INVISIBLE);
                wizardView.setVisibility(View.GONE);
                wizardView.setBackgroundResource(R.drawable.rounded_background);
                checkmarkView.setVisibility(View.GONE);
                demoButton.setText("Stop demo");
                demoFinished = false;
                // Every start begins at the first phrase.
                currentStep = 0;
                recipeView.startCooking();
                // Keeps the screen awake during the session; stopRunning clears the flag.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    private void stopRunning() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::stopRunning);
        } else {
            Log.d(TAG, "stopRunning()");
            error = false;
            demoButton.setText("Start demo");
            // After completion, stopping re-applies the finished state instead of restoring the
            // idle UI, so the finished view stays visible.
            if (demoFinished) {
                demoFinished();
            } else {
                recipeView.stopCooking();
                micButton.setImageResource(R.drawable.chef_mic);
                micLoading.setVisibility(View.GONE);
                wizardView.setVisibility(View.GONE);
                errorView.setVisibility(View.INVISIBLE);
                checkmarkView.setVisibility(View.GONE);
                recipeImage.setAlpha(1f);

                Bundle bundle = new Bundle();
                // Records how far the user got, e.g. step 3 means the first three phrases were
                // matched.
                bundle.putInt("step", currentStep);
                mFirebaseAnalytics.logEvent("demo_stop", bundle);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void demoFinished() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::demoFinished);
        } else {
            // Set before the recipe view is stopped, so any stopRunning that follows takes the
            // finished branch and keeps this screen.
            demoFinished = true;
            checkmarkView.setVisibility(View.INVISIBLE);
            errorView.setVisibility(View.INVISIBLE);
            wizardView.setVisibility(View.GONE);
            wizardView.setBackgroundResource(R.drawable.rounded_background_filled);
            demoFinishedView.setVisibility(View.VISIBLE);
            recipeView.stopCooking();

            mFirebaseAnalytics.logEvent("demo_finished", null);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        // Captures whether a session was running so onResume can resume it.
        autoStart = false;

        if (recipeView != null) {
            autoStart = recipeView.isCooking();
            recipeView.shutdown(false);
        }

        if (mBound) {
            mService.unregisterRecognitionCallback(this);
            // Stops listening only when the user is not navigating away through back or the BACK
            // command.
            if (!loadingNewActivity) mService.stopListening();
            loadingNewActivity = false;
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        // If already bound, re-registering and listening is enough. Otherwise binding is
        // asynchronous, and onServiceConnected does the registration.
        if (mBound) {
            mService.registerRecognitionCallback(this);
            mService.listen();
        } else {
            Intent timerIntent = new Intent(this, TimerService.class);
            Log.d(TAG, "binding...");
            bindService(timerIntent, connection, Context.BIND_AUTO_CREATE);
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        recipeView.init();

        // Restarts the session one second after resume when it was running at pause time or was
        // requested by the extra; the flag is cleared so it runs once per resume.
        if (autoStart) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(this::startRunning, 1000);
            autoStart = false;
        }

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        loadingNewActivity = true;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        if (recipeView != null) {
            recipeView.shutdown(true);
        }

        // Unbinds only when bound and resets the flag so no later lifecycle call uses the service.
        if (mBound) {
            unbindService(connection);
            mBound = false;
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        switch (requestCode) {
            // Request code 1 comes from startRunning. On a single granted result, the start is
            // retried after one second on the handler of the calling thread.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Handler handler = new Handler();
                    handler.postDelayed(this::startRunning, 1000);
                }
                return;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item first runs back navigation, then is offered to Util.processMenuClick and
        // finally to the superclass.
        onBackPressed();
        return Util.processMenuClick(this, item)
                || super.onOptionsItemSelected(item);
    }

    /**
     * Starts the given intent in a new task, finishes this activity and then ends the whole
     * process with exit code 0.
     */
    public void triggerRebirth(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        Runtime.getRuntime().exit(0);
    }
}
