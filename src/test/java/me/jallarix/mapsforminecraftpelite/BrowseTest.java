/*
 * Robolectric tests of the launcher screen against a local map service process. They launch
 * MapsActivity, poll until a tab's fragment shows a given view, and read names from the grid. The
 * paging test seeds the service with 52 maps, stops and restarts it to make one page fail, and
 * counts page requests in the service log from a saved offset.
 */
package me.jallarix.mapsforminecraftpelite;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * The service appends each request here; requests() counts query strings in it.
     */
    private static final Path LOG = Paths.get("target/mapservice/mapservice.log");

    @Before
    public void setUp() throws Exception {
        // The service must be running before any activity asks it for maps.
        MapServiceProcess.ensureStarted();
    }

    static MapsActivity launch() {
        // setup() drives create, start, postCreate, resume and visible, so the tabs and fragments
        // exist when this returns.
        return Robolectric.buildActivity(MapsActivity.class).setup().get();
    }

    /** Waits until the view id shows in the tab's MapCategoryFragment, and gives it. */
    static View shown(MapsActivity activity, int position, int id) throws Exception {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", which
        // is how a tab's fragment is found.
        String tag = "android:switcher:" + R.id.maps_activity_view_pager + ":" + position;
        Screens.waitUntil(() -> {
            Fragment tab = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // The fragment may exist before its view finishes loading, so the wait also needs the
            // target view to be visible.
            return tab != null && tab.getView().findViewById(id).getVisibility() == View.VISIBLE;
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
    }

    static RecyclerView grid(MapsActivity activity, int position) throws Exception {
        return (RecyclerView) shown(activity, position, R.id.map_category_fragment_recycler_view_maps);
    }

    static String name(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so the
        // row must be on screen first.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.map_adapter_item_text_view_name)).getText().toString();
    }

    @Test
    public void launcherShowsOneTabPerCategoryWithItsMapsOrNoMaps() throws Exception {
        MapsActivity activity = launch();
        assertEquals(activity.getString(R.string.nav_maps),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // Seven tabs means eight category entries, the first being the placeholder.
        assertEquals(7, ((TabLayout) activity.findViewById(R.id.maps_activity_tab_layout)).getTabCount());
        RecyclerView adventure = grid(activity, 0);
        assertEquals(4, adventure.getAdapter().getItemCount());
        assertEquals("Sunken Lantern Keep", name(adventure, 0));

        ((ViewPager) activity.findViewById(R.id.maps_activity_view_pager)).setCurrentItem(3); // Minigame: none accepted
        View error = shown(activity, 3, R.id.map_category_fragment_linear_layout_error);
        assertEquals(activity.getString(R.string.map_category_fragment_no_maps), ((TextView) error
                .findViewById(R.id.map_category_fragment_text_view_error_description)).getText().toString());
        assertEquals(View.VISIBLE, error.findViewById(R.id.map_category_fragment_button_error_retry).getVisibility());
    }

    @Test
    public void scrollingToTheEndAppendsPagesUntilAnEmptyPageAndRetriesAFailedPage() throws Exception {
        StringBuilder seed = new StringBuilder("id\n");
        for (int i = 1; i <= 52; i++) {
            // Maps 1 to 52 are all in category A, which is more than one page of 50.
            seed.append(i).append("\tMap ").append(i).append("\tA map.\tMe\t\tA\tA\t0\t0\t\t336699\n");
        }
        File file = File.createTempFile("seed", ".tsv");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(UTF_8));
        MapServiceProcess.restart(file);
        // Only requests logged after this offset are counted, so earlier tests' traffic is
        // ignored.
        long from = Files.size(LOG);

        MapsActivity activity = launch();
        RecyclerView grid = grid(activity, 0);
        // The first page holds 50 maps.
        assertEquals(50, grid.getAdapter().getItemCount());
        MapServiceProcess.stop(); // page 2 fails once, then is asked for again
        grid.scrollToPosition(49);
        // Scrolling to the last row asks for page 2 while the service is down, so the failure
        // toast appears.
        Screens.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.load_more_failed), ShadowToast.getTextOfLatestToast());
        MapServiceProcess.restart(file);
        // Scrolling away and back is what asks for the failed page again.
        grid.scrollToPosition(0);
        Screens.settle();
        grid.scrollToPosition(49);
        Screens.waitUntil(() -> grid.getAdapter().getItemCount() == 52);
        // Page 3, after id 100, comes back empty, which ends paging.
        grid.scrollToPosition(51); // page 3: the service's 404 ends the list
        Screens.waitUntil(() -> requests(from, "A&after=100") == 1);
        Screens.settle();
        grid.scrollToPosition(0);
        Screens.settle();
        grid.scrollToPosition(51);
        Screens.settle();
        // The empty page was asked for once and never again, and no page after it was requested.
        assertEquals(1, requests(from, "A&after=100"));
        assertEquals(0, requests(from, "A&after=150"));
    }

    private static int requests(long from, String query) throws Exception {
        byte[] log = Files.readAllBytes(LOG);
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences: "xQyQ" split on "Q" gives three parts, so 2. The query has no
        // regex metacharacters.
        return new String(log, (int) from, log.length - (int) from, UTF_8).split(query, -1).length - 1;
    }
}
