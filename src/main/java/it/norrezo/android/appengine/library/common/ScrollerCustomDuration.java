/*
 * Scroller subclass whose startScroll multiplies every requested duration by a factor that can be
 * changed at any time, so the caller can slow down or speed up a scroll animation.
 */
package it.norrezo.android.appengine.library.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollerCustomDuration extends Scroller {

    /**
     * The default of 1 leaves durations unchanged; 2.5 turns a 200 ms scroll into 500 ms.
     */
    private double mScrollFactor = 1D;

    public ScrollerCustomDuration(Context context) {
        super(context);
    }

    public ScrollerCustomDuration(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @SuppressLint("NewApi")
    public ScrollerCustomDuration(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    /**
     * Set the factor by which the duration will change
     */
    public void setScrollDurationFactor(double scrollFactor) {
        mScrollFactor = scrollFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The int cast truncates toward zero, so 0.3 × 5 ms gives 1, not 1.5.
        super.startScroll(startX, startY, dx, dy, (int)(duration * (double)mScrollFactor));
    }

}
