/*
 * Builds the debug menus shown over the map and runs the chosen action: faking the device location
 * at a random place, at typed coordinates, at a parking spot or along a route, sending logs,
 * opening a health-check screen, and testing which places and staff locations cannot be routed to.
 * A click maps the shown title back to a DialogMenuOptions value and offers it to the
 * DebugDialogListener first. Several actions read the fragment, leg and route stored by the
 * setters, so those must be set beforehand. Route simulation keeps a flattened position list and
 * an index between clicks, so one menu entry can both start and advance a step-by-step walk.
 */
package com.evmetia.medinav3.debug;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.DbQuery;
import com.evmetia.medinav3.data.staff.dao.StaffDao;
import com.evmetia.medinav3.data.staff.model.Staff;
import com.evmetia.medinav3.map.MixedMapFragment;
import com.evmetia.medinav3.routebuilder.RouteLeg;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.evmetia.sdk.data.utils.DbHelper;
import com.evmetia.sdk.location.LocationKit;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds no Android dialog between calls; each show method builds a fresh AlertDialog, while the
 * fields below carry context and simulation state from one menu click to the next.
 */
public class MapDebugDialog {
    private static final String TAG = MapDebugDialog.class.getSimpleName();
    /**
     * Key passed to App.helper().getQueryFromKey to find the query whose model names the staff
     * database file used by the disconnected-places check.
     */
    private static final String PARAM_DOCTORS_QUERY_KEY = "select_all_doctors";
    private MixedMapFragment mMapFragment;
    private DebugPanelFragment mDebugPanelFragment;
    private Activity mActivity;
    /**
     * Leg of the current route; a campus ID of -1 is treated as the outside part, so the route
     * simulations refuse to run and Save my Car is allowed.
     */
    private RouteLeg mRouteLeg;
    private EssentialMapManager.RouteResult mEssentialRoute;
    /**
     * Set by showRouteMapDebugDialog and cleared nowhere here; once true, the random-location
     * action picks from every place in the venue instead of only inside places.
     */
    private boolean mRouteDialog = false;
    private DebugDialogListener mListener;

    /**
     * Every position of every step of the route, in step order, rebuilt by
     * prepareStepByStepLocationList each time a simulation starts.
     */
    private List<LocationCoordinate> stepByStepLocationList;
    /**
     * Index into stepByStepLocationList of the position last handed to the location helper; 0
     * right after a step-by-step start.
     */
    private int stepByStepCurrentIndex;
    /**
     * Chooses whether the step-by-step entry starts a new walk or advances the current one;
     * setVgRoute clears it so a new route starts from its first position.
     */
    private boolean stepByStepSimulationStarted = false;

    public MapDebugDialog() {

    }

    public void setMapFragment(MixedMapFragment fragment) {
        mMapFragment = fragment;
    }

    public void setDebugPanelFragment(DebugPanelFragment fragment) {
        mDebugPanelFragment = fragment;
    }

    public void setRouteLeg(RouteLeg leg) {
        mRouteLeg = leg;
    }

    public void setMenuListener(DebugDialogListener listener) {
        mListener = listener;
    }

    /**
     * Storing a new route also drops any step-by-step walk over the old one, so the next step
     * click rebuilds the list from this route.
     */
    public void setVgRoute(EssentialMapManager.RouteResult route) {
        mEssentialRoute = route;
        stepByStepSimulationStarted = false;
    }

