/*
 * Drives a home-screen widget that shows one stored parking at a time with a countdown, or an
 * add-parking prompt when none exist. onEnabled starts a chain of exact alarms, one per minute,
 * whose MINUTE_CHANGED broadcast reaches onReceive and then onUpdate. onUpdate redraws every
 * widget instance and schedules the next alarm, so the chain keeps itself going until onDisabled
 * cancels it. Paging broadcasts from the widget's arrows move the shared static pageIndex before a
 * redraw. The alarm manager and PendingIntent are kept in static fields so the previous alarm can
 * be cancelled before the next one is set.
 */
package it.norrezo.android.parkappy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.parking.util.ParkingUtils;

public class WidgetProvider extends AppWidgetProvider
{
    /**
     * Index of the shown parking in the list from ParkingUtils.readParkings; all widget instances
     * share it, and it starts at 0 in each new process.
     */
    static int pageIndex = 0;

    /**
     * Last scheduled alarm, set only through rememberAlarm; both stay null in a new process until
     * scheduleNextAlarm runs.
     */
    static AlarmManager alarmManager;
    static PendingIntent alarmIntent;

    static void rememberAlarm(AlarmManager mgr, PendingIntent pendingIntent)
    {
        alarmManager = mgr;
        alarmIntent = pendingIntent;
    }

    // Cancels the pending alarm and schedules the next one at the start of the following minute
    protected void scheduleNextAlarm(Context context)
    {
        // The request code plus the Intent's action and component identify this PendingIntent;
        // onDisabled rebuilds the same pair with request code 0 to find it again.
        int REQ_CODE = 0;

        // Cancelling first stops repeated onUpdate calls from piling up pending alarms.
        if (alarmManager != null && alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
        }

        final Intent siIntent = new Intent("it.norrezo.android.parkappy.intent.action.MINUTE_CHANGED");
        siIntent.setComponent(new ComponentName(context.getPackageName(), WidgetProvider.class.getName()));

        PendingIntent sender;

        // FLAG_IMMUTABLE exists only from API 23 (M), so older devices pass no flags.
        if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.M)  {
            sender = PendingIntent.getBroadcast(context, REQ_CODE, siIntent, 0);
        } else {
            sender = PendingIntent.getBroadcast(context, REQ_CODE, siIntent, PendingIntent.FLAG_IMMUTABLE);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Moves to the next whole minute and keeps the milliseconds. At 10:15:42.300 the second
        // field is 42, so 18 seconds are added, giving 10:16:00.300. At exactly 10:15:00 a full 60
        // seconds are added.
        cal.add(Calendar.SECOND, 60 - cal.get(Calendar.SECOND));
        // RTC rather than RTC_WAKEUP means the alarm does not wake a sleeping device; it fires
        // when the device next wakes.
        alarmManager.setExact(AlarmManager.RTC, cal.getTimeInMillis(), sender);
        Log.d("WidgetProvider", "Next alarm set at: " + cal.getTime());
        rememberAlarm(alarmManager, sender);
    }

