/*
 * Groups menu option rows under one shared font color; rows defaults to null.
 */
package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose

data class UiConfigMenuOptionList(
    @field:Expose
    var fontColor: String? = null,

    @field:Expose
    var rows: ArrayList<UiConfigMenuOption>? = null
)
