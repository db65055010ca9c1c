/*
 * Describes one step of directions: instruction text with an optional localized form, a maneuver
 * type, full and thumbnail image URLs, and an arrow for each.
 */
package com.evmetia.medinav3.ui.config.landmark

import com.evmetia.medinav3.ui.config.UiConfigLocalizedText
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * maneuverType is read from the key spelled manueverType; every field has a default, so any key
 * may be absent.
 */
data class UiDirection(
    @Expose //-- Direction Instruction
    val instructionText: String? = null,

    @Expose //-- Localized Text Instruction
    val localizedInstructionText: UiConfigLocalizedText? = null,

    @Expose
    @SerializedName("manueverType")
    val maneuverType: Int = 0,

    @Expose
    @SerializedName("fullImageUrl")
    val imageUrl: String? = null,

    @Expose
    @SerializedName("thumbImgUrl")
    val thumbnailUrl: String? = null,

    @Expose
    val fullArrow: UiArrow? = null,

    @Expose
    val thumbArrow: UiArrow? = null
)
