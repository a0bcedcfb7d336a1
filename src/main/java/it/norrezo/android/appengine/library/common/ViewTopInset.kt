/*
 * Sets a view's top margin to the given value and keeps the other margins. It throws
 * ClassCastException if the view's layout params are not MarginLayoutParams.
 */
package it.norrezo.android.appengine.library.common

import android.view.View
import android.view.ViewGroup

fun View.addTopInset(top: Int) {
    val params: ViewGroup.MarginLayoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
    params.setMargins(params.leftMargin, top, params.rightMargin, params.bottomMargin)
    this.layoutParams = params
}
