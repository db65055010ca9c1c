/*
 * Reads the map database of the current language, or of one map for the map-id constructor, and
 * turns its rows into Venue, Building, Floor, Place and PlaceLocationType objects. Every query
 * goes through DbHelper.query with positional arguments made text by toArgs. An anonymous
 * DbQueryHandler copies the cursor rows into a local list that the method then returns, and
 * single-row lookups take the first entry via first. Searches by location load all places of the
 * venue, filter them by type and floor in memory, and rank them by distance in nearest.
 */
package com.evmetia.sdk.data.dao;

import android.database.Cursor;

import com.evmetia.sdk.core.model.Building;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.MapInfo;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.core.utils.GeoHelper;
import com.evmetia.sdk.data.DataKit;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.evmetia.sdk.data.enums.PlacePositionType;
import com.evmetia.sdk.data.utils.DbHelper;
import com.evmetia.sdk.data.utils.DbQueryHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Venues, buildings, floors and places of the map database "locations_<language>.db" (schema:
 * assets/schema/locations.sql), which sync puts in databases/<key>/. With a map id, a copy in
 * files/database/<mapId>/ is read first.
 */
public class MapDao {
    /** A place this close to a point (metres) counts as at that point. */
    private static final double AT_LOCATION_METERS = 1.0;

    /**
     * Has no WHERE, so each caller appends its own WHERE clause and ordering.
     */
    private static final String PLACE_SQL = "SELECT * FROM mod_place";
    private static final String FLOOR_SQL = "SELECT mod_floor.* FROM mod_floor";
    /**
     * Already ends in a WHERE on the venue id, so callers append " AND ..." or " ORDER BY ..." and
     * pass the venue id as the first argument, ahead of any others.
     */
    private static final String FLOOR_IN_VENUE_SQL = FLOOR_SQL
            + " JOIN mod_building ON mod_building.id = mod_floor.building_id WHERE mod_building.mod_venue_id = ?";

    /**
     * Opened on the database named by getDatabaseName; every query of this object goes through it.
     */
    private final DbHelper dbHelper;

    /**
     * One result of nearest: a place and its distance from the searched location as
     * GeoHelper.calcDistance returns it.
     */
    public static class NearestPlaceInfo {
        public Place place;
        public double distance;

        NearestPlaceInfo(Place place, double distance) {
            this.place = place;
            this.distance = distance;
        }
    }

    public MapDao() {
        dbHelper = new DbHelper(DataKit.getEvmetiaSdk().getContext(), getDatabaseName());
    }

    /**
     * The map id reaches DbHelper as its decimal text, e.g. 12 becomes "12".
     */
    public MapDao(int mapId) {
        dbHelper = new DbHelper(DataKit.getEvmetiaSdk().getContext(), String.valueOf(mapId), getDatabaseName());
    }

    /**
     * The SDK locale's language is used only when MapInfo lists it as localized; any other
     * language falls back to en and opens locations_en.db, while a listed language such as "fr"
     * would give locations_fr.db.
     */
    private static String getDatabaseName() {
        String language = DataKit.getEvmetiaSdk().getLocale().getLanguage();
        if (!MapInfo.CONFIG_LOCALIZED_LANGUAGES.contains(language)) {
            language = "en";
        }
        return "locations_" + language + ".db";
    }

    /**
     * Runs raw SQL with no bound arguments, so the caller builds the whole SQL text and reads the
     * cursor itself.
     */
    public void query(String sql, DbQueryHandler handler) {
        dbHelper.query(sql, null, handler);
    }

    // region Venues

    public Venue getVenue(Integer venueId) {
        // Null when no venue has this id.
        return first(queryVenues("SELECT * FROM mod_venue WHERE id = ?", venueId));
    }

    public Venue getVenueByMapId(int mapId) {
        // Matches the map_id column, not the row id.
        return first(queryVenues("SELECT * FROM mod_venue WHERE map_id = ?", mapId));
    }

    public List<Venue> getVenues() {
        return queryVenues("SELECT * FROM mod_venue ORDER BY name");
    }

    /**
     * Columns are read by name through getColumnIndexOrThrow, so a missing column throws instead
     * of being skipped; the list is final so the anonymous handler can add to it.
     */
    private List<Venue> queryVenues(String sql, Object... args) {
        final List<Venue> venues = new ArrayList<>();
        dbHelper.query(sql, toArgs(args), new DbQueryHandler() {
            @Override
            public void onNewCursor(Cursor cursor) {
                while (cursor.moveToNext()) {
                    // The numeric columns go through getInt, so an SQL NULL reaches the
                    // constructor as null rather than 0.
                    venues.add(new Venue(getInt(cursor, "id"), getInt(cursor, "map_id"), getString(cursor, "name"),
                            getString(cursor, "config"), getString(cursor, "geofence")));
                }
            }
        });
        return venues;
    }

