/*
 * Shows the intro screen only on the very first launch; every later creation goes straight on to
 * HomeActivity, and a flag in shared preferences records the first launch. While the screen is in
 * front, it binds TimerService, registers itself as the recognition callback and starts listening,
 * but only once RECORD_AUDIO is held. The spoken commands FIND_RECIPES and DEMO_START open the
 * home or demo screen, as the buttons do. Every navigation sets loadingNewActivity first, so that
 * onPause keeps the service listening rather than stopping it. microphoneDenied stops onResume
 * from asking for the permission again right after the user denies it.
 */
package com.ixvolix.android.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixvolix.android.R;
import com.ixvolix.android.RecognitionCallback;
import com.ixvolix.android.Util;
import com.ixvolix.android.model.CookingTimer;
import com.ixvolix.android.services.TimerService;

import java.util.List;

public class IntroActivity extends AppCompatActivity implements RecognitionCallback, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "IntroActivity";

    /**
     * Holds a usable reference only while mBound is true; onServiceConnected sets it before
     * setting mBound.
     */
    private TimerService mService;
    private boolean mBound = false;
    /**
     * Set just before starting another screen or going back, and read by the next onPause to
     * decide whether listening continues; onPause clears it only while the service is bound.
     */
    private boolean loadingNewActivity = false;
    /**
     * Set when the permission prompt ends in a denial, and cleared by the onResume that the
     * closing prompt triggers.
     */
    private boolean microphoneDenied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e(TAG, "Starting...");

        setContentView(R.layout.activity_intro);
        SharedPreferences preferences = getSharedPreferences("com.ixvolix", Context.MODE_PRIVATE);
        // The default of true means a fresh install, with no stored value, counts as the first
        // load.
        boolean firstLoad = preferences.getBoolean("firstLoad", true);
        Button demoButton = findViewById(R.id.buttonDemo);
        demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission, a request is started and the demo does not open; the
                // user must tap again after granting.
                if (!grantMicrophoneAccess()) return;
                startDemo();
            }
        });

        Button homeButton = findViewById(R.id.buttonHome);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingNewActivity = true;
                Intent intent = new Intent(IntroActivity.this, HomeActivity.class);
                startActivity(intent);
            }
        });
        // On the first load the flag is stored as false and the intro stays visible. On every
        // later creation HomeActivity is started at once, and this activity is not finished, so it
        // remains beneath HomeActivity.
        if (firstLoad) {
            preferences.edit().putBoolean("firstLoad", false).apply();
        } else {
            loadingNewActivity = true;
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (microphoneDenied) {
            // the permission prompt has just closed with a denial: don't ask again at once
            microphoneDenied = false;
        } else if (grantMicrophoneAccess()) {
            // When already bound, the callback is registered again and listening resumes directly;
            // otherwise the bind is asynchronous, and onServiceConnected does the registration.
            if (mBound) {
                mService.registerRecognitionCallback(this);
                mService.listen();
            } else {
                Intent intent = new Intent(this, TimerService.class);
                bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        super.onPause();

        // Unregistering stops the service from calling back into a paused screen. Listening stops
        // only when the pause did not come from a tracked navigation, such as the user leaving the
        // app.
        if (mBound) {
            mService.unregisterRecognitionCallback(this);
            if (!loadingNewActivity) {
                mService.stopListening();
            }
            loadingNewActivity = false;
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Counted as navigation, so the following onPause leaves listening running; if the
        // activity is then destroyed, onDestroy stops it.
        loadingNewActivity = true;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        super.onDestroy();

        // Stops listening and unbinds; clearing mBound keeps later lifecycle calls away from the
        // service.
        if (mBound) {
            mService.stopListening();
            unbindService(connection);
            mBound = false;
        }
    }

    /**
     * DEFINE SERVICE CONNECTION
     */
    private final ServiceConnection connection = new ServiceConnection() {
        // The binder is cast to TimerService.LocalBinder to reach the service object in the same
        // process; registration and listen happen here because binding is asynchronous.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(TAG, "onServiceConnected");
            TimerService.LocalBinder timerBinder = (TimerService.LocalBinder) binder;
            mService = timerBinder.getService();

            mService.registerRecognitionCallback(IntroActivity.this);
            mService.listen();

            mBound = true;
        }

        // Android calls this when the connection to the service is lost unexpectedly, not on
        // unbindService, so onDestroy clears mBound itself.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
            mService.unregisterRecognitionCallback(IntroActivity.this);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item selection
        if (Util.processMenuClick(this, item) || super.onOptionsItemSelected(item)) {
            // Any handled item, including those handled by the superclass, is treated as
            // navigation, so listening survives the pause.
            loadingNewActivity = true;
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the one grantMicrophoneAccess passes to requestPermissions; results for any
        // other code are ignored.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On a grant, this takes the same resume-or-bind path that onResume uses.
                    if (mBound) {
                        mService.registerRecognitionCallback(this);
                        mService.listen();
                    } else {
                        Intent intent = new Intent(this, TimerService.class);
                        bindService(intent, connection, Context.BIND_AUTO_CREATE);
                    }
                } else {
                    // The prompt's closing resumes the activity next, and this flag makes that
                    // onResume skip a fresh request.
                    microphoneDenied = true;
                }

            }
        }
    }

    private void startDemo() {
        loadingNewActivity = true;
        Intent intent = new Intent(IntroActivity.this, DemoActivity.class);
        // Sets the boolean extra "autostart" to true on the demo intent.
        intent.putExtra("autostart", true);
        startActivity(intent);
    }

    /**
     * Returns true when RECORD_AUDIO is already held, or below API 23 where permissions are
     * granted at install. Otherwise it starts an asynchronous request with code 1 and returns
     * false; the answer arrives in onRequestPermissionsResult.
     */
    private boolean grantMicrophoneAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {

                // Permission is not granted

                    // No explanation needed, we can request the permission.
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                            1);

                // The callback method gets the result of the request.
            } else {
                return true;
                // Permission has already been granted
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * This screen ignores every service event except a finished recognition, so these callbacks
     * are left empty.
     */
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
    public void onTimerTick(CookingTimer timer) {

    }

    @Override
    public void onStartTimer(CookingTimer timer) {

    }

    @Override
    public void onStopTimer(CookingTimer timer) {

    }

    @Override
    public void onAddTimer(CookingTimer timer) {

    }

    @Override
    public void onRemoveTimer(CookingTimer timer) {

    }

    @Override
    public void onReadTimer(List<CookingTimer> timers) {

    }

    @Override
    public void onShowTimer(CookingTimer timer) {

    }

    @Override
    public void onStopCooking() {
    }

    @Override
    public void onChangeStep(int step) {

    }

    @Override
    public void onRecognitionFinished(List<String> results, SpeechCommand command) {
        // FIND_RECIPES behaves like the home button, and DEMO_START like the demo button, except
        // that no permission check runs; any other command is ignored.
        switch (command) {
            case FIND_RECIPES:
                loadingNewActivity = true;
                Intent intent = new Intent(IntroActivity.this, HomeActivity.class);
                startActivity(intent);
                break;
            case DEMO_START:
                startDemo();
                break;
        }
    }
}
