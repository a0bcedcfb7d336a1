/*
 * Runs a background loop, one check about every second, until a stop is requested. Each check is
 * posted to the UI thread and compares the fragment's chosen start date with the current clock.
 * While that date is still today and the minute has changed, it rebuilds selectedDate and
 * refreshes the validity text. When no date is chosen or the day no longer matches, it stops the
 * loop through the fragment's stopDateCheck.
 */
package it.norrezo.android.parkappy;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class CurrentDayChecker extends SubscriptionsFormFragment.DateCheckThread {
    final SubscriptionsFormFragment fragment;

    CurrentDayChecker(SubscriptionsFormFragment fragment) {
        // DateCheckThread is a non-static inner class of SubscriptionsFormFragment, so this
        // qualified super call binds the new thread to the given fragment instance.
        fragment.super();
        this.fragment = fragment;
    }

    private void checkDayChanged() {
        if (fragment.selectedYear == -1 || fragment.selectedMonth == -1 || fragment.selectedDay == -1) {
            if (fragment.dateCheckRunning) {
                fragment.stopDateCheck();
            }
            return;
        }


        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, fragment.selectedYear);
        c.set(Calendar.MONTH, fragment.selectedMonth);
        c.set(Calendar.DAY_OF_MONTH, fragment.selectedDay);

        // The day-level comparison comes first; the minute-level one below is reached only while
        // selectedDate still falls on today's date.
        if (df.format(fragment.selectedDate).equals(df.format(Calendar.getInstance().getTime()))) {
            df = new SimpleDateFormat("yyyyMMddHHmm");
            // c carries the chosen year, month and day with the current time of day, so after the
            // rebuild the minute strings match again until the clock reaches the next minute.
            if (!df.format(fragment.selectedDate).equals(df.format(Calendar.getInstance().getTime()))) {
                Log.d(SubscriptionsFormFragment.TAG, "Update validity text");
                fragment.selectedDate = c.getTime();
                fragment.updateValidityText();
            }
        } else {
            if (fragment.dateCheckRunning) {
                fragment.stopDateCheck();
            }
        }
    }

    @Override
    public void run() {
        Log.d(SubscriptionsFormFragment.TAG, "start check current day timer...");
        try {

            while(!stopRequested) {
                synchronized (this) {
                    // The wait holds this object's monitor and gives roughly a one-second tick;
                    // stopRequested is read again only after each tick.
                    this.wait(1000);
                    if (fragment.getActivity() != null) {
                        fragment.getActivity().runOnUiThread(() -> {
                            checkDayChanged();
                        });
                    }
                }
            }
        } catch (InterruptedException e) {
            Log.e(SubscriptionsFormFragment.TAG, e.getMessage());
        }
    }
}
