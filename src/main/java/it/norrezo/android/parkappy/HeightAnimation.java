/*
 * Animation that grows or shrinks a view by writing an interpolated height into its layout params
 * and requesting a new layout on each frame.
 */
package it.norrezo.android.parkappy;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {
    private final View view;
    private final int startHeight;
    private final int endHeight;

    public HeightAnimation(View view, int startHeight, int endHeight) {
        this.view = view;
        this.startHeight = startHeight;
        this.endHeight = endHeight;
        // The start height is applied at construction, so the view jumps to startHeight before the
        // animation begins.
        view.getLayoutParams().height = startHeight; // Imposta l'altezza iniziale
        view.requestLayout(); // Forza un nuovo layout
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Calcola la nuova altezza
        int newHeight = startHeight + (int) ((endHeight - startHeight) * interpolatedTime);
        // Example: from 100 to 300 at interpolatedTime 0.25 gives 100 + (int) 50.0 = 150; the cast
        // truncates toward zero.
        view.getLayoutParams().height = newHeight; // Imposta la nuova altezza
        view.requestLayout(); // Aggiorna il layout
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
