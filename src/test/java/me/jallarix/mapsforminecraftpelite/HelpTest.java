/*
 * Robolectric checks that each link view on the help and end-of-life screens starts an ACTION_VIEW
 * intent for its string resource. When no activity can handle the intent, the click shows a toast
 * instead of starting anything.
 */
package me.jallarix.mapsforminecraftpelite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /** Each view opens its link with ACTION_VIEW; without a browser the toast shows instead. */
    private static void assertLinks(Activity activity, int[] views, int[] urls, int noBrowserToast) {
        for (int i = 0; i < views.length; i++) {
            // With activity checking off, the started intent is recorded without needing an
            // activity that resolves it.
            shadowOf(activity.getApplication()).checkActivities(false);
            activity.findViewById(views[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked on
            // its own.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(activity.getString(urls[i]), opened.getDataString());

            // With checking on and nothing installed to handle the intent, starting it fails,
            // which brings up the no-browser toast.
            shadowOf(activity.getApplication()).checkActivities(true);
            // Clearing toasts means the assertion sees only this click's toast.
            ShadowToast.reset();
            activity.findViewById(views[i]).performClick();
            assertEquals(activity.getString(noBrowserToast), ShadowToast.getTextOfLatestToast());
            // The failed start leaves no recorded intent.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void helpLinksOpenTheirUrlsOrAskForABrowser() {
        assertLinks(Robolectric.buildActivity(HelpActivity.class).setup().get(),
                new int[] {R.id.help_activity_text_view_support, R.id.help_activity_text_view_twitter,
                        R.id.help_activity_text_view_ideas, R.id.textViewHelpMods, R.id.textViewHelpSkins,
                        R.id.textViewHelpTextures},
                new int[] {R.string.help_activity_support_url, R.string.help_activity_twitter_url,
                        R.string.help_activity_ideas_url, R.string.help_mods_url, R.string.help_skins_url,
                        R.string.help_textures_url},
                R.string.toast_install_web_browser);
    }

    @Test
    public void endOfLifeLinksOpenTheirUrlsOrToastNoBrowser() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EndOfLifeActivity.class);
        // The two screens use different toast strings, so each call passes its own.
        assertLinks(Robolectric.buildActivity(EndOfLifeActivity.class, start).setup().get(),
                new int[] {R.id.end_of_life_activity_text_view_utk, R.id.end_of_life_activity_text_view_mcpedl},
                new int[] {R.string.end_of_life_activity_utk_link, R.string.end_of_life_activity_mcpedl_link},
                R.string.no_browser);
    }
}
