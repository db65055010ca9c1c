/*
 * Reads the sample venue through MapDao: the venue, its buildings and floors, places by type or
 * map id, addresses, nearest-place queries and the place found at a coordinate. Before each test,
 * TestSdk.start installs the sample databases, so every expected name, id and coordinate comes
 * from that sample.
 */
package com.evmetia.sdk.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.model.Building;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.data.enums.PlaceLocationType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapDaoTest {
    private MapDao dao;

    @Before
    public void setUp() throws Exception {
        TestSdk.start(RuntimeEnvironment.getApplication());
        // The DAO is created only after TestSdk.start has put the sample databases and map list in
        // place.
        dao = new MapDao(TestSdk.MAP_ID);
    }

    /**
     * Keeps the DAO's order, so assertions on the list also check how the places were sorted.
     */
    private static List<String> names(List<Place> places) {
        List<String> names = new ArrayList<>();
        for (Place place : places) {
            names.add(place.getName());
        }
        return names;
    }

    @Test
    public void venueBuildingsFloorsAndPlacesComeFromTheVenueDatabase() {
        assertEquals("Sample Campus", dao.getVenueByMapId(TestSdk.MAP_ID).getName());

        List<String> buildings = new ArrayList<>();
        for (Building building : dao.getBuildingsForVenue(TestSdk.VENUE_ID)) {
            buildings.add(building.getName());
        }
        // The list is compared in order, so the DAO's building order is part of what is tested.
        assertEquals(Arrays.asList("Main Building", "North Tower", "Outside"), buildings);
        assertEquals(2, dao.getFloorsForBuilding(1).size());
        // A floor's map id ("B2-L0") resolves to its numeric row id, 3 in the sample.
        assertEquals(Integer.valueOf(3), dao.getFloorInVenueByMapId(TestSdk.VENUE_ID, "B2-L0").getId());
        // The floor is passed as a string id, and the building that holds it is returned.
        assertEquals("North Tower", dao.getBuildingInVenueFromFloor(TestSdk.VENUE_ID, "3").getName());

        assertEquals(Arrays.asList("Visitor Parking A", "Visitor Parking B"),
                names(dao.getPlacesInVenueByLocationType(TestSdk.VENUE_ID, PlaceLocationType.buildParkingList())));
        Place clinic = dao.getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-CLIN-1");
        assertEquals(40.0015, clinic.getGeoLocation().getLatitude(), 1e-9);
        // The address is built from several stored parts joined with a newline.
        assertEquals("1 Sample Road\nNorth Tower, 00001", dao.getPlaceAddress(clinic.getId()));
        // The names map is keyed by location type id.
        assertEquals("Cafeteria", dao.getPlaceLocationTypeNames().get(30));
    }

    @Test
    public void nearestPlacesAreSortedByDistanceAndFilteredByFloorAndType() {
        // A point placed close to Visitor Parking B, so that place should sort first.
        LocationCoordinate nearParkingB = new LocationCoordinate(39.9986, -74.9986, 0, true);

        List<MapDao.NearestPlaceInfo> parking = dao.getNearestPlaceListInVenue(TestSdk.VENUE_ID, nearParkingB,
                null, PlaceLocationType.buildParkingList(), 5);
        assertEquals(2, parking.size());
        assertEquals("Visitor Parking B", parking.get(0).place.getName());
        // About 14 m from the point to Parking B, checked to within 1 m.
        assertEquals(14, parking.get(0).distance, 1);

        // Floor 2 holds only the restroom, whatever its distance; the limit cuts the list.
        assertEquals(Collections.singletonList("Restroom First Floor"),
                names(dao.getNearestPlaceInVenue(TestSdk.VENUE_ID, nearParkingB, "2", null, 5)));
        // With no floor or type filter, the limit of 1 leaves a single place.
        assertEquals(1, dao.getNearestPlaceInVenue(TestSdk.VENUE_ID, nearParkingB, null, null, 1).size());
    }

    @Test
    public void placeAtLocationIsTheOneWhoseGeofenceHoldsItOrThatStandsThere() {
        // This point lies inside the cafeteria's geofence.
        assertEquals("Cafeteria", dao.getPlaceInVenueAtLocation(TestSdk.VENUE_ID,
                new LocationCoordinate(40.00055, -75.00055, 0, true)).getName());
        // This point sits on the Main Entrance's own location.
        assertEquals("Main Entrance", dao.getPlaceInVenueAtLocation(TestSdk.VENUE_ID,
                new LocationCoordinate(40.0000, -75.0000, 0, true)).getName());
        // A point that is in no geofence and stands on no place gives null.
        assertNull(dao.getPlaceInVenueAtLocation(TestSdk.VENUE_ID, new LocationCoordinate(39.9995, -75.0015, 0, true)));
    }
}
