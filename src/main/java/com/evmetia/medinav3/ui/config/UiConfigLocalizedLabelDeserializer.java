package com.evmetia.medinav3.ui.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a localizedLabel object such as {"en": "Parking", "es": "Estacionamiento"} into the
 * language-keyed labels map.
 */
public class UiConfigLocalizedLabelDeserializer implements JsonDeserializer<UiConfigLocalizedLabel> {

    @Override
    public UiConfigLocalizedLabel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Map<String, String> labels = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            labels.put(entry.getKey(), entry.getValue().getAsString());
        }
        return new UiConfigLocalizedLabel(labels);
    }
}
