/*
 * Gson-mapped holder for a background colour, a button, a mandatory flag, a top title and a nested
 * list of feedback images.
 */
package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UiConfigYha(

    @Expose
    var bgColor: String? = null,

    @Expose
    var button: UiConfigButton? = null,

    @Expose
    var isMandatory: Boolean = false,

    @Expose
    var topTitle: UiConfigLabel? = null,

    @Expose
    @SerializedName("images")
    var images: UiFeedbackImageList? = null
)