    /**
     * A menu for use inside the map. Options appear in the order they are added to the adapter,
     * and the DB health entry is offered only when its activity class can be loaded, the same
     * lookup checkDBHealth repeats before starting it.
     */
    public void showInsideMapDebugDialog(final Context context) {
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        final ArrayAdapter<DialogMenuOptions> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item);
        arrayAdapter.add(DialogMenuOptions.SIMULATE_RANDOM_LOCATION);
        arrayAdapter.add(DialogMenuOptions.SIMULATE_COORDINATES);
        arrayAdapter.add(DialogMenuOptions.CHECK_DISCONNECTED_PLACES);
        arrayAdapter.add(DialogMenuOptions.SEND_REPORT_OPTION);
        try {
            // The loaded class is not used here; the lookup only tests whether the health-check
            // screen is packaged in the build.
            Class<?> toDbHealth = Class.forName("com.evmetia.sdk.cxt_health.ui.sdktest.SdkTestActivity");
            arrayAdapter.add(DialogMenuOptions.CHECK_DB_HEALTH);
        } catch (ClassNotFoundException e) {
            // Class does not exist.
        }
        arrayAdapter.add(DialogMenuOptions.SEND_NAOSDK_OPTION);

        AlertDialog.Builder builder = createDialog(context, arrayAdapter);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * A menu for use while a route is shown. It marks the dialog as a route dialog, which widens
     * the random-location choice to all places in the venue.
     */
    public void showRouteMapDebugDialog(final Context context, boolean simulationOn) {
        mRouteDialog = true;
        final ArrayAdapter<DialogMenuOptions> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item);
        DialogMenuOptions snapOnOff;
        // The snap entry offers the opposite of the current state: with simulation on it shows
        // Disable Snap-to-Route, otherwise Enable. Neither has a built-in action, so only the
        // listener can act on them.
        if (simulationOn) {
            snapOnOff = DialogMenuOptions.SNAP_OFF;
        } else {
            snapOnOff = DialogMenuOptions.SNAP_ON;
        }
        arrayAdapter.add(DialogMenuOptions.SIMULATE_RANDOM_LOCATION);
        arrayAdapter.add(DialogMenuOptions.SIMULATE_COORDINATES);
        arrayAdapter.add(DialogMenuOptions.OPEN_SAVE_MY_CAR);
        arrayAdapter.add(DialogMenuOptions.SIMULATE_ROUTE);
        arrayAdapter.add(DialogMenuOptions.SIMULATE_ROUTE_STEP_BY_STEP);
        arrayAdapter.add(snapOnOff);
        arrayAdapter.add(DialogMenuOptions.SEND_REPORT_OPTION);
        arrayAdapter.add(DialogMenuOptions.SEND_NAOSDK_OPTION);
        arrayAdapter.add(DialogMenuOptions.LANDMARK_REPORT);
        AlertDialog.Builder builder = createDialog(context, arrayAdapter);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Flattens the route into positions and hands the whole list to the location helper at once,
     * with loopTrack passed straight through. It leaves the step-by-step flag and index untouched.
     */
    public void debugStartSimulatedMovement(EssentialMapManager.RouteResult route, boolean loopTrack,
                                            boolean startSnapMode) {
        if (route != null) {
            prepareStepByStepLocationList(route);
            if (stepByStepLocationList != null) {
                App.helper().testLocationList(stepByStepLocationList, loopTrack);
            }
        }
    }

    /**
     * Starts a walk at position 0 and sends that single position with repeat off. The flattened
     * route must hold at least one position, since index 0 is read right away.
     */
    public void debugStartSimulatedMovementStepByStep() {
        if (mEssentialRoute != null) {
            stepByStepCurrentIndex = 0;
            prepareStepByStepLocationList(mEssentialRoute);
            if (stepByStepLocationList != null) {
                stepByStepSimulationStarted = true;
                App.helper().testLocationSingle(stepByStepLocationList.get(stepByStepCurrentIndex), false);
            }
        }
    }

    /**
     * Replaces the list with a new one on every call, so a previous walk's positions never mix
     * with the new route's.
     */
    private void prepareStepByStepLocationList(EssentialMapManager.RouteResult route) {

        stepByStepLocationList = new ArrayList<>();
        for (EssentialMapManager.RouteStep step : route.getStepList()) {
            stepByStepLocationList.addAll(step.getPositionList());
        }
    }

