/*
 * Deprecated callbacks for a surface size change and for surface destruction.
 */
package com.evmetia.sdk.map.manager;

@Deprecated
public interface MapViewListener {
    void onSurfaceChanged(int width, int height);
    void onSurfaceDestroyed();
}
