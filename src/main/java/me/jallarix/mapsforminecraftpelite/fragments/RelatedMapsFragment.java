/*
 * Loads two horizontal lists for one map, maps similar to it and more maps by its author, and
 * shows each section only when its list is non-empty. The map arrives either as a parcelable or as
 * a plain id, depending on which newInstance overload built the fragment, and onCreate keeps
 * whichever was given. loadRelated chains the two MapApi calls with flatMap, so the author request
 * starts only after the similar list has arrived and been shown. The single resulting subscription
 * is handed to addSubscription.
 */
package me.jallarix.mapsforminecraftpelite.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.Subscription;

import me.jallarix.lifecycle.DisposableFragment;
import me.jallarix.mapsforminecraftpelite.Map;
import me.jallarix.mapsforminecraftpelite.MapActivity;
import me.jallarix.mapsforminecraftpelite.MapAdapter;
import me.jallarix.mapsforminecraftpelite.R;
import me.jallarix.mapsforminecraftpelite.api.MapApi;

public class RelatedMapsFragment extends DisposableFragment {
    public static String TAG = RelatedMapsFragment.class.getName();
    public static String MAP_KEY = "map";

    private Activity activity;

    /**
     * Exactly one of mapId and map is set in onCreate; the API calls use map.getId() when map is
     * present and mapId otherwise.
     */
    private String mapId;
    private Map map;

    private View rootView;
    private View similarLayout;
    private View moreByLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        Bundle args = getArguments();
        // The presence of the "map" key chooses the source; otherwise the "map_id" string written
        // by the id overload is read.
        if (args.containsKey(MAP_KEY)) {
            map = args.getParcelable(MAP_KEY);
        } else {
            mapId = args.getString("map_id");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.related_fragment, container, false);

        similarLayout = rootView.findViewById(R.id.related_fragment_linear_layout_similar);
        moreByLayout = rootView.findViewById(R.id.related_fragment_linear_layout_more_by);

        loadRelated();

        return rootView;
    }

    private void loadRelated() {
        // If the similar-maps request fails, flatMap never runs, so the author request is never
        // made and neither section appears; the error handler below shows nothing.
        Subscription getRelatedSubscription = MapApi.getSimilarMaps(map == null ? mapId : map.getId())
                .flatMap(new Func1<List<Map>, Observable<List<Map>>>() {
                    @Override
                    public Observable<List<Map>> call(List<Map> maps) {
                        // The similar list is shown here, inside flatMap, because the final
                        // subscriber only receives the author list.
                        showSimilar(maps);
                        return MapApi.getMoreByAuthor(map == null ? mapId : map.getId());
                    }
                })
                .subscribe(new Action1<List<Map>>() {
                    @Override
                    public void call(List<Map> maps) {
                        showMoreBy(maps);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });

        addSubscription(getRelatedSubscription);
    }

    private void showSimilar(List<Map> maps) {
        // An empty list leaves the section as the layout inflated it; setVisibility is only ever
        // called with VISIBLE.
        if (maps.size() > 0) {
            populateList(maps, R.id.related_fragment_list_similar_maps);
            similarLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showMoreBy(List<Map> maps) {
        if (maps.size() > 0) {
            populateList(maps, R.id.related_fragment_list_more_by_maps);
            moreByLayout.setVisibility(View.VISIBLE);
        }
    }

    private void populateList(List<Map> maps, int viewId) {
        // Found through rootView, so this needs onCreateView to have run; both sections share this
        // setup and differ only in the RecyclerView id.
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(viewId);
        recyclerView.setLayoutManager(
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false)
        );
        recyclerView.setAdapter(new MapAdapter(getActivity(), maps, new MapAdapter.OnMapClickListener() {
            @Override
            public void onMapClick(Map map) {
                Intent relatedMapIntent = new Intent(getActivity(), MapActivity.class);
                relatedMapIntent.putExtra(MAP_KEY, map);
                startActivity(relatedMapIntent);
            }
        }, 1.5f, true, 0));
    }

    /**
     * Stores the full map under MAP_KEY, so onCreate takes it and leaves mapId null.
     */
    public static RelatedMapsFragment newInstance(Map map) {
        RelatedMapsFragment relatedFragment = new RelatedMapsFragment();

        Bundle args = new Bundle();
        args.putParcelable(MAP_KEY, map);
        relatedFragment.setArguments(args);

        return relatedFragment;
    }

    /**
     * Stores only the id under "map_id"; map stays null, so loadRelated falls back to mapId for
     * both requests.
     */
    public static RelatedMapsFragment newInstance(String mapId) {
        RelatedMapsFragment relatedFragment = new RelatedMapsFragment();

        Bundle args = new Bundle();
        args.putString("map_id", mapId);
        relatedFragment.setArguments(args);

        return relatedFragment;
    }
}
