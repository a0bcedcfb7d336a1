/*
 * Shows an alert with a text field and reports at most one answer per dialog instance: the typed
 * text on confirm, or null on the cancel button, back press or outside touch.
 */
package dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import app.parking.util.DeleteUserViewModel
import it.norrezo.android.parkappy.R

/**
 * Asks the user to type the confirmation word (R.string.delete) and hands the typed text, or null
 * when cancelled, to the activity's DeleteUserViewModel.
 */
class ConfirmDeleteDialog : DialogFragment() {

    /**
     * Set by the first answer, so a later button or cancel event on this instance cannot post a
     * second result.
     */
    private var answered = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val input = EditText(requireContext())
        input.hint = getString(R.string.delete)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.are_you_sure)
            .setView(input)
            .setPositiveButton(R.string.confirm) { _, _ -> answer(input.text.toString()) }
            .setNegativeButton(R.string.cancel_label) { _, _ -> answer(null) }
            .create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        answer(null)
    }

    private fun answer(text: String?) {
        if (answered) return
        answered = true
        // Scoped to the activity, so the screen observing that ViewModel gets the text after this
        // dialog is gone.
        ViewModelProvider(requireActivity()).get(DeleteUserViewModel::class.java).setDeleteResult(text)
    }
}
