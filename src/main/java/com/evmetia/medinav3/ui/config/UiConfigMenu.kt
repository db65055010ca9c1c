/*
 * Describes a menu screen: background color, top image URL and its option list, each nullable.
 */
package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose

data class UiConfigMenu(
    @field:Expose
    var bgColor: String? = null,

    @field:Expose
    var optionsMenu: UiConfigMenuOptionList? = null,

    @field:Expose
    var topImgUrl: String? = null
)
