/*
 * Holds a mutable latitude and longitude, read by Gson from the keys lat and lon.
 */
package com.evmetia.medinav3.ui.config.landmark

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UiGeoLocation(
    @Expose
    @SerializedName("lat")
    var latitude: Double = 0.0,

    @Expose
    @SerializedName("lon")
    var longitude: Double = 0.0
)
