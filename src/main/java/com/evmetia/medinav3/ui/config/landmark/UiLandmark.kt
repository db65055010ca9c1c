package com.evmetia.medinav3.ui.config.landmark

import com.evmetia.sdk.core.model.LocationCoordinate
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * geoCoordinate and distanceFromStart are declared in the body, so equals, hashCode, copy and
 * toString ignore them.
 */
data class UiLandmark(
    @Expose val id: String? = null,
    @Expose val floor: String? = null,
    @Expose val isIntersection: Boolean = false,
    @Expose @SerializedName("geoLocation") val uiGeoLocation: UiGeoLocation? = null,
    @Expose val origins: List<UiNode>? = null
) {

    /**
     * LocationCoordinate type of GeoCoordinate
     */
    var geoCoordinate: LocationCoordinate? = null

    /**
     * The distance from the starting point to this landmark.
     */
    var distanceFromStart = 0.0
}
