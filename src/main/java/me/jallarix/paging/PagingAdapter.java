/*
 * RecyclerView adapter base that inserts ads among content rows. The first ad sits at
 * getAdOffset() and later ones every getAdInterval() positions, up to getMaxAdCount() ads. Each
 * adapter position is classed as ad or content and mapped to an ad or content index by counting
 * the ads before it. Subclasses supply the counts and holders and override the bind methods.
 */
package me.jallarix.paging;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class PagingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public abstract int getContentCount();

    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder createAdViewHolder(ViewGroup parent);

    public abstract int getMaxAdCount();

    @Override
    public int getItemCount() {
        return getContentCount() + getAdCount();
    }

    private int getAdCount() {
        if (getAdOffset() > getContentCount()) return 0;
        // Each ad needs a content item after it, and ads after the first are getAdInterval() - 1
        // items apart. Example: 3 content items give 1 ad and 14 give 2, before the cap is applied.
        return Math.min((int) Math.ceil((float) (getContentCount() - getAdOffset()) / (getAdInterval() - 1)), getMaxAdCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types come from getItemViewType, where 1 marks an ad.
        if (viewType == 1) {
            return createAdViewHolder(parent);
        } else {
            return createItemViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isAdPosition(position)) {
            bindAdViewHolder(holder, getAdCountBefore(position));
            return;
        }
        bindItemViewHolder(holder, position - getAdCountBefore(position));
    }

    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    public void bindAdViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    public int getAdInterval() {
        return 12;
    }

    public int getAdOffset() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (isAdPosition(position)) ? 1 : 0;
    }

    /**
     * With offset 2 and interval 12: position 1 gives ceil(-1/12) = 0, position 3 gives 1 and
     * binds content 2, and position 15 gives 2 and binds content 13. An ad position yields its own
     * ad index, 0 at position 2 and 1 at position 14.
     */
    public int getAdCountBefore(int position) {
        int amountAhead = (int) Math.ceil((float) (position - getAdOffset()) / getAdInterval());
        if (amountAhead > getMaxAdCount()) {
            return getMaxAdCount();
        }
        return amountAhead;
    }

    /**
     * With three ads allowed, positions 2, 14 and 26 are ads, while 38 fails the bound 2 + 12 * 3.
     * With the defaults, positions 0 and 1 leave a negative nonzero remainder and stay content.
     */
    public boolean isAdPosition(int position) {
        return (position < (getAdOffset() + (getAdInterval() * getMaxAdCount())) && (position - getAdOffset()) % getAdInterval() == 0);
    }

}
