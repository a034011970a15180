/*
 * Shows the follow-up screen for one installed map, which arrives as a parcelable argument written
 * by newInstance and read back in onCreate. onCreateView first makes a related-maps layout in the
 * host activity visible, then inflates its own layout and wires three clickable prompts. The share
 * prompt sends a plain-text ACTION_SEND intent. The like prompt calls MapApi.likeMap and, when
 * that succeeds, shows a snackbar whose undo action calls MapApi.clearMapLike. The play prompt
 * launches a fixed package. Both API subscriptions are handed to addSubscription on the
 * DisposableFragment base, and the host activity's layout must contain the related-maps view
 * before this fragment's view is created.
 */
package me.jallarix.mapsforminecraftpelite.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a.a_2;
import com.b.a.a.ab;
import com.b.a.a.k;

import rx.functions.Action1;
import rx.Subscription;

import me.jallarix.lifecycle.DisposableFragment;
import me.jallarix.mapsforminecraftpelite.Map;
import me.jallarix.mapsforminecraftpelite.R;
import me.jallarix.mapsforminecraftpelite.api.MapApi;
import me.jallarix.mapsforminecraftpelite.exceptions.MapsException;
import me.jallarix.util.NetworkUtils;

public class MapInstalledFragment extends DisposableFragment {
    public static String TAG = MapInstalledFragment.class.getName();
    /**
     * Bundle key shared by newInstance and onCreate; if they ever differ, onCreate reads null and
     * every later map.getId() or map.getName() call fails.
     */
    public static String MAP_KEY = "map";

    /**
     * Host activity cached in onCreate; it is used for the related-layout lookup and as the
     * Context for the SharedPreferences passed to MapApi.
     */
    private Activity activity;

    private Map map;
    /**
     * Container inside the inflated root; bindPrompts finds all three prompt views through it, so
     * it must be assigned before bindPrompts runs.
     */
    private View successLayout;

    /**
     * Stores the map in the arguments Bundle, which the framework keeps when it recreates the
     * fragment, so onCreate can always restore it from there.
     */
    public static MapInstalledFragment newInstance(Map map) {
        MapInstalledFragment successFragment = new MapInstalledFragment();

        Bundle args = new Bundle();
        args.putParcelable(MAP_KEY, map);
        successFragment.setArguments(args);

        return successFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // getArguments() is assumed non-null here, which holds when the fragment is built through
        // newInstance.
        map = getArguments().getParcelable(MAP_KEY);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs before inflation and changes the activity's view hierarchy, not this fragment's; it
        // relies on the activity field that onCreate sets, since onCreate always runs first.
        showRelatedLayout();

        View rootView = inflater.inflate(R.layout.map_installed_fragment, container, false);

        successLayout = rootView.findViewById(R.id.success_fragment_linear_layout_success);

        // Must follow the successLayout assignment above, since every prompt lookup goes through
        // it.
        bindPrompts();

        return rootView;
    }

