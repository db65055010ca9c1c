package com.evmetia.sdk.map.manager;

import com.evmetia.sdk.map.utils.GoogleDirectionHelper;

/**
 * Outcome of an outside (Google Directions) route request.
 */
public interface OutsideNavigationEventListener {
    void onOutsideRouteCalculated(GoogleDirectionHelper.DirectionResult result);

    void onOutsideRouteNotCalculated();
}
