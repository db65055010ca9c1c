/*
 * The add and set methods collect the route's points, and build orders them as start, optional
 * parking, added waypoints, registration stop, destination. build then hands each consecutive pair
 * to addLegs, which splits a pair into legs through getGate, while addLeg drops legs of zero
 * length and picks their modality. Venue and place lookups share one MapDao, made lazily on first
 * use and kept for the builder's life. build reads the collected state without clearing it, so
 * calling it again rebuilds from the same points plus anything added since.
 */
package com.evmetia.medinav3.routebuilder;

import android.content.Context;
import android.text.TextUtils;

import com.evmetia.medinav3.App;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.evmetia.sdk.map.model.Waypoint;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a {@link RouteEx} from a start, stops and a destination. Between two inside points of one
 * venue the route is an inside leg; between outside points an outside leg in the chosen mode (on
 * foot from a parking); where it enters or leaves a venue it changes map at a parking or entrance
 * (the place's preferred entrance, else the entrance nearest to it).
 */
public class RouteBuilder {
    /**
     * Modality of every inside leg and of outside legs that begin at a parking.
     */
    private static final String WALKING = "walking";

    /**
     * Null until set, or after an add call with null; build returns null while start or
     * destination is null.
     */
    private Point start;
    private Point destination;
    /**
     * Kept in the order added; addWaypointList only appends, so repeated calls accumulate stops,
     * and a null list throws NullPointerException from addAll.
     */
    private final List<Waypoint> waypoints = new ArrayList<>();
    /**
     * Only one registration stop is kept: a later successful call replaces it, while a call that
     * finds no config or desk leaves the earlier one in place.
     */
    private Waypoint registrationWaypoint;
    /**
     * Only a request: build adds the parking only for a driving route from an outside start to an
     * inside destination.
     */
    private boolean parkingWaypoint;
    /**
     * Compared with equals in build whenever a parking stop was requested, so setMode should not
     * get null in that case.
     */
    private String mode = "driving";
    /**
     * Created by getMapDao for the map id selected at that moment; a later change of the selected
     * map does not reach this builder.
     */
    private MapDao mapDao;

    public RouteBuilder() {
    }

    public void addStart(Place place) {
        // A point made from a place takes its inside flag and map id from the place, not only from
        // its coordinate.
        start = place == null ? null : new Point(place.getGeoLocation(), place, null);
    }

    public void addStart(LocationCoordinate location) {
        // A bare coordinate has no place, so its inside flag comes from the coordinate and its map
        // id is null.
        start = location == null ? null : new Point(location, null, null);
    }

    public void addDestination(Place place) {
        destination = place == null ? null : new Point(place.getGeoLocation(), place, null);
    }

    public void addDestination(LocationCoordinate location) {
        destination = location == null ? null : new Point(location, null, null);
    }

    public LocationCoordinate getStart() {
        return start == null ? null : start.location;
    }

    public LocationCoordinate getDestination() {
        return destination == null ? null : destination.location;
    }

    public void addWaypointList(List<Waypoint> waypointList) {
        waypoints.addAll(waypointList);
    }

    /**
     * Adds a stop at the registration desk named by the place's "registration" config
     * ({"map_id", "start_message", "arrival_message", "registration_button_text",
     * "already_registered_button_text"}); a place without one adds nothing.
     */
    public void addRegistrationWaypoint(Context context, Place place) {
        JSONObject config = place == null ? null : place.getConfigObject("registration");
        if (config == null) {
            return;
        }
        // The desk is searched only in the venue of the given place, by the config's map id.
        Place desk = getMapDao().getPlaceInVenueByMapId(place.getVenueID(), config.optString("map_id"));
        if (desk == null) {
            return;
        }
        Waypoint waypoint = new Waypoint(desk);
        waypoint.setRegistrationWaypoint(true);
        waypoint.setStartMessage(config.optString("start_message"));
        waypoint.setArrivalMessage(config.optString("arrival_message"));
        // Without the button keys, the platform's yes and no strings are used.
        waypoint.setRegistrationButtonText(config.optString("registration_button_text", context.getString(android.R.string.yes)));
        waypoint.setAlreadyRegisteredButtonText(config.optString("already_registered_button_text", context.getString(android.R.string.no)));
        // Assigned only after every lookup succeeds, so a failure above never leaves a half-filled
        // stop.
        registrationWaypoint = waypoint;
    }

    /** When driving from outside to an inside destination place, stops first at its parking. */
    public void addParkingWaypoint() {
        parkingWaypoint = true;
    }

    /** "walking", "driving" or "transit", for the outside legs. */
    public void setMode(String mode) {
        this.mode = mode;
    }

    /** Null without a start or a destination. */
    public RouteEx build() {
        if (start == null || destination == null) {
            return null;
        }
        List<Point> points = new ArrayList<>();
        points.add(start);
        // getParking receives null when the destination is a bare coordinate, and then no parking
        // stop is added.
        Place parking = parkingWaypoint && mode.equals("driving") && !start.isInside() && destination.isInside()
                ? getParking(destination.place) : null;
        if (parking != null) {
            // The parking point carries its own Waypoint, so the leg that begins there records it
            // as its starting stop.
            points.add(new Point(parking.getGeoLocation(), parking, new Waypoint(parking)));
        }
        for (Waypoint waypoint : waypoints) {
            points.add(new Point(waypoint.getLocation(), waypoint.getPlace(), waypoint));
        }
        if (registrationWaypoint != null) {
            // The registration stop always comes after the added waypoints, directly before the
            // destination.
            points.add(new Point(registrationWaypoint.getLocation(), registrationWaypoint.getPlace(), registrationWaypoint));
        }
        points.add(destination);

        RouteEx route = new RouteEx();
        // Legs come from each consecutive pair: with start, one waypoint and destination, addLegs
        // runs twice.
        for (int i = 1; i < points.size(); i++) {
            addLegs(route, points.get(i - 1), points.get(i));
        }
        return route;
    }

    private void addLegs(RouteEx route, Point from, Point to) {
        // getVenue falls back to the selected venue, so an inside coordinate without a place
        // counts as in that venue.
        Venue fromVenue = from.isInside() ? getVenue(from) : null;
        Venue toVenue = to.isInside() ? getVenue(to) : null;
        // Two points in the same venue make one inside leg; different venues make inside, outside
        // and inside legs.
        if (fromVenue != null && toVenue != null && fromVenue.getID().equals(toVenue.getID())) {
            addLeg(route, from, to, fromVenue);
            return;
        }
        // An outside point is its own exit or entrance. For example, a room in venue A to an
        // outside coordinate gives an inside leg from the room to A's gate, then an outside leg
        // from that gate to the coordinate.
        Point exit = fromVenue == null ? from : getGate(from, fromVenue);
        Point entrance = toVenue == null ? to : getGate(to, toVenue);
        if (fromVenue != null) {
            addLeg(route, from, exit, fromVenue);
        }
        addLeg(route, exit, entrance, null);
        if (toVenue != null) {
            addLeg(route, entrance, to, toVenue);
        }
    }

    private void addLeg(RouteEx route, Point from, Point to, Venue venue) {
        // Exact coordinate equality: when getGate returns the point itself, because it is a
        // parking or an entrance or none was found, the inside leg from the point to itself is
        // dropped here.
        if (from.location.getLatitude() == to.location.getLatitude() && from.location.getLongitude() == to.location.getLongitude()) {
            return;
        }
        // From a parking the rest of the way is on foot.
        String modality = venue == null && !isParking(from.place) ? mode : WALKING;
        // The starting point's waypoint goes to RouteEx, which keeps it for every leg but the
        // first.
        route.addLeg(new RouteLeg(venue == null ? RouteLeg.ROUTING_TYPE_OUTSIDE : RouteLeg.ROUTING_TYPE_INSIDE, venue,
                from.location, from.getMapId(), to.location, to.getMapId(), modality), from.waypoint);
    }

    private static boolean isParking(Place place) {
        // A place without a location type never counts as a parking.
        return place != null && place.getLocationType() != null && PlaceLocationType.isParking(place.getLocationType());
    }

    /** Where the route changes map for an inside point: the point itself if a parking or entrance. */
    private Point getGate(Point point, Venue venue) {
        // Checked in this order: the point itself, the place's preferred entrance by map id, the
        // nearest entrance of the two entrance types, and finally the point itself again.
        Place place = point.place;
        if (isParking(place) || place != null && place.getLocationType() != null && PlaceLocationType.isEntrance(place.getLocationType())) {
            return point;
        }
        Place entrance = null;
        if (place != null && !TextUtils.isEmpty(place.getPreferredEntrance())) {
            entrance = getMapDao().getPlaceInVenueByMapId(venue.getID(), place.getPreferredEntrance());
        }
        if (entrance == null) {
            // Asks for a single result, so only the nearest entrance is used.
            List<Place> nearest = getMapDao().getNearestPlaceInVenue(venue.getID(), point.location, null,
                    Arrays.asList(PlaceLocationType.buildEntrance(), PlaceLocationType.buildEntrance2()), 1);
            entrance = nearest.isEmpty() ? null : nearest.get(0);
        }
        return entrance == null ? point : new Point(entrance.getGeoLocation(), entrance, null);
    }

    private Place getParking(Place place) {
        if (place == null) {
            return null;
        }
        Place parking = null;
        // The preferred parking is looked up in the place's own venue; when it is missing or not
        // found, the helper's recommended parking is used, which may be null and then adds no
        // stop.
        if (!TextUtils.isEmpty(place.getPreferredParkingMapId())) {
            parking = getMapDao().getPlaceInVenueByMapId(place.getVenueID(), place.getPreferredParkingMapId());
        }
        return parking != null ? parking : App.helper().getRecommendedParkingPlace(place);
    }

    private Venue getVenue(Point point) {
        // The place's venue is used when its id resolves; otherwise the selected venue, which also
        // covers points that have no place.
        Venue venue = point.place != null && point.place.getVenueID() != null ? getMapDao().getVenue(point.place.getVenueID()) : null;
        return venue != null ? venue : App.helper().getSelectedVenue();
    }

    private MapDao getMapDao() {
        if (mapDao == null) {
            mapDao = new MapDao(App.helper().getSelectedMapId());
        }
        return mapDao;
    }

    private static class Point {
        final LocationCoordinate location;
        final Place place;
        final Waypoint waypoint;

        Point(LocationCoordinate location, Place place, Waypoint waypoint) {
            this.location = location;
            this.place = place;
            this.waypoint = waypoint;
        }

        boolean isInside() {
            // A place's own inside flag takes precedence over its coordinate's.
            return place != null ? place.isInside() : location.isInside();
        }

        String getMapId() {
            // Null for a bare coordinate, as it has no place to name a map.
            return place == null ? null : place.getMapID();
        }
    }
}
