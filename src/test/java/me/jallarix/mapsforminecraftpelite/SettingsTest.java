/*
 * Tests the settings screen's three toggles, and that turning error reports off stops
 * ErrorReporter. TOGGLES holds the view ids in the same order as the preference keys in the first
 * test. openSettings builds a fresh AppSettingsActivity and returns its toggles in that order.
 * reported scans Robolectric's captured log for an entry whose throwable has the given message.
 */
package me.jallarix.mapsforminecraftpelite;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ToggleButton;

import me.jallarix.mapsforminecraftpelite.reporting.ErrorReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The order matters: index 2 is the error-reports toggle that the second test clicks.
     */
    private static final int[] TOGGLES = {R.id.settings_activity_toggle_button_notifications_after_install,
            R.id.settings_activity_toggle_button_notifications_on_review,
            R.id.settings_activity_toggle_button_send_error_reports};

    private static ToggleButton[] openSettings() {
        AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        ToggleButton[] toggles = new ToggleButton[TOGGLES.length];
        for (int i = 0; i < TOGGLES.length; i++) {
            toggles[i] = (ToggleButton) activity.findViewById(TOGGLES[i]);
        }
        return toggles;
    }

    private static boolean reported(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.throwable != null && message.equals(item.throwable.getMessage())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void togglesLoadOnAndATurnedOffOneIsSavedAndReadBack() {
        String[] keys = {"should_notify_after_map_install", "should_notify_of_map_review", "should_send_error_reports"};
        for (int off = 0; off < TOGGLES.length; off++) {
            // Clearing localPreferences before each round means every toggle starts with nothing
            // stored, which must show as on.
            RuntimeEnvironment.getApplication().getSharedPreferences("localPreferences", Context.MODE_PRIVATE)
                    .edit().clear().commit();
            ToggleButton[] toggles = openSettings();
            for (ToggleButton toggle : toggles) {
                assertTrue(toggle.isChecked());
            }
            // One click turns this toggle off, which should write false for its key.
            toggles[off].performClick();

            SharedPreferences saved = RuntimeEnvironment.getApplication()
                    .getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
            ToggleButton[] reopened = openSettings();
            for (int i = 0; i < TOGGLES.length; i++) {
                // The default is the opposite of the expected value, so a key never written fails;
                // for off 0, key 1 must read true but defaults to false.
                assertEquals(keys[i], i != off, saved.getBoolean(keys[i], i == off));
                assertEquals(i != off, reopened[i].isChecked());
            }
        }
    }

    @Test
    public void errorReportsOffStopsTheErrorReporter() {
        // Reporting starts on, so the first error is expected in the log.
        assertTrue(MapsForMinecraftPe.shouldSendErrorReports());
        ErrorReporter.reportError(new IllegalStateException("reported while on"));
        assertTrue(reported("reported while on"));

        // Index 2 is the send-error-reports toggle, and clicking it turns reporting off.
        openSettings()[2].performClick();
        assertFalse(MapsForMinecraftPe.shouldSendErrorReports());
        ErrorReporter.reportError(new IllegalStateException("reported while off"));
        // reported scans the whole log, but the two messages differ, so the entry logged while on
        // cannot satisfy this check.
        assertFalse(reported("reported while off"));
    }
}
