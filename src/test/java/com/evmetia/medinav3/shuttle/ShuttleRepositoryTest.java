package com.evmetia.medinav3.shuttle;

import static org.junit.Assert.assertTrue;

import com.evmetia.medinav3.App;
import com.evmetia.sdk.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shuttle repository reads the feed only from the venue config key "shuttle_feed_url" (the
 * sample venue has none): nothing is read and the lists are empty, not null, so the screens show
 * no lines instead of failing.
 */
@RunWith(RobolectricTestRunner.class)
public class ShuttleRepositoryTest {

    @Test
    public void withoutTheFeedKeyInTheVenueConfigNoLineIsRead() throws Exception {
        TestSdk.start(RuntimeEnvironment.getApplication());
        App.helper().setSelectedMapId(TestSdk.MAP_ID);

        assertTrue(new ShuttleRepository().getAllShuttleLines().isEmpty());
        assertTrue(new ShuttleRepository().getShuttleStopArrivalsList("main-entrance").isEmpty());
    }
}
