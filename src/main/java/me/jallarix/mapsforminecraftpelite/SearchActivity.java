/*
 * Runs one search for the intent's keywords and switches between three views: progress, a result
 * grid, and an error panel with retry. loadMaps shows the progress view and subscribes to
 * MapApi.searchMaps. The result goes to showMaps, which builds a fresh adapter, and a failure goes
 * to showError, whose retry button calls loadMaps again. The subscription is registered with
 * addSubscription from the base activity.
 */
package me.jallarix.mapsforminecraftpelite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import rx.functions.Action1;

import me.jallarix.lifecycle.DisposableActivity;
import me.jallarix.mapsforminecraftpelite.api.MapApi;
import me.jallarix.mapsforminecraftpelite.exceptions.NoMapsFoundException;
import me.jallarix.util.NetworkUtils;

/**
 * Shows the service's results for the "keywords" extra in the same grid as a category tab.
 */
public class SearchActivity extends DisposableActivity {

    /**
     * Exactly one of these three views is visible after each step: progress while loading, the
     * grid on success, the error panel on failure.
     */
    private RecyclerView recyclerView;
    private View progressBar;
    private View errorLayout;

    private String keywords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        NavigationDrawerHelper navigationHelper = new NavigationDrawerHelper(this);
        navigationHelper.setupToolbar();

        // Read once; every retry searches the same keywords.
        keywords = getIntent().getStringExtra("keywords");

        recyclerView = (RecyclerView) findViewById(R.id.search_activity_recycler_view);
        progressBar = findViewById(R.id.search_activity_progress_bar);
        errorLayout = findViewById(R.id.search_activity_linear_layout_error);

        loadMaps();
    }

    private void loadMaps() {
        // Each load, including a retry, starts from the progress state.
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        // Each call, including a retry, registers a new subscription with the base activity.
        addSubscription(MapApi.searchMaps(keywords)
                .subscribe(new Action1<List<Map>>() {
                    @Override
                    public void call(List<Map> maps) {
                        // searchMaps never emits an empty list: no maps arrive as
                        // NoMapsFoundException.
                        showMaps(maps);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Every failure ends here, including the no-results case, so the error
                        // panel also serves as the empty state.
                        showError(throwable);
                    }
                }));
    }

    private void showMaps(List<Map> maps) {
        // Two columns on tablets and one elsewhere, the same count for the adapter and the layout
        // manager.
        final int spanCount = getResources().getBoolean(R.bool.is_tablet) ? 2 : 1;
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        // A new adapter is made on every successful load, so a retry replaces the old list
        // completely.
        recyclerView.setAdapter(new MapAdapter(this, maps, new MapAdapter.OnMapClickListener() {
            @Override
            public void onMapClick(Map map) {
                Intent mapIntent = new Intent(SearchActivity.this, MapActivity.class);
                // The whole map is parcelled, so MapActivity takes its first branch and needs no
                // id lookup.
                mapIntent.putExtra("map", map);
                startActivity(mapIntent);
            }
        }, spanCount));

        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * A NoMapsFoundException shows the no-maps text; other errors the unexpected or offline text,
     * by the network state when the error arrives.
     */
    private void showError(Throwable throwable) {
        TextView errorDescription = (TextView) errorLayout.findViewById(R.id.search_activity_text_view_error_description);

        // The no-results check comes first, so an empty search shows the no-maps text even when
        // offline.
        if (throwable instanceof NoMapsFoundException) {
            errorDescription.setText(R.string.map_category_fragment_no_maps);
        } else if (NetworkUtils.isConnected(this)) {
            errorDescription.setText(R.string.error_unexpected_description);
        } else {
            errorDescription.setText(R.string.error_offline_description);
        }

        Button retryButton = (Button) errorLayout.findViewById(R.id.search_activity_button_error_retry);
        // The listener is replaced on each error, so a click always runs exactly one new load.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMaps();
            }
        });

        errorLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

}
