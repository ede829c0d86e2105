package com.ixvolix.android;

import android.util.Log;

import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.options.StorageDownloadFileOptions;
import com.ixvolix.android.model.Favorite;

import java.io.File;
import java.util.List;

/**
 * Favorites grid that also shows each recipe's photo, the Storage object "RECIPE_ID/0.jpg".
 */
public class PhotoRecyclerViewAdapter extends FavoriteRecyclerViewAdapter {

    private final String TAG = "PhotoRecyclerViewAdapt";

    public PhotoRecyclerViewAdapter(List<Favorite> myDataset) {
        super(myDataset);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // Reset to the placeholder first, so a recycled row never keeps the previous favorite's
        // photo while the new one loads or when there is none.
        holder.imageView.setImageResource(R.drawable.image);

        Integer recipeId = mDataset.get(position).getRecipeId();
        holder.imageView.setTag(recipeId); // the recipe whose photo this row waits for
        // A favorite without a recipe id keeps the placeholder and starts no download.
        if (recipeId == null) {
            return;
        }
        // the same cache file that CookActivity uses for the recipe's image
        final File photoFile = new File(holder.itemView.getContext().getCacheDir(), recipeId + "/0.jpg");
        // A cached photo is shown at once, with no network call.
        if (photoFile.exists()) {
            holder.imageView.setImageBitmap(Util.resample(photoFile.getAbsolutePath(), 0));
            return;
        }
        // The download lands in the cache file, so later binds take the branch above. On error
        // only a log line is written and the placeholder stays.
        Amplify.Storage.downloadFile(
                recipeId + "/0.jpg",
                photoFile,
                StorageDownloadFileOptions.defaultInstance(),
                progress -> {},
                result -> holder.imageView.post(() -> {
                    // the row may show another favorite by now
                    if (recipeId.equals(holder.imageView.getTag())) {
                        holder.imageView.setImageBitmap(Util.resample(photoFile.getAbsolutePath(), 0));
                    }
                }),
                error -> Log.e(TAG, "No photo for recipe " + recipeId + ": " + error.getMessage())
        );
    }
}
