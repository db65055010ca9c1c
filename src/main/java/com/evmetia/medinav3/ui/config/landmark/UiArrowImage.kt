/*
 * Holds one image string for each of eight arrow directions, read by Gson from arrow-prefixed
 * keys, and picks the one that matches a UiArrow's id.
 */
package com.evmetia.medinav3.ui.config.landmark

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UiArrowImage (
    @Expose
    @SerializedName("arrowDown")
    val down: String? = null,

    @Expose
    @SerializedName("arrowDownLeft")
    val downLeft: String? = null,

    @Expose
    @SerializedName("arrowDownRight")
    val downRight: String? = null,

    @Expose
    @SerializedName("arrowLeft")
    val left: String? = null,

    @Expose
    @SerializedName("arrowRight")
    val right: String? = null,

    @Expose
    @SerializedName("arrowUp")
    val up: String? = null,

    @Expose
    @SerializedName("arrowUpLeft")
    val upLeft: String? = null,

    @Expose
    @SerializedName("arrowUpRight")
    val upRight: String? = null
) {
    /**
     * Matches the arrow's id against the same key names the fields are read from, so an id of
     * "arrowUpLeft" returns upLeft; a null or unrecognised id returns null.
     */
    fun getArrowById(arrow: UiArrow): String? {
        return when (arrow.id) {
            "arrowRight" -> right
            "arrowDown" -> down
            "arrowLeft" -> left
            "arrowUp" -> up
            "arrowUpRight" -> upRight
            "arrowDownRight" -> downRight
            "arrowDownLeft" -> downLeft
            "arrowUpLeft" -> upLeft
            else -> null
        }
    }
}
