/*
 * Holds the profile rows as a list that defaults to null.
 */
package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose

data class UiConfigProfile(
    @field:Expose
    var rows: List<UiConfigProfileRow>? = null
)
