/*
 * Gson-mapped query description: a model, query text, separate Android and iOS values read from
 * snake_case keys, and string parameters.
 */
package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UiQuery(

    @Expose
    var model: String? = null,

    @Expose
    var query: String? = null,

    @Expose
    @SerializedName("use_android")
    var useAndroid: String? = null,

    @Expose
    @SerializedName("use_ios")
    var useIos: String? = null,

    @Expose
    var params: Map<String, String>? = null
)
