/*
 * Tests the browse screen that scans web pages for schema.org recipes and hands them to the cook
 * screen. Pages are served locally through TestSupport, most built by recipePage() as JSON-LD.
 * Each open waits for the scanner's verdict, which shows as the label of the Load Recipe button:
 * "Load Recipe", a reason it can't load, or an empty label when there is no recipe. Other tests
 * cover html handed back from the browser, back and forward through history, loading by voice, and
 * bookmarks stored in the profile preferences.
 */
package com.ixvolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ixvolix.android.activity.CookActivity;
import com.ixvolix.android.activity.InternetSearchActivity;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InternetSearchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.useBackend();
        TestSupport.bindTimerService();
    }

    /** A web page holding a schema.org Recipe as JSON-LD (fields as given, e.g. "name": "Tea"). */
    private static String recipePage(String path, String recipeFields) throws Exception {
        // recipeFields goes in as it stands after "@type", so it must be JSON members joined by
        // commas, with no trailing comma.
        String html = "<html><head><title>Recipe</title><script type=\"application/ld+json\">"
                + "{\"@context\": \"https://schema.org\", \"@type\": \"Recipe\", " + recipeFields + "}"
                + "</script></head><body>A recipe</body></html>";
        // The returned address of the served page is what the tests pass as the URL extra or type
        // into the address bar.
        return TestSupport.serveWebPage(path, html.getBytes(StandardCharsets.UTF_8));
    }

    private InternetSearchActivity open(Intent intent) {
        InternetSearchActivity search = Robolectric.buildActivity(InternetSearchActivity.class, intent).setup().get();
        // Waiting for the verdict here means every test starts from a finished scan.
        scanned(search);
        return search;
    }

    /** Waits for the scanner's verdict and returns the text of the Load Recipe button. */
    private static String scanned(InternetSearchActivity search) {
        Button load = search.findViewById(R.id.button);
        // The label reads "Scanning..." while the scan runs, so any other text, an empty one
        // included, is the verdict.
        TestSupport.waitFor(() -> !load.getText().toString().equals("Scanning..."));
        return load.getText().toString();
    }

    @Test
    public void recipePageEnablesLoadRecipeWhichOpensCook() throws Exception {
        // The instructions are lower case and have no end period; the cook screen splits them into
        // two steps, capitalized and ending with a period.
        String url = recipePage("/lemon-rice", "\"name\": \"Lemon Rice\", "
                + "\"recipeIngredient\": [\"1 cup rice\", \"1 lemon\"], "
                + "\"recipeInstructions\": \"rinse the rice. cook it with the lemon juice\"");
        InternetSearchActivity search = open(new Intent(app, InternetSearchActivity.class).putExtra("URL", url));
        Button load = search.findViewById(R.id.button);
        assertEquals("Load Recipe", load.getText().toString());
        assertTrue(load.isEnabled());

        load.performClick();
        CookActivity cook = TestSupport.startNext(CookActivity.class);
        assertEquals("Lemon Rice", RecipesTest.title(cook));
        assertEquals("1: Rinse the rice.", RecipesTest.step(cook, 0));
        assertEquals("2: Cook it with the lemon juice.", RecipesTest.step(cook, 1));
    }

    @Test
    public void scannerJudgesWhatThePageHolds() throws Exception {
        String ingredientsOnly = recipePage("/salad", "\"name\": \"Salad\", \"recipeIngredient\": [\"1 lettuce\"]");
        InternetSearchActivity search = open(new Intent(app, InternetSearchActivity.class).putExtra("URL", ingredientsOnly));
        assertEquals("No Instructions Found", scanned(search));
        // Without instructions the button is disabled as well as relabelled.
        assertFalse(search.findViewById(R.id.button).isEnabled());

        // The microdata recipe has a name and instructions but no ingredients. The name-only page
        // is "Not Supported", and the page with no recipe gets an empty label.
        String microdata = "<html><body><div itemscope itemtype=\"http://schema.org/Recipe\">"
                + "<h1 itemprop=\"name\">Toast</h1><p itemprop=\"recipeInstructions\">Toast the bread.</p></div></body></html>";
        String[][] pages = {
                {TestSupport.serveWebPage("/toast", microdata.getBytes(StandardCharsets.UTF_8)), "No Ingredients Found"},
                {recipePage("/name-only", "\"name\": \"Mystery\""), "Not Supported"},
                {TestSupport.serveWebPage("/news", "<html><body>No recipe</body></html>".getBytes(StandardCharsets.UTF_8)), ""},
        };
        TextView address = search.findViewById(R.id.url_text);
        for (String[] page : pages) {
            // Typing an address and pressing the go button loads and scans that page on the same
            // screen.
            address.setText(page[0]);
            search.findViewById(R.id.imageButtonRight2).performClick();
            // The page address is the assertion message, so a failure names the page that was
            // judged wrong.
            assertEquals(page[0], page[1], scanned(search));
        }

        // a recipe of one sentence is loaded, but Cook says it could not be read
        address.setText(recipePage("/one-line", "\"name\": \"Tea\", \"recipeIngredient\": [\"1 tea bag\"], "
                + "\"recipeInstructions\": \"Steep the tea bag in hot water\""));
        search.findViewById(R.id.imageButtonRight2).performClick();
        assertEquals("Load Recipe", scanned(search));
        search.findViewById(R.id.button).performClick();
        CookActivity cook = TestSupport.startNext(CookActivity.class);
        assertEquals("1: Recipe could not be read.", RecipesTest.step(cook, 0));
        assertEquals(View.GONE, cook.findViewById(R.id.button).getVisibility());
    }

    @Test
    public void copyMeThatRecipeIsReadFromThePageTheBrowserShows() throws Exception {
        // This address is never served; the page is read from html handed back by the browser.
        String url = "https://www.copymethat.com/r/abc123/carrot-soup/";
        InternetSearchActivity search = open(new Intent(app, InternetSearchActivity.class).putExtra("URL", url));
        String html = "<html><head><script type=\"application/ld+json\">\n{\"@type\": \"Recipe\", \"name\": \"Carrot Soup\", "
                + "\"recipeIngredient\": [\"4 carrots\", \"1 onion\"], \"recipeInstructions\": \"Chop. Simmer.\"}\n"
                + "</script></head><body><h1>Carrot Soup</h1></body></html>";
        // the browser finishes the page and hands its html to evaluateJavascript as a JSON string
        WebView webView = search.findViewById(R.id.webview);
        // Finishing the page makes the screen ask the browser for its html; the callback then
        // receives that html.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + html.replace("\"", "\\\"")
                .replace("\n", "\\n").replace("<", "\\u003C") + "\"");
        assertEquals("Load Recipe", scanned(search));
        search.findViewById(R.id.button).performClick();
        CookActivity cook = TestSupport.startNext(CookActivity.class);
        assertEquals("2: Simmer.", RecipesTest.step(cook, 1));
    }

    @Test
    public void helpBackForwardAndVoiceLoadRecipe() throws Exception {
        String blog = TestSupport.serveWebPage("/blog-home", "<html><body>Blog</body></html>".getBytes(StandardCharsets.UTF_8));
        String soup = recipePage("/pea-soup", "\"name\": \"Pea Soup\", \"recipeIngredient\": [\"2 cups peas\"], "
                + "\"recipeInstructions\": \"Boil the peas. Blend them.\"");
        InternetSearchActivity search = open(new Intent(app, InternetSearchActivity.class).putExtra("URL", blog));
        WebView webView = search.findViewById(R.id.webview);
        shadowOf(webView).pushEntryToHistory(blog); // the browser's part: a loaded page joins its history
        // A short idle lets the help dialog open for the blog page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("How to Load a Recipe", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ((TextView) search.findViewById(R.id.url_text)).setText(soup);
        search.findViewById(R.id.imageButtonRight2).performClick();
        shadowOf(webView).pushEntryToHistory(soup);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, soup);
        assertEquals("Load Recipe", scanned(search));

        View back = search.findViewById(R.id.imageButtonBack2);
        // With two history entries, back is enabled. Going back returns to the blog, whose scan
        // gives an empty label, and forward restores the soup's "Load Recipe".
        assertTrue(back.isEnabled());
        back.performClick();
        assertEquals("", scanned(search));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        View forward = search.findViewById(R.id.imageButtonForward);
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals("Load Recipe", scanned(search));

        // The phrase is repeated until speakIntoMicrophone returns more than zero; the spoken
        // command then opens the cook screen on the soup.
        TestSupport.waitFor(() -> SpeechRecognizer.speakIntoMicrophone("Load recipe.") > 0);
        assertEquals("Pea Soup", RecipesTest.title(TestSupport.startNext(CookActivity.class)));
    }

    @Test
    public void bookmarkButtonAddsThenRemovesBookmarkAndFollowsThePageShown() throws Exception {
        String url = TestSupport.serveWebPage("/blog", "<html><body>Cooking blog</body></html>".getBytes(StandardCharsets.UTF_8));
        String other = TestSupport.serveWebPage("/other-blog", "<html><body>Another blog</body></html>".getBytes(StandardCharsets.UTF_8));
        InternetSearchActivity search = open(new Intent(app, InternetSearchActivity.class).putExtra("URL", url));
        View bookmark = search.findViewById(R.id.imageButtonFavorite);

        // The first click adds the shown page, and the profile's "bookmarks" array records its
        // address.
        bookmark.performClick();
        assertEquals("Added to bookmarks", ShadowToast.getTextOfLatestToast());
        JSONArray bookmarks = storedProfile().getJSONArray("bookmarks");
        assertEquals(url, bookmarks.getJSONObject(0).getString("url"));

        // the star shows whether the page now shown is bookmarked
        TextView address = search.findViewById(R.id.url_text);
        address.setText(other);
        // Moving to another page clears the star, and coming back to the bookmarked page sets it
        // again.
        search.findViewById(R.id.imageButtonRight2).performClick();
        assertFalse(bookmark.isSelected());
        address.setText(url);
        search.findViewById(R.id.imageButtonRight2).performClick();
        assertTrue(bookmark.isSelected());

        // A second click on a bookmarked page removes it, which leaves the array empty.
        bookmark.performClick();
        assertEquals("Removed from bookmarks", ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedProfile().getJSONArray("bookmarks").length());
    }

    private JSONObject storedProfile() throws Exception {
        // "{}" stands in when no profile has been stored yet.
        return new JSONObject(app.getSharedPreferences("com.ixvolix", 0).getString("profile", "{}"));
    }
}
