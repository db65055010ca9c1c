/*
 * Adds a button's colour, type, target and URL, each read from the JSON key of the same name, on
 * top of the fields UiConfigText holds.
 */
package com.evmetia.medinav3.ui.config.walkthrough

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UiConfigButton(
    @Expose @SerializedName("backgroundColor") var backgroundColor: String? = null,
    @Expose @SerializedName("buttonType") var buttonType: String? = null,
    @Expose @SerializedName("target") var target: String? = null,
    @Expose @SerializedName("urlToOpen") var urlToOpen: String? = null
) : UiConfigText()
