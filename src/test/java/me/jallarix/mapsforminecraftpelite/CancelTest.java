/*
 * Robolectric tests of cancelling a pending map as its owner and as another device. Each test
 * stores a device id, opens map 110 by id, confirms the cancel dialog and returns the toast. It
 * then checks through InstallTest.info whether the service still serves the map. The service store
 * is reset before and after each test.
 */
package me.jallarix.mapsforminecraftpelite;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Cancelling changes the store: a fresh one before and after each test. */
@RunWith(RobolectricTestRunner.class)
public class CancelTest {

    /**
     * Robolectric's application, used for preferences, strings and intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void freshStore() throws Exception {
        // Restarting with null runs the service on its default store.
        MapServiceProcess.restart(null);
    }

    /** Opens the pending map 110 as Show map does, with this device id stored; Cancel, Yes; the toast. */
    private String cancelAs(String deviceId) throws Exception {
        // commit() writes synchronously, so the id is stored before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("uniqueDeviceId", deviceId).commit();
        // The map_id extra selects MapActivity's own-map branch.
        MapActivity activity = Robolectric.buildActivity(MapActivity.class,
                new Intent(app, MapActivity.class).putExtra("map_id", "110")).setup().get();
        View cancel = activity.findViewById(R.id.map_fragment_button_cancel);
        // The cancel button appears only after the details load.
        Screens.waitUntil(cancel::isShown);
        assertEquals("Maze of Mirrors (Pending)", InstallTest.text(activity, R.id.map_fragment_text_view_name));
        // A pending map shows no like button.
        assertEquals(View.GONE, activity.findViewById(R.id.map_fragment_button_like).getVisibility());
        cancel.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast appears once the service answers the cancel.
        Screens.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theOwnerCancelsTheirPendingMapAndTheServiceDropsIt() throws Exception {
        assertEquals(app.getString(R.string.map_fragment_cancel_okay), cancelAs("device-1"));
        // After a successful cancel, info.php fails for 110.
        assertTrue(InstallTest.info("110") instanceof Throwable);
    }

    @Test
    public void anotherDevicesCancelIsRefused() throws Exception {
        // The refused cancel shows the unexpected-error text, and the map is still served
        // afterwards.
        assertEquals(app.getString(R.string.error_unexpected_description), cancelAs("device-2"));
        assertTrue(InstallTest.info("110") instanceof Map);
    }
}
