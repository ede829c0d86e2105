/*
 * Shows one recipe and runs a hands-free cooking session driven by speech recognition and cooking
 * timers. The recipe comes from an intent extra, from saved state, or from a fetch by id in
 * RecipeTaskRunner. Each path ends by handing the recipe to the RecipeListView and filling the
 * bitmaps array with the header and section images, taken from the cache directory, a direct URL
 * download or Amplify storage. The activity binds to TimerService in onResume; once connected it
 * registers itself as the RecognitionCallback, gives the service to the recipe view, builds the
 * timer list and starts listening. Favorites live in a Profile stored as JSON in shared
 * preferences, and recipes without a meal service id are first posted to a server.
 */
package com.ixvolix.android.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.StorageAccessLevel;
import com.amplifyframework.storage.options.StorageDownloadFileOptions;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvolix.android.DownloadFileTask;
import com.ixvolix.android.PostDataTask;
import com.ixvolix.android.R;
import com.ixvolix.android.RecipeListView;
import com.ixvolix.android.RecognitionCallback;
import com.ixvolix.android.TimerRecyclerViewAdapter;
import com.ixvolix.android.Util;
import com.ixvolix.android.model.CookingTimer;
import com.ixvolix.android.model.Favorite;
import com.ixvolix.android.model.Profile;
import com.ixvolix.android.model.Recipe;
import com.ixvolix.android.model.RecipeStep;
import com.ixvolix.android.services.TimerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements RecognitionCallback so TimerService can deliver recognized commands, listening state
 * and timer events here. It implements OnRequestPermissionsResultCallback to receive the answer to
 * the microphone permission request made in startRunning.
 */
