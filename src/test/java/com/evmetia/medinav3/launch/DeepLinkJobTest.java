/*
 * Drives the deep link handler from a URI to the screen it starts. parseUri turns a link into a
 * DeepLinkRequest, handleDeepLink acts on it from a plain Activity, and the Intent that
 * Robolectric recorded is read back. Map, meetme, route, home and goto links are covered. goto
 * needs fine location permission and a last known GPS fix. Broken links fall back to the HOME or
 * CAMPUS type, an unknown venue opens campus selection, and goto without a location starts nothing
 * and shows a toast.
 */
package com.evmetia.medinav3.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.main.MainDrawerActivity;
import com.evmetia.medinav3.map.MultiMapRouteActivity;
import com.evmetia.medinav3.profile.MeetMeProfileActivity;
import com.evmetia.medinav3.profile.PlaceProfileActivity2;
import com.evmetia.medinav3.routebuilder.RouteEx;
import com.evmetia.medinav3.routebuilder.RouteLeg;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.model.Place;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobTest {

    private DeepLinkHandler handler;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSdk.start(RuntimeEnvironment.getApplication());
        // The handler comes from App.helper(), so it can only be fetched after TestSdk.start.
        handler = App.helper().getDeepLinkHandler();
        // A plain Activity is the context the handler starts screens from, and its shadow records
        // those starts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Parses the link, handles it with the third argument false, and takes the next recorded
     * Intent. getNextStartedActivity consumes that Intent and returns null when nothing was
     * started.
     */
    private Intent open(String link) {
        DeepLinkRequest request = handler.parseUri(Uri.parse(link));
        handler.handleDeepLink(activity, request, false);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksAreParsedByActionAndSentToTheirScreens() {
        // map_id resolves to a Place, which is passed whole in the "place" extra.
        Intent map = open("https://deeplinks.vendor.example/map?venue_map_id=1&map_id=P-ENT-1");
        assertEquals(PlaceProfileActivity2.class.getName(), map.getComponent().getClassName());
        assertEquals("Main Entrance", ((Place) map.getExtras().get("place")).getName());

        Intent meetMe = open("medinav://meetme?venue_map_id=1&profile_name=Ann&dest_map_id=P-ENT-1");
        assertEquals(MeetMeProfileActivity.class.getName(), meetMe.getComponent().getClassName());
        assertEquals("Ann", meetMe.getStringExtra("profileName"));
        assertEquals("P-ENT-1", meetMe.getStringExtra("mapId"));

        Intent route = open("medinav://route?venue_map_id=1&src_map_id=P-ENT-1&dest_map_id=P-CAF-1");
        assertEquals(MultiMapRouteActivity.class.getName(), route.getComponent().getClassName());
        // The route travels as a Serializable RouteEx. Its first leg starts at the src map id and
        // its last leg ends at the dest map id, with any legs between left unchecked.
        List<RouteLeg> legs = ((RouteEx) route.getSerializableExtra("route")).getLegList();
        assertEquals("P-ENT-1", legs.get(0).getStartMapId());
        assertEquals("P-CAF-1", legs.get(legs.size() - 1).getDestinationMapId());

        Intent home = open("medinav://home?venue_map_id=1");
        assertEquals(MainDrawerActivity.class.getName(), home.getComponent().getClassName());
        // A home link carries the configured initial target as its extra.
        assertEquals(App.ui().getGeneral().getInitialTarget(), home.getStringExtra("initialTarget"));
    }

    @Test
    public void goToLeadsFromWhereTheDeviceIsToThePlace() {
        // Grants the permission, then installs a current-time GPS fix on the shadow
        // LocationManager as the last known location; goto uses it as the route's start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9990);
        here.setLongitude(-75.0010);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Intent route = open("medinav://goto?venue_map_id=1&dest_map_id=P-CAF-1");

        assertEquals(MultiMapRouteActivity.class.getName(), route.getComponent().getClassName());
        List<RouteLeg> legs = ((RouteEx) route.getSerializableExtra("route")).getLegList();
        // The first leg starts at the installed fix, compared within 1e-9 degrees.
        assertEquals(39.9990, legs.get(0).getStart().getLatitude(), 1e-9);
        assertEquals("P-CAF-1", legs.get(legs.size() - 1).getDestinationMapId());
    }

    @Test
    public void unusableLinksEndInCampusSelection() {
        // A route link with a source but no destination falls back to HOME, not CAMPUS.
        DeepLinkRequest route = handler.parseUri(Uri.parse("medinav://route?venue_map_id=1&src_map_id=P-ENT-1"));
        assertEquals(DeepLinkHandler.RequestType.HOME, route.getType());
        // Another scheme, or a goto with no parameters at all, gives CAMPUS.
        assertEquals(DeepLinkHandler.RequestType.CAMPUS, handler.parseUri(Uri.parse("other://map?map_id=1")).getType());
        assertEquals(DeepLinkHandler.RequestType.CAMPUS, handler.parseUri(Uri.parse("medinav://goto")).getType());

        // Venue 99 is not in the sample, so handling opens campus selection.
        Intent unknownVenue = open("medinav://goto?venue_map_id=99&dest_map_id=P-ENT-1");
        assertEquals(CampusSelectionActivity.class.getName(), unknownVenue.getComponent().getClassName());

        // Going to a place while the device knows no location opens nothing and says so.
        assertNull(open("medinav://goto?venue_map_id=1&dest_map_id=P-CAF-1"));
        assertEquals(activity.getString(R.string.unable_to_detect_current_location), ShadowToast.getTextOfLatestToast());
    }
}
