/*
 * Runs the app's home screen, where a bottom navigation bar switches one fragment container
 * between featured recipes, the profile's favorites and recipe search, while a two-column grid
 * shows whichever list was loaded last. onCreate builds the profile from the signed-in user or
 * from shared preferences, wires up search and navigation, and loads the counters that decide when
 * a rating prompt appears. onResume reloads the profile, starts a background fetch of featured
 * favorites and binds to TimerService, which sends recognized voice commands back through the
 * RecognitionCallback methods. The loadingNewActivity flag is set before leaving for another
 * screen, so onPause keeps the service listening.
 */
package com.ixvolix.android.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amplifyframework.auth.AuthUser;
import com.amplifyframework.core.Amplify;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvolix.android.DownloadFileTask;
import com.ixvolix.android.PhotoRecyclerViewAdapter;
import com.ixvolix.android.PostDataTask;
import com.ixvolix.android.R;
import com.ixvolix.android.RecognitionCallback;
import com.ixvolix.android.Util;
import com.ixvolix.android.fragment.FavoritesFragment;
import com.ixvolix.android.fragment.FeaturedFragment;
import com.ixvolix.android.fragment.RecipesFragment;
import com.ixvolix.android.model.CookingTimer;
import com.ixvolix.android.model.Favorite;
import com.ixvolix.android.model.Profile;
import com.ixvolix.android.model.Recipe;
import com.ixvolix.android.services.TimerService;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;

public class HomeActivity extends AppCompatActivity implements RecognitionCallback {
    private static final String TAG = "HomeActivity";

    public FirebaseAnalytics mFirebaseAnalytics;

    private RecyclerView featuredRecyclerView;
    private FeaturedFragment featuredFragment;
    private RecipesFragment searchFragment;
    private FavoritesFragment favoritesFragment;
    private BottomNavigationView bottomNavView;
    private SearchView searchView;

    /**
     * Filled by FavoritesTaskRunner and read by recipeClickListener by grid position, so its order
     * must match the adapter built from it.
     */
    private List<Favorite> ixvolixFavoriteList = new ArrayList<>();
    /**
     * Parallel to searchResultsRecipeList: index i in both comes from the same JSON element, and
     * searchClickListener uses one position for both lists.
     */
    private final List<Favorite> searchResultsList = new ArrayList<>();
    private final List<Recipe> searchResultsRecipeList = new ArrayList<>();

    private TimerService mService;
    private SharedPreferences preferences;
    /**
     * Review-prompt state: reviewTimestamp holds epoch milliseconds, is -1 when the preference was
     * never written, and is 0 after the user answered Yes or No. enableReviews is overwritten from
     * preferences in onCreate.
     */
    private boolean appFirstLoad;
    private int homeLoadCount;
    private Long reviewTimestamp;
    private boolean enableReviews = true;

    /**
     * True from onServiceConnected until disconnect or onDestroy; every use of mService outside
     * the connection callbacks checks it first.
     */
    private boolean mBound = false;

    /**
     * Set just before moving to another screen so onPause keeps voice listening; onPause resets it
     * to false.
     */
    public boolean loadingNewActivity = false;

    public AuthUser authUser;
    public Profile profile;

    // Class for interacting with the main interface of the service.
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(TAG, "onServiceConnected");
            // We've bound to TimerService, cast the IBinder and get the TimerService instance
            TimerService.LocalBinder timerBinder = (TimerService.LocalBinder)binder;
            // The cast holds only because the bound service returns its LocalBinder, which exposes
            // the service instance directly.
            mService = timerBinder.getService();
            // The callback is registered before listen() so that recognition results reach this
            // activity.
            mService.registerRecognitionCallback(HomeActivity.this);
            mService.listen();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Mirrors the registration in onServiceConnected; afterwards mBound stops onPause and
            // onResume from using the service.
            mService.unregisterRecognitionCallback(HomeActivity.this);
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        MaterialToolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Obtain the Firebase Analytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Null when no user is signed in, and that decides where the profile comes from below.
        authUser = Amplify.Auth.getCurrentUser();
        Log.d(TAG, "authUser: " + (authUser == null ? null : authUser.getUsername()));

