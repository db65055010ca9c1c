/*
 * Configuration for the directory screen, with nullable fields for a title label, a tile list, a
 * background color and a top image URL.
 */
package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose

data class UiConfigDirectory(
    @Expose var topTitle: UiConfigLabel? = null,
    @Expose var tiles: UiConfigDirectoryTileList? = null,
    @Expose var bgColor: String? = null,
    @Expose var topImgUrl: String? = null
)
