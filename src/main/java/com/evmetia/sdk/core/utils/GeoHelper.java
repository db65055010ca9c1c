/*
 * Stateless geometry on latitude and longitude. It gives haversine distance on a sphere of fixed
 * radius and a point-in-polygon test that treats the coordinates as flat plane values. It also
 * parses the geofence point arrays used by the venue and building models.
 */
package com.evmetia.sdk.core.utils;

import com.evmetia.sdk.core.model.LocationCoordinate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry on geographic coordinates: distances in metres and geofence tests.
 */
public class GeoHelper {
    private static final double EARTH_RADIUS_METERS = 6371000.0;

    private GeoHelper() {}

    /** Great-circle (haversine) distance in metres. */
    public static double calcDistanceLatLng(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // For a 1° latitude step at the equator, a ≈ 7.615e-5 and the angle ≈ 0.017453 rad, so the
        // distance ≈ 111195 m.
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double calcDistance(LocationCoordinate from, LocationCoordinate to) {
        return calcDistanceLatLng(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
    }

    /** Ray casting: true when the point lies inside the polygon; false for fewer than 3 points. */
    public static boolean isLocationInsideArea(double latitude, double longitude, List<LocationCoordinate> area) {
        if (area == null || area.size() < 3) {
            return false;
        }
        boolean inside = false;
        // j trails i, so the first pass pairs the last vertex with the first and closes the
        // polygon.
        for (int i = 0, j = area.size() - 1; i < area.size(); j = i++) {
            double latI = area.get(i).getLatitude(), lngI = area.get(i).getLongitude();
            double latJ = area.get(j).getLatitude(), lngJ = area.get(j).getLongitude();
            // Only edges that straddle the point's latitude count; that also ensures latJ differs
            // from latI, so the division below never divides by zero.
            if ((latI > latitude) != (latJ > latitude)
                    && longitude < (lngJ - lngI) * (latitude - latI) / (latJ - latI) + lngI) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Reads [{"lat": .., "lng": ..}, ...]; a null array or entries without both keys give nothing. */
    public static List<LocationCoordinate> parseJSONGeofence(JSONArray locations) {
        List<LocationCoordinate> result = new ArrayList<>();
        if (locations == null) {
            return result;
        }
        for (int i = 0; i < locations.length(); i++) {
            JSONObject point = locations.optJSONObject(i);
            if (point != null && point.has("lat") && point.has("lng")) {
                // optDouble yields NaN for a value that is not a number.
                result.add(new LocationCoordinate(point.optDouble("lat"), point.optDouble("lng"), 0, true));
            }
        }
        return result;
    }
}
