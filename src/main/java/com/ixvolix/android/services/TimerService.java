/*
 * Keeps a list of cooking timers inside a bound foreground service, shows their remaining times in
 * one ongoing notification, and posts a separate alarm notification when a countdown ends. Binding
 * reads the title and builds both notification builders, so the timer methods that update
 * notifications work only after onBind has run. Public methods change the shared timers list,
 * refresh the notification text and then notify every registered RecognitionCallback. The service
 * also owns a speech and a listen service, created in onCreate and shut down in onDestroy, and
 * speak stops listening before it talks.
 */
package com.ixvolix.android.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvolix.android.R;
import com.ixvolix.android.RecognitionCallback;
import com.ixvolix.android.activity.CookActivity;
import com.ixvolix.android.model.CookingTimer;
import com.ixvolix.android.services.listen.AzureListenService;
import com.ixvolix.android.services.listen.ListenService;
import com.ixvolix.android.services.speech.AzureSpeechService;
import com.ixvolix.android.services.speech.SpeechService;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TimerService extends Service {
    private static final String TAG = "TimerService";
    private NotificationManager mNM;
    /**
     * List order matters: a timer's position plus one is the number shown in its "is done" alarm
     * text. getTimers hands out this same list, not a copy.
     */
    private final ArrayList<CookingTimer> timers = new ArrayList<>();
    private String title;
    /**
     * Every notify with this id replaces the single ongoing notification instead of adding
     * another, and onDestroy cancels it by the same id.
     */
    private final int NOTIFICATION = 123;
    private final String SERVICE_CHANNEL_ID = "service";
    private final String TIMER_CHANNEL_ID = "timers";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationCompat.Builder alarmNotificationBuilder;
    private Uri soundUri;
    /**
     * Copy-on-write lets a callback register or unregister while the loops below iterate, without
     * a ConcurrentModificationException. Adding the same callback twice keeps one entry.
     */
    private final Set<RecognitionCallback> mCallbacks = new CopyOnWriteArraySet<>();
    private SpeechService speechService;
    private ListenService listenService;

    public class LocalBinder extends Binder {
        public TimerService getService() {
            return TimerService.this;
        }
    }

    /**
     * Hands bound clients in the same process the service object itself, so they call its public
     * methods directly.
     */
    private final IBinder mBinder = new TimerService.LocalBinder();

    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        // Channels exist only from API 26. The service channel has no importance, so the ongoing
        // list stays silent. The timer channel is high importance and plays the alarm sound with
        // alarm usage. Once created, a channel's sound and importance can't be changed from code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    SERVICE_CHANNEL_ID,
                    "Service",
                    NotificationManager.IMPORTANCE_NONE
            );
            serviceChannel.setLightColor(Color.BLUE);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mNM.createNotificationChannel(serviceChannel);

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            NotificationChannel timerChannel = new NotificationChannel(
                    TIMER_CHANNEL_ID,
                    "Timers",
                    NotificationManager.IMPORTANCE_HIGH);
            timerChannel.setLightColor(Color.RED);
            timerChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            timerChannel.setSound(soundUri, attributes);

            mNM.createNotificationChannel(timerChannel);
        }
        speechService = new AzureSpeechService(this, this);
        listenService = new AzureListenService(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Received start id " + startId + ": " + intent);
        // Not sticky: if the system kills the service, it is not restarted on its own, so its
        // lifetime follows the bound clients.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (speechService != null) {
            speechService.shutdown();
            speechService = null;
        }
        if (listenService != null) {
            listenService.shutdown();
            listenService = null;
        }
        mNM.cancel(NOTIFICATION);
        Toast.makeText(this, "Service stopped.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind: " + intent);
        // getStringExtra gives null when the intent carries no TITLE extra. Both builders take
        // this title.
        title = intent.getStringExtra("TITLE");
        showNotification();
        return mBinder;
    }

    private void showNotification() {
        Intent intent = new Intent(this, CookActivity.class);
        PendingIntent contentIntent = null;
        // API 31 and later require a mutability flag on PendingIntent. Older versions get the
        // default flags (0).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        }

        notificationBuilder = new NotificationCompat.Builder(this, SERVICE_CHANNEL_ID)
            .setSmallIcon(R.drawable.chef_mic)
            .setTicker(title)
            .setColorized(true)
            .setColor(ContextCompat.getColor(this, R.color.ixvolixLightBlue))
            .setContentTitle(title)
            .setContentIntent(contentIntent)
            .setDefaults(NotificationCompat.DEFAULT_ALL);

        // Every finished timer reuses this one builder, and only its content text changes.
        // Auto-cancel removes the alarm when it is tapped.
        alarmNotificationBuilder = new NotificationCompat.Builder(this, TIMER_CHANNEL_ID)
                .setSmallIcon(R.drawable.chef_mic)
                .setWhen(System.currentTimeMillis())
                .setColorized(true)
                .setColor(ContextCompat.getColor(this, R.color.ixvolixLightBlue))
                .setContentTitle(title)
                .setContentIntent(contentIntent)
                .setSound(soundUri)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL);


        // Makes this a foreground service, shown by the ongoing notification built above.
        startForeground(NOTIFICATION, notificationBuilder.build());
    }

    /**
     * BigTextStyle lets the expanded notification show every line of the timer list, not just the
     * first.
     */
    private void setNotificationText(String text) {
        notificationBuilder.setContentText(text);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        mNM.notify(NOTIFICATION, notificationBuilder.build());
    }

    public void setNotificationTitle(String title) {
        notificationBuilder.setContentTitle(title);
        mNM.notify(NOTIFICATION, notificationBuilder.build());
    }

    public void addTimer(CookingTimer timer) {
        timers.add(timer);

        setNotificationText(listTimers());

        for(RecognitionCallback cb : mCallbacks) {
            cb.onAddTimer(timer);
        }
    }

    /**
     * Stores the new countdown on the timer so stopTimer and removeTimer can cancel it. The caller
     * must call start(). For 90 seconds the countdown runs 90000 ms with 1000 ms ticks. onTick
     * divides by 1000 and rounds down, so 89400 ms left is shown as 89.
     */
    public CountDownTimer createCountdownTimer(CookingTimer timer, int secondsLeft) {
        CountDownTimer cdt = new CountDownTimer(secondsLeft * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timer.setSecondsLeft((int) (millisUntilFinished / 1000));
                timerTick(timer);
            }

            @Override
            public void onFinish() {
                timer.setSecondsLeft(0);
                timer.setRunning(false);
                timerTick(timer);
                // indexOf finds the timer's current position, so the second timer in the list
                // reads "Timer 2 is done!". A timer no longer in the list gives index -1, which
                // reads "Timer 0".
                alarmNotificationBuilder.setContentText("Timer " + (getTimers().indexOf(timer) + 1) + " is done!");
                // Using the current time as the id posts each alarm as a new notification instead
                // of replacing an earlier one. The ongoing notification is posted again
                // afterwards.
                mNM.notify((int)System.currentTimeMillis(), alarmNotificationBuilder.build());
                mNM.notify(NOTIFICATION, notificationBuilder.build());

            }
        };
        timer.setCountDownTimer(cdt);
        return cdt;
    }

    /**
     * Gives one mm:ss line per timer, in list order. 65 seconds becomes 01:05 and 605 becomes
     * 10:05. Minutes are not split into hours, so 3600 becomes 60:00. An empty list gives an empty
     * string.
     */
    private String listTimers() {
        StringBuilder sb = new StringBuilder();
        for (CookingTimer timer : timers) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            int minutes = timer.getSecondsLeft() / 60;
            int seconds = timer.getSecondsLeft() % 60;
            if (minutes < 10) sb.append("0");
            sb.append(minutes).append(":");
            if (seconds < 10) sb.append("0");
            sb.append(seconds);
        }
        return sb.toString();
    }

    /**
     * One timer has ticked, but the whole list is rebuilt, so the notification always shows every
     * timer.
     */
    private void timerTick(CookingTimer timer) {
        setNotificationText(listTimers());
        for (RecognitionCallback cb : mCallbacks) {
            cb.onTimerTick(timer);
        }
    }

    private void sendMessage() {
        Log.d(TAG, "sendMessage");
        Intent intent = new Intent("com.ixvolix.android.TIMER_TICK");
        intent.putExtra("timer-number", 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The timer leaves the list first, so the refreshed text no longer shows it. Its countdown is
     * then cancelled, so no later tick writes it back.
     */
    public void removeTimer(CookingTimer timer) {
        timers.remove(timer);
        setNotificationText(listTimers());
        if (timer.getCountDownTimer() != null) {
            timer.getCountDownTimer().cancel();
        }
        timer.setRunning(false);

        for (RecognitionCallback cb : mCallbacks) {
            cb.onRemoveTimer(timer);
        }
    }

    public void showTimer(CookingTimer timer) {
        for (RecognitionCallback cb : mCallbacks) {
            cb.onShowTimer(timer);
        }
    }

    public ArrayList<CookingTimer> getTimers() {
        return timers;
    }

    /**
     * A countdown starts only with time remaining. A timer at zero stays not running, yet
     * callbacks still receive onStartTimer.
     */
    public void startTimer(CookingTimer timer) {
        if (timer.getSecondsLeft() > 0) {
            createCountdownTimer(timer, timer.getSecondsLeft()).start();
            timer.setRunning(true);
        }
        for (RecognitionCallback cb : mCallbacks) {
            cb.onStartTimer(timer);
        }
    }

    /**
     * A timer that never got a countdown returns here without notifying callbacks. secondsLeft is
     * kept, so a later startTimer resumes from the remaining seconds.
     */
    public void stopTimer(CookingTimer timer) {
        if (timer.getCountDownTimer() == null) return;

        timer.getCountDownTimer().cancel();
        timer.setRunning(false);

        for (RecognitionCallback cb : mCallbacks) {
            cb.onStopTimer(timer);
        }
    }

    /**
     * Listening stops first, before the speech starts.
     */
    public void speak(String text) {
        stopListening();
        speechService.speak(text);
    }

    public void stopListening() {
        if (listenService != null) {
            listenService.stopListening();
        }
    }

    /**
     * Logs whether the call came on the main thread. It does nothing once onDestroy has cleared
     * listenService.
     */
    public void listen() {
        Log.d(TAG, "listen() On main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
        Log.d(TAG, "listenService: " + listenService);
        if (listenService != null) {
            listenService.listen();
        }
    }

    public void registerRecognitionCallback(RecognitionCallback cb) {
        mCallbacks.add(cb);
    }

    public void unregisterRecognitionCallback(RecognitionCallback cb) {
        mCallbacks.remove(cb);
    }

    /**
     * Returns the live set, so changes made through it affect which callbacks get future events.
     */
    public Set<RecognitionCallback> getRecognitionCallbacks() {
        return mCallbacks;
    }
}
