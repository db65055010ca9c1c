/*
 * Drives the housekeeping report screen under Robolectric against the sample SDK data. setUp
 * starts the SDK, selects the sample map and registers the Picasso provider, then builds the
 * activity with its title extra, so each test gets a resumed screen. The first test picks a
 * location through the search screen's result, attaches pictures up to the cap of three and sends.
 * The second presses the current-location button three times: with no fix, with a simulated GPS
 * fix and with an injected indoor fix, checking the nearest-place toast each time.
 */
package com.evmetia.medinav3.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.favorites.ContainerActivity;
import com.evmetia.medinav3.search.SearchActivity3;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HousekeepingActivityTest {
    /**
     * Rebuilt in setUp for every test, so no attachment or location state carries from one test to
     * the next.
     */
    private HousekeepingActivity activity;

    @Before
    public void setUp() throws Exception {
        // The SDK starts and the map is selected before the activity is built, so the screen opens
        // on the sample map's data.
        TestSdk.start(RuntimeEnvironment.getApplication());
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
        Robolectric.setupContentProvider(PicassoProvider.class);
        // As the directory's housekeeping tile starts it: titled with the tile's label.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HousekeepingActivity.class)
                .putExtra(ContainerActivity.getToolbarTitleTag(), "Housekeeping");
        // setup() runs create, start and resume, so the views and the action bar title exist when
        // the test reads them.
        activity = Robolectric.buildActivity(HousekeepingActivity.class, intent).setup().get();
    }

    @Test
    public void aPlaceChosenInSearchWithPicturesIsSent() {
        assertEquals("Housekeeping", activity.getSupportActionBar().getTitle().toString());
        Button select = activity.findViewById(R.id.btnHousekeepingSelectLocation);
        select.performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The select button starts the search for a result; the shadow hands back that intent so
        // the test can answer it.
        Intent search = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SearchActivity3.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("passBack", false));
        Place place = new Place();
        place.setName("Cafeteria");
        // Answers as the search screen would, with a Place under selectedPlace; the button label
        // then shows the place name.
        shadow.receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("selectedPlace", place));
        assertEquals("Cafeteria", select.getText().toString());

        // Granted before the first add click, so the picture flow runs with storage read
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Presses i = 0, 1 and 2 each pick the dialog's item 1 and return a gallery URI. Press i =
        // 3 hits the cap of three and breaks before any dialog is expected, leaving only the toast
        // to check.
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.btnScreenshotListAddImage).performClick();
            if (i == 3) break;
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
            Intent gallery = shadow.getNextStartedActivityForResult().intent;
            // The test never writes this file; only its URI travels in the gallery result.
            Uri picture = Uri.fromFile(new File(activity.getCacheDir(), "spill" + i + ".jpg"));
            shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        }
        assertEquals(activity.getString(R.string.max_attachment_number), ShadowToast.getTextOfLatestToast());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.screenshotsRecyclerView)).getAdapter().getItemCount());

        activity.findViewById(R.id.btnHousekeepingSend).performClick();
        assertEquals("Sending report...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCurrentLocationNamesTheNearestPlaceOrSaysItCannotLocate() {
        // No location permission has been granted yet, and the press reports that it cannot locate
        // the user.
        activity.findViewById(R.id.btnHousekeepingCurrentLocation).performClick();
        assertEquals(activity.getString(R.string.unable_to_locate_you), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.00041);
        fix.setLongitude(-75.00039);
        // Stamped with the current time, then fed to the shadow manager as the GPS provider's fix.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        activity.findViewById(R.id.btnHousekeepingCurrentLocation).performClick();

        // Only the prefix is checked, because a distance follows in parentheses; the toast text
        // doubles as the failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Nearest place: Cafeteria ("));

        // An indoor fix, at the main entrance, comes first.
        LocationCoordinate indoor = new LocationCoordinate(40.0, -75.0);
        indoor.setInside(true);
        indoor.setBuildingId("B1");
        indoor.setFloorId("B1-L0");
        // Injected through the app helper, then the looper is idled three seconds so the fix is
        // delivered before injection stops. The simulated GPS fix is still in place, yet the
        // answer now follows the indoor point.
        App.helper().testLocationSingle(indoor, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        App.helper().testLocationStop();
        activity.findViewById(R.id.btnHousekeepingCurrentLocation).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Nearest place: Main Entrance ("));
    }
}
