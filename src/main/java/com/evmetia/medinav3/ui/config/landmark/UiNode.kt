/*
 * Describes a navigation node read from JSON, which may nest child nodes under the "childrenNodes"
 * key, and orders nodes by their distance from the user.
 */
package com.evmetia.medinav3.ui.config.landmark

import com.evmetia.sdk.core.model.LocationCoordinate
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UiNode(
    @Expose val id: String? = null,
    @Expose val landmark: String? = null,
    @Expose val floor: String? = null,
    @Expose val directions: List<UiDirection>? = null,
    @Expose @SerializedName("childrenNodes") val subOrigins: List<UiNode>? = null,
    @Expose val geoLocation: UiGeoLocation? = null,
    @Expose val isIntersection: Boolean = false,
    @Expose val isSubNode: Boolean = false,
    @Expose val parentNode: String? = null
) : Comparable<UiNode> {

    /**
     * This and geoCoordinate sit outside the constructor, so the data class equals, hashCode and
     * copy ignore them.
     */
    var distanceUserToNode = 0.0
    var geoCoordinate: LocationCoordinate? = null

    override fun compareTo(other: UiNode): Int {
        // Ascending order: a node at 3.5 sorts before one at 10.0, so a sorted list starts with
        // the nearest node.
        return this.distanceUserToNode.compareTo(other.distanceUserToNode)
    }
}
