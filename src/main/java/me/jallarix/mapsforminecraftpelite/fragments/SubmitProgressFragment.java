/*
 * Uploads a validated submission and sends the user to the matching result screen. newInstance
 * flattens the form into string arguments. onCreate rebuilds the two files from their paths and
 * calls submitMap, which subscribes to MapApi.submitMap. If the JSON response has "error" set to
 * true, SubmitFailFragment opens with the server's description. Otherwise the returned device
 * identifier is saved and SubmitSuccessFragment opens with the new map's id. A failed request
 * opens SubmitFailFragment with no message. Every outcome replaces this fragment in the same
 * container through the activity captured in onCreateView.
 */
package me.jallarix.mapsforminecraftpelite.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import me.jallarix.lifecycle.DisposableFragment;
import me.jallarix.mapsforminecraftpelite.R;
import me.jallarix.mapsforminecraftpelite.api.MapApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the upload once, when it is created, and is kept across recreations of its activity. It
 * then replaces itself with SubmitSuccessFragment or SubmitFailFragment.
 */
public class SubmitProgressFragment extends DisposableFragment {

    public static final String TAG = SubmitProgressFragment.class.getName();

    private FragmentActivity activity;

    /**
     * screenshot and mapFile must be non-null because getAbsolutePath is called on them.
     * creatorLink and youtubeLink may be null. Files travel as absolute paths and are rebuilt in
     * onCreate.
     */
    public static SubmitProgressFragment newInstance(String mapName, String mapDescription, String mapCategory, String creatorLink, String youtubeLink, String udid, File screenshot, File mapFile) {

        SubmitProgressFragment fragment = new SubmitProgressFragment();

        Bundle bundle = new Bundle();

        bundle.putString("name", mapName);
        bundle.putString("description", mapDescription);
        bundle.putString("category", mapCategory);
        bundle.putString("creator", creatorLink);
        bundle.putString("youtube", youtubeLink);
        // Each key here must match the one read back in onCreate; this one holds the device
        // identifier.
        bundle.putString("udi", udid);
        bundle.putString("screenshot file", screenshot.getAbsolutePath());
        bundle.putString("map file", mapFile.getAbsolutePath());

        fragment.setArguments(bundle);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Because the instance is retained, onCreate does not run again when the activity is
        // recreated, so the request below is sent only once.
        setRetainInstance(true);

        // call the MapApi endpoint
        Bundle bundle = getArguments();

        final String name = bundle.getString("name");
        final String description = bundle.getString("description");
        final String category = bundle.getString("category");
        final String creator = bundle.getString("creator");
        final String youtube = bundle.getString("youtube");
        final String udi = bundle.getString("udi");
        // Paths become File objects again here, mirroring how newInstance stored them.
        final File screenshot = new File(bundle.getString("screenshot file"));
        final File mapFile = new File(bundle.getString("map file"));

        submitMap(name, description, category, creator, youtube, udi, screenshot, mapFile);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.submit_progress_fragment, container, false);

        // the answer goes to the activity that shows this fragment now
        activity = getActivity();

        return view;

    }

    private void submitMap(final String name, final String description, String category, String creator, String youtube, String udid, File screenshot, File mapFile) {

        // MapApi.submitMap takes the map file before the screenshot and the device id last, which
        // differs from this method's own parameter order. The subscription is registered through
        // addSubscription.
        addSubscription(MapApi.submitMap(name, description, category, creator, youtube, mapFile, screenshot, udid).subscribe(new rx.functions.Action1<JSONObject>() {

            @Override
            public void call(final JSONObject json) {

                // decode the json response

                boolean containsError;

                try {

                    // A missing "error" key or a false value counts as success. A value that isn't
                    // a boolean makes getBoolean throw, and that exception is rethrown unchecked.
                    // For example, {"error":true,"description":"Name taken"} opens the fail screen
                    // showing Name taken.
                    containsError = json.has("error") && (json.getBoolean("error"));

                } catch (JSONException e) {

                    throw new RuntimeException(e);

                }

                if (containsError) {

                    String errorMessage;

                    try {

                        // When "error" is true, a description must be present, or this throws.
                        errorMessage = json.getString("description");

                    } catch (JSONException e) {

                        throw new RuntimeException(e);

                    }

                    FragmentManager fm = activity.getSupportFragmentManager();

                    SubmitFailFragment fragment = SubmitFailFragment.newInstanceWithError(errorMessage);

                    FragmentTransaction fragmentTransaction = fm.beginTransaction();

                    fragmentTransaction.replace(R.id.submit_activity_frame_layout_submit_fragment, fragment, SubmitFailFragment.TAG);

                    fragmentTransaction.commitAllowingStateLoss();

                } else {

                    // submit worked...

                    // store unique device identifier (udid)

                    try {

                        String udid = json.getString("udi");

                        // Saved under uniqueDeviceId, the key SubmitDetailsFragment reads with a
                        // default of "0". commit writes synchronously before the screen changes.
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("uniqueDeviceId", udid).commit();

                    } catch (JSONException ex) {

                        // a missing device identifier is ignored

                    }

                    String mapId;

                    try {

                        // A successful response must carry "mapId"; the success screen needs it
                        // for both of its buttons.
                        mapId = json.getString("mapId");

                    } catch (JSONException e) {

                        throw new RuntimeException(e);

                    }

                    FragmentManager fm = activity.getSupportFragmentManager();

                    // name is the map name from the arguments; the success screen uses it in its
                    // share text.
                    SubmitSuccessFragment fragment = SubmitSuccessFragment.newInstance(mapId, name);

                    FragmentTransaction fragmentTransaction = fm.beginTransaction();

                    fragmentTransaction.replace(R.id.submit_activity_frame_layout_submit_fragment, fragment, SubmitSuccessFragment.TAG);

                    fragmentTransaction.commitAllowingStateLoss();

                }

            }

        }, new rx.functions.Action1<Throwable>() {

            @Override
            public void call(Throwable throwable) {

                // Any error emitted by the request stream ends here, and the fail screen opens
                // without a description.
                FragmentManager fm = activity.getSupportFragmentManager();

                SubmitFailFragment fragment = SubmitFailFragment.newInstance();

                FragmentTransaction fragmentTransaction = fm.beginTransaction();

                fragmentTransaction.replace(R.id.submit_activity_frame_layout_submit_fragment, fragment, SubmitFailFragment.TAG);

                fragmentTransaction.commitAllowingStateLoss();

            }

        }));

    }

}