    // endregion

    // region Buildings

    public List<Building> getBuildings() {
        return queryBuildings("SELECT * FROM mod_building ORDER BY id");
    }

    public List<Building> getBuildingsForVenue(Integer venueId) {
        return queryBuildings("SELECT * FROM mod_building WHERE mod_venue_id = ? ORDER BY id", venueId);
    }

    public Building getBuilding(Integer buildingId) {
        return first(queryBuildings("SELECT * FROM mod_building WHERE id = ?", buildingId));
    }

    /**
     * The floor must belong to a building of this venue; if either condition fails the result is
     * null.
     */
    public Building getBuildingInVenueFromFloor(Integer venueId, String floorId) {
        return first(queryBuildings("SELECT mod_building.* FROM mod_building"
                + " JOIN mod_floor ON mod_floor.building_id = mod_building.id"
                + " WHERE mod_building.mod_venue_id = ? AND mod_floor.id = ?", venueId, floorId));
    }

    private List<Building> queryBuildings(String sql, Object... args) {
        final List<Building> buildings = new ArrayList<>();
        dbHelper.query(sql, toArgs(args), new DbQueryHandler() {
            @Override
            public void onNewCursor(Cursor cursor) {
                while (cursor.moveToNext()) {
                    // Unlike for venues, the building's map_id is read as text.
                    buildings.add(new Building(getInt(cursor, "id"), getString(cursor, "map_id"), getString(cursor, "name"),
                            getString(cursor, "config"), getInt(cursor, "mod_venue_id")));
                }
            }
        });
        return buildings;
    }

    // endregion

    // region Floors

    public List<Floor> getFloors() {
        // Floors of all buildings, ordered by layer_index only, so floors of different buildings
        // interleave.
        return queryFloors(FLOOR_SQL + " ORDER BY layer_index");
    }

    public List<Floor> getFloorsForVenue(Integer venueId) {
        // layer_index is qualified with its table because the join also brings in mod_building
        // columns.
        return queryFloors(FLOOR_IN_VENUE_SQL + " ORDER BY mod_floor.layer_index", venueId);
    }

    public List<Floor> getFloorsForBuilding(Integer buildingId) {
        return queryFloors(FLOOR_SQL + " WHERE building_id = ? ORDER BY layer_index", buildingId);
    }

    public Floor getFloor(String floorDbId) {
        // floorDbId is the row id, compared in its text form.
        return first(queryFloors(FLOOR_SQL + " WHERE id = ?", floorDbId));
    }

    public Floor getFloorInVenueByMapId(Integer venueId, String floorMapId) {
        // Matches the floor's map_id within the venue, not its row id.
        return first(queryFloors(FLOOR_IN_VENUE_SQL + " AND mod_floor.map_id = ?", venueId, floorMapId));
    }

