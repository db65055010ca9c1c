// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.models;

public class VMEPosition {
    private final double latitude, longitude, altitude;
    private final VMESceneContext scene;

    public VMEPosition(double latitude, double longitude, double altitude) {
        this(latitude, longitude, altitude, new VMESceneContext());
    }

    public VMEPosition(double latitude, double longitude, double altitude, VMESceneContext scene) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.scene = scene == null ? new VMESceneContext() : scene;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public double getAltitude() { return altitude; }

    public VMESceneContext getScene() { return scene; }

    /** Great-circle distance in meters (stand-in helper). */
    public double distanceTo(VMEPosition o) {
        double r = 6371000, dLat = Math.toRadians(o.latitude - latitude), dLng = Math.toRadians(o.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(o.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    @Override
    public String toString() { return "(" + latitude + ", " + longitude + ", " + altitude + ")"; }
}
