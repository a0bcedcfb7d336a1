package it.norrezo.android.appengine.library.common

/**
 * Set on BaseActivity.backButtonListener to take over the back button.
 */
interface BackButtonPressedListener {
    fun backButtonPressed()
}
