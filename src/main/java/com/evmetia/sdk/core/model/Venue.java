/*
 * Serializable campus record that keeps its geofence as a JSON array string and parses it into
 * coordinates on each request; isLocationInside tests a coordinate against that polygon.
 */
package com.evmetia.sdk.core.model;

import com.evmetia.sdk.core.utils.GeoHelper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A campus: one venue per licensed map (mapID is the MapInfo id). The geofence is a JSON array of
 * {"lat", "lng"} points.
 */
public class Venue implements Serializable {
    private Integer id;
    private Integer mapId;
    private String name;
    private String config;
    private String geofence;

    public Venue(Integer id, Integer mapId, String name, String config, String geofence) {
        this.id = id;
        this.mapId = mapId;
        this.name = name;
        this.config = config;
        this.geofence = geofence;
    }

    public Integer getID() {
        return id;
    }

    public Integer getMapID() {
        return mapId;
    }

    public String getName() {
        return name;
    }

    public String getConfig() {
        return config;
    }

    public List<LocationCoordinate> getGeofence() {
        // Null or empty text gives an empty list.
        if (geofence == null || geofence.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            // Malformed JSON is caught and also gives an empty list.
            return GeoHelper.parseJSONGeofence(new JSONArray(geofence));
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    public boolean isLocationInside(LocationCoordinate location) {
        // Re-parses the geofence on every call; with fewer than three points the answer is false,
        // so a venue without a geofence contains no location.
        return GeoHelper.isLocationInsideArea(location.getLatitude(), location.getLongitude(), getGeofence());
    }
}
