/*
 * Drives the map details screen, opened three ways: from the browse grid, from an Intent carrying
 * a Map extra, and from a shared https link. open builds a MapActivity and waits for its details
 * layout to show, tap clicks a list row and returns the MapActivity intent that click recorded,
 * and text reads a TextView. The tests cover the displayed fields and related lists, the warning
 * before the video link opens, and that a shared map arriving after its screen is destroyed shows
 * no toast. MapServiceProcess is restarted before every test.
 */
package me.jallarix.mapsforminecraftpelite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapDetailsTest {

    /**
     * The Robolectric application, used for building intents, the localPreferences file and the
     * package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        MapServiceProcess.restart(null); // exact counts; 110 not cancelled
    }

    private static MapActivity open(Intent intent) throws Exception {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        View details = activity.findViewById(R.id.map_fragment_linear_layout_map);
        // Tests read fields only after this wait, once the details layout is shown.
        Screens.waitUntil(() -> details.getVisibility() == View.VISIBLE);
        return activity;
    }

    private static Intent tap(Activity activity, RecyclerView list, int position) {
        // The row must already be laid out, because findViewHolderForAdapterPosition returns null
        // otherwise and the click would throw.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // getNextStartedActivity removes the intent it returns, so each tap gets its own intent
        // and not one left over from an earlier click.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingAMapShowsItsDetailsAndRelatedMapsThatOpenInTurn() throws Exception {
        MapsActivity maps = BrowseTest.launch();
        MapActivity activity = open(tap(maps, BrowseTest.grid(maps, 0), 0));
        assertEquals("Sunken Lantern Keep", text(activity, R.id.map_fragment_text_view_name));
        // Only the first 24 characters are compared, which is exactly the length of the expected
        // text, so anything after it is ignored.
        assertEquals("Explore a flooded castle", text(activity, R.id.map_fragment_text_view_description).substring(0, 24));
        assertEquals("812", text(activity, R.id.map_fragment_text_view_likes));
        // The expected value uses the JVM's default-locale number format, so the grouping used for
        // 15230 follows that locale, not a fixed string.
        assertEquals(NumberFormat.getNumberInstance().format(15230), text(activity, R.id.map_fragment_text_view_downloads));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_fragment_button_install).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_fragment_button_like).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.map_fragment_button_cancel).getVisibility());
        RecyclerView similar = (RecyclerView) activity.findViewById(R.id.related_fragment_list_similar_maps);
        RecyclerView moreBy = (RecyclerView) activity.findViewById(R.id.related_fragment_list_more_by_maps);
        // The wait is on the more-by list's adapter and first row, because the tap below needs
        // that row laid out; the similar list's count is read after this same wait.
        Screens.waitUntil(() -> moreBy.getAdapter() != null && moreBy.findViewHolderForAdapterPosition(0) != null);
        assertEquals(3, similar.getAdapter().getItemCount()); // the other Adventure maps
        assertEquals(1, moreBy.getAdapter().getItemCount()); // Mira Holt's other map
        // The recorded intent is opened as a new MapActivity, so a related map's details load on a
        // screen of their own.
        assertEquals("The Hollow Orchard", text(open(tap(activity, moreBy, 0)), R.id.map_fragment_text_view_name));
    }

    @Test
    public void videoLinkWarnsThenOpensTheLinkOrToastsWithoutABrowser() throws Exception {
        String link = "https://www.youtube.com/watch?v=Qx7fLm2RtA9";
        // A non-null youtube link is passed, so the video view is expected to be visible.
        MapActivity activity = open(new Intent(app, MapActivity.class).putExtra("map",
                new Map("101", "Sunken Lantern Keep", "Explore.", 15230, 812, "Mira Holt", link, Map.Status.ACCEPTED)));
        View video = activity.findViewById(R.id.map_fragment_image_view_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        // With nothing stored in localPreferences the warning dialog appears, and confirm accepts
        // it before the view intent is checked.
        confirm(video);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
        // commit writes synchronously, so the very next click already sees the warning turned off.
        app.getSharedPreferences("localPreferences", 0).edit().putBoolean("should_warn_for_external_links", false).commit();
        video.performClick(); // no warning: opens at once
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
        app.getSharedPreferences("localPreferences", 0).edit().clear().commit();
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, which drives the app's toast branch.
        shadowOf(app).checkActivities(true); // no browser
        confirm(video);
        assertEquals(activity.getString(R.string.toast_install_browser), ShadowToast.getTextOfLatestToast());
    }

    private static void confirm(View video) {
        video.performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button posted, so the started intent or toast is in
        // place before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sharedLinkOpensThePendingMapWithItsToastAndLeavingBeforeItArrivesDropsIt() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example/maps/map.php?id=110"));
        // Resolving through the package manager checks that the manifest routes this URL to
        // MapActivity.
        assertEquals(MapActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        MapActivity activity = open(link);
        assertEquals("Maze of Mirrors", text(activity, R.id.map_fragment_text_view_name));
        assertEquals(activity.getString(R.string.map_fragment_shared_map), ShadowToast.getTextOfLatestToast());

        // From here io work is queued in held, so the second screen's request for map 110 is still
        // out when that screen is destroyed.
        List<Runnable> held = Screens.holdIo();
        Robolectric.buildActivity(MapActivity.class, link).setup().pause().stop().destroy();
        // Resetting drops the first screen's toast, so the count below covers only what the late
        // delivery produces.
        ShadowToast.reset();
        // release fails the test if delivering the held answer throws.
        Screens.release(held);
        assertEquals(0, ShadowToast.shownToastCount()); // the map no longer reaches the closed screen
    }
}
