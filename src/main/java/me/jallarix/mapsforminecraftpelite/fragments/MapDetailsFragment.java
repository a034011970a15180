/*
 * Shows one map's details and its actions inside the host activity. The map arrives either as a
 * parcelable in the arguments or as a bare id. With only an id, loadMap fetches the map through
 * MapApi and bindMap fills the views once it arrives. A failed fetch swaps the content for an
 * error card whose retry button fetches again. bindMap uses the map's status and the ownsMap flag
 * to decide which of the install, like and cancel buttons appear; install checks storage
 * permission, may show an ad, then replaces this fragment with MapInstallFragment on the back
 * stack. Every Rx subscription made here is handed to addSubscription from the base class.
 */
package me.jallarix.mapsforminecraftpelite.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.b.a.a.k;

import rx.functions.Action1;
import rx.Subscription;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import me.jallarix.lifecycle.DisposableFragment;
import me.jallarix.mapsforminecraftpelite.Map;
import me.jallarix.mapsforminecraftpelite.R;
import me.jallarix.mapsforminecraftpelite.api.MapApi;
import me.jallarix.mapsforminecraftpelite.exceptions.MapsException;
import me.jallarix.mapsforminecraftpelite.permission.PermissionCallback;
import me.jallarix.mapsforminecraftpelite.permission.PermissionHelper;
import me.jallarix.util.NetworkUtils;

public class MapDetailsFragment extends DisposableFragment {

    public static final String TAG = MapDetailsFragment.class.getName();
    /**
     * Static, so it is shared by every instance for as long as the class stays loaded. Keys are
     * map ids, and a key is present once an ad was shown while viewing that map, so
     * showInterstitialAd skips that map on later visits. The capacity of 8 only sizes the initial
     * table and is not a limit.
     */
    private static final java.util.Map<String, Boolean> interstitialShown = new HashMap<>(8);
    /**
     * Set in onCreate, either from the parcelled map's id or from the map_id argument. It is used
     * to fetch the map and as the key in interstitialShown.
     */
    private String mapId;
    /**
     * When true and the map is still pending, bindMap shows a toast about the shared map.
     */
    private boolean sharedMap;
    /**
     * For an owner, bindMap adds a status suffix to the name and allows the cancel button on a
     * pending map.
     */
    private boolean ownsMap;
    private FragmentActivity activity;
    private View contentLayout;
    private View errorCard;
    private View progressBar;
    /**
     * Null until it is passed in the arguments or the fetch succeeds. bindMap and every button
     * handler read it, so they must only run after it is set.
     */
    private Map map;
    private ArrayList<ImageView> imageViews = new ArrayList<>();

    /**
     * Passes the full map, so no fetch is needed; onCreate takes mapId from it.
     */
    public static MapDetailsFragment newInstance(Map map, boolean isSharedMap, boolean ownsMap) {
        MapDetailsFragment mapDetailsFragment = new MapDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("map", map);
        bundle.putBoolean("shared_map", isSharedMap);
        bundle.putBoolean("owns_map", ownsMap);
        mapDetailsFragment.setArguments(bundle);
        return mapDetailsFragment;
    }

    /**
     * Passes only the id, so the map is fetched when the view is created.
     */
    public static MapDetailsFragment newInstance(String mapId, boolean isSharedMap, boolean ownsMap) {
        MapDetailsFragment mapDetailsFragment = new MapDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("map_id", mapId);
        bundle.putBoolean("shared_map", isSharedMap);
        bundle.putBoolean("owns_map", ownsMap);
        mapDetailsFragment.setArguments(bundle);
        return mapDetailsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        Bundle args = getArguments();
        // newInstance puts exactly one of the two keys. The map key is checked first, and a
        // missing arguments bundle would throw here.
        if (args.containsKey("map")) {
            map = args.getParcelable("map");
            mapId = map.getId();
        } else {
            mapId = args.getString("map_id");
        }
        sharedMap = args.getBoolean("shared_map", false);
        ownsMap = args.getBoolean("owns_map", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_details_fragment, container, false);

        contentLayout = view.findViewById(R.id.map_fragment_linear_layout_map);
        errorCard = view.findViewById(R.id.map_fragment_card_view_error);
        progressBar = view.findViewById(R.id.map_fragment_progress_bar);

        // Runs on each view creation, so a view recreated from the back stack binds the stored map
        // again, or fetches again if no fetch had succeeded yet.
        loadMap();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        com.b.a.a.a_2.c().a(new k().b(getClass().getName()).a(mapId));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the related section becomes visible again even after
        // showErrorState hid it.
        showRelatedSection();
    }

