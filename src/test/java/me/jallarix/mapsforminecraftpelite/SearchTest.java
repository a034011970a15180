/*
 * Tests search from end to end. search opens the map list, taps the search action, types words
 * into the dialog and confirms. It then checks that a SearchActivity intent with those words under
 * keywords was started and builds that activity. One test expects the matching maps in the results
 * grid, and the other expects the no-maps error text for a blank query.
 */
package me.jallarix.mapsforminecraftpelite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        MapServiceProcess.ensureStarted();
    }

    /** Search action, words typed into SearchDialog, Search: the SearchActivity the app starts. */
    private static SearchActivity search(String words) {
        MapsActivity maps = BrowseTest.launch();
        shadowOf(maps).clickMenuItem(R.id.maps_activity_action_search);
        // The dialog is the framework AlertDialog here, not the support-library one, so the cast
        // must match that type.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.search_dialog_keywords)).setText(words);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted, so the started intent is recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(maps).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(words, next.getStringExtra("keywords"));
        // Robolectric only records started intents, so building the activity from that intent is
        // what opens the search screen.
        return Robolectric.buildActivity(SearchActivity.class, next).setup().get();
    }

    @Test
    public void searchShowsTheMatchingMapsInTheGrid() throws Exception {
        SearchActivity activity = search("adventure");
        RecyclerView results = (RecyclerView) activity.findViewById(R.id.search_activity_recycler_view);
        // The grid becoming visible marks the end of loading; the count and first name are read
        // after it.
        Screens.waitUntil(() -> results.getVisibility() == View.VISIBLE);
        // Two maps are expected to match adventure, and the name is checked at adapter position 0.
        assertEquals(2, results.getAdapter().getItemCount());
        assertEquals("Copper Canyon Quest", BrowseTest.name(results, 0));
    }

    @Test
    public void blankSearchShowsNoMaps() throws Exception {
        // A single space is sent, so the error layout with the no-maps text is expected instead of
        // a grid.
        SearchActivity activity = search(" ");
        Screens.waitUntil(() -> activity.findViewById(R.id.search_activity_linear_layout_error).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.map_category_fragment_no_maps), ((TextView) activity
                .findViewById(R.id.search_activity_text_view_error_description)).getText().toString());
    }
}
