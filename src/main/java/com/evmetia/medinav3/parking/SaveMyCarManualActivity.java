package com.evmetia.medinav3.parking;

import com.evmetia.sdk.core.model.LocationCoordinate;

/**
 * Hosts SaveMyCarManualFragment, with the intent extras as its arguments, and forwards location
 * updates to it.
 */
public class SaveMyCarManualActivity extends ParkingHostActivity<SaveMyCarManualFragment> {

    public SaveMyCarManualActivity() {
        super(SaveMyCarManualFragment.class);
    }

    @Override
    protected void onUpdateLocation(SaveMyCarManualFragment fragment, LocationCoordinate coordinate) {
        fragment.onUpdateLocation(coordinate);
    }
}
