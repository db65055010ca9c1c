/*
 * Stores loosely typed settings in a synchronized map; the typed getters convert what is stored
 * and fall back to the given default when the key is missing or the value cannot be read as that
 * type.
 */
package com.evmetia.sdk.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide key/value settings, handed out by {@link CoreKit#config()}.
 */
public class Config {
    public static final String TAG = "EvmetiaSdk";

    /**
     * Each single call is atomic; a read followed by a write across separate calls is not.
     */
    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void putAll(Map<String, Object> map) {
        values.putAll(map);
    }

    public Object getObject(String key) {
        return values.get(key);
    }

    public Object getObject(String key, Object defaultValue) {
        Object value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public Boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Any string decides: "TRUE" gives true, "yes" gives false, never the default.
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = values.get(key);
        // Any object is turned into text, e.g. an Integer 5 gives "5".
        return value != null ? value.toString() : defaultValue;
    }

    public Integer getInt(String key, int defaultValue) {
        Object value = values.get(key);
        if (value instanceof Number) {
            // Truncates and narrows: 2.9 gives 2.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                // A string such as "12a" gives the default.
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
