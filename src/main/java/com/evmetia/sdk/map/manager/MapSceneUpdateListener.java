/*
 * Scene-update callback with no arguments, fanned out by EssentialMapFragment.
 */
package com.evmetia.sdk.map.manager;

public interface MapSceneUpdateListener {
    void onMapSceneUpdate();
}
