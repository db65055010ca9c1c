/*
 * Builds routes with RouteBuilder over the sample venue and checks the legs left after compact().
 * From a start away from the venue, a clinic destination and a parking waypoint give three legs: a
 * drive with no campus to the parking, a walk to an entrance, and an indoor leg from that
 * entrance. Between two places inside one venue with an elevator waypoint, build() gives two legs,
 * and compact() joins them into one leg that keeps the elevator as its waypoint.
 */
package com.evmetia.medinav3.routebuilder;

import static org.junit.Assert.assertEquals;

import com.evmetia.medinav3.App;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.map.model.Waypoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RouteBuilderJobTest {
    /**
     * Reads sample places by venue and map id; it is built in setUp after the SDK has started.
     */
    private MapDao dao;

    @Before
    public void setUp() throws Exception {
        TestSdk.start(RuntimeEnvironment.getApplication());
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
        dao = new MapDao(TestSdk.MAP_ID);
    }

    @Test
    public void fromOutsideTheRouteDrivesToThePreferredParkingWalksToTheNearestEntranceAndGoesInside() {
        RouteBuilder builder = new RouteBuilder();
        builder.addStart(new LocationCoordinate(39.9900, -75.0100, 0, true));
        builder.addDestination(dao.getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-CLIN-1"));
        // Called after the destination and leaves the choice of parking to the builder; the test
        // expects P-PARK-1.
        builder.addParkingWaypoint();

        RouteEx route = builder.build();
        route.compact();

        assertEquals("both", route.getRequiredMapMode());
        assertEquals(3, route.getLegList().size());
        RouteLeg drive = route.getLegList().get(0);
        // The drive leg carries campus -1, while the indoor leg carries the venue id.
        assertEquals(-1, drive.getCampusId());
        assertEquals("driving", drive.getModalityType());
        assertEquals("P-PARK-1", drive.getDestinationMapId());
        RouteLeg walk = route.getLegList().get(1);
        assertEquals("walking", walk.getModalityType());
        // The walk ends at P-ENT-2 and the indoor leg starts there, so the legs chain without a
        // gap.
        assertEquals("P-ENT-2", walk.getDestinationMapId());
        RouteLeg inside = route.getLegList().get(2);
        assertEquals(1, inside.getRoutingType());
        assertEquals(TestSdk.VENUE_ID, inside.getCampusId());
        assertEquals("P-ENT-2", inside.getStartMapId());
        assertEquals("P-CLIN-1", inside.getDestinationMapId());
    }

    @Test
    public void legsInsideOneVenueJoinThroughTheirStopWhenCompacted() {
        Place elevator = dao.getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-ELEV-1");
        RouteBuilder builder = new RouteBuilder();
        builder.addStart(dao.getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-ENT-1"));
        builder.addWaypointList(Collections.singletonList(new Waypoint(elevator)));
        builder.addDestination(dao.getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-CAF-1"));

        RouteEx route = builder.build();
        // Before compacting there is one leg per pair of stops: entrance to elevator, then
        // elevator to cafeteria.
        assertEquals(2, route.getLegList().size());
        route.compact();

        assertEquals("inside", route.getRequiredMapMode());
        assertEquals(1, route.getLegList().size());
        RouteLeg leg = route.getLegList().get(0);
        assertEquals("P-ENT-1", leg.getStartMapId());
        assertEquals("P-CAF-1", leg.getDestinationMapId());
        // The joined leg keeps the middle stop as its destination waypoint, so the elevator is not
        // lost by compacting.
        assertEquals("P-ELEV-1", leg.getDestinationWaypoint().getPlace().getMapID());
    }
}
