/*
 * Turns a JSON object of named queries into a UiConfigQueries whose map holds one UiQuery per
 * member key. Each value is parsed by a separate Gson that reads only @Expose fields. A member
 * that fails to parse is logged and skipped, so the map holds only the entries that parsed.
 */
package com.evmetia.medinav3.ui.config

import android.util.Log

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class UiConfigQueriesDeserializer : JsonDeserializer<UiConfigQueries> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): UiConfigQueries {
        val inner = UiConfigQueries()
        val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()

        // Throws on null or non-object input.
        val jsonObject = json!!.asJsonObject
        val mst = mutableMapOf<String, UiQuery>()

        for ((key, value) in jsonObject.entrySet()) {
            try {
                val query = gson.fromJson<UiQuery>(value, UiQuery::class.java)
                mst[key] = query
            } catch (e: Exception) {
                Log.e(this::class.java.simpleName, "Failed to parse JSON data", e)
            }
        }

        inner.all = mst

        return inner
    }
}
