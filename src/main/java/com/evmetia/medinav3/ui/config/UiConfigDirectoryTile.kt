/*
 * Settings for one directory tile, read from JSON by Gson, where the JSON keys query_key and
 * query_key2 fill queryKey and queryKey2. The font color, label and localized label are passed on
 * to UiConfigLabel, which holds those fields.
 */
package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class UiConfigDirectoryTile(
    @Expose var imgUrl: String? = null,
    @Expose var order: Int = 0,
    @Expose @SerializedName("query_key") var queryKey: String? = null,
    @Expose @SerializedName("query_key2") var queryKey2: String? = null,
    @Expose var target: String? = null,
    @Expose var url: String? = null,
    @Expose val message: UiConfigMessage? = null,
    fontColor: String? = null,
    label: String? = null,
    localizedLabel: UiConfigLocalizedLabel? = null
) :
    UiConfigLabel(fontColor, label, localizedLabel)