        preferences = getSharedPreferences("com.ixvolix", Context.MODE_PRIVATE);
        // Create a new Profile based on the users cognito login
        Log.d(TAG, "get profile string: " + preferences.getString("profile", null));
        // Without a user, the profile is rebuilt from the stored JSON. With a user,
        // Util.getProfile loads it by username. Either way it is written back so onResume can
        // rebuild it from preferences.
        if (authUser == null) {
            profile = new Profile(preferences.getString("profile", null));
        } else {
            profile = Util.getProfile(authUser.getUsername());
        }
        Log.d(TAG, "Profile: " + profile);

        Log.d(TAG, "Saving Profile: " + profile.toJson());
        preferences.edit().putString("profile", profile.toJson()).apply();

        Log.d(TAG, "Saved Profile String: " + preferences.getString("profile", null));

        searchView = findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Selecting the search tab first runs the page_3 branch, so searchFragment exists
                // before the task's onPreExecute uses it.
                bottomNavView.setSelectedItemId(R.id.page_3);
                try {
                    // The query is URL-encoded before being appended, so "beef stew" is sent as
                    // "beef+stew".
                    URL url = new URL("https://api.cooking-service.example:8182/search/recipes/template/" +
                            URLEncoder.encode(query, "UTF-8"));
                    new SearchTaskRunner()
                            .execute(url);
                    Bundle params = new Bundle();
                    params.putString("query", query);
                    mFirebaseAnalytics.logEvent("search", params);
                } catch (UnsupportedEncodingException | MalformedURLException e) {
                    if (searchFragment != null) {
                        searchFragment.showSearchPanel();
                    }
                }
                // Returning true marks the submit as handled, so SearchView takes no default
                // action of its own.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });
        bottomNavView = findViewById(R.id.bottom_navigation);
        // Each branch creates its fragment once and reuses it on later visits. The search view is
        // visible only on the search tab. Returning false for an unknown item leaves the selection
        // unchanged.
        bottomNavView.setOnItemSelectedListener(item -> {
            boolean retVal = true;
            switch (item.getItemId()) {
                case R.id.page_1: {
                    if (featuredFragment == null) {
                        featuredFragment = new FeaturedFragment();
                        featuredFragment.setFavorites(ixvolixFavoriteList);
                    }
                    getSupportActionBar().setTitle("Featured Recipes");
                    searchView.setVisibility(View.GONE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.flFragment, featuredFragment).commit();
                    break;
                }
                case R.id.page_2: {
                    if (favoritesFragment == null) {
                        favoritesFragment = new FavoritesFragment();
                        // Seeded from the profile only when the fragment is first created;
                        // onResume refreshes it after that.
                        favoritesFragment.setFavorites(profile.getFavorites());
                    }
                    getSupportActionBar().setTitle("Favorite Recipes");
                    searchView.setVisibility(View.GONE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.flFragment, favoritesFragment).commit();
                    break;
                }
                case R.id.page_3: {
                    if (searchFragment == null) {
                        searchFragment = new RecipesFragment(searchView);
                    }
                    getSupportActionBar().setTitle("Find Recipes");
                    searchView.setVisibility(View.VISIBLE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.flFragment, searchFragment).commit();
                    break;
                }
                default:
                    retVal = false;
            }
            return retVal;
        });

        //  If there are favorites for the profile, set the featured tab to favorites
        if (profile.getFavorites().size() > 0) {
            // Selecting programmatically runs the listener above, so it must be registered before
            // this point.
            bottomNavView.setSelectedItemId(R.id.page_2);
        } else {
            bottomNavView.setSelectedItemId(R.id.page_1);
        }

