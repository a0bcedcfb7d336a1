/*
 * Receives a ScrollViewExt's scroll changes, with new and old offsets, and scroll stops.
 */
package it.norrezo.android.parkappy;

abstract public interface ScrollViewExtListener {

    void onScrollChanged(ScrollViewExt scrollView,
                         int x, int y, int oldx, int oldy);

    void onScrollStopped(ScrollViewExt scrollView);
}
