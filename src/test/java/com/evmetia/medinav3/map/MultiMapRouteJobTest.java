/*
 * Exercises the edit-route round trip on the route screen. A compacted route from entrance to
 * cafeteria opens MultiMapRouteActivity in inside mode, and the edit option starts
 * EditRouteActivity for a result. A different route returned as that result is then shown and
 * routed again. The main looper is idled for two seconds after the launch and after the result, so
 * timed route work has run before the checks.
 */
package com.evmetia.medinav3.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.favorites.ContainerActivity;
import com.evmetia.medinav3.routebuilder.RouteBuilder;
import com.evmetia.medinav3.routebuilder.RouteEx;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MultiMapRouteJobTest {
    @After
    public void tearDown() {
        EssentialMapManager.mapUnload();
    }


    /**
     * Builds a one-leg route between two venue places given by map id and compacts it before it is
     * put in an intent.
     */
    private static RouteEx route(MapDao dao, String from, String to) {
        RouteBuilder builder = new RouteBuilder();
        builder.addStart(dao.getPlaceInVenueByMapId(TestSdk.VENUE_ID, from));
        builder.addDestination(dao.getPlaceInVenueByMapId(TestSdk.VENUE_ID, to));
        RouteEx route = builder.build();
        route.compact();
        return route;
    }

    /** The route option "edit route" opens the editor; the edited route comes back and is routed again. */
    @Test
    public void anEditedRouteIsShownAndRoutedAgain() throws Exception {
        TestSdk.start(RuntimeEnvironment.getApplication());
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
        MapDao dao = new MapDao(TestSdk.MAP_ID);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiMapRouteActivity.class)
                .putExtra("route", route(dao, "P-ENT-1", "P-CAF-1"))
                .putExtra("routeLegIndex", 0)
                .putExtra("mapMode", "inside")
                .putExtra("map_id", TestSdk.MAP_ID);
        MultiMapRouteActivity activity = Robolectric.buildActivity(MultiMapRouteActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView info = activity.findViewById(R.id.txtMapRouteInfo);
        assertTrue(info.getText().toString().contains("Cafeteria"));

        RecyclerView options = activity.findViewById(R.id.recyclerOptionList);
        // Seven options are listed. The edit tile's holder is created and bound by hand at
        // position 1 rather than found in the list, so the click does not depend on which rows the
        // RecyclerView has laid out.
        assertEquals(7, options.getAdapter().getItemCount());
        RecyclerView.ViewHolder editTile = options.getAdapter().onCreateViewHolder(options, 0);
        options.getAdapter().onBindViewHolder(editTile, 1);
        editTile.itemView.performClick();
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditRouteActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the route inside the container bundle, the same way EditRouteJobTest
        // sends it.
        assertTrue(edit.getBundleExtra(ContainerActivity.getBundleTag()).getSerializable("route") instanceof RouteEx);

        Intent edited = new Intent()
                .putExtra("route", route(dao, "P-CAF-1", "P-ELEV-1"))
                .putExtra("mapMode", "inside")
                .putExtra("map_id", TestSdk.MAP_ID);
        // The answer mirrors what the editor returns: a new cafeteria-to-elevator route plus map
        // mode and map id.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, edited);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(info.getText().toString().contains("Elevator 1"));
        // The new route is computed and starts (end-route button)
        assertEquals(activity.getString(R.string.end_route).toUpperCase(),
                ((Button) activity.findViewById(R.id.btnMapRouteStartOrEndRoute)).getText().toString());
    }
}
