/*
 * Shows a list of Favorite entries in a RecyclerView, one row per entry, binding only each entry's
 * title. The adapter keeps the list it was given and reads it again on every bind and every count,
 * so it always reflects that same list object. A single click listener, which may be set at any
 * time through setClickListener, receives the clicked row's view; each row is wired once when it
 * is created and looks up the current listener only when it is clicked.
 */
package com.ixvolix.android;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvolix.android.model.Favorite;

import java.util.List;

public class FavoriteRecyclerViewAdapter extends RecyclerView.Adapter<FavoriteRecyclerViewAdapter.ViewHolder> {

    private final String TAG = "FavoriteRecyclerViewAdapt";

    /**
     * Protected so a subclass can read the entry at a bound position. This is the caller's list
     * itself, since the constructor stores the reference.
     */
    protected final List<Favorite> mDataset;

    /**
     * May stay null; clicks are then ignored.
     */
    private View.OnClickListener clickListener;

    public FavoriteRecyclerViewAdapter(List<Favorite> myDataset) {
        mDataset = myDataset;
        Log.d(TAG, "constructor: Objects: " + mDataset.size());
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_view, parent, false);

        ViewHolder vh = new ViewHolder(view);
        // The wrapper reads clickListener when the click happens rather than capturing it here, so
        // a listener set after rows already exist still takes effect.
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
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Only the title is set; imageView is left for subclasses to fill.
        holder.titleTextView.setText(mDataset.get(position).getTitle());
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView titleTextView;

        public ViewHolder(View view) {
            super(view);
            // The views are looked up once per holder, so binding a recycled row needs no further
            // findViewById calls.
            imageView = view.findViewById(R.id.recipe_image);
            titleTextView = view.findViewById(R.id.textViewRecipeStepRight);
        }
    }
}
