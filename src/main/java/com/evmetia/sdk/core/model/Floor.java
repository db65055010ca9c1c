package com.evmetia.sdk.core.model;

import java.io.Serializable;

/**
 * A floor (map layer) of a building. mapId is the map engine's floor id, "outside" for the
 * outdoor layer; config is the floor's JSON settings (camera, parking).
 */
public class Floor implements Serializable {
    private static final String OUTSIDE_MAP_ID = "outside";

    private Integer id;
    private String mapId;
    private String name;
    private String displayLabel;
    private Integer buildingId;
    private double altitude;
    private int layerIndex;
    private String config;

    public Floor() {
    }

    public Floor(Integer id, String mapId, String name, String displayLabel, Integer buildingId,
                 double altitude, int layerIndex, String config) {
        this.id = id;
        this.mapId = mapId;
        this.name = name;
        this.displayLabel = displayLabel;
        this.buildingId = buildingId;
        this.altitude = altitude;
        this.layerIndex = layerIndex;
        this.config = config;
    }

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

    /** The floor's label, or its name when it has none (as the floor list's own entries). */
    public String getDisplayLabel() {
        return displayLabel == null ? name : displayLabel;
    }

    public Integer getBuildingId() {
        return buildingId;
    }

    public double getAltitude() {
        return altitude;
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    public boolean isOutside() {
        return OUTSIDE_MAP_ID.equalsIgnoreCase(mapId);
    }

    public String getConfig() {
        return config;
    }
}
