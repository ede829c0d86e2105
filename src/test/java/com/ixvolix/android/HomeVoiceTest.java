/*
 * Tests the home screen's voice commands and the rate dialog it shows on later starts. Each test
 * points the app at the test backend and binds the timer service first. startHome() builds and
 * idles a Home screen and records its controller, so the @After hook can pause, stop and destroy
 * every Home started. The rate tests seed the preferences Home reads at start, click one dialog
 * button, and check the intent it starts and the preferences it leaves behind.
 */
package com.ixvolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixvolix.android.activity.HomeActivity;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The home screen's voice commands and its rate dialog. */
@RunWith(RobolectricTestRunner.class)
public class HomeVoiceTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("com.ixvolix", Context.MODE_PRIVATE);
    /**
     * Records each Home a test starts, since one test may start several and all must be destroyed.
     */
    private final List<ActivityController<HomeActivity>> started = new ArrayList<>();

    @Before
    public void open() throws Exception {
        TestSupport.useBackend();
        TestSupport.bindTimerService();
    }

    @After
    public void close() {
        for (ActivityController<HomeActivity> controller : started) {
            controller.pause().stop().destroy();
        }
        // Idling after the destroys runs any work the screens posted, before the next test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts Home as the intro and the demo do. */
    private HomeActivity startHome() {
        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        started.add(controller);
        // Idling runs work Home posts at start, such as the rate dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void voiceSwitchesTabsSearchesAndGoesBack() {
        HomeActivity home = startHome();
        BottomNavigationView navigation = home.findViewById(R.id.bottom_navigation);

        SpeechRecognizer.speakIntoMicrophone("my favorites");
        assertEquals(R.id.page_2, navigation.getSelectedItemId());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the favorites tab load before its empty view is checked.
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_layout).getVisibility()); // no favorites yet
        SpeechRecognizer.speakIntoMicrophone("example recipes");
        assertEquals(R.id.page_1, navigation.getSelectedItemId());

        // The spoken search fills the query, switches to the search tab, and results arrive later
        // from the backend; one recipe matches.
        SpeechRecognizer.speakIntoMicrophone("search for macaroni");
        SearchView searchView = home.findViewById(R.id.search_view);
        assertEquals("macaroni", searchView.getQuery().toString().trim());
        assertEquals(R.id.page_3, navigation.getSelectedItemId());
        TestSupport.waitFor(() -> {
            RecyclerView results = home.findViewById(R.id.recycler_view);
            return results != null && results.getAdapter() != null && results.getAdapter().getItemCount() == 1;
        });

        // "back" finishes Home.
        SpeechRecognizer.speakIntoMicrophone("back");
        assertTrue(home.isFinishing());
    }

    /** Starts Home with the settings a first Home start more than a week ago left, and clicks a rate dialog button. */
    private void clickRateDialogOnLaterHomeStart(int button) {
        // The seeded preferences stand for an earlier first start: not a first load, one earlier
        // start, and a review time 8 days back (8 × 86,400,000 = 691,200,000 ms ago), which is
        // more than a week.
        preferences.edit().putBoolean("firstLoad", false).putInt("homeLoadCount", 1)
                .putLong("reviewTimestamp", System.currentTimeMillis() - 8 * DAY).apply();
        startHome();
        // The dialog Home shows is the AndroidX AlertDialog, which is where getButton comes from.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateDialogButtons() {
        // The positive button opens the app's store page through a view intent.
        clickRateDialogOnLaterHomeStart(DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.ixvolix.android", market.getDataString());
        // rated: not asked again
        int shown = ShadowDialog.getShownDialogs().size();
        startHome();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // The helper reseeds the preferences, so the dialog shows again. The negative button opens
        // a chooser around a mail intent and sets the review time to 0.
        clickRateDialogOnLaterHomeStart(DialogInterface.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@cooking-service.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(0, preferences.getLong("reviewTimestamp", -1));

        long before = System.currentTimeMillis();
        // The neutral button turns enableReviews off and sets the review time to now, at or after
        // the recorded start.
        clickRateDialogOnLaterHomeStart(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(preferences.getBoolean("enableReviews", true));
        assertTrue(preferences.getLong("reviewTimestamp", 0) >= before);
        // asked later: not again within the week
        shown = ShadowDialog.getShownDialogs().size();
        startHome();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
