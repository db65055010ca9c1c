/*
 * Touch callback that receives a LocationCoordinate, fanned out by EssentialMapFragment.
 */
package com.evmetia.sdk.map.manager;

import com.evmetia.sdk.core.model.LocationCoordinate;

public interface MapTouchListener {
    void onMapTouch(LocationCoordinate coordinate);
}
