package me.jallarix.mapsforminecraftpelite;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import me.jallarix.mapsforminecraftpelite.api.MapApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File worlds = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");

    @Before
    public void startService() throws Exception {
        MapServiceProcess.ensureStarted();
    }

    /** info.php through MapApi.getMap: the Map, or the Throwable it failed with. */
    static Object info(String id) throws Exception {
        final Object[] result = new Object[1];
        MapApi.getMap(id).subscribe(m -> result[0] = m, e -> result[0] = e);
        Screens.waitUntil(() -> result[0] != null);
        return result[0];
    }

    /** MapActivity as the grid opens it. */
    static MapActivity open(Map map) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("map", map);
        return Robolectric.buildActivity(MapActivity.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void installAsksPermissionThenInstallsTheWorldAndShowsTheInstalledScreen() throws Exception {
        Map map = (Map) info("104"); // "Frostbound Expedition", 21 characters
        MapActivity activity = open(map);
        activity.findViewById(R.id.map_fragment_button_install).performClick();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        Screens.waitUntil(() -> activity.findViewById(R.id.success_fragment_linear_layout_success) != null);

        File world = new File(worlds, "FrostboundExpedition");
        assertEquals("Frostbound Expedition", read(new File(world, "levelname.txt")));
        String levelDat = read(new File(world, "level.dat"));
        assertTrue(levelDat, levelDat.contains("LevelName\u0014\u0000Frostbound Expedi...\u0003\u0013\u0000"));
        assertFalse(new File(worlds, "Frostbound Expedition.zip").exists());
        assertEquals(map.getDownloads() + 1, ((Map) info("104")).getDownloads());

        assertEquals("Share Frostbound Expedition with your friends", text(activity, R.id.success_fragment_text_view_share_prompt));
        assertEquals("Like Frostbound Expedition", text(activity, R.id.success_fragment_text_view_like_prompt));
        assertEquals("Frostbound Expedition is installed. Play it in Minecraft", text(activity, R.id.success_fragment_text_view_play_prompt));
        activity.findViewById(R.id.success_fragment_text_view_play_prompt).performClick();
        assertEquals(app.getString(R.string.map_activity_no_minecraft), ShadowToast.getTextOfLatestToast());
        LikeTest.likeAndUndo(activity, activity.findViewById(R.id.success_fragment_text_view_like_prompt), "104");
    }

    @Test
    public void aMapTheServiceDoesNotServeShowsTheErrorLayoutWithRetry() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MapActivity activity = open(new Map("999", "Nowhere Map", "Not served", 0, 0, null, null, Map.Status.ACCEPTED));
        activity.findViewById(R.id.map_fragment_button_install).performClick();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Screens.waitUntil(() -> activity.findViewById(R.id.progress_fragment_linear_layout_error) != null
                && activity.findViewById(R.id.progress_fragment_linear_layout_error).isShown());
        assertFalse(activity.findViewById(R.id.progress_fragment_linear_layout_progress).isShown());
        // the service's 404 is a failed download, not a zip to extract
        assertEquals(app.getString(R.string.error_unexpected_description), text(activity, R.id.map_install_fragment_text_view_error_description));
        assertEquals("Retry", text(activity, R.id.map_install_fragment_button_error_retry));
        assertFalse(new File(worlds, "Nowhere Map.zip").exists());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), ISO_8859_1);
    }
}
