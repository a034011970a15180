/*
 * Lists maps for a RecyclerView as items with a preview image and a name, and sizes every item
 * once at construction from the screen width. The grid constructor divides the width by the span
 * count. The row constructor divides it by a ratio, or uses the full width when not horizontal.
 * Item views take that width and a fixed image height at creation, and binding fills in the name,
 * the first image and a click handler that reports the bound map. Ad positions, up to maxAdCount,
 * are empty views.
 */
package me.jallarix.mapsforminecraftpelite;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import me.jallarix.paging.PagingAdapter;

/**
 * Shows maps as rows of preview image and name. Grids size each row from the screen width divided
 * by the span count; horizontal rows from the screen width divided by the ratio.
 */
public class MapAdapter extends PagingAdapter {

    public interface OnMapClickListener {
        void onMapClick(Map map);
    }

    private Context context;
    private List<Map> maps;
    private OnMapClickListener onMapClickListener;
    /**
     * Zero for grids; the row constructor takes it from the caller and reports it through
     * getMaxAdCount.
     */
    private int maxAdCount;

    /**
     * Both sizes are computed once from the width at construction, so a later rotation is
     * reflected only by a new adapter.
     */
    private int itemWidth;
    private int imageHeight;

    /**
     * For grids: each of the spanCount columns gets an equal share of the screen width. No ad rows.
     */
    public MapAdapter(Context context, List<Map> maps, OnMapClickListener onMapClickListener, int spanCount) {
        this.context = context;
        this.maps = maps;
        this.onMapClickListener = onMapClickListener;
        this.maxAdCount = 0;

        // Integer division, then a truncating cast: on a 1080 px screen with 2 spans the item is
        // 540 px wide and the image is (int)(540 × 0.564) = 304 px high.
        itemWidth = getScreenWidth() / spanCount;
        // Same aspect as MapDetailsFragment's preview
        imageHeight = (int) (itemWidth * 0.564);
    }

    /**
     * For rows of related maps: in a horizontal row each item is the screen width divided by the
     * ratio, so 1.5 shows one and a half maps at a time.
     */
    public MapAdapter(Context context, List<Map> maps, OnMapClickListener onMapClickListener, float ratio, boolean horizontal, int maxAdCount) {
        this.context = context;
        this.maps = maps;
        this.onMapClickListener = onMapClickListener;
        this.maxAdCount = maxAdCount;

        // With ratio 1.5 on a 1080 px screen the item is (int)(720.0) = 720 px wide and the image
        // is 406 px high; when not horizontal, each item takes the whole width.
        itemWidth = horizontal ? (int) (getScreenWidth() / ratio) : getScreenWidth();
        imageHeight = (int) (itemWidth * 0.564);
    }

    /**
     * Replaces the shown list, e.g. with the accumulated pages.
     */
    public void updateMaps(List<Map> maps) {
        this.maps = maps;
        // Rebinds every row, because nothing here tracks which maps were added or changed.
        notifyDataSetChanged();
    }

    private int getScreenWidth() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getWidth();
    }

    @Override
    public int getContentCount() {
        // Only the maps are counted here; ad rows are reported separately through getMaxAdCount.
        return maps.size();
    }

    @Override
    public int getMaxAdCount() {
        return maxAdCount;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.map_adapter_item, parent, false);

        // The inflated view has layout params from the parent because inflation was given the
        // parent without attaching. Overwriting the width makes every item exactly the computed
        // share.
        ViewGroup.LayoutParams itemLayoutParams = view.getLayoutParams();
        itemLayoutParams.width = itemWidth;
        view.setLayoutParams(itemLayoutParams);

        MapViewHolder mapViewHolder = new MapViewHolder(view);
        // The image fills the item's width and gets a fixed height, so every row keeps the same
        // aspect before and after the image loads.
        ViewGroup.LayoutParams imageLayoutParams = mapViewHolder.imageView.getLayoutParams();
        imageLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        imageLayoutParams.height = imageHeight;
        mapViewHolder.imageView.setLayoutParams(imageLayoutParams);

        return mapViewHolder;
    }

    /**
     * There is no ad network, so an ad position is a plain empty row.
     */
    @Override
    public RecyclerView.ViewHolder createAdViewHolder(ViewGroup parent) {
        return new RecyclerView.ViewHolder(new View(context)) {
        };
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position is used directly as an index into maps.
        final Map map = maps.get(position);
        MapViewHolder mapViewHolder = (MapViewHolder) holder;

        mapViewHolder.nameTextView.setText(map.getName());
        // The preview is always the map's first image, index 0.
        Glide.with(context)
                .load(map.getImageUrl(0))
                .into(mapViewHolder.imageView);

        // Holders are recycled, so the listener is set on every bind; it captures the final map,
        // so a click reports the map bound last.
        mapViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMapClickListener.onMapClick(map);
            }
        });
    }

    private static class MapViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView nameTextView;

        MapViewHolder(View itemView) {
            super(itemView);
            // The child views are looked up once per holder, not on every bind.
            imageView = (ImageView) itemView.findViewById(R.id.map_adapter_item_image_view);
            nameTextView = (TextView) itemView.findViewById(R.id.map_adapter_item_text_view_name);
        }
    }

}
