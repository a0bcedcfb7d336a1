/*
 * Shows a dialog where the user picks one entry from a spinner that displays labels but tracks a
 * matching list of values. onCreateDialog reads the preselected value and both lists from the
 * fragment arguments. populateSpinner then finds the index of the preselected value, binds the
 * labels through DropDownAdapter and restores that position. The item listener keeps selectedValue
 * and selectedPosition in step with the spinner, and the OK and Cancel buttons pass them to the
 * abstract onConfirm and onCancel hooks that subclasses implement.
 */
package it.norrezo.android.parkappy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

/**
 * Class BaseSelectorFragment
 *
 */

public abstract class BaseSelectorFragment extends DialogFragment {
    /**
     * The static keys name the argument bundle entries that a subclass factory such as
     * ListSelectorFragment.newInstance writes and onCreateDialog reads.
     */
    protected static String TAG = "BaseFragment";
	protected static String ARG_SELECTED_ID = "selectedId";
	protected static String ARG_LABELS = "labels";
	protected static String ARG_VALUES = "values";

    protected Spinner spinner;
    protected ArrayAdapter<String> adapter;
	/**
	 * Lets the anonymous button listeners hand this dialog fragment to the hooks.
	 */
	protected DialogFragment fragment = this;

	protected String selectedValue = "";
    /**
     * -1 means nothing is preselected and makes populateSpinner skip setSelection.
     */
    protected int selectedPosition = -1;
    protected ArrayList<String> labels = new ArrayList<>();
	protected ArrayList<String> values = new ArrayList<>();

    /**
     * The position indexes the labels shown in the spinner and is used directly on values, so
     * values needs at least as many entries as labels, or get throws IndexOutOfBoundsException.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            selectedValue = values.get(position);
            selectedPosition = position;
			Log.d(TAG, "SELECTED ID = "+selectedValue+" AND POS = "+selectedPosition);
        }
	
        // The last recorded selection is kept unchanged.
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Scans values for selectedValue without breaking out of the loop, so with duplicates the last
     * match wins: for values [a, b, a] and selectedValue "a", selectedPosition becomes 2.
     */
    protected void populateSpinner()
    {
	    Log.d(TAG, "create spinner..");
        // Starts at -1 because it is incremented before the comparison, so the first element gets
        // index 0.
        int i = -1;

        for (String value : values) {
            i++;
            // Bundle.getString returns null when a null id was stored, hence the null check.
            if(selectedValue != null && selectedValue.equals(value))
            {
                selectedPosition = i;
                Log.d(TAG, "Item Position found");
            }
        }

        // The adapter wraps labels, not values, so the spinner shows labels while the listener
        // maps positions back to values.
        adapter = new DropDownAdapter(getActivity(), R.layout.selector_dropdown, labels);

        spinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // The listener is attached before setSelection, so the preselected item the spinner
        // reports updates the fields through the same path as a user choice.
        spinner.setOnItemSelectedListener(itemSelectedListener);
		// With no match, the spinner keeps its default first item.
		if (selectedPosition >= 0) {
            Log.d(TAG, "on create spinner - mSelectedPosition ID = " + selectedPosition);
            spinner.setSelection(selectedPosition);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The view has no parent here because the AlertDialog hosts it through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.selector_string_list, null, false);

        spinner = view.findViewById(R.id.selector);
	    Log.d(TAG, "onCreateDialog");
		// Every argument is optional, and a missing key keeps the default: an empty selection and
		// empty lists.
		if (getArguments() != null)
		{
            if (getArguments().containsKey(ARG_SELECTED_ID)) {
                selectedValue = getArguments().getString(ARG_SELECTED_ID);
	            Log.d(TAG, ARG_SELECTED_ID + " = " + selectedValue);
            }
            if (getArguments().containsKey(ARG_LABELS)) {
                labels = getArguments().getStringArrayList(ARG_LABELS);
	            Log.d(TAG, ARG_LABELS + " = " + labels);
            }
            if (getArguments().containsKey(ARG_VALUES)) {
                values = getArguments().getStringArrayList(ARG_VALUES);
	            Log.d(TAG, ARG_VALUES + " = " + values);
            }
		}
		// Must run after the spinner lookup and the argument reads, because it uses spinner,
		// selectedValue and values.
		populateSpinner();
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
						// Passes the last selection the spinner reported, or otherwise the
						// preselected value from the arguments.
						onConfirm(fragment, selectedValue, selectedPosition);
                    }
                })
                .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
						// The subclass hook runs before the dialog is cancelled.
						onCancel(fragment);
                        BaseSelectorFragment.this.getDialog().cancel();
                    }
                });

        Dialog dialog = builder.create();

        dialog.setTitle(getActivity().getResources().getString(R.string.selector_dialog_generic_title));

        return dialog;

    }

    abstract public void onConfirm(DialogFragment fragment, String selectedValue, int position);

    abstract public void onCancel(DialogFragment fragment);

    /**
     * Renders the open drop-down rows with selector_item, while the closed spinner uses the layout
     * given to the constructor.
     */
    class DropDownAdapter extends ArrayAdapter<String> {
        protected ArrayList<String> items;

        public DropDownAdapter(FragmentActivity context, int viewId, ArrayList<String> items) {
            super(context, viewId, items);
            this.items = items;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView is reused, and a new row is inflated only when there is none.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.selector_item, parent, false);
            }
            TextView labelView = (TextView) convertView.findViewById(R.id.spinnerText);
            labelView.setText(items.get(position));
            return convertView;
        }
    }
}
