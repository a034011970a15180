/*
 * Checks that PermissionHelper hands each permission result to the callback registered under its
 * request code, splitting the permissions into granted and denied calls.
 */
package me.jallarix.mapsforminecraftpelite.permission;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    /**
     * Callback calls in the order they happened.
     */
    private final List<String> calls = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private static final String[] PERMS = {"W", "R"};

    private int request(final String name) {
        PermissionHelper.requestStoragePermission(activity, new PermissionCallback() {
            public void onPermissionsGranted(String[] p) { calls.add(name + " granted " + Arrays.toString(p)); }
            public void onPermissionsDenied(String[] p) { calls.add(name + " denied " + Arrays.toString(p)); }
        });
        // The request code is read from the request the helper made on the activity.
        return shadowOf(activity).getLastRequestedPermission().requestCode;
    }

    @Test
    public void resultsReachTheCallbackOfTheirRequestCode() {
        int first = request("first"), second = request("second");
        assertNotEquals(first, second);
        PermissionHelper.onRequestPermissionsResult(second, PERMS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        PermissionHelper.onRequestPermissionsResult(first, PERMS, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        // The second callback still answers after its first result, and a mixed result gives a
        // granted call with the granted names, then a denied call with the rest.
        PermissionHelper.onRequestPermissionsResult(second, PERMS, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        // An unknown code reaches no callback.
        PermissionHelper.onRequestPermissionsResult(-1, PERMS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        // The first result has no granted call, which shows that an empty group produces no call.
        assertEquals(Arrays.asList("second granted [W, R]", "first denied [W, R]", "second granted [R]",
                "second denied [W]"), calls);
    }
}
