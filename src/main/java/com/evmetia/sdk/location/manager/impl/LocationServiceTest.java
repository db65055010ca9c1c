/*
 * Test LocationService that uses no positioning SDK. init marks the provider available by setting
 * status 2, the "available" value on the 0–2 scale used by the other provider. startTracking
 * replaces any running Timer with a new one, and stopTracking cancels it. The remaining overrides
 * do nothing, and isTestProvider reports true.
 */
package com.evmetia.sdk.location.manager.impl;

import android.content.Context;
import android.util.Log;

import com.evmetia.sdk.location.manager.LocationService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Test location provider that runs an update timer while tracking.
 */
public class LocationServiceTest extends LocationService {

    private static final String LOG_TAG = "InsideLocationProvider";

    private final String PROVIDER_NAME = "TEST_POSITION_PROVIDER";

    // Variables

    private long updateInterval = 1000;
    private boolean tracking = false;

    private Timer locationTimer = null;

    /**
     * Marks the provider as available.
     */
    @Override
    public void init(Context context, String apiKey) {
        // 2 is the "available" value on the status scale.
        lastStatus = 2;
    }

    /**
     * Starts the update timer.
     */
    @Override
    public void startTracking() {

        Log.d(LOG_TAG, "TestPositionProvider.startTracking");

        // Cancelling first means repeated startTracking calls never leave two timers running.
        if (locationTimer != null) {
            locationTimer.cancel();
        }

        locationTimer = new Timer();

        // The first run happens at once, then repeats every updateInterval milliseconds (1000 by
        // default).
        locationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0, updateInterval);

        tracking = true;
    }

    @Override
    public void synchronizeData() {
        // SIMULATION STUB
    }

    @Override
    public void stopTracking() {
        Log.d(LOG_TAG, "TestPositionProvider.stopTracking");
        tracking = false;

        if (locationTimer != null) {
            locationTimer.cancel();
            // Nulling the field lets the next startTracking create a timer without cancelling a
            // dead one.
            locationTimer = null;
        }
    }

    @Override
    public void sendLog() {
        // SIMULATION STUB
    }

    @Override
    public void setPowerMode(boolean value) {
        // SIMULATION STUB
    }

    @Override
    public String getVersion() {
        return "4.2.1-Test";
    }

    @Override
    public boolean isTestProvider() {
        return true;
    }

}
