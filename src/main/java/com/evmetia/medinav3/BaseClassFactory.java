/*
 * Registers app screens and helpers in a map from fully qualified class name to Class, so other
 * code can look up or create them by a string key. The constructor fills the map by loading each
 * named class through put(String), which uses Class.forName. build(key) then creates a fresh
 * instance by reflection, and get(key) returns the Class alone. Subclasses can change the map
 * after super() runs, either directly through the protected classMap or with put(key, class), so a
 * key can point at a different class. The buildX methods are plain overridable creators for the
 * app helper, UI config and database helper.
 */
package com.evmetia.medinav3;

import android.content.Context;
import android.util.Log;

import com.evmetia.medinav3.debug.DebugPanelFragment;
import com.evmetia.medinav3.favorites.SearchFavoritesActivity;
import com.evmetia.medinav3.launch.CampusSelectionActivity;
import com.evmetia.medinav3.launch.LauncherActivity3;
import com.evmetia.medinav3.launch.StartPermissionsActivity;
import com.evmetia.medinav3.main.MainCampusLocationFragment;
import com.evmetia.medinav3.main.MainContainerActivity;
import com.evmetia.medinav3.main.MainDirectoryFragment;
import com.evmetia.medinav3.main.MainDrawerActivity;
import com.evmetia.medinav3.main.MainInsideMapFragment;
import com.evmetia.medinav3.main.MainWebViewFragment;
import com.evmetia.medinav3.map.EditRouteActivity;
import com.evmetia.medinav3.map.MultiMapBrowseActivity;
import com.evmetia.medinav3.map.MultiMapRouteActivity;
import com.evmetia.medinav3.meetme.MeetMeMainActivity;
import com.evmetia.medinav3.meetme.MeetMeUsernameActivity;
import com.evmetia.medinav3.parking.ParkingPlannerActivity;
import com.evmetia.medinav3.parking.SaveMyCarActivity;
import com.evmetia.medinav3.parking.SaveMyCarManualActivity;
import com.evmetia.medinav3.profile.MeetMeProfileActivity;
import com.evmetia.medinav3.profile.ParkingPlaceProfileActivity2;
import com.evmetia.medinav3.profile.PlaceProfileActivity2;
import com.evmetia.medinav3.profile.StaffProfileActivity2;
import com.evmetia.medinav3.report.HousekeepingActivity;
import com.evmetia.medinav3.routebuilder.RouteBuilder;
import com.evmetia.medinav3.search.SearchActivity3;
import com.evmetia.medinav3.search.SearchGroupedListFragment3;
import com.evmetia.medinav3.search.SearchListFragment3;
import com.evmetia.medinav3.settings.DebugInfoFragment2;
import com.evmetia.medinav3.settings.LandmarkReportActivity;
import com.evmetia.medinav3.settings.MainSettingsFragment;
import com.evmetia.medinav3.settings.ReportIssueActivity;
import com.evmetia.medinav3.settings.ReportIssueDescriptionFragment;
import com.evmetia.medinav3.settings.ReportIssueTypeFragment;
import com.evmetia.medinav3.shuttle.ShuttleActivity;
import com.evmetia.medinav3.ui.config.UiConfig;
import com.evmetia.medinav3.update.UpdateVersionActivity;
import com.evmetia.medinav3.utils.WebViewActivity;
import com.evmetia.medinav3.walkthrough.WalkthroughActivity;
import com.evmetia.sdk.data.utils.DbHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Class Factory
 * Holds references for each activity/fragment/helper, keyed by class name.
 */
public abstract class BaseClassFactory {
    /**
     * Each key comes from getName(), so it matches exactly the binary name that Class.forName
     * accepts in put(String), and it follows the class if the class is renamed or moved.
     */
    public static final String CLASS_WALKTHROUGH_ACTIVITY = WalkthroughActivity.class.getName();
    public static final String CLASS_LAUNCHER_ACTIVITY = LauncherActivity3.class.getName();
    public static final String CLASS_START_PERMISSIONS_ACTIVITY = StartPermissionsActivity.class.getName();
    public static final String CLASS_CAMPUS_SELECTION_ACTIVITY = CampusSelectionActivity.class.getName();
    public static final String CLASS_MAIN_DRAWER_ACTIVITY = MainDrawerActivity.class.getName();
    public static final String CLASS_PARKING_PLANNER_ACTIVITY = ParkingPlannerActivity.class.getName();

