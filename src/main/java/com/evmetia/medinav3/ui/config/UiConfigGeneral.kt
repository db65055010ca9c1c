/*
 * General settings: floor button, initial target, navigation bar colors and status bar style, all
 * optional.
 */
package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose

data class UiConfigGeneral(
    @Expose var floorButton: UiConfigButton? = null,
    @Expose var initialTarget: String? = null,
    @Expose var navBar: UiConfigGeneralNavBar? = null,
    @Expose var statusBarStyle: String? = null
)