    private void loadMap() {
        // Without a map, the progress bar stays up until one of the callbacks runs. Success stores
        // the map and binds it; failure shows the error card.
        if (map == null) {
            progressBar.setVisibility(View.VISIBLE);

            addSubscription(MapApi.getMap(mapId).subscribe(
                new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        MapDetailsFragment.this.map = map;
                        bindMap();
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        showError(e);
                    }
                }
            ));
        } else {
            // A map from the arguments binds at once, and the related section is revealed here as
            // well.
            bindMap();
            showRelatedSection();
        }
    }

    private void showRelatedSection() {
        // Reveal related section
        View relatedLayout = activity.findViewById(R.id.related_fragment_linear_layout_related);
        relatedLayout.setVisibility(View.VISIBLE);
    }

    private void hideRelatedSection() {
        // Hide related section
        View relatedLayout = activity.findViewById(R.id.related_fragment_linear_layout_related);
        relatedLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        for (ImageView imageView : imageViews)
            com.bumptech.glide.Glide.clear(imageView);

        super.onDestroy();
    }

    private void bindMap() {
        Map.Status mapStatus = map.getStatus();

        // Toasts only when the map is pending and was opened as shared.
        if (mapStatus == Map.Status.PENDING && sharedMap)
            Toast.makeText(activity, R.string.map_fragment_shared_map, Toast.LENGTH_LONG).show();

        String mapName = map.getName();
        if (ownsMap) {
            // Only owners see a suffix. Any status other than ACCEPTED or REJECTED, such as
            // PENDING, gets " (Pending)".
            if (mapStatus == Map.Status.ACCEPTED)
                mapName = mapName + " (Accepted)";
            else if (mapStatus == Map.Status.REJECTED)
                mapName = mapName + " (Rejected)";
            else
                mapName = mapName + " (Pending)";
        }
        TextView textViewName = (TextView) contentLayout.findViewById(R.id.map_fragment_text_view_name);
        textViewName.setText(mapName);

        // The image at index 0 is used as the preview.
        String mapPreviewUrl = map.getImageUrl(0);
        ImageView imageViewPreview = (ImageView) contentLayout.findViewById(R.id.map_fragment_image_view_preview);

        // Preview spans the screen width minus margins, at a fixed aspect ratio
        int width = (int) (activity.getWindowManager().getDefaultDisplay().getWidth()
            - (10 * 2 * activity.getResources().getDisplayMetrics().density));
        // For example, a 1080 px display at density 3 gives 1080 - 60 = 1020 px wide and
        // (int)(1020 * 0.564) = 575 px high, since the cast truncates.
        int height = (int) (width * 0.564);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        imageViewPreview.setLayoutParams(layoutParams);

        // Glide ties this load to the fragment's lifecycle.
        com.bumptech.glide.Glide.with(this)
            .load(mapPreviewUrl)
            .into(imageViewPreview);

        String mapYouTubeVideoUrl = map.getYoutube();
        // Without a video URL, the video view keeps the visibility set in the layout and gets no
        // click listener.
        if (mapYouTubeVideoUrl != null) {
            ImageView imageViewVideo = (ImageView) contentLayout.findViewById(R.id.map_fragment_image_view_video);
            imageViewVideo.setVisibility(View.VISIBLE);
            imageViewVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without the warning the link opens at once.
                    if (!shouldWarnExternalLinks()) {
                        try {
                            // ActivityNotFoundException means no app can handle the URL, so the
                            // toast asks the user to install a browser.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mapYouTubeVideoUrl)));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, R.string.toast_install_browser, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }

                    // With the warning on, the link opens only from the positive button; the
                    // negative button just dismisses the dialog.
                    new android.support.v7.app.AlertDialog
                        .Builder(activity)
                        .setTitle(R.string.map_fragment_external_links_warning_header)
                        .setMessage(R.string.map_fragment_external_links_warning_message)
                        .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapYouTubeVideoUrl));
                                    startActivity(intent);
                                } catch(ActivityNotFoundException e){
                                    Toast.makeText(
                                        activity,
                                        R.string.toast_install_browser,
                                        Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
                }
            });
        }

        TextView textViewDescription = (TextView) contentLayout.findViewById(R.id.map_fragment_text_view_description);
        textViewDescription.setText(map.getDescription());

        TextView textViewLikes = (TextView) contentLayout.findViewById(R.id.map_fragment_text_view_likes);
        // Formats with the default locale's grouping; for example, 12345 becomes "12,345" in an
        // English locale.
        String likes = NumberFormat.getNumberInstance().format(map.getLikes());
        textViewLikes.setText(likes);

        TextView textViewDownloads = (TextView) contentLayout.findViewById(R.id.map_fragment_text_view_downloads);
        String downloads = NumberFormat.getNumberInstance().format(map.getDownloads());
        textViewDownloads.setText(downloads);

        // Installation button
        Button buttonInstall = (Button) contentLayout.findViewById(R.id.map_fragment_button_install);
        buttonInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Installing needs storage permission. After a request the permission is checked
                // again, and a missing grant shows the same toast as a denial.
                if (PermissionHelper.hasStoragePermission(activity))
                    openInstallFragment();
                else PermissionHelper.requestStoragePermission(activity, new PermissionCallback() {
                    @Override
                    public void onPermissionsGranted(String[] permissions) {
                        if (PermissionHelper.hasStoragePermission(activity))
                            openInstallFragment();
                        else showStoragePermissionToast();
                    }

                    @Override
                    public void onPermissionsDenied(String[] permissions) {
                        showStoragePermissionToast();
                    }
                });
            }
        });

        // Only show install button if map isn't rejected
        boolean showInstall = mapStatus != Map.Status.REJECTED;

        // Map cancel button
        Button buttonCancel = (Button) contentLayout.findViewById(R.id.map_fragment_button_cancel);
        // Cancel appears only for the owner of a pending map.
        boolean showCancel = ownsMap && mapStatus == Map.Status.PENDING;
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCancel();
            }
        });

        // Map like button
        Button buttonLike = (Button) contentLayout.findViewById(R.id.map_fragment_button_like);
        // Like is hidden wherever cancel shows or the map is rejected. So an owner's pending map
        // gets cancel but no like, a rejected map gets neither like nor install, and an accepted
        // map gets both install and like.
        boolean showLike = !showCancel && mapStatus != Map.Status.REJECTED;
        buttonLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Subscription likeMap = MapApi
                    .likeMap(map.getId(), PreferenceManager.getDefaultSharedPreferences(activity))
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean value) {
                            // A false result is reported by connectivity: the unexpected-error
                            // text when online, the offline text otherwise.
                            if (value) showFavouritesSnackbar();
                            else {
                                if (NetworkUtils.isConnected(activity))
                                    Toast.makeText(getContext(), R.string.error_unexpected_description, Toast.LENGTH_SHORT).show();
                                else Toast.makeText(getContext(), R.string.error_offline_description, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable e) {
                            // A MapsException is handled like a successful like and shows the
                            // favourites snackbar. Any other failure gets the connectivity-based
                            // toast.
                            if (e instanceof MapsException)
                                showFavouritesSnackbar();
                            else {
                                if (NetworkUtils.isConnected(activity))
                                    Toast.makeText(getContext(), R.string.error_unexpected_description, Toast.LENGTH_SHORT).show();
                                else Toast.makeText(getContext(), R.string.error_offline_description, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                );
                addSubscription(likeMap);
            }
        });

        // Visibility is set only after every view is bound, so the progress bar hides and the
        // content appears in one step.
        progressBar.setVisibility(View.GONE);
        buttonInstall.setVisibility(showInstall ? View.VISIBLE : View.GONE);
        buttonLike.setVisibility(showLike ? View.VISIBLE : View.GONE);
        buttonCancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    private void confirmCancel() {
        new android.support.v7.app.AlertDialog
            .Builder(activity)
            .setTitle(R.string.map_fragment_cancel_alert_title)
            .setMessage(R.string.map_fragment_cancel_alert_message)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancelMap is started on a new thread instead of running inside the dialog's
                    // click callback.
                    new Thread() {
                        @Override
                        public void run() {
                            cancelMap();
                        }
                    }.start();
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    private void cancelMap() {
        // Falls back to "-1" when no device id has been stored.
        String uniqueDeviceIdentifier = PreferenceManager
            .getDefaultSharedPreferences(activity)
            .getString("uniqueDeviceId", "-1");
        // true shows the success toast, false shows a long unexpected-error toast, and an error
        // shows the connectivity-based toast.
        Subscription cancelMap = MapApi
            .cancelSubmission(map.getId(), uniqueDeviceIdentifier)
            .subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean value) {
                    if (value) Toast.makeText(
                        activity,
                        R.string.map_fragment_cancel_okay,
                        Toast.LENGTH_SHORT
                    ).show();
                    else Toast.makeText(
                        activity,
                        R.string.error_unexpected_description,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Toast.makeText(
                        activity,
                        NetworkUtils.isConnected(activity) ? R.string.error_unexpected_description : R.string.error_offline_description,
                        Toast.LENGTH_SHORT
                    ).show();
                }
            });
        addSubscription(cancelMap);
    }

    private void showFavouritesSnackbar() {
        // Anchored on the activity's content view, not on this fragment's layout.
        Snackbar snackbar = Snackbar.make(
            activity.findViewById(android.R.id.content),
            R.string.map_fragment_added_to_favourites,
            Snackbar.LENGTH_LONG
        ).setAction(R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo removes the like again. Its result is ignored, so only a failure produces a
                // toast.
                Subscription clearLike = MapApi
                    .clearMapLike(map.getId(), PreferenceManager.getDefaultSharedPreferences(activity))
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            // result is ignored
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable e) {
                            if (NetworkUtils.isConnected(getContext()))
                                Toast.makeText(getContext(), R.string.error_unexpected_description, Toast.LENGTH_SHORT).show();
                            else Toast.makeText(getContext(), R.string.error_offline_description, Toast.LENGTH_SHORT).show();
                        }
                    });
                addSubscription(clearLike);
            }
        }).setActionTextColor(getResources().getColor(R.color.red));
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
        snackbar.show();
    }


    /**
     * The message depends only on connectivity at the moment of failure, not on the throwable.
     */
    private void showError(Throwable e) {
        TextView textViewErrorDescription = (TextView) errorCard.findViewById(R.id.map_details_fragment_text_view_error_description);
        textViewErrorDescription.setText(NetworkUtils.isConnected(activity) ? R.string.error_unexpected_description : R.string.error_offline_description);

        Button retryButton = (Button) errorCard.findViewById(R.id.map_details_fragment_button_error_retry);
        // Retry hides the card and calls loadMap. map is still null after a failed fetch, so this
        // fetches again.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideErrorState();
                loadMap();
            }
        });

        showErrorState();
    }

    /**
     * Reads the "localPreferences" file. With no stored value the warning is on, so only a stored
     * false skips the dialog.
     */
    private boolean shouldWarnExternalLinks() {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(
            "localPreferences",
            Context.MODE_PRIVATE
        );
        return sharedPreferences.getBoolean("should_warn_for_external_links", true);
    }

    /**
     * Hides the related section and the content together, so only the card remains; hideErrorState
     * undoes all three.
     */
    private void showErrorState() {
        hideRelatedSection();
        contentLayout.setVisibility(View.GONE);
        errorCard.setVisibility(View.VISIBLE);
    }

    private void hideErrorState() {
        errorCard.setVisibility(View.GONE);
        showRelatedSection();
        contentLayout.setVisibility(View.VISIBLE);
    }

    private void showStoragePermissionToast() {
        Toast.makeText(
            activity,
            R.string.map_fragment_external_storage_permission_required,
            Toast.LENGTH_LONG
        ).show();
    }

    /**
     * The ad check runs first. Then this fragment is replaced by the install fragment in the
     * activity container, and the back stack entry lets back return here. commitAllowingStateLoss
     * lets the commit go through even after the state was saved, but then the transaction is not
     * kept with that saved state.
     */
    private void openInstallFragment() {
        showInterstitialAd();

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = MapInstallFragment.newInstance(map);

        transaction.setCustomAnimations(
            R.anim.enter,
            R.anim.exit,
            R.anim.pop_enter,
            R.anim.pop_exit
        );
        transaction.replace(
            R.id.map_activity_frame_layout_map_fragment,
            fragment, MapInstallFragment.TAG
        );
        transaction.addToBackStack(getClass().getName());
        transaction.commitAllowingStateLoss();
    }

    private void showInterstitialAd() {
        // An ad is shown only for a map id with no entry yet. The entry is written only when an ad
        // was loaded and shown, so a later visit tries again if none was ready.
        boolean interstitialAlreadyShown = interstitialShown.get(mapId) != null;
        if (!interstitialAlreadyShown) {
            // Show an ad if one is loaded, then cache another one.
            if (Appodeal.isLoaded(131)) {
                interstitialShown.put(mapId, true);
                Appodeal.show(activity, 131);
                com.b.a.a.a_2.c().a(new k()
                        .b(getClass().getName())
                        .c("interstitial-or-video-shown")
                );
            }
            // Caching is requested whenever this map has no entry, whether or not an ad was just
            // shown.
            Appodeal.cache(activity, 131);
        }
    }

}
