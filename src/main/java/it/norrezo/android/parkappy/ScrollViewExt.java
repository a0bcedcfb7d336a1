/*
 * Extends ScrollView over a LinearLayout of rows to report when scrolling has stopped and which
 * row sits at the selection point. Every scroll change restarts a 200 ms timer; when it fires with
 * the finger up, the listener gets onScrollStopped. If the timer already ran while the finger was
 * down, the lift reports instead. Turning scrolling off blocks drags but not scrolls set from
 * code.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ScrollViewExt extends ScrollView {

  private ScrollViewExtListener scrollListener = null;
  private boolean scrollEnabled = true;
  protected Runnable scrollEndRunnable = null;
  protected boolean isScrolling = false;
  protected boolean isTouching = false;
  protected String tag = "";

  public ScrollViewExt(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollViewExtListener getOnScrollListener() { return scrollListener; }

  protected int getRowHeight() {
    int ret = 0;
    LinearLayout layout = (LinearLayout) getChildAt(0);
    if (layout.getChildCount() > 0) {
      // Measures child 1 rather than child 0, so the row height comes from the second child.
      View firstRow = layout.getChildAt(1);
      ret = firstRow.getHeight();
    }
    return ret;
  }

  public int getRowOffsetHeight() {
    return (getRowHeight() / 3);
  }

  public int getSelectedElement() {
    // A third of a row is added before dividing. For example, rows 90 tall and scrollY 200 give
    // (200 + 30) / 90 = row 2. The result is capped at child count minus 3, so 10 children allow
    // at most 7.
    int state = getScrollY() + getRowOffsetHeight();
    int rowHeight = getRowHeight();
    int selectedElement = 0;
    LinearLayout layout = (LinearLayout) getChildAt(0);
    if (rowHeight > 0) {
      selectedElement = state / rowHeight;
    }
    if (selectedElement >= (layout.getChildCount() - 2)) {
      selectedElement = layout.getChildCount() - 3;
    }
    return selectedElement;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (!scrollEnabled) {
      return false;
    }
    return super.onInterceptTouchEvent(ev);
  }

  int offset = 0;

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);

    if (Math.abs(oldt - t) > 0) {
      if (scrollEndRunnable != null) {
        removeCallbacks(scrollEndRunnable);
      }
      scrollEndRunnable = new Runnable() {
        @Override
        public void run() {
          // Reports only if a drag took place and the finger is up. If the finger is still down,
          // isScrolling is cleared silently and the later ACTION_UP makes the report.
          if (isScrolling && !isTouching && scrollListener != null) {
            scrollListener.onScrollStopped(ScrollViewExt.this);
          }
          isScrolling = false;
          scrollEndRunnable = null;
        }
      };
      postDelayed(scrollEndRunnable, 200);
    }

    if (scrollListener != null) {
      scrollListener.onScrollChanged(ScrollViewExt.this, l, t, oldl, oldt);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    switch (ev.getAction()) {
      case MotionEvent.ACTION_MOVE:
        if (!scrollEnabled) {
          return false;
        }
        isTouching = true;
        isScrolling = true;
        break;
      case MotionEvent.ACTION_UP:
        // isTouching is set only by ACTION_MOVE, so a plain tap never reports. This branch fires
        // when a drag was held still long enough for the timer to clear isScrolling.
        if (isTouching && !isScrolling && scrollListener != null) {
          scrollListener.onScrollStopped(ScrollViewExt.this);
        }
        isTouching = false;
        break;
    }
    return super.onTouchEvent(ev);
  }

  /**
   * Set ScrollView scroll change listener
   *
   * @param scrollViewListener
   */
  public void setScrollViewListener(ScrollViewExtListener scrollViewListener) {
    this.scrollListener = scrollViewListener;
  }

  public void setScrollingEnabled(boolean enabled) {
    this.scrollEnabled = enabled;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }
}
