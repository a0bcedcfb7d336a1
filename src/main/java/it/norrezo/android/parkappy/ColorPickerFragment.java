/*
 * Builds a horizontally scrolling row of circular color swatches from the color_picker_colors
 * array and keeps at most one of them checked. A tap checks a swatch, updates selectedColor and
 * hasSelection, and reports the hex string to the registered ColorPickerListener. The programmatic
 * calls selectColor, scrollToSwatch and highlightSwatch need the row to exist and be measured.
 * Until then they store their argument in the pending fields. onCreateView and a one-shot global
 * layout listener replay those values once the view exists and has a non-zero width.
 */
package it.norrezo.android.parkappy;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;

/**
 * A reusable fragment that displays a horizontal row of color swatches.
 */
public class ColorPickerFragment extends Fragment {

    /**
     * Callback for user-driven changes; onColorSelected receives the hex without '#', exactly as
     * getSelectedHex produces it.
     */
    public interface ColorPickerListener {
        void onColorSelected(ColorPickerFragment fragment, String hexColor);
        void onSelectionCleared();
    }

    private TableRow row;
    private HorizontalScrollView scrollView;
    private ColorPickerListener listener;
    /**
     * Set only by the layout listener once the scroll view has a width. It is reset in
     * onCreateView because every new view hierarchy must be measured again.
     */
    private boolean laidOut = false;
    /**
     * Values waiting for the view: a hex color, an index to centre on and an index to highlight;
     * null and -1 mean nothing is pending.
     */
    protected String pendingHexColor = null;
    protected int pendingSelection = -1;
    protected int pendingScroll = -1;
    protected int selectedColor = -1;
    /**
     * When true, clicking an already-selected swatch will deselect it.
     */
    protected boolean allowDeselect = false;
    protected boolean hasSelection = false;

    public String getSelectedHex() {
        // Null unless a swatch was tapped since the last clear, because selectColor alone never
        // sets hasSelection.
        if (!hasSelection) return null;
        // toHexString of an opaque ARGB int has eight digits, so dropping the first two removes
        // the alpha byte: 0xFFFF0000 gives "ffff0000", then "FF0000".
        return Integer.toHexString(selectedColor).substring(2).toUpperCase();
    }

    /**
     * Draws the highlight ring on the swatch at index. Before onCreateView the index waits in
     * pendingScroll; before layout it also registers the layout listener.
     */
    public void highlightSwatch(int index) {
        if(scrollView!=null) {
            if(!laidOut) {
                pendingScroll = index;
                runWhenLaidOut();
            } else {
                // An index past the end of the row yields null, which the instanceof check skips.
                View child = row.getChildAt(index);
                if (child instanceof ColorSwatchView) {
                    Log.i("ColorPickerFragment","entro in 4");
                    ((ColorSwatchView) child).highlight();
                }
            }
        } else {
            pendingScroll = index;
        }
    }

