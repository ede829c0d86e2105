/*
 * Drives the intro and splash screens under Robolectric. A shared page URL goes through
 * SplashActivity to InternetSearchActivity and then to CookActivity. A second IntroActivity start
 * forwards to HomeActivity, and the Demo button and spoken phrases lead to HomeActivity or
 * DemoActivity. Each check reads the next started activity from the application shadow, so every
 * assertion consumes one queued intent, in the order the screens queued them. Intros built through
 * startIntro are recorded in started and torn down after each test, and
 * TestSupport.bindTimerService is called before any screen is built.
 */
package com.ixvolix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.ixvolix.android.activity.CookActivity;
import com.ixvolix.android.activity.DemoActivity;
import com.ixvolix.android.activity.HomeActivity;
import com.ixvolix.android.activity.InternetSearchActivity;
import com.ixvolix.android.activity.IntroActivity;
import com.ixvolix.android.activity.SplashActivity;
import com.ixvolix.android.model.Recipe;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launch by a shared link, the second start of the intro, and the intro's Demo button and voice. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of activities still running; close walks this list after each test so no intro
     * outlives the test that built it.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<?> controller : started) {
            // Pause, stop and destroy follow the lifecycle order; idling the main looper
            // afterwards runs whatever the teardown posted before the next test starts.
            controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IntroActivity startIntro() {
        // setup takes the intro through create, start and resume, so anything it starts on its own
        // is already in the application shadow's queue when this returns.
        ActivityController<IntroActivity> controller =
                Robolectric.buildActivity(IntroActivity.class, new Intent(app, IntroActivity.class)).setup();
        started.add(controller);
        return controller.get();
    }

    @Test
    public void sharedRecipeLinkIsLoadedAndOpensTheRecipe() throws Exception {
        // Backend and timer binding are prepared before any screen is built, because the splash
        // and search screens run as soon as they are set up.
        TestSupport.useBackend();
        TestSupport.bindTimerService();
        // A page whose recipe data is a JSON-LD block of type Recipe with two ingredients and two
        // steps; its name is expected to reach the cook screen as the recipe title.
        byte[] page = ("<html><body><script type=\"application/ld+json\">{\"@type\":\"Recipe\",\"name\":\"Shared Toast\","
                + "\"recipeIngredient\":[\"2 slices bread\",\"1 tablespoon butter\"],"
                + "\"recipeInstructions\":[\"Toast the bread.\",\"Spread the butter.\"]}</script></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        String url = TestSupport.serveWebPage("/shared-toast", page);

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        // Resolving the implicit plain-text ACTION_SEND first checks that the manifest's share
        // filter picks SplashActivity; the class name is then set so buildActivity gets an
        // explicit intent.
        assertEquals(SplashActivity.class.getName(), app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        share.setClassName(app, SplashActivity.class.getName());
        Robolectric.buildActivity(SplashActivity.class, share).setup();

        Intent next = shadowOf(app).getNextStartedActivity();
        // The splash forwards the share to InternetSearchActivity, keeping the SEND action and
        // passing the shared text under the extra named URL.
        assertEquals(InternetSearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, next.getAction());
        assertEquals(url, next.getStringExtra("URL"));
        ActivityController<InternetSearchActivity> controller = Robolectric.buildActivity(InternetSearchActivity.class, next).setup();
        started.add(controller);
        InternetSearchActivity search = controller.get();
        WebView webView = search.findViewById(R.id.webview);
        // The search screen loads the shared URL itself in its WebView.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // a shared page holding a recipe goes straight on to cooking it
        TestSupport.waitFor(search::isFinishing);
        // Once the search screen is finishing, the cook intent is expected next in the queue,
        // carrying the parsed Recipe under RECIPE.
        Intent cook = shadowOf(app).getNextStartedActivity();
        assertEquals(CookActivity.class.getName(), cook.getComponent().getClassName());
        assertEquals("Shared Toast", ((Recipe) cook.getSerializableExtra("RECIPE")).getTitle());
    }

    @Test
    public void secondIntroStartGoesStraightToHome() {
        // Granting the microphone up front means the intro has no permission request to queue, so
        // the first start leaves the queue empty.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TestSupport.bindTimerService();
        startIntro();
        assertNull(shadowOf(app).getNextStartedActivity());

        startIntro();
        // The second start is treated as a repeat visit and goes straight on to HomeActivity.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Answers the host's permission request that the intro started, as the user would. */
    private void answerMicrophoneRequest(IntroActivity intro, int result) {
        // Robolectric queues the system permission prompt as a started activity with the
        // REQUEST_PERMISSIONS action, so it must be taken from the queue before later checks. The
        // permission is granted on the application first so that checkSelfPermission agrees with a
        // granted result, and the answer carries the names and results arrays the platform passes
        // to onRequestPermissionsResult.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(intro).receiveResult(request, Activity.RESULT_OK, answer);
    }

    @Test
    public void demoAsksForTheMicrophoneThenStartsTheDemo() {
        TestSupport.bindTimerService();
        IntroActivity intro = startIntro();
        // No permission was granted, so startIntro has already queued a request; it is refused
        // here.
        answerMicrophoneRequest(intro, PackageManager.PERMISSION_DENIED);
        // the prompt closing resumes the intro, which doesn't ask again at once
        started.get(0).pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());

        intro.findViewById(R.id.buttonDemo).performClick();
        // After a refusal, clicking Demo asks for the microphone again rather than opening the
        // demo.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);
        answerMicrophoneRequest(intro, PackageManager.PERMISSION_GRANTED);
        // Granting it opens nothing by itself; the demo starts on the next click.
        assertNull(shadowOf(app).getNextStartedActivity());

        intro.findViewById(R.id.buttonDemo).performClick();
        Intent demo = shadowOf(app).getNextStartedActivity();
        assertEquals(DemoActivity.class.getName(), demo.getComponent().getClassName());
        assertTrue(demo.getBooleanExtra("autostart", false));

        // granted, the intro listens too
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the intro's listening start, so the phrase spoken now is taken and
        // "find recipes" opens HomeActivity.
        SpeechRecognizer.speakIntoMicrophone("find recipes");
        assertEquals(HomeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void introVoiceFindsRecipesAndStartsTheDemo() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TestSupport.bindTimerService();
        startIntro();
        // With the permission already granted, the intro starts listening by itself; idling lets
        // that start finish before any phrase is spoken.
        shadowOf(Looper.getMainLooper()).idle();

        SpeechRecognizer.speakIntoMicrophone("find recipes");
        assertEquals(HomeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The intro is still listening after the first command, so a second phrase is acted on
        // too: "start demo" opens DemoActivity with autostart set.
        SpeechRecognizer.speakIntoMicrophone("start demo");
        Intent demo = shadowOf(app).getNextStartedActivity();
        assertEquals(DemoActivity.class.getName(), demo.getComponent().getClassName());
        assertTrue(demo.getBooleanExtra("autostart", false));
    }
}
