/*
 * Reads a stop from a feed JSON object in the constructor, and its fields are fixed after that.
 * stopId, name, latitude and longitude are required, so a missing or mistyped key throws
 * JSONException. icon is optional and reads as an empty string.
 */
package com.evmetia.medinav3.data.shuttle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stop of the shuttle feed.
 */
public class ShuttleStop {

    private final String stopId;
    private final String name;
    private final String icon;
    private final double latitude;
    private final double longitude;

    public ShuttleStop(JSONObject json) throws JSONException {
        stopId = json.getString("stopId");
        name = json.getString("name");
        icon = json.optString("icon");
        latitude = json.getDouble("latitude");
        longitude = json.getDouble("longitude");
    }

    public String getStopId() {
        return stopId;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
