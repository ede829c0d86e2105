/*
 * Robolectric tests of cooking timers on the cook screen, driven through CookVoiceTest's helpers,
 * which open recipe 1, speak phrases and return the app's spoken replies. Reading a step that
 * mentions a time queues a timer row. Voice commands and the timer dialog then start, pause,
 * restart and delete that timer, while the main looper's clock is advanced so timers run down and
 * post their done notification. Each test leaves the screen through CookVoiceTest.leave.
 */
package com.ixvolix.android;

import static com.ixvolix.android.CookVoiceTest.say;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvolix.android.activity.CookActivity;
import com.ixvolix.android.model.CookingTimer;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Cooking timers on the cook screen: queued by a step, driven by voice and by the timer dialog. */
@RunWith(RobolectricTestRunner.class)
public class CookTimerTest {

    @After
    public void close() {
        CookVoiceTest.leave();
    }

    /** The time shown in the timer list's row, once the list has been laid out. */
    private static String row(CookActivity cook, int position) {
        // Idling 100 ms lets the list lay out and refresh its rows. Rows are read by child index,
        // which equals position only while every row is on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = cook.findViewById(R.id.timerRecyclerView);
        return ((TextView) list.getChildAt(position).findViewById(R.id.textView)).getText().toString();
    }

    /** The texts of the notifications the app has posted. */
    private static List<String> notificationTexts() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        // If EXTRA_TEXT is missing, String.valueOf turns it into "null" rather than failing.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void timerFromAStepByVoice() throws Exception {
        CookActivity cook = CookVoiceTest.cookById(1);
        // Reading step 3 gives two replies: the step text and the hint for starting its timer.
        assertEquals(Arrays.asList("Step 3. Simmer for 8 to 11 minutes.", "To start the timer say: Start timer."),
                say("Read step 3.", 2));
        // "8 to 11 minutes" queues a timer for the lower bound, shown as 8m.
        assertEquals("8m", row(cook, 0));

        assertEquals("Timer started.", say("Start timer."));
        // a running timer still serializes
        CookingTimer running = ((RecipeListView) cook.findViewById(R.id.recipeModule)).getCookingTimers().get(0);
        // Serializing a running timer must not throw, and writing to a throwaway stream is enough
        // to check that.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(running);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Thirty seconds later, 8:00 minus 0:30 leaves 7:30, which is shown in whole minutes as
        // 7m.
        assertEquals("7m", row(cook, 0));
        String left = say("How much time is left?");
        // Both 29 and 30 seconds are accepted, allowing for a one-second tick.
        assertTrue(left, left.matches("Timer 1 has 7 minutes and (29|30) seconds\\. "));
        assertEquals("Timer paused.", say("Pause timer."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // A paused timer loses no time: after 60 more seconds the answer is unchanged.
        assertEquals(left, say("How much time is left?"));
        // the restarted timer is reported as started too
        assertEquals(Arrays.asList("Timer started.", "Timer restarted."), say("Restart timer.", 2));
        left = say("How much time is left?");
        // Either the full 8 minutes or one second less, depending on the tick.
        assertTrue(left, left.matches("Timer 1 has (8 minutes|7 minutes and 59 seconds)\\. "));

        CookVoiceTest.hear("Show timer.");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Timer 1 for Step 3", ((TextView) dialog.findViewById(R.id.text_timer_number)).getText().toString());
        assertEquals("Simmer for 8 to 11 minutes.", ((TextView) dialog.findViewById(R.id.text_step)).getText().toString());
        // Start is hidden while the timer is running.
        assertEquals(View.GONE, dialog.findViewById(R.id.button_start).getVisibility());
        int paused = TestSupport.spoken().size();
        dialog.findViewById(R.id.button_pause).performClick();
        // The pause from the dialog is spoken asynchronously, so the test waits for the spoken
        // list to grow and then reads the new entry.
        TestSupport.waitFor(() -> TestSupport.spoken().size() > paused);
        assertEquals("Timer paused.", TestSupport.spoken().get(paused));
        assertFalse(dialog.isShowing());

        assertEquals("Timer started.", say("Start timer."));
        // Eight minutes covers the whole timer, so it reaches 00 and posts its done notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        assertEquals("00", row(cook, 0));
        assertTrue(notificationTexts().contains("Timer 1 is done!"));

        assertEquals("Timer deleted.", say("Stop timer."));
        // Stopping a timer removes its row rather than resetting it.
        assertEquals(0, ((RecyclerView) cook.findViewById(R.id.timerRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void twoTimersFromBothStepPatterns() throws Exception {
        CookActivity cook = CookVoiceTest.cookById(1);
        say("Read step 3.", 2);
        // Step 9's 20 minutes becomes timer 2, and its hint names that number.
        assertEquals(Arrays.asList("Step 9. Bake for 20 minutes.", "To start the timer say: Start timer 2"), say("Read step 9.", 2));
        assertEquals("8m", row(cook, 0));
        assertEquals("20m", row(cook, 1));

        CookVoiceTest.hear("Show timer 2.");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Timer 2 for Step 9", ((TextView) dialog.findViewById(R.id.text_timer_number)).getText().toString());
        TextView start = dialog.findViewById(R.id.button_start);
        assertEquals("Start timer 2", start.getText().toString());
        int started = TestSupport.spoken().size();
        // Timer 2 is started from the dialog button, and timer 1 then by voice.
        start.performClick();
        TestSupport.waitFor(() -> TestSupport.spoken().size() > started);
        assertEquals("Timer started.", say("Start timer."));

        // timer 1 runs out first, and it is timer 1 that the notification names
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        assertTrue(notificationTexts().toString(), notificationTexts().contains("Timer 1 is done!"));

        // a finished timer is left out when the timers are read
        String left = say("How much time is left?");
        // Timer 2 started at about the same time, so 20 minus 8 leaves 12 minutes, or 11:59 after
        // a tick. The finished timer 1 is not read.
        assertTrue(left, left.matches("Timer 2 has (12 minutes|11 minutes and 59 seconds)\\. "));
        assertEquals(left, say("Read timer 2."));
        assertEquals("Timer deleted.", say("Stop timer 2."));
        // Deleting timer 2 leaves the finished timer 1 in the list.
        assertEquals(1, ((RecyclerView) cook.findViewById(R.id.timerRecyclerView)).getAdapter().getItemCount());
    }
}
