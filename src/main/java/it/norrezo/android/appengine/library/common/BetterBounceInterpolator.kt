/*
 * Maps animation progress to a bounce: 1 minus |cos(10·x·bounces/π)| times an envelope shaped by
 * energy. For example, x=0 gives 0, and x=1 gives 1 because the envelope there is 0.
 */
package it.norrezo.android.appengine.library.common

import android.view.animation.Interpolator
import kotlin.math.abs
import kotlin.math.cos

class BetterBounceInterpolator(val bounces: Int, val energy: Double) : Interpolator {
    override fun getInterpolation(x: Float): Float {
        return (-abs(cos(10 * x * bounces / Math.PI)) * getCurveAdjustment(x) + 1).toFloat()
    }

    private fun getCurveAdjustment(x: Float): Double {
        return -(2 * (1 - x) * x * energy + x * x) + 1
    }
}
