package com.evmetia.medinav3.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.evmetia.medinav3.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Values are kept as JSON in the app's preference file, so any type can be stored and read back
 * by its class.
 */
public class SharedPreferencesUtils {

    /**
     * Coordinates hold NaN for unknown values, which plain JSON cannot write.
     */
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    private SharedPreferencesUtils() {

    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.medinav_preference_file_key), Context.MODE_PRIVATE);
    }

    public static void saveToPreferences(Context context, String key, Object value) {
        getPreferences(context).edit().putString(key, GSON.toJson(value)).apply();
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static Object getFromPreferences(Context context, String key, Class<?> type) {
        String json = getPreferences(context).getString(key, null);
        return json == null ? null : GSON.fromJson(json, type);
    }

    public static void removeFromPreferences(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
