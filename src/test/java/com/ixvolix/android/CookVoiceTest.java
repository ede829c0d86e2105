/*
 * Drives the cook screen under Robolectric: it opens the screen on a recipe, feeds phrases to the
 * speech recognizer and checks what the app speaks back, what its list shows, and side effects
 * such as volume, screen brightness, favorites, dialogs and toasts. The static controller in
 * screen is set by each open and cleared by leave(), which the @After hook calls, so services from
 * one test are ended before the next opens a screen. say() records how many lines were spoken,
 * hears the phrase, then waits for that many more and returns only the new ones. hear() repeats a
 * phrase until the listen service logs one more processed command, because the app drops phrases
 * said while listening starts or stops.
 */
package com.ixvolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ixvolix.android.activity.CookActivity;
import com.ixvolix.android.model.Profile;
import com.ixvolix.android.model.Recipe;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Cooking by voice on the cook screen: steps, ingredients and the other commands. */
@RunWith(RobolectricTestRunner.class)
public class CookVoiceTest {

    /**
     * Single-quoted JSON read by Recipe(json). The escaped \\n puts a JSON \n between ingredient
     * lines, which gives five ingredients, so the welcome says "5 ingredients". The three
     * instruction sentences become steps 1 to 3.
     */
    static final String OMELETTE = "{'id':7,'title':'Cheese Omelette','meal_service_id':1,"
            + "'ingredients':'3 eggs\\n2 tablespoons milk\\n1 tablespoon butter\\n1/2 cup shredded cheddar cheese\\n1 teaspoon butter, to serve',"
            + "'instructions':'Beat the eggs with the milk. Melt the butter in a pan. Cook the eggs and add the cheese.'}";

    /**
     * Holds the last screen opened, or null once leave() has run. It is static so the static
     * helpers can both set it and tear it down.
     */
    private static ActivityController<CookActivity> screen;

    /** Opens the cook screen with these extras (a RECIPE or a RECIPE_ID), the microphone allowed. */
    static CookActivity open(Intent extras) {
        // Granting before the screen is built lets Start begin listening at once, without a
        // permission request; startAsksForTheMicrophoneFirst skips this through openWithoutGrant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return openWithoutGrant(extras);
    }

