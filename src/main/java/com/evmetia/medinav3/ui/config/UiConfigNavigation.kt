/*
 * Wraps the yha settings in one nullable field.
 */
package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose

data class UiConfigNavigation(
    @field:Expose
    var yha: UiConfigYha? = null
)
