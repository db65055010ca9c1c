/*
 * Styling and text for a message with one button: four color strings plus localized message and
 * button label, read from snake_case JSON keys.
 */
package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * All properties are val, so a built message can't change in place; copy gives a changed one.
 */
data class UiConfigMessage (
    @field:Expose
    val backgroundColor: String? = null,

    @field:Expose
    val buttonBackgroundColor: String? = null,

    @field:Expose
    val buttonTextColor: String? = null,

    @field:Expose
    val textColor: String? = null,

    @field:Expose
    @SerializedName("localized_button_label")
    val localizedButtonLabel: UiConfigLocalizedText? = null,

    @field:Expose
    @SerializedName("localized_message")
    val localizedMessage: UiConfigLocalizedText? = null
)
