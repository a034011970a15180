/*
 * Builds the screen for a single map by choosing, from the starting intent, how to create two
 * fragments: the details fragment and the related-maps fragment. A parcelled map, a map id or a
 * link query parameter each lead to different factory arguments. Both fragments go into their
 * containers in one transaction on first creation only. Permission results go to the activity's
 * base class and then to PermissionHelper, which the install button depends on.
 */
package me.jallarix.mapsforminecraftpelite;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import me.jallarix.lifecycle.DisposableActivity;
import me.jallarix.mapsforminecraftpelite.fragments.MapDetailsFragment;
import me.jallarix.mapsforminecraftpelite.fragments.RelatedMapsFragment;
import me.jallarix.mapsforminecraftpelite.permission.PermissionHelper;

/**
 * One map: its details and, below them, the related maps. Opened with a parcelled map ("map"),
 * with the id of the user's own new map ("map_id"), or by a shared link
 * https://maps.example/maps/map.php?id=<id>.
 */
public class MapActivity extends DisposableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity);

        // The drawer helper is kept only as a local here, because this screen needs just the
        // toolbar set up.
        NavigationDrawerHelper navigationHelper = new NavigationDrawerHelper(this);
        navigationHelper.setupToolbar();

        // On recreation the fragment manager restores the fragments, so they are added only once.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            MapDetailsFragment mapDetailsFragment;
            RelatedMapsFragment relatedMapsFragment;
            if (intent.hasExtra("map")) {
                // The parcelled map is already complete, so both fragments start from the object
                // itself rather than from an id.
                Map map = intent.getParcelableExtra("map");
                mapDetailsFragment = MapDetailsFragment.newInstance(map, false, false);
                relatedMapsFragment = RelatedMapsFragment.newInstance(map);
            } else if (intent.hasExtra("map_id")) {
                // Only SubmitSuccessFragment passes an id: the map is the user's own.
                String mapId = intent.getStringExtra("map_id");
                // The id path passes true as the third flag, and the link path below passes true
                // as the second flag; only these two factory flags differ between the three entry
                // routes.
                mapDetailsFragment = MapDetailsFragment.newInstance(mapId, false, true);
                relatedMapsFragment = RelatedMapsFragment.newInstance(mapId);
            } else {
                // A shared link: https://maps.example/maps/map.php?id=<id>
                String mapId = intent.getData().getQueryParameter("id");
                mapDetailsFragment = MapDetailsFragment.newInstance(mapId, true, false);
                relatedMapsFragment = RelatedMapsFragment.newInstance(mapId);
            }

            // Adding both fragments in one committed transaction makes them appear together, and
            // the tags let later code find them with findFragmentByTag.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.map_activity_frame_layout_map_fragment, mapDetailsFragment, MapDetailsFragment.TAG)
                    .add(R.id.related_fragment_linear_layout_related, relatedMapsFragment, RelatedMapsFragment.TAG)
                    .commit();
        }
    }

    /**
     * The install button asks for storage permission through PermissionHelper, which matches the
     * result to its callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The base call runs first so fragment-level handling happens, and then the shared helper
        // receives the same result for the install request's callback.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
