package com.evmetia.medinav3.data.config;

import com.google.gson.annotations.SerializedName;

/**
 * A floor's config JSON: the camera viewpoint for the floor and whether it is left out of the
 * parking level lists (1 = excluded).
 */
public class FloorConfig {

    @SerializedName("camera_latitude")
    private Double cameraLatitude;
    @SerializedName("camera_longitude")
    private Double cameraLongitude;
    @SerializedName("camera_altitude")
    private Double cameraAltitude;
    @SerializedName("camera_pitch")
    private Double cameraPitch;
    @SerializedName("camera_heading")
    private Double cameraHeading;
    @SerializedName("exclude_from_parking")
    private int excludeFromParking;

    public Double getCameraLatitude() {
        return cameraLatitude;
    }

    public Double getCameraLongitude() {
        return cameraLongitude;
    }

    public Double getCameraAltitude() {
        return cameraAltitude;
    }

    public Double getCameraPitch() {
        return cameraPitch;
    }

    public Double getCameraHeading() {
        return cameraHeading;
    }

    public int getExcludeFromParking() {
        return excludeFromParking;
    }
}
