/*
 * Holds arrow images and landmarks grouped first by floor id, then by landmark id, and looks up
 * landmarks, the direction list of an origin, and nodes among origins and their sub-origins.
 */
package com.evmetia.medinav3.ui.config.landmark

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UiConfigLandmark(
    @Expose
    val arrowImages: UiArrowImage? = null,

    @Expose
    @SerializedName("perFloor")
    val landmarksPerFloor: LinkedHashMap<String, LinkedHashMap<String, UiLandmark>>? = null
) {
    fun getLandmarksByFloor(floor: String?): LinkedHashMap<String, UiLandmark>? {
        return landmarksPerFloor?.get(floor)
    }

    /**
     * Scans floors in insertion order and returns the first hit, so a landmark id present on two
     * floors resolves to the earlier floor.
     */
    fun getLandmarkById(id: String?): UiLandmark? {
        landmarksPerFloor?.forEach {
            if(it.value.containsKey(id))
                return it.value[id]
        }
        return null
    }

    fun getOriginDirectionsList(floorId: String?, landmarkId: String?, originId: String) : List<UiDirection>? {
        // A missing floor or landmark, or a null landmarksPerFloor, makes the non-null assertion
        // throw a NullPointerException; otherwise the first origin with a matching id wins, else
        // null.
        landmarksPerFloor?.get(floorId)?.get(landmarkId)!!.origins?.forEach { origin ->
            if(origin.id == originId)
                return origin.directions
        }
        return null
    }

    fun getNodeById(floorId: String?, landmarkId: String?, nodeId: String) : UiNode? {
        var node : UiNode? = null
        // The scan never stops early, so the last match wins: a sub-origin with nodeId replaces
        // its own origin, and later origins replace earlier ones.
        landmarksPerFloor?.get(floorId)?.get(landmarkId)!!.origins?.forEach { org ->
            if(org.id == nodeId)
                node = org
            org.subOrigins?.forEach { subOrg ->
                if(subOrg.id == nodeId)
                    node = subOrg
            }
        }
        return node
    }
}
