/*
 * Carries the parameters of an inside route request as plain fields set one by one. Nothing here
 * checks that a start or destination is given, or that a place and a location are not both set for
 * the same end.
 */
package com.evmetia.sdk.map.model;

import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.map.enums.RouteAlgorithmType;

/**
 * An inside route request: start and destination, each a place or a location, an optional
 * waypoint and the routing options.
 */
public class Route {
    /**
     * The start can be given as this place or as startLocation; this class does not choose between
     * them.
     */
    private Place start;
    private LocationCoordinate startLocation;
    private Place destination;
    private LocationCoordinate destinationLocation;
    private Waypoint waypoint;
    /**
     * False unless set.
     */
    private boolean handicappedAccessibleMode;
    /**
     * Null until setRouteAlgorithmType is called, and it has no getter; INTERSECTION is the only
     * value of its enum.
     */
    private RouteAlgorithmType routeAlgorithmType;

    public Place getStart() {
        return start;
    }

    public void setStart(Place start) {
        this.start = start;
    }

    public LocationCoordinate getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(LocationCoordinate startLocation) {
        this.startLocation = startLocation;
    }

    public Place getDestination() {
        return destination;
    }

    public void setDestination(Place destination) {
        this.destination = destination;
    }

    public LocationCoordinate getDestinationLocation() {
        return destinationLocation;
    }

    public void setDestinationLocation(LocationCoordinate destinationLocation) {
        this.destinationLocation = destinationLocation;
    }

    public Waypoint getWaypoint() {
        return waypoint;
    }

    public void setWaypoint(Waypoint waypoint) {
        this.waypoint = waypoint;
    }

    public boolean isHandicappedAccessibleMode() {
        return handicappedAccessibleMode;
    }

    public void setHandicappedAccessibleMode(boolean handicappedAccessibleMode) {
        this.handicappedAccessibleMode = handicappedAccessibleMode;
    }

    public void setRouteAlgorithmType(RouteAlgorithmType routeAlgorithmType) {
        this.routeAlgorithmType = routeAlgorithmType;
    }
}
