// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.models;

/** The camera as the map view last placed it. */
public class VMECameraContext {
    private final VMEPosition target;
    private final double altitude, bearing, pitch;

    public VMECameraContext(VMEPosition target, double altitude, double bearing, double pitch) {
        this.target = target;
        this.altitude = altitude;
        this.bearing = bearing;
        this.pitch = pitch;
    }

    public VMEPosition getTarget() { return target; }

    public double getAltitude() { return altitude; }

    public double getBearing() { return bearing; }

    /** Ground radius seen by the camera: the stand-in looks straight down, so it equals the altitude. */
    public double getRadius() { return altitude; }

    public double getPitch() { return pitch; }
}
