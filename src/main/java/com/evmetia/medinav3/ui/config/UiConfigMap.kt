/*
 * Holds map start settings: a default floor map id and a map from string keys to camera
 * viewpoints, each a position with pitch and heading in degrees-free doubles.
 */
package com.evmetia.medinav3.ui.config

import com.evmetia.sdk.core.model.LocationCoordinate

class UiConfigMap {

    class CameraViewpoint {
        var position: LocationCoordinate? = null
        var pitch: Double = 0.0
        var heading: Double = 0.0

        constructor()

        /**
         * y comes before x, and both pass to LocationCoordinate in that order after altitude is
         * added, with the last argument fixed to false.
         */
        constructor(
            y: Double,
            x: Double,
            altitude: Double,
            pitch: Double,
            heading: Double
        ) {
            position = LocationCoordinate(y, x, altitude, false)
            this.pitch = pitch
            this.heading = heading
        }
    }

    var defaultFloorMapId: String? = null
    var defaultFloorViews: HashMap<String, CameraViewpoint>? = null
}
