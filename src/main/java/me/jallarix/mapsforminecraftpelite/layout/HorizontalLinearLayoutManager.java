/*
 * Sizes a RecyclerView from the default display's full width instead of the parent's measure
 * specs, deriving the height from that width and a stored ratio. Both constructors keep the
 * context and ratio for onMeasure to read.
 */
package me.jallarix.mapsforminecraftpelite.layout;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;

public class HorizontalLinearLayoutManager extends LinearLayoutManager {

    private Context context;
    private float ratio;

    public HorizontalLinearLayoutManager(Context context, float ratio) {
        super(context);
        this.context = context;
        this.ratio = ratio;
    }

    public HorizontalLinearLayoutManager(Context context, int orientation,
                                         boolean reverseLayout, float ratio) {
        super(context, orientation, reverseLayout);
        this.context = context;
        this.ratio = ratio;
    }

    // Fills the screen width; the height follows that width divided by the ratio, plus 60dp.
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // The cast needs the constructor's context to be an Activity, or a ClassCastException is
        // thrown.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        int measuredWidth = display.getWidth();
        // For example, width 1080 and ratio 1.5 give 1080 / 1.5 * 0.56 = 403.2, truncated to 403.
        int measuredHeight = (int) (measuredWidth / ratio * 0.56);
        float desiredExtraHeight = 60;
        float scale = context.getResources().getDisplayMetrics().density;
        // Converts 60 dp to pixels, so density 2.0 adds 120 and makes 523.
        measuredHeight += (int) (desiredExtraHeight * scale);
        // widthSpec and heightSpec are never consulted.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

}
