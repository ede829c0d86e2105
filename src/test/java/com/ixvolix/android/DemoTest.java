/*
 * Runs the voice demo with autostart on a phone-sized screen, binding the timer service before the
 * demo starts. For each of five prompted phrases it waits until the mic icon shows listening and
 * the prompt quotes that phrase. It then says the phrase and checks that the check mark appears.
 * At the "Go back" step it first says a wrong phrase, which must show "Try again..." and keep the
 * same prompt. Once the finished panel shows, its two buttons open the voice commands screen and
 * then home.
 */
package com.ixvolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvolix.android.activity.DemoActivity;
import com.ixvolix.android.activity.HomeActivity;
import com.ixvolix.android.activity.VoiceCommandsActivity;
import com.ixvolix.android.services.TimerService;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// A phone's screen: on Robolectric's default 470dp-high one the finished panel squeezes the step list
// to no height, and its pending smooth scroll then never ends (the looper never idles).
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner.class)
public class DemoTest {

    @Test
    public void fiveStepsShowCheckMarksThenFinishedPanelLeadsOn() throws Exception {
        // The demo's recipe comes from the test backend, so the app is pointed there first.
        TestSupport.useBackend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The bound service is kept so the test can destroy it at the end.
        TimerService service = TestSupport.bindTimerService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DemoActivity.class).putExtra("autostart", true);
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class, intent).setup().get();
        // One idle second lets the autostarted demo begin listening before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView hint = demo.findViewById(R.id.textview_wizard_1);
        TextView prompt = demo.findViewById(R.id.textview_wizard_2);
        View check = demo.findViewById(R.id.imageview_check);
        ImageButton mic = demo.findViewById(R.id.mic_icon);

        // These are the phrases in the order the demo prompts them; "Read step 3" leads to the
        // step checked after the loop.
        String[] steps = {"Read the instructions", "What's next?", "Repeat that", "Go back", "Read step 3"};
        for (String step : steps) {
            // the demo listens (mic on) and prompts this phrase
            TestSupport.waitFor(() -> shadowOf(mic.getDrawable()).getCreatedFromResId() == R.drawable.chef_mic_on
                    && prompt.getVisibility() == View.VISIBLE && prompt.getText().toString().equals("\"" + step + "\""));
            // The check mark stays hidden until the prompted phrase is said.
            assertEquals(View.GONE, check.getVisibility());
            if (step.equals("Go back")) {
                // a wrong phrase: "Try again...", and the same prompt once it listens again
                SpeechRecognizer.speakIntoMicrophone("What's next?");
                assertEquals("Try again...", hint.getText().toString());
                assertEquals(View.VISIBLE, hint.getVisibility());
                assertEquals(View.GONE, check.getVisibility());
                // After a wrong phrase the mic shows listening again once the demo is ready, and
                // the prompt is unchanged.
                TestSupport.waitFor(() -> shadowOf(mic.getDrawable()).getCreatedFromResId() == R.drawable.chef_mic_on);
                assertEquals("\"Go back\"", prompt.getText().toString());
            }
            SpeechRecognizer.speakIntoMicrophone(step);
            // The check mark appears as soon as the right phrase is said, before any waiting.
            assertEquals(View.VISIBLE, check.getVisibility());
        }
        View finished = demo.findViewById(R.id.demoFinished);
        TestSupport.waitFor(() -> finished.getVisibility() == View.VISIBLE);
        // Saying "Read step 3" made the demo speak that step of its recipe.
        assertTrue(TestSupport.spoken().contains("Step 3. Cook pasta for 8 to 11 minutes."));

        demo.findViewById(R.id.buttonCommands).performClick();
        // Each button starts the next screen; startNext takes that started activity, so the order
        // of the two clicks matters.
        TestSupport.startNext(VoiceCommandsActivity.class);
        demo.findViewById(R.id.buttonNext).performClick();
        TestSupport.startNext(HomeActivity.class);
        service.onDestroy(); // as the host does once no screen is bound: the recognizer stops
    }
}
