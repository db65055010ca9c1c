/*
 * Serializable building record whose JSON config string carries the geofence. getGeofence parses
 * it into coordinates on each call and gives an empty list whenever the config or its geofence is
 * absent or unreadable.
 */
package com.evmetia.sdk.core.model;

import com.evmetia.sdk.core.utils.GeoHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A building of a venue. mapId is the map engine's building id ("outside" for the outdoor part);
 * the config JSON holds the geofence: {"geofence": {"locations": [{"lat", "lng"}, ...]}}.
 */
public class Building implements Serializable {
    private Integer id;
    private String mapId;
    private String name;
    private String config;
    private Integer venueId;

    public Building() {
    }

    public Building(Integer id, String mapId, String name, String config, Integer venueId) {
        this.id = id;
        this.mapId = mapId;
        this.name = name;
        this.config = config;
        this.venueId = venueId;
    }

    /**
     * Null for a building made with the no-argument constructor until setId is called.
     */
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConfig() {
        return config;
    }

    /**
     * Each call re-parses the config string into a new list.
     */
    public List<LocationCoordinate> getGeofence() {
        if (config == null || config.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            // A config without "geofence" or "locations" reaches parseJSONGeofence as null and
            // yields an empty list; malformed JSON lands in the catch below.
            JSONObject geofence = new JSONObject(config).optJSONObject("geofence");
            return GeoHelper.parseJSONGeofence(geofence != null ? geofence.optJSONArray("locations") : null);
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }
}
