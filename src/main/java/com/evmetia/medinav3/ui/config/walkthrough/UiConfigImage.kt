/*
 * Holds an image URL and its height, left, top and width ratios, all as nullable strings straight
 * from JSON, so any reader must parse each ratio and handle null.
 */
package com.evmetia.medinav3.ui.config.walkthrough

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Serializable works here because every field is a String.
 */
data class UiConfigImage(
    @Expose @SerializedName("heightRatio") var heightRatio: String? = null,
    @Expose @SerializedName("imgUrl") var imgUrl: String? = null,
    @Expose @SerializedName("leftRatio") var leftRatio: String? = null,
    @Expose @SerializedName("topRatio") var topRatio: String? = null,
    @Expose @SerializedName("widthRatio") var widthRatio: String? = null,
) : Serializable
