package it.norrezo.android.parkappy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import it.norrezo.android.parkappy.model.Zona;

import java.util.ArrayList;

/**
 * Dialog with a spinner of subzone short names. OK reports the chosen index to the listener.
 */
public class SubzoneSelectorFragment extends DialogFragment {

    /**
     * Logging tag
     */
    protected static String TAG = "SubzoneSelectorFragment";

    /**
     * The Interface the class has to implement to get updates
     */
    public interface SubzoneSelectedListener {
        void onSubzoneSelected(DialogFragment dialog, int position);
    }

    /**
     * Key used to pass in the position of the subzone.
     */
    protected static String subZonePositionKey = "subZonePosition";

    /**
     * Key used to pass in the subzone list.
     */
    protected static String subZoneListKey = "subZoneList";

    /**
     * Reference to the listener to pass events too.
     */
    protected SubzoneSelectedListener listener;

    /**
     * Spinner the list
     */
    protected Spinner spinner;

    /**
     * Adapter linked to the spinner
     */
    protected ArrayAdapter<String> adapter;

    /**
     * Reference to the fragment.
     */
    DialogFragment dialogFragment = this;

    /**
     * The default position to use.
     */
    protected int selectedPosition = -1;

    /**
     * The list of subzones to use.
     */
    protected ArrayList<Zona> subzones = null;

    /**
     * Used to show the names in the spinner
     */
    ArrayList<String> subzoneNames = new ArrayList<>();

    /**
     * Create a new instance of the SubzoneSelectorFragment
     * @param subZonePosition The position in the list to use
     * @param subZones The list of subzones to show
     * @return A new instance of the fragment SubzoneSelectorFragment
     */
    public static SubzoneSelectorFragment newInstance(Integer subZonePosition,
                                                      ArrayList<Zona> subZones) {
        SubzoneSelectorFragment fragment = new SubzoneSelectorFragment();
        Bundle args = new Bundle();
        // putInt unboxes subZonePosition, so it must not be null.
        args.putInt(subZonePositionKey, subZonePosition);
        args.putSerializable(subZoneListKey, subZones);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used to populate the spinner
     */
    protected void populateSpinner() {
        // migrate the list of subZones to List<String> of subzone names.
        subzoneNames = new ArrayList<>();
        // subzones must be set before this runs. Names keep list order, so a spinner index is also
        // an index into subzones.
        for (int i = 0; i < subzones.size(); i++) {
            Zona zona = subzones.get(i);
            subzoneNames.add(zona.getSubZoneShortName());
        }

        adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, subzoneNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        spinner.setOnItemSelectedListener(itemSelectedListener);
        spinner.setSelection(selectedPosition);
    }

    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            // Only recorded here. The listener hears of it only when OK is pressed.
            selectedPosition = i;
            Log.d(TAG, "SUB ZONE SELECTED = " + selectedPosition);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {}
    };

    /**
     * Used to pass in the listener to use
     * @param listener Reference to the listener class
     */
    public void setListener (SubzoneSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the dialog showing the subzone spinner.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.subzone_selector, null, false);
        spinner = view.findViewById(R.id.subzone_selector);

        Log.d(TAG, "onCreateDialog");

        if (getArguments() != null) {
            if (getArguments().containsKey(subZonePositionKey)) {
                // Overrides the default of -1 when the argument is present.
                selectedPosition = getArguments().getInt(subZonePositionKey);
                Log.d(TAG, "subZonePosition = " + selectedPosition);
            }
            if (getArguments().containsKey(subZoneListKey)) {
                subzones = ((ArrayList<Zona>)(getArguments().getSerializable(subZoneListKey)));
                Log.d(TAG, "subzoneList = " + subzones);

            }
        }

        // Must run after spinner and subzones are assigned above.
        populateSpinner();

        builder.setView(view)
                .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the selected position to the listener
                        if (listener != null) {
                            // Nothing is reported without a listener, or when the dialog is
                            // dismissed without OK.
                            listener.onSubzoneSelected(dialogFragment, selectedPosition);
                        }
                    }
                });
        Dialog dialog = builder.create();
        dialog.setTitle(getActivity().getResources().getString(R.string.selector_dialog_subzone_title));
        return dialog;
    }
}
