/*
 * Holds one text in up to four languages, read by Gson from the JSON keys en, es, ru and zh; any
 * language may be null.
 */
package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UiConfigLocalizedText (

    @field:Expose
    @SerializedName("en")
    var english: String? = null,

    @field:Expose
    @SerializedName("es")
    var spanish: String? = null,

    @field:Expose
    @SerializedName("ru")
    var russian: String? = null,

    @field:Expose
    @SerializedName("zh")
    var chinese: String? = null
)
