/*
 * Runs the parking planner under Robolectric in three ways: from the directory, for a destination
 * whose chosen parking is passed back, and with the outside map in place of the inside one. setUp
 * starts the SDK and selects the sample map for each test, and start() builds the activity and
 * idles 600 ms. row() lays the parking list out so its view holders exist before rows are read or
 * tapped. Choices made in dialogs or profiles are played back with receiveResult. tearDown turns
 * the inside-map planner back on after the test that turns it off.
 */
package com.evmetia.medinav3.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.map.OutsideRouteJobTest;
import com.evmetia.medinav3.profile.ParkingPlaceProfileActivity2;
import com.evmetia.medinav3.profile.PlaceProfileActivity2;
import com.evmetia.medinav3.utils.ParkingUtils;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.data.dao.MapDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The parking planner as the directory tile (fromDirectory) and a place profile (selectedPlace,
 * passBack) start it. The sample venue has Visitor Parking A and B.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingPlannerJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so the planner finds a started SDK and a selected map when it is
     * built.
     */
    @Before
    public void setUp() throws Exception {
        TestSdk.start(app);
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
    }

    @After
    public void tearDown() {
        // The outside-map test sets this flag to false in the shared app config. Restoring it here
        // keeps later tests on the inside map, even when that test fails.
        App.config().put("CONFIG_ENABLE_INSIDE_MAP_PARKING_PLANNER", true);
    }

    /**
     * setClass fills in the component on whatever extras the caller set. The 600 ms idle lets work
     * the planner posts with a delay run before the test reads the screen.
     */
    private ParkingPlannerActivity start(Intent intent) {
        ParkingPlannerActivity activity = Robolectric.buildActivity(ParkingPlannerActivity.class,
                intent.setClass(app, ParkingPlannerActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return activity;
    }

    /**
     * A RecyclerView binds no rows until it is measured and laid out, so the list is first given a
     * fixed 480 x 1600 size. findViewHolderForAdapterPosition returns null for a row outside that
     * area, and the itemView call then throws.
     */
    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerParkingList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.txtParkingName)).getText().toString();
    }

    @Test
    public void theVenuesParkingsAreListedAndALevelIsChosenForOneOrForTheSavedCar() throws Exception {
        ParkingPlannerActivity activity = start(new Intent().putExtra("fromDirectory", true));

        RecyclerView list = activity.findViewById(R.id.recyclerParkingList);
        // Both of the sample venue's parkings, in this order when the planner is opened from the
        // directory.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Visitor Parking A", name(row(activity, 0)));
        assertEquals("Visitor Parking B", name(row(activity, 1)));

        // A parking tapped offers its levels; the level chosen opens the parking's profile.
        row(activity, 0).performClick();
        // The level dialog is the latest one shown; tapping its first row chooses that level.
        SaveMyCarJobTest.clickRow((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerParkingSelectionList), 0);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceProfileActivity2.class.getName(), profile.getComponent().getClassName());
        assertEquals("Visitor Parking A", ((Place) profile.getSerializableExtra("place")).getName());

        // Saving the car by hand offers the levels of every parking.
        activity.findViewById(R.id.btnEditSavedCarLocation).performClick();
        // The edit button first shows a dialog, whose negative button leads to picking a level by
        // hand. The idles let each dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogNegative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView levels = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerParkingSelectionList);
        // Two rows in all, across both parkings.
        assertEquals(2, levels.getAdapter().getItemCount());
        SaveMyCarJobTest.clickRow(levels, 1);
        // The second row saves the car there; the sample's parkings lie near latitude 40, hence
        // the 0.01 tolerance.
        assertEquals(40.0, ParkingUtils.getSavedCarLocation(app).getLatitude(), 0.01);
    }

    @Test
    public void theParkingsNearestADestinationComeFirstAndTheChosenOneIsPassedBackForTheRoute() throws Exception {
        // P-PARK-2 is Visitor Parking B itself, so as the destination it sorts first and A comes
        // second.
        Place destination = new MapDao(TestSdk.MAP_ID).getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-PARK-2");
        ParkingPlannerActivity activity = start(new Intent().putExtra("selectedPlace", destination).putExtra("passBack", true));
        assertEquals("Visitor Parking B", name(row(activity, 0)));
        assertEquals("Visitor Parking A", name(row(activity, 1)));

        // With a destination and passBack, tapping a row opens the parking profile for a result,
        // rather than the place profile the directory opens.
        row(activity, 1).performClick();
        ShadowActivity.IntentForResult profile = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ParkingPlaceProfileActivity2.class.getName(), profile.intent.getComponent().getClassName());
        Place chosen = (Place) profile.intent.getSerializableExtra("place");
        assertEquals("Visitor Parking A", chosen.getName());
        // Plays the profile answering with the parking it showed.
        shadowOf(activity).receiveResult(profile.intent, Activity.RESULT_OK, new Intent().putExtra("selectedPlace", chosen));

        // The planner then finishes, passing the same place on under "selectedPlace" to whatever
        // started it.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Visitor Parking A", ((Place) shadowOf(activity).getResultIntent().getSerializableExtra("selectedPlace")).getName());
    }

    /**
     * Play Services is reported as installed through OutsideRouteJobTest's shadow, for the outside
     * map this test taps.
     */
    @Test
    @Config(shadows = OutsideRouteJobTest.PlayServicesInstalled.class)
    public void aParkingPickedOnTheOutsideMapBecomesTheDefault() throws Exception {
        // Turning the inside-map planner off makes the planner use the outside map; tearDown turns
        // it back on.
        App.config().put("CONFIG_ENABLE_INSIDE_MAP_PARKING_PLANNER", false);
        Place focus = new MapDao(TestSdk.MAP_ID).getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-PARK-2");
        ParkingPlannerActivity activity = start(new Intent().putExtra("selectedPlace", focus));
        // The fragment is found by its class's simple name, the tag the test expects it to be
        // added under.
        ParkingPlannerFragment planner = (ParkingPlannerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ParkingPlannerFragment.class.getSimpleName());
        // The outside map is requested 500 ms after the view exists, its markers 500 ms after it is ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // The focused parking's marker shows its info window; tapping it opens the parking's profile.
        planner.getMapFragment().getOutsideMapFragment().getView().performClick();
        // The info window opens the parking profile for a result, and the test answers with that
        // same parking.
        ShadowActivity.IntentForResult profile = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ParkingPlaceProfileActivity2.class.getName(), profile.intent.getComponent().getClassName());
        Place picked = (Place) profile.intent.getSerializableExtra("place");
        shadowOf(activity).receiveResult(profile.intent, Activity.RESULT_OK, new Intent().putExtra("selectedPlace", picked));

        // The picked parking becomes the app's default parking, and the saved-car label shows the
        // plain saved-car text.
        assertEquals("Visitor Parking B", App.helper().getDefaultParkingPlace().getName());
        assertEquals(activity.getString(R.string.my_saved_car_location),
                ((TextView) activity.findViewById(R.id.txtSavedCarLocationLabel)).getText().toString());
    }
}
