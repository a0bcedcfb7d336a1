package headercallback;

import android.view.View;
import android.view.ViewGroup;

/**
 * Resizes a sticky header as its list scrolls: the header shrinks from its expanded height to its
 * collapsed height over the first (expanded - collapsed) pixels of scrolling. Subclasses restyle
 * the header in onHeaderScrolled after calling super.
 */
public class StickyHeaderCallback {

    private View headerView;
    private int expandedHeight;
    private int collapsedHeight;
    private double collapseProgress = 0;

    /**
     * Called by the decoration before any scroll is reported.
     */
    public void attach(View headerView, int expandedHeight, int collapsedHeight) {
        this.headerView = headerView;
        this.expandedHeight = expandedHeight;
        this.collapsedHeight = collapsedHeight;
    }

    /**
     * position is the list's vertical scroll offset in pixels.
     */
    public void onHeaderScrolled(int position) {
        int range = expandedHeight - collapsedHeight;
        collapseProgress = range > 0 ? Math.min(1.0, Math.max(0, position) / (double) range) : 0;
        ViewGroup.LayoutParams params = headerView.getLayoutParams();
        params.height = expandedHeight - (int) Math.round(collapseProgress * range);
        headerView.setLayoutParams(params);
    }

    public View getHeaderView() {
        return headerView;
    }

    public double getCollapseProgress() {
        return collapseProgress;
    }

    public HeaderState getHeaderState() {
        return HeaderState.defaultState();
    }
}
