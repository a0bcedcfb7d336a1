/*
 * Selector dialog that newInstance builds by storing the preselected id and parallel label and
 * value lists as arguments under keys from BaseSelectorFragment. Cancel and confirm callbacks from
 * that base class are passed straight to an OnDialogResultListener.
 */
package it.norrezo.android.parkappy;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class OptionSelectorDialog extends BaseSelectorFragment {

    protected OnDialogResultListener listener;

    public static OptionSelectorDialog newInstance(String selectedId, ArrayList<String> labels, ArrayList<String> values) {
        OptionSelectorDialog dialog = new OptionSelectorDialog();
        Bundle args = new Bundle();
        args.putString(ARG_SELECTED_ID, selectedId);
        args.putStringArrayList(ARG_LABELS, labels);
        args.putStringArrayList(ARG_VALUES, values);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCancel(DialogFragment dialogFragment) {
        // listener is used without a null check, so setListener must run before the user can
        // cancel or confirm, or a NullPointerException follows.
        listener.onDialogCancel(dialogFragment);
    }

    @Override
    public void onConfirm(DialogFragment dialogFragment, String selectedValue, int selectedIndex) {
        listener.onDialogOption(dialogFragment, selectedValue, selectedIndex);
    }

    public void setListener(OnDialogResultListener callback) {
        listener = callback;
    }

    public interface OnDialogResultListener {
        void onDialogOption(DialogFragment dialog, String selectedValue, int selectedIndex);

        void onDialogCancel(DialogFragment dialog);
    }
}
