/*
 * Gson-mapped description of one feedback image: its height, width and weight, plus image URLs for
 * the normal and selected states.
 */
package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so any JSON key that is absent stays null.
 */
data class UiFeedbackImage(

    @Expose
    @SerializedName("height")
    var height: Int? = null,

    @Expose
    @SerializedName("imgUrl")
    var imgUrl: String? = null,

    @Expose
    @SerializedName("selectedImgUrl")
    var selectedImgUrl: String? = null,

    @Expose
    @SerializedName("weight")
    var weight: Int? = null,

    @Expose
    @SerializedName("width")
    var width: Int? = null
)
