/*
 * Saves a car location and a photo path, then checks that removeSavedCarLocation clears both the
 * location and the photo entry in shared preferences.
 */
package com.evmetia.medinav3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.model.LocationCoordinate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Removing the saved car removes its photo too: both live under the keys SaveMyCarFragment uses.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingUtilsJobTest {

    @Test
    public void removingTheSavedCarForgetsItsPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSdk.start(app);
        ParkingUtils.saveCarLocation(new LocationCoordinate(40.0045, -75.004, 12.0));
        // Written directly under the preference key that getSavedCarPicturePath reads, as the
        // assert below confirms.
        SharedPreferencesUtils.saveToPreferences(app, "saved_car_photo_path", "/photos/car.jpg");
        assertEquals("/photos/car.jpg", ParkingUtils.getSavedCarPicturePath(app));

        ParkingUtils.removeSavedCarLocation();

        assertNull(ParkingUtils.getSavedCarLocation(app));
        // Reading the raw key shows the entry itself is gone, not just hidden by ParkingUtils.
        assertNull(SharedPreferencesUtils.getFromPreferences(app, "saved_car_photo_path", String.class));
    }
}
