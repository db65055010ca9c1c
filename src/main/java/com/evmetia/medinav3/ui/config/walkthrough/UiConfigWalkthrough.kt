/*
 * Top-level walkthrough config with a disabled flag and its list of UiConfigPage objects. The skip
 * and DNSA getters read only the first page's first button and first dnsaObjs entry.
 */
package com.evmetia.medinav3.ui.config.walkthrough

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UiConfigWalkthrough(
    @Expose
    @SerializedName("disabled")
    var isDisabled: Boolean = false,
    @Expose
    @SerializedName("pages")
    var pages: List<UiConfigPage>? = null
) : Serializable {
    /**
     * Throws if pages or dnsaObjs is null or empty, with no fallback to later pages.
     */
    fun getDnsa(locale: String?): String? {
        return pages!![FIRST_PAGE_INDEX].dnsaObjs!![FIRST_DNSA_INDEX].getLocalizedLabel(locale)
    }

    /**
     * Index 0 is the skip button, while UiConfigPage reads index 1 for Learn More.
     */
    fun getSkipText(locale: String?): String? {
        return pages!![FIRST_PAGE_INDEX].buttons!![FIRST_BUTTON_INDEX].getLocalizedLabel(locale)
    }

    val dnsaColor: String?
        get() = pages!![FIRST_PAGE_INDEX].dnsaObjs!![FIRST_DNSA_INDEX].fontColor
    val skipTextColor: String?
        get() = pages!![FIRST_PAGE_INDEX].buttons!![FIRST_BUTTON_INDEX].fontColor
    val skipBackgroundColor: String?
        get() = pages!![FIRST_PAGE_INDEX].buttons!![FIRST_BUTTON_INDEX].backgroundColor

    companion object {
        private const val FIRST_PAGE_INDEX = 0
        private const val FIRST_DNSA_INDEX = 0
        private const val FIRST_BUTTON_INDEX = 0
    }
}
