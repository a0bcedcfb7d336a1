/*
 * Builds the argument bundle that BaseSelectorFragment reads, and forwards its confirm and cancel
 * hooks to a SelectionListener set through setListener.
 */
package it.norrezo.android.parkappy;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class ListSelectorFragment extends BaseSelectorFragment {

    /**
     * selectedId is matched against values, not labels, and both lists must line up by index.
     */
    public static ListSelectorFragment newInstance(String selectedId, ArrayList<String> labels, ArrayList<String> values) {
	    ListSelectorFragment f = new ListSelectorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SELECTED_ID, selectedId);
        args.putStringArrayList(ARG_LABELS, labels);
        args.putStringArrayList(ARG_VALUES, values);
        f.setArguments(args);
        return f;
    }

    public interface SelectionListener {
        void onSelected(DialogFragment dialog, String selectedValue, int position);
        void onCancelled(DialogFragment dialog);
    }
    /**
     * Must be set before either dialog button is pressed, because both hooks call it directly.
     */
    protected SelectionListener listener;
    public void setListener(SelectionListener _listener) { listener = _listener; }

    @Override
    public void onConfirm(DialogFragment fragment, String selectedValue, int position) {
        listener.onSelected(fragment, selectedValue, position);
    }

    @Override
    public void onCancel(DialogFragment fragment) {
        listener.onCancelled(fragment);
    }
}
