/*
 * Receives parking alerts identified by "parking_id" and "type" extras. onReceive checks the
 * ParkingUtils test mode flag: in test mode it sends the text as an in-app message through
 * Broadcaster, otherwise it posts a system notification that opens MainActivity on that parking.
 * Both paths look the parking up by id, build the same text from the type, and do nothing when no
 * parking matches.
 */
package it.norrezo.android.parkappy;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import it.norrezo.android.appengine.library.common.Broadcaster;

import java.util.HashMap;

import app.parking.util.ParkingUtils;

public class NotificationAlertReceiver extends BroadcastReceiver {

    public void showNotification(Context context, Bundle extras) {

        // Bundle.getInt returns 0 for a missing key, so an alert without "type" is treated as the
        // reminder before the end.
        int parkingId = extras.getInt("parking_id");
        int type = extras.getInt("type");

        String sType = String.valueOf(type);
        Parking parking = ParkingUtils.instance.findParkingById(context, parkingId);
        if (parking != null) {

            Log.d("NotifAlertReceiver", "Create BIG NOTIFICATION with parking id = " + parkingId);

            String title;
            String text;
            // Type 0 warns that the parking is about to end and shows the plate and formatted end
            // time; every other type uses the "ended" strings with the plate only.
            if (type == 0) {
                title = context.getResources().getString(R.string.notification_alert_title);
                text = context.getResources().getString(R.string.notification_alert_text, parking.plateNumber, ParkingUtils.instance.formatTime(parking.endDate));

            } else {
                title = context.getResources().getString(R.string.notification_alert_title_ended);
                text = context.getResources().getString(R.string.notification_alert_text_ended, parking.plateNumber);
            }

            // Create big text notification style
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title);
            bigTextStyle.bigText(text);
            BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction("it.norrezo.android.parkappy.intent.action.SHOW_PARKING");
            // The SHOW_PARKING action and the forwarded extras tell MainActivity which parking to
            // show, and CLEAR_TOP with SINGLE_TOP reuses a running MainActivity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtras(extras);

            PendingIntent pendingIntent;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // parkingId is the request code, so each parking gets its own PendingIntent, and
                // FLAG_UPDATE_CURRENT refreshes the extras of an earlier one for the same parking.
                // FLAG_IMMUTABLE is only passed from API 23 on, hence the version check.
                pendingIntent = PendingIntent.getActivity(context, parkingId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(context, parkingId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                int importance = NotificationManager.IMPORTANCE_MAX;
                // Channels exist from API 26 on. Registering the same id again keeps the settings
                // the user changed, so this can run on every alert. On those versions the
                // channel's importance, lights and vibration govern, and the builder's vibrate,
                // lights and defaults apply only on older versions.
                NotificationChannel mChannel = new NotificationChannel("my_channel_id_01", context.getString(R.string.notification_channel_name), importance);

                mChannel.setDescription("Channel description");
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                mChannel.enableVibration(true);
                notificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "my_channel_id_01")
                    .setContentIntent(pendingIntent)
                    .setStyle(bigTextStyle)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_push)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setVibrate(new long[]{1000, 1000, 1000})
                    .setLights(Color.BLUE, 3000, 3000)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setColor(Color.parseColor("#355CBF"));

            NotificationManager notificationManager1 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The notification key is the type as tag plus the parking id. A repeated alert of the
            // same type for the same parking replaces the earlier one, while the reminder and the
            // ended alert for one parking show side by side.
            notificationManager1.notify(sType, parkingId, builder.build());
        }
    }

    protected void showInAppMessage(Context context, Bundle extras) {

        int parkingId = extras.getInt("parking_id");
        int type = extras.getInt("type");

        Log.d("NotifAlertReceiver", "App is running.. show alert parking id = " + parkingId + " and type = " + type);
        final HashMap<String,Object> map = new HashMap<>();
        Parking parking = ParkingUtils.instance.findParkingById(context, parkingId);
        if (parking != null) {
            String message;
            if (type == 0) {
                message = context.getResources().getString(R.string.notification_alert_text, parking.plateNumber, ParkingUtils.instance.formatTime(parking.endDate));
            } else {
                message = context.getResources().getString(R.string.notification_alert_text_ended, parking.plateNumber);
            }
            // All values are put in as strings, so receivers read parking_id and type as text, not
            // numbers.
            map.put("message", message);
            map.put("parking_id", String.valueOf(parkingId));
            map.put("type", String.valueOf(type));
            Broadcaster.INSTANCE.send("Notification_DisplayParkingMessage", map);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("NotifAlertReceiver", "On Receive intent!");

        boolean isTestMode = ParkingUtils.instance.getTestMode();
        if (isTestMode) {
            showInAppMessage(context, intent.getExtras());
        } else {
            showNotification(context, intent.getExtras());
        }
    }
}
