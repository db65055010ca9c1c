package com.evmetia.sdk.map.manager;

/**
 * Navigation events of an IndoorMapManager; IndoorMapManager only stores it.
 */
public interface NavigationEventListener {
}