    /**
     * Advances by one position per call. With 3 positions the index goes 0 to 1 to 2, and further
     * calls send nothing, leaving the last point in place until a new walk is started.
     */
    public void debugTakeStepInSimulatedRoute() {
        if (stepByStepSimulationStarted) {
            // Only step while a next position exists
            if (stepByStepCurrentIndex < stepByStepLocationList.size() - 1) {
                stepByStepCurrentIndex++;
                App.helper().testLocationSingle(stepByStepLocationList.get(stepByStepCurrentIndex), false);
            }
        }
    }

    /**
     * The adapter's items show their toString, which is the option title, so the click handler
     * turns the title back into an option with findDialogMenuOptionbyTitle.
     */
    private AlertDialog.Builder createDialog(final Context context, final ArrayAdapter arrayAdapter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The menu closes before any action runs, so actions that open their own dialog or
                // screen do not stack on top of it.
                dialog.dismiss();
                Object chosenItem = arrayAdapter.getItem(item);
                if (chosenItem == null) {
                    Toast.makeText(App.get(), context.getString(R.string.invalid_option), Toast.LENGTH_SHORT).show();
                    return;
                }
                MapDebugDialog.DialogMenuOptions menuOption = findDialogMenuOptionbyTitle(chosenItem.toString());
                if (menuOption == null) {
                    Toast.makeText(App.get(), context.getString(R.string.invalid_option), Toast.LENGTH_SHORT).show();
                    return;
                }
                boolean returnValue = false;
                if (mListener != null) {
                    // The listener gets the first say; a true return means it handled the option,
                    // and the built-in action below is skipped.
                    returnValue = mListener.onDebugDialogReturnValue(menuOption);
                }
                if (returnValue) {
                    return;
                }
                switch (menuOption) {
                    case SHOW_CAMERA_COORDINATES:
                        showCameraCoordinates(context);
                        break;
                    case SIMULATE_RANDOM_LOCATION:
                        simulateRandomLocation();
                        break;
                    case SIMULATE_COORDINATES:
                        showCoordinatesDialog(context, null);
                        break;
                    case CHECK_DISCONNECTED_PLACES:
                        // The check waits for each route in turn, so it runs off the main thread,
                        // on which the map hands back the routes.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                testRouteForAllPlaces(context);
                            }
                        }).start();
                        break;
                    // forceReport is called with null and the toast reports the log as sent
                    // without waiting for any result.
                    case SEND_REPORT_OPTION:
                        App.helper().forceReport(null);
                        Toast.makeText(App.get(), context.getString(R.string.log_report_sent), Toast.LENGTH_SHORT).show();
                        break;
                    case CHECK_DB_HEALTH:
                        checkDBHealth(context);
                        break;
                    case OPEN_SAVE_MY_CAR:
                        openSaveMyCar();
                        break;
                    case SIMULATE_ROUTE:
                        // Needs a stored route, a stored leg and a campus ID other than -1;
                        // without all three the toast asks for an inside route and nothing is
                        // simulated.
                        if (mEssentialRoute == null || mRouteLeg == null || mRouteLeg.getCampusId() == -1) {
                            Toast.makeText(App.get(), context.getString(R.string.you_must_be_on_an_inside_route), Toast.LENGTH_LONG).show();
                            break;
                        }
                        // loopTrack is false, so the route is played once.
                        debugStartSimulatedMovement(mEssentialRoute, false, false);
                        break;
                    case SIMULATE_ROUTE_STEP_BY_STEP:
                        if (mEssentialRoute == null || mRouteLeg == null || mRouteLeg.getCampusId() == -1) {
                            Toast.makeText(App.get(), context.getString(R.string.you_must_be_on_an_inside_route), Toast.LENGTH_LONG).show();
                            break;
                        }
                        // One entry drives the whole walk: the first click starts at position 0,
                        // and each later click moves one position on until setVgRoute resets the
                        // flag.
                        if (!stepByStepSimulationStarted) {
                            debugStartSimulatedMovementStepByStep();
                        } else {
                            debugTakeStepInSimulatedRoute();
                        }
                        break;
                    case SEND_NAOSDK_OPTION:
                        sendNaoSDKLog(context);
                        break;
                    // Options with no case here, such as the snap toggles, new navigation and
                    // landmark report, are only logged unless the listener took them.
                    default:
                        Log.d(TAG, "Option: " + menuOption.toString() + " don't have any action assigned");
                        break;
                }
            }
        });
        return builder;
    }

    private void sendNaoSDKLog(final Context context) {
        // Reports that the location provider is not initialised when LocationKit has none;
        // otherwise it asks the provider to send its log and confirms with a toast.
        if (LocationKit.getLocationProvider() != null) {
            LocationKit.getLocationProvider().sendLog();
            Toast.makeText(App.get(), context.getString(R.string.naosdk_log_sent), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(App.get(), context.getString(R.string.naosdk_not_initialized), Toast.LENGTH_SHORT).show();
        }
    }

    private void showCameraCoordinates(Context context) {

    }

    /**
     * The toast text comes from the map fragment's context, so setMapFragment must have been
     * called. The random index runs from 0 to size minus 1; with 5 places it is 0 to 4. An empty
     * list sends nothing and shows nothing.
     */
    private void simulateRandomLocation() {
        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        List<Place> places;
        if (!mRouteDialog) {
            places = mapDao.getInsidePlacesInVenue(App.helper().getSelectedVenue().getID());
        } else {
            places = mapDao.getPlacesInVenue(App.helper().getSelectedVenue().getID());
        }
        if (!places.isEmpty()) {
            Random rand = new Random();
            Place randomPlace = places.get(rand.nextInt(places.size()));
            Toast.makeText(App.get(), Objects.requireNonNull(mMapFragment.getContext()).getString(R.string.simulating_place, randomPlace.getName()), Toast.LENGTH_SHORT).show();
            // The place is simulated by venue ID and its map ID, with repeat off.
            App.helper().testLocationPlace(App.helper().getSelectedVenue().getID(), randomPlace.getMapID(), false);
        }
    }

    /**
     * Loads the health-check activity by name so the app builds and runs without it; when the
     * class is absent nothing happens.
     */
    private void checkDBHealth(Context context) {
        try {
            Class<?> toDbHealth = Class.forName("com.evmetia.sdk.cxt_health.ui.sdktest.SdkTestActivity");
            Intent intent = new Intent(context, toDbHealth);
            context.startActivity(intent);
        } catch (ClassNotFoundException e) {
            // Class does not exist.
        }
    }

    /**
     * Asks for a position as text and simulates it once, or repeatedly when the checkbox is
     * ticked. A non-empty coords string pre-fills the field; the menu passes null, so the field
     * starts empty.
     */
    private void showCoordinatesDialog(final Context context, String coords) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setMessage("Enter Lat,Long,Alt");
        alert.setTitle("Simulate Coordinates");
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_simulate_coordinates, null);
        final EditText editTxtCoordinates = (EditText) dialogView.findViewById(R.id.editTxtCoordinates);
        final CheckBox chkBoxRepeatCoordinates = (CheckBox) dialogView.findViewById(R.id.chkBoxRepeatCoordinates);
        final ImageButton btnClickToGetCoords = (ImageButton) dialogView.findViewById(R.id.btnClickToGetCoordinates);
        alert.setView(dialogView);
        if (!TextUtils.isEmpty(coords)) {
            editTxtCoordinates.setText(coords);
        }
        alert.setPositiveButton("Simulate", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String coordinates = editTxtCoordinates.getText().toString();
                boolean repeat = chkBoxRepeatCoordinates.isChecked();
                // Input "40.1,-3.7,2" splits into lat 40.1, lng -3.7 and alt 2. Parts after the
                // third are ignored; fewer than three parts or a non-number raise an exception
                // that the catch turns into a wrong-data toast carrying its message.
                String[] coordinatesSplit = coordinates.split(",");
                try {
                    double lat = Double.parseDouble(coordinatesSplit[0]);
                    double lng = Double.parseDouble(coordinatesSplit[1]);
                    double alt = Double.parseDouble(coordinatesSplit[2]);
                    LocationCoordinate coordinate = new LocationCoordinate(lat, lng, alt, true);
                    App.helper().testLocationSingle(coordinate, repeat);
                } catch (Exception e) {
                    Toast.makeText(App.get(), context.getString(R.string.wrong_data) + e.getMessage(), Toast.LENGTH_SHORT).show();
                } finally {
                    // The dialog closes whether the coordinates parsed or not.
                    dialog.dismiss();
                }
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        // The dialog is created before the pick button's listener is set, because that listener
        // must dismiss this same dialog.
        final AlertDialog alertDialog = alert.create();
        btnClickToGetCoords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this dialog and, when a debug panel is set, asks it to take the next map
                // click as the location; the coordinates dialog is not reopened here.
                alertDialog.dismiss();
                if (mDebugPanelFragment != null) {
                    mDebugPanelFragment.enableDebugClickLocation();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Allowed only on the outside part of a route (campus ID -1). It looks up the one parking
     * place nearest the leg's destination and simulates its geolocation with repeat on; otherwise
     * a toast explains why nothing happened.
     */
    private void openSaveMyCar() {
        MapDao mapDao;

        if (mRouteLeg != null && mRouteLeg.getCampusId() == -1) {
            mapDao = new MapDao(App.helper().getSelectedMapId());
            List<Place> nearestParkingList = mapDao.getNearestPlaceInVenue(App.helper().getSelectedVenue().getID(),
                    mRouteLeg.getDestination(), null, PlaceLocationType.buildParkingList(), 1);
            if (nearestParkingList != null && !nearestParkingList.isEmpty()) {
                App.helper().testLocationSingle(nearestParkingList.get(0).getGeoLocation(), true);
            } else {
                Toast.makeText(App.get(), Objects.requireNonNull(mMapFragment.getContext()).getString(R.string.no_nearest_parking_available), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(App.get(), Objects.requireNonNull(mMapFragment.getContext()).getString(R.string.you_need_to_be_on_the_outside_part), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Linear match of the title against each option's toString. Titles must stay distinct, since
     * the first match wins; null means no option carries that title.
     */
    private MapDebugDialog.DialogMenuOptions findDialogMenuOptionbyTitle(String title) {
        MapDebugDialog.DialogMenuOptions[] options = MapDebugDialog.DialogMenuOptions.values();
        for (MapDebugDialog.DialogMenuOptions option : options) {
            if (option.toString().equals(title)) {
                return option;
            }
        }
        return null;
    }

    /**
     * Uses the first place of the venue as the single origin and asks for a route distance to
     * every other place and to each staff member's primary place, one request at a time. A
     * distance of NaN or -1 marks the target as disconnected. The results are logged, and shown in
     * a dialog when any were found.
     */
    private void testRouteForAllPlaces(Context context) {
        // Cleared by the callback on the main thread while this thread waits for it.
        AtomicBoolean calculatingDistance = new AtomicBoolean(false);
        List<String> disconnectedPlacesMapIdList = new ArrayList<>();
        // Map IDs already reported, so a map ID reached by several places or staff is listed only
        // once.
        List<String> disconnectedMapIds = new ArrayList<>();

        long startTime = System.currentTimeMillis();

        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        DbQuery query = App.helper().getQueryFromKey(PARAM_DOCTORS_QUERY_KEY);
        // The staff database file name is the query's model name with ".db" appended.
        DbHelper helper = App.factory().buildDbHelper(App.get(), query.getModel() + ".db");
        StaffDao staffDao = new StaffDao(helper);

        Venue selectedVenue = App.helper().getSelectedVenue();
        List<Place> placeList = mapDao.getPlacesInVenue(selectedVenue.getID());
        List<Staff> staffList = staffDao.getStaffInVenue(selectedVenue.getID());
        String placeLabel = "";
        if (!placeList.isEmpty()) {

            Place place = placeList.get(0);
            String mapId = place.getMapID();
            placeLabel = place.getName() + " ( " + mapId + " )";
            Log.d(this.getClass().getSimpleName(), " Testing routes from " + placeLabel + " to " + placeList.size() + " places");
            Log.d(this.getClass().getSimpleName(), " Testing routes from " + placeLabel + " to " + staffList.size() + " staffs");

            // Starts at 1 because place 0 is the origin; places sharing the origin's map ID are
            // skipped, since a route to the same map ID says nothing about connectivity.
            for (int i = 1; i < placeList.size(); i++) {
                final Place finalPlace = placeList.get(i);
                if (finalPlace.getMapID() == null) {
                    Log.e(this.getClass().getSimpleName(), " Place " + finalPlace + " doesn't have map ID");
                } else if (!finalPlace.getMapID().equals(mapId)) {
                    // Raised before the request so the wait below cannot pass before the callback
                    // has cleared it.
                    calculatingDistance.set(true);
                    EssentialMapManager.routeCalculateDistance(place.getGeoLocation(), Collections.singletonList(finalPlace.getMapID()), new EssentialMapManager.OnRouteDistanceCalculated() {
                        @Override
                        public void onDistanceCalculated(String mapId, Double dist) {
                            if (dist.isNaN() || dist == -1) {
                                if (!disconnectedMapIds.contains(finalPlace.getMapID())) {
                                    disconnectedMapIds.add(finalPlace.getMapID());
                                    disconnectedPlacesMapIdList.add(finalPlace.getMapID() + " - " + finalPlace.getName());
                                }

                            }
                            calculatingDistance.set(false);
                        }
                    });
                    // Polls every 100 ms until the callback clears the flag, keeping exactly one
                    // request in flight. An interrupt is printed and the polling goes on.
                    while (calculatingDistance.get()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            for (final Staff staff : staffList) {
                // Staff without a primary location, or with no non-primary locations, are logged
                // and left out of the test.
                if (staff.getPrimaryLocation() == null || staff.getNonPrimeLocations().isEmpty()) {
                    Log.e(this.getClass().getSimpleName(), " Staff has outside addresses " + staff.getCompleteName());
                    continue;
                }
                if (staff.getPrimaryLocation() != null && !TextUtils.isEmpty(staff.getPrimaryLocation().getPlace().getMapID())) {
                    // Same request-and-wait cycle as for places, with entries tagged [STAFF] and
                    // keyed by the primary place's map ID.
                    calculatingDistance.set(true);
                    EssentialMapManager.routeCalculateDistance(place.getGeoLocation(),
                            Collections.singletonList(staff.getPrimaryLocation().getPlace().getMapID()), new EssentialMapManager.OnRouteDistanceCalculated() {
                        @Override
                        public void onDistanceCalculated(String mapId, Double dist) {
                            if (dist.isNaN() || dist == -1) {
                                if (!disconnectedMapIds.contains(staff.getPrimaryLocation().getPlace().getMapID())) {
                                    disconnectedMapIds.add(staff.getPrimaryLocation().getPlace().getMapID());
                                    disconnectedPlacesMapIdList.add("[STAFF] " + staff.getCompleteName() + " (" + staff.getPrimaryLocation().getPlace().getMapID() + ")");
                                }
                            }
                            calculatingDistance.set(false);
                        }
                    });
                    while (calculatingDistance.get()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Reached when the primary place has an empty map ID, so the staff member is
                    // logged as having no map ID.
                    if (staff.getPrimaryLocation() != null && !TextUtils.isEmpty(staff.getPrimaryLocation().getPlace().getMapID()) && staff.getPrimaryLocation().getPlace().getMapID().equals(mapId)) {
                        if (staff.getPrimaryLocation() != null) {
                            disconnectedPlacesMapIdList.add("[Staff+DATA] " + staff.getCompleteName() + " (" + staff.getPrimaryLocation().getPlace().getMapID() + ")");
                        }
                    } else {
                        Log.e(this.getClass().getSimpleName(), " no Map Id available for Staff:" + staff.getCompleteName() + " Staff has id=" + staff.getVenueId());
                    }
                }
            }

            long endTime = System.currentTimeMillis();
            StringBuilder log = new StringBuilder();
            log.append("---------------------------------------------------------------------").append("\n");
            // The count covers places and staff entries together, while the total counts places
            // only: with 40 places, 3 disconnected places and 2 disconnected staff, the line reads
            // "Disconnected 5 places of 40".
            log.append(" Disconnected ").append(disconnectedPlacesMapIdList.size()).append(" places of ").append(placeList.size()).append(", elapsed ").append(endTime - startTime).append(" ms").append("\n");
            log.append("---------------------------------------------------------------------").append("\n");
            for (String disconnectedMapId : disconnectedPlacesMapIdList) {
                log.append("Map ID: ").append(disconnectedMapId).append("\n");
            }
            log.append("---------------------------------------------------------------------").append("\n");
            Log.d(TAG, log.toString());
            if (!disconnectedPlacesMapIdList.isEmpty()) {
                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(context);
                dialog.setTitle("From " + placeLabel + ". " + disconnectedPlacesMapIdList.size() + " disconnected");
                String[] itemsArray = new String[disconnectedPlacesMapIdList.size()];
                itemsArray = disconnectedPlacesMapIdList.toArray(itemsArray);
                dialog.setItems(itemsArray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                // This method runs on a worker thread, so the dialog is posted to the main looper
                // to be shown; nothing is shown when every target was reachable.
                new Handler(Looper.getMainLooper()).post(dialog::show);
            }
        } else {
            Log.e(TAG, "MapDao could not retrieve any location to test");
            // With no places at all, the error toast is likewise posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, context.getString(R.string.error_mapdao_could_not_retrieve_any_location), Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * The title is both the text shown in the menus and the key used to find the option after a
     * click, so changing one changes the other.
     */
    public enum DialogMenuOptions {
        SHOW_CAMERA_COORDINATES("Show Camera Coordinates"),
        SIMULATE_RANDOM_LOCATION("Simulate Rand Location"),
        SIMULATE_COORDINATES("Simulate Coordinates"),
        CHECK_DISCONNECTED_PLACES("Check disconnected places"),
        SEND_REPORT_OPTION("Send Debug Log"),
        CHECK_DB_HEALTH("Check DB Health"),
        SEND_NAOSDK_OPTION("Send NAOSDK Log"),
        OPEN_SAVE_MY_CAR("Open Save my Car"),
        SIMULATE_ROUTE("Simulate Route"),
        SIMULATE_ROUTE_STEP_BY_STEP("Simulate Route Step"),
        SNAP_ON("Enable Snap-to-Route"),
        SNAP_OFF("Disable Snap-to-Route"),
        TOGGLE_NEW_NAVIGATION("Toggle New Navigation"),
        LANDMARK_REPORT("Landmark Report");
        private String title;

        DialogMenuOptions(String value) {
            title = value;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Lets the host screen handle or replace menu actions: returning true marks the option as
     * handled and stops the built-in action.
     */
    public interface DebugDialogListener {
        boolean onDebugDialogReturnValue(MapDebugDialog.DialogMenuOptions menuOption);
    }
}
