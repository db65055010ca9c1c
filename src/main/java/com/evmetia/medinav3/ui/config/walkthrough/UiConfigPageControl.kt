/*
 * Holds the style of a page's dot indicator, mapped by Gson from JSON keys of the same names;
 * positions and sizes arrive as ratio strings, and every field defaults to null when its key is
 * absent.
 */
package com.evmetia.medinav3.ui.config.walkthrough

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UiConfigPageControl(
    @Expose
    @SerializedName("dotColor") var dotColor: String? = null,
    @Expose
    @SerializedName("heightRatio") var heightRatio: String? = null,
    @Expose
    @SerializedName("leftRatio") var leftRatio: String? = null,
    @Expose
    @SerializedName("selectedDotColor") var selectedDotColor: String? = null,
    @Expose
    @SerializedName("topRatio") var topRatio: String? = null,
    @Expose
    @SerializedName("widthRatio") var widthRatio: String? = null
) : Serializable
