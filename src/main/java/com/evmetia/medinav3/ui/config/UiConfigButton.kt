/*
 * Button settings: background color and image URL, with the font color and labels passed on to
 * UiConfigLabel.
 */
package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose

open class UiConfigButton(
    @Expose var bgColor: String? = null,
    @Expose var imgUrl: String? = null,
    fontColor: String? = null,
    label: String? = null,
    localizedLabel: UiConfigLocalizedLabel? = null
) :
    UiConfigLabel(fontColor, label, localizedLabel)
