/*
 * A label with plain text, a font color and an optional per-language map of texts.
 * getLocalizedLabel returns the map's entry for the locale's language and falls back to the plain
 * text otherwise.
 */
package com.evmetia.medinav3.ui.config

import com.evmetia.medinav3.utils.LocaleUtils
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class UiConfigLabel(
    @Expose @SerializedName("fontColor") var fontColor: String? = null,
    @Expose @SerializedName("label") var label: String? = null,
    @Expose @SerializedName("localizedLabel") private var _localizedLabel: UiConfigLocalizedLabel? = null
) {
    /**
     * Public access to the private backing field, which Gson fills from the JSON key
     * localizedLabel.
     */
    var localizedLabel: UiConfigLocalizedLabel?
        get() = _localizedLabel
        set(value) {
            _localizedLabel = value
        }

    // Label for the locale's language if present, otherwise the plain label
    fun getLocalizedLabel(locale: String?): String? {
        // hasKey is null when the map or its labels are absent, so those cases also fall back to
        // the plain label.
        val hasKey = _localizedLabel?.labels?.containsKey(LocaleUtils.getLanguageFromLocale(locale))
        return if (hasKey == true) _localizedLabel?.labels?.get(LocaleUtils.getLanguageFromLocale(locale)) else label
    }
}
