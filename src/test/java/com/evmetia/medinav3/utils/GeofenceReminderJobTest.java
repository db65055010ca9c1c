/*
 * Delivers geofence transition intents straight to GeofenceBroadcastReceiver. An exit schedules
 * nothing, while an enter schedules an alarm about 5 s later. Firing that alarm's PendingIntent
 * posts notification 1, titled with the venue name and opening the launcher.
 */
package com.evmetia.medinav3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.launch.LauncherActivity3;
import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GeofenceReminderJobTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The geofence transition as the location service delivers it. */
    private Intent transition(int type) {
        // The triggering location and the empty geofence list are packed under the extra keys the
        // location service uses, so the receiver can decode the intent as a real event.
        Location where = new Location("gps");
        where.setLatitude(40.0);
        where.setLongitude(-75.0);
        return new Intent(context, GeofenceBroadcastReceiver.class)
                .putExtra("venueName", "Sample Campus")
                .putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.geofence_list", new ArrayList<byte[]>())
                .putExtra("com.google.android.location.intent.extra.triggering_location", where);
    }

    @Test
    public void enteringTheCampusPostsAReminderThatOpensTheApp() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        new GeofenceBroadcastReceiver().onReceive(context, transition(Geofence.GEOFENCE_TRANSITION_EXIT));
        assertNull(alarms.getNextScheduledAlarm());

        // Taken before the enter transition, so the measured gap is the alarm delay plus a few
        // milliseconds, for example 5003 ms, which rounds to 5 s.
        long entered = System.currentTimeMillis();
        new GeofenceBroadcastReceiver().onReceive(context, transition(Geofence.GEOFENCE_TRANSITION_ENTER));
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.getNextScheduledAlarm();
        assertEquals(5, Math.round((reminder.getTriggerAtMs() - entered) / 1000.0));

        // Fires the alarm's PendingIntent at once instead of waiting for its trigger time; idling
        // the main looper then delivers it.
        reminder.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is posted under notification id 1.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(context.getString(R.string.wayfinding_reminder_title, "Sample Campus"),
                shadowOf(notification).getContentTitle().toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity3.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, opened.getAction());
    }
}
