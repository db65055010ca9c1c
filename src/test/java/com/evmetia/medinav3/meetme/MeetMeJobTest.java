/*
 * Drives the meet-me screen under Robolectric through its two ways of picking a meeting point, and
 * checks the text it hands to the share sheet. Each test builds the activity with start(), which
 * boots the test SDK and selects its map before the activity is created. The test then plays back
 * the result of each screen the activity launched, using receiveResult. Finally it reads the
 * shared text through shared(), which expects a chooser wrapping an ACTION_SEND intent.
 */
package com.evmetia.medinav3.meetme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.favorites.ContainerActivity;
import com.evmetia.medinav3.parking.SaveMyCarJobTest;
import com.evmetia.medinav3.search.SearchActivity3;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.data.dao.MapDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Meet-me as the directory tile starts it: the current location or a chosen place is shared as a
 * link through the share sheet (the app's deep link handler; the link stand-in gives the long link).
 */
@RunWith(RobolectricTestRunner.class)
public class MeetMeJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The SDK must be started and the map selected before the activity is built, because setup()
     * runs create, start and resume in one go. The title is passed under ContainerActivity's
     * toolbar title key.
     */
    private MeetMeMainActivity start() throws Exception {
        TestSdk.start(app);
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
        Intent intent = new Intent(app, MeetMeMainActivity.class).putExtra(ContainerActivity.getToolbarTitleTag(), "Meet me");
        return Robolectric.buildActivity(MeetMeMainActivity.class, intent).setup().get();
    }

    /** The text put in the share sheet. */
    private static String shared(Activity activity) {
        // Runs pending main-looper work first, so a share issued from posted work has been started
        // before the started intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity gives null when nothing was started, so a missing share fails as
        // a NullPointerException on the next line rather than as an assertion.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real send intent travels inside the chooser under EXTRA_INTENT, and its EXTRA_TEXT
        // is the message.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theCurrentLocationIsSharedUnderTheDefaultTextWhenNoNameIsGiven() throws Exception {
        MeetMeMainActivity activity = start();
        // Feeds a fix on floor B1-L0 at 40.0003, -75.0002, altitude 0 straight into the activity,
        // giving it a current location to share.
        activity.onUpdateLocation(SaveMyCarJobTest.fix("B1-L0", 0));

        // With no place chosen, Continue asks for a name first; the test answers with an empty
        // one, as if the user typed nothing.
        activity.findViewById(R.id.btnMeetMeContinue).performClick();
        ShadowActivity.IntentForResult name = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MeetMeUsernameActivity.class.getName(), name.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(name.intent, Activity.RESULT_OK, new Intent().putExtra("selectedUsername", ""));

        // An empty name gives the default heading and profile name. The fix appears in the
        // percent-encoded link with six decimals and altitude 0.0, and the profile name's spaces
        // are encoded twice (%2520).
        String text = shared(activity);
        assertTrue(text.startsWith("Meet me!\n\n"));
        assertTrue(text.contains("type%3Dmeetme"));
        assertTrue(text.contains("dest_lla%3D40.000300%2C-75.000200%2C0.0"));
        assertTrue(text.contains("profile_name%3DMeet%2520me%2520here"));
    }

    @Test
    public void aChosenPlaceIsSharedAsAMapLink() throws Exception {
        MeetMeMainActivity activity = start();
        // Looks the cafeteria up in the sample map by its map id, to hand back as the search's
        // answer.
        Place cafeteria = new MapDao(TestSdk.MAP_ID).getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-CAF-1");

        activity.findViewById(R.id.btnMeetMeSelectLocation).performClick();
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchActivity3.class.getName(), search.intent.getComponent().getClassName());
        // The search must be started with passBack set; the test then returns the place under
        // "selectedPlace" as its result.
        assertTrue(search.intent.getBooleanExtra("passBack", false));
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("selectedPlace", cafeteria));
        // The chosen place's name replaces the text of the select button.
        assertEquals("Cafeteria", ((Button) activity.findViewById(R.id.btnMeetMeSelectLocation)).getText().toString());

        // With a place chosen, Continue goes straight to sharing: shared() takes the next started
        // intent, so a name screen in between would fail the test.
        activity.findViewById(R.id.btnMeetMeContinue).performClick();

        String text = shared(activity);
        // A place gives a heading with its name and a link of type map that carries the place's
        // map id.
        assertTrue(text.startsWith("Meet me at Cafeteria\n\n"));
        assertTrue(text.contains("type%3Dmap"));
        assertTrue(text.contains("map_id%3DP-CAF-1"));
    }
}
