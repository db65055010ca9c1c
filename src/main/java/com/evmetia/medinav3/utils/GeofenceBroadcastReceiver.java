/*
 * Handles geofence transition broadcasts from the Google Play services location API. Entries and
 * exits are logged with the triggering location and geofences. Only an entry schedules a one-shot
 * alarm that, five seconds later, broadcasts to BackToMapAlarmReceiver with the venueName extra
 * carried over. Events with an error, and other transition types, are logged and dropped.
 */
package com.evmetia.medinav3.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    private final String TAG = GeofenceBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Comes from the intent the geofence PendingIntent was registered with, and is passed on
        // unchanged, possibly null.
        String venueName = intent.getStringExtra("venueName");
        // Handle Errors here.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);
            return;
        }
        String message;
        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Check if the transition type is of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // Get the geofences that were triggered. A single event can trigger multiple geofences.
            List triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            double lat = geofencingEvent.getTriggeringLocation().getLatitude();
            double lon = geofencingEvent.getTriggeringLocation().getLongitude();
            // Uses six decimals in the default locale, so the decimal separator may be a comma in
            // some locales. The text is only logged.
            String location = String.format(Locale.getDefault(),
                    ".\nGPS location: %.6f, %.6f\n", lat, lon);

            // Send notification and log the transition details.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                message =  location + "Entered: ";
            } else {
                message =  location + "Exited: ";
            }
            message = message + triggeringGeofences.toString() + "\n---------------\n";
            Log.i(TAG, message);

            // Exits are only logged and schedule no reminder.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                prepareNotification(context, venueName, message);
            }
        } else {
            // Log the error.
            message = "geofence_transition_invalid_type";

            Log.e(TAG, message);
        }
    }

    private void prepareNotification(Context context, String venueName, String message) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, BackToMapAlarmReceiver.class);
        alarmIntent.putExtra("venueName", venueName);
        // Request code 0 with FLAG_UPDATE_CURRENT: while a matching PendingIntent exists, its
        // extras are replaced, so the reminder carries the latest venueName.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 5);
        // RTC_WAKEUP uses wall-clock time and can wake the device. Because the PendingIntent
        // matches across calls, setting it again replaces a pending alarm, so entries within five
        // seconds yield a single reminder.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
    }
}
