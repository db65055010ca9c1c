package com.evmetia.sdk.map.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.evmetia.sdk.core.CoreKit;
import com.evmetia.sdk.core.model.LocationCoordinate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.directions.DirectionsServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GoogleDirectionHelperTest {
    /**
     * Each test instance has its own server; start(0) picks any free port.
     */
    private final DirectionsServer server = new DirectionsServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        CoreKit.config().put(GoogleDirectionHelper.CONFIG_DIRECTIONS_URL, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void directionsComeBackAsLegsAndSteps() throws Exception {
        GoogleDirectionHelper.DirectionRequest request = new GoogleDirectionHelper.DirectionRequest("key");
        request.setStart(new LocationCoordinate(40.0, -75.0));
        request.setDestination(new LocationCoordinate(40.01, -74.99));
        Location waypoint = new Location("gps");
        waypoint.setLatitude(40.005);
        waypoint.setLongitude(-75.01);
        ArrayList<Location> waypoints = new ArrayList<>();
        waypoints.add(waypoint);
        // One waypoint splits the route into two legs: start to waypoint, then waypoint to
        // destination.
        request.setWayPoints(waypoints);

        Listener listener = request(request);
        assertTrue(listener.started);
        GoogleDirectionHelper.DirectionResult result = listener.result;
        assertEquals("OK", new JSONObject(result.getJsonResultAsString()).getString("status"));

        List<GoogleDirectionHelper.Leg> legs = result.getRouteLegs();
        assertEquals(2, legs.size());
        // Leg addresses are the coordinates written with seven decimals.
        assertEquals("40.0000000,-75.0000000", legs.get(0).getStartAddress());
        assertEquals("40.0050000,-75.0100000", legs.get(0).getEndAddress());
        List<Step> steps = legs.get(1).getStepList();
        assertEquals(2, steps.size());
        assertEquals("Head <b>north</b>", steps.get(0).getHtmlInstruction());
        // Step distance and duration come back as display text, not numbers.
        assertEquals("556 m", steps.get(0).getDistance());
        assertEquals("1 min", steps.get(0).getDuration());
        assertEquals("Turn <b>right</b>", steps.get(1).getHtmlInstruction());
        assertEquals(40.01, steps.get(1).getStartLocation().getLatitude(), 1e-9);
        assertEquals(-75.01, steps.get(1).getStartLocation().getLongitude(), 1e-9);

        // Points of the first route: five in all, starting at the start coordinate and ending at
        // the destination.
        List<LocationCoordinate> points = result.getRoutePoints().get(0);
        assertEquals(5, points.size());
        assertEquals(40.0, points.get(0).getLatitude(), 1e-9);
        assertEquals(-74.99, points.get(4).getLongitude(), 1e-9);
    }

    @Test
    public void refusedOrUnansweredRequests() throws Exception {
        GoogleDirectionHelper.DirectionRequest request = new GoogleDirectionHelper.DirectionRequest("");
        request.setStart(new LocationCoordinate(40.0, -75.0));
        request.setDestination(new LocationCoordinate(40.01, -74.99));
        GoogleDirectionHelper.DirectionResult refused = request(request).result;
        assertEquals("REQUEST_DENIED", new JSONObject(refused.getJsonResultAsString()).getString("status"));
        // A denied answer still carries its JSON, but no legs or points.
        assertTrue(refused.getRouteLegs().isEmpty());
        assertTrue(refused.getRoutePoints().isEmpty());

        // With the server stopped the request cannot connect; the listener still gets onResponse,
        // with a null result.
        server.stop();
        Listener unanswered = request(request);
        assertTrue(unanswered.responded);
        assertNull(unanswered.result);
        // Restarted so that tearDown stops a running server.
        server.start(0);
    }

    /**
     * Polls up to 500 times at 10 ms intervals, about 5 s in all. Each pass idles the main looper
     * so callbacks posted there run. The listener is returned even if no response came.
     */
    private static Listener request(GoogleDirectionHelper.DirectionRequest request) throws InterruptedException {
        Listener listener = new Listener();
        new GoogleDirectionHelper().getDirections(request, listener);
        for (int i = 0; i < 500 && !listener.responded; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return listener;
    }

    /**
     * Records whether onStart and onResponse were called, and keeps the last result.
     */
    private static class Listener implements GoogleDirectionHelper.OnDirectionResponseListener {
        boolean started;
        boolean responded;
        GoogleDirectionHelper.DirectionResult result;

        @Override
        public void onStart() {
            started = true;
        }

        @Override
        public void onResponse(GoogleDirectionHelper.DirectionResult result) {
            responded = true;
            this.result = result;
        }
    }
}
