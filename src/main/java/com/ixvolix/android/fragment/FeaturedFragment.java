/*
 * Lists featured recipes, held as Favorite items, in a two-column grid, and starts CookActivity
 * with the recipe id of the tapped cell. A caller supplies the items through setFavorites, which
 * copies them into the fragment's own list and rebuilds the adapter through reloadData. reloadData
 * exits early until onCreateView has created the views and runs again on every onResume, so data
 * that arrives early still appears. An empty list shows the empty-state layout instead of the
 * grid.
 */
package com.ixvolix.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvolix.android.FavoriteRecyclerViewAdapter;
import com.ixvolix.android.R;
import com.ixvolix.android.activity.CookActivity;
import com.ixvolix.android.activity.HomeActivity;
import com.ixvolix.android.model.Favorite;

import java.util.ArrayList;
import java.util.List;

/**
 * Featured Fragment
 *
 * This fragment displays the featured recipes within the user interface.
 *
 * @category   Fragment class
 */
public class FeaturedFragment extends Fragment {
    private static final String TAG = "FeaturedFragment";

    /**
     * Holds the featured items although named favorites; it is final and refilled in place, so the
     * click listener always reads the same list the adapter was given.
     */
    private final List<Favorite> favorites = new ArrayList<>();
    private RecyclerView featuredRecyclerView;
    private ConstraintLayout emptyLayout;
    private View.OnClickListener clickListener;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_featured, container, false);
        Context context = view.getContext();
        featuredRecyclerView = view.findViewById(R.id.recycler_view);
        featuredRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        emptyLayout = view.findViewById(R.id.empty_layout);

        // Assigned in onCreateView together with the recycler view, so reloadData never attaches a
        // null listener once its null check passes.
        clickListener = v -> {
            // Maps the tapped view to its layout position and uses that as an index into the list,
            // so the first cell opens favorites.get(0).
            int position = featuredRecyclerView.getChildLayoutPosition(v);
            final Favorite recipe = favorites.get(position);
            Log.d(TAG, "onItemClick: " + recipe);
            Intent goToNextActivity = new Intent(getContext(), CookActivity.class);
            Log.d(TAG, "onItemClick RECIPE_ID: " + recipe.getRecipeId());
            goToNextActivity.putExtra("RECIPE_ID", recipe.getRecipeId());

            FragmentActivity activity = getActivity();
            // Only a HomeActivity host gets its loadingNewActivity flag set before the new
            // activity starts.
            if (activity instanceof HomeActivity) {
                // mark that a new activity is being opened
                ((HomeActivity) activity).loadingNewActivity = true;
            }
            startActivity(goToNextActivity);
        };

        return view;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        reloadData();
    }

    /**
     * Replaces the stored items with a copy of the given ones; when the view does not exist yet,
     * reloadData returns at once and onResume shows them later.
     */
    public void setFavorites(List<Favorite> favorites) {
        this.favorites.clear();
        this.favorites.addAll(favorites);
        reloadData();
    }

    private void reloadData() {
        // The recycler view is null before onCreateView runs, and then there is nothing to bind.
        if (featuredRecyclerView == null) {
            return;
        }

        FavoriteRecyclerViewAdapter favoriteRecyclerViewAdapter = new FavoriteRecyclerViewAdapter(favorites);
        favoriteRecyclerViewAdapter.setClickListener(clickListener);
        // The adapter is attached on the first load; after that swapAdapter with false replaces it
        // without first recycling every existing item view.
        if (featuredRecyclerView.getAdapter() == null) {
            featuredRecyclerView.setAdapter(favoriteRecyclerViewAdapter);
        }
        else {
            featuredRecyclerView.swapAdapter(favoriteRecyclerViewAdapter, false);
        }

        // An empty list shows the empty-state layout; INVISIBLE, rather than GONE, keeps each
        // hidden view's space in the layout.
        if (favorites.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
            featuredRecyclerView.setVisibility(View.INVISIBLE);
        }
        else {
            emptyLayout.setVisibility(View.INVISIBLE);
            featuredRecyclerView.setVisibility(View.VISIBLE);
        }
    }
}
