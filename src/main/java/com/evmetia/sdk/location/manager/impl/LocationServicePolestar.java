/*
 * Adapts the NAO positioning SDK to the LocationService contract. init builds the location and
 * geofencing handles, and the SDK then calls back into the listener methods here. startTracking
 * and stopTracking start or stop each non-null handle and set the inherited started flag and
 * sessionStartTime. Location fixes become LocationCoordinate objects kept in lastLocation and
 * passed to positionListener. Fix status is reduced to 0, 1 or 2 in lastStatus for statusListener,
 * and alerts become RegionAlert objects for regionListener. Until init has run, the handles are
 * null, so synchronizeData, startTracking and stopTracking do nothing.
 */
package com.evmetia.sdk.location.manager.impl;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.location.LocationKit;
import com.evmetia.sdk.location.manager.LocationService;
import com.evmetia.sdk.location.model.RegionAlert;
import com.polestar.naosdk.api.external.NAOAlertRule;
import com.polestar.naosdk.api.external.NAOAnalyticsHandle;
import com.polestar.naosdk.api.external.NAOAnalyticsListener;
import com.polestar.naosdk.api.external.NAOBeaconReportingListener;
import com.polestar.naosdk.api.external.NAOERRORCODE;
import com.polestar.naosdk.api.external.NAOGeofencingHandle;
import com.polestar.naosdk.api.external.NAOGeofencingListener;
import com.polestar.naosdk.api.external.NAOLocationHandle;
import com.polestar.naosdk.api.external.NAOLocationListener;
import com.polestar.naosdk.api.external.NAOSensorsListener;
import com.polestar.naosdk.api.external.NAOServicesConfig;
import com.polestar.naosdk.api.external.NAOSyncListener;
import com.polestar.naosdk.api.external.NaoAlert;
import com.polestar.naosdk.api.external.TALERTRULE;
import com.polestar.naosdk.api.external.TNAOFIXSTATUS;

/**
 * One instance serves as the SDK's location, sensor, geofencing, analytics and beacon-reporting
 * listener, so SDK events land in the methods below.
 */
