// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.models;

import com.visioglobe.visiomoveessential.enums.VMEViewMode;

import java.util.List;

public class VMECameraUpdateBuilder {
    private List<?> targets;
    private VMEViewMode viewMode;
    private VMECameraDistanceRange distanceRange;
    private VMECameraHeading heading;

    public VMECameraUpdateBuilder setTargets(List<?> targets) { this.targets = targets; return this; }

    public VMECameraUpdateBuilder setViewMode(VMEViewMode viewMode) { this.viewMode = viewMode; return this; }

    public VMECameraUpdateBuilder setDistanceRange(VMECameraDistanceRange range) { this.distanceRange = range; return this; }

    public VMECameraUpdateBuilder setHeading(VMECameraHeading heading) { this.heading = heading; return this; }

    public VMECameraUpdate build() { return new VMECameraUpdate(targets, viewMode, distanceRange, heading); }
}
