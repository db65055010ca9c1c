package com.evmetia.sdk.location.manager;

import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.location.model.RegionAlert;

/**
 * Receives the positions and zone alerts of the location provider it is registered with.
 */
public interface PositionListener {
    void onUpdateLocation(LocationCoordinate location);

    void onRegionAlert(RegionAlert regionAlert);

    void onLocationTypeChange(boolean isAtHome);
}
