/*
 * Drives the route editor under Robolectric. Each test builds a route with RouteBuilder from venue
 * places looked up by map id. It puts the route as a serialized "route" into a Bundle, stores that
 * Bundle under ContainerActivity's bundle tag, starts EditRouteActivity and idles the main looper
 * so posted UI work runs. Edits are made by clicking the editor's views, and search answers are
 * fed back through the shadow's receiveResult. Pressing Go is checked through the result code and
 * the route extra of the result intent. TestSdk must be started and a map selected before any
 * MapDao lookup or activity launch.
 */
package com.evmetia.medinav3.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.favorites.ContainerActivity;
import com.evmetia.medinav3.routebuilder.RouteBuilder;
import com.evmetia.medinav3.routebuilder.RouteEx;
import com.evmetia.medinav3.routebuilder.RouteLeg;
import com.evmetia.medinav3.search.SearchActivity3;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.data.dao.MapDao;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EditRouteJobTest {

    /**
     * Shared setup for a one-leg route from P-ENT-1 to P-CAF-1. The order matters: the DAO lookups
     * and the activity both read the SDK state and the selected map set by the first two lines.
     */
    private static EditRouteActivity openFromTheMainEntranceToTheCafeteria() throws Exception {
        TestSdk.start(RuntimeEnvironment.getApplication());
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
        MapDao dao = new MapDao(TestSdk.MAP_ID);
        RouteBuilder builder = new RouteBuilder();
        builder.addStart(dao.getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-ENT-1"));
        builder.addDestination(dao.getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-CAF-1"));
        Bundle bundle = new Bundle();
        // The route travels inside a nested Bundle placed under the container's bundle tag, not as
        // a top-level extra of the intent.
        bundle.putSerializable("route", builder.build());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditRouteActivity.class)
                .putExtra(ContainerActivity.getBundleTag(), bundle);
        EditRouteActivity activity = Robolectric.buildActivity(EditRouteActivity.class, intent).setup().get();
        // setup() takes the activity through create, start and resume. Idling the main looper then
        // runs anything it posted, so the views hold their startup text before the test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void reversingTheRouteAndPressingGoReturnsTheReversedRoute() throws Exception {
        EditRouteActivity activity = openFromTheMainEntranceToTheCafeteria();
        TextView start = activity.findViewById(R.id.txtEditRouteStart);
        assertEquals("Main Entrance", start.getText().toString());

        // Reversing swaps the two ends: the start field that read Main Entrance now reads
        // Cafeteria, and the returned first leg runs from P-CAF-1 to P-ENT-1.
        activity.findViewById(R.id.btnEditRouteReverse).performClick();
        assertEquals("Cafeteria", start.getText().toString());
        activity.findViewById(R.id.btnEditRouteGo).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        RouteEx route = (RouteEx) shadow.getResultIntent().getSerializableExtra("route");
        assertEquals("P-CAF-1", route.getLegList().get(0).getStartMapId());
        assertEquals("P-ENT-1", route.getLegList().get(0).getDestinationMapId());
        // The result also carries the map mode for the caller to open with; for this
        // venue-to-venue route it is "inside".
        assertEquals("inside", shadow.getResultIntent().getStringExtra("mapMode"));
    }

    @Test
    public void aDestinationChosenThroughSearchAndTheWalkingModeMakeTheNewRoute() throws Exception {
        // Here the start is a raw coordinate rather than a venue place, and a parking waypoint is
        // added. compact() is applied before the route is serialized into the bundle.
        TestSdk.start(RuntimeEnvironment.getApplication());
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
        MapDao dao = new MapDao(TestSdk.MAP_ID);
        RouteBuilder builder = new RouteBuilder();
        builder.addStart(new LocationCoordinate(39.9900, -75.0100, 0, true));
        builder.addDestination(dao.getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-CAF-1"));
        builder.addParkingWaypoint();
        RouteEx route = builder.build();
        route.compact();
        Bundle bundle = new Bundle();
        bundle.putSerializable("route", route);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditRouteActivity.class)
                .putExtra(ContainerActivity.getBundleTag(), bundle);
        EditRouteActivity activity = Robolectric.buildActivity(EditRouteActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Clicking the destination field starts the search screen for a result. The expected class
        // comes from the app factory's CLASS_SEARCH_ACTIVITY entry, so the test follows whichever
        // search activity is configured.
        activity.findViewById(R.id.txtEditRouteDestination).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent search = shadow.getNextStartedActivityForResult().intent;
        assertEquals(App.factory().get(BaseClassFactory.CLASS_SEARCH_ACTIVITY).getName(), search.getComponent().getClassName());
        // passBack must be set on the search intent. The test then plays the search screen's
        // answer by hand with a selectedPlace extra holding P-CLIN-1, whose name then shows in the
        // destination field.
        assertTrue(search.getBooleanExtra("passBack", false));
        shadow.receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra("selectedPlace", dao.getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-CLIN-1")));
        assertEquals("Cardiology Clinic", ((TextView) activity.findViewById(R.id.txtEditRouteDestination)).getText().toString());

        // Choosing walking before Go makes the first leg a walking leg with campus id -1. The last
        // leg ends at the newly chosen clinic.
        activity.findViewById(R.id.btnEditRouteModeWalk).performClick();
        activity.findViewById(R.id.btnEditRouteGo).performClick();
        RouteEx edited = (RouteEx) shadow.getResultIntent().getSerializableExtra("route");
        RouteLeg first = edited.getLegList().get(0);
        assertEquals(-1, first.getCampusId());
        assertEquals("walking", first.getModalityType());
        assertEquals("P-CLIN-1", edited.getLegList().get(edited.getLegList().size() - 1).getDestinationMapId());
    }

    @Test
    public void aStopFoundAmongTheVenuesPlacesIsAddedToTheRoute() throws Exception {
        // The platform creates the manifest's providers at start (Picasso takes its context there).
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The waypoint search runs through a real SearchActivity3 built from the intent the editor
        // started, instead of a hand-made answer as in the previous test.
        EditRouteActivity activity = openFromTheMainEntranceToTheCafeteria();

        activity.findViewById(R.id.txtEditRouteWayPoint).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent search = shadow.getNextStartedActivityForResult().intent;
        SearchActivity3 stops = Robolectric.buildActivity(SearchActivity3.class, search).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The results live in the fragment tagged searchFragment. Typing "clinic" and then idling
        // lets the search run and refill the expandable list.
        View list = stops.getSupportFragmentManager().findFragmentByTag("searchFragment").getView();
        ((EditText) list.findViewById(R.id.editSearchPlace)).setText("clinic");
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView places = list.findViewById(R.id.explistSearchItems);
        ExpandableListAdapter adapter = places.getExpandableListAdapter();
        // The clinic group is taken to be the last group and must hold exactly one child. Clicking
        // that child's layoutSearchListItem finishes the search screen with a result intent.
        int clinic = adapter.getGroupCount() - 1;
        assertEquals(1, adapter.getChildrenCount(clinic));
        adapter.getChildView(clinic, 0, true, null, places).findViewById(R.id.layoutSearchListItem).performClick();
        assertTrue(stops.isFinishing());

        // The search screen's own result intent is handed back to the editor as the answer to its
        // request. After Go, the first leg's first waypoint is the clinic.
        shadow.receiveResult(search, Activity.RESULT_OK, shadowOf(stops).getResultIntent());
        assertEquals("Cardiology Clinic", ((TextView) activity.findViewById(R.id.txtEditRouteWayPoint)).getText().toString());
        activity.findViewById(R.id.btnEditRouteGo).performClick();
        RouteEx edited = (RouteEx) shadow.getResultIntent().getSerializableExtra("route");
        assertEquals("P-CLIN-1", edited.getLegList().get(0).getWaypointList().get(0).getPlace().getMapID());
    }
}