    @Override
    public void onDisabled(Context context)
    {
        Log.d("WidgetProvider", "onDisabled");
        if (alarmManager != null && alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
        } else {
            // In a fresh process the fields are null, so the alarm's PendingIntent is looked up again.
            final Intent siIntent = new Intent("it.norrezo.android.parkappy.intent.action.MINUTE_CHANGED");
            siIntent.setComponent(new ComponentName(context.getPackageName(), WidgetProvider.class.getName()));
            // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none is
            // pending, which the null check below relies on.
            int flags = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, siIntent, flags);
            if (sender != null) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(sender);
            }
        }
    }

    @Override
    public void onEnabled(Context context)
    {
        Log.d("WidgetProvider", "onEnabled widget");
        scheduleNextAlarm(context);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The base class turns the standard widget broadcasts into onUpdate, onEnabled, onDisabled
        // and related callbacks; the custom actions below are handled in addition.
        super.onReceive(context, intent);
        Log.d("WidgetProvider", "OnReceive action = " + intent.getAction());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), WidgetProvider.class.getName()));

        if ("it.norrezo.android.parkappy.intent.action.MINUTE_CHANGED".equals(intent.getAction()) ) {
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        // Extending, stopping or starting a parking changes what the widget shows, so these redraw
        // at once instead of waiting for the next minute.
        if ("it.norrezo.android.parkappy.intent.action.WIDGET_PARKING_EXTENDED".equals(intent.getAction()) ||
            "it.norrezo.android.parkappy.intent.action.WIDGET_PARKING_STOPPED".equals(intent.getAction()) ||
            "it.norrezo.android.parkappy.intent.action.PARKING_STARTED".equals(intent.getAction()) ) {
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        if ("it.norrezo.android.parkappy.intent.action.NEXT_PARKING".equals(intent.getAction())) {
            ArrayList<Parking> parkingList = ParkingUtils.INSTANCE.readParkings(context);
            int parkingsCount = parkingList.size();
            // Wraps forward: with 3 parkings, pageIndex 2 becomes 0; otherwise it steps up by one.
            if (pageIndex + 1 == parkingsCount)  {
                pageIndex = 0;
            } else {
                pageIndex++;
            }
            Log.d("WidgetProvider", "NEXT PAGE RECEIVED, new page is = " + pageIndex);
            onUpdate(context, appWidgetManager, appWidgetIds);

        }

        if ("it.norrezo.android.parkappy.intent.action.PREVIOUS_PARKING".equals(intent.getAction())) {
            ArrayList<Parking> parkingList = ParkingUtils.INSTANCE.readParkings(context);
            int parkingsCount = parkingList.size();
            // Wraps backward: at 0 with 3 parkings it becomes 2; with no parkings Math.max keeps
            // it at 0.
            if (pageIndex - 1 < 0)  {
                pageIndex = Math.max(parkingList.size() - 1, 0);
            } else {
                pageIndex--;
            }
            Log.d("WidgetProvider", "PREVIOUS PAGE RECEIVED, new page is = " + pageIndex);
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        if ("it.norrezo.android.parkappy.intent.action.WIDGET_ACTIVE_PARKINGS_UPDATED".equals(intent.getAction())) {
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);


        // Widget ids are fetched again rather than taken from the appWidgetIds argument, so every
        // instance of this provider is redrawn whatever the caller passed.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for ( int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            ParkingUtils pu = ParkingUtils.INSTANCE;
            // Parkings are reread for each widget, so each instance reflects the stored data at
            // the moment it is drawn.
            ArrayList<Parking> parkingList = pu.readParkings(context);
            Log.d("WidgetProvider", "PARKINGS ARE = " + parkingList.size());
            if (parkingList.size() > 0) {
                remoteViews.setViewVisibility(R.id.parkappy_logo,  View.GONE);

                remoteViews.setViewVisibility(R.id.parkappy_logo_big, View.VISIBLE);

                remoteViews.setViewVisibility(R.id.parkappy_header,  View.GONE);
                // The paging arrows and the page label appear only with two or more parkings. With
                // one parking the arrows are INVISIBLE and keep their space in the layout.
                if (parkingList.size() > 1) {

                    Intent nextIntent = new Intent(context, WidgetProvider.class);
                    nextIntent.setAction("it.norrezo.android.parkappy.intent.action.NEXT_PARKING");
                    nextIntent.setComponent(thisWidget);

                    PendingIntent nextPendingIntent;
                    if (android.os.Build.VERSION.SDK_INT  < Build.VERSION_CODES.M)  {
                        // Both arrow PendingIntents use request code 0 but differ in action, so
                        // they stay distinct; FLAG_UPDATE_CURRENT refreshes an existing one.
                        nextPendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        nextPendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    remoteViews.setOnClickPendingIntent(R.id.next_park, nextPendingIntent);

                    nextIntent = new Intent(context, WidgetProvider.class);
                    nextIntent.setAction("it.norrezo.android.parkappy.intent.action.PREVIOUS_PARKING");
                    nextIntent.setComponent(thisWidget);
                    if (android.os.Build.VERSION.SDK_INT  < Build.VERSION_CODES.M)  {
                        nextPendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        nextPendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    remoteViews.setOnClickPendingIntent(R.id.prev_park, nextPendingIntent);
                    remoteViews.setViewVisibility(R.id.next_park, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.prev_park, View.VISIBLE);

                    String shortDescription = context.getResources().getString(R.string.widget_pages, String.valueOf(pageIndex + 1), String.valueOf(parkingList.size()));
                    remoteViews.setTextViewText(R.id.pages, shortDescription);


                } else {
                    remoteViews.setViewVisibility(R.id.next_park, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.prev_park, View.INVISIBLE);
                }


                // Clamps pageIndex after the list shrank: if it was 2 and only 2 parkings remain,
                // it becomes 1. The list is non-empty in this branch, so get(pageIndex) below is
                // in range.
                if (pageIndex > 0 && pageIndex >= parkingList.size()) {
                    pageIndex = parkingList.size() - 1;
                }
                if (pageIndex < 0) {
                    pageIndex = 0;
                }

                Parking parking = parkingList.get(pageIndex);
                Date now = pu.getNowWithOffset();

                Log.d("WidgetProvider", "Intent parking id = " + parking.sessionId);
                Bundle bundle = new Bundle();
                bundle.putInt("parking_id", parking.sessionId);

                // Populate the intent extras
                Intent addParkingIntent = new Intent(context, MainActivity.class);
                addParkingIntent.setAction("it.norrezo.android.parkappy.intent.action.SHOW_PARKING");
                // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of its task
                // instead of stacking a new one.
                addParkingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                addParkingIntent.putExtras(bundle);
                PendingIntent addParkingPendingIntent;
                if (android.os.Build.VERSION.SDK_INT  < Build.VERSION_CODES.M)  {
                    // The session id is the request code, so each parking gets its own
                    // PendingIntent. Extras are not part of PendingIntent matching, so with a
                    // shared request code and no update flag, the extras of whichever was created
                    // first would be reused.
                    addParkingPendingIntent = PendingIntent.getActivity(context, parking.sessionId, addParkingIntent, 0);
                } else {
                    addParkingPendingIntent = PendingIntent.getActivity(context, parking.sessionId, addParkingIntent, PendingIntent.FLAG_IMMUTABLE);
                }
                remoteViews.setOnClickPendingIntent(R.id.parking_container, addParkingPendingIntent);

                remoteViews.setViewVisibility(R.id.add_parking_image, View.GONE);
                remoteViews.setViewVisibility(R.id.add_parking, View.GONE);
                remoteViews.setViewVisibility(R.id.parking_container, View.VISIBLE);


                // Both durations are in seconds; elapsed is measured from the start to the
                // offset-adjusted now that ParkingUtils supplies.
                int elapsed = pu.secondsBetween(parking.startDate, now);
                int total = pu.secondsBetween(parking.startDate, parking.endDate);

                String parkingDescription = "";

                // A parking counts as running only while time remains and it is not marked paid;
                // otherwise the expired view is shown.
                if (elapsed < total && !parking.paid) {
                    remoteViews.setTextColor(R.id.parking_description,  context.getResources().getColor(R.color.widget_text));
                    // Remaining seconds are drawn against total as the bar maximum: total 3600 and
                    // elapsed 600 give progress 3000, a bar five-sixths full.
                    int progress = (int) total - elapsed;
                    remoteViews.setProgressBar(R.id.timer_progress_park, total, progress, false);

                    // Indexes 3, 2 and 1 are used as days, hours and minutes, matching the "dd",
                    // "hh" and "mm" labels built below.
                    int[] timeElements = pu.splitDuration(progress);
                    String timerValue = "";
                    String timerLabel = "";
                    // Days appear only when nonzero, while hours and minutes are always shown.
                    // With 0 days, 5 hours and 30 minutes the timer reads "05:30" under "hh:mm";
                    // with 2 days it reads "02:05:30" under "dd:hh:mm".
                    if (timeElements[3] > 0) {
                        timerValue += String.format("%02d", timeElements[3]);
                        timerLabel += "dd";
                    }
                    if (!timerValue.equals("")) {
                        timerValue += ":";
                        timerLabel += ":";
                    }
                    timerValue += String.format("%02d", timeElements[2]);
                    timerLabel += "hh";
                    // Hours have already been appended, so timerValue is non-empty and this colon
                    // is always added.
                    if (!timerValue.equals("")) {
                        timerValue += ":";
                        timerLabel += ":";
                    }
                    timerValue += String.format("%02d", timeElements[1]);
                    timerLabel += "mm";


                    // The plate is wrapped in bold tags, which Html.fromHtml turns into styled
                    // text when the description is set below.
                    parkingDescription = context.getResources().getString(R.string.widget_parking_description, "<b>" + parking.plateNumber + "</b>");
                    remoteViews.setTextViewText(R.id.parking_timer,  timerValue);
                    remoteViews.setTextViewText(R.id.parking_timer_label,  timerLabel);
                    remoteViews.setTextViewText(R.id.parking_dates, Html.fromHtml(pu.buildPriceIntervalHtml(context, parking.startDate, parking.endDate)));
                    Log.d("WidgetProvider", "Timer = " + timerValue);

                } else {
                    // Expired or paid sessions show an empty bar with maximum 100, a zeroed timer
                    // and the description in the alert colour.
                    remoteViews.setProgressBar(R.id.timer_progress_park, 100, 0, false);
                    parkingDescription = context.getResources().getString(R.string.widget_parking_expired, parking.plateNumber);
                    remoteViews.setTextColor(R.id.parking_description,  context.getResources().getColor(R.color.widget_alert));
                    remoteViews.setTextViewText(R.id.parking_timer,  "00:00");
                    remoteViews.setTextViewText(R.id.parking_timer_label,  "hh : mm");
                    remoteViews.setTextViewText(R.id.parking_dates, Html.fromHtml(pu.buildPriceIntervalHtml(context, parking.startDate, parking.endDate)));
                }
                remoteViews.setTextViewText(R.id.parking_description, Html.fromHtml(parkingDescription));

            } else {
                // With no parkings, both the add image and the add text open MainActivity with the
                // add action. Request code 0 is enough because this intent carries no extras.
                Intent addParkingIntent = new Intent(context, MainActivity.class);
                addParkingIntent.setAction("it.norrezo.android.parkappy.intent.action.ADD_NEW_PARKING");

                remoteViews.setViewVisibility(R.id.parking_container, View.GONE);
                remoteViews.setViewVisibility(R.id.add_parking_image, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.add_parking, View.VISIBLE);
                PendingIntent addParkingPendingIntent;
                if (android.os.Build.VERSION.SDK_INT  < Build.VERSION_CODES.M)  {
                    addParkingPendingIntent = PendingIntent.getActivity(context, 0, addParkingIntent, 0);
                } else {
                    addParkingPendingIntent = PendingIntent.getActivity(context, 0, addParkingIntent, PendingIntent.FLAG_IMMUTABLE);
                }
                remoteViews.setOnClickPendingIntent(R.id.add_parking, addParkingPendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.add_parking_image, addParkingPendingIntent);

                remoteViews.setViewVisibility(R.id.parkappy_logo,  View.VISIBLE);
                remoteViews.setViewVisibility(R.id.parkappy_header,  View.VISIBLE);
                remoteViews.setViewVisibility(R.id.parkappy_logo_big, View.GONE);
            }

            // The clock line uses the same offset-adjusted time as the countdown, formatted as
            // 24-hour HH:mm.
            Date now = pu.getNowWithOffset();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            Log.d("WidgetProvider", "Current date is = " + now);

            remoteViews.setTextViewText(R.id.time_info, "time:" + sdf.format(now));

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
        // Rescheduling after every redraw keeps the per-minute alarm chain alive, and it also
        // replaces any alarm left from the previous call.
        scheduleNextAlarm(context);
    }

}
