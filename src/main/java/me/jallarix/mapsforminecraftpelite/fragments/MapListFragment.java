/*
 * Shows a grid of maps chosen by an integer list type taken from the arguments. Type 0 loads the
 * maps tied to a stored device id through MapApi.getMyMaps, and type 1 passes every default
 * SharedPreferences entry to MapApi.getLikedMaps. loadMaps, showMaps and showError each switch
 * among three views (progress bar, recycler view, error layout), leaving exactly one visible. The
 * error layout's retry button reruns loadMaps, and tapping a map opens MapActivity with that map
 * as an extra.
 */
package me.jallarix.mapsforminecraftpelite.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import rx.functions.Action1;

import me.jallarix.lifecycle.DisposableFragment;
import me.jallarix.mapsforminecraftpelite.Map;
import me.jallarix.mapsforminecraftpelite.MapActivity;
import me.jallarix.mapsforminecraftpelite.MapAdapter;
import me.jallarix.mapsforminecraftpelite.R;
import me.jallarix.mapsforminecraftpelite.api.MapApi;
import me.jallarix.mapsforminecraftpelite.exceptions.NoMapsFoundException;
import me.jallarix.util.NetworkUtils;

public class MapListFragment extends DisposableFragment {
    private FragmentActivity activity;

    /**
     * Expected to be 0 or 1; any other value makes loadMaps throw.
     */
    private int listType;

    /**
     * Holds the last list passed to showMaps and is replaced on each successful load.
     */
    private List<Map> maps;

    private RecyclerView recyclerView;
    private View progressBar;
    private View errorView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        // If the Bundle lacks this key, getInt returns 0, which selects the device-id list.
        listType = getArguments()
                .getInt("list type");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.map_list_fragment, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.map_list_fragment_recycler_view);
        progressBar = rootView.findViewById(R.id.map_list_fragment_progress_bar);
        errorView = rootView.findViewById(R.id.map_list_fragment_linear_layout_error);

        loadMaps();

        return rootView;
    }

    private void loadMaps() {
        // Resets to the loading state first, so a retry from the error layout hides the error
        // before the new request starts.
        progressBar.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        switch (listType) {
            case 0:
                // A missing uniqueDeviceId preference defaults to "0", which is read as not
                // registered and sent straight to showError as a NoMapsFoundException, so the user
                // sees the no-maps text rather than a network message.
                String uniqueDeviceId = PreferenceManager.getDefaultSharedPreferences(activity)
                        .getString("uniqueDeviceId", "0");

                if (uniqueDeviceId.equalsIgnoreCase("0")) {
                    showError(new NoMapsFoundException("not registered"));
                } else {
                    addSubscription(MapApi.getMyMaps(uniqueDeviceId)
                            .subscribe(new Action1<List<Map>>() {
                                @Override
                                public void call(List<Map> maps) {
                                    showMaps(maps);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    showError(throwable);
                                }
                            }));
                }
                break;
            case 1:
                // Passes the full key/value map from the default SharedPreferences, not a filtered
                // subset.
                addSubscription(MapApi.getLikedMaps(
                        PreferenceManager.getDefaultSharedPreferences(activity).getAll()
                ).subscribe(new Action1<List<Map>>() {
                    @Override
                    public void call(List<Map> maps) {
                        showMaps(maps);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showError(throwable);
                    }
                }));
                break;
            default:
                // An unknown list type throws from onCreateView, or from a retry tap, instead of
                // leaving the progress bar spinning.
                throw new RuntimeException("list type " + listType + " is not recognised");

        }
    }

    private void showMaps(List<Map> maps) {
        this.maps = maps;

        final int spanCount;
        // The is_tablet boolean resource picks two columns, otherwise one; the same count is given
        // to MapAdapter along with the layout manager.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            spanCount = 2;
        } else {
            spanCount = 1;
        }

        GridLayoutManager layoutManager = new GridLayoutManager(activity, spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new MapAdapter(activity, this.maps, new MapAdapter.OnMapClickListener() {
            @Override
            public void onMapClick(Map map) {
                // Each tap opens a new MapActivity with the clicked map under the "map" extra.
                Intent mapIntent = new Intent(getActivity(), MapActivity.class);
                mapIntent.putExtra("map", map);
                startActivity(mapIntent);
            }
        }, spanCount));

        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void showError(Throwable throwable) {
        TextView errorMsgTV = (TextView) errorView.findViewById(R.id.map_list_fragment_text_view_error_description);
        // NoMapsFoundException, including the local not-registered case, gets the no-maps text.
        // Any other error is worded by connectivity: the unexpected-error text when connected, the
        // offline text when not.
        if (throwable instanceof NoMapsFoundException) {
            errorMsgTV.setText(R.string.map_category_fragment_no_maps);
        } else {
            errorMsgTV.setText(NetworkUtils.isConnected(activity) ? R.string.error_unexpected_description : R.string.error_offline_description);
        }
        //set retry button listener
        errorView.findViewById(R.id.map_list_fragment_button_error_retry)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadMaps();
                    }
                });

        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the "list type" key that onCreate reads; 0 selects the device-id list and 1 the liked
     * list.
     */
    public static MapListFragment newInstance(int listType) {
        MapListFragment mapListFragment = new MapListFragment();

        Bundle args = new Bundle();
        args.putInt("list type", listType);
        mapListFragment.setArguments(args);

        return mapListFragment;
    }
}
