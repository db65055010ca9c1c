package com.evmetia.medinav3.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.routebuilder.RouteBuilder;
import com.evmetia.medinav3.routebuilder.RouteEx;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.CoreKit;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;
import com.evmetia.sdk.map.utils.GoogleDirectionHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;

import standin.directions.DirectionsServer;

/** The driving leg of a route from outside, computed by the Directions stand-in and shown on the outside map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OutsideRouteJobTest.PlayServicesInstalled.class)
public class OutsideRouteJobTest {
    /**
     * The phone's Play services (a system app Robolectric has no copy of) are installed: the only
     * way to let the outside map, which checks them first, be used under Robolectric.
     */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesInstalled {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private final DirectionsServer server = new DirectionsServer();

    @After
    public void tearDown() {
        server.stop();
        EssentialMapManager.mapUnload();
    }

    /** The route screen as a place profile opens it: from outside to the clinic through its parking. */
    static MultiMapRouteActivity openRouteFromOutsideToTheClinic() {
        RouteBuilder builder = new RouteBuilder();
        builder.addStart(new LocationCoordinate(39.9900, -75.0100, 0, true));
        builder.addDestination(new MapDao(TestSdk.MAP_ID).getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-CLIN-1"));
        builder.addParkingWaypoint();
        return openRoute(builder.build());
    }

    /** The route screen as a place profile opens it. */
    static MultiMapRouteActivity openRoute(RouteEx route) {
        route.compact();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiMapRouteActivity.class)
                .putExtra("route", route)
                .putExtra("routeLegIndex", 0)
                .putExtra("mapMode", route.getRequiredMapMode())
                .putExtra("map_id", TestSdk.MAP_ID);
        return Robolectric.buildActivity(MultiMapRouteActivity.class, intent).setup().get();
    }

    @Test
    public void theDrivingLegIsComputedAndShownWithItsDestination() throws Exception {
        TestSdk.start(RuntimeEnvironment.getApplication());
        server.start(0);
        CoreKit.config().put(GoogleDirectionHelper.CONFIG_DIRECTIONS_URL, server.baseUrl());
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
        MultiMapRouteActivity activity = openRouteFromOutsideToTheClinic();
        TextView instruction = activity.findViewById(R.id.txtMapRouteInstructionSegmentText);
        for (int i = 0; i < 50 && instruction.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(activity.getString(R.string.go_to) + ": Visitor Parking A", instruction.getText().toString());
    }
}
