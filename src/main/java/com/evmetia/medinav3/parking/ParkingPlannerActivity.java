package com.evmetia.medinav3.parking;

import com.evmetia.sdk.core.model.LocationCoordinate;

/**
 * Hosts ParkingPlannerFragment, with the intent extras as its arguments, and forwards location
 * updates to it.
 */
public class ParkingPlannerActivity extends ParkingHostActivity<ParkingPlannerFragment> {

    public ParkingPlannerActivity() {
        super(ParkingPlannerFragment.class);
    }

    @Override
    protected void onUpdateLocation(ParkingPlannerFragment fragment, LocationCoordinate coordinate) {
        fragment.onUpdateLocation(coordinate);
    }
}
