/*
 * Binds each recipe to a list row, showing its title, the host of its page address, a 1-based row
 * number and an image that is downloaded in the background. Download state is kept in one
 * StatusHolder per position. A finished image stays in memory there and on disk under a name
 * derived from the URL, so scrolling back to a row reuses it instead of fetching it again. A
 * StatusHolder and the ViewHolder currently showing it point at each other. When a download
 * finishes, that two-way link tells it whether the row it last touched still shows the same
 * recipe.
 */
package com.ixvolix.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvolix.android.model.Recipe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;

public class RecipeRecyclerViewAdapter extends RecyclerView.Adapter<RecipeRecyclerViewAdapter.ViewHolder> {

    private final String TAG = "RecipeRecyclerViewAdapt";

    private final List<Recipe> mDataset;
    /**
     * Holds one entry per list index, created in the constructor, so it only covers positions that
     * existed when the adapter was built.
     */
    private final StatusHolder[] statusHolder;

    /**
     * May be null. Rows read it at click time, so setting it after rows exist still takes effect.
     */
    private View.OnClickListener clickListener;

    /**
     * Holds the state for one position that binding on the UI thread and a DownloadImageTask both
     * read and write: bitmap stays null until an image (or the placeholder) is decoded, and
     * loading is true from onPreExecute until doInBackground ends.
     */
    private static class StatusHolder {
        public Bitmap bitmap;
        public boolean loading;
        public ViewHolder holder; // the row that shows this recipe now
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public RecipeRecyclerViewAdapter(List<Recipe> myDataset) {
        mDataset = myDataset;
        statusHolder = new StatusHolder[mDataset.size()];
        for (int i = 0; i < statusHolder.length; i++) {
            statusHolder[i] = new StatusHolder();
        }
        Log.d(TAG, "constructor: Objects: " + mDataset.size());
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecipeRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passes false for attachToRoot because RecyclerView adds the row to its parent itself.
        View view = inflater.inflate(R.layout.recipe_list_view, parent, false);

        ViewHolder vh = new ViewHolder(view);
        // The clicked row view is handed on, not a position, so the listener has to work out which
        // item was tapped.
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onClick(view);
                }
            }
        });
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecipeRecyclerViewAdapter.ViewHolder holder, final int position) {
        Recipe recipe = mDataset.get(position);
        if (recipe != null) {
            holder.recipeNameTextView.setText(recipe.getTitle());
            holder.recipeSourceTextView.setText(getDomainName(recipe.getUrl()));
            // Positions start at 0, so position 0 is labelled "1".
            holder.recipeNumberTextView.setText("" + (position + 1));

            // Links both ways: status.holder lets a finished download find the row now showing
            // this position, and holder.status lets it check that this row was not rebound to
            // another position since.
            StatusHolder status = statusHolder[position];
            status.holder = holder;
            holder.status = status;
            // A cached bitmap is shown at once with no download and no progress bar.
            if (status.bitmap != null) {
                Log.d(TAG, "Load Bitmap Cache: Position " + position + ", Recipe " + recipe.getId());
                holder.imageView.setImageBitmap(status.bitmap);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
            } else if (!status.loading) {
                // Logs the recipe id when it is positive, and the image URL otherwise.
                Log.d(TAG, "Download: Position " + position + ", Recipe " + (recipe.getId() > 0 ? recipe.getId() : recipe.getImageUrl()));

                try {
                    // A malformed address shows the placeholder and leaves loading false, so the
                    // parse is tried again on every later bind.
                    URL url = new URL(recipe.getImageUrl());
                    new DownloadImageTask(holder, status).execute(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    holder.imageView.setImageResource(R.drawable.image);
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.INVISIBLE);
                }
            } else {
                // still downloading for another row: show its progress here until it finishes
                holder.imageView.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Returns "" whenever the host can't be found. That covers an unparsable string, a null url
     * (the URI constructor throws and the catch handles it) and an address without a host, such as
     * a relative path.
     */
    private static String getDomainName(String url) {
        String domain = "";
        try {
            URI uri = new URI(url);
            domain = uri.getHost();
        } catch (Exception e) {
            domain = "";
        }
        if (domain == null) {
            domain = "";
        }

        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ProgressBar progressBar;
        public TextView recipeNameTextView;
        public TextView recipeSourceTextView;
        public TextView recipeNumberTextView;
        /**
         * Set on each bind to the StatusHolder of the bound position, and compared in
         * onPostExecute to detect that the row was recycled.
         */
        private StatusHolder status;

        public ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.recipe_image);
            progressBar = view.findViewById(R.id.progress_bar);
            recipeNameTextView = view.findViewById(R.id.textViewRecipeStepRight);
            recipeSourceTextView = view.findViewById(R.id.textViewRecipeSource);
            recipeNumberTextView = view.findViewById(R.id.textViewNumber);
            // Makes the number badge background about three quarters opaque (192 of 255).
            recipeNumberTextView.getBackground().setAlpha(192);
            recipeNumberTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloads or loads from disk one recipe image. onPreExecute runs on the UI thread and marks
     * the status as loading. doInBackground fills status.bitmap. onPostExecute puts the result
     * into whichever row still shows that status.
     */
    public static class DownloadImageTask extends AsyncTask<URL, Integer, Bitmap> {
        private final String TAG = "DownloadImageTask";

        private final ViewHolder holder;
        private final StatusHolder status;

        DownloadImageTask(ViewHolder holder, StatusHolder status) {
            this.holder = holder;
            this.status = status;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before any later bind, so a bind that follows sees loading and
            // won't start a duplicate task.
            status.loading = true;
            holder.imageView.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            holder.progressBar.setIndeterminate(false);
            holder.progressBar.setProgress(progress[0]);
        }

        @Override
        protected Bitmap doInBackground(URL... params) {
            Log.d(TAG, "Downloading internet image: " + params[0].toString());
            URL url = params[0];
            // Names the file cacheDir/temp/<32 hex digits>.jpg from the URL, so the same URL
            // always maps to the same file, whichever row asked for it.
            File cachedFile = new File(holder.imageView.getContext().getCacheDir() + "/" + "temp", Util.md5(url.toString()) + ".jpg");
            cachedFile.deleteOnExit();

            // An existing file is decoded at the current image view width. If the view isn't laid
            // out yet its width is 0 and resample decodes it at full size.
            if (cachedFile.exists()) {
                Log.d(TAG, "Loading tempfile: " + cachedFile);
                Log.d(TAG, "Dest width: " + holder.imageView.getWidth());
                status.bitmap = Util.resample(cachedFile.getAbsolutePath(), holder.imageView.getWidth());
            } else {
                HttpURLConnection urlConnection = null;
                try {
                    Log.d(TAG, "Making tempfile: " + cachedFile);
                    // Makes sure the temp folder exists before the file is written. The result is
                    // ignored, since mkdir also returns false when the folder is already there.
                    new File(holder.imageView.getContext().getCacheDir(), "temp").mkdir();
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Reading a header opens the connection. A single Location redirect is
                    // followed by hand, because HttpURLConnection does not follow redirects that
                    // switch protocol, such as http to https.
                    if (urlConnection.getHeaderField("Location") != null) {
                        Log.d(TAG, "Download redirect: " + urlConnection.getHeaderField("Location"));
                        String location = urlConnection.getHeaderField("Location");
                        urlConnection.disconnect();
                        urlConnection = (HttpURLConnection) new URL(location).openConnection();
                    }

                    Log.d(TAG, "contentType: " + urlConnection.getContentType() + ", Size: " + urlConnection.getContentLength() +
                            ", Code: " + urlConnection.getResponseCode() + ", newUrl: " + urlConnection.getHeaderField("Location"));

                    // Only a declared length of exactly 0 gets the placeholder. An unknown length
                    // (-1) still goes to the download branch.
                    if (urlConnection.getContentLength() == 0) {
                        status.bitmap = BitmapFactory.decodeResource(holder.imageView.getContext().getResources(), R.drawable.image);
                    } else {
                        cachedFile.createNewFile();
                        try (InputStream in = urlConnection.getInputStream();
                             OutputStream out = new FileOutputStream(cachedFile)) {
                            // Copies in 8 KB chunks until read returns -1 at end of stream.
                            byte[] buf = new byte[8192];
                            int len;
                            while ((len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }

                            Log.d(TAG, "Dest width: " + holder.imageView.getWidth());
                            status.bitmap = Util.resample(cachedFile.getAbsolutePath(), holder.imageView.getWidth());
                        } catch (Exception e) {
                            Log.e(TAG, "Ex: " + e.getMessage());
                            cachedFile.delete();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Ex: " + e.getMessage());
                    status.bitmap = BitmapFactory.decodeResource(holder.imageView.getContext().getResources(), R.drawable.image);
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
            // Cleared before returning, so if bitmap is still null a later bind of this position
            // starts a new download.
            status.loading = false;

            return status.bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // the row may show another recipe by now
            if (status.holder.status == status) {
                // Writes to status.holder, the row most recently bound to this position, which may
                // be a different row from the holder the task started with.
                status.holder.imageView.setImageBitmap(result);
                status.holder.imageView.setVisibility(View.VISIBLE);
                status.holder.progressBar.setVisibility(View.GONE);
            }
        }
    }
}
