/*
 * Runs a background clock that broadcasts the current offset time as "Notification_TimerChanged"
 * through Broadcaster once a second, as long as the inherited running flag stays false. An
 * interrupt ends the loop and is logged.
 */
package it.norrezo.android.parkappy;

import android.util.Log;

import it.norrezo.android.appengine.library.common.Broadcaster;

import java.util.HashMap;

import app.parking.util.ParkingUtils;

class TimePickerThread extends MainActivity.ClockThread {

    final MainActivity mainActivity;

    TimePickerThread(final MainActivity mainActivity) {
        // ClockThread is an inner class of MainActivity, so its constructor needs this qualified
        // call to bind the enclosing instance.
        mainActivity.super();
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {

        Log.d(MainActivity.TAG, "start check time picker thread...");
        try {

            while (!running) {

                synchronized (this) {
                    // wait requires holding this object's monitor, hence the synchronized block; a
                    // notify on this object wakes the thread before the second is up.
                    wait(1000);
                    final HashMap<String,Object> map = new HashMap<>();
                    map.put("time", ParkingUtils.instance.formatTimestamp(ParkingUtils.instance.getNowWithOffset()));
                    Broadcaster.INSTANCE.send("Notification_TimerChanged", map);
                }
            }

        } catch( InterruptedException e ) {

            Log.e(MainActivity.TAG, String.valueOf(e.getMessage()));
        }
    }
}
