package com.evmetia.medinav3.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class JsonUtils {

    private JsonUtils() {

    }

    /**
     * A null or empty json gives null.
     */
    public static <T> T jsonToObject(TypeToken<T> typeToken, String json) {
        return new Gson().fromJson(json, typeToken.getType());
    }
}
