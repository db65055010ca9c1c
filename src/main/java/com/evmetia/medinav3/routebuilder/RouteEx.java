package com.evmetia.medinav3.routebuilder;

import android.util.Log;

import com.evmetia.sdk.map.model.Waypoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A route from a start to a destination as a list of legs, each drawn on the inside or the outside
 * map. Built by {@link RouteBuilder}.
 */
public class RouteEx implements Serializable {
    private static final String TAG = RouteEx.class.getSimpleName();

    private final List<RouteLeg> legList = new ArrayList<>();
    /** For each leg but the first, the stop at which it begins (null when it is no stop). */
    private final List<Waypoint> legStartWaypoints = new ArrayList<>();

    void addLeg(RouteLeg leg, Waypoint startWaypoint) {
        if (!legList.isEmpty()) {
            legStartWaypoints.add(startWaypoint);
        }
        legList.add(leg);
    }

    public List<RouteLeg> getLegList() {
        return legList;
    }

    /** "inside" or "outside" when every leg is on that map, otherwise "both". */
    public String getRequiredMapMode() {
        boolean inside = false;
        boolean outside = false;
        for (RouteLeg leg : legList) {
            if (leg.getRoutingType() == RouteLeg.ROUTING_TYPE_INSIDE) {
                inside = true;
            } else {
                outside = true;
            }
        }
        if (inside && !outside) {
            return "inside";
        }
        if (outside && !inside) {
            return "outside";
        }
        return "both";
    }

    /** Joins each run of legs on the same map into one leg through the stops between them. */
    public void compact() {
        for (int i = legList.size() - 1; i > 0; i--) {
            RouteLeg previous = legList.get(i - 1);
            if (previous.canJoin(legList.get(i))) {
                previous.join(legList.remove(i), legStartWaypoints.remove(i - 1));
            }
        }
    }

    public String dumpToString() {
        StringBuilder builder = new StringBuilder("Route, " + legList.size() + " leg(s), map mode " + getRequiredMapMode());
        for (int i = 0; i < legList.size(); i++) {
            builder.append("\n  ").append(i).append(": ").append(legList.get(i));
        }
        return builder.toString();
    }

    public void dump() {
        Log.d(TAG, dumpToString());
    }
}
