package com.evmetia.medinav3.data.shuttle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The next arrival of one vehicle at a stop, as the shuttle feed gives it.
 */
public class ShuttleArrival {

    private final JSONObject json;

    public ShuttleArrival(JSONObject json) {
        this.json = json;
    }

    public String getVehicleId() {
        return json.optString("vehicleId");
    }

    public double getSecondsToArrival() {
        return json.optDouble("secondsToArrival");
    }

    JSONObject getPosition() throws JSONException {
        return json.getJSONObject("position");
    }
}
