/*
 * Runs a map's download and import as one Rx chain and moves on when the chain completes.
 * onCreateView hides the activity's related section and starts the chain. The download result is
 * zipped with a timer; a false result becomes a RuntimeFailureException, and a true one switches
 * to the import, whose integer codes arrive on the main thread. Code 0 replaces this fragment with
 * MapInstalledFragment. Code 2 and any error end in showError, which picks a message by exception
 * type and offers a retry that restarts the whole chain.
 */
package me.jallarix.mapsforminecraftpelite.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.b.a.a.k;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.Subscription;

import me.jallarix.lifecycle.DisposableFragment;
import me.jallarix.mapsforminecraftpelite.Map;
import me.jallarix.mapsforminecraftpelite.R;
import me.jallarix.mapsforminecraftpelite.api.MapApi;
import me.jallarix.mapsforminecraftpelite.api.TimerSource;
import me.jallarix.mapsforminecraftpelite.exceptions.RuntimeFailureException;
import me.jallarix.mapsforminecraftpelite.exceptions.UnexpectedStateException;
import me.jallarix.util.NetworkUtils;

public class MapInstallFragment extends DisposableFragment {

    public static String TAG = MapInstallFragment.class.getName();
    public static String ARG_MAP = "map";

    private Activity activity;

    private View progressLayout;
    private View errorLayout;

    private Map map;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        Bundle args = getArguments();
        // Requires the arguments set by newInstance; every later step reads map.
        map = args.getParcelable(ARG_MAP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation, so the related section stays hidden while the install screen
        // shows.
        hideRelatedSection();

        View view = inflater.inflate(R.layout.map_install_fragment, container, false);

        progressLayout = view.findViewById(R.id.progress_fragment_linear_layout_progress);
        errorLayout = view.findViewById(R.id.progress_fragment_linear_layout_error);

        // Starts on each view creation, so returning to this fragment through the back stack runs
        // the download again.
        startDownload();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        com.b.a.a.a_2.c().a(new k().b(getClass().getName()).a(map.getId()));
    }

    private void hideRelatedSection() {
        View relatedLayout = activity.findViewById(R.id.related_fragment_linear_layout_related);
        relatedLayout.setVisibility(View.GONE);
    }

    private void startDownload() {
        Subscription subscription = MapApi
            .downloadMap(map) // Download the map
            .zipWith(TimerSource.timer(2), new Func2<Boolean, Long, Boolean>() {
                @Override
                public Boolean call(Boolean aBoolean, Long timerIteration) {
                    return aBoolean;
                }
            })
            .flatMap(new Func1<Boolean, Observable<Integer>>() {
                @Override
                public Observable<Integer> call(Boolean downloadSuccessful) {
                    // Throwing inside flatMap sends the failure to the error action as a
                    // RuntimeFailureException.
                    if (!downloadSuccessful)
                        throw new RuntimeFailureException("download failed");

                    // Import the map
                    return MapApi.importMap(map.getName());
                }
            })
            .subscribeOn(rx.schedulers.Schedulers.io())
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
                @Override
                public void call(Integer integer) {
                    // RxJava routes an exception thrown from this action to the error action
                    // below, so code 2 ends in showError. Any other code is ignored.
                    if (integer == 0) // complete
                        openNextFragment();
                    else if (integer == 2) // failed
                        throw new UnexpectedStateException("extraction failed");
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    showError(throwable);
                }
            });
        addSubscription(subscription);
    }

    private void openNextFragment() {
        // The result can arrive after the fragment is detached; isAdded guards both the
        // getActivity call and the transaction.
        if (isAdded()) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = MapInstalledFragment.newInstance(map);

            transaction.setCustomAnimations(
                R.anim.enter,
                R.anim.exit,
                R.anim.pop_enter,
                R.anim.pop_exit
            );
            transaction.replace(
                R.id.map_activity_frame_layout_map_fragment,
                fragment
            );
            // Backing out returns to this fragment.
            transaction.addToBackStack(getClass().getName());
            transaction.commitAllowingStateLoss();
        }
    }

    private void showError(Throwable e) {
        TextView textViewErrorDescription = (TextView) errorLayout.findViewById(R.id.map_install_fragment_text_view_error_description);

        // UnexpectedStateException gets the extraction message with {name} replaced by the map
        // name. Every other throwable, including RuntimeFailureException, gets the
        // connectivity-based message.
        if (e instanceof RuntimeFailureException) {
            textViewErrorDescription.setText(NetworkUtils.isConnected(getActivity()) ? R.string.error_unexpected_description : R.string.error_offline_description);
        } else if (e instanceof UnexpectedStateException) {
            textViewErrorDescription.setText(getString(R.string.progress_fragment_error_extraction).replace("{name}", map.getName()));
        } else {
            textViewErrorDescription.setText(NetworkUtils.isConnected(getActivity()) ? R.string.error_unexpected_description : R.string.error_offline_description);
        }

        Button retryButton = (Button) errorLayout.findViewById(R.id.map_install_fragment_button_error_retry);
        // Retry shows the progress layout again and rebuilds the whole chain, including the
        // download.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressLayout();
                startDownload();
            }
        });

        showErrorLayout();
    }

    private void showErrorLayout() {
        errorLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }

    private void showProgressLayout() {
        progressLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Stores the map as a parcelable under ARG_MAP, which onCreate reads back.
     */
    public static MapInstallFragment newInstance(Map map) {
        MapInstallFragment fragment = new MapInstallFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_MAP, map);
        fragment.setArguments(args);
        return fragment;
    }

}
