/*
 * Groups the tile rows under one shared font color, both optional.
 */
package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose

data class UiConfigDirectoryTileList(
    @Expose var fontColor: String? = null,
    @Expose var rows: List<UiConfigDirectoryTile>? = null
)
