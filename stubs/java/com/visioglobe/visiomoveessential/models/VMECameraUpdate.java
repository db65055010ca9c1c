// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.models;

import com.visioglobe.visiomoveessential.enums.VMEViewMode;

import java.util.List;

/** Targets (VMEPosition or place/floor id Strings), view mode, distance and heading; null = unchanged. */
public class VMECameraUpdate {
    public final List<?> targets;
    public final VMEViewMode viewMode;
    public final VMECameraDistanceRange distanceRange;
    public final VMECameraHeading heading;

    VMECameraUpdate(List<?> targets, VMEViewMode viewMode, VMECameraDistanceRange distanceRange, VMECameraHeading heading) {
        this.targets = targets;
        this.viewMode = viewMode;
        this.distanceRange = distanceRange;
        this.heading = heading;
    }
}
