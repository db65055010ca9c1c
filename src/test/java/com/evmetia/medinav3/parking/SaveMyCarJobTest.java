/*
 * Drives the save-my-car screen under Robolectric through several jobs: waiting for a fix,
 * confirming the suggested parking, picking a level by hand, adding a photo, routing to a saved
 * car and removing it. start() boots the SDK, selects the map and stores the given saved car (null
 * for none) before building the activity in inside map mode. Each of those tests therefore begins
 * from a known saved-car state. Fixes reach the screen either through the app's test location
 * provider or directly through onUpdateLocation. fix() and clickRow() are shared with the meet-me
 * and parking planner tests.
 */
package com.evmetia.medinav3.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.map.MultiMapRouteActivity;
import com.evmetia.medinav3.utils.ParkingUtils;
import com.evmetia.medinav3.utils.SharedPreferencesUtils;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.model.LocationCoordinate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Save my car: on arrival (SaveMyCarActivity, mapMode "inside", as the route screen starts it) and
 * from the parking planner (fromDirectory). Fixes come as the test provider gives them, in the
 * Main Building; the sample's nearest parking is Visitor Parking A (outside, altitude 0).
 */
@RunWith(RobolectricTestRunner.class)
public class SaveMyCarJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The saved car is written before the activity exists, so the screen finds it when it starts.
     * Passing true for fromDirectory opens the screen over an already saved car.
     */
    private SaveMyCarActivity start(boolean fromDirectory, LocationCoordinate savedCar) throws Exception {
        TestSdk.start(app);
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
        ParkingUtils.saveCarLocation(savedCar);
        Intent intent = new Intent(app, SaveMyCarActivity.class).putExtra("mapMode", "inside");
        if (fromDirectory) intent.putExtra("fromDirectory", true);
        SaveMyCarActivity activity = Robolectric.buildActivity(SaveMyCarActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * A fix at the point these tests treat as the current location, 40.0003, -75.0002.
     */
    public static LocationCoordinate fix(String floorId, double altitude) {
        return fix(40.0003, -75.0002, floorId, altitude);
    }

    /**
     * Built the way the test provider builds its fixes: named TEST, flagged as a test fix, marked
     * inside building B1 on the given floor, and stamped with the current time.
     */
    static LocationCoordinate fix(double latitude, double longitude, String floorId, double altitude) {
        LocationCoordinate fix = new LocationCoordinate(latitude, longitude, altitude);
        fix.setProviderName("TEST");
        fix.setTestProvider(true);
        fix.setInside(true);
        fix.setBuildingId("B1");
        fix.setFloorId(floorId);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /**
     * Measures and lays the list out at 480 x 1600 so its view holders exist, then taps the row at
     * the given position. A row outside that area has no holder, and the call throws.
     */
    static void clickRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theCarIsSavedAtTheCurrentLocationOnceTheSuggestedParkingIsConfirmed() throws Exception {
        // With no saved car, the screen waits for a fix before suggesting a parking.
        SaveMyCarActivity activity = start(false, null);
        // Played by the test provider, as the debug dialog's "Simulate coordinates" plays a fix.
        LocationCoordinate here = new LocationCoordinate(40.0003, -75.0002, 0);
        here.setInside(true);
        here.setBuildingId("B1");
        here.setFloorId("B1-L0");
        // The fix goes through the app's test location provider. Three seconds of idle let it be
        // delivered and handled, and the provider is stopped before the screen is checked.
        App.helper().testLocationSingle(here, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        App.helper().testLocationStop();
        assertEquals("You have arrived at Visitor Parking A", text(activity, R.id.txtSaveMyCarYouHaveArrived));

        activity.findViewById(R.id.btnSaveMyCarSaveLocation).performClick();
        // Saving first asks for confirmation; the dialog's positive button stores the car.
        Dialog confirmation = ShadowDialog.getLatestDialog();
        confirmation.findViewById(R.id.btnDialogPositive).performClick();

        LocationCoordinate saved = ParkingUtils.getSavedCarLocation(app);
        // The stored location is the fix's own coordinates, exact to 1e-9.
        assertEquals(here.getLatitude(), saved.getLatitude(), 1e-9);
        assertEquals(here.getLongitude(), saved.getLongitude(), 1e-9);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheScreenWhileItWaitsForAFixEndsTheWait() throws Exception {
        // Built with no saved car and no fix, so within a second the screen is showing its waiting
        // dialog.
        TestSdk.start(app);
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
        ActivityController<SaveMyCarActivity> screen = Robolectric.buildActivity(SaveMyCarActivity.class,
                new Intent(app, SaveMyCarActivity.class).putExtra("mapMode", "inside")).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The screen is destroyed while the dialog is still waiting. The 31 s idle then runs
        // anything left pending for the timeout, and the test passes only if none of it throws on
        // the destroyed screen.
        screen.pause().stop().destroy();
        // Past the 30 s after which the wait turns to picking the level by hand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(screen.get().isDestroyed());
    }

    @Test
    public void aGarageLevelChosenByHandIsTheOneSaved() throws Exception {
        SaveMyCarActivity activity = start(false, null);
        // A ground-floor fix at altitude 0 gives the screen its level before the level is changed
        // by hand.
        activity.onUpdateLocation(fix("B1-L0", 0));
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.btnSaveMyCarEditLevel).performClick();
        // The second row of the level list is the First Floor.
        clickRow((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerParkingSelectionList), 1);
        assertEquals("Level: First Floor", text(activity, R.id.btnSaveMyCarEditLevel));
        activity.findViewById(R.id.btnSaveMyCarSaveLocation).performClick();

        // Visitor Parking A moved to the chosen First Floor (altitude 4).
        LocationCoordinate saved = ParkingUtils.getSavedCarLocation(app);
        // With a level picked by hand, the car is saved at that level's point (latitude 40.0010,
        // altitude 4) rather than at the fix (40.0003, altitude 0).
        assertEquals(40.0010, saved.getLatitude(), 1e-9);
        assertEquals(4.0, saved.getAltitude(), 1e-9);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPhotoTakenOfTheCarIsKeptAndShown() throws Exception {
        SaveMyCarActivity activity = start(false, null);
        activity.onUpdateLocation(fix("B1-L0", 0));
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.btnSaveMyCarAddPhoto).performClick();
        // The photo button offers a list, and its first item starts the camera for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test writes a 12 x 8 PNG to the path the app reads the photo from, then answers
        // RESULT_OK with no data.
        String path = ParkingUtils.getSavedCarPicturePath(app);
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        // Pressing the photo button again offers options. The first shows the stored photo, and
        // its 12-pixel width shows it is the file written above.
        activity.findViewById(R.id.btnSaveMyCarAddPhoto).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOption1).performClick();
        ImageView photo = ShadowDialog.getLatestDialog().findViewById(R.id.img_saved_car);
        assertEquals(12, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void theSavedCarIsShownWithDirectionsToIt() throws Exception {
        // The saved car lies outside at 40.0010, -75.0012, so the screen opens showing it under
        // Visitor Parking A.
        SaveMyCarActivity activity = start(true, fix(40.0010, -75.0012, "outside", 0));
        assertEquals("My saved car location", text(activity, R.id.txtSaveMyCarWelcomeToCampus));
        assertEquals("Visitor Parking A", text(activity, R.id.txtSaveMyCarYouHaveArrived));
        // The user is then on B1's first floor at altitude 4, which becomes the start of the
        // route.
        activity.onUpdateLocation(fix("B1-L1", 4));

        // With a saved car, the same button gives directions to it instead of saving.
        activity.findViewById(R.id.btnSaveMyCarSaveLocation).performClick();

        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(MultiMapRouteActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("inside", route.getStringExtra("mapMode"));
        // The route screen receives inside map mode, the selected map's id and a route extra.
        assertEquals(TestSdk.MAP_ID, route.getIntExtra("map_id", 0));
        assertTrue(route.hasExtra("route"));
    }

    @Test
    public void removingTheSavedCarForgetsItAndItsPhoto() throws Exception {
        SaveMyCarActivity activity = start(true, fix("outside", 0));
        // A photo path is stored under "saved_car_photo_path" so that its removal can be seen; the
        // file itself is never created.
        SharedPreferencesUtils.saveToPreferences(app, "saved_car_photo_path", app.getFilesDir() + "/car.jpg");

        activity.findViewById(R.id.btnSaveMyCarEditLevel).performClick();
        // The third option of the level button's dialog removes the saved car.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOption3).performClick();

        // Both the location and the photo path then read back as null, and the screen closes.
        assertNull(ParkingUtils.getSavedCarLocation(app));
        assertNull(ParkingUtils.getSavedCarPicturePath(app));
        assertTrue(activity.isFinishing());
    }
}
