/*
 * Dialog fragment wrapping a DatePickerDialog whose earliest date is now and whose latest date is
 * optional. newInstance stores the initial year, month, day and maximum date in the arguments, and
 * onCreateDialog falls back to today's fields for any of them missing or not positive. When the
 * user sets a date, onDateSet passes it and this fragment to the listener from setDateListener,
 * which must be set before a date is chosen.
 */
package it.norrezo.android.parkappy;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerSelectorFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface OnDateChosenListener {
        void onDateChosen(DialogFragment dialog, int year, int month, int day);
    }

    protected static String TAG = "DatePickerSelectorFragment";

    /**
     * Points at this instance, so the callback can hand the fragment itself to the listener.
     */
    protected DialogFragment dialogFragment;
    protected OnDateChosenListener dateListener;


    /**
     * maxDate is in epoch milliseconds; 0 or less leaves the picker with no upper bound.
     */
    public static DatePickerSelectorFragment newInstance(int year, int month, int day, long maxDate) {

        DatePickerSelectorFragment dialogFragment = new DatePickerSelectorFragment();

        Bundle args = new Bundle();
        args.putInt("selectedYear", year);
        args.putInt("selectedMonth", month);
        args.putInt("selectedDay", day);
        args.putLong("maxDate", maxDate);

        dialogFragment.setArguments(args);

        return dialogFragment;

    }

    public DatePickerSelectorFragment() {
        dialogFragment = this;
    }

    public void setDateListener(OnDateChosenListener dateListener) {
        this.dateListener = dateListener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Calendar c = Calendar.getInstance();
        // The current moment becomes the minimum date, so earlier days can't be selected.
        long minDate = c.getTimeInMillis();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        long maxDate = 0;

        if(getArguments() != null) {
            // Only positive values replace today's fields. Months are 0-based as in Calendar, so a
            // passed month of 0 keeps the current month.
            if (getArguments().containsKey("selectedYear") && getArguments().getInt("selectedYear") > 0) {
                year = getArguments().getInt("selectedYear");
            }
            if (getArguments().containsKey("selectedMonth") && getArguments().getInt("selectedMonth") > 0) {
                month = getArguments().getInt("selectedMonth");
            }
            if (getArguments().containsKey("selectedDay") && getArguments().getInt("selectedDay") > 0) {
                day = getArguments().getInt("selectedDay");
            }

            if(getArguments().containsKey("maxDate")) {
                maxDate = getArguments().getLong("maxDate");
            }
        }



        // This fragment is the date-set callback, so the picker's choice arrives in onDateSet.
        DatePickerDialog picker = new DatePickerDialog(getActivity(), this, year, month, day);
        picker.getDatePicker().setMinDate(minDate);
        if(maxDate > 0) {
            picker.getDatePicker().setMaxDate(maxDate);
        }

        return picker;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

        Log.d(TAG, "ON DATE SET");

        // The month given here is 0-based, as the picker reports it.
        dateListener.onDateChosen(dialogFragment, year, month, day);

    }
}
