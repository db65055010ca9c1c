/*
 * Deprecated loading callbacks: progress with message, setup, success, failure code and update
 * path.
 */
package com.evmetia.sdk.map.manager;

@Deprecated
public interface MapEventListener {
    void onMapLoadingProgress(int value, String message);
    void onMapSetup();
    void onMapLoaded();
    void onMapLoadFailure(int errorCode);
    void onMapUpdateAvailable(String mapPath);
}
