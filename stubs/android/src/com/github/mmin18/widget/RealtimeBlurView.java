// Stand-in for RealtimeBlurView (com.github.mmin18.widget, not served by any registry): a plain view that veils what lies
// behind it with the library's default translucent white overlay instead of blurring it.
package com.github.mmin18.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RealtimeBlurView extends View {
    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            setBackgroundColor(0xAAFFFFFF);
        }
    }
}
