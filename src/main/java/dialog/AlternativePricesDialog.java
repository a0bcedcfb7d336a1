/*
 * Wraps the shared selector for a zone's alternative prices. newInstance packs the selected id and
 * the parallel label and value lists into the fragment arguments, and the selector's confirm and
 * cancel callbacks are handed straight on to the SelectionListener.
 */
package dialog;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import it.norrezo.android.parkappy.BaseSelectorFragment;

import java.util.ArrayList;

/**
 * Selector of a zone's alternative prices: labels are the tariffs' names, values their ids.
 * Confirm and cancel go to the SelectionListener.
 */
public class AlternativePricesDialog extends BaseSelectorFragment {

    public interface SelectionListener {
        void onPositiveClick(DialogFragment dialog, String selectedItemId, int position);
        void onCancel(DialogFragment dialog);
    }

    /**
     * Not kept in the arguments, so setListener has to run on this instance before the user
     * confirms or cancels, since both callbacks call it directly.
     */
    protected SelectionListener listener;

    public static AlternativePricesDialog newInstance(String selectedId, ArrayList<String> labels, ArrayList<String> values) {
        AlternativePricesDialog dialog = new AlternativePricesDialog();
        Bundle args = new Bundle();
        args.putString(ARG_SELECTED_ID, selectedId);
        args.putStringArrayList(ARG_LABELS, labels);
        args.putStringArrayList(ARG_VALUES, values);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConfirm(DialogFragment fragment, String selectedValue, int position) {
        listener.onPositiveClick(fragment, selectedValue, position);
    }

    @Override
    public void onCancel(DialogFragment fragment) {
        listener.onCancel(fragment);
    }
}
