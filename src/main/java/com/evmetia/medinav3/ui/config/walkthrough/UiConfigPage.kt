package com.evmetia.medinav3.ui.config.walkthrough

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson fills _buttons directly and skips the setter, so isLearnMoreButtonAvailable is read from
 * _buttons.
 */
data class UiConfigPage(
    @Expose
    @SerializedName("backgroundColor")
    var backgroundColor: String? = null,
    @Expose
    @SerializedName("buttons")
    private val _buttons: MutableList<UiConfigButton>? = arrayListOf(),
    @Expose
    @SerializedName("dnsaObjs")
    var dnsaObjs: List<UiConfigText>? = null,
    @Expose
    @SerializedName("images")
    var images: List<UiConfigImage>? = null,
    @Expose
    @SerializedName("pageControls")
    var pageControls: List<UiConfigPageControl>? = null,
    @Expose
    @SerializedName("texts")
    var texts: List<UiConfigText>? = null
) : Serializable {
    // true when more than one button is set, i.e. a Learn More button exists
    val isLearnMoreButtonAvailable: Boolean
        get() = (_buttons?.size ?: 0) > 1
    var buttons: List<UiConfigButton>?
        get() = _buttons
        set(buttons) {
            // Clearing first makes assignment a replace, so passing the list returned by the
            // getter would leave it empty. When _buttons is null, nothing changes.
            _buttons?.clear()
            if (buttons != null) {
                _buttons?.addAll(buttons)
            }
        }

    /**
     * Each accessor below throws if its list is null or too short. Title and subtitle need two
     * texts, and Learn More values need two buttons.
     */
    val headerImageUrl: String?
        get() = images!![HEADER_IMAGE_INDEX].imgUrl
    val pageBackgroundColor: String?
        get() = backgroundColor
    val urlToOpen: String?
        get() = _buttons!![LEARN_MORE_BUTTON_INDEX].urlToOpen
    val titleColor: String?
        get() = texts!![TITLE_TEXT_INDEX].fontColor
    val subtitleColor: String?
        get() = texts!![SUBTITLE_TEXT_INDEX].fontColor
    val learnMoreBtnBackgroundColor: String?
        get() = _buttons!![LEARN_MORE_BUTTON_INDEX].backgroundColor
    val learnMoreBtnTextColor: String?
        get() = _buttons!![LEARN_MORE_BUTTON_INDEX].fontColor

    fun getTitle(locale: String?): String? {
        return texts!![TITLE_TEXT_INDEX].getLocalizedLabel(locale)
    }

    fun getSubtitle(locale: String?): String? {
        return texts!![SUBTITLE_TEXT_INDEX].getLocalizedLabel(locale)
    }

    fun getLearnMoreText(locale: String?): String? {
        return buttons!![LEARN_MORE_BUTTON_INDEX].getLocalizedLabel(locale)
    }

    companion object {
        private const val HEADER_IMAGE_INDEX = 0
        private const val TITLE_TEXT_INDEX = 0
        private const val SUBTITLE_TEXT_INDEX = 1

        // index 0 of the buttons is the skip button, index 1 is the Learn More button
        private const val LEARN_MORE_BUTTON_INDEX = 1
    }
}
