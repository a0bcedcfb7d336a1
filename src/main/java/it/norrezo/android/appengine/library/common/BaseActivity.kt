/*
 * Activity base class that lets a listener take over the back button, tracks whether the activity
 * is paused, and shows a three-button alert dialog while counting open dialogs. Each button
 * handler and the cancel listener in showAlertDialog call isShowingAlertDialog(false) before their
 * action runs. This balances the increment made just before show(), so isShowingAlertDialog
 * reflects the dialogs that are still open.
 */
package it.norrezo.android.appengine.library.common

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {
    val isShowingAlertDialog: Boolean
        get() = alertDialogCount > 0
    var backButtonListener: BackButtonPressedListener? = null
    /**
     * Starts as true because the activity counts as paused until onResume runs.
     */
    var paused = true
        private set
    protected lateinit var alertDialog: AlertDialog
    private var alertDialogCount = 0

    override fun onBackPressed() {
        // A listener that is set replaces the default back handling completely.
        if (backButtonListener != null) backButtonListener!!.backButtonPressed() else super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        paused = false
    }

    fun showAlertDialog(
        title: String? = null,
        message: String? = null,
        cancelable: Boolean = true,
        cancelButtonLabel: String,
        cancelAction: (() -> Unit)? = null,
        positiveButtonLabel: String? = null,
        positiveAction: (() -> Unit)? = null,
        neutralButtonLabel: String? = null,
        neutralAction: (() -> Unit)? = null
    ) {
        alertDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setNegativeButton(cancelButtonLabel) { _: DialogInterface, _: Int ->
                isShowingAlertDialog(false); cancelAction?.let { it() }
            }
            .setPositiveButton(positiveButtonLabel) { _: DialogInterface, _: Int ->
                isShowingAlertDialog(false); positiveAction?.let { it() }
            }
            .setNeutralButton(neutralButtonLabel) { _: DialogInterface, _: Int ->
                isShowingAlertDialog(false); neutralAction?.let { it() }
            }
            .setOnCancelListener {
                // A back press or outside touch on a cancelable dialog counts as a cancel, so
                // cancelAction runs here too.
                isShowingAlertDialog(false); cancelAction?.let { it() }
            }
            .create()
        isShowingAlertDialog(true)
        alertDialog.show()
    }

    /**
     * Moves the open-dialog count up or down; each true call must be paired with a false call.
     */
    fun isShowingAlertDialog(isShowing: Boolean) {
        when (isShowing) {
            true -> {
                alertDialogCount += 1
            }
            else -> {
                alertDialogCount -= 1
            }
        }
    }
}
