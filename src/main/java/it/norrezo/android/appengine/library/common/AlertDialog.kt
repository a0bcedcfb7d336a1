/*
 * Builds and shows the library's modal dialogs: a progress spinner and a completion message. Both
 * are inflated from layouts through getAlertDialog, which picks a dim or non-dim dialog style and
 * sets whether a touch outside cancels the dialog. The text views keep their layout state unless
 * text is passed, in which case they are filled and made visible. Views are looked up only after
 * show(), once the inflated layout is attached to the dialog.
 */
package it.norrezo.android.appengine.library.common

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import it.norrezo.android.appengine.library.R

fun showProgressDialog(context: Context, dimEnabled: Boolean = false, text: String? = null): AlertDialog {
    return showProgressDialog(context, dimEnabled, text, false)
}

fun showProgressDialog(context: Context, dimEnabled: Boolean = false, text: String? = null, background: Boolean = false): AlertDialog {
    // The progress dialog cannot be cancelled, by a back press or by an outside touch.
    val alertDialog = getAlertDialog(context, if(background) R.layout.progress_dialog_background else R.layout.progress_dialog, false, dimEnabled)
    alertDialog.setCancelable(false)
    alertDialog.show()
    // The container drawable of the background layout gets alpha 235 out of 255, which leaves it
    // nearly opaque.
    if(background) (alertDialog.findViewById<LinearLayout>(R.id.container)?.background!!).alpha = 235
    if(text != null) {
        alertDialog.findViewById<TextView>(R.id.text)?.let {
            it.text = text
            it.visibility = View.VISIBLE
        }
    }
    val value = TypedValue()
    // The spinner tint comes from a theme attribute chosen by the dim setting. The caller's theme
    // is used first and the dialog's own theme is the fallback; if both resolve to 0, the tint
    // from the layout stays unchanged.
    context.theme.resolveAttribute(if(dimEnabled) R.attr.indeterminateProgressColorDimEnabled else R.attr.indeterminateProgressColorDimDisabled , value, true)
    val primaryColor = value.data
    val typedValue = TypedValue()
    val theme = alertDialog.context.theme
    theme.resolveAttribute(if(dimEnabled) R.attr.indeterminateProgressColorDimEnabled else R.attr.indeterminateProgressColorDimDisabled, typedValue, true)
    val color = typedValue.data
    alertDialog.findViewById<ProgressBar>(R.id.progress_bar)?.let {
        if(primaryColor != 0 || color != 0) {
            it.indeterminateTintList = ColorStateList.valueOf(if(primaryColor != 0) primaryColor else color)
        }
    }
    return alertDialog
}

fun showCompletedDialog(context: Context, message: String?, dimEnabled: Boolean = false): AlertDialog {
    val alertDialog = getAlertDialog(context, R.layout.completed_dialog, false, dimEnabled)
    alertDialog.show()
    if(message != null) {
        alertDialog.findViewById<TextView>(R.id.message)?.let {
            it.text = message
            it.visibility = View.VISIBLE
        }
    }
    return alertDialog
}

fun getAlertDialog(context: Context, layout: Int, setCancellationOnTouchOutside: Boolean, dimEnabled: Boolean): AlertDialog {
    val layoutInflater = LayoutInflater.from(context)
    val builderDialog = AlertDialog.Builder(context, if(dimEnabled) R.style.MyDialogDimEnabled else R.style.MyDialogDimDisabled)
    // The view is inflated with no parent because the dialog supplies its own container.
    val dialogView = layoutInflater.inflate(layout, null)
    builderDialog.setView(dialogView)
    val alertDialog: AlertDialog = builderDialog.create()
    alertDialog.setCanceledOnTouchOutside(setCancellationOnTouchOutside)
    return alertDialog
}
