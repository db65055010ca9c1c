/*
 * Holds the app-wide helper state and utilities for the navigation app: the selected map id, debug
 * mode, default parking place and per-session flags, plus config defaults written once in
 * onApplicationInit. The selected map id drives most of the other methods, because each one that
 * builds a MapDao, picks a venue or restarts location tracking reads it through App.helper().
 * Query helpers resolve a DbQuery by key from the UI config or the local queries table, run it
 * against the map or staff database, and turn cursor rows into places, addresses or URLs. Venue
 * getters parse the venue's JSON config string key by key and return null or a default when a key
 * is absent. Location tracking restarts are posted to the main looper after a delay, and
 * screenshot reports go out through an async upload followed by a local broadcast.
 */
package com.evmetia.medinav3;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evmetia.medinav3.data.DbQuery;
import com.evmetia.medinav3.data.config.FloorConfig;
import com.evmetia.medinav3.data.config.VenueConfig;
import com.evmetia.medinav3.data.model.CustomAlert;
import com.evmetia.medinav3.data.staff.dao.StaffDao;
import com.evmetia.medinav3.data.staff.model.Staff;
import com.evmetia.medinav3.data.staff.model.StaffPlace;
import com.evmetia.medinav3.launch.DeepLinkHandler;
import com.evmetia.medinav3.ui.config.UiConfigDirectoryTile;
import com.evmetia.medinav3.ui.config.UiConfigMap;
import com.evmetia.medinav3.ui.config.UiConfigQueries;
import com.evmetia.medinav3.ui.config.UiQuery;
import com.evmetia.medinav3.utils.ImageUtils;
import com.evmetia.medinav3.utils.JsonUtils;
import com.evmetia.medinav3.utils.ScreenshotUtils;
import com.evmetia.medinav3.utils.SharedPreferencesUtils;
import com.evmetia.medinav3.utils.UploadFileAsyncTask;
import com.evmetia.sdk.EvmetiaSdk;
import com.evmetia.sdk.core.Config;
import com.evmetia.sdk.core.CoreKit;
import com.evmetia.sdk.core.model.Address;
import com.evmetia.sdk.core.model.Building;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.MapInfo;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.core.utils.FileHelper;
import com.evmetia.sdk.core.utils.SpeechHelper;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.evmetia.sdk.data.enums.PlacePositionType;
import com.evmetia.sdk.data.utils.DbHelper;
import com.evmetia.sdk.data.utils.DbQueryHandler;
import com.evmetia.sdk.location.LocationKit;
import com.evmetia.sdk.location.model.RegionAlert;
import com.evmetia.sdk.map.MapKit;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extend this class to implement any helper methods that are specific to this application.
 */
public abstract class BaseAppHelper {

    /**
     * Log tag taken from the class's simple name, shared by every log call below.
     */
    private final static String TAG = BaseAppHelper.class.getSimpleName();

    /**
     * Shared-preferences key under which the debug flag persists, so onApplicationInit can restore
     * it on the next launch.
     */
    public static final String DEBUG_MODE_PREFERENCE_KEY = "debug_mode_enabled";

    /**
     * In-memory copy of the debug flag: loaded in onApplicationInit and written through to
     * preferences by setDebugMode.
     */
    private boolean debugMode = false;
    /**
     * -1 means no map has been chosen yet; getCurrentCampusFirebaseId checks for this value and
     * falls back to the MapKit default map.
     */
    private int selectedMapId = -1;
    /**
     * Only holds a place whose location type is a parking type, or null; setDefaultParkingPlace
     * enforces this.
     */
    private Place defaultParkingPlace;
    /**
     * Created in onApplicationInit; sendLogWithScreenshot dereferences it, so that init must run
     * before any screenshot report.
     */
    private ScreenshotUtils screenshotUtils;
    private DeepLinkHandler deepLinkHandler;
    /**
     * Per-process flags with no persistence: they start false on every launch and change only
     * through their setters.
     */
    private boolean shownEmergencyAlert = false;
    private boolean carSavedOnThisSession = false;


    /**
     * Get the application configuration
     */
    public Config config() {
        // Delegates to the application-level config, so values written here and through
        // App.config() are the same store.
        return App.config();
    }

    public int getSelectedMapId() {
        return selectedMapId;
    }

    /**
     * MapKit is told the new id on every call, but location tracking restarts only when the value
     * actually changes, which keeps repeated selections of the same map from tearing down a
     * running provider. Example: selectedMapId 3, setSelectedMapId(3) only re-sets MapKit;
     * setSelectedMapId(5) also restarts tracking.
     */
    public void setSelectedMapId(int mapId) {
        int prevValue = this.selectedMapId;
        this.selectedMapId = mapId;
        MapKit.setSelectedMapId(mapId);

        if (prevValue != this.selectedMapId){
            Log.e(TAG, "BaseAppHelper.setSelectedMapId("+mapId+")");
            App.helper().restartLocationTracking();
        }
    }

    public Place getDefaultParkingPlace() {
        return defaultParkingPlace;
    }

    /**
     * A null argument is ignored and the previous default stays. A non-null place that is not a
     * parking type clears the default instead of keeping the old one.
     */
    public void setDefaultParkingPlace(Place defaultParkingPlace) {
        if (defaultParkingPlace != null){
            if(PlaceLocationType.isParking(defaultParkingPlace.getLocationType())){
                this.defaultParkingPlace = defaultParkingPlace;
            } else {
                Log.d(TAG, "setDefaultParkingPlace: Not a Parking Place " + defaultParkingPlace.toString());
                this.defaultParkingPlace = null;
            }
        }
    }

