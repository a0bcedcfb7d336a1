/*
 * Shows a dialog for choosing one day out of the next few, starting with today, and reports it as
 * a yyyyMMdd string. onCreateDialog reads the preselected date and the number of days from the
 * arguments that newInstance stored. populateDays then builds matching lists of display labels and
 * Date objects and preselects the matching day. The item listener formats the chosen Date into
 * selectedDate, and OK and Cancel forward to a DateSelectionListener, which setListener must
 * supply before either button is pressed.
 */
package it.norrezo.android.parkappy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import app.parking.util.ParkingUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DaySelectorFragment  extends DialogFragment {
    protected static String TAG = "DaySelectorFragment";

    protected DateSelectionListener listener;
    protected Spinner daySpinner;
    protected ArrayAdapter<String> dayAdapter;

    DialogFragment fragment = this;

    protected String selectedDate = "";
    /**
     * Two days are shown when the arguments do not give a count.
     */
    protected int daysToShow = 2;
    /**
     * dayLabels and dates are index-aligned, so the item listener can read dates by spinner
     * position.
     */
    ArrayList<String> dayLabels = new ArrayList<>();
    ArrayList<Date> dates = new ArrayList<>();

    public interface DateSelectionListener {
        void onDateSelected(DialogFragment dialog, String date);
        void onDateCancelled(DialogFragment dialog);
    }

    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            // SimpleDateFormat uses the default locale and time zone, so the stamp reflects the
            // device's local calendar day.
            DateFormat stampFormatter = new SimpleDateFormat("yyyyMMdd");
            selectedDate = stampFormatter.format(dates.get(position));
		    Log.d(TAG, "SELECTED DATE  = "+selectedDate);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Storing the values in the arguments lets onCreateDialog read them again when the fragment is
     * recreated.
     */
    public static DaySelectorFragment newInstance(String selectedDate, int daysToShow) {
        DaySelectorFragment f = new DaySelectorFragment ();
        Bundle args = new Bundle();
        args.putString("selectedDate", selectedDate);
        args.putInt("daysToShow", daysToShow);
        f.setArguments(args);
        return f;
    }

    protected void populateDays()
    {
	    dayLabels = new ArrayList<String>();
        Calendar cal = Calendar.getInstance();

	    Date today = cal.getTime();
        Date date;
        // Stays 0 when no day matches, so today is preselected.
        int position = 0;
	    for (int i=0; i<daysToShow; i++)
	    {
		    // The offset grows by one day's worth of minutes per step: 0 for today and 1440 for i
		    // = 1.
		    date = ParkingUtils.instance.addMinutes(today, i*24*60);

		    // Labels use the full weekday name, two-digit day, full month name and year.
		    DateFormat dateFormatter = new SimpleDateFormat("EEEE, dd MMMM yyyy");
		    dayLabels.add(dateFormatter.format(date));
	        dates.add(date);

            DateFormat stampFormatter = new SimpleDateFormat("yyyyMMdd");
            // Comparing yyyyMMdd stamps matches by calendar day and ignores the time of day.
            if (selectedDate != null && selectedDate.equals(stampFormatter.format(date))) {
                position = i;
            }

            cal.setTime(date);
	    }
        dayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, dayLabels);

        // The closed spinner uses spinner_item, and the open list uses the platform's drop-down
        // row layout.
        dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySpinner.setAdapter(dayAdapter);
        dayAdapter.notifyDataSetChanged();
        daySpinner.setOnItemSelectedListener(itemSelectedListener);
        // Unlike the base selector, a position is always applied, even when nothing matched.
        daySpinner.setSelection(position);
    }

    public void setListener(DateSelectionListener _listener) { listener = _listener; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.day_selector, null, false);

        daySpinner = view.findViewById(R.id.day_selector);
	    Log.d(TAG, "onCreateDialog");
		if (getArguments() != null)
		{
            if (getArguments().containsKey("selectedDate")) {
                selectedDate = getArguments().getString("selectedDate");
	            Log.d(TAG, "SELECTED DATE = " + selectedDate);
            }
            if (getArguments().containsKey("daysToShow")) {
                daysToShow = getArguments().getInt("daysToShow");
	            Log.d(TAG, "DAYS TO SHOW = " + daysToShow);
            }
		}
		populateDays();
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Sends the yyyyMMdd stamp recorded by the item listener, or otherwise the
                        // date from the arguments.
                        listener.onDateSelected(fragment, selectedDate);
                    }
                })
                .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The listener is told before the dialog is cancelled.
                        listener.onDateCancelled(fragment);
                        DaySelectorFragment.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }
}
