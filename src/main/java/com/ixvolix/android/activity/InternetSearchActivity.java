/*
 * Hosts an in-app browser in which the user browses to a recipe page. Each navigation rewrites the
 * address bar, refreshes the back/forward and bookmark buttons, and posts the page URL to a remote
 * scanner through RecipeTaskRunner; for one site prefix it posts the URL plus the page's rendered
 * HTML. The scanner's result string becomes a Recipe in the static recipe field. Only a result
 * with a title, instructions and ingredients enables the submit button, which opens CookActivity.
 * The activity also binds to TimerService and registers itself as the RecognitionCallback while
 * resumed, mapping spoken LOAD_RECIPE, BACK and NEXT commands onto the same loadRecipe, goBack and
 * goForward paths as the buttons. Bookmarks come from the Profile parsed from SharedPreferences,
 * and the profile is written back as JSON after each add or remove.
 */
package com.ixvolix.android.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.amazonaws.mobile.auth.core.internal.util.ViewHelper;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvolix.android.PostDataTask;
import com.ixvolix.android.R;
import com.ixvolix.android.RecognitionCallback;
import com.ixvolix.android.Util;
import com.ixvolix.android.model.Bookmark;
import com.ixvolix.android.model.CookingTimer;
import com.ixvolix.android.model.Profile;
import com.ixvolix.android.model.Recipe;
import com.ixvolix.android.services.TimerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InternetSearchActivity extends AppCompatActivity implements RecognitionCallback {

    private static final String TAG = "InternetSearchActivity";

    /**
     * Static, so it is shared by every instance of this activity; null means nothing loadable has
     * been scanned. checkForRecipe clears it on each navigation, and only a complete scan result
     * in onPostExecute sets it.
     */
    private static Recipe recipe;
    /**
     * Guards the one-time work in onResume, so resuming after returning from another screen does
     * not reload the intent URL.
     */
    private boolean initialized = false;

    private WebView webView;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton goButton;
    private ImageButton bookmarkButton;
    private ImageButton helpButton;
    private Button submitButton;
    private ProgressBar loading;
    private ProgressBar urlLoading;
    private TextView urlEditText;
    /**
     * Last URL sent to the scanner, compared case-insensitively so checkForRecipe and
     * onPageFinished do not post the same page twice.
     */
    private String scannedUrl;
    /**
     * Scheme plus "://" split off by setUrl; the address bar shows only the remainder, and getUrl
     * joins the two back together.
     */
    private String urlPrefix;
    /**
     * Set when the activity was started by ACTION_SEND; the next scan result clears it, and if
     * that result is a complete recipe it is opened at once and this screen finishes.
     */
    private boolean forwardUrl;
    private List<Bookmark> bookmarks;

    private SharedPreferences preferences;
    private Profile profile;

    private TimerService mService;
    private boolean mBound = false;
    /**
     * Set just before this screen starts another activity or leaves, so onPause keeps the service
     * listening instead of stopping it; onPause resets it whenever the service is bound.
     */
    private boolean loadingNewActivity = false;
    private RecipeTaskRunner recipeTaskRunner;

    /**
     * Binds to TimerService so spoken commands arrive through the RecognitionCallback methods
     * below.
     */
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected");
          // Bound to TimerService: cast the IBinder and get the service instance
            TimerService.LocalBinder binder = (TimerService.LocalBinder) service;
            mService = binder.getService();
            // The callback is registered before listen() is called, so results recognized right
            // away already reach this activity.
            mService.registerRecognitionCallback(InternetSearchActivity.this);
            mService.listen();

            mBound = true;
        }

      @Override
      public void onServiceDisconnected(ComponentName name) {
          mBound = false;
          mService.unregisterRecognitionCallback(InternetSearchActivity.this);
      }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "Create!");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The current Cognito user is captured here because the submit handler logs its user id
        // with the analytics event.
        CognitoUserPool pool = new CognitoUserPool(InternetSearchActivity.this, AWSMobileClient.getInstance().getConfiguration());
        final CognitoUser user = pool.getCurrentUser();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        preferences = getSharedPreferences("com.ixvolix", MODE_PRIVATE);
        Log.e(TAG,"Profile string: "+preferences.getString("profile",""));
        // Falls back to an empty string when no profile has been saved; each bookmark change later
        // writes profile.toJson() back under the same key.
        profile = new Profile(preferences.getString("profile", ""));
        Log.e(TAG,"Created profile data: "+ profile);
        bookmarks = profile.getBookmarks();

        backButton = findViewById(R.id.imageButtonBack2);
        goButton = findViewById(R.id.imageButtonRight2);
        loading = findViewById(R.id.loading);

        urlEditText = findViewById(R.id.url_text);
        // A raw text input type combined with IME_ACTION_DONE gives the keyboard a Done key, and
        // the listener below loads whatever text is typed when it is pressed.
        urlEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        urlEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loadUrl(v.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        webView = findViewById(R.id.webview);
        // JavaScript is required for the history script injected in onPageFinished and for the
        // evaluateJavascript call that reads the page markup.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            // Both overloads are implemented: this one receives a WebResourceRequest on newer
            // platforms, and the string form serves older ones. Each overload starts a scan,
            // updates the bar, and returns false so the WebView loads the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.e(TAG, "shouldOverrideUrlLoading (24): " + request.getUrl().toString());
                checkForRecipe(request.getUrl().toString());
                setUrl(request.getUrl().toString());
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "shouldOverrideUrlLoading (1): " + url);
                checkForRecipe(url);
                setUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
              Log.e(TAG, "onPageFinished: (" + url.length() + ")" + url);

                // Hides the spinner and clears the colour filter that checkForRecipe applied when
                // the navigation began.
                urlLoading.setVisibility(View.INVISIBLE);

                urlEditText.getBackground().clearColorFilter();

                setButtons();

                // Wraps history.pushState and replaceState so each call also dispatches a window
                // event of the same name. Listeners then assign location.href to the new URL
                // argument, which turns a single-page route change into a normal navigation, so
                // these client callbacks run again and the new address gets scanned.
                view.loadUrl("javascript:" +
                  "var _wr = function(type) {" +
                  "    var orig = history[type];" +
                  "    return function() {" +
                  "        var rv = orig.apply(this, arguments);" +
                  "        var e = new Event(type);" +
                  "        e.arguments = arguments;" +
                  "        window.dispatchEvent(e);" +
                  "        return rv;" +
                  "    };" +
                  "};" +
                  "history.pushState = _wr('pushState'), history.replaceState = _wr('replaceState');" +
                  "window.addEventListener('replaceState', function(e) {" +
                  "    location.href = e.arguments[2];" +
                  "});" +
                  "window.addEventListener('pushState', function(e) {" +
                  "    location.href = e.arguments[2];" +
                  "});" +
                  "window.onpopstate = function (event) {\n" +
                  "    console.debug('onpopstate!');\n" +
                  "};"
                );

                // Returns the whole document markup wrapped in html tags. evaluateJavascript
                // delivers it as a JSON-encoded string literal, which removeUTFCharacters
                // unescapes before use.
                view.evaluateJavascript("(function() { return '<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>'; })();",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String html) {
                            Log.e("evaluateJavascript", "Done");
                            String processedHtml = removeUTFCharacters(html);
                            Log.e(TAG, "processHTML: " + processedHtml.length());
                            try {
                                // There are three cases. The first site prefix posts the URL and
                                // HTML to a scraper endpoint, because that page needs its content.
                                // The search prefix only disables submit. Every other URL posts
                                // just the URL to the microdata endpoint. Each posting branch is
                                // skipped when that URL was already scanned.
                                if (url.startsWith("https://www.copymethat.com/r/")) {
                                    if (!url.equalsIgnoreCase(scannedUrl)) {
                                        scannedUrl = url;

                                        // Cancels any scan still running before starting a new
                                        // one, so the button state follows the latest page.
                                        if (recipeTaskRunner != null) {
                                            recipeTaskRunner.cancel(true);
                                        }

                                        recipeTaskRunner = new RecipeTaskRunner();
                                        // URLEncoder.encode with a named charset can throw, which
                                        // is why this block is wrapped in the catch below.
                                        recipeTaskRunner.execute(
                                            "https://api.recipe-scanner.example/scrapers/copymethat.php",
                                            "url=" + URLEncoder.encode(url, "UTF-8") + "&html=" + URLEncoder.encode(processedHtml, "UTF-8"));
                                    }
                                } else if (url.startsWith("https://www.google.com")) {
                                    disableSubmitButton();
                                } else {
                                  Log.e(TAG, "evaluateJavascript: microdata - last scanned - " + scannedUrl);
                                    if (!url.equalsIgnoreCase(scannedUrl)) {
                                        scannedUrl = url;

                                        if (recipeTaskRunner != null) {
                                            recipeTaskRunner.cancel(true);
                                        }

                                        recipeTaskRunner = new RecipeTaskRunner();
                                        recipeTaskRunner.execute(
                                            "https://api.recipe-scanner.example/microdata.php",
                                            "url=" + URLEncoder.encode(url, "UTF-8"));
                                    }
                                }
                            } catch (Exception e) {
                              Log.e(TAG, "processHTML exception: " + e.getMessage());
                            }
                        }
                    }
                );

            }

            public String removeUTFCharacters(String data) {
                Pattern p = Pattern.compile("\\\\u(\\p{XDigit}{4})");
                Matcher m = p.matcher(data);
                StringBuffer buf = new StringBuffer(data.length());
                while (m.find()) {
                    String ch = String.valueOf((char) Integer.parseInt(m.group(1), 16));
                    m.appendReplacement(buf, Matcher.quoteReplacement(ch));
                }
                m.appendTail(buf);
                return buf.toString().replace("\\\"", "\"");
            }

        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // The forward button is looked up before setButtons runs on the next lines, because
        // setButtons enables or disables both history buttons.
        forwardButton = findViewById(R.id.imageButtonForward);
        forwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goForward();
            }
        });

        setButtons();

        goButton = findViewById(R.id.imageButtonRight2);
        goButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadUrl(urlEditText.getText().toString());
            }
        });

        submitButton = findViewById(R.id.button);
        // Does nothing until a complete recipe has been scanned. When one is ready, it hides the
        // keyboard, opens CookActivity, and logs the user id and the address-bar text (without its
        // scheme) to analytics.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recipe != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focus = getCurrentFocus();
                    if (focus != null) {
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }

                    loadRecipe();

                    Bundle bundle = new Bundle();
                    bundle.putString("user", user.getUserId());
                    bundle.putString("url", urlEditText.getText().toString());
                    mFirebaseAnalytics.logEvent("load_internet_recipe", bundle);
                }
            }
        });

        bookmarkButton = findViewById(R.id.imageButtonFavorite);

        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String url = getUrl();
                Log.e(TAG, "setBookmark: " + url);

                // The button's selected state, not a search of the list, decides whether this
                // click adds or removes.
                if (bookmarkButton.isSelected()) {

                    bookmarkButton.setSelected(false);

                    bookmarkButton.setImageResource(android.R.drawable.btn_star_big_off);

                    try {
                        Bookmark bookmarkRemove = null;

                        // Removes the first bookmark whose URL matches ignoring case. The local
                        // list is updated first, then the saved profile, then the remote copy
                        // through Util; the toast appears only if a match was found.
                        for (Bookmark bookmark : bookmarks) {
                            if (url.equalsIgnoreCase(bookmark.getUrl())) {
                                bookmarkRemove = bookmark;
                                break;
                            }
                        }

                        if (bookmarkRemove != null) {

                            bookmarks.remove(bookmarkRemove);

                            preferences.edit().putString("profile", profile.toJson()).apply();

                            Util.deleteBookmark(bookmarkRemove, profile.getId());

                            Toast.makeText(InternetSearchActivity.this, "Removed from bookmarks", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(InternetSearchActivity.this, "Error removing bookmark", Toast.LENGTH_SHORT).show();
                    }
                } else {
                  try {
                      Bookmark bookmark = new Bookmark();

                      String title = webView.getTitle();

                      // Falls back to the full URL when the page has no title yet.
                      if (title == null || title.isEmpty()) {
                          title = url;
                      }

                      try {
                          String host = new URL(url).getHost();

                          File favIconFile = new File(v.getContext().getCacheDir(), "favicons/" + host + ".png");
                          favIconFile.createNewFile();

                          if (webView.getFavicon() != null) {
                              FileOutputStream out;
                              try {
                                  out = new FileOutputStream(favIconFile);
                                  webView.getFavicon().compress(Bitmap.CompressFormat.PNG, 100, out);
                                  out.close();
                              } catch (IOException e) {
                                  Log.e(TAG, "Ex making bitmap: " + e);
                                  e.printStackTrace();
                              }
                          }
                      } catch (Exception e) {
                          Log.e(TAG, "Ex: " + e.getMessage());
                      }

                      bookmark.setTitle(title);
                      bookmark.setUrl(url);

                      Log.e(TAG, "Calling Util.addBookmark... 1... "+ profile );
                      Log.e(TAG, "Calling Util.addBookmark... 2... "+ profile.getId() );
                      // The bookmark returned by Util is the one kept and saved. If this call
                      // throws, nothing is added locally, the star stays off and an error toast is
                      // shown.
                      Bookmark addedBookmark = Util.addBookmark(bookmark, profile.getId());
                      Log.e(TAG, "Util.addBookmark result: "+ addedBookmark);

                      bookmarks.add(addedBookmark);

                      preferences.edit().putString("profile", profile.toJson()).apply();

                      bookmarkButton.setSelected(true);

                      bookmarkButton.setImageResource(android.R.drawable.btn_star_big_on);

                      Toast.makeText(InternetSearchActivity.this, "Added to bookmarks", Toast.LENGTH_SHORT).show();
                  } catch (Exception ex) {
                      Toast.makeText(InternetSearchActivity.this, "Error adding bookmark", Toast.LENGTH_SHORT).show();
                      Log.e(TAG, ex.toString());
                  }
                }
            }
        });

        urlLoading = findViewById(R.id.progressBar);

        urlEditText.getBackground().clearColorFilter();

        helpButton = findViewById(R.id.imageButtonHelp);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ViewHelper.showDialog(
                    InternetSearchActivity.this,
                    "How to Load a Recipe",
                    "1. Browse to a recipe\n" +
                    "2. Ixvolix scans it\n" +
                    "3. Press 'Load Recipe'");
            }
        });

        // A share intent marks the activity to open the scanned recipe automatically; the URL
        // itself is read from the "URL" extra in onResume.
        final String action = getIntent().getAction();

        if (action != null) {
            if (action.equals(Intent.ACTION_SEND)) {
                forwardUrl = true;
            }
        }
    }

    private String getUrl() {
        return urlPrefix + urlEditText.getText().toString();
    }


    /**
     * Passes the title, the id and the whole Recipe to CookActivity. The flag is set before
     * startActivity so that the following onPause keeps the service listening.
     */
    private void loadRecipe() {
        final Intent cookActivity = new Intent(InternetSearchActivity.this, CookActivity.class);
        cookActivity.putExtra("RECIPE_TITLE", recipe.getTitle());
        cookActivity.putExtra("RECIPE_ID", recipe.getId());
        cookActivity.putExtra("RECIPE", recipe);
        loadingNewActivity = true;
        startActivity(cookActivity);
    }

    private String setUrl(String url) {
        if (url.contains("://")) {
            Log.e(TAG, "setUrl 1: " + url);
            String[] parts = url.split("://", 2);
            urlPrefix = parts[0] + "://";
            urlEditText.setText(parts[1]);
        } else {
            Log.e(TAG, "setUrl 2: " + url);
            urlPrefix = "http://";
            urlEditText.setText(url);
        }

        Log.e(TAG, "urlPrefix: " + urlPrefix);

        return urlPrefix + urlEditText.getText().toString();
    }

    /**
     * Runs at the start of every navigation. It shows the spinner, tints the bar until
     * onPageFinished clears it, normalizes the URL, refreshes the history buttons, drops any
     * previous recipe and cancels a running scan. For most URLs it starts a microdata scan
     * immediately; the prefix below waits for onPageFinished, which has the HTML that site needs.
     */
    private void checkForRecipe(String url) {
        Log.e(TAG, "checkForRecipe: "+url);
        urlLoading.setVisibility(View.VISIBLE);

        urlEditText.getBackground().setColorFilter(getResources().getColor(android.R.color.transparent), PorterDuff.Mode.SRC_IN);

        url = setUrl(url);

        setButtons();

        recipe = null;

        try {
            if (recipeTaskRunner != null) {
                recipeTaskRunner.cancel(true);
            }

            if (url.contains("copymethat.com/r")) {
                Log.e(TAG, "checkForRecipe: Copy Me That");
            } else {
                Log.e(TAG, "checkForRecipe: microdata - last scanned - " + scannedUrl);
                // getUrl() here equals the normalized url returned by setUrl above, so the
                // comparison uses the same form that is stored in scannedUrl.
                if (!getUrl().equalsIgnoreCase(scannedUrl)) {
                    scannedUrl = getUrl();

                    if (recipeTaskRunner != null) {
                        recipeTaskRunner.cancel(true);
                    }

                    recipeTaskRunner = new RecipeTaskRunner();
                    recipeTaskRunner.execute(
                            "https://api.recipe-scanner.example/microdata.php",
                            "url=" + URLEncoder.encode(url, "UTF-8"));

                }
            }
        } catch (Exception e) {
            Log.e(TAG, "checkForRecipe exception: " + e.getMessage());
        }

        // The star is refreshed for the normalized URL, which is the same form that bookmarks
        // store through getUrl.
        refreshFavoriteButton(url);
    }

    private void refreshFavoriteButton(String url) {
        boolean bookmarked = false;

        // A page counts as bookmarked when any stored URL matches it ignoring case.
        for (Bookmark bookmark : bookmarks) {
            if (url.equalsIgnoreCase(bookmark.getUrl())) {
                bookmarked = true;
                break;
            }
        }

        bookmarkButton.setSelected(bookmarked);

        bookmarkButton.setImageResource(bookmarked ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
    }

    /**
     * Routes the hardware back key through goBack, so web history is walked first and the activity
     * only closes when no history is left.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        goBack();
    }

    public void enableButton(ImageButton button) {
        button.setEnabled(true);

        // Enabled history buttons get the app's light-blue tint, and disabled ones are tinted
        // white.
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(getResources().getColor(R.color.ixvolixLightBlue)));

    }

    public void disableButton(ImageButton button) {
        button.setEnabled(false);
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(Color.WHITE));
    }

    private void goBack() {

        // goBack is also reached from the recognition callback, and WebView calls must run on the
        // main thread, so a call from any other thread is reposted there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::goBack);

            return;
        }

        if (webView.canGoBack()) {
            // Reads the previous history entry's URL before going back, so it can be scanned
            // without waiting for a page callback; index minus one is valid because canGoBack is
            // true.
            String previousUrl = webView.copyBackForwardList().getItemAtIndex(webView.copyBackForwardList().getCurrentIndex() - 1).getUrl();
            webView.stopLoading();
            webView.goBack();

            checkForRecipe(previousUrl);

        } else {
            // With no web history left, back leaves the screen; the flag keeps voice listening
            // running across the transition.
            loadingNewActivity = true;
            super.onBackPressed();
        }
    }

    private void goForward() {

        if (webView.canGoForward()) {
           // Same approach as goBack, using the entry after the current index, which canGoForward
           // guarantees exists.
           String nextUrl = webView.copyBackForwardList().getItemAtIndex(webView.copyBackForwardList().getCurrentIndex() + 1).getUrl();
            webView.stopLoading();
            webView.goForward();

            checkForRecipe(nextUrl);
        }
    }

    private void setButtons() {

        if (webView.canGoBack()) {
            enableButton(backButton);
        } else {
            disableButton(backButton);
        }

        if (webView.canGoForward()) {
            enableButton(forwardButton);
        } else {
            disableButton(forwardButton);
        }
    }

    private void loadUrl(String url) {

        Log.e(TAG, "loadUrl: " + url);

        url = setUrl(url);

        if (getCurrentFocus() != null && getSystemService(INPUT_METHOD_SERVICE) != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        webView.stopLoading();
        webView.loadUrl(url);

        checkForRecipe(url);
    }


    /**
     * Posts a form body to the endpoint given as the first execute argument. Being an inner class,
     * it writes straight into this activity's submit button, recipe and forwardUrl.
     */
    private class RecipeTaskRunner extends PostDataTask {

        @Override
        protected void onPreExecute() {
            Log.e(TAG, "onPreExecute");

            // The button shows "Scanning..." and stays disabled until the result decides its final
            // state.
            disableSubmitButton("Scanning...");
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e(TAG, "onPostExecute result: " + result);

            if (result != null) {
                Recipe scanRecipe = new Recipe(result);

                // The result is handled in five cases. With no title, the label is blank. With
                // ingredients but no instructions, it reads "No Instructions Found". With
                // instructions but no ingredients, it reads "No Ingredients Found". With neither,
                // it reads "Not Supported". Only when the title, instructions and ingredients are
                // all present is the recipe stored and the button enabled.
                if (scanRecipe.getTitle() == null || scanRecipe.getTitle().isEmpty()) {
                    disableSubmitButton();
                } else if (
                        scanRecipe.getInstructions() == null || scanRecipe.getInstructions().isEmpty() ||
                                scanRecipe.getIngredients() == null || scanRecipe.getIngredients().isEmpty()) {

                    if (
                            scanRecipe.getIngredients() != null && !scanRecipe.getIngredients().isEmpty() &&
                                    (scanRecipe.getInstructions() == null || scanRecipe.getInstructions().isEmpty())) {
                        disableSubmitButton("No Instructions Found");
                    } else if (
                            scanRecipe.getInstructions() != null && !scanRecipe.getInstructions().isEmpty() &&
                                    (scanRecipe.getIngredients() == null || scanRecipe.getIngredients().isEmpty())) {
                        disableSubmitButton("No Ingredients Found");
                    } else {
                        disableSubmitButton("Not Supported");
                    }

                } else {
                    recipe = scanRecipe;

                    enableSubmitButton();

                    Log.d(TAG, "Result Title: " + recipe.getTitle());
                    Log.d(TAG, "Result Instructions: " + recipe.getInstructions());
                    Log.d(TAG, "Result Ingredients: " + recipe.getIngredients());

                    // In share mode, a complete recipe opens straight into CookActivity and this
                    // browser screen is closed.
                    if (forwardUrl) {
                        loadRecipe();

                        finish();
                    }
                }
            } else {
                disableSubmitButton();
            }

            // Cleared after every result, whatever its outcome, so only the first finished scan
            // after a share can auto-open.
            forwardUrl = false;
        }
    }

    /**
     * Of the RecognitionCallback methods, only onRecognitionFinished acts; the other events from
     * the service are ignored on this screen.
     */
    @Override
    public void onStartListening() {

    }

    @Override
    public void onStopListening() {

    }

    @Override
    public void onStartSpeaking() {

    }

    @Override
    public void onStopSpeaking() {

    }

    @Override
    public void onStopCooking() {

    }

    @Override
    public void onAddTimer(CookingTimer timer) {

    }

    @Override
    public void onRemoveTimer(CookingTimer timer) {

    }

    @Override
    public void onStartTimer(CookingTimer timer) {

    }

    @Override
    public void onStopTimer(CookingTimer timer) {

    }

    @Override
    public void onShowTimer(CookingTimer timer) {

    }

    @Override
    public void onReadTimer(List<CookingTimer> timers) {

    }

    @Override
    public void onTimerTick(CookingTimer timer) {

    }

    @Override
    public void onChangeStep(int step) {

    }

    @Override
    public void onInitialize() {

    }

    @Override
    public void onRecognitionFinished(List<String> strings, SpeechCommand command) {

        // Other commands have no case and are ignored here. LOAD_RECIPE does nothing until a
        // complete recipe has been scanned.
        switch (command) {

            case LOAD_RECIPE:
                if (recipe != null) {
                    loadRecipe();
                }
                break;
            case BACK:
                goBack();
                break;
            case NEXT:
                goForward();
                break;
        }
    }


    private void enableSubmitButton() {
        Log.e(TAG, "enableSubmitButton");

        submitButton.setText("Load Recipe");
        submitButton.setEnabled(true);
    }

    private void disableSubmitButton() {

        // An empty label leaves the disabled button blank.
        disableSubmitButton("");
    }

    private void disableSubmitButton(String message) {
        Log.d(TAG, "disableSubmitButton");

        submitButton.setText(message);
        submitButton.setEnabled(false);
    }

    /**
     * On the first resume only, this loads the URL extra, may show the help dialog, and applies
     * the "Title" extra to the action bar. On every resume it either re-registers with the
     * already-bound service and restarts listening, or binds to it for the first time.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "Resume!");
        super.onResume();

        if (!initialized) {

            Log.d(TAG, "Load Url: " + getIntent().getStringExtra("URL"));

            loadUrl(getIntent().getStringExtra("URL"));

            if (preferences.getBoolean("firstWebLoad", true)) {

                // The delayed post lets the help dialog open after the current main-thread work.
                // The preference is then set to false, so the dialog appears only on the first web
                // load ever.
                Handler uiHandler = new Handler();
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        helpButton.performClick();
                        preferences.edit().putBoolean("firstWebLoad", false).apply();
                    }
                }, 100);
            }

            final String title = getIntent().getStringExtra("Title");
            if (title != null) {
                getSupportActionBar().setTitle(title);
            }

            initialized = true;
        }

        // onPause unregistered this activity, so an existing binding is reused by registering
        // again rather than binding a second time.
        if (mBound) {
            mService.registerRecognitionCallback(this);
            mService.listen();
        } else {
            Intent intent = new Intent(this, TimerService.class);
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When Util or the superclass handles the item, the click is treated as leaving the
        // screen, so the next onPause keeps listening.
        if (Util.processMenuClick(this, item) || super.onOptionsItemSelected(item)) {
            loadingNewActivity = true;
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        // The callback is always removed while paused. Listening is stopped only when the pause
        // was not caused by this screen opening another one.
        if (mBound) {
            mService.unregisterRecognitionCallback(this);
            if (!loadingNewActivity) {
                mService.stopListening();
            }
            loadingNewActivity = false;
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Unbinding happens only here, so the binding persists across pause and resume for the
        // activity's whole lifetime.
        if (mBound) {
            unbindService(connection);
            mBound = false;
        }
        super.onDestroy();
    }
}
