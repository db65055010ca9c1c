/*
 * Keeps one map's settings in a loosely typed map that callers fill through getConfig. Getters
 * read them back, converting each key's value and falling back to a fixed default when it is
 * missing or unreadable. A static list names eight fields, and getJsonMapField reads one field
 * from a JSONObject.
 */
package com.evmetia.sdk.core.model;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One licensed map. Every setting lives in the config map (filled from the licence's map entry),
 * and the getters read it.
 */
public class MapInfo {
    /**
     * Fixed-size list from Arrays.asList; adding to it throws UnsupportedOperationException.
     */
    public static final List<String> CONFIG_LOCALIZED_LANGUAGES = Arrays.asList("en", "es", "zh", "ru");

    private static final List<String> MAP_INFO_FIELDS = Arrays.asList(
            "name", "map_name", "version", "secret_code", "is_bundled_asset", "analytics_id", "api_key", "pdb_path");

    /**
     * getConfig hands out this map itself, so writes to it change what the getters return.
     */
    private final Map<String, Object> config = new HashMap<>();
    private final Map<String, LocalizedMapDatabase> localizedDatabases = new HashMap<>();
    private boolean isAvailableOffline = false;

    public static class LocalizedMapDatabase {
        public String filename;
        public String url;
        public String md5;
        public long timestamp;
    }

    public static List<String> getMapInfoFieldList() {
        return MAP_INFO_FIELDS;
    }

    public static Object getJsonMapField(JSONObject jsonMap, String fieldId) {
        // opt gives null for an absent key and JSONObject.NULL for an explicit JSON null.
        return jsonMap.opt(fieldId);
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public Map<String, LocalizedMapDatabase> getLocalizedDatabases() {
        return localizedDatabases;
    }

    public int getMapId() {
        return getNumber("map_id", -1).intValue();
    }

    public String getProvider() {
        return getString("provider");
    }

    /** The campus name, the key of the map's UI config. */
    public String getMapName() {
        return getString("name");
    }

    public String getMapNameId() {
        return getString("map_name");
    }

    public String getPolestarApiKey() {
        return getString("api_key");
    }

    public String getPolestarPdbPath() {
        return getString("pdb_path");
    }

    /** The map version as yyyyMMddHHmmss digits; 0 when unknown. */
    public long getVersionTimestamp() {
        String version = getString("version");
        if (version == null) {
            return 0;
        }
        // Keeps only digits, so "v1.2-3" becomes "123" and then 123.
        String digits = version.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public long getSecretCode() {
        return getNumber("secret_code", 0).longValue();
    }

    public boolean isBundledAsset() {
        Object value = config.get("is_bundled_asset");
        // Also true for a number whose int value is 1, such as 1.7; the strings "TRUE" and "1"
        // give false.
        return Boolean.TRUE.equals(value) || "true".equals(value) || (value instanceof Number && ((Number) value).intValue() == 1);
    }

    public int getAnalyticsId() {
        return getNumber("analytics_id", -1).intValue();
    }

    public void setIsAvailableOffline(boolean isAvailableOffline) {
        this.isAvailableOffline = isAvailableOffline;
    }

    private String getString(String key) {
        Object value = config.get(key);
        // Without the NULL check a JSON null would read as the text "null".
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    private Number getNumber(String key, long defaultValue) {
        Object value = config.get(key);
        if (value instanceof Number) {
            // Returned as stored, so a Double keeps its fraction until the caller's intValue or
            // longValue truncates it.
            return (Number) value;
        }
        if (value instanceof String) {
            try {
                // Strings come back as Long; "12.5" fails to parse and gives the default.
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