public class LocationServicePolestar extends LocationService
        implements NAOSensorsListener, NAOLocationListener,
                            NAOGeofencingListener, NAOAnalyticsListener, NAOBeaconReportingListener {

    /**
     * These handles stay null until init assigns them, and every use is guarded by a null check.
     */
    protected NAOLocationHandle locationHandle = null;
    protected NAOGeofencingHandle geofencingHandle = null;
    protected NAOAnalyticsHandle analyticsHandle = null;

    private boolean highPowerMode = true;
    private boolean syncEnabled = true;

    //region LocationService

    @Override
    public void init(Context context, String apiKey) {
        // On an emulator the API key is replaced with "emulator"
        if (SysHelper.isEmulator()) apiKey = "emulator";
        // The key is only written to the debug log; after the emulator check it may read
        // "emulator".
        notifyUser("naoApiKey: " + apiKey);
        notifyUser("NAOServicesConfig.getSoftwareVersion: " + NAOServicesConfig.getSoftwareVersion());

        // The same instance is passed for both listener parameters, so location and sensor
        // callbacks both arrive in this class.
        locationHandle = new NAOLocationHandle(context, NaoSdk4Service.class, apiKey, this, this);
        geofencingHandle = new NAOGeofencingHandle(context, NaoSdk4Service.class, apiKey, this, this);

        // Tracking is not running after init; only startTracking sets started to true.
        started = false;
    }

    @Override
    public void synchronizeData() {

        if (locationHandle != null) {
            // The result arrives later through this callback. A failure is only logged and is not
            // retried.
            locationHandle.synchronizeData(new NAOSyncListener() {
                @Override
                public void onSynchronizationSuccess() {
                    notifyUser("NAO locationHandle.synchronizeData OK");

                    // The version query is wrapped so an exception from it cannot escape the
                    // success callback.
                    try {
                        notifyUser("NAO locationHandle.getDatabaseVersions: " + locationHandle.getDatabaseVersions());
                    } catch (Throwable e) {
                        Log.e(com.evmetia.sdk.location.LocationKit.TAG, e.getMessage(), e);
                    }
                }

                @Override
                public void onSynchronizationFailure(NAOERRORCODE errorCode, String errorMsg) {
                    notifyUserError("NAO locationHandle.onSynchronizationFailure(" + errorCode + ", " + errorMsg + ")");
                }
            });
        }
    }

    @Override
    public void startTracking() {

        // Each handle is started in its own try block, so a failure in one does not stop the
        // others from being started.
        if (locationHandle != null) {
            try {
                Log.d(com.evmetia.sdk.location.LocationKit.TAG, "Starting NAO location tracking...");
                locationHandle.start();

                // The start time is recorded only after start returns. If start throws, the time
                // is reset to 0, so 0 means no session is running.
                sessionStartTime = System.currentTimeMillis();

            } catch (Throwable e) {
                Log.e(com.evmetia.sdk.location.LocationKit.TAG, e.getMessage(), e);
                sessionStartTime = 0;
            }
        }

        if (analyticsHandle != null) {
            try {
                Log.d(com.evmetia.sdk.location.LocationKit.TAG, "Starting NAO analytics service...");
                analyticsHandle.start();
            } catch (Throwable e) {
                Log.e(com.evmetia.sdk.location.LocationKit.TAG, e.getMessage(), e);
            }
        }

        if (geofencingHandle != null) {
            try {
                Log.d(com.evmetia.sdk.location.LocationKit.TAG, "Starting NAO geofencing service...");
                geofencingHandle.start();
            } catch (Throwable e) {
                Log.e(com.evmetia.sdk.location.LocationKit.TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        // Set even when one or more handles failed to start, because those failures are caught and
        // logged above.
        started = true;
    }

    @Override
    public void stopTracking() {

        if (locationHandle != null) {
            try {
                Log.d(com.evmetia.sdk.location.LocationKit.TAG, "Stopping NAO location tracking...");
                locationHandle.stop();

            } catch (Throwable e) {
                Log.e(com.evmetia.sdk.location.LocationKit.TAG, e.getMessage(), e);
            }

            // Reset whether or not stop threw, so the session always counts as ended.
            sessionStartTime = 0;
        }

        if (analyticsHandle != null) {
            try {
                Log.d(com.evmetia.sdk.location.LocationKit.TAG, "Stopping NAO analytics service...");
                analyticsHandle.stop();
            } catch (Throwable e) {
                Log.e(com.evmetia.sdk.location.LocationKit.TAG, e.getMessage(), e);
            }
        }

        if (geofencingHandle != null) {
            try {
                Log.d(com.evmetia.sdk.location.LocationKit.TAG, "Stopping NAO geofencing service...");
                geofencingHandle.stop();
            } catch (Throwable e) {
                Log.e(com.evmetia.sdk.location.LocationKit.TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        // Cleared unconditionally, mirroring startTracking.
        started = false;
    }

    @Override
    public void sendLog() {

        // An upload failure is logged as an error and is not passed to the caller.
        try {
            Log.d(com.evmetia.sdk.location.LocationKit.TAG, "Sending NaoSDK log info");
            NAOServicesConfig.uploadNAOLogInfo("");

        } catch (Throwable e) {
            notifyUserError("sendLog: NAO uploadNAOLogInfo failure: " + e.getMessage());
        }

    }

    @Override
    public void setPowerMode(boolean value) {
        highPowerMode = value;
    }

    @Override
    public String getVersion() {
        return NAOServicesConfig.getSoftwareVersion();
    }

    @Override
    public boolean isTestProvider() {
        // Reports false because positions come from the SDK. This matches setTestProvider(false)
        // on every fix built in onLocationChanged.
        return false;
    }

    //endregion LocationService

    //region NAOSensorsListener

    @Override
    public void requiresCompassCalibration() {
        // The sensor callbacks only log warnings; none of them reach the registered listeners.
        notifyUserWarning("please calibrate Compass");
    }

    @Override
    public void requiresWifiOn() {
        notifyUserWarning("please turn on Wifi");
    }

    @Override
    public void requiresBLEOn() {
        notifyUserWarning("please turn on Bluetooth");
    }

    @Override
    public void requiresLocationOn() {
        notifyUserWarning("please turn on Location");
    }

    @Override
    public void onError(NAOERRORCODE errorCode, String errorMsg) {
        notifyUserError("onError(" + errorCode + ", " + errorMsg + ")");
    }

    //endregion NAOSensorsListener

    //region Private helpers


    private void notifyUser(String message) {
        // Each of the three helpers logs at its own level (debug, warning, error) under the shared
        // tag, with the same message prefix.
        Log.d(com.evmetia.sdk.location.LocationKit.TAG, "InsideLocationProviderNaoSdk4: " + message);
    }

    private void notifyUserWarning(String message) {
        Log.w(com.evmetia.sdk.location.LocationKit.TAG, "InsideLocationProviderNaoSdk4: " + message);
    }

    private void notifyUserError(String message) {
        Log.e(com.evmetia.sdk.location.LocationKit.TAG, "InsideLocationProviderNaoSdk4: " + message);
    }

    //endregion Private helpers

    //region NAOLocationListener

    @Override
    public void onLocationChanged(Location naoLocation) {

        // A new object is built for each fix, so a coordinate already handed to the listener is
        // not changed by later fixes.
        lastLocation = new LocationCoordinate();
        lastLocation.setLatitude(naoLocation.getLatitude());
        lastLocation.setLongitude(naoLocation.getLongitude());
        lastLocation.setAccuracy(naoLocation.getAccuracy());
        lastLocation.setBearing(naoLocation.getBearing());
        lastLocation.setTime(naoLocation.getTime());
        lastLocation.setTestProvider(false);
        lastLocation.setUsingGeoCoordinates(true);


        // A fix with altitude counts as inside and keeps the SDK's provider name. A fix without
        // altitude is stored with altitude 0, provider "gps" and inside false.
        if (naoLocation.hasAltitude()) {
            lastLocation.setAltitude(naoLocation.getAltitude());
            lastLocation.setProviderName(naoLocation.getProvider());
            lastLocation.setInside(true);

            // getVerticalAccuracyMeters exists only from API 26. On older devices the indoor flag
            // is never set here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (naoLocation.getVerticalAccuracyMeters() == 0 ) {
                    //heuristic: a vertical accuracy of zero is taken as indoor
                    lastLocation.setIndoor(true);
                } else {
                    lastLocation.setIndoor(false);
                }
            }

        } else {
            lastLocation.setAltitude(0);
            lastLocation.setProviderName("gps");
            lastLocation.setInside(false);

        }

        // lastLocation is updated even when no listener is registered.
        if (positionListener != null) positionListener.onUpdateLocation(lastLocation);
    }

    @Override
    public void onLocationStatusChanged(TNAOFIXSTATUS status) {

        lastStatus = status.ordinal();
        // 2 = available, 1 = temporarily unavailable, 0 = out of service
        switch (status) {
            case NAO_FIX_AVAILABLE:
                lastStatus = 2;
                notifyUser("onLocationStatusChanged: NAOLocationHandle.AVAILABLE");
                break;
            case NAO_TEMPORARY_UNAVAILABLE:
                lastStatus = 1;
                notifyUser("onLocationStatusChanged: NAOLocationHandle.TEMPORARILY_UNAVAILABLE");
                break;
            // Every status other than the two cases above maps to 0. For example,
            // NAO_TEMPORARY_UNAVAILABLE gives 1, while any other unlisted value gives 0.
            default:
                lastStatus = 0;
                notifyUser("onLocationStatusChanged: NAOLocationHandle.OUT_OF_SERVICE");
        }

        // Listeners always receive the collapsed 0–2 value, never the SDK enum.
        if (statusListener != null) statusListener.onUpdateStatus(lastStatus);
    }

    //endregion NAOLocationListener


    //region NAOGeofencingListener

    @Override
    public void onFireNaoAlert(NaoAlert naoAlert) {

        // A fresh RegionAlert is built per alert, carrying over the SDK alert's id, name and
        // content.
        lastRegionAlert = new RegionAlert();
        lastRegionAlert.setID(naoAlert.getId());
        lastRegionAlert.setName(naoAlert.getName());
        lastRegionAlert.setMessage(naoAlert.getContent());

        boolean enter = false;
        boolean exit = false;

        // Check whether the alert has enter or exit rules (plain or geofence).
        for (NAOAlertRule rule: naoAlert.getRules()) {

            // Plain and geofence rules are treated alike. An alert with both enter and exit rules
            // sets both flags, and rules of any other type set neither.
            if (rule.getType() == TALERTRULE.ENTERRULE || rule.getType() == TALERTRULE.ENTERGEOFENCERULE) {
                enter = true;
            } else if  (rule.getType() == TALERTRULE.EXITRULE || rule.getType() == TALERTRULE.EXITGEOFENCERULE) {
                exit = true;
            }
        }

        lastRegionAlert.setEnter(enter);
        lastRegionAlert.setExit(exit);

        if (regionListener != null) regionListener.onRegionAlert(lastRegionAlert);
    }

    /**
     * Site enter and exit events are accepted but ignored.
     */
    @Override
    public void onEnterSite(String s) {
    }

    @Override
    public void onExitSite(String s) {
    }

    //endregion NAOGeofencingListener

}
