package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.Comparator

/**
 * Rows sort by order ascending. Rows with equal order compare as 0, so a stable sort keeps them in
 * their parsed sequence.
 */
data class UiConfigProfileRow(
    @Expose // Parsed from JSON config file (order of item appearance)
    var order: Int = 0,
    @Expose // Parsed from JSON config file (display name)
    var name: String? = null,
    @Expose // Parsed from JSON config file (cell background color)
    var bgColor: String? = null,
    @Expose // Parsed from JSON config file (cell text color)
    var fontColor: String? = null,
    @Expose // Parsed from JSON config file (image button background color)
    var buttonBgColor: String? = null,
    @Expose // Parsed from JSON config file (image button text color)
    var buttonFontColor: String? = null,
    @Expose // Parsed from JSON config file (top title text color)
    var topTitleFontColor: String? = null,
    @Expose // Parsed from JSON config file (sub-title text color)
    var subTitleFontColor: String? = null,
    @Expose // Parsed from JSON config file (image resource URL)
    var imgUrl: String? = null,
    @Expose // Parsed from JSON config file (address color)
    var addressFontColor: String? = null,
    @Expose // Parsed from JSON config file (address color in image button)
    var buttonAddressFontColor: String? = null,
    @Expose // Parsed from JSON config file (image button title text color)
    var buttonTitleFontColor: String? = null,
    @SerializedName("visible") // Parsed from JSON config file yet different name!
    @Expose // Parsed from JSON config file (should we show this in the cell)
    private var _visible: Boolean? = null
) : Comparator<UiConfigProfileRow>, Comparable<UiConfigProfileRow> {
    // Visible unless the config explicitly says otherwise
    var visible: Boolean?
        get() = if (_visible != null) _visible else true
        set(value) {
            // Assigning null brings back the default, so the getter reports true again.
            _visible = value
        }

    // This compares the two arguments and never uses the receiving row, so any instance can serve
    // as the comparator. Using explicit comparisons rather than subtraction avoids Int overflow at
    // extreme order values.
    override fun compare(uiConfigProfileRow: UiConfigProfileRow, t1: UiConfigProfileRow): Int {
        return if (uiConfigProfileRow.order < t1.order) {
            -1
        } else if (uiConfigProfileRow.order > t1.order) {
            1
        } else {
            0
        }
    }

    // Gives the same ordering as compare, so natural sorting and comparator sorting agree.
    override fun compareTo(other: UiConfigProfileRow): Int {
        return if (order < other.order) {
            -1
        } else if (order > other.order) {
            1
        } else {
            0
        }
    }
}
