/*
 * Opens MainDrawerActivity under different initial targets and campus UI configs, and checks which
 * fragment shows, the action bar title and the screens started. setUp starts the SDK, creates the
 * Picasso provider, selects the test map and clears debug mode. useUi writes a campus UI JSON file
 * and makes App.ui() reload it, so it must run before the activity is built. Fragments are found
 * by their BaseClassFactory tags through shown, and started screens are read from the activity
 * shadows.
 */
package com.evmetia.medinav3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.launch.CampusSelectionActivity;
import com.evmetia.medinav3.parking.ParkingPlannerActivity;
import com.evmetia.medinav3.search.SearchActivity3;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.utils.FileHelper;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSdk.start(app);
        // The platform creates the manifest's providers at start (Picasso takes its context there).
        Robolectric.setupContentProvider(PicassoProvider.class);
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
        // Debug mode starts off, so the settings test can check that tapping turns it on.
        App.helper().setDebugMode(false);
    }

    /**
     * The initialTarget extra chooses which fragment the main screen shows first.
     */
    private MainDrawerActivity openMainScreen(String target) {
        Intent intent = new Intent(app, MainDrawerActivity.class).putExtra("initialTarget", target);
        return Robolectric.buildActivity(MainDrawerActivity.class, intent).setup().get();
    }

    private Fragment shown(MainDrawerActivity activity, String key) {
        return activity.getSupportFragmentManager().findFragmentByTag(key);
    }

    @Test
    public void campusSelectionOpensTheMainScreenWithTheDirectoryTiles() {
        // The flag matches the one the launcher sets when it starts campus selection.
        Intent intent = new Intent(app, CampusSelectionActivity.class).putExtra("startedFromLauncherScreen", true);
        CampusSelectionActivity selection = Robolectric.buildActivity(CampusSelectionActivity.class, intent).setup().get();

        // The sample has one campus: it is chosen without a tap.
        Intent main = shadowOf(selection).getNextStartedActivity();
        assertEquals(MainDrawerActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(App.ui().getGeneral().getInitialTarget(), main.getStringExtra("initialTarget"));
        assertTrue(selection.isFinishing());

        MainDrawerActivity activity = Robolectric.buildActivity(MainDrawerActivity.class, main).setup().get();
        Fragment directory = shown(activity, BaseClassFactory.CLASS_MAIN_DIRECTORY_FRAGMENT);
        assertTrue(directory.isVisible());
        RecyclerView tiles = directory.getView().findViewById(R.id.recyclerTileList);
        // The sample UI gives two tiles, and the default initial target is the directory.
        assertEquals(2, tiles.getAdapter().getItemCount());
        assertEquals("didPressDirectory", main.getStringExtra("initialTarget"));

        // The Doctors tile opens its search.
        tiles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        tiles.layout(0, 0, 1080, 1920);
        tiles.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity3.class.getName(), search.getComponent().getClassName());
        // The Doctors tile opens search on the same query key that StaffDaoTest runs.
        assertEquals("select_all_doctors", search.getStringExtra("queryKey"));
    }

    /** The campus UI config as the sync leaves it. */
    public static void useUi(String json) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File config = new File(FileHelper.getFilesDirectory(app), TestSdk.API_KEY + "/firebase.json");
        config.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(config)) {
            writer.write(json);
        }
        App.ui().getCampusUIParsedJson();
        App.ui().resetLocalUi();
        App.ui().initLocalUi();
    }

    @Test
    public void theDrawerMenuListsTheConfiguredOptionsAndOpensTheirScreensUnderTheirTitles() throws Exception {
        // No tiles and six menu rows; their order sets the adapter positions used below, from 0
        // Directory through 5 Favorites.
        useUi("{\"directory\": {\"tiles\": {\"rows\": []}}, \"menu\": {\"optionsMenu\": {\"rows\": ["
                + "{\"label\": \"Directory\", \"target\": \"didPressDirectory\"}, {\"label\": \"Settings\", \"target\": \"didPressSettings\"},"
                + "{\"label\": \"Campus news\", \"target\": \"didPressNews\"}, {\"label\": \"Map\", \"target\": \"didPressMap\"},"
                + "{\"label\": \"Surveys\", \"target\": \"didPressSurveys\"}, {\"label\": \"Favorites\", \"target\": \"didPressFavorites\"}]}}}");
        // The database folder is found by replacing "files" with "databases" in the files path.
        // The venue config gets a news_url so the news option has a page to load.
        File db = new File(app.getFilesDir().getPath().replace("files", "databases"), TestSdk.API_KEY + "/locations_en.db");
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        sql.execSQL("UPDATE mod_venue SET config = ? WHERE id = ?", new Object[]{"{\"news_url\": \"http://127.0.0.1/news\"}", TestSdk.VENUE_ID});
        sql.close();
        // With no initialTarget extra, the screen opens on the directory, titled "Directory".
        ActivityController<MainDrawerActivity> controller = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        MainDrawerActivity activity = controller.get();
        assertEquals("Directory", activity.getSupportActionBar().getTitle().toString());
        ListView menu = activity.findViewById(R.id.listDrawerMenu);
        assertEquals("Settings", menu.getAdapter().getItem(1));

        // performItemClick needs a row view, so the adapter builds one for that position.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        assertTrue(shown(activity, BaseClassFactory.CLASS_MAIN_SETTINGS_FRAGMENT).isVisible());
        assertFalse(shown(activity, BaseClassFactory.CLASS_MAIN_DIRECTORY_FRAGMENT).isVisible());
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());

        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
        assertTrue(shown(activity, BaseClassFactory.CLASS_MAIN_WEB_VIEW_FRAGMENT).isVisible());
        assertEquals("Campus news", activity.getSupportActionBar().getTitle().toString());
        // Leaving for another app and coming back keeps the page's title (the hidden screens resume).
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Campus news", activity.getSupportActionBar().getTitle().toString());
        // Options that show no page here (no survey address; favorites is a screen of its own)
        // leave the page its title.
        for (int option = 4; option <= 5; option++) {
            menu.performItemClick(menu.getAdapter().getView(option, null, menu), option, option);
            assertEquals("Campus news", activity.getSupportActionBar().getTitle().toString());
        }

        menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);
        // The title is "Map and Directions", not the row's label "Map", so here the title comes
        // from the map screen.
        assertEquals("Map and Directions", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aTileOpensItsTarget() throws Exception {
        // A single Parking tile sits at adapter position 0.
        useUi("{\"directory\": {\"tiles\": {\"rows\": [{\"label\": \"Parking\", \"target\": \"didPressParking\"}]}}}");
        MainDrawerActivity activity = openMainScreen("didPressDirectory");

        RecyclerView tiles = shown(activity, BaseClassFactory.CLASS_MAIN_DIRECTORY_FRAGMENT).getView().findViewById(R.id.recyclerTileList);
        tiles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        tiles.layout(0, 0, 1080, 1920);
        tiles.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ParkingPlannerActivity.class.getName(), next.getComponent().getClassName());
        // The started screen is told it came from the directory.
        assertTrue(next.getBooleanExtra("fromDirectory", false));
    }

    @Test
    public void theWebPageScreenLoadsItsUrlInPlaceOfTheDirectory() {
        MainDrawerActivity activity = openMainScreen("didPressDirectory");
        Bundle args = new Bundle();
        args.putString("url", "http://127.0.0.1/page.html");

        // The page address goes in the "url" argument. Idling for 600 ms lets the delayed work run
        // before the fragment is checked.
        activity.showFragment(BaseClassFactory.CLASS_MAIN_WEB_VIEW_FRAGMENT, args);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        Fragment web = shown(activity, BaseClassFactory.CLASS_MAIN_WEB_VIEW_FRAGMENT);
        assertTrue(web.isVisible());
        assertFalse(shown(activity, BaseClassFactory.CLASS_MAIN_DIRECTORY_FRAGMENT).isVisible());
        WebView page = web.getView().findViewById(R.id.webPage);
        // The shadow WebView records the last URL it was asked to load.
        assertEquals("http://127.0.0.1/page.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void settingsShowTheVersionTheirLinksAndTurnOnDebugModeAfterFiveTaps() {
        MainDrawerActivity activity = openMainScreen("didPressSettings");
        View settings = shown(activity, BaseClassFactory.CLASS_MAIN_SETTINGS_FRAGMENT).getView();
        TextView version = settings.findViewById(R.id.txtSettingsAppVersion);
        Switch debugSwitch = settings.findViewById(R.id.switchSettingsDebugMode);
        assertEquals("Version 4.2.18636-ADV (8636)", version.getText().toString());

        // Four taps leave the debug switch hidden, and the fifth reveals it.
        for (int i = 0; i < 4; i++) {
            version.performClick();
        }
        assertEquals(View.GONE, debugSwitch.getVisibility());
        version.performClick();
        assertEquals(View.VISIBLE, debugSwitch.getVisibility());

        // Checking the switch turns on debug mode in the helper and shows the debug info button.
        debugSwitch.setChecked(true);
        assertTrue(App.helper().isDebugModeEnabled());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnSettingsDebugInfo).getVisibility());

        // Debug info shows the licence id, with the PDB dates of the bundled app.json.
        settings.findViewById(R.id.btnSettingsDebugInfo).performClick();
        // Idling lets the fragment transaction for the debug info screen run before it is looked
        // up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        View debugInfo = shown(activity, BaseClassFactory.CLASS_DEBUG_INFO_FRAGMENT).getView();
        assertEquals(TestSdk.API_KEY, ((TextView) debugInfo.findViewById(R.id.license_id_text_view)).getText().toString());
        // Pops the debug info screen off the back stack to return to settings.
        activity.getSupportFragmentManager().popBackStackImmediate();

        // The privacy policy link opens in the web page screen.
        settings.findViewById(R.id.btnSettingsPrivacyPolicy).performClick();
        // The privacy policy page opens in the web page fragment with the URL from the string
        // resource.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Fragment web = shown(activity, BaseClassFactory.CLASS_MAIN_WEB_VIEW_FRAGMENT);
        assertTrue(web.isVisible());
        assertEquals(app.getString(R.string.privacy_policy_url),
                shadowOf((WebView) web.getView().findViewById(R.id.webPage)).getLastLoadedUrl());
    }
}
