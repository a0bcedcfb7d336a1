/*
 * Runs f once, at the view's next global layout pass; the listener unregisters itself before
 * calling f, so it never fires again.
 */
package it.norrezo.android.appengine.library.common

import android.view.View
import android.view.ViewTreeObserver

inline fun View.waitForLayout(crossinline f: () -> Unit) = with(viewTreeObserver) {
    addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            viewTreeObserver.removeOnGlobalLayoutListener(this); f()
        }
    })
}
