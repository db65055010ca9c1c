package com.evmetia.sdk.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.evmetia.sdk.R;
import com.evmetia.sdk.analytics.enums.AnalyticsEventType;
import com.evmetia.sdk.core.enums.Environment;
import com.evmetia.sdk.core.interfaces.IEvmetiaSdk;

import java.util.Map;
import java.util.UUID;

/**
 * Usage analytics. Events are logged on the device only; no analytics server is called.
 */
public class AnalyticsKit {
    private static final String TAG = AnalyticsKit.class.getSimpleName();

    /** The analytics client (licence holder); -1 until the licence or a map sets it. */
    public static int APP_CLIENT_ID = -1;
    /** The app, set by the Application class. */
    public static int APP_ID = -1;

    private static IEvmetiaSdk evmetiaSdk;
    private static String userId;
    private static String sessionId;

    private AnalyticsKit() {}

    /** Starts a session; the user id is made once per install and kept in the preferences. */
    public static void init(IEvmetiaSdk evmetiaSdk) {
        AnalyticsKit.evmetiaSdk = evmetiaSdk;
        Context context = evmetiaSdk.getContext();
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.medinav_preference_file_key), Context.MODE_PRIVATE);
        userId = prefs.getString("ANALYTICS_USER_ID", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("ANALYTICS_USER_ID", userId).apply();
        }
        sessionId = UUID.randomUUID().toString();
    }

    public static void logEvent(AnalyticsEventType type) {
        logEvent(type, null, null);
    }

    public static void logEvent(AnalyticsEventType type, Map<String, String> params) {
        logEvent(type, params, null);
    }

    public static void logEvent(AnalyticsEventType type, Map<String, String> params, Map<String, String> properties) {
        Log.i(TAG, String.format("event %d %s app=%d client=%d session=%s params=%s properties=%s",
                type.getId(), type.name(), APP_ID, APP_CLIENT_ID, sessionId, params, properties));
    }

    public static Bundle getAnalyticsData() {
        Bundle bundle = new Bundle();
        bundle.putString("app_id", String.valueOf(APP_ID));
        bundle.putString("client_id", String.valueOf(APP_CLIENT_ID));
        bundle.putString("user_id", userId);
        bundle.putString("sessionID", sessionId);
        bundle.putString("is_production", String.valueOf(evmetiaSdk != null && evmetiaSdk.getEnvironment() == Environment.PROD));
        return bundle;
    }
}
