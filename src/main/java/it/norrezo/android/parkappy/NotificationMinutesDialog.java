/*
 * Shows a single-choice list of notification lead times in minutes, limited by the minutes still
 * left. newInstance stores the preselected and remaining minutes in the fragment arguments.
 * onCreateDialog reads them back and calls buildOptions, which fills two parallel lists of labels
 * and minute values and picks the preselected row. Tapping a row sends that row's label and
 * minutes to the listener set through setListener and dismisses the dialog. Cancel only cancels
 * it.
 */
package it.norrezo.android.parkappy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class NotificationMinutesDialog extends DialogFragment {

    /**
     * Bundle keys used by both newInstance and onCreateDialog; if only one side changes, the
     * matching field stays at its default 0.
     */
    protected static String selectedMinutesKey = "selectedMinutes";
    protected static String minutesLeftKey     = "minutesLeft";

    /**
     * Row preselected in the list; stays 0, the no-notification row, unless buildOptions meets
     * selectedMinutes among its 5-minute steps.
     */
    int selectedIndex            = 0;
    int selectedMinutes;
    int minutesLeft;

    /**
     * Parallel lists: the label at index n is shown for the minute value at index n, and the click
     * handler depends on that pairing.
     */
    ArrayList<String> labels;
    ArrayList<Integer> minuteValues;

    // Use this interface to be notified when the minutes before the notification are selected
    public interface OnMinutesSelectedListener {

        // Notify the listener passing the selected label and minutes
        public void onMinuteSelected(DialogFragment dialog, String label, int minutes);

    }

    /**
     * Must be set through setListener before a row is tapped, because the click handler calls it
     * directly.
     */
    OnMinutesSelectedListener listener;

    public static NotificationMinutesDialog newInstance(int _selectedMinutes, int minutesLeft) {

        NotificationMinutesDialog dialog = new NotificationMinutesDialog();

        Bundle args = new Bundle();
        args.putInt(selectedMinutesKey, _selectedMinutes);
        args.putInt(minutesLeftKey, minutesLeft);
        dialog.setArguments(args);

        return dialog;

    }

    /**
     * Check the minute given and build the labels (minutes/ hour or none) ArrayList.
     * Also set the selectedIndex to the position of the selected minute
     */
    protected void buildOptions(){

        // Recreated on each call so that repeated onCreateDialog calls do not append duplicate
        // rows.
        this.labels = new ArrayList<>();
        this.minuteValues = new ArrayList<>();

        // With no attached activity the strings cannot be loaded, and both lists stay empty.
        if( getActivity() != null ) {

            String noNotificationLabel = getActivity().getResources().getString(R.string.no_notification);
            String minutesLabel = getActivity().getResources().getString(R.string.minutes_notification);
            String hourLabel = getActivity().getResources().getString(R.string.hour_notification);

            // Steps from 0 to minutesLeft by 5. Step 0 adds the no-notification row, steps 5 to 30
            // add minute rows, step 60 adds a one-hour row, and every other step adds nothing. For
            // minutesLeft = 45 this gives 7 rows (0, 5, ..., 30); for 60 it gives 8; a negative
            // value gives none.
            for (int i = 0; i <= this.minutesLeft; i += 5) {

                if (i == 0) {
                    this.labels.add(noNotificationLabel);
                    this.minuteValues.add(0);
                } else {
                    if (i > 0 && i <= 30) {
                        this.labels.add(String.format(minutesLabel, i));
                        this.minuteValues.add(i);
                    }
                    else if (i == 60) {
                        this.labels.add(String.format(hourLabel, 1));
                        this.minuteValues.add(i);
                    }
                }

                // labels.size() - 1 is the index of the most recently added row.
                if (this.selectedMinutes == i)
                    this.selectedIndex = this.labels.size() - 1;

            }

        }

    }

    // Listener called when an item is clicked
    DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the tapped row index, used on both parallel lists so the label and minutes
            // reported belong together.
            listener.onMinuteSelected(NotificationMinutesDialog.this, labels.get(which),
                                                                        minuteValues.get(which));
            dialog.dismiss();
        }
    };

    public void setListener(OnMinutesSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder  _builder = new AlertDialog.Builder(getActivity());

        // A missing bundle or key leaves the field at 0; with minutesLeft = 0 the list holds only
        // the no-notification row.
        if( this.getArguments() != null ) {

            if( this.getArguments().containsKey( NotificationMinutesDialog.selectedMinutesKey ) )
                this.selectedMinutes = this.getArguments().getInt(NotificationMinutesDialog.selectedMinutesKey);

            if( this.getArguments().containsKey( NotificationMinutesDialog.minutesLeftKey ) )
                this.minutesLeft = this.getArguments().getInt(NotificationMinutesDialog.minutesLeftKey);

        }

        // Must run after the arguments are read, since the rows depend on minutesLeft and
        // selectedMinutes.
        this.buildOptions();

        // setting to "items" single choice list
        CharSequence[] items = this.labels.toArray(new CharSequence[this.labels.size()]);

        Log.d("notify_minutes", "TOT elements  = " + items.length );

        _builder.setTitle( R.string.notification_dialog_title )
                .setSingleChoiceItems( items, this.selectedIndex, itemClickListener )
                .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog without calling the listener.
                        NotificationMinutesDialog.this.getDialog().cancel();
                    }

                });


        return _builder.create();

    }

}
