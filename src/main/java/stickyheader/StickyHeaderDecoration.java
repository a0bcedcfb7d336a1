/*
 * Builds a scroll listener that keeps a header view over a RecyclerView and feeds the list's total
 * vertical scroll offset to a StickyHeaderCallback. The Builder collects the list, the header
 * view, an optional collapsed height and a callback. build() measures the header and hands it to
 * the callback with both heights. It then pads the list so its first row starts below the header,
 * replays the callback's saved collapse state as an offset, and registers the listener on the
 * list.
 */
package stickyheader;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import headercallback.HeaderState;
import headercallback.StickyHeaderCallback;

/**
 * Keeps a header view over the top of a RecyclerView and collapses it as the list scrolls,
 * reporting each scroll to its StickyHeaderCallback.
 */
public class StickyHeaderDecoration extends RecyclerView.OnScrollListener {

    private final StickyHeaderCallback callback;

    private StickyHeaderDecoration(StickyHeaderCallback callback) {
        this.callback = callback;
    }

    public static Builder with(RecyclerView recyclerView) {
        return new Builder(recyclerView);
    }

    public static Builder forRecyclerView(RecyclerView recyclerView) {
        return new Builder(recyclerView);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // The absolute offset from the top of the list is passed, not dy, so the callback's header
        // position cannot drift over many small scroll events.
        callback.onHeaderScrolled(recyclerView.computeVerticalScrollOffset());
    }

    public static class Builder {
        private final RecyclerView recyclerView;
        private View header;
        /**
         * Any negative value counts as unset in build(), which then uses the expanded height for
         * both.
         */
        private int collapsedHeight = -1;
        private StickyHeaderCallback callback;

        Builder(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public Builder setHeader(int headerViewId, ViewGroup container) {
            header = container.findViewById(headerViewId);
            return this;
        }

        /**
         * Without a collapsed height the header keeps its full height.
         */
        public Builder setCollapsedHeight(int collapsedHeight) {
            this.collapsedHeight = collapsedHeight;
            return this;
        }

        public Builder setCallback(StickyHeaderCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * The list's first row starts below the expanded header, and the header starts in the
         * callback's header state.
         */
        public StickyHeaderDecoration build() {
            // A fixed layout height wins over the measured one: a layout-params height of 200
            // gives expanded 200 whatever getHeight() reports. setHeader must run before build(),
            // since header is read here.
            int expanded = header.getLayoutParams().height > 0 ? header.getLayoutParams().height : header.getHeight();
            int collapsed = collapsedHeight < 0 ? expanded : collapsedHeight;
            if (callback == null) callback = new StickyHeaderCallback();
            callback.attach(header, expanded, collapsed);
            if (recyclerView.getPaddingTop() < expanded) {
                recyclerView.setPadding(recyclerView.getPaddingLeft(), expanded, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
                // Turning clipping off lets rows draw in the padded band, so they scroll up under
                // the header instead of vanishing at the padding edge.
                recyclerView.setClipToPadding(false);
            }
            HeaderState state = callback.getHeaderState();
            // Example: a collapseProgress of 0.5 with heights 200 and 80 replays an offset of
            // round(0.5 * 120) = 60.
            callback.onHeaderScrolled((int) Math.round(state.collapseProgress * (expanded - collapsed)));
            StickyHeaderDecoration decoration = new StickyHeaderDecoration(callback);
            recyclerView.addOnScrollListener(decoration);
            return decoration;
        }
    }
}
