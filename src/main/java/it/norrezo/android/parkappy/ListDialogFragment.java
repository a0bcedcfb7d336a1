/*
 * Shows a list chosen from labels and keys on top of BaseSelectorFragment. newInstance packs the
 * selected id and both lists into the arguments. The confirm and cancel callbacks are forwarded to
 * the DialogCallback given through setListener.
 */
package it.norrezo.android.parkappy;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class ListDialogFragment extends BaseSelectorFragment {

    /**
     * Both onCancel and onConfirm call this directly, so setListener has to be called before the
     * dialog can close.
     */
    protected DialogCallback listener;

    public ListDialogFragment() {

    }

    public interface DialogCallback {
        void onItemSelected2(DialogFragment dialog, String key, int position);
        void onDialogClosed(DialogFragment dialog);
    }

    static public ListDialogFragment newInstance(String selectedId, ArrayList<String> labels, ArrayList<String> keys) {
        ListDialogFragment fragment = new ListDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_SELECTED_ID, selectedId);
        args.putStringArrayList(ARG_LABELS, labels);
        args.putStringArrayList(ARG_VALUES, keys);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCancel(DialogFragment dialog) {
        listener.onDialogClosed(dialog);
    }

    @Override
    public void onConfirm(DialogFragment dialog, String key, int position) {
        // Pass value on to listener
        listener.onItemSelected2(dialog, key, position);
    }

    public void setListener(DialogCallback d) {
        listener = d;
    }
}
