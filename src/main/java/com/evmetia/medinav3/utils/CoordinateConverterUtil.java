package com.evmetia.medinav3.utils;

import com.evmetia.medinav3.ui.config.landmark.UiGeoLocation;
import com.evmetia.sdk.core.model.LocationCoordinate;

/**
 * Converts coordinates read from the UI config into SDK coordinates.
 */
public class CoordinateConverterUtil {

    private CoordinateConverterUtil() {

    }

    /**
     * The geo coordinate of a config location, or null without one.
     */
    public static LocationCoordinate getGeoCoordinate(UiGeoLocation geoLocation) {
        return geoLocation == null ? null : new LocationCoordinate(geoLocation.getLatitude(), geoLocation.getLongitude());
    }
}
