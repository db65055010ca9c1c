/*
 * Holds one arrow's id and its box, read by Gson from the keys ratioHeight, ratioLeft, ratioTop
 * and ratioWidth.
 */
package com.evmetia.medinav3.ui.config.landmark

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UiArrow (
    @Expose
    val id: String? = null,

    @Expose
    @SerializedName("ratioHeight")
    val height: Double = 0.0,

    @Expose
    @SerializedName("ratioLeft")
    val left: Double = 0.0,

    @Expose
    @SerializedName("ratioTop")
    val top: Double = 0.0,

    @Expose
    @SerializedName("ratioWidth")
    val width: Double = 0.0
)
