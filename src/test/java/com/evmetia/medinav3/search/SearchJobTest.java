/*
 * Opens search screens from directory tiles under Robolectric and reads what they list. setUp
 * starts the SDK, installs a UI config of three tiles (a plain filter, a grouped filter and a
 * two-level filter) along with the queries they name, and builds the main screen. openTile then
 * shows the directory, lays out its tile list, clicks a tile and builds the SearchActivity3 from
 * the intent the click started. listRows and clickRow lay out the search fragment's list before
 * reading or clicking it. tearDown undoes any injected location and any tile category override.
 */
package com.evmetia.medinav3.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.main.MainDrawerActivity;
import com.evmetia.medinav3.main.MainScreenJobTest;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Searches started from the directory tiles of the sample campus (Cafeteria inside; Visitor
 * Parking A and B outside, parking being the "nearest me" type).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainDrawerActivity main;

    @Before
    public void setUp() throws Exception {
        // The platform creates the manifest's providers at start (Picasso takes its context there).
        Robolectric.setupContentProvider(PicassoProvider.class);
        TestSdk.start(app);
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
        // Tile positions 0, 1 and 2 are Food, Around and By type. The types query returns each
        // place type's name as title and its id as level2Key; by_type then selects the venue's
        // places whose type matches that level2Key.
        MainScreenJobTest.useUi("{\"directory\": {\"tiles\": {\"rows\": ["
                + "{\"label\": \"Food\", \"target\": \"didPressFilter\", \"query_key\": \"select_cafeterias\"},"
                + "{\"label\": \"Around\", \"target\": \"didPressFilterGrouped\", \"query_key\": \"select_cafeterias\"},"
                + "{\"label\": \"By type\", \"target\": \"didPressTwoLevelFilter\", \"query_key\": \"types\", \"query_key2\": \"by_type\"}]}},"
                + "\"queries\": {"
                + "\"types\": {\"model\": \"place\", \"query\": \"SELECT name AS title, id AS level2Key FROM mod_place_location_type ORDER BY name\"},"
                + "\"by_type\": {\"model\": \"place\", \"query\": \"SELECT * FROM mod_place WHERE mod_venue_id = :mod_venue_id AND place_location_type_id = :level2Key ORDER BY name\"}}}");
        // The main screen starts on the directory: no map has been shown.
        main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        // Runs the work the main screen posted during start-up before any test touches it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Both the injected location and the category override are app-wide, so they are reset
        // here; otherwise they would leak into later tests.
        App.helper().testLocationStop();
        App.config().put("tile_categories_override", null);
    }

    /** Taps the directory tile at the position and returns the search screen it starts. */
    private SearchActivity3 openTile(int position) {
        main.showFragment(BaseClassFactory.CLASS_MAIN_DIRECTORY_FRAGMENT, null);
        // Lets the fragment transaction and its delayed work finish before the tile list is looked
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        RecyclerView tiles = main.getSupportFragmentManager().findFragmentByTag(BaseClassFactory.CLASS_MAIN_DIRECTORY_FRAGMENT)
                .getView().findViewById(R.id.recyclerTileList);
        // Without a measure and layout pass the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition returns null.
        layout(tiles);
        tiles.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Robolectric records the started intent but launches nothing, so the test builds the
        // search screen from that intent itself.
        Intent search = shadowOf(main).getNextStartedActivity();
        SearchActivity3 activity = Robolectric.buildActivity(SearchActivity3.class, search).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void layout(View view) {
        // Gives the view a fixed, exact size of 1080 by 1920. Only rows that fit are laid out, so
        // listRows sees just those rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static View fragmentView(Activity activity) {
        Fragment fragment = ((SearchActivity3) activity).getSupportFragmentManager().findFragmentByTag("searchFragment");
        return fragment.getView();
    }

    /** The rows of the list search: header titles and item names (with the distance when shown). */
    private static List<String> listRows(Activity activity) {
        RecyclerView list = fragmentView(activity).findViewById(R.id.listSearchItems);
        layout(list);
        List<String> rows = new ArrayList<>();
        // Walks the laid-out children rather than the adapter, so the result is what appears on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.txtSearchListHeader);
            // Header rows have the header view and item rows do not. The distance is appended only
            // when its view is visible, giving the name, a space and the distance.
            if (header != null) {
                rows.add(header.getText().toString());
            } else {
                TextView distance = row.findViewById(R.id.txtSearchListItemDistance);
                rows.add(((TextView) row.findViewById(R.id.txtSearchListItemName)).getText()
                        + (distance.getVisibility() == View.VISIBLE ? " " + distance.getText() : ""));
            }
        }
        return rows;
    }

    private static void clickRow(Activity activity, int position) {
        RecyclerView list = fragmentView(activity).findViewById(R.id.listSearchItems);
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.layoutSearchListItem).performClick();
    }

    private void overrideTileCategories(PlaceLocationType... types) {
        // The override is keyed first by query key, then by map id, and maps to the list of types
        // the tile should show; tearDown puts null back.
        App.config().put("tile_categories_override", Collections.singletonMap("select_cafeterias",
                Collections.singletonMap(TestSdk.MAP_ID, Arrays.asList(types))));
    }

    @Test
    public void aFilterTileListsItsPlacesIndoorThenOutdoorAndFiltersByText() {
        // The tile's categories are overridden: the search lists the places of these types only.
        overrideTileCategories(new PlaceLocationType(30), new PlaceLocationType(PlaceLocationType.PARKING_ID));
        SearchActivity3 search = openTile(0);

        assertEquals("Food", search.getSupportActionBar().getTitle().toString());
        // Indoor places come under an Indoor header and outdoor ones under Outdoor.
        assertEquals(Arrays.asList("Indoor", "Cafeteria", "Outdoor", "Visitor Parking A", "Visitor Parking B"), listRows(search));

        EditText filter = fragmentView(search).findViewById(R.id.editSearchPlace);
        // Matching ignores case: "parking b" keeps only Visitor Parking B, and the filtered list
        // carries no section headers.
        filter.setText("parking b");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Visitor Parking B"), listRows(search));
        filter.setText("nothing like this");
        shadowOf(Looper.getMainLooper()).idle();
        // Text that matches nothing empties the list, headers included.
        assertTrue(listRows(search).isEmpty());
    }

    @Test
    public void aGroupedTileGroupsByTypeWithTheNearestFirst() {
        overrideTileCategories(new PlaceLocationType(30), new PlaceLocationType(PlaceLocationType.PARKING_ID));
        // Standing next to Visitor Parking B.
        LocationCoordinate here = new LocationCoordinate(39.9986, -74.9986);
        here.setInside(true);
        here.setBuildingId("outside");
        here.setFloorId("outside");
        // The fix is injected before the tile opens; idling three seconds lets it be delivered so
        // that distances can be computed.
        App.helper().testLocationSingle(here, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        SearchActivity3 search = openTile(1);
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView groups = fragmentView(search).findViewById(R.id.explistSearchItems);
        // Read from the expandable adapter rather than from views, so no layout pass is needed
        // here.
        SearchGroupedListAdapter3 adapter = (SearchGroupedListAdapter3) groups.getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            SearchListGroupItem group = (SearchListGroupItem) adapter.getGroup(i);
            // Section headers and type groups are both groups; headers are read by their section
            // title and the rest by their group title.
            titles.add(group.isSectionHeader() ? group.getSectionTitle() : group.getGroupTitle());
        }
        assertEquals(Arrays.asList("Indoor", "Cafeteria", "Outdoor", "Parking"), titles);

        // Group 3 is Parking, and its children come nearest first, so Parking B precedes Parking
        // A.
        SearchListItem nearest = (SearchListItem) adapter.getChild(3, 0);
        SearchListItem farther = (SearchListItem) adapter.getChild(3, 1);
        assertEquals("Visitor Parking B", nearest.getPlace().getName());
        assertEquals("Visitor Parking A", farther.getPlace().getName());
        assertTrue(nearest.getDistance() < farther.getDistance());
    }

    @Test
    public void aTwoLevelTileListsGroupsThenThePlacesOfTheChosenOne() {
        SearchActivity3 search = openTile(2);
        // The first level has one row per place type from the types query, ordered by name, with
        // no headers.
        assertEquals(Arrays.asList("Cafeteria", "Clinic", "Elevator", "Entrance", "Parking", "Restroom"), listRows(search));

        // Row 3 is Entrance. Clicking it starts a second search titled with the row's name and
        // finishes this one.
        clickRow(search, 3);
        Intent second = shadowOf(search).getNextStartedActivity();
        assertTrue(search.isFinishing());
        assertEquals("Entrance", second.getStringExtra("actionBarTitle"));
        SearchActivity3 places = Robolectric.buildActivity(SearchActivity3.class, second).setup().get();
        // The second level lists only the places of the chosen type, under their Indoor header.
        assertEquals(Arrays.asList("Indoor", "Main Entrance", "North Entrance"), listRows(places));
    }

    @Test
    public void aSearchForAnotherScreenGivesThePlaceBack() {
        // Started directly with a query key and with passBack set, so the chosen place comes back
        // as the result.
        Intent intent = new Intent(app, SearchActivity3.class).putExtra("queryKey", "select_cafeterias")
                .putExtra("passBack", true);
        SearchActivity3 search = Robolectric.buildActivity(SearchActivity3.class, intent).setup().get();

        // Position 1 is clicked, and the place returned is expected to be the cafeteria.
        clickRow(search, 1);
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The Place comes back serialized under selectedPlace with RESULT_OK, and the screen
        // finishes.
        assertEquals("P-CAF-1", ((Place) shadowOf(search).getResultIntent().getSerializableExtra("selectedPlace")).getMapID());
    }
}
