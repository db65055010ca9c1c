/*
 * Drives the location provider's test mode. It plays a fixed list of coordinates on the main
 * looper, after a start delay and at a fixed interval, and raises region alerts as the played
 * points cross the given geofences. Robolectric's looper clock is advanced by hand, so each
 * position arrives at an exact moment. The list repeats until the test stops it.
 */
package com.evmetia.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.location.manager.LocationService;
import com.evmetia.sdk.location.manager.PositionListener;
import com.evmetia.sdk.location.model.RegionAlert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TestPositionProviderTest {

    @Test
    public void playsPositionsAndRaisesZoneAlertsOnTheVenueGeofence() throws Exception {
        TestSdk.start(RuntimeEnvironment.getApplication());
        LocationService provider = LocationKit.getLocationProvider();
        final List<LocationCoordinate> positions = new ArrayList<>();
        final List<RegionAlert> alerts = new ArrayList<>();
        // The listener is set before playback starts, so it records every position and alert.
        provider.setPositionListener(new PositionListener() {
            @Override
            public void onUpdateLocation(LocationCoordinate location) {
                positions.add(location);
            }

            @Override
            public void onRegionAlert(RegionAlert regionAlert) {
                alerts.add(regionAlert);
            }

            @Override
            public void onLocationTypeChange(boolean isAtHome) {
            }
        });

        List<LocationCoordinate> venueGeofence = new MapDao().getVenueByMapId(TestSdk.MAP_ID).getGeofence();
        LocationCoordinate away = new LocationCoordinate(40.01, -75.0, 0);
        LocationCoordinate inside = new LocationCoordinate(40.0, -75.0, 0);
        // From the timing checks below: the first position comes after 2000 ms, the next ones
        // every 1000 ms, and with the last argument true the list loops. The null geofence is
        // passed to show it is skipped.
        provider.startTestProvider(2000, 1000, Arrays.asList(away, inside, away),
                Arrays.asList(null, venueGeofence), true);

        // One millisecond short of the 2000 ms start delay, so nothing has played yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertTrue(positions.isEmpty());
        // 4000 ms in total: the positions play at 2000, 3000 and 4000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        assertEquals(Arrays.asList(away, inside, away), positions);
        // The provider marks the very objects it plays as test-provider positions.
        assertTrue(inside.isTestProvider());

        // Entering, then leaving, geofence 1; the null one is skipped
        assertEquals(2, alerts.size());
        // Going from away to inside enters the venue geofence; going back out raises the exit.
        assertTrue(alerts.get(0).isEnter());
        assertFalse(alerts.get(0).isExit());
        assertTrue(alerts.get(1).isExit());

        // Repeats from the start until stopped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // At 5000 ms the list has restarted with its first point.
        assertEquals(4, positions.size());
        provider.stopTestProvider();
        // After the stop, 5 s more adds no positions and no alerts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(4, positions.size());
        assertEquals(2, alerts.size());
    }
}
