/*
 * Draws one swatch as a filled circle of its ARGB color. It adds a dark gray ring when highlighted
 * and a centred check icon when checked. check, uncheck and highlight only set the flags and call
 * invalidate, so the picture changes on the next onDraw. Nothing here clears highlighted once it
 * is set.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom View that displays a single color swatch circle.
 * Supports normal, checked (check mark), and highlighted (gray circle) states.
 */
public class ColorSwatchView extends View {

    Paint paint;
    int color;
    public boolean checked = false;
    public boolean highlighted = false;

    /**
     * attrs and defStyle go straight to View; the color stays fixed for the view's lifetime and
     * feeds the fill paint.
     */
    public ColorSwatchView(Context context, AttributeSet attrs, int defStyle, int color) {
        super(context, attrs, defStyle);
        this.color = color;
        initPaint();
    }

    public void highlight() {
        highlighted = true;
        invalidate();
    }

    public void initPaint() {
        paint = new Paint();
        paint.setColor(color);
    }

    public void check() {
        checked = true;
        invalidate();
    }
    public void uncheck() {
        checked = false;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null) {
            return;
        }

        // Draw highlight ring if highlighted
        if (highlighted) {
            Paint highlightPaint = new Paint();
            highlightPaint.setStrokeWidth(3);
            highlightPaint.setStyle(Paint.Style.STROKE);
            highlightPaint.setColor(Color.DKGRAY);
            // The ring is drawn before the fill circle with the same radius, so the fill covers
            // the inner half of the stroke.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, highlightPaint);
        }

        // Draw the color circle
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, paint);

        // Draw checkmark if checked
        if (checked) {
            // The icon is scaled to half the view's size and drawn at a quarter offset, which
            // centres it; the copy gives a mutable ARGB_8888 bitmap.
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.check_icon);
            b = Bitmap.createScaledBitmap(b, getWidth() / 2, getHeight() / 2, false);
            b = b.copy(Bitmap.Config.ARGB_8888, true);
            Paint iconPaint = new Paint();
            int r = Color.red(color);
            int g = Color.green(color);
            int bl = Color.blue(color);
            // Weighted perceived brightness. White gives 255 and yellow (255,255,0) about 246, so
            // both get a black icon. Pure red gives about 125 and keeps the icon's own colors.
            int hsp = (int) Math.sqrt(r * r * .241 + g * g * .691 + bl * bl * .068);
            if (hsp >= 215) {
                iconPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
            }
            canvas.drawBitmap(b, getWidth() / 4, getHeight() / 4, iconPaint);
        }
    }
}