    /**
     * Any initialisation of stuff that is global to the app.
     */
    public void onApplicationInit(){
        // Debug mode is restored from preferences; a missing entry reads as null and is treated as
        // false. The screenshot and deep-link helpers are built next, from the application context
        // only, so they can outlive any Activity. After that come fixed config defaults that later
        // code reads back by key.
        Boolean savedDebugMode = (Boolean) SharedPreferencesUtils.getFromPreferences(App.get(), DEBUG_MODE_PREFERENCE_KEY, Boolean.class);
        if (savedDebugMode == null){
            savedDebugMode = false;
        }
        debugMode = savedDebugMode;

        //shared objects that don't need a reference to Activity
        screenshotUtils = new ScreenshotUtils(App.get());

        deepLinkHandler = new DeepLinkHandler(App.get());

        // Several of these keys are read again in this class: wheelchair_access_enabled by
        // loadVenueConfigurations and getVenueWheelchairConfig, CONFIG_ENABLE_FIREBASE_QUERIES by
        // getQueryFromKey, CONFIG_ENABLE_LOCATION_SYNC by startLocationProviderTracking,
        // voice_instructions_replacements by speakInstructions.
        App.config().put("map_default_layer_map_id", "outside");

        App.config().put("config_voice_enabled", true);

        // Only a starting value: loadVenueConfigurations overwrites it with the venue's setting
        // unless the user has saved an accessible-route preference.
        App.config().put("wheelchair_access_enabled", true);

        App.config().put("CONFIG_PARKING_PLANNER_ENABLED", true);

        App.config().put("map_nearest_me_units", "ft");

        App.config().put("CONFIG_ENABLE_ROUTE_END_SURVEY", false);

        //Add permission screen settings at the end
        App.config().put("CONFIG_ENABLE_SETTINGS_PERMISSIONS", true);

        App.config().put("CONFIG_ENABLE_SETTINGS_SURVEYS", false);

        //override default timeout for getting a gps fix
        App.config().put("millis_to_accept_gps", 300_000);

        //Enable route snapping
        App.config().put("snap_to_route_enabled", true);

        App.config().put("registration_waypoint_enabled", true);
        //Disable visual landmark display.
        App.config().put("display_visual_landmarks", false);
        //Disable location sync (server communication).
        App.config().put("CONFIG_ENABLE_LOCATION_SYNC", false);
        // The remaining keys are consumed elsewhere; the step and threshold values are stored with
        // the units their key names carry.
        App.config().put("CONFIG_SDK_LIBRARY_APP", true);
        App.config().put("CONFIG_NORMAL_STEP_MIN_FEET", 25);
        App.config().put("CONFIG_NEXT_INSTRUCTION_THRESHOLD_METERS", 4.0D);
        App.config().put("CONFIG_PREVIOUS_INSTRUCTION_THRESHOLD_METERS", 3.5D);
        App.config().put("CONFIG_HAS_PRIVACY_POLICY", false);
        App.config().put("CONFIG_ENABLE_INSIDE_MAP_PARKING_PLANNER", true);

        App.config().put("CONFIG_ENABLE_RECOMMENDED_ENTRANCE", true);

        //ENABLE STAFF GLOBAL SEARCH
        App.config().put("CONFIG_ENABLE_STAFF_GLOBAL_SEARCH", true);

        //Enable Firebase Queries
        App.config().put("CONFIG_ENABLE_FIREBASE_QUERIES", true);

        //Spoken replacements for abbreviations in voice instructions
        HashMap<String, String> zipCodeReplacement = new HashMap<>();
        // Keys are matched as whole words by speakInstructions, so "EC" is replaced in "Go to EC"
        // but not inside "ECHO".
        zipCodeReplacement.put("MAB", "M.A.B.");
        zipCodeReplacement.put("MOB", "M.O.B.");
        zipCodeReplacement.put("EC", "Emergency Center");
        zipCodeReplacement.put("EEG", "E-E-G");

        // Stored as a HashMap because speakInstructions casts the config object back to that exact
        // type.
        App.config().put("voice_instructions_replacements", zipCodeReplacement);

    }

    /**
     * Whether the app is in debug mode i.e. some features are only visible or enabled.
     */
    public boolean isDebugModeEnabled() {
        // Reflects the value restored at init or the last setDebugMode call.
        return debugMode;
    }

    /**
     * Updates memory and preferences together, so the flag survives a restart.
     */
    public void setDebugMode(boolean isEnabled) {
        this.debugMode = isEnabled;
        SharedPreferencesUtils.saveToPreferences(App.get(), DEBUG_MODE_PREFERENCE_KEY, isEnabled);
    }


    public ScreenshotUtils getScreenshotUtils() {
        return screenshotUtils;
    }

    /**
     * Lets callers replace the instance built in onApplicationInit, which sendLogWithScreenshot
     * reads through App.helper().
     */
    public void setScreenshotUtils(ScreenshotUtils screenshotUtils) {
        this.screenshotUtils = screenshotUtils;
    }

    public DeepLinkHandler getDeepLinkHandler() {
        return deepLinkHandler;
    }

