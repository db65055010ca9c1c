/*
 * Holds a vehicle's identity, its line and its last known position, read from a feed object.
 * Position and arrival change together through updateArrivalData, which moves the vehicle to the
 * position its new arrival was computed from.
 */
package com.evmetia.medinav3.data.shuttle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A vehicle on its way to a stop; its route id is the id of its line.
 */
public class ShuttleVehicle {

    private final String id;
    private final String name;
    private final Integer routeId;
    private double latitude;
    private double longitude;
    private ShuttleArrival shuttleArrival;

    public ShuttleVehicle(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.getString("name");
        routeId = json.getInt("routeId");
        latitude = json.getDouble("latitude");
        longitude = json.getDouble("longitude");
        // The arrival is optional; without an arrival key, getShuttleArrival returns null.
        if (json.has("arrival")) shuttleArrival = new ShuttleArrival(json.getJSONObject("arrival"));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getRouteId() {
        return routeId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public ShuttleArrival getShuttleArrival() {
        return shuttleArrival;
    }

    /**
     * Takes the arrival and the vehicle position it was computed from.
     */
    public void updateArrivalData(ShuttleArrival arrival) throws JSONException {
        // The position object is fetched first, so an arrival without one throws before any field
        // changes.
        JSONObject position = arrival.getPosition();
        latitude = position.getDouble("latitude");
        longitude = position.getDouble("longitude");
        shuttleArrival = arrival;
    }
}
