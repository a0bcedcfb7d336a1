package it.norrezo.android.parkappy;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * Forwards the base selector's confirm and cancel callbacks to a ChoiceDialogListener.
 */
public class ZoneSelectorDialog extends BaseSelectorFragment {

    // Use this interface to be notified when an item is selected
    public interface ChoiceDialogListener {

        // Notify the listener with the selected id and its position
        public void onItemSelected(DialogFragment dialog, String zoneId, int position);

        // Tell to the listener the event was canceled
        public void onCancel(DialogFragment dialog);

    }

    protected ChoiceDialogListener listener;

    /**
     * Selected id, labels and ids are stored as fragment arguments under the base class keys,
     * where BaseSelectorFragment reads them.
     */
    public static ZoneSelectorDialog newInstance(String selectedId, ArrayList<String> labels,
                                          ArrayList<String> ids) {

        ZoneSelectorDialog _dialog = new ZoneSelectorDialog();

        Bundle args = new Bundle();
        args.putString(BaseSelectorFragment.ARG_SELECTED_ID, selectedId);
        args.putStringArrayList(BaseSelectorFragment.ARG_LABELS, labels);
        args.putStringArrayList(BaseSelectorFragment.ARG_VALUES, ids);
        _dialog.setArguments(args);

        return _dialog;

    }

    @Override
    public void onCancel(DialogFragment dialog) {
        // listener is used without a null check, so setListener must be called before the dialog
        // can be cancelled or confirmed.
        this.listener.onCancel( dialog );
    }

    @Override
    public void onConfirm(DialogFragment dialog, String selectedId, int position) {
        this.listener.onItemSelected( dialog, selectedId, position );
    }

    public void setListener(ChoiceDialogListener listener) {
        this.listener = listener;
    }

}
