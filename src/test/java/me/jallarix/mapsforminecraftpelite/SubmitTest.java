/*
 * Drives SubmitActivity's map-submission form under Robolectric against a freshly started local
 * map service. setUp writes a world folder and a PNG to external storage, registers Gallery so a
 * picked content URI resolves to that PNG, and builds the activity; pickScreenshot must run before
 * an upload can succeed. fill types the five fields and presses next, shown reports which step
 * fragment fills the frame, and submit chains them and waits for the success or fail screen.
 */
package me.jallarix.mapsforminecraftpelite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import me.jallarix.mapsforminecraftpelite.fragments.SubmitDetailsFragment;
import me.jallarix.mapsforminecraftpelite.fragments.SubmitFailFragment;
import me.jallarix.mapsforminecraftpelite.fragments.SubmitProgressFragment;
import me.jallarix.mapsforminecraftpelite.fragments.SubmitSuccessFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SubmitTest {

    /**
     * A name and description the form accepts, as the success test shows; the refusal table varies
     * one field at a time away from these.
     */
    private static final String NAME = "Amber Reef Lighthouse";
    private static final String DESCRIPTION = "Climb the old lighthouse and sail across the reef to find treasure";

    /** The gallery: answers a picked image's DATA column with the screenshot written in setUp. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so setUp can set it before the provider is built, and every query then answers
         * with it.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI and every query argument: each query returns one row whose DATA column
         * is the screenshot's path, so any image URI under this authority resolves to that file.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private File world;
    private ActivityController<SubmitActivity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Each test starts against a newly started service process with no seed file.
        MapServiceProcess.restart(null);
        // Granting both storage permissions up front lets the activity read the world folder and
        // the picked image without a permission request in between.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File storage = Environment.getExternalStorageDirectory();
        // The activity's world spinner is expected to list this folder under the text of
        // levelname.txt, which pickScreenshot checks.
        world = new File(storage, "games/com.mojang/minecraftWorlds/reef1");
        new File(world, "db").mkdirs();
        Files.write(new File(world, "db/CURRENT").toPath(), "MANIFEST-000001\n".getBytes());
        Files.write(new File(world, "level.dat").toPath(), new byte[] {8, 0, 0, 0});
        Files.write(new File(world, "levelname.txt").toPath(), "Reef Island".getBytes());
        File shot = new File(storage, "Pictures/shot.png");
        shot.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB), "png", shot);
        Gallery.path = shot.getAbsolutePath();
        // The authority must match the content URI that pickScreenshot returns as the pick result.
        Robolectric.buildContentProvider(Gallery.class).create("gallery.test");
        controller = Robolectric.buildActivity(SubmitActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Restarts rather than stops, so a default service is left running for whatever runs next.
        MapServiceProcess.restart(null);
    }

    /**
     * The click on next is what runs the form's checks; category is a spinner index, where 0 is
     * refused as no category and 1 is accepted.
     */
    private void fill(String name, String description, int category, String creator, String youtube) {
        ((EditText) activity.findViewById(R.id.submit_activity_edit_text_map_name)).setText(name);
        ((EditText) activity.findViewById(R.id.submit_activity_edit_text_map_description)).setText(description);
        ((Spinner) activity.findViewById(R.id.submit_details_fragment_spinner_map_category)).setSelection(category);
        ((EditText) activity.findViewById(R.id.submit_activity_edit_text_creator)).setText(creator);
        ((EditText) activity.findViewById(R.id.submit_activity_edit_text_youtube)).setText(youtube);
        activity.findViewById(R.id.submit_activity_button_general_next).performClick();
    }

    private Fragment shown() {
        return ((SubmitActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.submit_activity_frame_layout_submit_fragment);
    }

    /** Picks the screenshot through the gallery, fills the form and waits for the service's answer. */
    private Fragment submit(String name) throws Exception {
        pickScreenshot();
        // Both links are in forms the checks accept, so this call gets past the form and reaches
        // the service.
        fill(name, DESCRIPTION, 1, "https://twitter.com/reefbuilder", "https://www.youtube.com/watch?v=Ab12Cd34");
        Screens.waitUntil(() -> shown() instanceof SubmitSuccessFragment || shown() instanceof SubmitFailFragment);
        return shown();
    }

    private void pickScreenshot() throws Exception {
        Spinner worlds = (Spinner) activity.findViewById(R.id.submit_details_fragment_spinner_map);
        assertEquals("Reef Island", worlds.getSelectedItem());
        final Button screenshot = (Button) activity.findViewById(R.id.button_screenshot);
        screenshot.performClick();
        // The screenshot button is expected to start a pick intent, which the test answers
        // directly with a URI under the gallery authority.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery.test/images/1")));
        final String change = activity.getString(R.string.submit_details_fragment_map_change_screenshot);
        // The button's text switching to the change-screenshot string marks the picked image as
        // accepted.
        Screens.waitUntil(() -> change.contentEquals(screenshot.getText()));
    }

    @Test
    public void theUploadRunsOnceThroughARecreationAndItsAnswerIsDroppedOnceTheScreenIsLeft() throws Exception {
        pickScreenshot();
        // From here the upload's I/O work is collected in held rather than run, so the activity
        // can be recreated mid-upload.
        List<Runnable> held = Screens.holdIo();
        fill(NAME, DESCRIPTION, 1, "", "");
        controller.recreate();
        activity = controller.get();
        // The recreated activity restores the progress step rather than the form.
        assertTrue(shown() instanceof SubmitProgressFragment);
        Screens.release(held);
        Screens.waitUntil(() -> shown() instanceof SubmitSuccessFragment);
        // A single held task shows that recreation did not start a second upload.
        assertEquals(1, held.size()); // one upload

        // Calling setUp again restarts the service and builds a fresh activity for the second
        // half.
        setUp();
        pickScreenshot();
        held = Screens.holdIo();
        fill("Amber Reef Harbour", DESCRIPTION, 1, "", "");
        // The activity is destroyed while its upload is still held, so the answer arrives with no
        // screen to show it; the test passes if release throws nothing.
        controller.pause().stop().destroy();
        Screens.release(held); // nothing reaches the destroyed activity
    }

    @Test
    public void validFormIsUploadedAndShowsTheNewMap() throws Exception {
        assertTrue(submit(NAME) instanceof SubmitSuccessFragment);
        // After a successful upload no reef1.zip remains beside the world folder.
        assertFalse(new File(world.getParentFile(), "reef1.zip").exists());
        // The upload leaves a device id in the default preferences other than the "0" fallback.
        String udi = PreferenceManager.getDefaultSharedPreferences(activity).getString("uniqueDeviceId", "0");
        assertNotEquals("0", udi);

        // Show map starts MapActivity with the new map's id as the map_id extra.
        activity.findViewById(R.id.submit_activity_button_show_map).performClick();
        Intent show = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), show.getComponent().getClassName());
        assertNotNull(show.getStringExtra("map_id"));
    }

    @Test
    public void takenNameShowsTheServicesReasonOnTheFailScreen() throws Exception {
        // The service answers this name as already taken, and its reason text appears on the fail
        // screen.
        submit("Sunken Lantern Keep");
        assertTrue(shown() instanceof SubmitFailFragment);
        assertEquals("A map named \"Sunken Lantern Keep\" already exists. Choose another name.",
                ((TextView) activity.findViewById(R.id.submit_fail_fragment_error_description)).getText().toString());
    }

    @Test
    public void eachRefusalShowsItsToastAndKeepsTheForm() {
        String yt = "https://www.youtube.com/watch?v=Ab12Cd34";
        // Each row is name, description, category index, creator link, YouTube link and the
        // expected toast. This test never picks a screenshot, so each row's toast also shows that
        // its check runs before the screenshot check, which only the last, otherwise valid, row
        // reaches. The eight-letter "Longname" is too short; "brr", "hmm" and "pfft" are the
        // vowel-free words in the nonsense row.
        Object[][] rows = {
            {"", DESCRIPTION, 1, "", "", "You forgot to provide a map name."},
            {"Longname", DESCRIPTION, 1, "", "", "Your map name is too short."},
            {"Crap Tower Run", DESCRIPTION, 1, "", "", "Your map name contains inappropriate language, remove it."},
            {"Reef Docks!", DESCRIPTION, 1, "", "", "Your map name must only contain English letters (A-Z) and numbers (0-9)."},
            {"Cool Reef Docks", DESCRIPTION, 1, "", "", "Your map name is too generic. Use an accurate but unique name for your map."},
            {NAME, "", 1, "", "", "You forgot to provide a map description."},
            {NAME, "The class of knights must defend the castle gate", 1, "", "",
                    "Your map description contains inappropriate language, remove it."},
            {NAME, "Sail to the reef", 1, "", "",
                    "Your map description is too short. Tell us more about what your map includes."},
            {NAME, "Sail to the reef brr hmm pfft and then climb", 1, "", "",
                    "It looks like your map description doesn't make sense. Make sure you use actual words to describe your map. You might get banned if you don't."},
            {NAME, DESCRIPTION, 0, "", "", "You forgot to select the category for your map."},
            {NAME, DESCRIPTION, 1, "https://social.example/reef", "",
                    "Your creator link can only be a link to a Google+, Twitter or YouTube account."},
            {NAME, DESCRIPTION, 1, "", "https://youtu.be/Ab12Cd34",
                    "Your YouTube link doesn't look valid. Make sure it is something youtube.com/?v=ABCDE-123."},
            {NAME, DESCRIPTION, 1, "https://youtube.com/reef", yt, "You forgot to select a screenshot for your map."},
        };
        for (Object[] row : rows) {
            // Without the reset, a row that raised no toast would still read the previous row's
            // text.
            ShadowToast.reset();
            fill((String) row[0], (String) row[1], (Integer) row[2], (String) row[3], (String) row[4]);
            assertEquals((String) row[0] + " / " + row[1], row[5], ShadowToast.getTextOfLatestToast());
            // A refusal keeps the details form on screen.
            assertTrue(shown() instanceof SubmitDetailsFragment);
        }
    }
}
