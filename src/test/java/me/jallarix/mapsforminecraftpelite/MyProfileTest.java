/*
 * Tests the profile screen's two tabs, each a MapListFragment in a ViewPager. open builds the
 * activity and checks the tab titles, root finds a tab's fragment by its pager tag, and shown
 * waits for the tab's progress bar to go and then reads either the error text or the row names.
 * The first test stores a device id and like flags, then destroys a second screen while both of
 * its requests are held. The second test uses the map service's log to check that empty
 * preferences cause no myMaps.php request.
 */
package me.jallarix.mapsforminecraftpelite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    /**
     * The default preferences hold the device id and the mapRating flags that the screen's tabs
     * are expected to read.
     */
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * open sets this, and the first test replaces it, so root always looks in the current
     * activity's fragments.
     */
    private MyProfileActivity activity;

    @Before
    public void startService() throws Exception {
        MapServiceProcess.ensureStarted();
    }

    private void open() {
        activity = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.my_profile_activity_tab_layout);
        assertEquals("My maps Liked maps", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText());
    }

    /** What a tab's MapListFragment shows once loaded: its rows' names, or its error text. */
    private String shown(int tab) throws Exception {
        Screens.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // lets the pager lay out
            View root = root(tab);
            return root != null && root.findViewById(R.id.map_list_fragment_progress_bar).getVisibility() == View.GONE;
        });
        View root = root(tab);
        if (root.findViewById(R.id.map_list_fragment_linear_layout_error).getVisibility() == View.VISIBLE) {
            return ((TextView) root.findViewById(R.id.map_list_fragment_text_view_error_description)).getText().toString();
        }
        RecyclerView list = (RecyclerView) root.findViewById(R.id.map_list_fragment_recycler_view);
        // An exact 1080 by 20000 measure and layout give the RecyclerView room for every row, so
        // each row gets a child view in list order.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(i == 0 ? "" : ", ").append(
                    ((TextView) list.getChildAt(i).findViewById(R.id.map_adapter_item_text_view_name)).getText());
        }
        return names.toString();
    }

    private View root(int tab) {
        android.support.v4.app.Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.my_profile_activity_view_pager + ":" + tab);
        return fragment == null ? null : fragment.getView();
    }

    @Test
    public void myMapsListsTheDevicesMapsAndLikedMapsOnlyTheLikedOnes() throws Exception {
        // mapRating102 is stored as false, so only map 101 should show under Liked maps.
        preferences.edit().putString("uniqueDeviceId", "device-1")
                .putBoolean("mapRating101", true).putBoolean("mapRating102", false).commit();
        open();
        assertEquals("The Hollow Orchard, Maze of Mirrors, Lava Lake Run", shown(0));
        assertEquals("Sunken Lantern Keep", shown(1));

        List<Runnable> held = Screens.holdIo(); // leaving while both requests are out
        // A fresh screen whose two list requests wait in held instead of running.
        ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class).setup();
        activity = controller.get();
        Screens.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return root(0) != null && root(1) != null;
        });
        // The bars are captured before destroy, since the fragments may no longer return their
        // views afterwards.
        View[] progress = {root(0).findViewById(R.id.map_list_fragment_progress_bar),
                root(1).findViewById(R.id.map_list_fragment_progress_bar)};
        controller.pause().stop().destroy();
        Screens.release(held);
        for (View bar : progress) {
            assertEquals(View.VISIBLE, bar.getVisibility()); // no answer reached the closed tabs
        }
    }

    @Test
    public void withNothingStoredBothTabsShowNoMapsAndMyMapsAsksNothing() throws Exception {
        // The path is relative to the tests' working directory.
        File log = new File("target/mapservice/mapservice.log");
        // Counting before and after, not from zero, leaves room for requests that earlier tests
        // wrote to the log.
        long before = Files.readAllLines(log.toPath()).stream().filter(l -> l.contains("myMaps.php")).count();
        open();
        assertEquals("No maps were found.", shown(0));
        assertEquals("No maps were found.", shown(1));
        // settle gives a late request time to reach the log before the second count.
        Screens.settle();
        assertEquals(before, Files.readAllLines(log.toPath()).stream().filter(l -> l.contains("myMaps.php")).count());
    }
}
