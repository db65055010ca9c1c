/*
 * Declares a static extractAssets helper whose body is empty, so calling it does nothing.
 */
package com.evmetia.sdk.map.manager.impl;

public class EssentialMapUtils {
    public static void extractAssets(int mapId){
    }
}