    /**
     * Stopping is posted to the main looper, so it runs after the current main-thread work, not
     * inside this call. A null provider, meaning not yet initialised, is skipped.
     */
    public void stopLocationTracking() {
        Log.e(TAG, "BaseAppHelper.stopLocationTracking");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (LocationKit.getLocationProvider() != null){
                    LocationKit.getLocationProvider().stopTracking();
                }
            }
        });
    }

    public void restartLocationTracking(){

        // Reads the location API key and PDB path for the selected map. A map with no MapInfo or
        // an empty key leaves tracking untouched. When the key differs from the one in CoreKit
        // config, both config values are replaced and the running provider is stopped before the
        // delayed start. When the key is unchanged, the PDB path is not rewritten.
        SysHelper.logMethod(10);
        Log.e(TAG, "BaseAppHelper.restartLocationTracking-1");

        //Manually obtain the API key and PDB path from the MapKit
        MapInfo mapInfo = MapKit.getMapInfoForId(getSelectedMapId());
        if (mapInfo == null) {
            Log.e(TAG, "BaseAppHelper.restartLocationTracking-1: unknown MapInfo for mapId="+getSelectedMapId());
            return;
        }

        String activeApiKey = CoreKit.config().getString("api_key", null);
        String newApiKey = mapInfo.getPolestarApiKey();
        String newPdbPath = mapInfo.getPolestarPdbPath();

        // An empty key ends the restart here, so a running provider for a previous map keeps
        // going.
        if (TextUtils.isEmpty(newApiKey)){
            //No point on restarting if the map has no POLESTAR key!
            return;
        }

        //Override the API key in the config and stop tracking if it has changed
        if (!newApiKey.equals(activeApiKey)){
            // The path is written together with the key so the provider never pairs a new key with
            // the old map's path.
            CoreKit.config().put("api_key", newApiKey);
            CoreKit.config().put("pdb_path", newPdbPath);
            if (LocationKit.getLocationProvider() != null) {
                LocationKit.getLocationProvider().stopTracking();
            }
        }

        Log.e(TAG, "BaseAppHelper.restartLocationTracking-2");
        // Passing whether the provider is null tells the delayed start to call LocationKit.init
        // first; an existing provider is reused.
        startLocationProviderTracking(LocationKit.getLocationProvider() == null, newApiKey);
    }

    /**
     * Tests the app location providers with a POI from the map identified by parameter mapId
     * @param mapId map containing the POI.
     * @param poiId POI to use in the simulated location.
     * @param repeat Whether to repeat the simulation or not.
     */
    public void testLocationPlace(int mapId, String poiId, boolean repeat) {
        // The DAO is built for the selected map while the place is looked up by the mapId
        // argument. Nothing happens when no place matches poiId.
        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        Place place = mapDao.getPlaceInVenueByMapId(mapId, poiId);
        if (place != null){
            // The place's own coordinate object is changed in place; it is marked inside and given
            // the map ids of its floor and building when those rows exist.
            LocationCoordinate currentLocation = place.getGeoLocation();
            currentLocation.setInside(true);

            Floor floor = mapDao.getFloor(place.getFloorID());
            if (floor != null) {
                currentLocation.setFloorId(floor.getMapId());

                Building building = mapDao.getBuilding(floor.getBuildingId());
                if (building != null) {
                    currentLocation.setBuildingId(building.getMapId());
                }
            }

            testLocationSingle(currentLocation, repeat);
        }
    }

    /**
     * Tests the app location providers with a single location.
     * @param geoLocation geo location to simulate.
     * @param repeat Whether to repeat the simulation or not.
     */
    public void testLocationSingle(LocationCoordinate geoLocation, boolean repeat) {
        // Wraps one coordinate so single-point and path simulations share the same test-provider
        // call.
        testLocationList(Collections.singletonList(geoLocation), repeat);
    }

    /**
     * Tests the app location providers with a list of geo locations.
     * @param geoLocations array of geo locations to simulate.
     * @param repeat whether to repeat the simulation or not.
     */
    public void testLocationList(List<LocationCoordinate> geoLocations, boolean repeat) {
        // Any running test simulation is stopped first so two simulations never overlap. The
        // selected venue's geofence, or null when there is no venue, is passed as a one-element
        // list, and 2000 and 1000 are handed to the provider unchanged. getLocationProvider() must
        // be non-null here, since it is dereferenced without a check.
        LocationKit.getLocationProvider().stopTestProvider();
        Venue venue = getSelectedVenue();
        List geofence = venue == null ? null : venue.getGeofence();
        LocationKit.getLocationProvider().startTestProvider(2000, 1000, geoLocations, Collections.singletonList(geofence), repeat);
    }

    public void testLocationStop() {
        // Needs an initialised location provider, like testLocationList.
        LocationKit.getLocationProvider().stopTestProvider();
    }

    public void speakInstructions(String instructions) {
        // Applies spoken replacements before handing text to the SDK speech helper. Each key is
        // first tested against the unmodified text, then replaced as a whole word via a \b-bounded
        // regex. Example: "Go to MAB via EC" becomes "Go to M.A.B. via Emergency Center". When
        // replacements are configured, instructions must not be null. Keys are used directly in
        // the regex, so a key with regex metacharacters would be read as a pattern.
        HashMap<String, String> replacements =
                (HashMap<String, String>) App.config().getObject("voice_instructions_replacements");

        if (replacements != null) {
            String originalInstructions = instructions;
            for (Map.Entry entry : replacements.entrySet()) {
                if (originalInstructions.contains(String.valueOf(entry.getKey()))) {
                    String regex = "\\b" + entry.getKey() + "\\b";
                    instructions = instructions.replaceAll(regex, String.valueOf(entry.getValue()));
                }
            }
        }

        SpeechHelper speechHelper = EvmetiaSdk.getSpeechHelper();
        //you can use the build in sdk speech helper or any local text to speech service
        if (!TextUtils.isEmpty(instructions) && speechHelper.isAvailable()) {
            speechHelper.speak(instructions);
        }
    }

    /**
     * Finds the nearest parking place to inPlace. First it limits the search to floors of the same
     * building as inPlace's floor, collected as floor row ids. If that finds nothing, it searches
     * again with no floor ids. A place with no floor id, or floor id "-1", goes straight to the
     * empty floor list. The selected venue must exist, because its id is read without a null
     * check.
     */
    public Place getRecommendedParkingPlace(Place inPlace) {
        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        List<String> floorIds = new ArrayList<>();

        if (TextUtils.isEmpty(inPlace.getFloorID()) || inPlace.getFloorID().equals("-1")) {
            Log.w(TAG, "place " + inPlace.toString() + " does not have a floor id");
        } else {
            Floor currentFloor = mapDao.getFloor(inPlace.getFloorID());
            if (currentFloor != null) {
                for (Floor floor : mapDao.getFloors()) {
                    if (floor.getBuildingId().equals(currentFloor.getBuildingId())) {
                        floorIds.add(String.valueOf(floor.getId()));
                    }
                }
            }
        }

        List<MapDao.NearestPlaceInfo> nearestPlaceInfoList = mapDao.getNearestPlaceListInVenue(App.helper().getSelectedVenue().getID(), inPlace.getGeoLocation(), floorIds, PlaceLocationType.buildParkingList(), 20);
        // Second attempt with the floor-id list cleared, matching the request used when the place
        // has no floor.
        if (nearestPlaceInfoList.isEmpty()) {
            floorIds.clear();
            nearestPlaceInfoList = mapDao.getNearestPlaceListInVenue(App.helper().getSelectedVenue().getID(), inPlace.getGeoLocation(), floorIds, PlaceLocationType.buildParkingList(), 20);
        }

        // Returns the first entry of the DAO's list, or null when both searches came back empty.
        return nearestPlaceInfoList.isEmpty() ? null : nearestPlaceInfoList.get(0).place;
    }

    /**
     * Reads a row from the local queries table by query_key and builds a DbQuery from sql_query,
     * model and the JSON params column. The one-element array lets the anonymous handler hand back
     * its result. Because result[0] is read right after query() returns, it holds the row only if
     * the handler ran during that call. An empty key, no row or an empty sql_query gives null.
     */
    @Deprecated
    private DbQuery getQueryFromKeyQueryDb(final String key) {
        final DbQuery[] result = {null};
        if (!TextUtils.isEmpty(key)) {
            String[] selectionArgs = {key};

            App.db().query("SELECT * FROM queries WHERE query_key = ?", selectionArgs, new DbQueryHandler() {
                @Override
                public void onNewCursor(Cursor cursor) {
                    // Only the first matching row is used; any further rows with the same key are
                    // ignored.
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        String query = getString(cursor, "sql_query");

                        if (TextUtils.isEmpty(query)) {
                            Log.e(TAG, "Unable to get query " + key);
                        } else {
                            DbQuery dbQuery = new DbQuery();
                            dbQuery.setKey(key);
                            dbQuery.setQuery(query);
                            dbQuery.setModel(getString(cursor, "model"));

                            Map<String, String> queryParams = new HashMap<>();
                            String queryParamsString = getString(cursor, "params");
                            if (!TextUtils.isEmpty(queryParamsString)) {
                                // Each params value is stored as a string. If parsing fails
                                // partway, keys read before the error are kept and still set on
                                // the query.
                                try {
                                    JSONObject params = new JSONObject(queryParamsString);
                                    Iterator<String> keys = params.keys();
                                    while (keys.hasNext()) {
                                        String currKey = keys.next();
                                        queryParams.put(currKey, params.getString(currKey));
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "getQueryFromKeyQueryDb: Invalid query params value: " + queryParamsString, e);
                                }

                                dbQuery.setParams(queryParams);
                            }

                            result[0] = dbQuery;
                        }
                    }
                    cursor.close();
                }
            });
        }

        return result[0];
    }

    /**
     * Looks the key up in the UI config's query map and copies query, model and params into a new
     * DbQuery. Null is returned for an empty key, a missing query config or map, or an unknown
     * key; only the unknown-key case is logged.
     */
    private DbQuery getQueryFromKeyFirebase(String key) {
        if (!TextUtils.isEmpty(key)) {
            UiConfigQueries cfgQueries = App.ui().getQueries();
            if (cfgQueries != null) {
                Map<String, UiQuery> uiQueryMap = cfgQueries.getAll();
                if (uiQueryMap != null) {
                    UiQuery uiQuery = uiQueryMap.get(key);

                    if (uiQuery != null) {
                        DbQuery dbQuery = new DbQuery();
                        dbQuery.setKey(key);
                        dbQuery.setQuery(uiQuery.getQuery());
                        dbQuery.setModel(uiQuery.getModel());
                        dbQuery.setParams(uiQuery.getParams());

                        return dbQuery;
                    }

                    Log.e(TAG, "Unable to get query in firebase: " + key);
                }
            }

        }

        return null;
    }

    /**
     * With the flag on, which is also its default, the UI-config query wins and the queries table
     * is the fallback. With the flag off, only the table is consulted. Both paths return null when
     * neither source has the key.
     */
    public DbQuery getQueryFromKey(String key) {
        if (App.config().getBoolean("CONFIG_ENABLE_FIREBASE_QUERIES", true)) {
            DbQuery dbQuery = getQueryFromKeyFirebase(key);
            if (dbQuery != null) {
                return dbQuery;
            }

            return getQueryFromKeyQueryDb(key);
        }

        return getQueryFromKeyQueryDb(key);
    }

    /**
     * Runs the query after its parameters are applied and maps each row to a Place. Models
     * containing "staff" are run against a separate database named model + ".db", for example
     * "staff" becomes "staff.db". Those rows become StaffPlace objects holding a Staff and
     * carrying the staff location type. Every other model runs against the selected map's
     * database. The list is filled inside the handler and returned empty if the handler never
     * runs.
     */
    public List<Place> getPlacesFromQuery(DbQuery dbQuery) {
        final List<Place> places = new ArrayList<>();
        String query = dbQuery.getQueryWithParams();

        if (!TextUtils.isEmpty(dbQuery.getModel()) && dbQuery.getModel().contains("staff")) {
            DbHelper dbHelper = App.factory().buildDbHelper(App.get(), dbQuery.getModel() + ".db");
            StaffDao staffDao = new StaffDao(dbHelper);

            staffDao.query(query, new DbQueryHandler() {
                @Override
                public void onNewCursor(Cursor cursor) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        // Staff columns are looked up with getColumnIndex, unlike the map branch's
                        // getColumnIndexOrThrow, so the query must select every one of these
                        // columns.
                        int id = cursor.getInt(cursor.getColumnIndex("id"));
                        String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
                        String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
                        String middleName = cursor.getString(cursor.getColumnIndex("middle_name"));
                        String additionalInfo = cursor.getString(cursor.getColumnIndex("additional_info"));
                        String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
                        String config = cursor.getString(cursor.getColumnIndex("config"));

                        StaffPlace staffPlace = new StaffPlace();
                        Staff staff = new Staff();
                        staff.setId(id);
                        staff.setFirstName(firstName);
                        staff.setMiddleName(middleName);
                        staff.setLastName(lastName);
                        staff.setAdditionalInfo(additionalInfo);
                        staff.setImageUrl(imageUrl);
                        staff.setConfig(config);
                        staffPlace.setStaff(staff);

                        staffPlace.setLocationType(PlaceLocationType.buildStaff().getId());

                        places.add(staffPlace);

                        cursor.moveToNext();
                    }

                    cursor.close();
                }
            });


        } else {
            // Inside the handler below, mapId is a local String from the map_id column and shadows
            // this int.
            int mapId = App.helper().getSelectedMapId();
            MapDao mapDao = new MapDao(mapId);

            mapDao.query(query, new DbQueryHandler() {
                @Override
                public void onNewCursor(Cursor cursor) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        // getColumnIndexOrThrow throws IllegalArgumentException when a column is
                        // absent, so map queries must return all of these columns. place_tags,
                        // config and position are read through the handler's getString helper
                        // instead.
                        Integer id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                        String mapId = cursor.getString(cursor.getColumnIndexOrThrow("map_id"));
                        Integer placeLocationTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("place_location_type_id"));
                        String floorId = cursor.getString(cursor.getColumnIndexOrThrow("floor_id"));
                        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        Double sceneLat = cursor.getDouble(cursor.getColumnIndexOrThrow("scene_lat"));
                        Double sceneLong = cursor.getDouble(cursor.getColumnIndexOrThrow("scene_long"));
                        Double sceneAlt = cursor.getDouble(cursor.getColumnIndexOrThrow("scene_alt"));
                        Double geoLat = cursor.getDouble(cursor.getColumnIndexOrThrow("geo_lat"));
                        Double geoLong = cursor.getDouble(cursor.getColumnIndexOrThrow("geo_long"));
                        Double geoAlt = cursor.getDouble(cursor.getColumnIndexOrThrow("geo_alt"));
                        Integer modVenueId = cursor.getInt(cursor.getColumnIndexOrThrow("mod_venue_id"));
                        String placeTags = getString(cursor, "place_tags");
                        String config = getString(cursor, "config");
                        String position = getString(cursor, "position");

                        Place place = new Place();
                        place.setId(id);
                        place.setMapID(mapId);
                        place.setLocationType(placeLocationTypeId);
                        place.setFloorID(floorId);
                        place.setName(name);
                        place.setTags(placeTags);
                        place.setConfig(config);
                        place.setVenueID(modVenueId);
                        // A place counts as inside only when position exactly equals the Inside
                        // enum name; empty or any other value means outside.
                        place.setInside(!TextUtils.isEmpty(position) &&
                                position.equals(PlacePositionType.Inside.name()));

                        // These values are autoboxed from getDouble, so they are never null and
                        // every row gets a geo location built from the three geo columns.
                        if (geoLat != null && geoLong != null && geoAlt != null) {
                            place.setGeoLocation(new LocationCoordinate(geoLat, geoLong, geoAlt, true));
                        }

                        places.add(place);

                        cursor.moveToNext();
                    }

                    cursor.close();
                }
            });
        }

        return places;
    }

    /**
     * A null query or one whose parameterised SQL is empty yields an empty list. Otherwise the SQL
     * always runs on the selected map's database, whatever the model says, and every row must
     * include the six address columns.
     */
    public List<Address> getAddressesFromQuery(DbQuery dbQuery) {
        final List<Address> addresses = new ArrayList<>();
        if (dbQuery != null) {
            String query = dbQuery.getQueryWithParams();
            if (!TextUtils.isEmpty(query)) {
                int mapId = App.helper().getSelectedMapId();
                MapDao mapDao = new MapDao(mapId);
                mapDao.query(query, new DbQueryHandler() {
                    @Override
                    public void onNewCursor(Cursor cursor) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            String street1 = cursor.getString(cursor.getColumnIndexOrThrow("street1"));
                            String street2 = cursor.getString(cursor.getColumnIndexOrThrow("street2"));
                            String postCode = cursor.getString(cursor.getColumnIndexOrThrow("postcode"));
                            String concatenatedAddress = cursor.getString(cursor.getColumnIndexOrThrow("concatenated_address"));
                            String addressType = cursor.getString(cursor.getColumnIndexOrThrow("address_type"));
                            String modVenueId = cursor.getString(cursor.getColumnIndexOrThrow("mod_venue_id"));

                            Address address = new Address();
                            address.setStreetOne(street1);
                            address.setStreetTwo(street2);
                            address.setPostCode(postCode);
                            address.setConcatenatedAddress(concatenatedAddress);
                            address.setAddressType(addressType);
                            address.setVenueId(modVenueId);

                            addresses.add(address);
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                });
            }
        }

        return addresses;
    }

    /**
     * Convenience overload for callers that do not need to know the upload outcome.
     */
    public void sendLogWithScreenshot(Activity activity) {
        sendLogWithScreenshot(activity, null);
    }

    public void sendLogWithScreenshot(final Activity activity, final SendLogWithScreenshotListener listener) {
        // When the screenshot helper is not yet initialised, this call only initialises it with
        // the activity and returns: no capture, no upload and no listener callback. A second call
        // is needed to send a report.
        if (!App.helper().getScreenshotUtils().isInitialized()) {
            App.helper().getScreenshotUtils().init(activity);
        } else {
            App.helper().getScreenshotUtils().startScreenShot(new ScreenshotUtils.ScreenshotListener() {
                @Override
                public void OnSuccess(Bitmap bitmap) {
                    // The capture is written as JPEG at quality 80 to a new image file from
                    // ImageUtils, then uploaded by path. If either the file or the bitmap is null,
                    // the failure is only logged and the listener is not called.
                    File imageFile = ImageUtils.createImageFile(activity);
                    if (imageFile != null && bitmap != null) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                        byte[] bitmapData = bos.toByteArray();

                        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                            fos.write(bitmapData);
                            fos.flush();

                            new UploadFileAsyncTask().setEventListener(new UploadFileAsyncTask.EventListener() {
                                @Override
                                public void uploadFinished(JSONObject response) {
                                    // A response without an "error" field counts as a failure
                                    // because the default is true. On success, the returned
                                    // file_url rides along as SCREENSHOT_URL in a forced report
                                    // broadcast, a toast confirms it and the listener is told.
                                    if (!response.optBoolean("error", true)) {
                                        String fileUrl = response.optString("file_url", null);
                                        HashMap<String, String> attrs = new HashMap<>();
                                        attrs.put("SCREENSHOT_URL", fileUrl);
                                        App.helper().forceReport(attrs);
                                        Toast.makeText(App.get(), activity.getString(R.string.log_report_sent), Toast.LENGTH_SHORT).show();
                                        if (listener != null) {
                                            listener.onSuccess();
                                        }
                                    } else {
                                        String errorMessage = "There was an error uploading the image:" + response.optString("message");
                                        Toast.makeText(App.get(), errorMessage, Toast.LENGTH_LONG).show();
                                        Log.e(TAG, errorMessage);
                                        if (listener != null) {
                                            listener.onFailure(errorMessage);
                                        }
                                    }
                                }

                                @Override
                                public void publishProgress(int progress) {
                                }
                            }).execute(imageFile.getPath());
                        } catch (Exception e) {
                            String errorMessage = "There was a problem saving bitmap to file:" + e.getMessage();
                            Log.e(TAG, errorMessage, e);
                            if (listener != null) {
                                listener.onFailure(errorMessage);
                            }
                        }
                    } else {
                        Log.e(TAG, "There was a problem creating the image bitmap or file");
                    }
                }
            });
        }
    }

    /**
     * Expects the config object "tile_categories_override" to be a map from query key to a map
     * keyed by map id. The inner lookup passes an autoboxed int, so those inner keys must be
     * Integer values for a match. Returns the category list for the current map, or null when the
     * config, the query key or the map entry is missing.
     */
    public List<PlaceLocationType> getOverrideCategoriesForQuery(String queryKey) {
        Map overrides = (Map) App.config().getObject("tile_categories_override", null);

        if (overrides != null && overrides.containsKey(queryKey)
                && ((Map) overrides.get(queryKey)).containsKey(App.helper().getSelectedMapId())) {
            return (List<PlaceLocationType>) ((Map) overrides.get(queryKey)).get(App.helper().getSelectedMapId());
        }

        return null;
    }

    /**
     * Keeps, in DAO order, every location type that reports itself as a nearest-me type for the
     * selected venue.
     */
    public List<PlaceLocationType> getNearestMeCategories() {
        List<PlaceLocationType> locationTypes = new ArrayList<>();
        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        for (PlaceLocationType type : mapDao.getAllPlaceLocationType()) {
            if (type.isNearestMe(App.helper().getSelectedVenue())) {
                locationTypes.add(type);
            }
        }
        return locationTypes;
    }

    /**
     * Like the other venue URL getters below, parses the venue's JSON config on each call.
     * JSONObject.getString throws when the key is missing, so an absent key, or config text that
     * is not JSON, is logged and gives null. A null venue or empty config also gives null without
     * logging.
     */
    public String getVenueFaqUrl(Venue venue) {
        String faqUrl = null;
        if (venue != null && !TextUtils.isEmpty(venue.getConfig())) {
            try {
                JSONObject jsonObject = new JSONObject(venue.getConfig());
                faqUrl = jsonObject.getString("faqs_url");
            } catch (JSONException e) {
                Log.e(TAG, "getVenueFaqUrl: Error while reading config value for Venue: " + venue.getName(), e);
            }
        }

        return faqUrl;
    }

    /**
     * Reads survey_url with the same null-on-missing behaviour as getVenueFaqUrl.
     */
    public String getVenueSurveyUrl(Venue venue) {
        String surveyUrl = null;
        if (venue != null && !TextUtils.isEmpty(venue.getConfig())) {
            try {
                JSONObject jsonObject = new JSONObject(venue.getConfig());
                surveyUrl = jsonObject.getString("survey_url");
            } catch (JSONException e) {
                Log.e(TAG, "getVenueSurveyUrl: Error while reading config value for Venue: " + venue.getName(), e);
            }
        }
        return surveyUrl;
    }

    /**
     * Reads news_url from the venue config; null when the venue, config or key is missing.
     */
    public String getVenueNewsUrl(Venue venue) {
        String newsUrl = null;
        if (venue != null && !TextUtils.isEmpty(venue.getConfig())) {
            try {
                JSONObject jsonObject = new JSONObject(venue.getConfig());
                newsUrl = jsonObject.getString("news_url");
            } catch (JSONException e) {
                Log.e(TAG, "getVenueNewsUrl': Error while reading config value for Venue: " + venue.getName(), e);
            }
        }
        return newsUrl;
    }

    /**
     * Reads compass_faq_url from the venue config; null when the venue, config or key is missing.
     */
    public String getCompassFaqUrl(Venue venue) {
        String compassFaqUrl = null;
        if (venue != null && !TextUtils.isEmpty(venue.getConfig())) {
            try {
                JSONObject jsonObject = new JSONObject(venue.getConfig());
                compassFaqUrl = jsonObject.getString("compass_faq_url");
            } catch (JSONException e) {
                Log.e(TAG, "getCompassFaqUrl: Error while reading config value for Venue: " + venue.getName(), e);
            }
        }
        return compassFaqUrl;
    }

    /**
     * Reads the same faqs_url key as getVenueFaqUrl and returns the same value for the same venue.
     */
    public String getFaqsUrl(Venue venue) {
        String faqsUrl = null;
        if (venue != null && !TextUtils.isEmpty(venue.getConfig())) {
            try {
                JSONObject jsonObject = new JSONObject(venue.getConfig());
                faqsUrl = jsonObject.getString("faqs_url");
            } catch (JSONException e) {
                Log.e(TAG, "getFaqsUrl: Error while reading config value for Venue: " + venue.getName(), e);
            }
        }
        return faqsUrl;
    }

    /**
     * Deserialises the whole venue config into VenueConfig and follows permission screen, then
     * privacy, then value. Any missing link in that chain, or a null venue, returns null.
     */
    public String getPrivacyPolicyUrl(Venue venue) {
        if (venue != null) {
            String jsonTxt = venue.getConfig();
            VenueConfig cfg = JsonUtils.jsonToObject(new TypeToken<VenueConfig>() {
            }, jsonTxt);

            if (cfg != null && cfg.getPermissionScreen() != null) {
                if (cfg.getPermissionScreen().getPrivacy() != null) {
                    return cfg.getPermissionScreen().getPrivacy().getValue();
                }
            }
        }

        return null;
    }

    /**
     * Same path as getPrivacyPolicyUrl, ending at the permission screen's terms entry.
     */
    public String getTermsOfUseUrl(Venue venue) {
        if (venue != null) {
            String jsonTxt = venue.getConfig();
            VenueConfig cfg = JsonUtils.jsonToObject(new TypeToken<VenueConfig>() {
            }, jsonTxt);

            if (cfg != null && cfg.getPermissionScreen() != null) {
                if (cfg.getPermissionScreen().getTerms() != null) {
                    return cfg.getPermissionScreen().getTerms().getValue();
                }
            }
        }

        return null;
    }

    /**
     * A saved "use_accessible_route" preference, even false, means the user has chosen, so the
     * venue's setting is applied only when nothing is saved.
     */
    public void loadVenueConfigurations(Venue venue) {
        Boolean useAccessibleRoute = (Boolean) SharedPreferencesUtils.getFromPreferences(App.get().getApplicationContext(),
                "use_accessible_route", Boolean.class);

        if (useAccessibleRoute == null) {
            App.config().put("wheelchair_access_enabled", getVenueWheelchairConfig(venue));
        }
    }

    /**
     * Starts from the current config value, whose default is true, and overrides it only when the
     * venue config has wheelchair_accessible. A value of 1 means true and any other integer false.
     * A missing key or unparsable config keeps the current value.
     */
    private boolean getVenueWheelchairConfig(Venue venue) {
        boolean wheelchairAccessible = App.config().getBoolean("wheelchair_access_enabled", true);
        if (venue != null && !TextUtils.isEmpty(venue.getConfig())) {
            try {
                JSONObject jsonObject = new JSONObject(venue.getConfig());
                wheelchairAccessible = jsonObject.getInt("wheelchair_accessible") == 1;
            } catch (JSONException e) {
                Log.e(TAG, "getVenueWheelchairConfig: Error while reading config value for Venue: " + venue.getName(), e);
            }
        }

        return wheelchairAccessible;
    }

    /**
     * Returns offroute_threshold_inside as a Double, or null when the venue, config or key is
     * missing, so callers can tell "unset" from zero.
     */
    public Double getVenueOffrouteDistanceThreshold(Venue venue) {
        Double offrouteDistanceThreshold = null;
        if (venue != null && !TextUtils.isEmpty(venue.getConfig())) {
            try {
                JSONObject jsonObject = new JSONObject(venue.getConfig());
                offrouteDistanceThreshold = jsonObject.getDouble("offroute_threshold_inside");
            } catch (JSONException e) {
                Log.e(TAG, "getVenueOffrouteDistanceThreshold: Error while reading config value for Venue: " + venue.getName(), e);
            }
        }

        return offrouteDistanceThreshold;
    }

    /**
     * Returns YHA_Delay as an Integer, or null under the same missing-value rules as the offroute
     * threshold.
     */
    public Integer getVenueYHADelay(Venue venue) {
        Integer yhaDelay = null;
        if (venue != null && !TextUtils.isEmpty(venue.getConfig())) {
            try {
                JSONObject jsonObject = new JSONObject(venue.getConfig());
                yhaDelay = jsonObject.getInt("YHA_Delay");
            } catch (JSONException e) {
                Log.e(TAG, "getVenueYHADelay: Error while reading config value for Venue: " + venue.getName(), e);
            }
        }

        return yhaDelay;
    }

    /**
     * Runs only for models containing "sdk", on the selected map's database. The loop overwrites
     * the holder on each row, so the last row's url wins, and zero rows or another model give
     * null.
     */
    public String getUrlFromQuery(DbQuery dbQuery) {
        final String[] url = new String[1];
        String query = dbQuery.getQueryWithParams();

        if (!TextUtils.isEmpty(dbQuery.getModel()) && dbQuery.getModel().contains("sdk")) {
            int mapId = App.helper().getSelectedMapId();
            MapDao mapDao = new MapDao(mapId);

            mapDao.query(query, new DbQueryHandler() {
                @Override
                public void onNewCursor(Cursor cursor) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        url[0] = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                        cursor.moveToNext();
                    }

                    cursor.close();
                }
            });
        }
        return url[0];
    }

    /**
     * Same shape as getUrlFromQuery, reading the telephone column; the last row's value wins,
     * otherwise null.
     */
    public String getTelephoneUrlFromQuery(DbQuery dbQuery) {
        final String[] url = new String[1];
        String query = dbQuery.getQueryWithParams();

        if (!TextUtils.isEmpty(dbQuery.getModel()) && dbQuery.getModel().contains("sdk")) {
            int mapId = App.helper().getSelectedMapId();
            MapDao mapDao = new MapDao(mapId);

            mapDao.query(query, new DbQueryHandler() {
                @Override
                public void onNewCursor(Cursor cursor) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        url[0] = cursor.getString(cursor.getColumnIndexOrThrow("telephone"));
                        cursor.moveToNext();
                    }

                    cursor.close();
                }
            });
        }
        return url[0];
    }

    /**
     * Fills the three keys appURL, itunesURL and googlePlayURL from the last row returned. The map
     * stays empty when the model lacks "sdk" or no rows come back.
     */
    public Map<String, String> getAppUrlsFromQuery(DbQuery dbQuery) {
        final Map<String, String> urls = new HashMap<>();
        String query = dbQuery.getQueryWithParams();

        if (!TextUtils.isEmpty(dbQuery.getModel()) && dbQuery.getModel().contains("sdk")) {
            int mapId = App.helper().getSelectedMapId();
            MapDao mapDao = new MapDao(mapId);

            mapDao.query(query, new DbQueryHandler() {
                @Override
                public void onNewCursor(Cursor cursor) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        urls.put("appURL", cursor.getString(cursor.getColumnIndexOrThrow("appURL")));
                        urls.put("itunesURL", cursor.getString(cursor.getColumnIndexOrThrow("itunesURL")));
                        urls.put("googlePlayURL", cursor.getString(cursor.getColumnIndexOrThrow("googlePlayURL")));
                        cursor.moveToNext();
                    }

                    cursor.close();
                }
            });
        }
        return urls;
    }

    /**
     * Looks the venue up first through a DAO bound to the selected map id. If that throws or finds
     * nothing, it tries again through the no-argument MapDao with the same id. Exceptions from
     * either attempt are caught and logged, so the result is a venue or null, never a thrown
     * error.
     */
    public Venue getSelectedVenue() {
        int mapId = App.helper().getSelectedMapId();
        MapDao mapDao;
        Venue venue = null;

        try {
            mapDao = new MapDao(mapId);
            venue = mapDao.getVenueByMapId(mapId);
        } catch (Exception e) {
            Log.e(TAG, "getSelectedVenue-1 returns null for mapID = " + getSelectedMapId(), e);
        }

        if (venue == null) {
            try {
                mapDao = new MapDao();
                venue = mapDao.getVenueByMapId(mapId);
            } catch (Exception e) {
                Log.e(TAG, "getSelectedVenue-2 returns null for mapID = " + getSelectedMapId(), e);
            }

            if (venue != null) {
                Log.d(TAG, "getSelectedVenue-2 returns " + venue.getID() + " for mapID = " + MapKit.getDefaultMapId());
            }

        }

        return venue;
    }

    /**
     * Finds the camera viewpoint for the given map and layer in a list of {mapId, layerName, viewpoint} entries.
     */
    private UiConfigMap.CameraViewpoint getCameraViewPoint(Object[] cameraConfigs, int mapId, String layerName) {
        // Entries must be Object arrays of at least three elements in the order Integer map id,
        // String layer name, CameraViewpoint; shorter or null entries are skipped. The layer name
        // is compared without regard to case, and the first match is returned.
        if (cameraConfigs != null) {
            for (Object cameraConfig : cameraConfigs) {
                Object[] entry = (Object[]) cameraConfig;
                if (entry != null && entry.length >= 3) {
                    Integer entryMapId = (Integer) entry[0];
                    String entryLayerName = (String) entry[1];
                    if (entryMapId.intValue() == mapId && entryLayerName.equalsIgnoreCase(layerName)) {
                        return (UiConfigMap.CameraViewpoint) entry[2];
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds camera entries from floors of the selected venue whose JSON config parses to a
     * FloorConfig. An entry is kept only when latitude, longitude, altitude, pitch and heading are
     * all non-NaN. Each entry uses the selected map id and the floor's map id as its layer name,
     * in the layout getCameraViewPoint reads. Any exception while handling one floor only skips
     * that floor. Returns null, not an empty array, when no floor qualifies. The selected venue
     * must exist.
     */
    private Object[] parseFloorCameraJson() {
        List<Object[]> cameraConfigs = new ArrayList<>();
        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        for (Floor floor : mapDao.getFloorsForVenue(getSelectedVenue().getID())) {
            String jsonTxt = floor.getConfig();
            if (jsonTxt != null) {
                try {
                    FloorConfig cfg = JsonUtils.jsonToObject(new TypeToken<FloorConfig>() {
                    }, jsonTxt);

                    if (cfg != null) {
                        Double latitude = cfg.getCameraLatitude();
                        Double longitude = cfg.getCameraLongitude();
                        Double altitude = cfg.getCameraAltitude();
                        Double pitch = cfg.getCameraPitch();
                        Double heading = cfg.getCameraHeading();

                        Log.d(TAG, "Camera config for: " + floor.getMapId() + " -> lat: " + latitude + ", long: "
                                + longitude + ", alt: " + altitude + ", pitch: " + pitch + ", heading: " + heading);

                        if (!Double.isNaN(latitude) && !Double.isNaN(longitude) && !Double.isNaN(altitude)
                                && !Double.isNaN(pitch) && !Double.isNaN(heading)) {
                            UiConfigMap.CameraViewpoint viewpoint = new UiConfigMap.CameraViewpoint(latitude,
                                    longitude, altitude, pitch, heading);
                            cameraConfigs.add(new Object[]{App.helper().getSelectedMapId(), floor.getMapId(), viewpoint});
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "parseFloorCameraJson: Error reading floor camera config", e);
                }
            }
        }

        return cameraConfigs.isEmpty() ? null : cameraConfigs.toArray(new Object[0]);
    }

    /**
     * Reads the CONFIG_MAP_DEFAULT_LAYER_CAMERA array under the venue config's "android" object,
     * or from camera.json in the assets when the venue has none. Each element must give a mapId
     * other than -1, a non-empty layerName and all five viewpoint numbers; others are dropped.
     * Unlike the floor version, this returns an empty array when no element qualifies. It returns
     * null when no array is found or JSON parsing fails.
     */
    private Object[] parseVenueCameraJson() {
        try {
            String jsonTxt = getSelectedVenue().getConfig();
            JSONArray cameraArray = null;
            if (!TextUtils.isEmpty(jsonTxt)) {
                JSONObject androidConfig = new JSONObject(jsonTxt).optJSONObject("android");
                if (androidConfig != null) {
                    cameraArray = androidConfig.optJSONArray("CONFIG_MAP_DEFAULT_LAYER_CAMERA");
                }
            }

            //fall back to the camera configuration bundled in the assets
            if (cameraArray == null) {
                String assetJson = FileHelper.readTextFileFromAssets(App.get(), "camera.json");
                cameraArray = new JSONObject(assetJson).optJSONArray("CONFIG_MAP_DEFAULT_LAYER_CAMERA");
            }

            if (cameraArray != null) {
                List<Object[]> cameraConfigs = new ArrayList<>();
                for (int i = 0; i < cameraArray.length(); i++) {
                    JSONObject obj = cameraArray.getJSONObject(i);
                    int mapId = obj.optInt("mapId", -1);
                    String layerName = obj.optString("layerName");
                    JSONObject viewpointObj = obj.optJSONObject("cameraViewpoint");

                    // NaN marks a missing field, so one absent value, or an absent cameraViewpoint
                    // object, fails the check below.
                    double x = Double.NaN;
                    double y = Double.NaN;
                    double altitude = Double.NaN;
                    double pitch = Double.NaN;
                    double heading = Double.NaN;
                    if (viewpointObj != null) {
                        x = viewpointObj.optDouble("x", Double.NaN);
                        y = viewpointObj.optDouble("y", Double.NaN);
                        altitude = viewpointObj.optDouble("altitude", Double.NaN);
                        pitch = viewpointObj.optDouble("pitch", Double.NaN);
                        heading = viewpointObj.optDouble("heading", Double.NaN);
                    }

                    if (mapId != -1 && !TextUtils.isEmpty(layerName) && !Double.isNaN(x) && !Double.isNaN(y)
                            && !Double.isNaN(altitude) && !Double.isNaN(pitch) && !Double.isNaN(heading)) {
                        // y goes in the first, latitude, slot and x in the second, longitude,
                        // slot, matching the argument order parseFloorCameraJson uses.
                        UiConfigMap.CameraViewpoint viewpoint = new UiConfigMap.CameraViewpoint(y, x, altitude,
                                pitch, heading);
                        cameraConfigs.add(new Object[]{mapId, layerName, viewpoint});
                    }
                }

                return cameraConfigs.toArray(new Object[cameraConfigs.size()]);
            }
        } catch (JSONException e) {
            Log.e(TAG, "parseVenueCameraJson: Error reading venue camera config", e);
        }

        return null;
    }

    /**
     * In-memory per-process flag; a new launch starts at false.
     */
    public boolean wasCarSavedOnThisSession() {
        return carSavedOnThisSession;
    }

    public void setCarSavedOnThisSession(boolean savedOnThisSession) {
        this.carSavedOnThisSession = savedOnThisSession;
    }

    /**
     * Uses the selected map's name, or the MapKit default map's name when no map is selected or
     * its info is missing. The name is trimmed, lowercased and has every space removed, so "Main
     * Campus " becomes "maincampus". Null when neither map has info.
     */
    public String getCurrentCampusFirebaseId() {
        String mapId = null;
        MapInfo mapInfo;

        if (App.helper().getSelectedMapId() != -1) {
            mapInfo = MapKit.getMapInfoForId(App.helper().getSelectedMapId());
            if (mapInfo != null) {
                mapId = mapInfo.getMapName();
            }
        }

        if (mapId == null) {
            mapInfo = MapKit.getMapInfoForId(MapKit.getDefaultMapId());
            if (mapInfo != null) {
                mapId = mapInfo.getMapName();
            }
        }

        return mapId != null ? mapId.trim().toLowerCase().replace(" ", "") : mapId;
    }

    /**
     * Sends the force-report action through LocalBroadcastManager, so only receivers registered in
     * this process get it. Attributes are attached as "customValues" only when the map is non-null
     * and non-empty.
     */
    public void forceReport(HashMap<String, String> attrs) {
        Intent intent = new Intent("medinav-sdk-force-report");
        if (attrs != null && !attrs.isEmpty()) {
            intent.putExtra("customValues", attrs);
        }

        LocalBroadcastManager.getInstance(App.get()).sendBroadcast(intent);
    }

    /**
     * Consent is stored as an Integer, 1 or 0; a missing entry is treated as 0, which means no
     * consent.
     */
    public boolean hasPrivacyPolicyConsent() {
        Integer consent = (Integer) SharedPreferencesUtils.getFromPreferences(com.evmetia.medinav3.App.get(),
                "PRIVACY_POLICY_CONSENT", Integer.class);

        if (consent == null) {
            consent = 0;
        }

        return consent != 0;
    }

    /**
     * Writes 1 or 0 so hasPrivacyPolicyConsent can read it back as an Integer.
     */
    public void setPrivacyPolicyConsent(boolean hasConsent) {
        SharedPreferencesUtils.saveToPreferences(com.evmetia.medinav3.App.get(),
                "PRIVACY_POLICY_CONSENT", hasConsent ? 1 : 0);
    }

    /**
     * Tracking starts one second later on the main looper, and only if the app is still in the
     * foreground then; otherwise the request is dropped. LocationKit is initialised first when the
     * caller found no provider. When CONFIG_ENABLE_LOCATION_SYNC is true, which onApplicationInit
     * sets false, and a network is available, data sync runs one more second later, about two
     * seconds after the request.
     */
    private void startLocationProviderTracking(final boolean needInitializeLocationProvider, final String newApiKey) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SysHelper.logMethod(10);

                if (SysHelper.isAppInBackground(App.get())){
                    Log.e(TAG, "App no longer in foreground (0.3 seconds after startLocationProviderTracking request)");
                    return;
                }

                //init
                if (needInitializeLocationProvider){
                    Log.e(TAG, "BaseAppHelper.restartLocationTracking-init: "+newApiKey);
                    LocationKit.init(EvmetiaSdk.getInstance());
                }

                //startTracking
                Log.e(TAG, "BaseAppHelper.restartLocationTracking-startTracking");
                // After the optional init above, the provider is expected to exist; if init was
                // skipped and no provider exists, this dereference fails.
                LocationKit.getLocationProvider().startTracking();

                //synchronizeData
                Boolean locationSyncEnabled = App.config().getBoolean("CONFIG_ENABLE_LOCATION_SYNC", false);
                if (locationSyncEnabled && SysHelper.isNetworkAvailable(App.get())){
                    //delay sync 1 second after that
                    Handler handlerSync = new Handler(Looper.getMainLooper());
                    handlerSync.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "BaseAppHelper.restartLocationTracking-syncDb");
                            LocationKit.getLocationProvider().synchronizeData();
                        }
                    }, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Returns the index of the first alert whose id is non-empty and appears anywhere in the
     * region alert's message, or -1 when none do. The match is a substring test. Example: ids ["",
     * "A1"] with message "Zone A1 closed" returns 1, and "A1" would also match a message
     * containing "A12".
     */
    public int checkCustomZoneAlerts(List<CustomAlert> alertList, RegionAlert regionAlert) {
        for (int i = 0; i < alertList.size(); i++) {
            CustomAlert customAlert = alertList.get(i);
            if (!TextUtils.isEmpty(customAlert.getId()) && regionAlert.getMessage().contains(customAlert.getId())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Builds alerts from the venue config's rich_zone_alerts array, in array order; optString
     * turns missing fields into empty strings. A JSON error partway through keeps the alerts
     * already added. A null venue, empty config or missing array gives an empty list, never null.
     */
    public List<CustomAlert> getCustomZoneAlertsForVenue(Venue venue) {
        List<CustomAlert> alerts = new ArrayList<>();
        JSONArray alertsArray;
        if (venue != null && !TextUtils.isEmpty(venue.getConfig())) {
            try {
                JSONObject config = new JSONObject(venue.getConfig());
                alertsArray = config.optJSONArray("rich_zone_alerts");
                if (alertsArray != null) {
                    for (int i = 0; i < alertsArray.length(); i++) {
                        JSONObject obj = alertsArray.getJSONObject(i);
                        CustomAlert alert = new CustomAlert();
                        alert.setId(obj.optString("id"));
                        alert.setBackgroundColor(obj.optString("background-color"));
                        alert.setRichText(obj.optString("rich-text"));
                        alert.setUrl(obj.optString("url"));
                        alerts.add(alert);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "getVenueFaqUrl: Error while reading config value for Venue: " + venue.getName(), e);
            }
        }

        return alerts;
    }

    /**
     * Returns null when the venue config has no emergency_screen object. Otherwise it returns an
     * alert whose valid_from and valid_to default to 0 and whose string fields default to empty
     * when absent.
     */
    public CustomAlert getEmergencyAlertForVenue(Venue venue) {
        CustomAlert emergency = null;

        if (venue != null && !TextUtils.isEmpty(venue.getConfig())) {
            try {
                JSONObject config = new JSONObject(venue.getConfig());
                JSONObject emergencyScreen = config.optJSONObject("emergency_screen");
                if (emergencyScreen != null) {
                    emergency = new CustomAlert();
                    emergency.setValidFrom(emergencyScreen.optInt("valid_from", 0));
                    emergency.setValidTo(emergencyScreen.optInt("valid_to", 0));
                    emergency.setContentUrl(emergencyScreen.optString("content_url"));
                    emergency.setOfflineFilename(emergencyScreen.optString("offline_filename"));
                }
            } catch (JSONException e) {
                Log.e(TAG, "getVenueFaqUrl: Error while reading config value for Venue: " + venue.getName(), e);
            }
        }

        return emergency;
    }

    /**
     * Per-process flag only; it is reset to false on each launch.
     */
    public boolean isShownEmergencyAlert() {
        return shownEmergencyAlert;
    }

    public void setShownEmergencyAlert(boolean shownEmergencyAlert) {
        this.shownEmergencyAlert = shownEmergencyAlert;
    }

    /**
     * Resolves a drawable resource id by name in this app's package; Resources.getIdentifier
     * returns 0 when no drawable has that name.
     */
    public int getDrawable(String resourceName) {
        Resources resources = App.get().getResources();
        return resources.getIdentifier(
                resourceName, "drawable", App.get().getPackageName());
    }

    /**
     * True when any directory tile row targets "didPressFavorites"; the directory and its tile
     * rows from the UI config must be non-null.
     */
    public boolean isFavoritesEnabled() {
        boolean isEnabled = false;

        for (UiConfigDirectoryTile tile : App.ui().getDirectory().getTiles().getRows()) {
            if ("didPressFavorites".equals(tile.getTarget())) {
                isEnabled = true;
            }
        }

        return isEnabled;
    }

    /**
     * Callback for sendLogWithScreenshot. onSuccess follows a successful upload and report.
     * onFailure gets the upload error message or the file-write error. Neither is called on the
     * first, initialise-only call or when the capture yields no file or bitmap.
     */
    public interface SendLogWithScreenshotListener {
        void onSuccess();
        void onFailure(String errorMessage);
    }

}
