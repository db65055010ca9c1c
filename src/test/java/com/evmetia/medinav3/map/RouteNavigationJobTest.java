/*
 * Runs routes on MultiMapRouteActivity end to end: opening, paging through steps by swiping,
 * leaving and rejoining the route, routing to a saved car, and the option list. setUp starts the
 * SDK, turns speech on for the first map, initialises CoreKit again and completes the speech
 * engine's start. open builds a route between venue places and launches it through
 * OutsideRouteJobTest.openRoute. It leaves the screen in the activity field that the other helpers
 * read.
 */
package com.evmetia.medinav3.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.main.MainContainerActivity;
import com.evmetia.medinav3.routebuilder.RouteBuilder;
import com.evmetia.medinav3.routebuilder.RouteEx;
import com.evmetia.medinav3.ui.RankingDialog;
import com.evmetia.medinav3.utils.SharedPreferencesUtils;
import com.evmetia.sdk.EvmetiaSdk;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.CoreKit;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.location.LocationKit;
import com.evmetia.sdk.location.manager.LocationService;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/** A route as the place profile starts it: computed, started, paged, left and ended. */
@RunWith(RobolectricTestRunner.class)
public class RouteNavigationJobTest {
    /**
     * Set by open or directly by a test. text, swipe and tapOption all read it, so it must be set
     * before any of them runs.
     */
    private MultiMapRouteActivity activity;

    @After
    public void tearDown() {
        EssentialMapManager.mapUnload();
    }

    @Before
    public void setUp() throws Exception {
        TestSdk.start(RuntimeEnvironment.getApplication());
        // The venue's map speaks its instructions
        EvmetiaSdk.getInstance().getMapList().get(0).getConfig().put("text_to_speech", true);
        // CoreKit is initialised after the config change. The latest TextToSpeech's init listener
        // is then called with SUCCESS by hand, which completes the engine start-up that the
        // spoken() checks rely on.
        CoreKit.init(EvmetiaSdk.getInstance());
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
    }

    /** As the place profile opens the route screen. */
    private void open(String from, String to) {
        MapDao dao = new MapDao(TestSdk.MAP_ID);
        RouteBuilder builder = new RouteBuilder();
        builder.addStart(dao.getPlaceInVenueByMapId(TestSdk.VENUE_ID, from));
        builder.addDestination(dao.getPlaceInVenueByMapId(TestSdk.VENUE_ID, to));
        activity = OutsideRouteJobTest.openRoute(builder.build());
        // Two seconds of looper time let the route compute and start before any assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private String spoken() {
        // Returns only the last text given to the most recent TextToSpeech instance, so each check
        // sees the latest spoken step.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /**
     * Makes a fix marked inside, on floor B1-L0 of building B1, so the test provider reports
     * positions on the venue's indoor map.
     */
    private static LocationCoordinate at(double lat, double lng) {
        LocationCoordinate c = new LocationCoordinate(lat, lng, 0, true);
        c.setInside(true);
        c.setFloorId("B1-L0");
        c.setBuildingId("B1");
        return c;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fakes a horizontal drag across the centre of the instruction panel: down, a move halfway,
     * then up at dx, with events 10 ms apart. In the tests a negative dx pages forward and a
     * positive one pages back. Idling afterwards lets the page change settle.
     */
    private void swipe(float dx) {
        View panel = activity.findViewById(R.id.layoutMapRouteInstructionInfo);
        int[] at = new int[2];
        panel.getLocationOnScreen(at);
        // Screen coordinates are used because the events go to the activity's dispatchTouchEvent,
        // which routes them by window position.
        float x = at[0] + panel.getWidth() / 2f, y = at[1] + panel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stepsAreShownSpokenPagedAndTheLastStepAsksForARanking() {
        open("P-ENT-1", "P-REST-1");
        assertEquals(activity.getString(R.string.end_route).toUpperCase(), text(R.id.btnMapRouteStartOrEndRoute));
        assertEquals("Start", text(R.id.txtMapRouteInstructionCloseBriefText));
        assertEquals("Start", spoken());

        // One swipe left goes from step 1 of 3 to step 2. The count text keeps its padding spaces.
        swipe(-300);
        assertEquals(" 2 /  3", text(R.id.txtMapRouteInstructionStepCount2));
        assertEquals("Go straight", text(R.id.txtMapRouteInstructionText2));
        // The venue gives no unit, so feet: the step of about 33.5 m reads 110 ft.
        assertEquals("110 ft", text(R.id.txtMapRouteInstructionDistance2));
        assertEquals("Go straight", spoken());
        swipe(-300);
        // The next swipe reaches the last step and also shows the ranking dialog under the
        // yhaDialog tag. Swiping back returns to step 2 and its normal layout.
        assertEquals("You have arrived at your destination", text(R.id.txtMapRouteInstructionCloseBriefText));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("yhaDialog") instanceof RankingDialog);
        swipe(300);
        assertEquals(" 2 /  3", text(R.id.txtMapRouteInstructionStepCount2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutMapRouteInstructionNormal2).getVisibility());
    }

    @Test
    public void leavingTheRouteOffersARecalculationAndArrivingAsksForARanking() throws Exception {
        open("P-ENT-1", "P-CAF-1");
        // The test provider is fed a single fix off the cafeteria route.
        LocationService provider = LocationKit.getLocationProvider();
        provider.startTestProvider(0, 1000, Collections.singletonList(at(40.0006, -74.9998)), Collections.emptyList(), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The off-route timer reads the wall clock: off the route for more than six seconds
        Thread.sleep(6100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        provider.stopTestProvider();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutMapRouteInstructionOffroute).getVisibility());

        // Recalculating hides the off-route panel and makes the current location the new start, as
        // the From line shows.
        activity.findViewById(R.id.btnMapRouteOffrouteRecalculate).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutMapRouteInstructionOffroute).getVisibility());
        assertTrue(text(R.id.txtMapRouteInfo).startsWith("From: " + activity.getString(R.string.current_location)));

        // This fix is the same point that the saved-car test resolves to Cafeteria, so it counts
        // as arriving and brings up the ranking dialog.
        provider.startTestProvider(0, 1000, Collections.singletonList(at(40.0004, -75.0004)), Collections.emptyList(), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        provider.stopTestProvider();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("yhaDialog") instanceof RankingDialog);
    }

