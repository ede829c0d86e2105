/*
 * Opens the menu screens from the intro's options menu and from the toolbars of the home, cook and
 * internet search screens. It checks each screen's content and that Up closes it. start builds a
 * screen, idles the looper, then clears every queued start, so open and openFromToolbar see only
 * the intent their own click queued. Controllers from start are torn down after each test, except
 * the cook screen's, which is taken out of the list.
 */
package com.ixvolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ixvolix.android.activity.AboutActivity;
import com.ixvolix.android.activity.CookActivity;
import com.ixvolix.android.activity.FeedbackActivity;
import com.ixvolix.android.activity.HomeActivity;
import com.ixvolix.android.activity.InternetSearchActivity;
import com.ixvolix.android.activity.IntroActivity;
import com.ixvolix.android.activity.SplashActivity;
import com.ixvolix.android.activity.VoiceCommandsActivity;
import com.ixvolix.android.model.Recipe;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The menu's Voice commands, About and Feedback screens. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final java.util.List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void close() {
        // Each screen from start is paused, stopped and destroyed in lifecycle order, then the
        // looper is idled so posted teardown work runs.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing after idling drops whatever the new screen started by itself, such as the
        // intro's permission request, so the next queued intent belongs to the test's click.
        shadowOf(app).clearNextStartedActivities();
        return controller.get();
    }

    /** Clicks a menu item and starts the screen it opened. */
    private static <T extends Activity> T open(Activity from, int item, Class<T> screen) {
        // clickMenuItem reports whether the screen handled the item, so an id the menu ignores
        // fails here.
        assertTrue(shadowOf(from).clickMenuItem(item));
        return TestSupport.startNext(screen);
    }

    /** Taps a menu item in a screen's own toolbar and starts the screen it opened. */
    private static <T extends Activity> T openFromToolbar(Activity from, int toolbar, int item, Class<T> screen) {
        // The item is performed on the toolbar's own menu, whose listener decides; true means it
        // was handled.
        assertTrue(((Toolbar) from.findViewById(toolbar)).getMenu().performIdentifierAction(item, 0));
        return TestSupport.startNext(screen);
    }

    /**
     * Up arrives as the android.R.id.home item, and handling it must finish the screen.
     */
    private static void assertUpCloses(Activity screen) {
        assertFalse(screen.isFinishing());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void menuScreensShowTheirContentAndUpClosesThem() {
        IntroActivity intro = start(IntroActivity.class, new Intent(app, IntroActivity.class));

        VoiceCommandsActivity commands = open(intro, R.id.action_commands, VoiceCommandsActivity.class);
        ArrayList<View> found = new ArrayList<>();
        // The two searches add to the same list, so exactly two matching views means each command
        // label was found once.
        commands.getWindow().getDecorView().findViewsWithText(found, commands.getString(R.string.command_next), View.FIND_VIEWS_WITH_TEXT);
        commands.getWindow().getDecorView().findViewsWithText(found, commands.getString(R.string.command_stop_cooking), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, found.size());
        assertUpCloses(commands);

        AboutActivity about = open(intro, R.id.action_about, AboutActivity.class);
        assertEquals("Ixvolix 1.0", ((TextView) about.findViewById(R.id.text_about)).getText().toString());
        assertUpCloses(about);

        FeedbackActivity feedback = open(intro, R.id.action_feedback, FeedbackActivity.class);
        // Sending feedback starts a chooser that wraps an ACTION_SEND mail intent with a fixed
        // recipient.
        feedback.findViewById(R.id.button_send_feedback).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@cooking-service.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertUpCloses(feedback);
    }

    @Test
    public void homeCookAndInternetSearchMenusReachTheScreens() throws Exception {
        TestSupport.useBackend();
        TestSupport.bindTimerService();

        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        // The home screen's commands item lives in its topAppBar toolbar menu rather than the
        // activity's options menu.
        openFromToolbar(home, R.id.topAppBar, R.id.action_commands, VoiceCommandsActivity.class);

        Intent recipe = new Intent(app, CookActivity.class).putExtra("RECIPE", new Recipe(
                "{'id':3,'title':'Toast','ingredients':'1 slice bread','instructions':'Toast the bread. Eat it.'}"));
        CookActivity cook = start(CookActivity.class, recipe);
        started.remove(started.size() - 1); // left open: the host would call its onServiceDisconnected after onDestroy
        openFromToolbar(cook, R.id.topAppBar, R.id.action_about, AboutActivity.class);

        // Sharing a served page through the splash produces the InternetSearchActivity intent that
        // start then builds, as a real share would.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, TestSupport.serveWebPage("/menu-page", "<html></html>".getBytes()));
        Robolectric.buildActivity(SplashActivity.class, share).setup();
        InternetSearchActivity search = start(InternetSearchActivity.class, shadowOf(app).getNextStartedActivity());
        openFromToolbar(search, R.id.toolbar, R.id.action_feedback, FeedbackActivity.class);
    }
}
