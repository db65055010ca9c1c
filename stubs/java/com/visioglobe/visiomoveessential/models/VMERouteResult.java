// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.models;

import java.util.List;

public class VMERouteResult {
    private final List<VMESegment> segments;
    private final List<Object> destinations;
    private final double length, duration;

    public VMERouteResult(List<VMESegment> segments, List<Object> destinations) {
        this.segments = segments;
        this.destinations = destinations;
        double l = 0, d = 0;
        for (VMESegment s : segments) {
            l += s.getLength();
            d += s.getDuration();
        }
        length = l;
        duration = d;
    }

    public double getDuration() { return duration; }

    public double getLength() { return length; }

    public List<VMESegment> getSegments() { return segments; }

    public List<Object> getDestinations() { return destinations; }
}
