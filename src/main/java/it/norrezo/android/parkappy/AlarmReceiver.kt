/*
 * Rebuilds parking notifications when the exact-alarm permission changes. It reads every stored
 * parking and keeps those with a positive session id, start and end dates, and a plate. It skips
 * parkings that are paid and already ended. For each remaining parking it cancels notification
 * slots 0 and 1, then schedules again only the slots whose conditions still hold.
 */
package it.norrezo.android.parkappy

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.parking.util.ParkingUtils

class AlarmReceiver : BroadcastReceiver() {

    private val tag = "AlarmReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED -> {
                Log.d(tag, "Received state change")
                ParkingUtils.instance.let { instance ->
                    instance.readParkings(context).forEach { parking ->
                        if ((parking.sessionId > 0) && (parking.startDate != null) && (parking.endDate != null) && (parking.plateNumber != null)) {
                            // Skipped only if paid and the end lies before the offset-adjusted
                            // now; an unpaid parking is rebuilt even when its end has passed.
                            if (!parking.paid || !parking.endDate!!.before(instance.getNowWithOffset())) {
                                Log.d(tag, "PARKING TO CHECK " + parking.sessionId)
                                // Both slots are cleared first, so a slot not scheduled again
                                // below stays cancelled.
                                instance.cancelParkingNotification(context, parking.sessionId, 0)
                                instance.cancelParkingNotification(context, parking.sessionId, 1)
                                // With zero or negative minutes, slot 0 stays cancelled.
                                if (parking.minutes > 0) {
                                    instance.scheduleParkingNotification(
                                        context,
                                        parking.endDate!!,
                                        parking.minutes,
                                        parking.sessionId,
                                        0
                                    )
                                }
                                // Slot 1 passes 0 minutes and the end date, and is set only while
                                // exact alarms are allowed; after a revocation it remains
                                // cancelled.
                                if (instance.canScheduleExactAlarms(context)) {
                                    instance.scheduleParkingNotification(
                                        context,
                                        parking.endDate!!,
                                        0,
                                        parking.sessionId,
                                        1
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
