/*
 * Shows the success screen after an upload and offers two actions on the new map.
 * SubmitProgressFragment passes the map's id and name as arguments. onCreateView reads them and
 * then calls setupButtons to wire the buttons. One button opens MapActivity with the id in the
 * "map_id" extra; the other sends a plain-text share whose subject and body name the map and link
 * to it by id.
 */
package me.jallarix.mapsforminecraftpelite.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.b.a.a.ab;

import me.jallarix.lifecycle.DisposableFragment;
import me.jallarix.mapsforminecraftpelite.MapActivity;
import me.jallarix.mapsforminecraftpelite.R;

public class SubmitSuccessFragment extends DisposableFragment {

    public static final String TAG = SubmitSuccessFragment.class.getName();

    private Activity activity;

    private View rootView;

    private String mapId;
    private String mapName;

    public static SubmitSuccessFragment newInstance(String mapId, String mapName) {

        SubmitSuccessFragment fragment = new SubmitSuccessFragment();

        Bundle bundle = new Bundle();

        bundle.putString("map_id", mapId);
        // Each key here must match the one read back in onCreateView.
        bundle.putString("map name", mapName);

        fragment.setArguments(bundle);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        activity = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.submit_success_fragment, container, false);

        Bundle bundle = getArguments();

        // Arguments are always set by newInstance. The id is used by both buttons, the name only
        // in the share text.
        mapId = bundle.getString("map_id");
        mapName = bundle.getString("map name");

        setupButtons();

        return rootView;

    }

    private void setupButtons() {

        rootView.findViewById(R.id.submit_activity_button_show_map).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The map id travels to MapActivity as the "map_id" string extra.
                Intent intent = new Intent(getActivity(), MapActivity.class);

                intent.putExtra("map_id", mapId);

                startActivity(intent);

            }

        });

        rootView.findViewById(R.id.submit_activity_button_share_map).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                com.b.a.a.a_2.c().a(new ab().b(SubmitSuccessFragment.this.getClass().getName()).a(mapId));

                // The share goes out as a plain ACTION_SEND intent without a chooser, so the
                // system picks how to offer the receiving apps.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The subject names the map; the body adds the map's page link, built from mapId,
                // and tags.
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out " + mapName);
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "I just submitted a new Minecraft map." +
                        "Check out " + mapName + " at https://maps.example/maps/map.php?id=" + mapId + " @mapsite #mcpemaps");
                startActivity(sharingIntent);

            }

        });

    }

}
