/*
 * Runs the app once against the local map service and reports what the first screen shows.
 * Background answers reach the UI through the main looper, so launch alternates looper idles with
 * short sleeps until the first tab's list has items or 20 seconds pass, then allows a few more
 * rounds for images. It prints the title, tabs and map names, saves the screenshot, and only then
 * fails if the list stayed empty, so a failed run still leaves an image.
 */
package me.jallarix.mapsforminecraftpelite;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's app run (not a test of its own): starts the map-service stand-in, launches
 * MapsActivity through the manifest's Application as the host does, waits for the first tab's
 * list, prints the toolbar title, the tab names and the maps shown, and saves the drawn screen as
 * target/screenshot.png. The stand-in is stopped when the JVM exits.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launcher {

    @Test
    public void launch() throws Exception {
        MapServiceProcess.ensureStarted();
        final MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();

        RecyclerView list = null;
        final long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Runs whatever work has been posted to the main thread so far; the sleep below lets
            // background requests progress between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            list = firstTabList(activity);
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
                break;
            }
            Thread.sleep(50);
        }
        // a little longer, so the rows' images can arrive before the screen is drawn
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Rechecked after the extra rounds, since the loop may also have ended on its deadline.
        final boolean filled =
                list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;

        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Falls back to the activity title when no toolbar view is found.
        System.out.println("title: " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
        final TabLayout tabs = (TabLayout) activity.findViewById(R.id.maps_activity_tab_layout);
        final List<CharSequence> tabNames = new ArrayList<>();
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
            tabNames.add(tabs.getTabAt(i).getText());
        }
        System.out.println("tabs: " + tabNames);
        if (filled) {
            System.out.println("maps:");
            for (CharSequence name : mapNames(list)) {
                System.out.println("  " + name);
            }
        }

        final File screenshot = screenshot(activity.getWindow().getDecorView());
        System.out.println("screenshot: " + screenshot.getAbsolutePath());

        if (!filled) {
            final TextView error = (TextView) activity.findViewById(
                    R.id.map_category_fragment_text_view_error_description);
            throw new AssertionError("the first tab shows no maps after 20 s"
                    + (error != null && error.isShown() ? "; it says: " + error.getText() : ""));
        }
    }

    /** The first tab's list: the leftmost ViewPager page holding a category list. */
    private static RecyclerView firstTabList(MapsActivity activity) {
        // The pager keeps neighbouring pages as children in no guaranteed order, so the page with
        // the smallest left edge is taken as the first tab.
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.maps_activity_view_pager);
        View page = null;
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            final View child = pager.getChildAt(i);
            if (child.findViewById(R.id.map_category_fragment_recycler_view_maps) != null
                    && (page == null || child.getLeft() < page.getLeft())) {
                page = child;
            }
        }
        // If no such page is found, the whole window is searched and the first list with that id
        // is used.
        return (RecyclerView) (page != null ? page : activity.getWindow().getDecorView())
                .findViewById(R.id.map_category_fragment_recycler_view_maps);
    }

    /** Every map name in the list's adapter, read from rows bound off screen as the list binds them. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<CharSequence> mapNames(RecyclerView list) {
        final RecyclerView.Adapter adapter = list.getAdapter();
        final List<CharSequence> names = new ArrayList<>();
        // A fresh holder is created and bound for each position, so rows off screen are read too;
        // rows with no name view, such as other view types, add nothing.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final RecyclerView.ViewHolder holder =
                    adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            final TextView name =
                    (TextView) holder.itemView.findViewById(R.id.map_adapter_item_text_view_name);
            if (name != null) {
                names.add(name.getText());
            }
        }
        return names;
    }

    private static File screenshot(View decor) throws Exception {
        int width = decor.getWidth();
        int height = decor.getHeight();
        // A window that has not been laid out is measured and laid out at 1080 by 1920, which is
        // the configured 360 by 640 dp at xxhdpi's factor of 3.
        if (width == 0 || height == 0) {
            width = 1080;
            height = 1920;
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        final File file = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
