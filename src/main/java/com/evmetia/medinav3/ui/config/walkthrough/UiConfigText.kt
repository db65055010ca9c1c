/*
 * Describes one text block of a walkthrough page, such as a title, subtitle or DNSA line. Gson
 * maps the font and layout ratio keys here, while color and label go to UiConfigLabel, whose
 * fontColor and getLocalizedLabel are what UiConfigPage and UiConfigWalkthrough read.
 */
package com.evmetia.medinav3.ui.config.walkthrough

import com.evmetia.medinav3.ui.config.UiConfigLabel
import com.evmetia.medinav3.ui.config.UiConfigLocalizedLabel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class UiConfigText(
    @Expose
    @SerializedName("fontSize")
    var fontSize: Int? = null,
    @Expose
    @SerializedName("fontWeight")
    var fontWeight: String? = null,
    @Expose
    @SerializedName("heightRatio")
    var heightRatio: String? = null,
    @Expose
    @SerializedName("leftRatio")
    var leftRatio: String? = null,
    @Expose
    @SerializedName("topRatio")
    var topRatio: String? = null,
    @Expose
    @SerializedName("widthRatio")
    var widthRatio: String? = null,
    fontColor: String? = null,
    label: String? = null,
    localizedLabel: UiConfigLocalizedLabel? = null
) : UiConfigLabel(fontColor, label, localizedLabel)
