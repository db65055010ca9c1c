/*
 * A menu entry with image, sort order and target, built on UiConfigLabel for font color and label
 * text.
 */
package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose

open class UiConfigMenuOption(
    @field:Expose
    var imgUrl: String? = null,

    @field:Expose
    var order: Int = 0,

    @field:Expose
    var target: String? = null,

    fontColor: String? = null,
    label: String? = null,
    localizedLabel: UiConfigLocalizedLabel? = null
): UiConfigLabel (fontColor, label, localizedLabel) {

    /**
     * Copies every field except fontColor, so the receiver keeps its own font color while taking
     * the other entry's label and target.
     */
    fun setValues(option: UiConfigMenuOption) {
        imgUrl = option.imgUrl
        label = option.label
        localizedLabel = option.localizedLabel
        order = option.order
        target = option.target
    }
}
