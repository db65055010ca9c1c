/*
 * Shows the wayfinding reminder notification when this broadcast arrives.
 * GeofenceBroadcastReceiver schedules it as an alarm five seconds after a geofence entry. It reads
 * the venueName extra, builds the title and message from string resources, and posts a
 * notification that opens the launcher activity when tapped.
 */
package com.evmetia.medinav3.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.launch.LauncherActivity3;

public class BackToMapAlarmReceiver extends BroadcastReceiver {
    /**
     * The same id is used to create the channel on API 26+ and to build the notification, so the
     * two must match.
     */
    private final String channelId = "app_notifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        String notificationTitle;
        String venueName = intent.getStringExtra("venueName");

        // TextUtils.isEmpty covers both a missing extra (null) and an empty string, and either one
        // gives the fixed title "Reminder".
        if (TextUtils.isEmpty(venueName)) {
            notificationTitle = "Reminder";
        } else {
            notificationTitle = context.getString(R.string.wayfinding_reminder_title, venueName);
        }

        String notificationMessage = context.getString(R.string.wayfinding_reminder_message);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // MAIN plus LAUNCHER makes a tap act like opening the app from its icon.
        Intent clickIntent = new Intent(context, LauncherActivity3.class);
        clickIntent.setAction(Intent.ACTION_MAIN);
        clickIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent clickPendingIntent = PendingIntent.getActivity(context, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(notificationMessage);


        // Channels exist only from API 26. Registering the same id again on every broadcast does
        // not add a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, "name: " + channelId,
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("description: " + channelId);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(channelId);
        }
        notificationBuilder.setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setStyle(bigStyle)
                .setSmallIcon(R.drawable.app_icon_location_on)
                .setWhen(System.currentTimeMillis() + 1000)
                .setAutoCancel(true)
                .setContentIntent(clickPendingIntent);

        // With the fixed id 1, a later reminder replaces one that is still shown instead of
        // stacking next to it.
        notificationManager.notify(1, notificationBuilder.build());
    }
}
