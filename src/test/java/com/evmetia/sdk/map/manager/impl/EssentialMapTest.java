/*
 * Loads the sample map bundle into an EssentialMapFragment inside a Robolectric FragmentActivity.
 * It checks floor display, markers, turning a tap into a coordinate, and route calculation. The
 * manager's map state is static, so each test builds a fresh activity and starts the SDK, and
 * tearDown unloads the map. Map work is posted to the main looper, so each action is followed by
 * an idle before its effects are checked.
 */
package com.evmetia.sdk.map.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.map.enums.ManeuverTypeEnum;
import com.evmetia.sdk.map.model.Waypoint;
import com.evmetia.sdk.map.utils.RouteInstructionHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EssentialMapTest {
    private FragmentActivity activity;
    private EssentialMapFragment fragment;
    /**
     * A one-element array lets the anonymous listener write the flag; the latest ready or
     * not-ready callback wins.
     */
    private final boolean[] ready = new boolean[1];

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The SDK starts after the activity is set up, using the activity's application context.
        TestSdk.start(activity.getApplicationContext());
        fragment = new EssentialMapFragment();
        // The listener is set before the fragment is added, so a callback raised while the map
        // loads is recorded.
        fragment.setOnMapReadyListener(new EssentialMapFragment.OnMapReadyListener() {
            @Override
            public void onMapReady() {
                ready[0] = true;
            }

            @Override
            public void onMapNotReady() {
                ready[0] = false;
            }
        });
        // commitNow attaches the fragment at once; the idle that follows runs the load work it
        // posted.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Clears the static map state so the next test loads the map anew.
        EssentialMapManager.mapUnload();
    }

    @Test
    public void mapLoadsShowsFloorAndPassesTaps() throws Exception {
        assertTrue(ready[0]);
        assertTrue(EssentialMapManager.mapIsLoaded());
        assertEquals(TestSdk.MAP_ID, fragment.getMapId());
        // The sample venue has four floors.
        assertEquals(4, EssentialMapManager.cxtFloorList.size());
        EssentialMapManager manager = fragment.getMapManager();

        final int[] sceneUpdates = new int[1];
        fragment.addMapSceneUpdateListener(() -> sceneUpdates[0]++);
        manager.cameraShowFloor("B1-L1", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B1-L1", manager.cameraGetCurrentFloor());
        assertEquals("FLOOR", manager.cameraGetCurrentViewMode());
        // Switching floors raises exactly one scene update.
        assertEquals(1, sceneUpdates[0]);

        // A marker on the cafeteria, the camera on it, a tap on the middle of the map
        Place cafeteria = new MapDao().getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-CAF-1");
        EssentialMapManager.Marker marker = manager.markerAdd(Uri.parse("android.resource://pin"), cafeteria, "B1-L0", 4f, EssentialMapManager.MarkerType.FACING);
        // Pointing the camera at the marker moves the shown floor to the marker's floor, B1-L0.
        manager.cameraLookAtMapId(marker.id, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B1-L0", manager.cameraGetCurrentFloor());

        final List<LocationCoordinate> touches = new ArrayList<>();
        fragment.addMapTouchListener(touches::add);
        // The camera is centred on the cafeteria marker, so a tap at the view's centre should map
        // back to the cafeteria's coordinates, within 1e-5 degrees.
        tap(fragment.getMapView().getWidth() / 2f, fragment.getMapView().getHeight() / 2f);
        assertEquals(1, touches.size());
        LocationCoordinate touch = touches.get(0);
        assertEquals("B1-L0", touch.getFloorId());
        assertEquals("B1", touch.getBuildingId());
        assertTrue(touch.isIndoor());
        // The altitude follows the floor shown: 0 on B1-L0 here, and 4 after the switch to B1-L1
        // below.
        assertEquals(0, touch.getAltitude(), 0);
        assertEquals(cafeteria.getGeoLocation().getLatitude(), touch.getLatitude(), 1e-5);
        assertEquals(cafeteria.getGeoLocation().getLongitude(), touch.getLongitude(), 1e-5);
        // A tap has no accuracy or bearing, and its text is still JSON.
        JsonObject json = new Gson().getAdapter(JsonObject.class).fromJson(touch.toString());
        assertTrue(json.get("acc").isJsonNull() && json.get("bear").isJsonNull());

        // A scene floor id that differs in case from the floor's map id still finds the floor.
        manager.cameraShowFloor("b1-l1", false);
        shadowOf(Looper.getMainLooper()).idle();
        tap(fragment.getMapView().getWidth() / 2f, fragment.getMapView().getHeight() / 2f);
        assertEquals(2, touches.size());
        assertEquals(4, touches.get(1).getAltitude(), 0);
    }

    @Test
    public void routeBetweenPlacesHasStepsInstructionsDistanceAndDuration() {
        MapDao mapDao = new MapDao();
        Place entrance = mapDao.getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-ENT-1");
        Place cafeteria = mapDao.getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-CAF-1");
        Place elevator = mapDao.getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-ELEV-1");
        RouteListener listener = new RouteListener();
        // The route goes from the entrance to the cafeteria, passing the elevator as a waypoint.
        fragment.getMapManager().routeCalculate(entrance, cafeteria, elevator, false, false, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(listener.result);
        EssentialMapManager.RouteResult route = listener.result;

        // The route length equals the sum of the straight-line distances of its two legs, within
        // 0.5.
        double expected = distance(entrance, elevator) + distance(elevator, cafeteria);
        assertEquals(expected, route.getLength(), 0.5);
        // Duration is length divided by 1.2; for example, a 60 m route gives 50.
        assertEquals(route.getLength() / 1.2, route.getDuration(), 0.5);

        // This fills in each step's short instruction and names the waypoint after the elevator.
        // It must run before the texts are read.
        new RouteInstructionHelper().prepareInstructionText(activity, route.getStepList(), new Waypoint(elevator));
        List<String> texts = new ArrayList<>();
        for (EssentialMapManager.RouteStep step : route.getStepList()) {
            texts.add(step.getShortInstructions());
            // Every step starts on B1-L0, so this route never changes floor.
            assertEquals("B1-L0", step.getPositionList().get(0).getFloorId());
        }
        // The third step is the arrival at the waypoint.
        assertEquals(ManeuverTypeEnum.WAYPOINT, route.getStepList().get(2).getManeuverType());
        assertEquals("[Start, Go straight, You have arrived at Elevator 1, Go straight, You have arrived at your destination]", texts.toString());
        assertEquals(2, route.getPreviewSegmentList().size());
        assertFalse(route.getPreviewSegmentList().get(0).isFloorChange());

        // Going up a floor ends the first preview segment as a floor change.
        RouteListener upstairs = new RouteListener();
        Place restroom = mapDao.getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-REST-1");
        // The restroom is on another floor, so the first preview segment ends with a floor change.
        fragment.getMapManager().routeCalculate(entrance, restroom, null, false, false, upstairs);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(upstairs.result.getPreviewSegmentList().get(0).isFloorChange());
        assertFalse(upstairs.result.getPreviewSegmentList().get(1).isFloorChange());
    }

    @Test
    public void routeToAPlaceTheMapDoesNotKnowFails() {
        MapDao mapDao = new MapDao();
        // A place with no map id goes by its location; a place missing from the map bundle fails
        Place spot = new Place();
        spot.setGeoLocation(new LocationCoordinate(40.0001, -75.0001, 0));
        spot.getGeoLocation().setBearing(0);
        Place unknown = mapDao.getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-ENT-1");
        // Changing the map id to one the bundle lacks makes the calculation fail.
        unknown.setMapID("P-NEW-1");

        RouteListener listener = new RouteListener();
        fragment.getMapManager().routeCalculate(spot, unknown, null, false, true, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(listener.result);
        // The failure arrives through onRouteNotCalculated with the unknown id in its message.
        assertEquals("Unknown place id: P-NEW-1", listener.error);
    }

    private static double distance(Place a, Place b) {
        return com.evmetia.sdk.core.utils.GeoHelper.calcDistance(a.getGeoLocation(), b.getGeoLocation());
    }

    /**
     * Sends a down event and, 50 ms later, an up event at the same point, then idles so the touch
     * listeners run.
     */
    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        fragment.getMapView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        fragment.getMapView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records either the route result or the error text; an invalid route is recorded as
     * "invalid".
     */
    private static class RouteListener implements EssentialMapManager.OnRouteEventListener {
        EssentialMapManager.RouteResult result;
        String error;

        @Override
        public void onRouteCalculated(EssentialMapManager.RouteResult routeResult) {
            result = routeResult;
        }

        @Override
        public void onRouteNotCalculated(String errorMessage) {
            error = errorMessage;
        }

        @Override
        public void onInvalidRoute(EssentialMapManager.RouteResult routeResult) {
            error = "invalid";
        }
    }
}
