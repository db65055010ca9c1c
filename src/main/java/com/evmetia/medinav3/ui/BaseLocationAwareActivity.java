package com.evmetia.medinav3.ui;

import android.os.Bundle;

import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.location.LocationKit;
import com.evmetia.sdk.location.manager.LocationService;
import com.evmetia.sdk.location.manager.PositionListener;
import com.evmetia.sdk.location.model.RegionAlert;

/**
 * Receives the SDK provider's fixes and region alerts while visible, and keeps the last fix of any
 * kind and the last inside (beacon or test) fix.
 */
public abstract class BaseLocationAwareActivity extends BaseAppActivity implements PositionListener {

    protected final String TAG = getClass().getSimpleName();

    private LocationCoordinate lastLocation;
    private LocationCoordinate lastInsideLocation;

    /**
     * A new screen starts from the provider's last fix, so its fragments can read a location
     * while they are created (before onResume registers the listener).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationService provider = LocationKit.getLocationProvider();
        lastLocation = provider == null ? null : provider.getLastLocation();
        if (lastLocation != null && lastLocation.isInside()) {
            lastInsideLocation = lastLocation;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationService provider = LocationKit.getLocationProvider();
        if (provider != null) {
            provider.setPositionListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocationService provider = LocationKit.getLocationProvider();
        if (provider != null) {
            provider.setPositionListener(null);
        }
    }

    /**
     * With onlyIfFresh the last inside fix, else the last fix of any kind; null if none came yet.
     * LocationUtils applies the age limit.
     */
    public LocationCoordinate getLastLocation(boolean onlyIfFresh) {
        return onlyIfFresh ? lastInsideLocation : lastLocation;
    }

    @Override
    public void onUpdateLocation(LocationCoordinate coordinate) {
        lastLocation = coordinate;
        if (coordinate.isInside()) {
            lastInsideLocation = coordinate;
        }
    }

    @Override
    public void onRegionAlert(RegionAlert regionAlert) {
    }

    @Override
    public void onLocationTypeChange(boolean isAtHome) {
    }
}
