/*
 * Maps language keys to label text and implements Java Serializable.
 */
package com.evmetia.medinav3.ui.config

import java.io.Serializable

data class UiConfigLocalizedLabel(
    var labels: Map<String, String>? = null
) : Serializable