        // set up the RecyclerView
        featuredRecyclerView = findViewById(R.id.featuredRecyclerView);
        // Two columns per row.
        featuredRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // Maps the tapped view to its grid position, looks up that favorite and passes only its
        // recipe id to CookActivity.
        recipeClickListener = view -> {
            Log.d(TAG, "onClick");

            int itemPosition = featuredRecyclerView.getChildLayoutPosition(view);
            Favorite item = ixvolixFavoriteList.get(itemPosition);
            Log.d(TAG, "onItemClick: " + itemPosition);

            Intent intent = new Intent(this, CookActivity.class);
            Log.d(TAG, "onItemClick RECIPE_ID: " + item.getRecipeId());
            intent.putExtra("RECIPE_ID",
                    item.getRecipeId());

            // Marks this as an in-app move so onPause does not stop voice listening.
            loadingNewActivity = true;

            startActivity(intent);
        };
        // Used for search results. It sends the title, the id and the full Recipe at the same
        // index, so Recipe must be a type that putExtra accepts, such as Parcelable or
        // Serializable.
        searchClickListener = view -> {
            Log.d(TAG, "onClick");

            int itemPosition = featuredRecyclerView.getChildLayoutPosition(view);
            Favorite item = searchResultsList.get(itemPosition);
            Log.d(TAG, "onItemClick: " + itemPosition);

            Intent intent = new Intent(this, CookActivity.class);
            intent.putExtra("RECIPE_TITLE",
                    item.getTitle());
            intent.putExtra("RECIPE_ID",
                    item.getRecipeId());
            intent.putExtra("RECIPE",
                    searchResultsRecipeList.get(itemPosition));

            loadingNewActivity = true;

            startActivity(intent);
        };
        ixvolixFavoriteList = new ArrayList<>();
        // Load the stored first-load, review and load-count settings
        appFirstLoad = preferences.getBoolean("firstLoad", false);
        enableReviews = preferences.getBoolean("enableReviews", false);
        // The count goes up once per onCreate and is saved at once, so the first launch stores 1
        // and the rating prompt can appear only from the second creation on.
        homeLoadCount = preferences.getInt("homeLoadCount", 0);
        homeLoadCount++;
        reviewTimestamp = preferences.getLong("reviewTimestamp", -1);
        preferences.edit().putInt("homeLoadCount", homeLoadCount).apply();
        // -1 means the key was never written. Stamping the current time starts the seven-day wait
        // from the first launch.
        if (reviewTimestamp == -1) {
            reviewTimestamp = new Date().getTime();
            preferences.edit().putLong("reviewTimestamp", reviewTimestamp).apply();
        }
        Log.d(TAG, "reviewTimestamp: " + reviewTimestamp);
        // Re-enable the review prompt once a week has passed since the last prompt
        if (!enableReviews && reviewTimestamp > 0) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -7);
            // A timestamp from ten days ago is earlier than now minus seven days, so reviews turn
            // back on. A timestamp of 0 is excluded by the check above, so after Yes or No the
            // prompt never returns.
            if (reviewTimestamp < cal.getTime().getTime()) {
                enableReviews = true;
            }
        }

        // A null tint list shows the navigation icons in their own colors instead of a uniform
        // tint.
        bottomNavView.setItemIconTintList(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When either handler takes the item, the screen is assumed to be leaving, so listening is
        // kept alive across onPause.
        if (Util.processMenuClick(this, item) || super.onOptionsItemSelected(item)) {
            loadingNewActivity = true;
            return true;
        }
        return false;
    }

    @Override
    public void onRecognitionFinished(List<String> spokenWords, SpeechCommand speechCommand) {
        switch (speechCommand) {
            case EXAMPLE_RECIPES:
                runOnUiThread(() -> bottomNavView.setSelectedItemId(R.id.page_1));
                break;
            case MY_FAVORITES:
                runOnUiThread(() -> bottomNavView.setSelectedItemId(R.id.page_2));
                break;
            case SEARCH_FOR: {
                if (!spokenWords.isEmpty()) {
                    runOnUiThread(() -> searchView.setQuery(spokenWords.get(0), true));
                }
                break;
            }
            case BACK:
                // Set before finish so the pause that follows does not stop listening.
                loadingNewActivity = true;
                finish();
                break;
        }
    }

    @Override
    public void onAddTimer(CookingTimer cookingTimer) {

    }

    @Override
    public void onRemoveTimer(CookingTimer cookingTimer) {

    }

    @Override
    public void onStartTimer(CookingTimer cookingTimer) {

    }

    @Override
    public void onStopTimer(CookingTimer cookingTimer) {

    }

    @Override
    public void onTimerTick(CookingTimer cookingTimer) {

    }

    @Override
    public void onShowTimer(CookingTimer cookingTimer) {

    }

    @Override
    public void onReadTimer(List<CookingTimer> cookingTimers) {

    }

    @Override
    public void onStartSpeaking() {

    }

    @Override
    public void onStopSpeaking() {

    }

    @Override
    public void onChangeStep(int stepNumber) {

    }

    @Override
    public void onStopCooking() {

    }

    @Override
    public void onInitialize() {

    }

    @Override
    public void onStartListening() {

    }

    @Override
    public void onStopListening() {

    }

    /**
     * Downloads search results for a URL. onPreExecute clears the fragment and shows its loading
     * panel, and onPostExecute fills both result lists and points the grid at them.
     */
    public class SearchTaskRunner extends DownloadFileTask {
        @Override
        protected void onPreExecute() {
            if (searchFragment != null) {
                searchFragment.setRecipes(new ArrayList<>());
                searchFragment.showLoadingPanel();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, result);
            // An empty response is treated as no results and returns to the search panel.
            if (result.isEmpty()) {
                searchFragment.showSearchPanel();
            } else {
                if (searchFragment != null) {
                    searchFragment.showResultsPanel();
                }
                JSONArray jsonArray =
                        null;
                try {
                    jsonArray = new JSONArray(result);
                    // The lists are cleared only after the JSON parses, so a malformed response
                    // leaves the previous results in them.
                    searchResultsList.clear();
                    searchResultsRecipeList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Recipe dbRecipe = new Recipe(jsonArray.getJSONObject(i));
                        searchResultsRecipeList.add(dbRecipe);
                        Favorite el = new Favorite(dbRecipe);
                        searchResultsList.add(el);
                    }

                    // create the adapter and set the Adapter on the RecyclerView
                    PhotoRecyclerViewAdapter adapter = new PhotoRecyclerViewAdapter(searchResultsList);
                    adapter.setClickListener(searchClickListener);
                    // The first result set installs an adapter; later sets replace it with
                    // swapAdapter.
                    if (featuredRecyclerView.getAdapter() == null) {
                        featuredRecyclerView.setAdapter(adapter);
                    } else {
                        featuredRecyclerView.swapAdapter(adapter, false);
                    }

                    if (searchFragment != null) {
                        searchFragment.setRecipes(searchResultsRecipeList);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (searchFragment != null) {
                        searchFragment.showSearchPanel();
                    }
                }
            }
        }
    }

    /**
     * Posts a form body and turns the returned JSON array into Favorite objects. The featured list
     * is refilled in place, the grid is rebuilt with recipeClickListener and the featured fragment
     * is updated. Failures are only printed, and the list keeps its old contents if parsing fails
     * before the clear.
     */
    public class FavoritesTaskRunner extends PostDataTask {
        @Override
        protected void onPostExecute(String result) {
            JSONArray jsonArray =
                    null;
            try {
                jsonArray = new JSONArray(result);
                ixvolixFavoriteList.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    Favorite el = new Favorite(jsonArray.getJSONObject(i));
                    ixvolixFavoriteList.add(el);
                }

                // creates the adapter and set the Adapter on the RecyclerView
                PhotoRecyclerViewAdapter adapter = new PhotoRecyclerViewAdapter(ixvolixFavoriteList);
                adapter.setClickListener(recipeClickListener);
                if (featuredRecyclerView.getAdapter() == null) {
                    featuredRecyclerView.setAdapter(adapter);
                } else {
                    featuredRecyclerView.swapAdapter(adapter, false);
                }
                //  Set favorites into the fragment
                if (featuredFragment != null) {
                    featuredFragment.setFavorites(ixvolixFavoriteList);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Assigned in onCreate. The task runners read them only after a task finishes, and tasks start
     * only in onResume or on search, both after onCreate.
     */
    private View.OnClickListener recipeClickListener;
    private View.OnClickListener searchClickListener;

    @Override
    public void onResume() {
        Log.d(TAG, "HomeActivity onResume");
        super.onResume();

        // Reread from preferences so changes written to the "profile" key while another screen was
        // in front show up here.
        profile = new Profile(preferences.getString("profile", null));

        // create the adapter and set the Adapter on the RecyclerView
        PhotoRecyclerViewAdapter adapter = new PhotoRecyclerViewAdapter(ixvolixFavoriteList);
        adapter.setClickListener(recipeClickListener);
        if (featuredRecyclerView.getAdapter() == null) {
            featuredRecyclerView.setAdapter(adapter);
        } else {
            featuredRecyclerView.swapAdapter(adapter, false);
        }

        if (featuredFragment != null) {
            featuredFragment.setFavorites(ixvolixFavoriteList);
        }
        if (favoritesFragment != null) {
            favoritesFragment.setFavorites(profile.getFavorites());
        }

        // fetch the featured favorites from the server
        FavoritesTaskRunner favTaskRunner = new FavoritesTaskRunner();
        // The second argument is the form body of the POST; the result is handled by
        // FavoritesTaskRunner.onPostExecute.
        favTaskRunner.execute("https://api.cooking-service.example/favorites.php",
                "meal_service_id=1");
        // For example, on the third launch, more than a week after "Ask me later", with firstLoad
        // unset, all three checks pass and the dialog appears.
        if (!appFirstLoad && homeLoadCount > 1 && enableReviews) {
            showRateDialog();
        }

        // When returning with the service still bound, the callback must be registered again
        // because onPause removed it. Otherwise binding starts, and onServiceConnected registers
        // the callback when the connection arrives.
        if (mBound) {
            mService.registerRecognitionCallback(this);
            mService.listen();
        } else{
            Intent intent = new Intent(this, TimerService.class);
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // The callback is always removed, but listening stops only when the user isn't moving to
        // another screen of the app. The flag is then reset so the next pause is judged afresh.
        if (mBound) {
            mService.unregisterRecognitionCallback(this);
            if (!loadingNewActivity) {
                mService.stopListening();
            }
            loadingNewActivity = false;
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Leaving by back keeps listening alive, like other in-app navigation.
        loadingNewActivity = true;
        super.onBackPressed();
    }

    /**
     * Each of the three answers clears enableReviews in preferences. Yes opens the store listing
     * and No opens an email chooser, and both store timestamp 0, which turns the prompt off for
     * good. "Ask me later" stores the current time, so onCreate turns reviews back on after seven
     * days.
     */
    public void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enjoying Ixvolix?");
        builder.setMessage("Your feedback helps us fix any issues and improve your experience.\nThanks!");
        builder.create();

        builder.setPositiveButton("Yes", (dialog, whichButton) -> {
            dialog.dismiss();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixvolix.android")));
            preferences.edit().putBoolean("enableReviews", false).apply();
            preferences.edit().putLong("reviewTimestamp", 0).apply();
        });

        builder.setNeutralButton("Ask me later", (dialog, whichButton) -> {
            dialog.dismiss();
            reviewTimestamp = new Date().getTime();
            preferences.edit().putBoolean("enableReviews", false).apply();
            preferences.edit().putLong("reviewTimestamp", reviewTimestamp).apply();
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@cooking-service.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Ixvolix feedback");
                // The message/rfc822 type limits the chooser to apps that handle email.
                i.setType("message/rfc822");
                startActivity(Intent.createChooser(i, "Choose an Email client:"));
                preferences.edit().putBoolean("enableReviews", false).apply();
                preferences.edit().putLong("reviewTimestamp", 0).apply();
            }

        });

        builder.show();
        // Cleared in memory at once so a later onResume of this same instance doesn't show the
        // dialog again.
        enableReviews = false;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Unbinds only if bound and resets the flag to match.
        if (mBound) {
            unbindService(connection);
            mBound = false;
        }
    }
}
