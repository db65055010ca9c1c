// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.models;

public class VMECameraDistanceRange {
    public final double min, max;

    private VMECameraDistanceRange(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public static VMECameraDistanceRange newAltitudeRange(double min, double max) {
        return new VMECameraDistanceRange(min, max);
    }
}
