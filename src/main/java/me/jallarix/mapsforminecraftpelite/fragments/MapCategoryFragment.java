/*
 * Shows a paged grid of maps for one search type, taken from the fragment's "search_type"
 * argument. Creating the view requests page 1 through MapApi.getMapList. A result fills the maps
 * list and builds the adapter, while an empty result or an error switches to the error layout with
 * a retry button. Scrolling near the end requests further pages through getMapListPage.
 * loadingMore blocks a new page request while one is pending, and currentPage tracks the last page
 * asked for. Each request's subscription is passed to addSubscription.
 */
package me.jallarix.mapsforminecraftpelite.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a.k;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import me.jallarix.mapsforminecraftpelite.Map;
import me.jallarix.mapsforminecraftpelite.MapActivity;
import me.jallarix.mapsforminecraftpelite.MapAdapter;
import me.jallarix.mapsforminecraftpelite.R;
import me.jallarix.mapsforminecraftpelite.api.MapApi;
import me.jallarix.mapsforminecraftpelite.exceptions.NoMapsFoundException;
import me.jallarix.lifecycle.DisposableFragment;
import me.jallarix.util.NetworkUtils;

public class MapCategoryFragment extends DisposableFragment {

    private RecyclerView recyclerView;
    private View progressBar;
    private View errorLayout;

    private MapAdapter adapter;
    private ArrayList<Map> maps;

    private String searchType;

    /**
     * The last page requested. loadMaps resets it to 1.
     */
    private int currentPage;
    private boolean loadingMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must contain "search_type". A missing bundle fails here, and a null value
        // fails when onStart calls toString on it.
        searchType = getArguments().getString("search_type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_category_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.map_category_fragment_recycler_view_maps);

        progressBar = view.findViewById(R.id.map_category_fragment_progress_bar);
        errorLayout = view.findViewById(R.id.map_category_fragment_linear_layout_error);

        // Runs on each view creation, so a recreated view starts again from page 1 with a fresh
        // list.
        loadMaps();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        com.b.a.a.a_2.c().a(new k()
                .b(getClass().getName())
                .c(searchType.toString())
        );
    }

    private void loadMaps() {
        currentPage = 1;
        addSubscription(MapApi.getMapList(searchType)
                .subscribe(new Action1<List<Map>>() {
                    @Override
                    public void call(List<Map> list) {
                        // An empty first page becomes a NoMapsFoundException, so showError shows
                        // the no-maps message instead of a generic one.
                        if (list.size() == 0) {
                            showError(new NoMapsFoundException("no maps were found"));
                        } else {
                            // A new list replaces any earlier one, so a retry does not add to old
                            // results.
                            MapCategoryFragment.this.maps = new ArrayList<>();
                            MapCategoryFragment.this.maps.addAll(list);

                            showMaps();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showError(throwable);
                    }
                }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // recyclerView is still null if no view was ever created. Detaching the adapter drops the
        // view's reference to it.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    private void showMaps() {
        setupAdapter();
        recyclerView.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showError(Throwable throwable) {
        TextView errorDescription = (TextView) errorLayout.findViewById(R.id.map_category_fragment_text_view_error_description);

        // An empty result gets the no-maps text. Any other error gets the unexpected-error text
        // when NetworkUtils reports a connection, and the offline text when it does not.
        if (throwable instanceof NoMapsFoundException) {
            errorDescription.setText(R.string.map_category_fragment_no_maps);
        } else if (NetworkUtils.isConnected(getActivity())) {
            errorDescription.setText(R.string.error_unexpected_description);
        } else {
            errorDescription.setText(R.string.error_offline_description);
        }

        Button retryButton = (Button) errorLayout.findViewById(R.id.map_category_fragment_button_error_retry);
        // setOnClickListener replaces any earlier listener, so repeated errors leave one retry
        // action, which restarts from page 1.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMaps();
            }
        });

        showErrorLayout();
    }

    private void showErrorLayout() {
        errorLayout.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    private void setupAdapter() {
        // Two columns when the is_tablet resource is true and one otherwise. The same count goes
        // to both the adapter and the layout manager.
        final int spanCount = this.getResources().getBoolean(R.bool.is_tablet) ? 2 : 1;
        adapter = new MapAdapter(getActivity(), maps, new MapAdapter.OnMapClickListener() {
            @Override
            public void onMapClick(Map map) {
                Intent mapIntent = new Intent(getActivity(), MapActivity.class);
                // The tapped map is passed to MapActivity as the "map" extra.
                mapIntent.putExtra("map", map);

                startActivity(mapIntent);
            }
        }, spanCount);

        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // fetch the next page once the list is scrolled close to its end
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads more once the last visible position reaches maps.size() - 2. With 20 maps
                // loaded, that happens at position 18.
                if (layoutManager.getChildCount() > 0) {
                    // Reached only when items are laid out, because with no children
                    // findLastVisibleItemPosition returns NO_POSITION.
                    int lastVisibleMap = layoutManager.findLastVisibleItemPosition();
                    if (!loadingMore && lastVisibleMap >= maps.size() - 2) {
                        loadMoreMaps();
                    }
                }
            }
        });
    }

    private void loadMoreMaps() {
        // appendMaps and a failed request clear this flag. The end of the list leaves it true, so
        // no further pages are requested.
        loadingMore = true;
        // The pre-increment makes page 2 the first extra request. A failed request steps back, so
        // the same page is asked for again.
        addSubscription(MapApi.getMapListPage(searchType, ++currentPage)
                .subscribe(new Action1<List<Map>>() {
                    @Override
                    public void call(List<Map> list) {
                        if (list.size() > 0) {
                            appendMaps(list);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A NoMapsFoundException counts as the end of the list: the page and the
                        // flag stay as they are and no toast is shown. Any other error rolls back
                        // and shows load_more_failed, so the next scroll retries the same page.
                        if (!(throwable instanceof NoMapsFoundException)) {
                            currentPage--;
                            loadingMore = false;
                            throwable.printStackTrace();
                            Toast.makeText(getActivity(), R.string.load_more_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }));
    }

    /**
     * The parameter shadows the field, hence this.maps. The whole grown list is handed to the
     * adapter, and clearing the flag lets a scroll near the new end request page currentPage + 1.
     */
    private void appendMaps(List<Map> maps) {
        loadingMore = false;
        this.maps.addAll(maps);
        adapter.updateMaps(this.maps);
    }

}