    /** As the saved-car screen opens the route: from the current inside position to the car. */
    @Test
    public void aRouteToTheSavedCarIsComputedInsideToTheWayOut() {
        // The car's location is saved under saved_car_location. The route screen later names the
        // destination with the saved_car_location string.
        LocationCoordinate car = new MapDao(TestSdk.MAP_ID).getPlaceInVenueByMapId(TestSdk.VENUE_ID, "P-PARK-1").getGeoLocation();
        SharedPreferencesUtils.saveToPreferences(RuntimeEnvironment.getApplication(), "saved_car_location", car);
        LocationService provider = LocationKit.getLocationProvider();
        // One fix at the cafeteria becomes the provider's last location and the route's start.
        // Unlike openRoute, no routeLegIndex is passed here.
        provider.startTestProvider(0, 1000, Collections.singletonList(at(40.0004, -75.0004)), Collections.emptyList(), true);
        shadowOf(Looper.getMainLooper()).idle();
        provider.stopTestProvider();
        RouteBuilder builder = new RouteBuilder();
        builder.addStart(provider.getLastLocation());
        builder.addDestination(car);
        RouteEx route = builder.build();
        route.compact();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiMapRouteActivity.class)
                .putExtra("route", route)
                .putExtra("mapMode", "inside")
                .putExtra("map_id", TestSdk.MAP_ID);
        activity = Robolectric.buildActivity(MultiMapRouteActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("From: Cafeteria\nTo: " + activity.getString(R.string.saved_car_location), text(R.id.txtMapRouteInfo));
        assertEquals(activity.getString(R.string.end_route).toUpperCase(), text(R.id.btnMapRouteStartOrEndRoute));
        assertEquals("Start", text(R.id.txtMapRouteInstructionCloseBriefText));
    }

    /**
     * Clicks the option row at position. The row must already be laid out, or
     * findViewHolderForAdapterPosition returns null and the click throws.
     */
    private void tapOption(int position) {
        RecyclerView options = activity.findViewById(R.id.recyclerOptionList);
        options.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The route options: preview, step list, FAQ page, speech off, accessible route, cancel. */
    @Test
    public void routeOptionsActOnTheRoute() {
        open("P-ENT-1", "P-REST-1");
        // Position 2 is preview: the button goes back to Start, and a toast says the route is
        // already being previewed.
        tapOption(2);
        assertEquals(activity.getString(R.string.start).toUpperCase(), text(R.id.btnMapRouteStartOrEndRoute));
        assertEquals(activity.getString(R.string.already_previeving_route), ShadowToast.getTextOfLatestToast());

        // Position 3 shows the step list, which has two rows for this route even though the pager
        // counts three steps.
        tapOption(3);
        Dialog steps = ShadowDialog.getLatestDialog();
        assertTrue(steps.isShowing());
        assertEquals(2, ((ListView) steps.findViewById(R.id.listViewRoute)).getAdapter().getCount());
        steps.dismiss();

        // Position 4 opens the FAQ page, titled through the main container's toolbar-title extra.
        // Position 5 turns speech off in preferences, and position 6 turns the accessible route
        // off.
        tapOption(4);
        Intent faq = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.frequently_asked_questions), faq.getStringExtra(MainContainerActivity.getToolbarTitleTag()));

        tapOption(5);
        assertEquals(Boolean.FALSE, SharedPreferencesUtils.getFromPreferences(activity, "speech_enabled", Boolean.class));
        tapOption(6);
        // The route is computed again without the accessible option
        assertEquals(Boolean.FALSE, SharedPreferencesUtils.getFromPreferences(activity, "use_accessible_route", Boolean.class));
        assertEquals(activity.getString(R.string.end_route).toUpperCase(), text(R.id.btnMapRouteStartOrEndRoute));

        // Position 0 asks whether to cancel, and the negative button of that dialog finishes the
        // activity.
        tapOption(0);
        Dialog cancel = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.do_you_want_cancel_navigation), ((TextView) cancel.findViewById(R.id.txtDialogMessage)).getText().toString());
        cancel.findViewById(R.id.btnDialogNegative).performClick();
        assertTrue(activity.isFinishing());
    }
}
