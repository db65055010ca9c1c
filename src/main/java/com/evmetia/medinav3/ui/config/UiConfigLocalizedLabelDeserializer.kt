package com.evmetia.medinav3.ui.config

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

/**
 * Reads a localizedLabel object such as {"en": "Parking", "es": "Estacionamiento"} into the
 * language-keyed labels map.
 */
class UiConfigLocalizedLabelDeserializer : JsonDeserializer<UiConfigLocalizedLabel> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): UiConfigLocalizedLabel {
        val labels = mutableMapOf<String, String>()
        for ((key, value) in json!!.asJsonObject.entrySet()) {
            labels[key] = value.asString
        }
        return UiConfigLocalizedLabel(labels)
    }
}
