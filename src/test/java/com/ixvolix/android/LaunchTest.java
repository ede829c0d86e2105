/*
 * Follows a cold start from the launcher. The package's launch intent must name SplashActivity,
 * which starts IntroActivity; the intro's Home button then starts HomeActivity with page_1
 * selected and a FeaturedFragment shown in flFragment. TestSupport.startNext builds each screen
 * that the previous one queued.
 */
package com.ixvolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixvolix.android.activity.HomeActivity;
import com.ixvolix.android.activity.IntroActivity;
import com.ixvolix.android.activity.SplashActivity;
import com.ixvolix.android.fragment.FeaturedFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensIntroAndIntroOpensHomeOnFeatured() {
        TestSupport.bindTimerService();
        // The package manager supplies the same launcher intent the device's home screen would
        // fire, so the manifest's launcher entry is what gets checked.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixvolix.android");
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();

        IntroActivity intro = TestSupport.startNext(IntroActivity.class);
        intro.findViewById(R.id.buttonHome).performClick();

        HomeActivity home = TestSupport.startNext(HomeActivity.class);
        BottomNavigationView navigation = home.findViewById(R.id.bottom_navigation);
        // page_1 must be the selected bottom-navigation item, and the fragment in flFragment is
        // expected to match it.
        assertEquals(R.id.page_1, navigation.getSelectedItemId());
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.flFragment);
        assertTrue(shown instanceof FeaturedFragment);
    }
}
