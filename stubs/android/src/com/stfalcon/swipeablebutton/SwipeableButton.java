// Stand-in for stfalcon's SwipeableButton (com.stfalcon.swipeablebutton, not served by any registry): a swipe-to-confirm
// control. Dragging the knob from the left across at least half of the track checks the button and calls the swiped-on
// listener; a shorter drag springs back. A checked or disabled button ignores touches.
package com.stfalcon.swipeablebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SwipeableButton extends FrameLayout {
    private final TextView label;
    private final View knob;
    private boolean checked;
    private float downX;
    private Runnable onSwipedOnListener;

    public SwipeableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            setBackgroundColor(0xFFE0E0E0);
        }
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(0xFF212121);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        knob = new View(context);
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        addView(knob, new LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL));
        refresh();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        refresh();
    }

    /**
     * Switches at once with no animation, unlike the library, which animates the knob to its new
     * place.
     */
    public void setCheckedAnimated(boolean checked) {
        setChecked(checked);
    }

    public void setOnSwipedOnListener(Runnable listener) {
        onSwipedOnListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        refresh();
    }

    private int track() {
        return Math.max(0, getWidth() - knob.getWidth());
    }

    private void refresh() {
        label.setText(checked ? "Confirmed" : "Swipe to confirm");
        knob.setBackgroundColor(checked ? 0xFFC62828 : 0xFF616161);
        knob.setTranslationX(checked ? track() : 0);
        setAlpha(isEnabled() ? 1f : 0.5f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || checked) return false;
        float dragged = Math.max(0, Math.min(track(), event.getX() - downX));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                knob.setTranslationX(dragged);
                return true;
            case MotionEvent.ACTION_UP:
                if (track() > 0 && dragged >= track() / 2f) {
                    setChecked(true);
                    if (onSwipedOnListener != null) onSwipedOnListener.run();
                } else {
                    refresh();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                refresh();
                return true;
            default:
                return false;
        }
    }
}
