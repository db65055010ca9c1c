package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose

import java.util.ArrayList

/**
 * Gson leaves a list null when its key is absent, so callers must handle null as well as empty.
 */
data class UiConfigTargets(
    @Expose // Parsed from JSON config file (directory items)
    var directory: ArrayList<UiConfigTargetItem>? = null,
    @Expose // Parsed from JSON config file (initial directory items)
    var initialTarget: ArrayList<UiConfigTargetItem>? = null,
    @Expose // Parsed from JSON config file (main menu items)
    var menu: ArrayList<UiConfigTargetItem>? = null
)
