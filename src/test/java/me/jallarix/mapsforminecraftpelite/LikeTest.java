/*
 * Checks that liking a map on the details screen stores a true mapRating entry for its id in the
 * default shared preferences and shows a snackbar with Undo. It also checks that Undo sets that
 * entry back to false and that the snackbar then goes away. Each test starts MapServiceProcess
 * first, opens the map through InstallTest and hands the like button to likeAndUndo, which is
 * static and package-visible so other tests can reuse it.
 */
package me.jallarix.mapsforminecraftpelite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LikeTest {

    @Before
    public void startService() throws Exception {
        MapServiceProcess.ensureStarted();
    }

    /** Taps like: mapRating<id> true and the snackbar; its Undo: false, and the snackbar goes. */
    static void likeAndUndo(Activity activity, View like, String id) throws Exception {
        // The preferences are fetched once, but each getBoolean below reads the current value, so
        // the later wait sees what Undo writes.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        like.performClick();
        // The snackbar's show and hide run on the looper clock, so the wait moves it on.
        Screens.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return activity.findViewById(R.id.snackbar_action) != null;
        });
        assertTrue(preferences.getBoolean("mapRating" + id, false));
        assertEquals("Added to your liked maps", InstallTest.text(activity, R.id.snackbar_text));
        assertEquals("Undo", InstallTest.text(activity, R.id.snackbar_action));
        activity.findViewById(R.id.snackbar_action).performClick();
        // A default of true makes a missing key count as not yet cleared, so the wait ends only
        // once Undo has written false.
        Screens.waitUntil(() -> !preferences.getBoolean("mapRating" + id, true));
        // Three seconds of looper time let the snackbar's hide run to the end, which removes its
        // action view before the null check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(activity.findViewById(R.id.snackbar_action));
    }

    @Test
    public void likeOnTheDetailsScreenStoresTheLikeAndUndoClearsIt() throws Exception {
        Map map = new Map("101", "Sunken Lantern Keep", "Explore a flooded castle", 15230, 812, "Mira Holt", null,
                Map.Status.ACCEPTED);
        MapActivity activity = InstallTest.open(map);
        likeAndUndo(activity, activity.findViewById(R.id.map_fragment_button_like), "101");
    }
}
