// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.models;

import com.visioglobe.visiomoveessential.enums.VMEFloorTransitionType;
import com.visioglobe.visiomoveessential.enums.VMEManeuverType;

import java.util.List;

public class VMESegment {
    private final List<VMEPosition> path;
    private final double length, duration;
    private final VMEFloorTransitionType floorTransitionType;
    private final VMEManeuverType maneuverType;

    public VMESegment(List<VMEPosition> path, double length, double duration, VMEFloorTransitionType floorTransitionType, VMEManeuverType maneuverType) {
        this.path = path;
        this.length = length;
        this.duration = duration;
        this.floorTransitionType = floorTransitionType;
        this.maneuverType = maneuverType;
    }

    public List<VMEPosition> getPath() { return path; }

    public double getDuration() { return duration; }

    public double getLength() { return length; }

    public VMEFloorTransitionType getFloorTransitionType() { return floorTransitionType; }

    public VMEManeuverType getManeuverType() { return maneuverType; }
}
