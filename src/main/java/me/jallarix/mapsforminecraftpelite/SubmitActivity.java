/*
 * Hosts the submit flow in one container. The first step is added only on a fresh start, and later
 * steps replace it in the same container. Permission results are passed to the base class and then
 * to PermissionHelper, which the details step relies on for storage access.
 */
package me.jallarix.mapsforminecraftpelite;

import android.os.Bundle;
import android.support.annotation.NonNull;

import me.jallarix.lifecycle.DisposableActivity;
import me.jallarix.mapsforminecraftpelite.fragments.SubmitDetailsFragment;
import me.jallarix.mapsforminecraftpelite.permission.PermissionHelper;

/**
 * Hosts the submit steps; each fragment replaces the one before it in the same container.
 */
public class SubmitActivity extends DisposableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit_activity);

        // Only the toolbar setup is needed on this screen.
        NavigationDrawerHelper navigationHelper = new NavigationDrawerHelper(this);
        navigationHelper.setupToolbar();

        // On recreation the fragment manager restores whichever step was shown.
        if (savedInstanceState == null) {
            // The tag lets the step be found later by findFragmentByTag.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.submit_activity_frame_layout_submit_fragment, SubmitDetailsFragment.newInstance(), SubmitDetailsFragment.TAG)
                    .commit();
        }
    }

    /**
     * SubmitDetailsFragment asks for storage permission through PermissionHelper, which matches
     * the result to its callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forwarding, the details step's permission callback would not receive the
        // result.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
