/*
 * Exercises the inside-map fragment of MainDrawerActivity, opened straight through the didPressMap
 * initial target. setUp starts the SDK, selects the test map and turns debug mode on. It then
 * builds the activity, idles the main looper and keeps the fragment found by its factory tag.
 * tearDown stops test location playback and clears debug mode. The tests walk the floor picker,
 * play one location fix into the debug panel and the alert banner, and run the disconnected-places
 * check from the debug options dialog while polling the logs.
 */
package com.evmetia.medinav3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.model.LocationCoordinate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InsideMapJobTest {

    private Fragment map;

    @Before
    public void setUp() throws Exception {
        TestSdk.start(RuntimeEnvironment.getApplication());
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
        // Debug mode is turned on before the activity is built, and the later tests use the debug
        // panel and debug options that the map shows in this mode.
        App.helper().setDebugMode(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainDrawerActivity.class)
                .putExtra("initialTarget", "didPressMap");
        MainDrawerActivity activity = Robolectric.buildActivity(MainDrawerActivity.class, intent).setup().get();
        // Lets pending fragment transactions run so the tag lookup finds the attached fragment.
        shadowOf(Looper.getMainLooper()).idle();
        map = activity.getSupportFragmentManager().findFragmentByTag(BaseClassFactory.CLASS_MAIN_INSIDE_MAP_FRAGMENT);
    }

    @After
    public void tearDown() {
        // Stops the played test locations and clears the debug flag held by the helper, so neither
        // carries into the next test.
        App.helper().testLocationStop();
        App.helper().setDebugMode(false);
    }

    @Test
    public void theMapScreenListsTheFloorsOfTheCampus() {
        assertTrue(map.isVisible());

        // The campus lists its buildings; a building then lists its floors and the way back.
        map.getView().findViewById(R.id.buttonMapSelectFloor).performClick();
        RecyclerView list = map.getView().findViewById(R.id.recyclerFloorList);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Tapping the building and reopening the picker lists that building's floors, with "Switch
        // back" as the last row.
        TextView building = row(list, 1);
        assertEquals("Main Building", building.getText().toString());
        building.performClick();
        map.getView().findViewById(R.id.buttonMapSelectFloor).performClick();
        assertEquals("Switch back", row(list, list.getAdapter().getItemCount() - 1).getText().toString());
    }

    /**
     * A RecyclerView creates view holders only when it lays out, so it is measured and laid out at
     * 480x1600 first. A position that does not fit gives a null holder and a NullPointerException.
     */
    private static TextView row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txtFloorName);
    }

    @Test
    public void inDebugModeThePanelShowsEachFixAndEnteringTheZoneShowsItsBanner() {
        Fragment panel = map.getChildFragmentManager().findFragmentByTag(BaseClassFactory.CLASS_DEBUG_PANEL_FRAGMENT);
        TextView info = panel.getView().findViewById(R.id.txtMapDebug);
        // The fix is marked inside building B1 on floor B1-L0; the panel shows the coordinates to
        // six decimals.
        LocationCoordinate fix = new LocationCoordinate(40.0003, -75.0002);
        fix.setInside(true);
        fix.setBuildingId("B1");
        fix.setFloorId("B1-L0");

        App.helper().testLocationSingle(fix, false);
        // Advances the main looper's clock by 3 s so delayed updates to the panel and the banner
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(View.VISIBLE, info.getVisibility());
        String shown = info.getText().toString();
        // The shown text is the assertion message, so a failure prints what the panel displayed.
        assertTrue(shown, shown.contains("LAT: 40.000300 LONG: -75.000200 (in)") && shown.contains("(B1-L0)"));
        // The played fix lies in the venue's geofence.
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.alert_banner_cardview).getVisibility());
        assertEquals("geofence 0", ((TextView) map.getView().findViewById(R.id.alert_banner_textview)).getText().toString());
    }

    @Test
    public void checkingForDisconnectedPlacesKeepsTheMapScreenAnswering() throws Exception {
        map.getView().findViewById(R.id.dragBtnMapDebugOptions).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 of the debug options list starts the disconnected-places check.
        menu.getListView().performItemClick(null, 2, 2);

        // The routes come back on the main thread, which stays free while the check waits.
        String summary = null;
        // Each pass idles the main looper so posted route results can run, then scans the
        // MapDebugDialog log for the summary line. Passes are 10 ms apart and stop after 10 s.
        for (long end = System.currentTimeMillis() + 10000; summary == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MapDebugDialog")) {
                if (item.msg.contains(" Disconnected ")) summary = item.msg;
            }
        }
        // Expects 0 disconnected places out of 8; String.valueOf gives "null" as the message when
        // no summary was logged.
        assertTrue(String.valueOf(summary), summary != null && summary.contains(" Disconnected 0 places of 8,"));
    }
}