    public void runWhenLaidOut() {
        // Each call adds its own listener. The listener waits for a layout pass in which the
        // scroll view has a width, removes itself, then replays pending work in a fixed order:
        // color check, centring scroll, highlight. Each pending value is cleared before its
        // replay, so the call, now laid out, acts at once instead of storing the value again.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(scrollView.getWidth()>0) {
                            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            laidOut = true;
                            if (pendingHexColor != null) {
                                String hex = pendingHexColor;
                                pendingHexColor = null;
                                selectColor(hex);
                            }
                            if (pendingSelection >= 0) {
                                int idx = pendingSelection;
                                pendingSelection = -1;
                                scrollToSwatch(idx);
                            }
                            if (pendingScroll >= 0) {
                                int idx = pendingScroll;
                                pendingScroll = -1;
                                highlightSwatch(idx);
                            }
                        }
                    }
                });
    }

    /**
     * Checks every swatch whose color equals the given hex (without '#', e.g. "FF0000") and
     * unchecks the rest, scrolling to each match. Unlike a tap, it leaves selectedColor and
     * hasSelection unchanged and does not call the listener.
     */
    public void selectColor(String hexColor) {
        if(scrollView!=null) {
            if(!laidOut) {
                pendingHexColor = hexColor;
                runWhenLaidOut();
            } else {
                // Parsing "#RRGGBB" yields an opaque color, so only swatches with full alpha can
                // match; malformed input makes parseColor throw IllegalArgumentException.
                int colorINT = Color.parseColor("#"+hexColor);
                for (int i = 0; i < row.getChildCount(); i++) {
                    View child = row.getChildAt(i);
                    if (child instanceof ColorSwatchView) {
                        ColorSwatchView colorView = ((ColorSwatchView) child);
                        colorView.uncheck();
                        if(colorView.getColor()==colorINT) {
                            colorView.check();
                            scrollToSwatch(i);
                        }
                    }
                }
            }
        } else {
            pendingHexColor = hexColor;
        }
    }

    /**
     * Scrolls so the swatch at index sits centred on the display, or stores the index in
     * pendingSelection until layout.
     */
    public void scrollToSwatch(int index) {
        View child = row.getChildAt(index);
        ColorSwatchView colorView = ((ColorSwatchView) child);
        float density = getContext().getResources().getDisplayMetrics().density;
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int singleColorWidth = 45;
        int colorsMarginHorizontal = 5;
        // Expected row width in pixels, mirroring onCreateView: n swatches of 45dp, n-1 gaps of
        // 5dp, plus the 10dp outer margins at both ends. With 20 colors at density 2 this is (900
        // + 95 + 20) * 2 = 2030 px.
        float colorsWidth = (row.getChildCount() * singleColorWidth + (row.getChildCount() - 1) * colorsMarginHorizontal + 20) * density;
        if(!laidOut) {
            pendingSelection = index;
            runWhenLaidOut();
        } else {
            // Left edge minus half the free space. A swatch at x 900 with width 90 on a 1080 px
            // display gives 900 - 495 = 405, which lies inside 0..950 for a 2030 px row and is
            // kept.
            int targetScrollX = (int) colorView.getX() - (screenWidth - colorView.getWidth()) / 2;
            if (targetScrollX < 0) targetScrollX = 0;
            else if (targetScrollX > (colorsWidth-screenWidth))
                targetScrollX = (int) (colorsWidth-screenWidth);
            scrollView.scrollTo(targetScrollX,0);
        }
    }

    public void setListener(ColorPickerListener listener) {
        this.listener = listener;
    }

    /**
     * Unchecks all swatches and notifies the listener. selectedColor keeps its old value, but
     * getSelectedHex returns null because hasSelection is false. It reads row directly, so the
     * view must already exist.
     */
    public void clearSelection() {
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child instanceof ColorSwatchView) {
                ((ColorSwatchView) child).uncheck();
            }
        }
        hasSelection = false;
        if (listener != null) {
            listener.onSelectionCleared();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("ColorPickerFragment", "ColorPickerFragment onCreateView!");
        // Every new view must be measured before deferred work can run.
        laidOut = false;
        scrollView = (HorizontalScrollView) inflater.inflate(R.layout.fragment_color_picker, container, false);
        row = scrollView.findViewById(R.id.table_row);
        Log.i("ColorPickerFragment","TABLE ROW "+row);
        // calculate margin ...
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // convert the DP into pixel
        int pixel = (int) (45.0F * scale);
        int marginPixel = (int) (5.0F * scale);
        int firstmarginPixel = (int) (10.0F * scale);

        // prepare colors
        TableRow.LayoutParams lp = new TableRow.LayoutParams(pixel, pixel);
        lp.topMargin = marginPixel;
        lp.bottomMargin = marginPixel;
        lp.rightMargin = marginPixel;
        lp.leftMargin = 0;

        // prepare colors - first
        TableRow.LayoutParams lpFirst = new TableRow.LayoutParams(pixel, pixel);
        lpFirst.topMargin = marginPixel;
        lpFirst.bottomMargin = marginPixel;
        lpFirst.rightMargin = marginPixel;
        lpFirst.leftMargin = firstmarginPixel;

        // prepare colors - last
        TableRow.LayoutParams lpLast = new TableRow.LayoutParams(pixel, pixel);
        lpLast.topMargin = marginPixel;
        lpLast.bottomMargin = marginPixel;
        lpLast.rightMargin = firstmarginPixel;
        lpLast.leftMargin = 0;

        final int[] cols = getContext().getResources().getIntArray(R.array.color_picker_colors);

        for (int i = 0; i < cols.length; i++) {
            int col = cols[i];
            ColorSwatchView colorView = new ColorSwatchView(getContext(), null, 0, col);
            // An array with a single color takes only this branch, so that swatch gets the 10dp
            // left margin but a 5dp right one.
            if(i==0) colorView.setLayoutParams(lpFirst);
            else {
                if (i == (cols.length - 1))
                    colorView.setLayoutParams(lpLast);
                else
                    colorView.setLayoutParams(lp);
            }
            // Holds the fragment because inside the anonymous listener, this refers to the
            // listener.
            ColorPickerFragment self = this;
            colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ColorSwatchView clickedView = (ColorSwatchView) view;
                    // A tap on the already checked swatch does nothing unless allowDeselect is
                    // set.
                    if (clickedView.checked) {
                        if (allowDeselect) {
                            // Toggle off: deselect the currently selected swatch
                            clickedView.uncheck();
                            hasSelection = false;
                            if (listener != null) {
                                listener.onSelectionCleared();
                            }
                        }
                    } else {
                        // Select: uncheck all others, check this one
                        for (int i = 0; i < row.getChildCount(); i++) {
                            View child = row.getChildAt(i);
                            if (child instanceof ColorSwatchView) {
                                ((ColorSwatchView) child).uncheck();
                            }
                        }
                        clickedView.check();
                        // State is updated before the callback, so the listener sees a consistent
                        // getSelectedHex.
                        selectedColor = clickedView.getColor();
                        hasSelection = true;
                        if (listener != null) {
                            listener.onColorSelected(self, getSelectedHex());
                        }
                    }
                }
            });
            row.addView(colorView);
        }

        // Replays values set before the view existed. Since laidOut is still false, these calls
        // store them again and register the layout listener, so the actual check and highlight
        // happen after the first measured layout. pendingSelection is not replayed here; only the
        // layout listener handles it.
        if (pendingHexColor != null) {
            String hex = pendingHexColor;
            pendingHexColor = null;
            selectColor(hex);
        }

        if (pendingScroll >= 0) {
            int idx = pendingScroll;
            pendingScroll = -1;
            highlightSwatch(idx);
        }

        return scrollView;
    }
}
