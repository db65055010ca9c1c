/*
 * Gson-mapped rows of feedback images, plus an isSelectAllImagesPrior flag that stays false when
 * its key is absent.
 */
package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UiFeedbackImageList(

    @Expose
    @SerializedName("rows")
    var rows: List<UiFeedbackImage?>? = null,

    @Expose
    var isSelectAllImagesPrior: Boolean = false
)
