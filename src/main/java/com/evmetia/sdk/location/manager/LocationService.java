/*
 * Keeps the tracking flag, session start, last fix, last status and last zone alert that
 * subclasses fill in, and delivers positions and alerts to a single PositionListener.
 * startTestProvider replays a coordinate list on the main thread through a Runnable that reposts
 * itself, and derives enter and exit alerts from polygon tests. The Android outside location is
 * separate: initAndroidService must run before startTrackingAndroid, which seeds
 * lastOutsideLocation and then keeps the newest fix in it.
 */
package com.evmetia.sdk.location.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.utils.GeoHelper;
import com.evmetia.sdk.location.LocationKit;
import com.evmetia.sdk.location.model.RegionAlert;

import java.util.List;

/**
 * Base of the location providers: tracking state, the last fix, status and zone alert, and the
 * listeners they are delivered to. It also plays test positions (startTestProvider) and reads the
 * Android outside location.
 */
public abstract class LocationService {

    public interface StatusListener {
        void onUpdateStatus(int status);
    }

    protected boolean started = false;
    protected long sessionStartTime = 0;
    protected LocationCoordinate lastLocation = null;
    // 2 = available, 1 = temporarily unavailable, 0 = out of service
    protected int lastStatus = 0;
    /**
     * Replaced by each new alert; the test player sets it before calling the listener.
     */
    protected RegionAlert lastRegionAlert = null;

    protected PositionListener positionListener = null;
    protected StatusListener statusListener = null;
    protected PositionListener regionListener = null;

    /**
     * Null until initAndroidService runs; until then, starting and stopping Android tracking do
     * nothing.
     */
    private LocationManager androidLocationManager = null;
    private LocationCoordinate lastOutsideLocation = null;
    /**
     * Only location changes are used; the status and provider callbacks are left empty.
     */
    private final LocationListener androidLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setLastOutsideLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Bound to the main looper, so test positions and alerts reach the listeners on the main
     * thread.
     */
    private final Handler testHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null while a playback is scheduled; stopTestProvider uses it to cancel.
     */
    private Runnable testRunnable = null;

    public abstract void init(Context context, String apiKey);

    public abstract void synchronizeData();

    public abstract void startTracking();

    public abstract void stopTracking();

    public abstract void sendLog();

    public abstract void setPowerMode(boolean value);

    public abstract String getVersion();

    public abstract boolean isTestProvider();

    public boolean isStarted() {
        return started;
    }

    public long getSessionStartTime() {
        return sessionStartTime;
    }

    /**
     * The listener receives the positions and the zone alerts.
     */
    public void setPositionListener(PositionListener listener) {
        positionListener = listener;
        regionListener = listener;
    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Plays the coordinates to the position listener, the first after delayMs, then one every
     * intervalMs, from the start again when repeat is set. Entering or leaving one of the
     * geofences (null entries are skipped) raises a zone alert whose id is the geofence index.
     */
    public void startTestProvider(int delayMs, final int intervalMs, final List<LocationCoordinate> coordinates,
                                  final List<List<LocationCoordinate>> geofences, final boolean repeat) {
        // Cancels any running playback first, so only one runs at a time.
        stopTestProvider();
        // One flag per geofence, all false at start, so a first coordinate inside a geofence
        // raises an enter alert and one outside raises nothing.
        final boolean[] inside = new boolean[geofences.size()];
        testRunnable = new Runnable() {
            // The position in coordinates; it persists between runs because the same Runnable is
            // reposted.
            private int index = 0;

            @Override
            public void run() {
                // Past the end, without repeat the runnable returns without reposting, which ends
                // playback; an empty list ends it even with repeat. Example: 3 coordinates with
                // repeat play indexes 0, 1, 2, 0, 1 and so on.
                if (index >= coordinates.size()) {
                    if (!repeat || coordinates.isEmpty()) return;
                    index = 0;
                }
                LocationCoordinate coordinate = coordinates.get(index++);
                // The list's own objects are marked, so the caller's coordinates change too.
                coordinate.setTestProvider(true);
                coordinate.setProviderName("TEST");
                lastLocation = coordinate;
                if (positionListener != null) positionListener.onUpdateLocation(coordinate);

                for (int i = 0; i < geofences.size(); i++) {
                    List<LocationCoordinate> geofence = geofences.get(i);
                    // A null geofence is never inside, so its flag stays false and it never raises
                    // an alert.
                    boolean isInside = geofence != null && GeoHelper.isLocationInsideArea(coordinate.getLatitude(), coordinate.getLongitude(), geofence);
                    // Alerts only on a change of state. Example: outside, inside, inside, outside
                    // gives one enter and then one exit.
                    if (isInside != inside[i]) {
                        inside[i] = isInside;
                        lastRegionAlert = new RegionAlert();
                        lastRegionAlert.setID(i);
                        lastRegionAlert.setName("geofence " + i);
                        lastRegionAlert.setMessage("geofence " + i);
                        lastRegionAlert.setEnter(isInside);
                        lastRegionAlert.setExit(!isInside);
                        if (regionListener != null) regionListener.onRegionAlert(lastRegionAlert);
                    }
                }
                // Reposting from inside run keeps the chain going; removing the callback in
                // stopTestProvider breaks it.
                testHandler.postDelayed(this, intervalMs);
            }
        };
        testHandler.postDelayed(testRunnable, delayMs);
    }

    public void stopTestProvider() {
        if (testRunnable != null) {
            testHandler.removeCallbacks(testRunnable);
            testRunnable = null;
        }
    }

    //region Android location (outside)

    public void initAndroidService(Context context) {
        androidLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void startTrackingAndroid() {
        if (androidLocationManager == null) return;
        try {
            for (String provider : androidLocationManager.getProviders(true)) {
                // Seeds the outside location with each enabled provider's cached fix;
                // setLastOutsideLocation keeps whichever is newest.
                setLastOutsideLocation(androidLocationManager.getLastKnownLocation(provider));
                // Asks for updates every 1000 ms with no minimum distance, delivered on the main
                // looper.
                androidLocationManager.requestLocationUpdates(provider, 1000, 0, androidLocationListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.e(LocationKit.TAG, "startTrackingAndroid: " + e.getMessage());
        }
    }

    public void stopTrackingAndroid() {
        if (androidLocationManager != null) {
            androidLocationManager.removeUpdates(androidLocationListener);
        }
    }

    public LocationCoordinate getLastLocation() {
        return lastLocation;
    }

    public LocationCoordinate getLastOutsideLocation() {
        return lastOutsideLocation;
    }

    /**
     * Keeps the newest of the fixes seen.
     */
    private void setLastOutsideLocation(Location location) {
        // Strictly older fixes are dropped, and a fix with the same time replaces the stored one.
        // Example: a stored time of 5000 is kept over 4000, but 5000 or 6000 replaces it.
        if (location == null || (lastOutsideLocation != null && lastOutsideLocation.getTime() > location.getTime())) return;
        // Copies the Android fix into a new LocationCoordinate marked as geographic and not
        // inside.
        LocationCoordinate coordinate = new LocationCoordinate();
        coordinate.setLatitude(location.getLatitude());
        coordinate.setLongitude(location.getLongitude());
        coordinate.setAltitude(location.getAltitude());
        coordinate.setAccuracy(location.getAccuracy());
        coordinate.setBearing(location.getBearing());
        coordinate.setTime(location.getTime());
        coordinate.setProviderName(location.getProvider());
        coordinate.setUsingGeoCoordinates(true);
        coordinate.setInside(false);
        lastOutsideLocation = coordinate;
    }

    //endregion
}
