// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.models;

public class VMELocation {
    private final VMEPosition position;
    private final float bearing, accuracy;

    public VMELocation(VMEPosition position, float bearing, float accuracy) {
        this.position = position;
        this.bearing = bearing;
        this.accuracy = accuracy;
    }

    public VMEPosition getPosition() { return position; }

    public float getBearing() { return bearing; }
}