public class CookActivity extends AppCompatActivity implements RecognitionCallback, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "CookActivity";
    private RecipeListView recipeView;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ProgressBar micLoading;
    private ProgressBar imageLoading;
    private ImageButton micButton;
    private ImageButton ingredientButton;
    private Button startButton;
    /**
     * Null until it is taken from the intent, restored from saved state or fetched by id;
     * startRunning and initFavorite check for null because it stays null while the id fetch is
     * running.
     */
    private Recipe recipe;
    /**
     * Records in onPause whether cooking was active, so cooking restarts on return: in onResume if
     * the service is still bound, otherwise in onServiceConnected. Both places clear it after use.
     */
    private boolean autoStart = false;
    /**
     * Tracks which list the recipe view shows; toggleIngredients acts only when the requested
     * state differs from this.
     */
    private boolean showingIngredients;
    private MaterialToolbar toolbar;
    /**
     * Mirrors the favorite icon in the toolbar; initFavorite can only set it to true, setFavorite
     * sets it either way.
     */
    private boolean isFavorite;
    /**
     * Parsed from the "profile" preference; its favorites list is changed in place and written
     * back with toJson after every change.
     */
    private Profile profile;
    private SharedPreferences preferences;
    private Date startCookingTime;
    private Ringtone ringtone;
    /**
     * Slot 0 holds the header image and slot i the image for section i; the array is sized to the
     * highest section number plus one, and the download callbacks fill slots asynchronously.
     */
    private Bitmap[] bitmaps;
    /**
     * Zero until the first pre-draw pass measures the layout; the cache branches in loadRecipe and
     * RecipeTaskRunner need it to be above zero.
     */
    private int originalRecipeImageHeight;
    /**
     * Target width passed to Util.resample for every decoded image.
     */
    private int screenWidth;
    /**
     * Set as a side effect of getAlarmUri to the stream that matches the chosen sound type;
     * playSound plays on and restores this stream.
     */
    private int alarmStream;
    private CognitoUser cognitoUser;
    private AlertDialog helpDialog;
    private AlertDialog timerDialog;
    /**
     * Read from preferences; the first onStartListening shows the help dialog once and then stores
     * false.
     */
    private boolean showFirstTimeHelp;
    private RecyclerView timerRecyclerView;
    /**
     * Valid only between onServiceConnected and onServiceDisconnected or onDestroy; mBound tells
     * whether it can be used.
     */
    private TimerService mService;
    private boolean mBound = false;
    /**
     * Set when the screen is left through the menu, the back key or the BACK voice command;
     * onPause then skips stopListening so the service keeps listening for the next screen, and
     * clears the flag.
     */
    private boolean loadingNewActivity = false;

    /**
     * Builds the screen: toolbar and buttons, the recipe from saved state, intent extra or a fetch
     * by id, a one-time measurement of the image height, the Cognito user for analytics and the
     * alarm sound. The recipe view, service binding and timer list come to life later in onResume
     * and onServiceConnected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate!");
        setContentView(R.layout.activity_cook);
        toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Same preferences file holds the profile, the first-time help flag, the meal service id
        // and the first cook flag.
        preferences = getSharedPreferences("com.ixvolix", Context.MODE_PRIVATE);

        // The favorite item toggles the current state; all other items go through
        // onOptionsItemSelected.
        toolbar.setOnMenuItemClickListener(menuItem -> {
            int id = menuItem.getItemId();
            switch(id) {
                case R.id.favorite:
                    setFavorite(!isFavorite);
                    return true;
            }
            // this listener replaces the action bar's: hand the other items on to the options menu
            return onOptionsItemSelected(menuItem);
        });

        // Empty string when no profile has been saved yet; setFavorite and FavoritesTaskRunner
        // write this key.
        String json = preferences.getString("profile", "");
        profile = new Profile(json);

        showFirstTimeHelp = preferences.getBoolean("showFirstTimeHelp", true);

        // Restoring the recipe here avoids a new fetch. initFavorite runs now to set isFavorite,
        // but the menu may not exist yet, so onCreateOptionsMenu runs it again to set the icon.
        if(savedInstanceState != null) {
            recipe = (Recipe) savedInstanceState.getSerializable("recipe");

            initFavorite();
        }

        startButton = findViewById(R.id.button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRunning();
            }
        });
        micButton = findViewById(R.id.mic_icon);
        // The mic button works as a toggle between cooking and not cooking, based on the recipe
        // view's state.
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(recipeView.isCooking()) {
                    stopRunning();
                }
                else {
                    startRunning();
                }
            }
        });
        ingredientButton = findViewById(R.id.ingredient_icon);
        ingredientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleIngredients(!showingIngredients);
            }
        });

        recipeView = findViewById(R.id.recipeModule);

        micLoading = findViewById(R.id.mic_loading);
        imageLoading = findViewById(R.id.image_loading);

        // A null recipe means a fresh launch: first try a serialized "RECIPE" extra, then fall
        // back to fetching by "RECIPE_ID".
        if(recipe == null) {

            Log.d(TAG, "Loading recipe... ");
            micButton.setBackgroundResource(R.drawable.rounded_corner_white_blue);
            micLoading.setVisibility(View.VISIBLE);

            try {
                recipe = (Recipe) getIntent().getSerializableExtra("RECIPE");
                if(recipe == null) {
                    // When the extra is missing the id is 0 and that id is still fetched.
                    int recipeId = getIntent().getIntExtra("RECIPE_ID", 0);
                    Log.d(TAG, "Fetching recipe... " + recipeId);
                    // Loading finishes asynchronously in RecipeTaskRunner.onPostExecute, which
                    // repeats the work of loadRecipe for the fetched recipe.
                    new RecipeTaskRunner().execute(new URL("https://api.cookbook.example/get.php?id=" + recipeId));
                }
                else {
                    initFavorite();
                    Log.d(TAG, "Internet recipe title... " + recipe.getTitle());
                    Log.d(TAG, "Internet recipe url... " + recipe.getUrl());

                    loadRecipe();
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            // restored from the saved state
            loadRecipe();
        }

        // Measures the image height once, before the first draw, and removes itself first so it
        // never runs again. For example a 1600 px layout with a 200 px top bar gives 1600 / 2 -
        // 200 = 600 px. When loadRecipe runs from onCreate this value is still zero, so that call
        // takes the download branch.
        final View layout = findViewById(R.id.include);
        ViewTreeObserver vto = layout.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                layout.getViewTreeObserver().removeOnPreDrawListener(this);
                int totalHeight = layout.getMeasuredHeight();
                // image height: half of the layout minus the top layout
                View topLayout = findViewById(R.id.topLayout);
                int offset = topLayout.getMeasuredHeight();
                originalRecipeImageHeight = (totalHeight / 2) - offset;

                Log.d(TAG, "Set originalRecipeImageHeight: " + originalRecipeImageHeight);
                return true;
            }
        });

        timerRecyclerView = findViewById(R.id.timerRecyclerView);

        // Its user id goes into every analytics bundle in this class.
        cognitoUser = new CognitoUserPool(this, AWSMobileClient.getInstance().getConfiguration()).getCurrentUser();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // getAlarmUri also sets alarmStream, so it must run before anything reads that field.
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), getAlarmUri());

        // Full display width in pixels, used as the resample width for all recipe images.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        // the recipe is still being fetched when opened by id
        if(recipe != null) {
            // Only a recipe passed in or restored is logged here; a recipe fetched by id is not
            // logged by this event.
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("user", cognitoUser.getUserId());
            analyticsBundle.putString("recipe_name", recipe.getTitle());
            analyticsBundle.putString("recipe_id", String.valueOf(recipe.getId()));
            mFirebaseAnalytics.logEvent("load_internet_recipe", analyticsBundle);
        }
    }

    /**
     * Shows a recipe that is already in memory, then gets the header image either from the cache
     * file or through DownloadImageTask from the recipe's image URL. Any exception is logged and
     * the screen stays as far as it got.
     */
    private void loadRecipe() {
        try {
            Log.d(TAG, "Recipe Steps: " + recipe.getSteps().size());
            // A recipe with exactly one step is treated as unreadable: its text is replaced and
            // the start button stays hidden, so cooking can only be started by the mic button or a
            // voice command.
            if(recipe.getSteps().size() == 1) {
                List<RecipeStep> steps = recipe.getSteps();
                RecipeStep step = steps.get(0);
                step.setStep("Recipe could not be read.");
                steps.set(0, step);
            } else {
                startButton.setVisibility(View.VISIBLE);
            }
            recipeView.setRecipe(recipe);

            ((TextView) findViewById(R.id.section_label)).setText(recipe.getTitle());

            micButton.setBackgroundResource(R.drawable.rounded_corner_white_blue);
            micLoading.setVisibility(View.INVISIBLE);

            // The highest section number sets the array size; for steps in sections 0, 1 and 2 the
            // result is 2 and bitmaps gets 3 slots.
            int numberOfSections = 0;
            for(RecipeStep step : recipe.getSteps()) {
                numberOfSections = Math.max(numberOfSections, step.getSectionNumber());
            }
            bitmaps = new Bitmap[numberOfSections+1];

            // Cache layout is <cacheDir>/<recipe id>/<section>.jpg with 0 for the header;
            // deleteOnExit only registers the file for removal when the JVM exits.
            final File tempFile = new File(getCacheDir(), recipe.getId() + "/0.jpg");
            tempFile.deleteOnExit();

            Log.d(TAG, "Recipe ID: " + recipe.getId());

            // If the bitmap exists in cache then use it
            if(tempFile.exists() && originalRecipeImageHeight > 0) {
                Log.d(TAG, "Bitmap exists in cache.  Loading from file... " + tempFile.length() + ", " + screenWidth);

                bitmaps[0] = Util.resample(tempFile.getAbsolutePath(), screenWidth);
                recipeView.setRecipeBitmap(bitmaps[0]);

                // Section images are loaded only on this branch; DownloadImageTask fills slot 0
                // alone.
                cacheSectionImages(numberOfSections);
            }
            // download it
            else {
                Log.d(TAG, "Bitmap NOT in cache.  Downloading: " + recipe.getImageUrl());

                // Load image from URL
                try {
                    // A malformed or missing image URL throws here and falls through to the
                    // default image.
                    URL url = new URL(recipe.getImageUrl());
                    new DownloadImageTask().execute(url);
                } catch (Exception e) {
                    // Load default image once the list is shown, after onResume has made its image row
                    recipeView.post(() -> recipeView.setRecipeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.image)));
                }
            }
        }
        catch(Exception ex) {
            // Any failure leaves the spinner state and start button as they were when it happened.
            Log.e(TAG, "Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * For sections 1 to numberOfSections, decodes a cached file into its slot or downloads it from
     * Amplify Storage under the same "<id>/<i>.jpg" key as the local path. Downloads use the
     * default options and fill their slot in the result callback; failures are only logged,
     * leaving the slot null.
     */
    private void cacheSectionImages(final int numberOfSections) {
        for(int i = 1; i <= numberOfSections; i++) {
            final File tempBackgroundFile = new File(getCacheDir(), recipe.getId() + "/" + i + ".jpg");
            tempBackgroundFile.deleteOnExit();

            if(tempBackgroundFile.exists()) {
                // A slot that is already filled is not decoded again, so repeated calls do no
                // extra work for cached sections.
                if(bitmaps[i] == null)
                    bitmaps[i] = Util.resample(tempBackgroundFile.getAbsolutePath(), screenWidth);
            }
            else {
                // Copies the loop index into a final local so the result lambda can write the
                // right slot.
                final int section = i;
                Amplify.Storage.downloadFile(
                        recipe.getId() + "/" + i + ".jpg",
                        tempBackgroundFile,
                        StorageDownloadFileOptions.defaultInstance(),
                        progress -> {},
                        result -> {
                            bitmaps[section] = Util.resample(tempBackgroundFile.getAbsolutePath(), screenWidth);
                            Log.d(TAG, "cacheSectionImages: " + section);
                        },
                        error -> Log.e(TAG, "ERROR: " + error.getMessage(), error)
                );
            }
        }
    }

    /**
     * Both menu resources inflate into the same menu. initFavorite runs again because only now
     * does the favorite item exist for its icon to be set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cook, menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        initFavorite();
        return true;
    }

    /**
     * When either Util.processMenuClick or the superclass consumes the item, the screen is assumed
     * to be changing, so loadingNewActivity keeps the service listening through the next onPause.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(Util.processMenuClick(this, item) || super.onOptionsItemSelected(item)) {
            loadingNewActivity = true;
            return true;
        }
        return false;
    }

    /**
     * Starts a cooking session: it does nothing if already cooking or no recipe is loaded. Then it
     * moves to the main thread, asks for the microphone permission, starts the recipe view, keeps
     * the screen on and logs a "cooking_start" event.
     */
    private void startRunning() {
        Log.d(TAG, "startRunning: " + recipeView.isCooking());
        // the recipe may still be on its way
        if(recipeView.isCooking() || recipe == null)
            return;

        // Re-enters on the main thread, where the guards above are checked again.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> startRunning());
            return;
        }

        // Check for audio permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Request missing microphone permission.
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 1);
            // Request code 1 is answered in onRequestPermissionsResult, which retries this method
            // after a grant.
            return;
        }

        startButton.setVisibility(View.GONE);

        // The spinner stays until onStartListening, onStopListening or onStartSpeaking hides it.
        if (!recipeView.isVttInitialized()) {
            micButton.setBackgroundResource(R.drawable.rounded_corner_white_blue);
            micLoading.setVisibility(View.VISIBLE);
        }

        recipeView.startCooking();

        // Keep the screen on while cooking
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle bundle = new Bundle();
        bundle.putString("user", cognitoUser.getUserId());
        // Provider id defaults to 1 when "mealServiceId" was never stored.
        bundle.putString("provider_id", String.valueOf(preferences.getInt("mealServiceId", 1)));
        bundle.putString("recipe_name", recipe.getTitle());
        bundle.putString("recipe_id", String.valueOf(recipe.getId()));
        mFirebaseAnalytics.logEvent("cooking_start", bundle);

        startCookingTime = new Date();
    }

    /**
     * Ends a cooking session on the main thread. Even when not cooking it shows the start button
     * and lets the screen turn off, but the "cooking_stop" event is logged only when the recipe
     * view was cooking.
     */
    private void stopRunning() {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::stopRunning);
            return;
        }

        Log.d(TAG, "stopRunning()");

        startButton.setVisibility(View.VISIBLE);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Also gives screen brightness back to the system setting.
        screenOn();

        if(recipeView.isCooking()) {
            recipeView.stopCooking();

            micButton.setBackgroundResource(R.drawable.rounded_corner_white_blue);

            Bundle bundle = new Bundle();
            bundle.putString("user", cognitoUser.getUserId());
            bundle.putString("provider_id", String.valueOf(preferences.getInt("mealServiceId", 1)));
            bundle.putString("recipe_name", recipe.getTitle());
            bundle.putString("recipe_id", String.valueOf(recipe.getId()));
            // The logged step is 1-based: selected position 0 is logged as "1".
            bundle.putString("step", String.valueOf(recipeView.getSelectedItemPosition() + 1));
            mFirebaseAnalytics.logEvent("cooking_stop", bundle);
        }

    }

    /**
     * BRIGHTNESS_OVERRIDE_NONE removes any window brightness override so the system brightness
     * applies again.
     */
    private void screenOn() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Stops cooking and marks the exit as a screen change so onPause keeps the service listening.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        recipeView.stopCooking();
        loadingNewActivity = true;
        this.finish();
        super.onBackPressed();
    }

    /**
     * The recipe must be Serializable; onCreate reads it back under "recipe" to avoid another
     * fetch.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");

        outState.putBoolean("listening", true);
        outState.putSerializable("recipe", recipe);

        super.onSaveInstanceState(outState);
    }

    /**
     * Remembers whether cooking was active, then shuts the recipe view down without the full
     * teardown that onDestroy requests. It detaches from the service so no callbacks reach a
     * paused screen, and stops listening unless another screen of the app is opening. The receiver
     * registered in onResume is removed here.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        if (recipeView != null) {
            autoStart = recipeView.isCooking();
            recipeView.shutdown(false);
        }

        if (mBound) {
            mService.unregisterRecognitionCallback(this);
            if(!loadingNewActivity)
                mService.stopListening();
            loadingNewActivity = false;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    /**
     * Volume keys control the music stream on this screen. If the service is still bound it
     * reattaches, resumes listening and restarts cooking if it was active. Otherwise it binds, and
     * onServiceConnected does the same steps. The timer tick receiver is registered again for each
     * resume.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        recipeView.init();

        if (mBound) {
            mService.registerRecognitionCallback(this);
            mService.listen();
            if(autoStart) {
                startRunning();
                autoStart = false;
            }
        } else {
            Intent intent = new Intent(this, TimerService.class);
            Log.d(TAG, "binding...");
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("com.ixvolix.android.TIMER_TICK"));

        super.onResume();
    }

    /**
     * Full shutdown of the recipe view, then the binding is released; recipeView is set to null,
     * which the image download callback in RecipeTaskRunner checks.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        if (recipeView != null) {
            recipeView.shutdown(true);
            recipeView = null;
        }

        // Unbind from the service
        if (mBound) {
            unbindService(connection);
            mBound = false;
        }

        super.onDestroy();
    }

    /**
     * BACK is honored only while not cooking. The second switch then handles the other commands
     * whether or not cooking is active, and any command not listed is ignored.
     */
    @Override
    public void onRecognitionFinished(final List<String> results,
                                      final SpeechCommand command) {
        Log.d(TAG, "onRecognitionFinished: " + command);

        if(!recipeView.isCooking()) {
            switch(command) {
                case BACK:
                    loadingNewActivity = true;
                    finish();
                    break;
            }
        }
        switch (command) {
            // Both ingredient commands show the ingredients list the same way.
            case SHOW_INGREDIENTS:
                toggleIngredients(true);
                break;
            case ALL_INGREDIENTS:
                toggleIngredients(true);
                break;
            case SHOW_STEPS:
                toggleIngredients(false);
                break;
            case HELP:
                showHelpDialog();
                break;
            case HELP_CLOSE:
                hideHelpDialog();
                break;
            case ADD_FAVORITE:
                setFavorite(true);
                break;
            case REMOVE_FAVORITE:
                setFavorite(false);
                break;
            case COOKING_START:
                startRunning();
                break;
            case COOKING_STOP:
                stopRunning();
                break;
        }
    }

    private void logEvent(SpeechCommand command) {
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("user", cognitoUser.getUserId());
        analyticsBundle.putString("command", command.toString());
        mFirebaseAnalytics.logEvent("voice_command", analyticsBundle);
    }

    /**
     * Shows the voice command help unless it is already open; the check runs before the thread
     * hop, and the dialog is built on the main thread. Opening it also stores "firstCook" as
     * false.
     */
    private void showHelpDialog() {
        if(helpDialog != null && helpDialog.isShowing())
            return;

        if(Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::showHelpDialog);
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.content_voice_commands, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Voice Commands");
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setPositiveButton("Close Help",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        helpDialog = alertDialogBuilder.show();

        preferences.edit().putBoolean("firstCook", false).apply();
    }

    /**
     * Dismisses only a dialog that is showing, so a voice close with no dialog open does nothing.
     */
    private void hideHelpDialog() {
        if(helpDialog != null && helpDialog.isShowing())
            helpDialog.dismiss();
    }

    /**
     * Opens the control dialog for one timer unless a timer dialog is already showing. Each button
     * acts on the timer through the recipe view and closes the dialog.
     */
    private void showTimerDialog(CookingTimer timer) {
        if(timerDialog != null && timerDialog.isShowing())
            return;

        View view = getLayoutInflater().inflate(R.layout.content_cooking_timer, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(view);

        // The timer number is the 1-based position in the recipe view's timer list, the same list
        // the adapter shows.
        int timerNumber = recipeView.getCookingTimers().indexOf(timer) + 1;

        TextView timerView = view.findViewById(R.id.text_timer_number);
        timerView.setText("Timer " + timerNumber + " for Step " + timer.getStepNumber());

        TextView stepView = view.findViewById(R.id.text_step);
        if(timer.getRecipeStep() != null)
            stepView.setText(timer.getRecipeStep().getStep());
        else
            stepView.setText("");

        Button pauseButton = view.findViewById(R.id.button_pause);
        Button startButton = view.findViewById(R.id.button_start);
        Button stopButton = view.findViewById(R.id.button_stop);
        Button restartButton = view.findViewById(R.id.button_restart);

        // Only the first timer gets button labels without a number; for the second timer on step 4
        // the title reads "Timer 2 for Step 4" and the buttons read "Pause timer 2" and so on.
        if(timerNumber == 1) {
            pauseButton.setText("Pause timer");
            startButton.setText("Start timer");
            stopButton.setText("Stop timer");
            restartButton.setText("Restart timer");
        } else {
            pauseButton.setText("Pause timer "+timerNumber);
            startButton.setText("Start timer "+timerNumber);
            stopButton.setText("Stop timer "+timerNumber);
            restartButton.setText("Restart timer "+timerNumber);
        }

        // The stop and restart listeners use timerDialog, which is assigned by show() at the end
        // of this method, before any click can happen.
        stopButton.setOnClickListener(view1 -> {
            recipeView.removeTimer(timer);
            timerDialog.dismiss();
        });

        restartButton.setOnClickListener(view1 -> {
            recipeView.restartTimer(timer);
            timerDialog.dismiss();
        });

        // A running timer offers pause and hides start; a stopped one offers start and hides
        // pause.
        if(timer.isRunning()) {
            startButton.setVisibility(View.GONE);

            pauseButton.setOnClickListener(view1 -> {
                recipeView.stopTimer(timer);
                timerDialog.dismiss();
            });
        }
        else {
            pauseButton.setVisibility(View.GONE);

            startButton.setOnClickListener(view1 -> {
                recipeView.startTimer(timer);
                timerDialog.dismiss();
            });
        }

        // A finished timer offers neither start nor pause, only stop and restart.
        if(timer.getSecondsLeft() == 0) {
            startButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
        }

        timerDialog = alertDialogBuilder.show();
    }

    private void hideTimerDialog() {
        if(timerDialog != null && timerDialog.isShowing())
            timerDialog.dismiss();
    }

    // STT Callbacks
    @Override
    public void onStartListening() {
        // The green background means the service is listening; the UI change is posted to the main
        // thread.
        Log.d(TAG, "onStartListening");
        runOnUiThread(() -> {
            micLoading.setVisibility(View.GONE);
            micButton.setBackgroundResource(R.drawable.rounded_corner_white_green);
        });

        // First-time help appears only once: the flag is cleared in memory and stored before any
        // later call.
        if(showFirstTimeHelp) {
            showHelpDialog();

            showFirstTimeHelp = false;
            preferences.edit().putBoolean("showFirstTimeHelp", false).apply();
        }
    }

    @Override
    public void onStopListening() {
        Log.d(TAG, "onStopListening");
        // Blue background means not listening.
        runOnUiThread(() -> {
            micLoading.setVisibility(View.GONE);
            micButton.setBackgroundResource(R.drawable.rounded_corner_white_blue);
        });
    }

    @Override
    public void onStartSpeaking() {
        Log.d(TAG, "onStartSpeaking");
        // While the app speaks the mic shows as not listening.
        runOnUiThread(() -> {
            micLoading.setVisibility(View.GONE);
            micButton.setBackgroundResource(R.drawable.rounded_corner_white_blue);
        });
    }

    @Override
    public void onStopSpeaking() {
        Log.d(TAG, "onStopSpeaking");
    }

    @Override
    public void onChangeStep(int newPosition) {
    }

    /**
     * Cooking ended on the recipe view or service side, so the same UI reset as the stop button
     * runs.
     */
    @Override
    public void onStopCooking() {
        stopRunning();
    }

    // Callback for on permission granted
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 is the microphone request from startRunning. A denial does nothing, so the screen
        // stays idle until the user starts again. After a grant, cooking starts after a one-second
        // delay on the main looper.
        if (requestCode == 1) {
            // Request for microphone permission.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Start cooking after a short delay.
                new Handler().postDelayed(this::startRunning, 1000);
            }
        }
    }

    @Override
    public void onAddTimer(CookingTimer timer) {
        // The timer list must be changed on the main thread, so calls from other threads are
        // reposted.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onAddTimer(timer);
                }
            });
            return;
        }

        Log.e(TAG, "onAddTimer");

        // The adapter was built on recipeView.getCookingTimers(), so the timer's index in that
        // list is its adapter position; the timer must already be in that list.
        timerRecyclerView.getAdapter().notifyItemInserted(recipeView.getCookingTimers().indexOf(timer));

        // Draws the new row's initial time at once instead of waiting for the first broadcast
        // tick.
        onTimerTick(timer);

        hideTimerDialog();
    }

    /**
     * Speaks the time left on each running timer; an empty or null list gives "There are no
     * timers.".
     */
    @Override
    public void onReadTimer(List<CookingTimer> timers) {
        if(timers == null || timers.isEmpty()) {
            recipeView.speak("There are no timers.");
            return;
        }

        StringBuilder timerAnnounce = new StringBuilder();
        // Finished timers are skipped but keep their numbering. With 125, 0 and 1 seconds left
        // this speaks "Timer 1 has 2 minutes and 5 seconds. Timer 3 has 1 second. ". If every
        // timer is at zero the text is empty, and that empty text is still passed to speak.
        for(int i=0; i<timers.size(); i++) {
            CookingTimer timer = timers.get(i);
            if(timer.getSecondsLeft() == 0)
                continue;

            timerAnnounce.append("Timer ").append(i+1).append(" has ");
            int secondsLeft = timer.getSecondsLeft();
            int minutesLeft = secondsLeft / 60;
            int seconds = secondsLeft % 60;

            // "and " is added only when both parts are present; 120 seconds gives "2 minutes "
            // with no seconds part.
            if(minutesLeft > 0) {
                if(minutesLeft == 1)
                    timerAnnounce.append("1 minute ");
                else
                    timerAnnounce.append(minutesLeft).append(" minutes ");

                if(seconds > 0)
                    timerAnnounce.append("and ");
            }

            if(seconds > 0) {
                if(seconds == 1)
                    timerAnnounce.append("1 second");
                else
                    timerAnnounce.append(seconds).append(" seconds");
            }

            timerAnnounce.append(". ");
        }

        recipeView.speak(timerAnnounce.toString());
    }

    /**
     * The removed timer's old position is not at hand, so the whole list is redrawn and every
     * remaining timer is ticked once to repaint its row.
     */
    @Override
    public void onRemoveTimer(CookingTimer timer) {
        Log.e(TAG, "onRemoveTimer");

        TimerRecyclerViewAdapter adapter = ((TimerRecyclerViewAdapter) timerRecyclerView.getAdapter());

        // Logged before the refresh; the timer may already be gone from the list.
        Log.e(TAG, "onRemoveTimer position: " + adapter.getItemPosition(timer));

        timerRecyclerView.getAdapter().notifyDataSetChanged();

        for(CookingTimer ct : recipeView.getCookingTimers()) {
            onTimerTick(ct);
        }

        hideTimerDialog();
    }

    /**
     * A running timer's bar is fully opaque, while onStopTimer dims it to 0.3.
     */
    @Override
    public void onStartTimer(CookingTimer timer) {
        int position = recipeView.getCookingTimers().indexOf(timer);

        Log.e(TAG, "onStartTimer: " + position);

        // The holder is null when the row is off screen or not laid out yet; then only the dialog
        // is closed.
        TimerRecyclerViewAdapter.ViewHolder holder = (TimerRecyclerViewAdapter.ViewHolder) timerRecyclerView.findViewHolderForAdapterPosition(position);
        if(holder != null)
            holder.foregroundProgressBar.setAlpha(1.0f);

        hideTimerDialog();
    }

    @Override
    public void onStopTimer(CookingTimer timer) {
        int position = recipeView.getCookingTimers().indexOf(timer);
        TimerRecyclerViewAdapter.ViewHolder holder = (TimerRecyclerViewAdapter.ViewHolder) timerRecyclerView.findViewHolderForAdapterPosition(position);
        if(holder != null)
            holder.foregroundProgressBar.setAlpha(0.3f);

        hideTimerDialog();
    }

    /**
     * Shows the control dialog for a timer chosen by voice.
     */
    @Override
    public void onShowTimer(CookingTimer timer) {
        showTimerDialog(timer);
    }

    /**
     * Redraws one timer row on the main thread. The label is whole minutes above one minute,
     * otherwise zero-padded seconds: 125 gives "2m", 42 gives "42s", 7 gives "07s" and 0 gives
     * "00".
     */
    @Override
    public void onTimerTick(CookingTimer timer) {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onTimerTick(timer);
                }
            });

            return;
        }

        Log.e(TAG, "onTimerTick: " + timer.getSecondsLeft());

        int position = recipeView.getCookingTimers().indexOf(timer);

        TimerRecyclerViewAdapter.ViewHolder holder = (TimerRecyclerViewAdapter.ViewHolder) timerRecyclerView.findViewHolderForAdapterPosition(position);
        if(holder != null && holder.textView != null) {
            int timeLeft = timer.getSecondsLeft();
            int minutes = timeLeft / 60;
            int seconds = timeLeft % 60;
            String timeLeftText = "";

            if(minutes > 0)
                timeLeftText = minutes + "m";
            else {
                if(seconds == 0)
                    timeLeftText = "00";
                else if(seconds < 10)
                    timeLeftText = "0" + seconds + "s";
                else
                    timeLeftText = seconds + "s";
            }

            holder.textView.setText(timeLeftText);
            // The bar shows the seconds within the current minute: 125 seconds left sets progress
            // 5.
            holder.foregroundProgressBar.setProgress(seconds);

            Drawable drawable;
            // The drawable marks three bands: finished at 0, under a minute, and a minute or more.
            if(timeLeft == 0) {
                drawable = holder.itemView.getResources().getDrawable(R.drawable.stats_finished);
            }
            else if(timeLeft < 60) {
                drawable = holder.itemView.getResources().getDrawable(R.drawable.stats_full);
            }
            else
                drawable = holder.itemView.getResources().getDrawable(R.drawable.stats_progress);

            holder.foregroundProgressBar.setProgressDrawable(drawable);
        }
    }

    /**
     * Only logs; nothing here depends on it.
     */
    @Override
    public void onInitialize() {
        Log.e(TAG, "onInitialize()");
    }

    /**
     * Handles the service's "TIMER_TICK" broadcasts while the screen is resumed; the
     * "timer-number" extra is an index into the service's timer list, 0 when missing.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int timerId = intent.getIntExtra("timer-number", 0);
            CookingTimer timer = mService.getTimers().get(timerId);
            onTimerTick(timer);
        }
    };

    /**
     * Connects this screen to TimerService. On connect it registers the callback, marks the
     * binding, gives the recipe view the service and builds the timer list from the recipe view's
     * timers. It then restarts cooking if it was active before and starts listening.
     */
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // We've bound to TimerService, cast the IBinder and get the TimerService instance
            TimerService.LocalBinder binder = (TimerService.LocalBinder) service;
            mService = binder.getService();
            mService.registerRecognitionCallback(CookActivity.this);
            mBound = true;

            recipeView.setTimerService(mService);

            TimerRecyclerViewAdapter adapter = new TimerRecyclerViewAdapter(recipeView.getCookingTimers());
            adapter.setClickListener(timerOnClickListener);
            timerRecyclerView.setAdapter(adapter);

            // Covers the case where onResume found no binding: cooking restarts here once the
            // service is ready.
            if(autoStart) {
                startRunning();
                autoStart = false;
            }

            mService.listen();
        }

        // Android calls this when the connection is lost, not on unbindService, so onDestroy
        // clears mBound itself.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "onServiceDisconnected");
            mBound = false;
            mService.unregisterRecognitionCallback(CookActivity.this);

            recipeView.setTimerService(null);
        }

        // The clicked row's layout position indexes the recipe view's timer list, which is the
        // list the adapter was built on.
        private final View.OnClickListener timerOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = timerRecyclerView.getChildLayoutPosition(view);
                CookingTimer timer = recipeView.getCookingTimers().get(position);
                showTimerDialog(timer);
            }
        };
    };

    /**
     * Plays the alert sound once on alarmStream at the recipe view's default volume, then after
     * 5000 ms stops it, releases the player and restores the volume saved before.
     */
    private void playSound(final Context context, final Uri alert) {
        Log.d(TAG, "playSound...");
        if(Looper.myLooper() != Looper.getMainLooper()) {
            // Playback is set up on the main thread so the Handler below posts to the main looper.
            runOnUiThread(() -> playSound(context, alert));

            return;
        }

        try {
            Log.d(TAG, "playSound start...");
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            final int oldVolume = audioManager.getStreamVolume(alarmStream);
            recipeView.volumeDefault(alarmStream);

            final MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, alert);
            mediaPlayer.setAudioStreamType(alarmStream);
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();

            mediaPlayer.start();

            // Stop playback and restore the volume after five seconds
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "playSound stop");
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    audioManager.setStreamVolume(alarmStream, oldVolume, 0);
                }
            }, 5000);
        }
        catch(Exception ex) {
            Log.e(TAG, "playSound exception! " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Falls back from alarm to notification to ringtone sound, setting alarmStream to match each
     * choice; the result can still be null if no default exists.
     */
    private Uri getAlarmUri() {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        alarmStream = AudioManager.STREAM_ALARM;

        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            alarmStream = AudioManager.STREAM_NOTIFICATION;
            if (alert == null) {
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                alarmStream = AudioManager.STREAM_RING;
            }
        }

        return alert;
    }

    /**
     * Switches between ingredients and steps on the main thread, only when the requested view
     * differs from the current one, and swaps the button icon with it.
     */
    private void toggleIngredients(final boolean showIngredients) {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> toggleIngredients(showIngredients));
            return;
        }

        if (showIngredients && !showingIngredients) {
            ingredientButton.setImageResource(R.drawable.list);
            showingIngredients = true;
            recipeView.toggleIngredients(true);
        } else if(!showIngredients && showingIngredients) {
            ingredientButton.setImageResource(R.drawable.cup_png);
            showingIngredients = false;
            recipeView.toggleIngredients(false);
        }
    }

    /**
     * Marks the recipe as a favorite when any saved favorite matches it by recipe id or by URL.
     * The first match wins. This only ever sets isFavorite to true. It also sets the screen title
     * to the recipe's host name, or the default title when there is none.
     */
    private void initFavorite() {
        Log.d(TAG, "in initFavorite: " + profile.getFavorites());
        Log.d(TAG, "in initFavorite recipe: " + recipe);
        for (Favorite fav : profile.getFavorites()) {
            if (recipe == null) {
                // still being fetched by id: RecipeTaskRunner calls initFavorite again
                break;
            }
            Log.d(TAG, "Favorite 1: " + fav.getRecipeId() + ", " + recipe.getId());
            Log.d(TAG, "Favorite 2: " + fav.getUrl() + ", " + recipe.getUrl());
            if ((fav.getRecipeId() != null && fav.getRecipeId() == recipe.getId()) ||
                    (fav.getUrl() != null && fav.getUrl().equals(recipe.getUrl()))) {
                Log.d(TAG, "initFavorite Setting favorite: " + fav.getRecipeId() + ", " + fav.getTitle());
                MenuItem item = toolbar.getMenu().findItem(R.id.favorite);
                if (item != null) {
                    // null while the menu is not made yet: onCreateOptionsMenu calls initFavorite again
                    item.setIcon(R.drawable.fav_active);
                }
                isFavorite = true;
                break;
            }
        }

        // A recipe without a URL, or one whose host cannot be read, gets the default title.
        String title = recipe != null && recipe.getUrl() != null ? getDomainName(recipe.getUrl()) : "";

        setTitle(title.isEmpty() ? "Ixvolix" : title);
    }

    /**
     * Adding sets the icon and flag first. A recipe with a meal service id is stored locally at
     * once. A recipe with only a URL is posted to the server and stored when FavoritesTaskRunner
     * gets the reply. If it has neither, only the icon and flag change. Removing drops the first
     * matching favorite and saves the profile.
     */
    private void setFavorite(final boolean favorite) {
        if (favorite && !isFavorite) {
            MenuItem item = toolbar.getMenu().findItem(R.id.favorite);
            item.setIcon(R.drawable.fav_active);
            isFavorite = true;

            Log.d(TAG, "adding Favorite: " + recipe.toString());
            Log.d(TAG, "getMealServiceId: " + recipe.getMealServiceId());

            if(recipe.getMealServiceId() != null) {
                profile.getFavorites().add(new Favorite(recipe));
                preferences.edit().putString("profile", profile.toJson()).apply();
            }
            else {
                if (recipe.getUrl() != null && recipe.getUrl().length() > 0) {
                    Log.d(TAG, "getUrl: " + recipe.getUrl());

                    Log.d(TAG, "setFavorite data: " + recipe.getImageUrl());

                    try {
                        String action = "action=add";
                        // Each field is form-encoded, so a title "Mac & Cheese" becomes
                        // "Mac+%26+Cheese" and cannot break the & separators of the body.
                        String title = "title=" + URLEncoder.encode(recipe.getTitle(), "UTF-8");
                        String ingredients = "ingredients=" + URLEncoder.encode(recipe.getIngredients(), "UTF-8");
                        String steps = "steps=" + URLEncoder.encode(recipe.getInstructions(), "UTF-8");
                        String url = "url=" + URLEncoder.encode(recipe.getUrl(), "UTF-8");

                        String data = action + "&" + title + "&" + ingredients + "&" + steps + "&" + url;
                        // The image field is added only when the recipe has an image URL.
                        if (recipe.getImageUrl() != null) {
                            String image = "image=" + URLEncoder.encode(recipe.getImageUrl(), "UTF-8");
                            data += "&" + image;
                        }

                        new FavoritesTaskRunner().execute("https://api.cookbook.example/recipe.php", data);
                    } catch (Exception ex) {
                        // An encoding failure shows a toast, but the icon and flag set above stay
                        // on.
                        Toast.makeText(getApplicationContext(), "Error saving favorite: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else if (!favorite && isFavorite) {
            MenuItem item = toolbar.getMenu().findItem(R.id.favorite);
            item.setIcon(R.drawable.fav_inactive);
            isFavorite = false;

            Favorite selFav = null;

            //remove from favorites
            for (Favorite fav : profile.getFavorites()) {
                if ((fav.getRecipeId() != null && fav.getRecipeId() == recipe.getId()) ||
                        (fav.getUrl() != null && fav.getUrl().equals(recipe.getUrl()))) {
                    selFav = fav;
                    break;
                }
            }

            // If no favorite matched, nothing is saved and no toast appears, though the icon and
            // flag were already cleared.
            if (selFav != null) {
                profile.getFavorites().remove(selFav);
                preferences.edit().putString("profile", profile.toJson()).apply();
                Toast.makeText(getApplicationContext(), "Recipe removed from your favorites.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles the server reply to a favorite post: the JSON is parsed into a Recipe and the
     * favorite built from that saved recipe is stored in the profile. Any parse failure shows an
     * error toast.
     */
    private class FavoritesTaskRunner extends PostDataTask {

        @Override
        protected void onPostExecute(String result) {
            try {
                Log.d(TAG, "FavoritesTaskRunner Result: " + result);
                JSONObject jsonObject = new JSONObject(result);

                Recipe savedRecipe = new Recipe(jsonObject);
                profile.getFavorites().add(new Favorite(savedRecipe));
                preferences.edit().putString("profile", profile.toJson()).apply();

                Toast.makeText(getApplicationContext(), "Recipe added to your favorites.", Toast.LENGTH_SHORT).show();
            }
            catch(Exception ex) {
                ex.printStackTrace();
                Toast.makeText(getApplicationContext(), "Error saving favorite - " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Finishes a fetch by id: it parses the downloaded text into the recipe, then does what
     * loadRecipe does. The header image comes from Amplify Storage at the public access level, not
     * from a URL, and section images are cached after it arrives. Exceptions are only printed.
     */
    private class RecipeTaskRunner extends DownloadFileTask {

        private final String TAG = "RecipeTaskRunner";

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "RecipeTaskRunner onPostExecute: " + result);
            try {
                recipe = new Recipe(result);

                // Now that the recipe exists, the favorite state and title can be set.
                initFavorite();

                // A single-step recipe gets a different placeholder text from loadRecipe and the
                // start button stays hidden.
                if(recipe.getSteps().size() == 1) {
                    List<RecipeStep> steps = recipe.getSteps();
                    RecipeStep step = steps.get(0);
                    step.setStep("This recipe has not been released yet. Check back next week.");
                    steps.set(0, step);
                } else {
                    startButton.setVisibility(View.VISIBLE);
                }

                recipeView.setRecipe(recipe);

                ((TextView) findViewById(R.id.section_label)).setText(recipe.getTitle());

                micButton.setBackgroundResource(R.drawable.rounded_corner_white_blue);
                micLoading.setVisibility(View.INVISIBLE);

                int numberOfSections = 0;
                for(RecipeStep step : recipe.getSteps()) {
                    numberOfSections = Math.max(numberOfSections, step.getSectionNumber());
                }
                bitmaps = new Bitmap[numberOfSections+1];

                final File tempFile = new File(getCacheDir(), recipe.getId() + "/0.jpg");
                Log.d(TAG, "Loading tempfile: " + tempFile);
                tempFile.deleteOnExit();

                Log.d(TAG, "Recipe ID: " + recipe.getId());

                // If the bitmap exists in cache then use it
                if(tempFile.exists() && originalRecipeImageHeight > 0) {
                    Log.d(TAG, "Bitmap exists in cache.  Loading from file... " + tempFile.length() + ", " + screenWidth);

                    bitmaps[0] = Util.resample(tempFile.getAbsolutePath(), screenWidth);
                    recipeView.setRecipeBitmap(bitmaps[0]);

                    cacheSectionImages(numberOfSections);
                }
                else {
                    Log.d(TAG, "Bitmap NOT in cache.  Downloading...");
                    // Copied into a final local so the download callback can use it.
                    final int finalNumberOfSections = numberOfSections;
                    Amplify.Storage.downloadFile(
                            recipe.getId() + "/" + 0 + ".jpg",
                            tempFile,
                            StorageDownloadFileOptions.builder()
                                    .accessLevel(StorageAccessLevel.PUBLIC)
                                    .build(),
                            progress -> Log.d(TAG, "Progress: " + progress),
                            downloadResult -> {
                                Log.d(TAG, "Image downloaded for recipe (1): " + recipe.getId());
                                bitmaps[0] = Util.resample(tempFile.getAbsolutePath(), screenWidth);
                                // The screen may have been destroyed before the download finished;
                                // onDestroy sets recipeView to null.
                                if(recipeView != null)
                                    recipeView.setRecipeBitmap(bitmaps[0]);

                                // Section images are loaded only after the header succeeds; a
                                // failed header download skips them.
                                cacheSectionImages(finalNumberOfSections);
                                Log.d(TAG, "Image downloaded for recipe (2): " + recipe.getId());
                            },
                            error -> Log.e(TAG, "ERROR: " + error.getMessage(), error)
                    );
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Downloads the header image of a recipe opened from a URL and writes it to the same cache
     * file that loadRecipe checks. Every failure returns the bundled default image instead of
     * null. onPostExecute then shows the bitmap and stores it in slot 0.
     */
    public class DownloadImageTask extends AsyncTask<URL, Integer, Bitmap> {

        private final String TAG = "DownloadImageTask";

        protected void onPreExecute() {
            Log.d(TAG, "onPreExecute");
            imageLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(URL... urls) {
            Log.d(TAG, "Downloading internet image: " + urls[0].toString());

            final File tempFile = new File(getCacheDir(), recipe.getId() + "/0.jpg");

            try {
                File folder = new File(getCacheDir(), String.valueOf(recipe.getId()));
                // Creates the recipe's cache folder; a folder that already exists is left as it
                // is.
                folder.mkdir();
                tempFile.createNewFile();
            }
            catch (Exception ex) {
                Log.e(TAG, "Ex Making tempfile: " + ex);
            }

            Log.d(TAG, "Making tempfile: " + tempFile + ", " + tempFile.exists());

            Bitmap bitmap = null;

            try {
                // Load image from URL
                HttpURLConnection conn = (HttpURLConnection) urls[0].openConnection();

                // Follow a redirect given in the "Location" header once
                if(conn.getHeaderField("Location") != null) {
                    Log.d(TAG, "Download redirect: " + conn.getHeaderField("Location"));
                    // Only one redirect is followed.
                    conn = (HttpURLConnection) new URL(conn.getHeaderField("Location")).openConnection();
                }

                Log.d(TAG, "contentType: " + conn.getContentType() + ", Size: " + conn.getContentLength() + ", Code: " + conn.getResponseCode() + ", newUrl: " + conn.getHeaderField("Location"));

                // A length of exactly 0 gives the default image; an unknown length of -1 still
                // goes on to the download.
                if(conn.getContentLength() == 0)
                    return BitmapFactory.decodeResource(getResources(), R.drawable.image);

                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                    // Copies the body in 8 KB chunks, then decodes the file at screen width.
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    bitmap = Util.resample(tempFile.getAbsolutePath(), screenWidth);
                } catch (Exception ex) {
                    Log.e(TAG, "Ex: " + ex.getMessage());
                    // The partial file is deleted so a later load does not find it by exists() and
                    // treat it as cached.
                    tempFile.delete();
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image);
                }
            }
            catch(Exception ex) {
                Log.e(TAG, "Ex: " + ex.getMessage());
                tempFile.delete();
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread, so the view can be updated directly.
            imageLoading.setVisibility(View.GONE);
            recipeView.setRecipeBitmap(result);
            bitmaps[0] = result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
    }

    private static String getDomainName(String url){
        String domainName = "";
        try {
            URI uri = new URI(url);
            domainName = uri.getHost();
        }
        catch(Exception ex) {
            // malformed URL: no domain
        }
        // URI.getHost returns null for URLs with no host part.
        if (domainName == null)
            domainName = "";
        return domainName.startsWith("www.") ? domainName.substring(4) : domainName;
    }
}
