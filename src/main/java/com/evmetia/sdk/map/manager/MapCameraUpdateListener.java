/*
 * Camera-update callback carrying the bRequiredByComponentEvent flag, fanned out by
 * EssentialMapFragment.
 */
package com.evmetia.sdk.map.manager;

public interface MapCameraUpdateListener {
    void onMapCameraUpdate(boolean bRequiredByComponentEvent);
}
