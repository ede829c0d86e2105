/*
 * Shows recipes in a RecyclerView and switches between three panels: an empty search prompt, a
 * loading indicator and the results list. Each switch also shows or hides a search view passed in
 * by the host. setRecipes replaces the held list, and reloadData rebinds it with a fresh adapter
 * and picks a panel. reloadData runs again on each resume, so data set before the view exists is
 * shown once it does. Tapping a row opens CookActivity for that recipe.
 */
package com.ixvolix.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvolix.android.R;
import com.ixvolix.android.RecipeRecyclerViewAdapter;
import com.ixvolix.android.activity.CookActivity;
import com.ixvolix.android.activity.HomeActivity;
import com.ixvolix.android.model.Recipe;

import java.util.ArrayList;
import java.util.List;

public class RecipesFragment extends Fragment {

    private static final String TAG = "RecipesFragment";

    /**
     * The list is final and refilled in place, so the click listener's position lookup always
     * reads the same list the current adapter was built from.
     */
    private final List<Recipe> recipes = new ArrayList<>();
    private RecyclerView recyclerView;
    private View.OnClickListener clickListener;
    /**
     * Set to true only by showLoadingPanel and cleared by the other two panel methods. While it is
     * true, reloadData keeps the loading panel even when recipes are present.
     */
    private boolean showProgressBar;
    private ConstraintLayout emptyLayout;
    private ConstraintLayout loadingLayout;
    private String title;
    private ProgressBar progressBar;
    /**
     * Only the one-argument constructor sets this field; the panel methods toggle its visibility.
     */
    private SearchView searchViewTop;
    private SearchView searchViewDefault;

    public RecipesFragment() {
        // for the system, which recreates fragments with this; HomeActivity then shows its own
    }

    public RecipesFragment(SearchView searchViewTop) {
        this.searchViewTop = searchViewTop;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rootView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        emptyLayout = rootView.findViewById(R.id.empty_layout);
        loadingLayout = rootView.findViewById(R.id.loading_layout);

        searchViewDefault = rootView.findViewById(R.id.search_view_default);

        searchViewDefault.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting in the in-panel search view copies the query to the top search view
                // with submit set to true, so the top view's own listener runs the search.
                searchViewTop.setQuery(query, true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true marks each keystroke as handled without acting on it.
                return true;
            }
        });

        clickListener = view -> {
            // The tapped view's layout position is used as an index into recipes, which matches
            // because the adapter was built from that same list.
            int itemPosition = recyclerView.getChildLayoutPosition(view);
            Recipe recipe = recipes.get(itemPosition);
            Log.d(TAG, "onItemClick: " + recipe);

            Intent intent = new Intent(getContext(), CookActivity.class);
            Log.d(TAG, "onItemClick RECIPE_ID: " + recipe.getId());
            intent.putExtra("RECIPE_ID", recipe.getId());
            intent.putExtra("RECIPE_TITLE", recipe.getTitle());
            intent.putExtra("RECIPE", recipe);

            FragmentActivity activity = getActivity();
            // The flag is set on HomeActivity only when that is the host, and before the new
            // activity starts.
            if (activity instanceof HomeActivity) {
                ((HomeActivity) activity).loadingNewActivity = true;
            }

            startActivity(intent);
        };

        return rootView;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Resuming rebinds the data, which covers recipes set while the view did not yet exist.
        reloadData();
    }


    public void setRecipes(List<Recipe> recipes) {
        // Clearing and then adding keeps the same list object. For example, passing an empty list
        // shows the search panel unless loading was requested.
        this.recipes.clear();
        this.recipes.addAll(recipes);
        reloadData();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private void reloadData() {
        // Before onCreateView there is no view to bind, so only the list is updated, and the next
        // onResume displays it.
        if (recyclerView == null) {
            return;
        }

        RecipeRecyclerViewAdapter adapter = new RecipeRecyclerViewAdapter(recipes);
        adapter.setClickListener(clickListener);
        // The first bind sets the adapter. Later binds swap it with false, so the existing item
        // views are kept for the new adapter to reuse.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        } else {
            recyclerView.swapAdapter(adapter, false);
        }

        // The loading request wins over the data. For example, with showProgressBar true and 5
        // recipes the loading panel still shows; with it false, 0 recipes show the search panel
        // and 5 show the results.
        if (showProgressBar) {
            showLoadingPanel();
        } else if (recipes.isEmpty()) {
            showSearchPanel();
        } else {
            showResultsPanel();
        }
    }

    public void showSearchPanel() {
        // With no view yet, emptyLayout is null and only the flag changes; the next reloadData
        // applies it.
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.VISIBLE);
            searchViewTop.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
        }

        showProgressBar = false;
    }

    public void showLoadingPanel() {
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.GONE);
            searchViewTop.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }

        showProgressBar = true;
    }

    public void showResultsPanel() {
        // The top search view is visible only with results, so a new query can be typed over the
        // list; the other two panels hide it.
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.GONE);
            searchViewTop.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }

        showProgressBar = false;
    }
}
