package com.evmetia.medinav3.ui.config

/**
 * The deserializer fills this with only the entries that parsed. The map keys are the JSON object
 * keys.
 */
data class UiConfigQueries(
    // Hash map of queries by name
    var all: MutableMap<String, UiQuery>? = null
)