    public static final String CLASS_SEARCH_ACTIVITY = SearchActivity3.class.getName();
    public static final String CLASS_PLACE_PROFILE_ACTIVITY = PlaceProfileActivity2.class.getName();
    public static final String CLASS_STAFF_PROFILE_ACTIVITY = StaffProfileActivity2.class.getName();
    public static final String CLASS_PARKING_PLACE_PROFILE_ACTIVITY = ParkingPlaceProfileActivity2.class.getName();
    public static final String CLASS_MEETME_PROFILE_ACTIVITY = MeetMeProfileActivity.class.getName();
    public static final String CLASS_MAP_ROUTE_ACTIVITY = MultiMapRouteActivity.class.getName();
    public static final String CLASS_MAP_BROWSE_ACTIVITY = MultiMapBrowseActivity.class.getName();
    public static final String CLASS_EDIT_ROUTE_ACTIVITY = EditRouteActivity.class.getName();
    public static final String CLASS_REPORT_ISSUE_ACTIVITY = ReportIssueActivity.class.getName();
    public static final String CLASS_SAVE_MY_CAR_ACTIVITY = SaveMyCarActivity.class.getName();
    public static final String CLASS_SAVE_MY_CAR_MANUAL_ACTIVITY = SaveMyCarManualActivity.class.getName();
    public static final String CLASS_ROUTE_BUILDER = RouteBuilder.class.getName();
    public static final String CLASS_MAIN_INSIDE_MAP_FRAGMENT = MainInsideMapFragment.class.getName();
    public static final String CLASS_MAIN_DIRECTORY_FRAGMENT = MainDirectoryFragment.class.getName();
    public static final String CLASS_MAIN_WEB_VIEW_FRAGMENT = MainWebViewFragment.class.getName();
    public static final String CLASS_MAIN_CAMPUS_LOCATION_FRAGMENT = MainCampusLocationFragment.class.getName();
    public static final String CLASS_MAIN_SETTINGS_FRAGMENT = MainSettingsFragment.class.getName();
    public static final String CLASS_REPORT_ISSUE_TYPE_FRAGMENT = ReportIssueTypeFragment.class.getName();
    public static final String CLASS_REPORT_ISSUE_DESCRIPTION_FRAGMENT = ReportIssueDescriptionFragment.class.getName();
    public static final String CLASS_SEARCH_LIST_FRAGMENT = SearchListFragment3.class.getName();
    public static final String CLASS_SEARCH_GROUPED_FRAGMENT = SearchGroupedListFragment3.class.getName();
    public static final String CLASS_DEBUG_INFO_FRAGMENT = DebugInfoFragment2.class.getName();
    public static final String CLASS_MEETME_MAIN_ACTIVITY = MeetMeMainActivity.class.getName();
    public static final String CLASS_MEETME_USERNAME_ACTIVITY = MeetMeUsernameActivity.class.getName();
    public static final String CLASS_HOUSEKEEPING_ACTIVITY = HousekeepingActivity.class.getName();
    public static final String CLASS_SEARCH_FAVORITES_ACTIVITY = SearchFavoritesActivity.class.getName();
    public static final String CLASS_MAIN_CONTAINER_ACTIVITY = MainContainerActivity.class.getName();
    /**
     * Given as a string literal instead of a class reference, so this file compiles without that
     * class; registering it with put(String) returns null and leaves the map unchanged if the
     * class is not on the classpath.
     */
    public static final String CLASS_DB_HEALTH_CHECK = "com.evmetia.sdk.cxt_health.ui.sdktest.SdkTestActivity";
    public static final String CLASS_LANDMARK_REPORT_ACTIVITY = LandmarkReportActivity.class.getName();

    public static final String CLASS_SHUTTLE_TRACKER_ACTIVITY = ShuttleActivity.class.getName();

    public static final String CLASS_DEBUG_PANEL_FRAGMENT = DebugPanelFragment.class.getName();

    public static final String CLASS_WEB_VIEW_ACTIVITY = WebViewActivity.class.getName();

    public static final String CLASS_UPDATE_VERSION_ACTIVITY = UpdateVersionActivity.class.getName();


    /**
     * Holds one Class per key; a second put with the same key replaces the earlier entry, so the
     * last registration wins.
     */
    protected Map<String, Class<?>> classMap;

