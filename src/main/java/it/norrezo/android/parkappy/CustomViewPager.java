/*
 * A ViewPager whose swipe paging can be turned off with setPagingEnabled. While it is off, both
 * touch interception and touch handling return false, so drags are not consumed by the pager and
 * go to its children or parents instead.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Custom ViewPager that allows toggling of user swiping (paging)
 */
public class CustomViewPager extends ViewPager {

    /**
     * Starts true, so the pager behaves normally until disabled; setCurrentItem page changes are
     * unaffected because only touch is blocked.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(this.pagingEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    public void setPagingEnabled(boolean enable) {
        this.pagingEnabled = enable;
    }
}
