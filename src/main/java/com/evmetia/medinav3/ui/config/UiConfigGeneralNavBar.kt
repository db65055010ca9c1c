/*
 * Navigation bar colors as strings, null when not configured.
 */
package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose

data class UiConfigGeneralNavBar(
    @Expose var bgColor: String? = null,
    @Expose var fontColor: String? = null
)
