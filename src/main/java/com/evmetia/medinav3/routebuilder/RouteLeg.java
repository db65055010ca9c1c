package com.evmetia.medinav3.routebuilder;

import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.map.model.Waypoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One part of a route drawn on one map: inside a venue on the indoor map (routing type 1, walking),
 * or outside on the outdoor map (routing type 2, campus id -1).
 */
public class RouteLeg implements Serializable {
    static final int ROUTING_TYPE_INSIDE = 1;
    static final int ROUTING_TYPE_OUTSIDE = 2;

    private final int routingType;
    private final Venue venue;
    private final LocationCoordinate start;
    private final String startMapId;
    private LocationCoordinate destination;
    private String destinationMapId;
    private final List<Waypoint> waypointList = new ArrayList<>();
    private final String modalityType;

    RouteLeg(int routingType, Venue venue, LocationCoordinate start, String startMapId,
             LocationCoordinate destination, String destinationMapId, String modalityType) {
        this.routingType = routingType;
        this.venue = venue;
        this.start = start;
        this.startMapId = startMapId;
        this.destination = destination;
        this.destinationMapId = destinationMapId;
        this.modalityType = modalityType;
    }

    public int getRoutingType() {
        return routingType;
    }

    /** The venue id of an inside leg, -1 for an outside leg. */
    public int getCampusId() {
        return venue == null ? -1 : venue.getID();
    }

    public Venue getVenue() {
        return venue;
    }

    public LocationCoordinate getStart() {
        return start;
    }

    public String getStartMapId() {
        return startMapId;
    }

    public LocationCoordinate getDestination() {
        return destination;
    }

    public String getDestinationMapId() {
        return destinationMapId;
    }

    public List<Waypoint> getWaypointList() {
        return waypointList;
    }

    /** The stop the leg passes last before its destination, or null without stops. */
    public Waypoint getDestinationWaypoint() {
        return waypointList.isEmpty() ? null : waypointList.get(waypointList.size() - 1);
    }

    public String getModalityType() {
        return modalityType;
    }

    /** Whether the next leg continues this one on the same map in the same way. */
    boolean canJoin(RouteLeg next) {
        return routingType == next.routingType && getCampusId() == next.getCampusId()
                && modalityType.equals(next.modalityType);
    }

    /** Continues this leg to the end of the next one, through the stop at which they meet. */
    void join(RouteLeg next, Waypoint meetingPoint) {
        if (meetingPoint != null) {
            waypointList.add(meetingPoint);
        }
        waypointList.addAll(next.waypointList);
        destination = next.destination;
        destinationMapId = next.destinationMapId;
    }

    @Override
    public String toString() {
        return (routingType == ROUTING_TYPE_INSIDE ? "inside" : "outside") + " leg, campus " + getCampusId()
                + ", " + modalityType + ": " + describe(start, startMapId) + " -> " + describe(destination, destinationMapId)
                + ", " + waypointList.size() + " waypoint(s)";
    }

    private static String describe(LocationCoordinate location, String mapId) {
        String point = location == null ? "?" : location.getLatitude() + "," + location.getLongitude();
        return mapId == null ? point : mapId + " (" + point + ")";
    }
}
