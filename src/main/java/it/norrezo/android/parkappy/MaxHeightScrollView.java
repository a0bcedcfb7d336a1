/*
 * Implements a ScrollView whose height is capped by a maxHeight layout attribute, so short content
 * shrinks the view and longer content scrolls inside the cap.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MaxHeightScrollView extends ScrollView {

    public int maxHeight;
    private final int defaultMaxHeight = 200;

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(isInEditMode()) return;
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs){
        if (attrs == null) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
        // Without the attribute the cap is 200 pixels; in the layout editor or with null attrs,
        // maxHeight stays 0.
        maxHeight = a.getDimensionPixelSize(0, defaultMaxHeight);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST replaces the parent's height spec. With maxHeight 200, content 120 tall measures
        // 120 and content 500 tall measures 200.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