    private List<Floor> queryFloors(String sql, Object... args) {
        final List<Floor> floors = new ArrayList<>();
        dbHelper.query(sql, toArgs(args), new DbQueryHandler() {
            @Override
            public void onNewCursor(Cursor cursor) {
                while (cursor.moveToNext()) {
                    // altitude and layer_index are read as primitives directly, unlike the columns
                    // read through getInt.
                    floors.add(new Floor(getInt(cursor, "id"), getString(cursor, "map_id"), getString(cursor, "name"),
                            getString(cursor, "display_label"), getInt(cursor, "building_id"),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("layer_index")), getString(cursor, "config")));
                }
            }
        });
        return floors;
    }

    // endregion

    // region Places

    public Place getPlaceInVenueByMapId(Integer venueId, String placeMapId) {
        // Both the venue and the map id must match; if several rows match, the first one wins.
        return first(queryPlaces(PLACE_SQL + " WHERE mod_venue_id = ? AND map_id = ?", venueId, placeMapId));
    }

    public Place getPlaceByExternalId(String externalId) {
        // Searches across all venues; on duplicate external ids the first row wins.
        return first(queryPlaces(PLACE_SQL + " WHERE external_id = ?", externalId));
    }

    /**
     * The place whose geofence holds the location, else a place standing at it; null when none.
     */
    public Place getPlaceInVenueAtLocation(Integer venueId, LocationCoordinate location) {
        // Places come in name order, so when several geofences hold the location the first by name
        // is returned.
        List<Place> places = getPlacesInVenue(venueId);
        for (Place place : places) {
            if (GeoHelper.isLocationInsideArea(location.getLatitude(), location.getLongitude(), place.getGeoFence())) {
                return place;
            }
        }
        // Fallback when no geofence matches: only the single nearest place with a geo location is
        // considered, and it counts only within AT_LOCATION_METERS. Example: a nearest place at
        // 0.8 m is returned, while one at 1.5 m gives null.
        List<NearestPlaceInfo> nearest = nearest(places, location, 1);
        return !nearest.isEmpty() && nearest.get(0).distance <= AT_LOCATION_METERS ? nearest.get(0).place : null;
    }

    public List<Place> getPlacesInVenue(Integer venueId) {
        return queryPlaces(PLACE_SQL + " WHERE mod_venue_id = ? ORDER BY name", venueId);
    }

    public List<Place> getInsidePlacesInVenue(Integer venueId) {
        // The position column is compared with the enum constant's name, the same test queryPlaces
        // uses for the inside flag.
        return queryPlaces(PLACE_SQL + " WHERE mod_venue_id = ? AND position = ? ORDER BY name",
                venueId, PlacePositionType.Inside.name());
    }

    public List<Place> getPlacesInVenueByLocationType(Integer venueId, List<PlaceLocationType> types) {
        // A null or empty types list keeps every place of the venue.
        return filterByType(getPlacesInVenue(venueId), types);
    }

    public List<Place> getPlaceInVenueInFloorByLocationType(Integer venueId, Integer floorId, List<PlaceLocationType> types, int limit) {
        // The type filter runs before the limit, so limit counts only matching places.
        List<Place> places = filterByType(queryPlaces(PLACE_SQL + " WHERE mod_venue_id = ? AND floor_id = ? ORDER BY name",
                venueId, floorId), types);
        // Example: 7 matches with limit 5 give the first 5 by name, and limit 0 gives an empty
        // list; the sublist is copied so the result is not a view of the larger list.
        return places.size() > limit ? new ArrayList<>(places.subList(0, limit)) : places;
    }

    public List<Place> getPlacesInBuildingByLocationType(Integer buildingId, PlaceLocationType type) {
        // Places are reached through their floor, so a place whose floor_id matches no floor of
        // the building is left out; type must not be null because its id is bound.
        return queryPlaces("SELECT mod_place.* FROM mod_place JOIN mod_floor ON mod_floor.id = mod_place.floor_id"
                + " WHERE mod_floor.building_id = ? AND mod_place.place_location_type_id = ? ORDER BY mod_place.name",
                buildingId, type.getId());
    }

    /** The nearest places to the location, nearest first; floor and types are optional (null). */
    public List<Place> getNearestPlaceInVenue(Integer venueId, LocationCoordinate location, String floorId,
                                              List<PlaceLocationType> types, int limit) {
        List<Place> result = new ArrayList<>();
        // A null floorId becomes a null list, meaning any floor; otherwise only that one floor is
        // searched.
        for (NearestPlaceInfo info : getNearestPlaceListInVenue(venueId, location,
                floorId == null ? null : Collections.singletonList(floorId), types, limit)) {
            result.add(info.place);
        }
        return result;
    }

    /** As getNearestPlaceInVenue, with the distance in metres; null or empty floorIds = any floor. */
    public List<NearestPlaceInfo> getNearestPlaceListInVenue(Integer venueId, LocationCoordinate location,
                                                             List<String> floorIds, List<PlaceLocationType> types, int limit) {
        List<Place> places = new ArrayList<>();
        // Filters in order: by type, then by floor, then ranks by distance in nearest.
        for (Place place : filterByType(getPlacesInVenue(venueId), types)) {
            // Floor ids are compared as text, matching how queryPlaces reads floor_id with
            // getString.
            if (floorIds == null || floorIds.isEmpty() || floorIds.contains(place.getFloorID())) {
                places.add(place);
            }
        }
        return nearest(places, location, limit);
    }

    public String getPlaceAddress(Integer placeId) {
        // A one-element array lets the anonymous handler hand the value back, since it cannot
        // assign a local variable.
        final String[] address = {null};
        dbHelper.query("SELECT mod_address.concatenated_address FROM mod_address"
                + " JOIN mod_place ON mod_place.address_id = mod_address.id WHERE mod_place.id = ?",
                toArgs(placeId), new DbQueryHandler() {
            @Override
            public void onNewCursor(Cursor cursor) {
                // Only the first row is read; the result stays null when the place has no joined
                // address.
                if (cursor.moveToFirst()) {
                    address[0] = cursor.getString(0);
                }
            }
        });
        return address[0];
    }

    private List<Place> queryPlaces(String sql, Object... args) {
        final List<Place> places = new ArrayList<>();
        dbHelper.query(sql, toArgs(args), new DbQueryHandler() {
            @Override
            public void onNewCursor(Cursor cursor) {
                while (cursor.moveToNext()) {
                    Place place = new Place();
                    place.setId(getInt(cursor, "id"));
                    place.setMapID(getString(cursor, "map_id"));
                    place.setLocationType(getInt(cursor, "place_location_type_id"));
                    place.setFloorID(getString(cursor, "floor_id"));
                    place.setName(getString(cursor, "name"));
                    place.setVenueID(getInt(cursor, "mod_venue_id"));
                    place.setTags(getString(cursor, "place_tags"));
                    place.setConfig(getString(cursor, "config"));
                    // Any position value other than the Inside name, including NULL, leaves the
                    // place marked as not inside.
                    place.setInside(PlacePositionType.Inside.name().equals(getString(cursor, "position")));
                    // The geo location is set only when geo_lat is not NULL; places without it are
                    // never returned by nearest.
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("geo_lat"))) {
                        place.setGeoLocation(new LocationCoordinate(
                                cursor.getDouble(cursor.getColumnIndexOrThrow("geo_lat")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("geo_long")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("geo_alt")), true));
                    }
                    places.add(place);
                }
            }
        });
        return places;
    }

    private static List<Place> filterByType(List<Place> places, List<PlaceLocationType> types) {
        // With null or empty types nothing is filtered, and the same list object is returned.
        if (types == null || types.isEmpty()) {
            return places;
        }
        List<Place> result = new ArrayList<>();
        for (Place place : places) {
            // While filtering, places with no location type id are dropped; a match depends on
            // PlaceLocationType equality for a type built from the id alone.
            if (place.getLocationType() != null && types.contains(new PlaceLocationType(place.getLocationType()))) {
                result.add(place);
            }
        }
        return result;
    }

    private static List<NearestPlaceInfo> nearest(List<Place> places, LocationCoordinate location, int limit) {
        // Places without a geo location are skipped, so the result can hold fewer than limit
        // entries even when the venue has more places.
        List<NearestPlaceInfo> result = new ArrayList<>();
        for (Place place : places) {
            if (place.getGeoLocation() != null) {
                result.add(new NearestPlaceInfo(place, GeoHelper.calcDistance(location, place.getGeoLocation())));
            }
        }
        // Collections.sort is stable, so places at equal distance keep their incoming order, which
        // is by name for the venue queries.
        Collections.sort(result, new Comparator<NearestPlaceInfo>() {
            @Override
            public int compare(NearestPlaceInfo a, NearestPlaceInfo b) {
                return Double.compare(a.distance, b.distance);
            }
        });
        // Example: distances of 5, 2 and 9 m with limit 2 give the places at 2 and then 5.
        return result.size() > limit ? new ArrayList<>(result.subList(0, limit)) : result;
    }

    // endregion

    // region Place location types

    public Map<Integer, String> getPlaceLocationTypeNames() {
        // Each call runs the type query again; the map is keyed by type id.
        Map<Integer, String> names = new HashMap<>();
        for (PlaceLocationType type : getAllPlaceLocationType()) {
            names.put(type.getId(), type.getName());
        }
        return names;
    }

    public Map<Integer, String> getPlaceLocationTypeIcons() {
        // Runs the same query as the names, mapping each id to its img_url value.
        Map<Integer, String> icons = new HashMap<>();
        for (PlaceLocationType type : getAllPlaceLocationType()) {
            icons.put(type.getId(), type.getImgUrl());
        }
        return icons;
    }

    public List<PlaceLocationType> getAllPlaceLocationType() {
        final List<PlaceLocationType> types = new ArrayList<>();
        dbHelper.query("SELECT * FROM mod_place_location_type ORDER BY id", null, new DbQueryHandler() {
            @Override
            public void onNewCursor(Cursor cursor) {
                while (cursor.moveToNext()) {
                    // Only an is_nearest_me value of 1 counts as true.
                    types.add(new PlaceLocationType(getInt(cursor, "id"), getString(cursor, "name"),
                            getString(cursor, "img_url"), getInt(cursor, "is_nearest_me") == 1, getString(cursor, "config")));
                }
            }
        });
        return types;
    }

    // endregion

    private static <T> T first(List<T> list) {
        // Returns null on an empty list, so single lookups give null when nothing matches.
        return list.isEmpty() ? null : list.get(0);
    }

    private static String[] toArgs(Object... args) {
        // DbHelper.query takes its arguments as String[], so each one goes through String.valueOf;
        // for example, venue id 3 binds as "3".
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        return values;
    }

    private static Integer getInt(Cursor cursor, String column) {
        // Throws if the column is absent; an SQL NULL becomes null rather than 0.
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }
}
