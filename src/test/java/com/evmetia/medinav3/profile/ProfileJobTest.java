/*
 * Exercises the place, parking, staff and meet-me profile screens under Robolectric against the
 * sample campus. setUp registers Picasso's provider, starts the SDK, selects the map and installs
 * a UI config; single tests may replace that config. In it, the place and staff profiles list
 * header, description, options and recommended parking rows, and the staff profile also lists
 * other office locations. Screens are built through open(), which adds the outside-layers flag and
 * idles a second. Staff profiles are reached through the doctors' search after a fix at the Main
 * Entrance. tearDown stops the test location provider after each test.
 */
package com.evmetia.medinav3.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.staff.model.Staff;
import com.evmetia.medinav3.favorites.SearchFavoritesActivity;
import com.evmetia.medinav3.launch.DeepLinkHandler;
import com.evmetia.medinav3.main.MainScreenJobTest;
import com.evmetia.medinav3.map.MultiMapRouteActivity;
import com.evmetia.medinav3.routebuilder.RouteEx;
import com.evmetia.medinav3.routebuilder.RouteLeg;
import com.evmetia.medinav3.search.SearchActivity3;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.data.dao.MapDao;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import standin.sync.SyncServer;

/**
 * The place, staff, parking and meet-me profiles of the sample campus (Cardiology Clinic, inside,
 * phone 5550100, preferred parking Visitor Parking A; Ana Lopez, staff with her office there).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {

    /**
     * The row order shared by the place and staff profiles. setUp gives staff an extra
     * otherOfficeLocations row at order 4 by replacing the closing "]}".
     */
    private static final String ROWS = "{\"rows\": [{\"order\": 0, \"name\": \"header\"}, {\"order\": 1, \"name\": \"description\"},"
            + " {\"order\": 2, \"name\": \"options\"}, {\"order\": 3, \"name\": \"recommendedParking\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The platform creates the manifest's providers at start (Picasso takes its context there).
        Robolectric.setupContentProvider(PicassoProvider.class);
        TestSdk.start(app);
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
        // A favorites tile turns the favorites option on.
        MainScreenJobTest.useUi("{\"directory\": {\"tiles\": {\"rows\": [{\"label\": \"Favorites\", \"target\": \"didPressFavorites\"}]}},"
                + "\"profile\": " + ROWS + ", \"staffProfile\": " + ROWS.replace("]}", ", {\"order\": 4, \"name\": \"otherOfficeLocations\"}]}") + "}");
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never started a test fix.
        App.helper().testLocationStop();
    }

    /**
     * Looks a place up by its map id in the sample venue of the selected map.
     */
    private Place place(String mapId) {
        return new MapDao(TestSdk.MAP_ID).getPlaceInVenueByMapId(TestSdk.VENUE_ID, mapId);
    }

    /** A fix next to the Main Entrance, given as the test provider gives it. */
    private void standAtTheMainEntrance() {
        // 40.0000, -75.0000 on ground floor B1-L0, with no altitude given.
        LocationCoordinate here = new LocationCoordinate(40.0000, -75.0000);
        here.setInside(true);
        here.setBuildingId("B1");
        here.setFloorId("B1-L0");
        // Location tracking restarts once the map is chosen; the test fix comes after it.
        shadowOf(Looper.getMainLooper()).idle();
        App.helper().testLocationSingle(here, false);
        // Three seconds of idle let the fix be delivered before any screen is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Opens a profile the way the search opens it. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // The flag is added to every intent passed in, including intents taken from another
        // screen's started activities; setClass also overrides whatever component the intent
        // named.
        intent.setClass(app, type).putExtra("VG_PARAM_OUTSIDE_LAYERS_VISIBLE", true);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // One second of idle lets work posted while the profile is built run before the test reads
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Standing at the Main Entrance, opens Ana Lopez's profile from the doctors' list, as the
     * directory's tile starts the search.
     */
    private StaffProfileActivity2 openAnaLopezFromTheDoctorsSearch() {
        standAtTheMainEntrance();
        // Lists the doctors as the directory's tile does; position 1 of this list is Ana Lopez's
        // row.
        SearchActivity3 search = Robolectric.buildActivity(SearchActivity3.class, new Intent(app, SearchActivity3.class)
                .putExtra("queryKey", "select_all_doctors").putExtra("includeStaffGroup", true)).setup().get();
        RecyclerView list = search.findViewById(R.id.listSearchItems);
        // Measured and laid out at 1080 x 1920 so the row's holder exists; the tap goes to the
        // row's inner search-item layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layoutSearchListItem).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(StaffProfileActivity2.class.getName(), intent.getComponent().getClassName());
        // The intent the search started is reopened through open(), so the profile gets the same
        // extras the search gave it.
        return open(StaffProfileActivity2.class, intent);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void thePlaceProfileShowsItsDetailsCallsAndLetsTheUserChooseTheParking() {
        // P-CLIN-1 is the Cardiology Clinic. Its config sets a phone number, preferred parking
        // P-PARK-1 and a website, and the profile shows and acts on each of them.
        Place clinic = place("P-CLIN-1");
        clinic.setConfig("{\"config\": {\"phone_number\": \"5550100\", \"preferred_parking\": \"P-PARK-1\", \"url\": \"http://127.0.0.1/clinic\"}}");
        PlaceProfileActivity2 profile = open(PlaceProfileActivity2.class, new Intent().putExtra("place", clinic).putExtra("mapMode", "inside"));

        assertEquals("Cardiology Clinic", text(profile, R.id.txtPlaceProfileTitle));
        assertEquals("Sample Campus", text(profile, R.id.txtPlaceProfileSubtitle));
        assertEquals("5550100", text(profile, R.id.txtPlaceProfilePhone));
        assertEquals("http://127.0.0.1/clinic", text(profile, R.id.txtPlaceProfileWebsite));

        // The phone icon dials: ACTION_DIAL with a tel: URI of the number.
        profile.findViewById(R.id.imgPlaceProfilePhone).performClick();
        Intent call = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());

        // The website opens in the profile's own fragment container, which is visible once posted
        // work has run.
        profile.findViewById(R.id.txtPlaceProfileWebsite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.fragment_container).getVisibility());

        // The recommended parking is the clinic's preferred one; the user picks another.
        assertEquals("Visitor Parking A", text(profile, R.id.txtPlaceProfileParkingGarage));
        // Tapping the parking opens the preferred parking P-PARK-1's profile for a result.
        profile.findViewById(R.id.btnPlaceProfileParkingGarage).performClick();
        Intent parkingProfile = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(ParkingPlaceProfileActivity2.class.getName(), parkingProfile.getComponent().getClassName());
        assertEquals("P-PARK-1", ((Place) parkingProfile.getSerializableExtra("place")).getMapID());
        // Answering with P-PARK-2 replaces the recommended parking with Visitor Parking B.
        shadowOf(profile).receiveResult(parkingProfile, Activity.RESULT_OK, new Intent().putExtra("selectedPlace", place("P-PARK-2")));
        assertEquals("Visitor Parking B", text(profile, R.id.txtPlaceProfileParkingGarage));
    }

    @Test
    public void directionsStartTheRouteFromWhereTheUserIs() {
        // The fix comes before the profile is opened, so the route can start from the Main
        // Entrance.
        standAtTheMainEntrance();
        PlaceProfileActivity2 profile = open(PlaceProfileActivity2.class, new Intent().putExtra("place", place("P-CAF-1")).putExtra("mapMode", "inside"));

        // The idle lets work posted by the click run before the started intent is read.
        profile.findViewById(R.id.btnPlaceProfileDirections).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent route = shadowOf(profile).getNextStartedActivity();
        assertEquals(MultiMapRouteActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("Cafeteria", route.getStringExtra("profileName"));
        // The test checks the first leg's routing type is 1 and its destination lies at the
        // cafeteria's latitude, 40.0004.
        RouteLeg leg = (RouteLeg) ((RouteEx) route.getSerializableExtra("route")).getLegList().get(0);
        assertEquals(1, leg.getRoutingType());
        assertEquals(40.0004, leg.getDestination().getLatitude(), 1e-6);
    }

    @Test
    public void theParkingProfileGivesItsPlaceBackAsTheChosenParking() {
        Place parking = place("P-PARK-2");
        // The parking profile for P-PARK-2 labels its directions button with park_here.
        ParkingPlaceProfileActivity2 profile = open(ParkingPlaceProfileActivity2.class, new Intent().putExtra("place", parking));

        assertEquals("Visitor Parking B", text(profile, R.id.txtPlaceProfileTitle));
        assertEquals(profile.getString(R.string.park_here), text(profile, R.id.btnPlaceProfileDirections));
        // Park here finishes the profile with RESULT_OK and the parking under "selectedPlace", the
        // extra the place profile and the planner read back.
        profile.findViewById(R.id.btnPlaceProfileDirections).performClick();
        assertTrue(profile.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertEquals("P-PARK-2", ((Place) shadowOf(profile).getResultIntent().getSerializableExtra("selectedPlace")).getMapID());
    }

    @Test
    public void aStaffOfficeGivenByCoordinatesIsShownAndRoutedToWithoutProfileRows() throws Exception {
        // Empty tiles and empty profile rows, so the office must be shown and routed to without
        // any configured rows.
        MainScreenJobTest.useUi("{\"directory\": {\"tiles\": {\"rows\": []}}, \"profile\": {\"rows\": []}}");
        // The staff database lives under databases/<API key>/ beside the files directory; its path
        // comes from swapping "files" for "databases" in the files path.
        SQLiteDatabase staffDb = SQLiteDatabase.openDatabase(app.getFilesDir().getPath().replace("files", "databases") + "/" + TestSdk.API_KEY + "/medinav3-staff.db", null, 0);
        // Staff row 1 gets a single prime office given only by name and coordinates, with no map
        // id.
        staffDb.execSQL("UPDATE staff SET config = ? WHERE id = 1", new Object[] {"{\"places\": [{\"link\": {\"is_prime\": 1},"
                + " \"details\": {\"id\": 9, \"name\": \"Heart Annex\", \"latitude\": 40.0016, \"longitude\": -75.0016}}]}"});
        staffDb.close();
        StaffProfileActivity2 profile = openAnaLopezFromTheDoctorsSearch();

        assertTrue(text(profile, R.id.txtPlaceProfileTitle).startsWith("Ana Lopez"));
        profile.findViewById(R.id.btnPlaceProfileDirections).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RouteEx routeEx = (RouteEx) shadowOf(profile).getNextStartedActivity().getSerializableExtra("route");
        // The last leg ends at that office, so its destination has the office's latitude, 40.0016.
        RouteLeg last = (RouteLeg) routeEx.getLegList().get(routeEx.getLegList().size() - 1);
        assertEquals(40.0016, last.getDestination().getLatitude(), 1e-6);
    }

    @Test
    public void theStaffProfileShowsTheOtherOfficesAndRoutesToOne() throws Exception {
        // The sample's own UI config, as sync ships it.
        MainScreenJobTest.useUi(new String(Files.readAllBytes(new File(SyncServer.SAMPLE_DIR, "firebase.json").toPath()), StandardCharsets.UTF_8));
        // Ana Lopez also holds an office at the North Entrance.
        SQLiteDatabase staffDb = SQLiteDatabase.openDatabase(app.getFilesDir().getPath().replace("files", "databases") + "/" + TestSdk.API_KEY + "/medinav3-staff.db", null, 0);
        // Two offices: a prime one at the clinic with a specialty, phone and fax, and a non-prime
        // one at the North Entrance. Only the non-prime office is listed under other offices.
        staffDb.execSQL("UPDATE staff SET config = ? WHERE id = 1", new Object[] {"{\"places\": ["
                + "{\"link\": {\"is_prime\": 1}, \"details\": {\"id\": 7, \"map_id\": \"P-CLIN-1\", \"name\": \"Cardiology Clinic\","
                + " \"specialties\": [\"Cardiology\"]}, \"address\": {\"phone\": \"5550100\", \"fax\": \"5550199\"}},"
                + "{\"link\": {\"is_prime\": 0}, \"details\": {\"id\": 8, \"map_id\": \"P-ENT-2\", \"name\": \"North Entrance\"}, \"address\": {\"phone\": \"5550102\"}}]}"});
        staffDb.close();
        StaffProfileActivity2 profile = openAnaLopezFromTheDoctorsSearch();

        // The title joins the name with the prime office's specialty, and the phone and fax come
        // from that office's address.
        assertEquals("Ana Lopez, Cardiology", text(profile, R.id.txtPlaceProfileTitle));
        assertEquals("5550100", text(profile, R.id.txtPlaceProfilePhone));
        assertEquals("5550199", text(profile, R.id.txtStaffProfileFax));
        RecyclerView offices = profile.findViewById(R.id.recyclerStaffProfileOtherOfficeLocations);
        // The office list needs a size before it creates rows; getChildAt(0) is then the first
        // bound row.
        offices.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        offices.layout(0, 0, 1080, 1920);
        assertEquals(1, offices.getAdapter().getItemCount());
        View office = offices.getChildAt(0);
        assertEquals("North Entrance", ((TextView) office.findViewById(R.id.txtOtherOfficeLocationsName)).getText().toString());

        // Tapping the other office routes to it, and the last leg ends at the North Entrance's
        // latitude, 40.0012.
        office.findViewById(R.id.layoutProfileOtherOfficeLocationsItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent route = shadowOf(profile).getNextStartedActivity();
        assertEquals(MultiMapRouteActivity.class.getName(), route.getComponent().getClassName());
        RouteEx routeEx = (RouteEx) route.getSerializableExtra("route");
        RouteLeg last = (RouteLeg) routeEx.getLegList().get(routeEx.getLegList().size() - 1);
        assertEquals(40.0012, last.getDestination().getLatitude(), 1e-6);
    }

    @Test
    public void aFavoriteStaffMemberIsKeptApartFromAColleagueAtTheSameOffice() {
        StaffProfileActivity2 ana = openAnaLopezFromTheDoctorsSearch();
        // Marks Ana Lopez as a favorite; the idle lets the save finish.
        ana.findViewById(R.id.togglePlaceProfileAddToFavorites).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A new profile built from a copy of the same intent shows the saved state, which proves
        // the favorite was stored.
        StaffProfileActivity2 anaAgain = open(StaffProfileActivity2.class, new Intent(ana.getIntent()));
        assertEquals(ana.getString(R.string.saved_to_favorites), text(anaAgain, R.id.txtPlaceProfileAddToFavorites));

        // A colleague with the same office, opened as the search opens a staff member.
        Staff colleague = (Staff) ana.getIntent().getSerializableExtra("staff");
        // The colleague keeps Ana's office but gets the next id and a different first name.
        colleague.setId(colleague.getId() + 1);
        colleague.setFirstName("Ben");
        StaffProfileActivity2 ben = open(StaffProfileActivity2.class, new Intent(ana.getIntent()).putExtra("staff", colleague));
        // Ben is not a favorite, so a favorite staff member is told apart by more than their
        // office.
        assertEquals(ben.getString(R.string.add_to_favorites), text(ben, R.id.txtPlaceProfileAddToFavorites));
    }

    /** The screen a meet-me link to the Cafeteria starts from a browser. */
    private Intent meetMeLinkToTheCafeteria() {
        // A plain activity plays the browser that hands the link to the deep link handler.
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        DeepLinkHandler links = App.helper().getDeepLinkHandler();
        // The link carries a venue map id, the profile name Ann and the destination P-CAF-1. The
        // test returns the intent the handler starts from the browser.
        links.handleDeepLink(browser, links.parseUri(Uri.parse("medinav://meetme?venue_map_id=1&profile_name=Ann&dest_map_id=P-CAF-1")), false);
        return shadowOf(browser).getNextStartedActivity();
    }

    @Test
    public void aMeetMeLinkShowsHowFarTheSharedPointIs() {
        standAtTheMainEntrance();
        // open() replaces the intent's component with MeetMeProfileActivity, whatever the handler
        // named.
        MeetMeProfileActivity profile = open(MeetMeProfileActivity.class, meetMeLinkToTheCafeteria());

        assertEquals("Ann", text(profile, R.id.txtPlaceProfileTitle));
        TextView distance = profile.findViewById(R.id.txtDistanceFromLocation);
        // The distance line is visible once the fix and the destination are known. The check below
        // accepts 180.0 to 189.9 ft followed by the localized away text.
        assertEquals(View.VISIBLE, distance.getVisibility());
        // The route stand-in goes straight: about 56 m (184 ft) from the Main Entrance to the Cafeteria.
        assertTrue(distance.getText().toString(), distance.getText().toString().matches("18\\d\\.\\d ft " + profile.getString(R.string.away)));
    }

    @Test
    public void aDistanceThatComesBackAfterTheMeetMeProfileIsClosedIsDropped() {
        standAtTheMainEntrance();
        // The controller is kept so the screen can be destroyed while a distance request is still
        // pending.
        Intent intent = meetMeLinkToTheCafeteria().setClass(app, MeetMeProfileActivity.class);
        ActivityController<MeetMeProfileActivity> controller = Robolectric.buildActivity(MeetMeProfileActivity.class, intent).setup();
        // The profile fragment sits in profileContainer.
        BaseAppFragment profile = (BaseAppFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.profileContainer);

        // The map reports ready again and the distance is asked for; the user leaves before it comes back.
        profile.getMapFragment().onMapReady();
        // The screen is destroyed right after onMapReady, and the idle then delivers any pending
        // reply to a fragment that is already removed. The test passes only if nothing throws and
        // the fragment is no longer added.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(profile.isAdded());
    }

    @Test
    public void aFavoriteIsAddedListedAndRemovedFromTheProfile() {
        PlaceProfileActivity2 profile = open(PlaceProfileActivity2.class, new Intent().putExtra("place", place("P-CLIN-1")).putExtra("mapMode", "inside"));
        View toggle = profile.findViewById(R.id.togglePlaceProfileAddToFavorites);

        // Adding the favorite shows a snackbar whose action opens the favorites list.
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(profile.getString(R.string.saved_to_favorites), text(profile, R.id.txtPlaceProfileAddToFavorites));
        // The snackbar's "see list" opens the favorites.
        profile.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent list = shadowOf(profile).getNextStartedActivity();
        assertEquals(SearchFavoritesActivity.class.getName(), list.getComponent().getClassName());
        SearchFavoritesActivity favorites = Robolectric.buildActivity(SearchFavoritesActivity.class, list).setup().get();
        // The favorites screen puts its ListView as the first child of the content view.
        ListView rows = (ListView) ((android.view.ViewGroup) favorites.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, rows.getAdapter().getCount());
        // Clicking the single row opens the clinic's place profile again.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals(PlaceProfileActivity2.class.getName(), shadowOf(favorites).getNextStartedActivity().getComponent().getClassName());

        // Tapping the toggle again removes the favorite at once. A new favorites screen built from
        // the same intent then lists nothing, and the profile stays open.
        toggle.performClick();
        assertEquals(profile.getString(R.string.add_to_favorites), text(profile, R.id.txtPlaceProfileAddToFavorites));
        favorites = Robolectric.buildActivity(SearchFavoritesActivity.class, list).setup().get();
        rows = (ListView) ((android.view.ViewGroup) favorites.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0, rows.getAdapter().getCount());
        assertFalse(profile.isFinishing());
    }
}