    private static CookActivity openWithoutGrant(Intent extras) {
        // Services left bound by an earlier open are ended first, then a fresh timer service is
        // bound for this screen.
        TestSupport.endBoundServices();
        TestSupport.bindTimerService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CookActivity.class).putExtras(extras);
        // setup() takes the activity through create, start and resume, so its views can be found
        // and clicked right after.
        screen = Robolectric.buildActivity(CookActivity.class, intent).setup();
        return screen.get();
    }

    /** Opens the cook screen on a recipe, as the search results do. */
    static CookActivity open(String json) {
        // Only the extras are built here; open(Intent) adds the component and the microphone
        // grant.
        return open(new Intent().putExtra("RECIPE", new Recipe(json)));
    }

    /** Opens a seed recipe by id, as the Featured tab does, and starts cooking with the Start button. */
    static CookActivity cookById(int id) throws Exception {
        // A RECIPE_ID has the screen fetch the recipe, so the app is first pointed at the test
        // backend.
        TestSupport.useBackend();
        CookActivity cook = open(new Intent().putExtra("RECIPE_ID", id));
        View start = cook.findViewById(R.id.button);
        // The Start button is waited for rather than clicked at once, since the recipe arrives by
        // a download.
        TestSupport.waitFor(() -> start.getVisibility() == View.VISIBLE);
        start.performClick();
        // The first spoken line is the welcome, so seeing it means cooking has begun.
        TestSupport.waitFor(() -> TestSupport.spoken().size() >= 1);
        return cook;
    }

    @After
    public void close() {
        leave();
    }

    /** Leaves the screen and ends its service, so that later tests' phrases don't reach them. */
    static void leave() {
        // The null check lets leave() be called again after the @After hook has already cleared
        // the screen, with no effect.
        if (screen != null) {
            screen.pause().stop();
            TestSupport.endBoundServices();
            screen = null;
        }
    }

    /** Says a phrase once the app listens, and returns the next thing it speaks. */
    static String say(String phrase) {
        return say(phrase, 1).get(0);
    }

    /** Says a phrase once the app listens, and returns the next things it speaks. */
    static List<String> say(String phrase, int count) {
        // Example: with 3 lines spoken so far and count 1, it waits for a 4th and returns just the
        // line at index 3.
        int before = TestSupport.spoken().size();
        hear(phrase);
        TestSupport.waitFor(() -> TestSupport.spoken().size() >= before + count);
        return TestSupport.spoken().subList(before, before + count);
    }

    /** Says a phrase until the app has heard it: it drops phrases said while it starts or stops listening. */
    static void hear(String phrase) {
        // Each time the condition is checked it says the phrase once more, and passes only if the
        // processed-command count grew during that attempt.
        TestSupport.waitFor(() -> {
            int before = heard();
            SpeechRecognizer.speakIntoMicrophone(phrase);
            return heard() > before;
        });
    }

    /** How many phrases the listen service has turned into commands so far. */
    private static int heard() {
        // Counting depends on the exact log prefix the listen service writes; if that text
        // changes, hear() never sees its phrase land.
        return (int) ShadowLog.getLogsForTag("AzureListenService").stream()
                .filter(log -> log.msg.startsWith("processSpeechText Command: ")).count();
    }

    @Test
    public void stepsByVoice() {
        CookActivity cook = open(OMELETTE);
        cook.findViewById(R.id.button).performClick();
        TestSupport.waitFor(() -> TestSupport.spoken().size() >= 1);
        assertEquals("Let's cook Cheese Omelette. This recipe has 5 ingredients. To begin say, \"Read the ingredients\", or say, \"Read the instructions\".",
                TestSupport.spoken().get(0));
        // After the welcome, "Read the instructions" starts at step 1. "Go back" from step 2
        // returns to step 1, and "Repeat that" stays there.
        assertEquals("Step 1. Beat the eggs with the milk.", say("Read the instructions."));
        assertEquals("Step 2. Melt the butter in a pan.", say("Next step."));
        assertEquals("Step 1. Beat the eggs with the milk.", say("Go back."));
        assertEquals("Step 1. Beat the eggs with the milk.", say("Repeat that."));
        assertEquals("Step 3. Cook the eggs and add the cheese.", say("Read step 3."));
        // Past the last of the three steps the reply is "All done!". "Start over" returns to step
        // 1, and a step number above 3 is refused.
        assertEquals("All done!", say("Next step."));
        assertEquals("Step 1. Beat the eggs with the milk.", say("Start over."));
        assertEquals("I can't do that.", say("Read step 9."));
    }

    @Test
    public void ingredientsByVoice() {
        ListView list = open(OMELETTE).findViewById(R.id.recipeModule);
        // Cooking is started by voice here instead of with the Start button.
        hear("Start cooking.");
        TestSupport.waitFor(() -> TestSupport.spoken().size() >= 1);
        // a recipe without an image shows the default one above its steps
        assertEquals(1, list.getHeaderViewsCount());
        // The app first asks how to read the ingredients; "Yes" then reads them in threes, and the
        // list switches to the five ingredient rows.
        assertEquals("Shall I read them three at a time?", say("Read the ingredients."));
        assertEquals("The first three ingredients are; 3 eggs. 2 tablespoons milk. 1 tablespoon butter. ", say("Yes."));
        // the ingredients alone, without the recipe image's row
        assertEquals(0, list.getHeaderViewsCount());
        assertEquals(5, list.getCount());
        // Two lines remain after the first three, so the reply says "last two" and then points to
        // the instructions.
        assertEquals("The last two ingredients are; 1/2 cup shredded cheddar cheese. 1 teaspoon butter, to serve.  When you're ready to cook say; Read the instructions.",
                say("More ingredients."));
        // "eggs" matches the single line "3 eggs". "saffron" matches none and gets the not-found
        // reply.
        assertEquals("This recipe uses 3 eggs", say("How many eggs?"));
        assertEquals("Sorry, I don't see saffron in this recipe.", say("How many saffron?"));
        assertEquals("Step 1. Beat the eggs with the milk.", say("Read the instructions."));
        // the steps under one image row
        assertEquals(1, list.getHeaderViewsCount());
        // Back on the steps, the list holds the image header plus the three steps.
        assertEquals(1 + 3, list.getCount());
    }

    @Test
    public void otherCommands() {
        CookActivity cook = open(OMELETTE);
        cook.findViewById(R.id.button).performClick();
        TestSupport.waitFor(() -> TestSupport.spoken().size() >= 1);

        // the first time it listens, the screen shows its help
        Dialog firstHelp = ShadowDialog.getLatestDialog();
        assertTrue(firstHelp.isShowing());
        hear("Close help.");
        assertFalse(firstHelp.isShowing());
        assertEquals("Here are my voice commands.", say("Help."));
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        hear("Close help.");
        assertFalse(help.isShowing());

        assertEquals("Recipe added.", say("Add favorite."));
        // Favorites live in the "com.ixvolix" preferences under "profile"; the stored JSON is
        // parsed with Profile to count them.
        List<?> favorites = new Profile(cook.getSharedPreferences("com.ixvolix", 0).getString("profile", "")).getFavorites();
        assertEquals(1, favorites.size());
        assertEquals("Recipe removed.", say("Remove favorite."));
        assertEquals("Recipe removed from your favorites.", ShadowToast.getTextOfLatestToast());

        AudioManager audio = (AudioManager) cook.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Each "Volume up." raises the music stream by 3; a stream at 5 would give the reply
        // "Volume 8.", and "Volume down." takes it back to 5.
        assertEquals("Volume " + (volume + 3) + ".", say("Volume up."));
        assertEquals(volume + 3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Volume " + volume + ".", say("Volume down."));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Max volume.", say("Max volume."));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // At the maximum, "Volume up." only repeats "Max volume." and the level stays put.
        assertEquals("Max volume.", say("Volume up."));

        hear("Screen off.");
        // Brightness 0 dims the window; -1 is the platform's "no override" value that "Screen on."
        // restores.
        TestSupport.waitFor(() -> cook.getWindow().getAttributes().screenBrightness == 0f);
        hear("Screen on.");
        TestSupport.waitFor(() -> cook.getWindow().getAttributes().screenBrightness == -1f);

        hear("Stop cooking.");
        // Stopping shows the Start button again.
        TestSupport.waitFor(() -> cook.findViewById(R.id.button).getVisibility() == View.VISIBLE);
    }

    @Test
    public void ingredientsOneByOneAndHowManyRules() {
        open(OMELETTE).findViewById(R.id.button).performClick();
        TestSupport.waitFor(() -> TestSupport.spoken().size() >= 1);
        assertEquals("Shall I read them three at a time?", say("Read the ingredients."));
        // "No" reads the ingredients one at a time; these replies begin with a space.
        assertEquals(" The first ingredient is; 3 eggs", say("No."));
        assertEquals(" The next ingredient is; 2 tablespoons milk", say("Next."));
        // These two "Next." calls pass over the 3rd and 4th ingredients, so the following one
        // reaches the 5th, which is called "last".
        say("Next.");
        say("Next.");
        assertEquals(" The last ingredient is; 1 teaspoon butter, to serve", say("Next."));
        assertEquals("There are no more ingredients.", say("Next."));

        // several matches, then a phrase matched word by word, then none, then the count
        String butter = say("How much butter?");
        assertTrue(butter, butter.startsWith("2 ingredients use butter. ") && butter.contains(". 1 tablespoon butter")
                && butter.contains(". 1 teaspoon butter, to serve"));
        assertEquals("1/2 cup shredded cheddar cheese", say("How much parmesan cheese?"));
        assertEquals("Sorry, I don't see green apples in this recipe.", say("How many green apples?"));
        assertEquals("This recipe has 5 ingredients.", say("How many ingredients?"));
        // "Read step 2" still works after the ingredient questions, without first reading step 1.
        assertEquals("Step 2. Melt the butter in a pan.", say("Read step 2."));
    }

    @Test
    public void allIngredientsThreeAtATime() throws Exception {
        // Seed recipe 1 has seven ingredients, so they are read as 3 + 3 + 1. The single leftover
        // line is worded as "The last ingredient is".
        cookById(1);
        assertEquals("The first three ingredients are; 8 ounces elbow macaroni. 3 tablespoons butter. 2 tablespoons flour. ",
                say("Read all the ingredients."));
        assertEquals("The next three ingredients are; 1 cup milk. 3 eggs. 2 cups shredded cheddar cheese. ", say("Next."));
        assertEquals("The last ingredient is; 1/2 teaspoon salt.  When you're ready to cook say; Read the instructions.", say("Next."));
        assertEquals("There are no more ingredients.", say("Next."));
    }

    @Test
    public void commandsBeforeCooking() {
        CookActivity cook = open(OMELETTE);
        // Screen and volume commands already work before cooking starts, and "Go back" closes the
        // screen, all without any speech.
        hear("Screen off.");
        TestSupport.waitFor(() -> cook.getWindow().getAttributes().screenBrightness == 0f);
        AudioManager audio = (AudioManager) cook.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        hear("Volume up.");
        TestSupport.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == volume + 3);
        hear("Go back.");
        assertTrue(cook.isFinishing());
        // nothing is said before cooking starts
        assertEquals(0, TestSupport.spoken().size());
    }

    @Test
    public void startAsksForTheMicrophoneFirst() {
        // Without the grant, Start asks for RECORD_AUDIO, and two idle seconds pass with nothing
        // spoken.
        CookActivity cook = openWithoutGrant(new Intent().putExtra("RECIPE", new Recipe(OMELETTE)));
        cook.findViewById(R.id.button).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(cook).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, TestSupport.spoken().size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is then delivered by hand with request code 1, and the welcome follows.
        cook.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> TestSupport.spoken().size() >= 1);
        assertTrue(TestSupport.spoken().get(0).startsWith("Let's cook Cheese Omelette."));
    }

    @Test
    public void recipeWithoutIngredientsShowsAndCountsNone() {
        // The recipe has no ingredients field at all. The ingredient icon is clicked twice before
        // cooking, and the count later reads 0 while the steps still read normally.
        CookActivity cook = open("{'id':8,'title':'Plain Rice','instructions':'Rinse the rice. Boil it in water.'}");
        assertEquals("Plain Rice", RecipesTest.title(cook));
        cook.findViewById(R.id.ingredient_icon).performClick();
        cook.findViewById(R.id.ingredient_icon).performClick();
        cook.findViewById(R.id.button).performClick();
        TestSupport.waitFor(() -> TestSupport.spoken().size() >= 1);
        assertEquals("This recipe has 0 ingredients.", say("How many ingredients?"));
        assertEquals("Step 2. Boil it in water.", say("Read step 2."));
    }

    @Test
    public void recreatedScreenShowsItsRecipeAgain() {
        open(OMELETTE);
        // as on a device, unbinding doesn't report the service as disconnected
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        screen.recreate();
        CookActivity cook = screen.get();
        assertEquals("Cheese Omelette", RecipesTest.title(cook));
        // RecipesTest.step counts from 0, so index 1 is the row labelled "2:".
        assertEquals("2: Melt the butter in a pan.", RecipesTest.step(cook, 1));
    }

    @Test
    public void micBeforeTheRecipeArrivesStartsNothing() throws Exception {
        // a server that takes the request and doesn't answer yet: the recipe is still on its way
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The system property points the backend at the silent socket; the finally block
            // points it back even if an assertion fails.
            System.setProperty("ixvolix.backend", "http://127.0.0.1:" + silent.getLocalPort());
            CookActivity cook = open(new Intent().putExtra("RECIPE_ID", 1));
            cook.findViewById(R.id.mic_icon).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(cook.isFinishing());
            assertEquals(0, TestSupport.spoken().size());
        } finally {
            TestSupport.useBackend();
        }
        // Once the socket closes, the hung download fails. Waiting for its failure log ends that
        // download inside this test rather than in a later one.
        TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("DownloadFileTask").stream()
                .filter(log -> log.msg.startsWith("Download failed")).findAny().isEmpty());
    }
}