    /**
     * Runs each time the fragment starts, so the call below repeats on every return to the screen,
     * not just once; map.getId() relies on map having been set in onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();

        // track the view event
        a_2.c()
                .a(new k()
                        .b(getClass().getName())
                        .a(map.getId())
                );
    }

    // show the related maps layout
    private void showRelatedLayout() {
        // The activity layout must contain this id, otherwise findViewById returns null and
        // setVisibility throws; the view is only ever made VISIBLE here, never hidden.
        activity.findViewById(R.id.related_fragment_linear_layout_related).setVisibility(View.VISIBLE);
    }

    // make the success prompts clickable
    private void bindPrompts() {
        // share prompt task

        TextView sharePromptTV = (TextView) successLayout.findViewById(R.id.success_fragment_text_view_share_prompt);
        // String.replace swaps every occurrence of the literal {map} placeholder for the map name;
        // a resource without the placeholder is shown unchanged. The like and play prompts below
        // are filled the same way.
        sharePromptTV.setText(getString(R.string.success_fragment_share_prompt)
                .replace("{map}", map.getName())
        );

        // Each tap builds a fresh ACTION_SEND intent, so the subject and body read the map name
        // and web URL at click time.
        sharePromptTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // track the share event
                a_2.c()
                        .a(new ab()
                                .b(MapInstalledFragment.this.getClass().getName())
                                .a(map.getId())
                        );

                // create share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                // define intent type as plain text
                shareIntent.setType("text/plain");

                // add subject as extra to intent
                shareIntent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        "I installed a new Minecraft map called " + map.getName()
                );

                // add text as extra to intent
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "I just installed "
                                + map.getName()
                                + " for Minecraft. You can install it from "
                                + map.getWebUrl()
                                + " @examplemaps #mcpemaps"
                );

                // show share intent
                startActivity(shareIntent);
            }
        });

        // like prompt task

        TextView likePromptTV = (TextView) successLayout.findViewById(R.id.success_fragment_text_view_like_prompt);

        likePromptTV.setText(getString(R.string.success_fragment_like_prompt)
                .replace("{map}", map.getName())
        );

        // Each tap starts a new likeMap request with the default SharedPreferences, and its
        // subscription goes to addSubscription on the base class.
        likePromptTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // like map
                Subscription subscription = MapApi.likeMap(map.getId(), PreferenceManager.getDefaultSharedPreferences(activity))
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean success) {
                                // A true result offers the undo snackbar; false falls through to a
                                // connectivity check that picks which toast to show.
                                if (success) {
                                    showFavouriteSnackbar();
                                } else {
                                    // check if this failed because of a lack of network
                                    if (NetworkUtils.isConnected(getContext())) {
                                        Toast.makeText(getContext(), R.string.error_unexpected_description, Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        Toast.makeText(getContext(), R.string.error_offline_description, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // a MapsException still shows the favourite snackbar
                                if (throwable instanceof MapsException) {
                                    showFavouriteSnackbar();
                                } else {
                                    // check if this failed because of a lack of network
                                    if (NetworkUtils.isConnected(getContext())) {
                                        Toast.makeText(getContext(), R.string.error_unexpected_description, Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        Toast.makeText(getContext(), R.string.error_offline_description, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                addSubscription(subscription);
            }
        });

        // play prompt task

        TextView playMapPromptTV = (TextView) successLayout.findViewById(R.id.success_fragment_text_view_play_prompt);
        playMapPromptTV.setText(getString(R.string.success_fragment_play_prompt)
                .replace("{map}", map.getName())
        );
        // The package manager returns null when the package is not installed or has no launcher
        // activity; that case is turned into ActivityNotFoundException so it shares the toast in
        // the catch block with a failed startActivity.
        playMapPromptTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.mojang.minecraftpe");
                    if (launchIntent == null) {
                        throw new ActivityNotFoundException("");
                    } else {
                        // setFlags replaces any flags already on the launch intent with
                        // FLAG_ACTIVITY_CLEAR_TOP alone.
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.map_activity_no_minecraft, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Show a snackbar showing the map has been added to favourites
     */
    private void showFavouriteSnackbar() {
        // Anchored on the activity's android.R.id.content view, so the snackbar shows at the
        // activity level rather than inside this fragment's layout.
        Snackbar snackbar = Snackbar.make(
                getActivity().findViewById(android.R.id.content),
                R.string.map_fragment_added_to_favourites,
                Snackbar.LENGTH_LONG
        );
        // The undo action checks getActivity() again because the snackbar can be tapped after the
        // fragment has left its activity; in that case only a toast is shown and no request is
        // made.
        snackbar.setAction(R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    Toast.makeText(getContext(), R.string.error_unexpected_description, Toast.LENGTH_SHORT).show();
                } else {
                    // undo the last like
                    Subscription clearLikeSubscription = MapApi.clearMapLike(map.getId(), PreferenceManager.getDefaultSharedPreferences(activity))
                            .subscribe(new Action1<Boolean>() {
                                // The clear result is not inspected; only the error callback below
                                // produces a message.
                                @Override
                                public void call(Boolean success) {

                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    if (NetworkUtils.isConnected(getContext())) {
                                        Toast.makeText(getContext(), R.string.error_unexpected_description, Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        Toast.makeText(getContext(), R.string.error_offline_description, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    addSubscription(clearLikeSubscription);
                }
            }
        }).setActionTextColor(getResources().getColor(R.color.red));

        // R.id.snackbar_text is the design library's id for the snackbar message view; its text is
        // forced to white, while the action text takes the red color resource set above.
        TextView snackbarTV = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        snackbarTV.setTextColor(Color.WHITE);

        snackbar.show();
    }
}
