// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.models;

/** A fixed heading in degrees, or the heading that faces a place. */
public class VMECameraHeading {
    public final Float heading;
    public final String placeID;

    private VMECameraHeading(Float heading, String placeID) {
        this.heading = heading;
        this.placeID = placeID;
    }

    public static VMECameraHeading newHeading(float heading) { return new VMECameraHeading(heading, null); }

    public static VMECameraHeading newPlaceID(String placeID) { return new VMECameraHeading(null, placeID); }
}
