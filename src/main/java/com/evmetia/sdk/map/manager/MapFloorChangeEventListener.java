/*
 * Deprecated callbacks fired before and after a floor change, each given both names.
 */
package com.evmetia.sdk.map.manager;

@Deprecated
public interface MapFloorChangeEventListener {
    void onBeforeFloorChange(String from, String to);
    void onAfterFloorChange(String from, String to);
}
