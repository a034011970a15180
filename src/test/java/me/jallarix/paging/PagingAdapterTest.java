/*
 * Plain JUnit checks of PagingAdapter's position arithmetic; an anonymous subclass supplies only
 * the counts and records which content index each bind receives.
 */
package me.jallarix.paging;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;

public class PagingAdapterTest {

    private int boundPosition;

    private PagingAdapter adapter(final int contentCount, final int maxAdCount) {
        return new PagingAdapter() {
            public int getContentCount() { return contentCount; }
            public int getMaxAdCount() { return maxAdCount; }
            public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) { return null; }
            public RecyclerView.ViewHolder createAdViewHolder(ViewGroup parent) { return null; }
            public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) { boundPosition = position; }
        };
    }

    /**
     * Preset to -1 so that a position bound as an ad, where no item bind happens, reads back as
     * -1.
     */
    private int contentAt(PagingAdapter adapter, int position) {
        boundPosition = -1;
        adapter.onBindViewHolder(null, position);
        return boundPosition;
    }

    @Test
    public void adsSitAtTwoAndEveryTwelfthUpToTheCapAndContentShiftsPastThem() {
        PagingAdapter a = adapter(30, 2);
        // 30 items plus the 2 ads the cap allows.
        assertEquals(32, a.getItemCount());
        assertTrue(a.isAdPosition(2) && a.isAdPosition(14));
        // 26 would be the third ad slot (2, 14, 26), but the cap is 2.
        assertFalse(a.isAdPosition(0) || a.isAdPosition(3) || a.isAdPosition(26));
        assertEquals(1, a.getItemViewType(14));
        assertEquals(0, a.getItemViewType(15));
        assertEquals(2, a.getAdCountBefore(31));
        assertEquals(1, contentAt(a, 1));
        assertEquals(-1, contentAt(a, 2));
        // Position 15 has both ads before it, so it shows content 15 - 2 = 13.
        assertEquals(13, contentAt(a, 15));
        assertEquals(29, contentAt(a, 31));
        // With 3 items the positions hold content 0, content 1, the ad at 2, then content 2 at
        // position 3.
        for (int count : new int[]{3, 14}) { // below the cap: the last item still shows after the last ad
            PagingAdapter fewer = adapter(count, 2);
            assertEquals(count - 1, contentAt(fewer, fewer.getItemCount() - 1));
        }
    }

    @Test
    public void withoutAdsEveryPositionIsContent() {
        PagingAdapter a = adapter(30, 0);
        assertEquals(30, a.getItemCount());
        assertFalse(a.isAdPosition(2));
        assertEquals(0, a.getItemViewType(2));
        assertEquals(2, contentAt(a, 2));
        assertEquals(29, contentAt(a, 29));
    }
}
