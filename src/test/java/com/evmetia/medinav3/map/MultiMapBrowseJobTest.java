/*
 * Opens the multi-map browse screen at a place's location and drives its floor picker. The
 * cafeteria's coordinate is passed as cameraInitialLocation. The screen hands it, with the
 * selected map id, to the inside-map fragment under the factory tag, and the test reads both back
 * from that fragment's arguments. Floors are then changed through the fragment's select button and
 * floor list, using the pick helper.
 */
package com.evmetia.medinav3.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiMapBrowseJobTest {
    @After
    public void tearDown() {
        EssentialMapManager.mapUnload();
    }


    @Test
    public void browsingOpensTheMapScreenAtTheGivenLocationAndChangesFloor() throws Exception {
        TestSdk.start(RuntimeEnvironment.getApplication());
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
        LocationCoordinate cafeteria = new MapDao(TestSdk.MAP_ID).getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-CAF-1").getGeoLocation();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiMapBrowseActivity.class)
                .putExtra("cameraInitialLocation", cafeteria);

        MultiMapBrowseActivity activity = Robolectric.buildActivity(MultiMapBrowseActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment map = activity.getSupportFragmentManager().findFragmentByTag(BaseClassFactory.CLASS_MAIN_INSIDE_MAP_FRAGMENT);
        LocationCoordinate camera = (LocationCoordinate) map.getArguments().getSerializable("cameraInitialLocation");
        // 40.0004 is the latitude of the cafeteria coordinate passed in, compared to within 1e-9.
        assertEquals(40.0004, camera.getLatitude(), 1e-9);
        assertEquals(TestSdk.MAP_ID, map.getArguments().getInt("map_id"));

        // Change floor: pick the building, then its first floor
        Button select = map.getView().findViewById(R.id.buttonMapSelectFloor);
        RecyclerView list = map.getView().findViewById(R.id.recyclerFloorList);
        // The first click lists buildings, and picking one fills the list with that building's
        // floors. Picking floor "1" hides the list and puts the floor name on the button.
        select.performClick();
        pick(list, "Main Building");
        select.performClick();
        pick(list, "1");
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("1", select.getText().toString());
    }

    /**
     * Finds the row whose txtFloorName equals name and clicks it. Idling before the scan lets the
     * list lay out its rows, since findViewHolderForAdapterPosition only finds laid-out rows;
     * idling after lets the click take effect. A name not found fails the test with an
     * AssertionError.
     */
    private static void pick(RecyclerView list, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView item = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtFloorName);
            if (item.getText().toString().equals(name)) {
                item.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