    /**
     * Package-private, so only subclasses in this package can be created. Because the map is a
     * HashMap, the order of the put calls below does not affect lookups.
     */
    BaseClassFactory() {
        // Must be created before any put call, which writes into it.
        classMap = new HashMap<>();

        // ACTIVITY
        put(CLASS_WALKTHROUGH_ACTIVITY);
        put(CLASS_LAUNCHER_ACTIVITY);
        put(CLASS_START_PERMISSIONS_ACTIVITY);
        put(CLASS_CAMPUS_SELECTION_ACTIVITY);
        put(CLASS_MAIN_DRAWER_ACTIVITY);
        put(CLASS_PARKING_PLANNER_ACTIVITY);
        put(CLASS_SEARCH_ACTIVITY);
        put(CLASS_PLACE_PROFILE_ACTIVITY);
        put(CLASS_STAFF_PROFILE_ACTIVITY);
        put(CLASS_PARKING_PLACE_PROFILE_ACTIVITY);
        put(CLASS_MEETME_PROFILE_ACTIVITY);
        put(CLASS_MAP_ROUTE_ACTIVITY);
        put(CLASS_MAP_BROWSE_ACTIVITY);
        put(CLASS_EDIT_ROUTE_ACTIVITY);
        put(CLASS_REPORT_ISSUE_ACTIVITY);
        put(CLASS_SAVE_MY_CAR_ACTIVITY);
        put(CLASS_SAVE_MY_CAR_MANUAL_ACTIVITY);
        // HELPER
        put(CLASS_ROUTE_BUILDER);
        // FRAGMENT
        put(CLASS_MAIN_INSIDE_MAP_FRAGMENT);
        put(CLASS_MAIN_DIRECTORY_FRAGMENT);
        put(CLASS_MAIN_WEB_VIEW_FRAGMENT);
        put(CLASS_MAIN_CAMPUS_LOCATION_FRAGMENT);
        put(CLASS_MAIN_SETTINGS_FRAGMENT);
        put(CLASS_REPORT_ISSUE_TYPE_FRAGMENT);
        put(CLASS_REPORT_ISSUE_DESCRIPTION_FRAGMENT);
        // LIST FRAGMENT
        put(CLASS_SEARCH_LIST_FRAGMENT);
        put(CLASS_SEARCH_GROUPED_FRAGMENT);
        put(CLASS_DEBUG_INFO_FRAGMENT);
        put(CLASS_SEARCH_FAVORITES_ACTIVITY);
        // MeetMe
        put(CLASS_MEETME_MAIN_ACTIVITY);
        put(CLASS_MEETME_USERNAME_ACTIVITY);
        put(CLASS_HOUSEKEEPING_ACTIVITY);
        put(CLASS_MAIN_CONTAINER_ACTIVITY);
        put(CLASS_LANDMARK_REPORT_ACTIVITY);
        put(CLASS_SHUTTLE_TRACKER_ACTIVITY);
        put(CLASS_DEBUG_PANEL_FRAGMENT);

        put(CLASS_UPDATE_VERSION_ACTIVITY);
    }

    /**
     * Each call returns a new object rather than a shared one; subclasses override these methods
     * to supply their own implementations.
     */
    public BaseAppHelper buildAppHelper() {
        return new AppHelper();
    }

    public UiConfig buildUiConfig() {
        return new UiConfig();
    }

    /**
     * Passes the context and database name straight through to the DbHelper constructor.
     */
    public DbHelper buildDbHelper(Context context, String databaseName) {
        return new DbHelper(context, databaseName);
    }

    /**
     * Creates a new instance of the class registered under the given key.
     * @param key registered class name
     * @return the new instance, or null if the key is unknown or instantiation fails
     */
    public Object build(String key) {
        // A key that was never registered, or was registered with a null class, gives null here
        // and takes the "Unable to find class" branch.
        Class<?> theClass = classMap.get(key);
        try {
            if (theClass == null) {
                Log.e(BaseClassFactory.class.getSimpleName(), "Unable to find class: " + key);
                return null;
            }
            // Class.newInstance needs an accessible no-argument constructor. A missing or
            // inaccessible one ends in the catch below and the method returns null. Exceptions
            // thrown by the constructor itself are not caught here and pass to the caller.
            return theClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the registered Class without creating an instance, or null for an unknown key.
     */
    public Class<?> get(String key) {
        return classMap.get(key);
    }

    /**
     * Loads the class with the given name and registers it under that name.
     * @param key fully qualified class name
     * @return the loaded class, or null if it cannot be found
     */
    public Class<?> put(String key) {
        Class<?> theClass = null;
        try {
            // Needs the binary name, with '$' for nested classes, which is the form getName()
            // gives.
            theClass = Class.forName(key);
            // Reached only when loading succeeds, so a failed load never leaves a null entry.
            classMap.put(key, theClass);
        } catch (ClassNotFoundException e) {
            // Failure is only printed; the caller learns of it only through the null return value.
            e.printStackTrace();
        }
        return theClass;
    }

    /**
     * Registers a class without loading it by name, and the key need not match the class's own
     * name. For example, put(CLASS_SEARCH_ACTIVITY, Other.class) makes
     * build(CLASS_SEARCH_ACTIVITY) return a new Other. Passing null stores a null entry, which
     * build then reports as not found.
     */
    public Class<?> put(String key, Class<?> theClass) {
        classMap.put(key, theClass);
        return theClass;
    }
}
