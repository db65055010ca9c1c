/*
 * Checks two geometry helpers. The first gives the surface distance in metres between two
 * coordinates. The second tests whether a point lies inside a polygon parsed from a JSON geofence.
 * The Robolectric runner supplies Android's org.json classes, which the geofence parser takes as
 * input.
 */
package com.evmetia.sdk.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evmetia.sdk.core.model.LocationCoordinate;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GeoHelperTest {

    @Test
    public void distanceIsInMetresOnTheEarthsSurface() {
        // One degree of latitude is about 111.2 km; one degree of longitude at 60° half of that.
        assertEquals(111195, GeoHelper.calcDistanceLatLng(40, -75, 41, -75), 10);
        // At 60° latitude cos(60°) = 0.5, so one degree of longitude is about 111195 × 0.5 ≈ 55597
        // m; the wider 300 m tolerance leaves room for the formula's approximation there.
        assertEquals(55597, GeoHelper.calcDistance(new LocationCoordinate(60, 10), new LocationCoordinate(60, 11)), 300);
        // Identical points must give exactly zero, so the tolerance is 0.
        assertEquals(0, GeoHelper.calcDistanceLatLng(40, -75, 40, -75), 0);
    }

    @Test
    public void geofenceHoldsPointsInsideItsPolygonOnly() throws Exception {
        // An L-shaped area: the notch (upper right) is outside.
        List<LocationCoordinate> area = GeoHelper.parseJSONGeofence(new JSONArray(
                "[{\"lat\":0,\"lng\":0},{\"lat\":0,\"lng\":2},{\"lat\":1,\"lng\":2},{\"lat\":1,\"lng\":1},"
                        + "{\"lat\":2,\"lng\":1},{\"lat\":2,\"lng\":0},{\"note\":\"no point\"}]"));

        // Seven JSON entries go in, but the last has no lat/lng, so the parser drops it and six
        // corners remain.
        assertEquals(6, area.size());
        assertTrue(GeoHelper.isLocationInsideArea(0.5, 1.5, area));
        assertTrue(GeoHelper.isLocationInsideArea(1.5, 0.5, area));
        // The point (1.5, 1.5) falls in the notch between lat 1–2 and lng 1–2, so it is outside.
        assertFalse(GeoHelper.isLocationInsideArea(1.5, 1.5, area));
        assertFalse(GeoHelper.isLocationInsideArea(-0.5, 0.5, area));
        // Two corners enclose no area, so even a point near them is not inside.
        assertFalse(GeoHelper.isLocationInsideArea(0.5, 0.5, area.subList(0, 2)));
        // Null input gives an empty list rather than an exception.
        assertTrue(GeoHelper.parseJSONGeofence(null).isEmpty());
    }
}
