/*
 * Tests moving between screens: drawer items start the right activities, the other screens lock
 * the drawer and go up to MapsActivity, and back first closes an open drawer. click checks only
 * the direct children of a view group, looking for a drawer menu item with a given id or for the
 * toolbar's navigation ImageButton. ShadowUp replaces the platform's navigateUpTo only in the test
 * whose Config installs it, and stores the intent in a static field that the test reads after the
 * click.
 */
package me.jallarix.mapsforminecraftpelite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.design.internal.NavigationMenuItemView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /** Robolectric does not carry out Activity.navigateUpTo: this records where up goes. */
    @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
    public static class ShadowUp {
        /**
         * The field is static because the shadowed method is static; it keeps its value across
         * tests, so read it only after a click in the same test.
         */
        static Intent up;

        @Implementation
        protected static boolean navigateUpTo(IBinder token, Intent intent, String type, int code, Intent data) {
            up = intent;
            // Returning true reports the up navigation as done.
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        MapServiceProcess.ensureStarted();
    }

    /** Clicks the drawer item itemId, or with 0 the toolbar's navigation button. */
    private static void click(ViewGroup group, int itemId) {
        // The drawer's items are children of the navigation view's first child, and the back arrow
        // is a direct child of the toolbar, so one level of search covers both.
        for (int c = 0; c < group.getChildCount(); c++) {
            View child = group.getChildAt(c);
            // The conditional picks one test: with itemId 0 the first ImageButton matches,
            // otherwise a menu item view whose item id equals itemId.
            if (itemId == 0 ? child instanceof ImageButton : child instanceof NavigationMenuItemView
                    && ((NavigationMenuItemView) child).getItemData().getItemId() == itemId) {
                child.performClick();
                return;
            }
        }
        fail("nothing to click for " + itemId);
    }

    @Test
    public void drawerItemsStartTheirScreens() {
        MapsActivity activity = BrowseTest.launch();
        ViewGroup drawerList = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.navigation_view)).getChildAt(0);
        // Maps comes last and has no entry in screens, so once i reaches screens.length the loop
        // checks that nothing was started.
        int[] items = {R.id.nav_my_profile, R.id.nav_submit_a_map, R.id.nav_settings, R.id.nav_help, R.id.nav_maps};
        Class<?>[] screens = {MyProfileActivity.class, SubmitActivity.class, AppSettingsActivity.class, HelpActivity.class};
        for (int i = 0; i < items.length; i++) {
            click(drawerList, items[i]);
            // Each click's intent is consumed here, so the next round reads only its own.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (i < screens.length) {
                assertEquals(screens[i].getName(), next.getComponent().getClassName());
            } else {
                assertNull(next); // Maps on MapsActivity starts nothing
            }
        }
    }

    @Test
    @Config(shadows = ShadowUp.class)
    public void otherScreensGoUpToMapsAndKeepTheDrawerLocked() {
        AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
        click((ViewGroup) activity.findViewById(R.id.toolbar), 0); // the back arrow
        assertEquals(MapsActivity.class.getName(), ShadowUp.up.getComponent().getClassName());
    }

    @Test
    public void backClosesTheOpenDrawerFirst() {
        MapsActivity activity = BrowseTest.launch();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // false opens the drawer at once, with no animation, so it is fully open before back is
        // pressed.
        drawer.openDrawer(Gravity.START, false);
        activity.onBackPressed();
        // Drawing into a real 320 by 480 bitmap gives the decor view a surface to render each
        // frame into.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        // At most 50 frames of 20 ms each, one second of looper time, and the loop stops as soon
        // as the drawer reports closed.
        for (int frame = 0; frame < 50 && drawer.isDrawerOpen(Gravity.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas); // frames run the closing slide
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // Back closed the drawer and did not also finish the activity.
        assertFalse(activity.isFinishing());
    }
}
