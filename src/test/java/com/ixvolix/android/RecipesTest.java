/*
 * Covers the recipe flows of the home and cook screens against the test backend: the featured
 * grid, the Find tab with its loading, empty and result panels, adding and removing favorites, and
 * where recipe images come from. Storage photos come from a temporary folder named by the
 * ixvolix.bucket system property, and web images are served locally. Two tests bind one adapter
 * row to a recipe and then another, checking that a late image does not replace what the row now
 * shows. Favorites are read back from the profile JSON in shared preferences.
 */
package com.ixvolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixvolix.android.activity.CookActivity;
import com.ixvolix.android.activity.HomeActivity;
import com.ixvolix.android.model.Favorite;
import com.ixvolix.android.model.Recipe;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecipesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Backend and timer binding are prepared before each test, since every test builds a home
        // or cook screen or an adapter that loads images.
        TestSupport.useBackend();
        TestSupport.bindTimerService();
    }

    private HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The title stays empty until the recipe has loaded, so callers wait on it.
     */
    static String title(CookActivity cook) {
        return text(cook.findViewById(R.id.topLayout), R.id.section_label);
    }

    /** Step n (from 0) of the cook screen's list, as "number: text". */
    static String step(CookActivity cook, int n) {
        ListView list = cook.findViewById(R.id.recipeModule);
        // Header views such as the recipe image come first in the adapter, so step n sits at
        // position n plus the header count.
        View row = list.getAdapter().getView(n + list.getHeaderViewsCount(), null, list);
        // The left text is the step number and the right one its instruction, e.g. "3: Simmer for
        // 8 to 11 minutes."
        return text(row, R.id.textViewRecipeStepLeft) + ": " + text(row, R.id.textViewRecipeStepRight);
    }

    @Test
    public void featuredTabListsFavoritesAndTapOpensRecipeById() {
        HomeActivity home = home();
        RecyclerView grid = home.findViewById(R.id.recycler_view);
        // The featured grid is expected to hold three entries, with Tomato Basil Soup in the
        // third.
        TestSupport.waitFor(() -> grid.getChildCount() == 3);
        assertEquals("Tomato Basil Soup", text(grid.getChildAt(2), R.id.textViewRecipeStepRight));

        // Tapping the first entry opens the cook screen, which loads the recipe after it starts,
        // hence the wait for a title.
        grid.getChildAt(0).performClick();
        CookActivity cook = TestSupport.startNext(CookActivity.class);
        TestSupport.waitFor(() -> !title(cook).isEmpty());
        assertEquals("Baked Macaroni and Cheese", title(cook));
        // Steps are numbered from 1, so list index 0 is step 1 and index 8 is step 9.
        assertEquals("1: Preheat the oven to 350 degrees.", step(cook, 0));
        assertEquals("3: Simmer for 8 to 11 minutes.", step(cook, 2));
        assertEquals("9: Bake for 20 minutes.", step(cook, 8));
    }

    @Test
    public void findTabShowsLoadingThenMatchesOrSearchPanelAndOpensResult() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        HomeActivity home = controller.get();
        // page_3 is the Find tab; before any query its empty panel is shown.
        home.findViewById(R.id.page_3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View loading = home.findViewById(R.id.loading_layout);
        View empty = home.findViewById(R.id.empty_layout);
        RecyclerView results = home.findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, empty.getVisibility());

        SearchView search = home.findViewById(R.id.search_view);
        // Submitting shows the loading panel at once; once results arrive it is hidden and three
        // matches are listed, the second being Buttermilk Pancakes.
        search.setQuery("eggs", true);
        assertEquals(View.VISIBLE, loading.getVisibility());
        TestSupport.waitFor(() -> results.getVisibility() == View.VISIBLE && results.getChildCount() > 1);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(3, results.getAdapter().getItemCount());
        assertEquals("Buttermilk Pancakes", text(results.getChildAt(1), R.id.textViewRecipeStepRight));

        results.getChildAt(1).performClick();
        CookActivity cook = TestSupport.startNext(CookActivity.class);
        assertEquals("Buttermilk Pancakes", title(cook));
        assertEquals("4: Let the batter rest for 5 minutes.", step(cook, 3));

        // A query with no match brings the empty panel back and hides the list.
        search.setQuery("zucchini", true);
        TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, results.getVisibility());

        // the system recreates the screen, as on a rotation, with the Find tab in it
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Unbinding during recreation is kept from calling onServiceDisconnected, and the new
        // instance must still search and list the three matches in a RecipeRecyclerViewAdapter.
        controller.recreate();
        SearchView again = controller.get().findViewById(R.id.search_view);
        again.setQuery("eggs", true);
        TestSupport.waitFor(() -> {
            RecyclerView found = controller.get().findViewById(R.id.recycler_view);
            return found.getAdapter() instanceof RecipeRecyclerViewAdapter && found.getAdapter().getItemCount() == 3;
        });
    }

    /**
     * Builds a cook screen and waits for its title, the sign that its recipe has loaded.
     */
    private CookActivity cook(Intent intent) {
        CookActivity cook = Robolectric.buildActivity(CookActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> !title(cook).isEmpty());
        return cook;
    }

    private JSONArray storedFavorites() throws Exception {
        // A missing profile reads as "{}", for which optJSONArray returns null rather than an
        // empty array.
        String profile = app.getSharedPreferences("com.ixvolix", 0).getString("profile", "{}");
        return new JSONObject(profile).optJSONArray("favorites");
    }

    @Test
    public void favoriteButtonAddsFetchedAndScannedRecipesAndRemovesThem() throws Exception {
        // The favorite button toggles: the first click stores recipe 2, the second removes it and
        // confirms with a toast.
        CookActivity fetched = cook(new Intent(app, CookActivity.class).putExtra("RECIPE_ID", 2));
        fetched.findViewById(R.id.favorite).performClick();
        assertEquals(2, storedFavorites().getJSONObject(0).getInt("recipe_id"));
        fetched.findViewById(R.id.favorite).performClick();
        assertEquals("Recipe removed from your favorites.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedFavorites().length());

        // A recipe scanned from the web has no id; it is passed as the object, with RECIPE_ID 0
        // and its title.
        Recipe scanned = new Recipe("{'title':'Tomato Salad','ingredients':'2 tomatoes\\n1 onion',"
                + "'instructions':'Slice the tomatoes. Toss them with the onion.','url':'https://www.garden.example/salad'}");
        CookActivity web = cook(new Intent(app, CookActivity.class).putExtra("RECIPE_TITLE", scanned.getTitle())
                .putExtra("RECIPE_ID", 0).putExtra("RECIPE", scanned));
        web.findViewById(R.id.favorite).performClick();
        // Adding it is confirmed only after a wait; the stored favorite keeps the page url and
        // gets a recipe_id of 5 or more.
        TestSupport.waitFor(() -> "Recipe added to your favorites.".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject favorite = storedFavorites().getJSONObject(0);
        assertEquals("https://www.garden.example/salad", favorite.getString("url"));
        assertTrue(favorite.getInt("recipe_id") >= 5);

        // With one favorite stored, the home screen opens on page_2 instead of page_1.
        HomeActivity home = home();
        assertEquals(R.id.page_2, ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        RecyclerView grid = home.findViewById(R.id.recycler_view);
        // The saved favorite is listed alone and reopens with its instructions split at sentence
        // ends, so the second sentence is step 2.
        TestSupport.waitFor(() -> grid.getChildCount() == 1);
        assertEquals("Tomato Salad", text(grid.getChildAt(0), R.id.textViewRecipeStepRight));
        grid.getChildAt(0).performClick();
        CookActivity saved = TestSupport.startNext(CookActivity.class);
        TestSupport.waitFor(() -> !title(saved).isEmpty());
        assertEquals("2: Toss them with the onion.", step(saved, 1));

        saved.findViewById(R.id.favorite).performClick();
        assertEquals("Recipe removed from your favorites.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedFavorites().length());
    }

    /**
     * Encodes a blank RGB image of the given size as JPEG, so the width of a decoded bitmap tells
     * which image was used.
     */
    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Points Storage at a new bucket folder holding this photo as "RECIPE_ID/0.jpg". */
    private static void useBucketWithPhoto(int recipeId, byte[] photo) throws Exception {
        // Each recipe gets a folder named by its id holding 0.jpg, e.g. bucket/3/0.jpg for recipe
        // 3.
        File bucket = Files.createTempDirectory("bucket").toFile();
        new File(bucket, String.valueOf(recipeId)).mkdir();
        Files.write(new File(bucket, recipeId + "/0.jpg").toPath(), photo);
        System.setProperty("ixvolix.bucket", bucket.getPath());
    }

    /** The recipe image above the steps: the header of the cook screen's list. */
    private static Bitmap headerImage(CookActivity cook) {
        // Waits until the single header view is in place, then reads it as an ImageView and takes
        // its bitmap.
        ListView list = cook.findViewById(R.id.recipeModule);
        TestSupport.waitFor(() -> list.getHeaderViewsCount() == 1);
        ImageView image = (ImageView) list.getAdapter().getView(0, null, list);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void recipeImageComesFromStorageByIdOrFromScannedImageUrl() throws Exception {
        // Recipe 3 opened by id gets its image from the bucket, so the width is the stored photo's
        // 40.
        useBucketWithPhoto(3, jpeg(40, 30));
        CookActivity fetched = cook(new Intent(app, CookActivity.class).putExtra("RECIPE_ID", 3));
        assertEquals(40, headerImage(fetched).getWidth());

        // A scanned recipe carries its own image URL; a width of 24 shows the served image was
        // used, not a stored photo.
        String image = TestSupport.serveWebPage("/soup.jpg", jpeg(24, 18));
        Recipe scanned = new Recipe("{'title':'Green Soup','ingredients':'1 leek','instructions':'Chop the leek. Boil it.',"
                + "'url':'https://www.garden.example/soup','image':'" + image + "'}");
        CookActivity web = cook(new Intent(app, CookActivity.class).putExtra("RECIPE", scanned));
        assertEquals(24, headerImage(web).getWidth());
        // Cleared so later tests do not read this folder.
        System.clearProperty("ixvolix.bucket");
    }

    private static int imageWidth(ImageView image) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void searchResultImageGoesToTheRowThatShowsItsRecipe() throws Exception {
        // Every request blocks on release, so rows can be rebound while downloads are still
        // pending; /broken.jpg answers 500 with a text body, and any other path answers the 24 by
        // 18 JPEG.
        CountDownLatch release = new CountDownLatch(1);
        byte[] pancakes = jpeg(24, 18);
        // Port 0 lets the system pick a free loopback port, read back through getAddress.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/", exchange -> {
            boolean broken = exchange.getRequestURI().getPath().equals("/broken.jpg");
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = broken ? "Server error".getBytes() : pancakes;
            exchange.sendResponseHeaders(broken ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        images.start();
        try {
            rowsShowTheirOwnImages("http://127.0.0.1:" + images.getAddress().getPort(), release);
        } finally {
            // Releasing and stopping in finally keeps a failed assertion from leaving handler
            // threads blocked.
            release.countDown();
            images.stop(0);
        }
    }

    private void rowsShowTheirOwnImages(String server, CountDownLatch release) {
        RecipeRecyclerViewAdapter adapter = new RecipeRecyclerViewAdapter(Arrays.asList(
                new Recipe("{'title':'Pancakes','image':'" + server + "/pancakes.jpg'}"),
                new Recipe("{'title':'Toast','image':'no image'}"),
                new Recipe("{'title':'Waffles','image':'" + server + "/broken.jpg'}")));
        FrameLayout list = new FrameLayout(app);

        // a row starts the download of Pancakes' image, then is scrolled on to Toast, which has none
        RecipeRecyclerViewAdapter.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        // The same holder is bound to row 0, then to row 1, before the first download has
        // answered.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // another row shows Pancakes while its image is still on its way
        RecipeRecyclerViewAdapter.ViewHolder other = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(other, 0);
        // A row bound while its image is pending shows its progress bar.
        assertEquals(View.VISIBLE, other.progressBar.getVisibility());
        // Waffles' download runs on a row of its own and ends with the 500 reply.
        adapter.onBindViewHolder(adapter.onCreateViewHolder(list, 0), 2);
        // Only now do the held requests answer.
        release.countDown();

        TestSupport.waitFor(() -> other.imageView.getDrawable() != null);
        // The other row shows the 24-wide Pancakes image, while the first row, rebound to Toast,
        // keeps the 8-wide image it shows for Toast.
        assertEquals(24, imageWidth(other.imageView));
        assertEquals(8, imageWidth(row.imageView));
        // the failed download of Waffles' image leaves nothing in the cache
        File cached = new File(app.getCacheDir() + "/temp", Util.md5(server + "/broken.jpg") + ".jpg");
        // Waits for the download task's "Ex: " log line, which the failed download writes, before
        // checking the file.
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("DownloadImageTask").stream().anyMatch(log -> log.msg.startsWith("Ex: ")));
        assertFalse(cached.exists());
    }

    @Test
    public void favoritePhotoGoesToTheRowThatShowsItsFavorite() throws Exception {
        useBucketWithPhoto(41, jpeg(24, 18));
        PhotoRecyclerViewAdapter adapter = new PhotoRecyclerViewAdapter(Arrays.asList(
                new Favorite("{'recipe_id':41,'title':'Pancakes'}"), new Favorite("{'recipe_id':42,'title':'Toast'}")));
        FrameLayout grid = new FrameLayout(app);
        // PhotoRecyclerViewAdapter builds FavoriteRecyclerViewAdapter holders; the grid is set as
        // a running activity's content so the row is attached to a window.
        FavoriteRecyclerViewAdapter.ViewHolder row = adapter.onCreateViewHolder(grid, 0);
        grid.addView(row.itemView);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(grid);

        // the photo of Pancakes is fetched, and the row is scrolled on to Toast, which has none, before it shows
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // Idling runs the photo load for recipe 41; the row must end with the 8-wide image shown
        // for Toast, not the 24-wide photo.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, imageWidth(row.imageView));
        // Cleared so later tests do not read this folder.
        System.clearProperty("ixvolix.bucket");
    }
}
