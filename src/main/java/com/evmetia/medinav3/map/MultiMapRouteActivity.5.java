package com.evmetia.medinav3.map;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.staff.model.Staff;
import com.evmetia.medinav3.debug.MapDebugDialog;
import com.evmetia.medinav3.routebuilder.RouteEx;
import com.evmetia.medinav3.routebuilder.RouteLeg;
import com.evmetia.medinav3.ui.ConfirmationDialog;
import com.evmetia.medinav3.utils.ParkingUtils;
import com.evmetia.medinav3.utils.SharedPreferencesUtils;
import com.evmetia.sdk.analytics.AnalyticsKit;
import com.evmetia.sdk.analytics.enums.AnalyticsEventType;
import com.evmetia.sdk.core.Config;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.core.utils.MathHelper;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.evmetia.sdk.location.manager.PositionListener;
import com.evmetia.sdk.map.enums.RouteAlgorithmType;
import com.evmetia.sdk.map.manager.MapTouchListener;
import com.evmetia.sdk.map.manager.OutsideNavigationEventListener;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;
import com.evmetia.sdk.map.model.Route;
import com.evmetia.sdk.map.utils.GoogleDirectionHelper;
import com.evmetia.sdk.map.utils.RouteInstructionHelper;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class MultiMapRouteActivity extends BaseMapRouteActivity implements PositionListener,
        MixedMapFragment.MapReadyListener, MapTouchListener, OutsideNavigationEventListener,
        MapDebugDialog.DebugDialogListener,
        EssentialMapManager.OnRouteEventListener,
        EssentialMapManager.OnRouteReady {

    private final static String TAG = MultiMapRouteActivity.class.getSimpleName();

    private Staff destinationStaff;
    private String distanceUnit;
    /**
     * -1 means there is no inside route. onRouteCalculated sets these to 0, and
     * onRouteNotCalculated sets them back to -1.
     */
    private int appCurrentRouteStepIndex = -1;
    private int appLastSpokenNormalInstructionIndex = -1;
    private int appLastSpokenShortInstructionIndex = -1;
    private int appCurrentRouteSegmentIndex = -1;
    private boolean appWaypointIsVisited = false;
    private Route vgRoute;
    private boolean mIsCallingSaveCarLocation;
    /**
     * This is unboxed in initMap and onRouteReady, so it must hold a value before either runs.
     */
    private Boolean mIsCalculatingRoute;
    private EssentialMapManager.RouteResult mEssentialRoute;
    /**
     * Stores direction results per outdoor leg. A leg with no entry triggers
     * outsideMapRouteLegCalculate, and a leg with an entry redraws the stored result without
     * recalculating.
     */
    private final Map<RouteLeg, GoogleDirectionHelper.DirectionResult> outsideLegRouteMap;
    private String routeId;
    private Boolean accessibleRouteEnabled;

    /**
     * The name is chosen in this order: staff profile name, place at the last leg's destination,
     * saved car location, raw coordinates. The leg list must not be empty.
     */
    private String getDestinationName() {
        SysHelper.logMethod();
        final RouteEx route = getRoute();
        String destinationDisplayString = "";

        if (this.destinationStaff == null) {
            LocationCoordinate destination = route.getLegList().get(route.getLegList().size() - 1).getDestination();
            Place destinationPlace;
            MapDao mapDao = new MapDao(App.helper().getSelectedMapId());

            if(!TextUtils.isEmpty(route.getLegList().get(route.getLegList().size() - 1).getDestinationMapId())) {
                int destinationCampusId = route.getLegList().get(route.getLegList().size() - 1).getCampusId();
                String mapId = route.getLegList().get(route.getLegList().size() - 1).getDestinationMapId();
                destinationPlace = mapDao.getPlaceInVenueByMapId(destinationCampusId, mapId);
            } else {
                destinationPlace = mapDao.getPlaceInVenueAtLocation(
                        route.getLegList().get(route.getLegList().size() - 1).getCampusId(),
                        destination
                );
            }

            // Even a place found by map id is accepted only if it sits exactly at the leg
            // destination. Otherwise the name falls back to the saved car location, and then to
            // raw coordinates.
            if (destinationPlace != null && destinationPlace.getGeoLocation().equalTo(destination)) {
                destinationDisplayString = destinationPlace.getName();
            } else {
                Log.e("MEDINAV_SDK", "Unable to locate place at " + destination.toString());
                LocationCoordinate savedCarLocation = (LocationCoordinate) SharedPreferencesUtils
                        .getFromPreferences(this, "saved_car_location", LocationCoordinate.class);
                if (savedCarLocation != null && savedCarLocation.equalTo(destination)) {
                    destinationDisplayString = this.getString(R.string.saved_car_location);
                } else {
                    // This prints longitude first, with six decimals in the default locale, e.g.
                    // "[-73.950000, 40.780000, 2.000000]".
                    destinationDisplayString = String.format(Locale.getDefault(),
                            "[%f, %f, %f]",
                            destination.getLongitudeOrX(),
                            destination.getLatitudeOrY(),
                            destination.getAltitude());
                }
            }
        } else {
            destinationDisplayString = this.destinationStaff.getConcatenatedProfileName();
        }
        return destinationDisplayString;
    }

    private void mapShowRouteLeg(RouteLeg leg) {
        SysHelper.logMethod();
        final MixedMapFragment mapFragment = this.getMapFragment();
        // Campus id -1 marks an outdoor leg, shown on the outside map. Any other value is an
        // indoor leg.
        if (leg.getCampusId() == -1) {
            // OUTDOOR
            if (mapFragment.outsideMapIsAvailable()) {
                RouteLeg routeLeg;
                mapFragment.outsideMapShow();
                routeLeg = getCurrentRouteLeg();
                if (routeLeg == null) {
                    Log.e(TAG, "mapShowRouteLeg: There is no current route leg set");
                    return;
                }

                GoogleDirectionHelper.DirectionResult result = outsideLegRouteMap.get(routeLeg);
                if (result == null) {
                    mapFragment.outsideMapRouteLegCalculate(routeLeg.getStart(), routeLeg.getDestination(), this);
                } else {
                    this.showOutsideRoute(result);
                }
            } else {
                Toast.makeText(
                        App.get(),
                        this.getString(R.string.google_play_services_missing),
                        Toast.LENGTH_SHORT
                ).show();
            }
        } else {
            Venue venue = leg.getVenue();
            if (venue != null) {
                int venueId = venue.getMapID();
                Log.e(Config.TAG, "venue = " + venueId);

                // When the inside map is not ready, only the selected map id changes. initMap
                // would return early in that state anyway.
                if (mapFragment.insideIsMapReady()) {
                    this.initMap();
                } else {
                    App.helper().setSelectedMapId(venueId);
                }

            } else {
                Log.e(Config.TAG, "Null venue");
            }
        }
    }

    private void initMap() {
        SysHelper.logMethod();

        RouteLeg routeLeg;
        MixedMapFragment mapFragment = this.getMapFragment();

        boolean ready = true;

        // Only the maps required by the map mode ("outside", "inside" or "both") block
        // initialisation. A map that is not required may be unready.
        if (!mapFragment.outsideMapIsReady()) {
            if (mapFragment.getMapMode().equalsIgnoreCase("outside")
                    || mapFragment.getMapMode().equalsIgnoreCase("both")) {
                Log.d(TAG, "Waiting for outside map to become ready...");
                ready = false;
            }
        }
        if (!mapFragment.insideIsMapReady()) {
            if (mapFragment.getMapMode().equalsIgnoreCase("inside")
                    || mapFragment.getMapMode().equalsIgnoreCase("both")) {
                Log.d(TAG, "Waiting for inside map to become ready...");
                ready = false;
            }
        }
        if (!ready) {
            Log.e(TAG, "Map not ready");
            return;
        }

        Log.d(TAG, "Map is ready");
        routeLeg = getCurrentRouteLeg();
        if (routeLeg == null) {
            Log.e(TAG, "Map went to browse mode (current leg is null)");
            return;
        }

        // The id is created once and kept across legs and recalculations, so every ShowRouteInMap
        // event for this activity carries the same routeID.
        if (this.routeId == null) {
            this.routeId = UUID.randomUUID().toString();
        }

        // With a known location routeView is always 1. Without one it is 2 if any leg uses routing
        // type 2, and 1 otherwise. Only routeView 1 starts inside navigation in onRouteCalculated.
        if (getLastLocation(true) == null) {
            // Without a known location, the view depends on whether any leg uses routing type 2
            boolean hasOnlyMUE = true;

            for (RouteLeg leg : this.getRoute().getLegList()) {
                if (leg.getRoutingType() == 2) {
                    hasOnlyMUE = false;
                    break;
                }
            }

            if (hasOnlyMUE) {
                this.routeView = 1;
            } else {
                this.routeView = 2;
            }
        } else {
            this.routeView = 1;
        }

        if (routeLeg.getCampusId() == -1) {
            // The route is stored as unfinished before an outdoor leg starts.
            SharedPreferencesUtils.saveToPreferences(this, "unfinished_route", this.getRoute());
            if (mapFragment.outsideMapIsAvailable()) {
                mapFragment.outsideMapShow();

                RouteLeg outsideLeg = getCurrentRouteLeg();

                if (outsideLeg == null) {
                    Log.e(TAG, "initMap: There is no current route leg set");
                    return;
                }

                GoogleDirectionHelper.DirectionResult result =
                        outsideLegRouteMap.get(outsideLeg);

                if (result == null) {
                    mapFragment.outsideMapRouteLegCalculate(
                            outsideLeg.getStart(),
                            outsideLeg.getDestination(),
                            this
                    );
                } else {
                    this.showOutsideRoute(result);
                }

                // On the first leg, a car location not saved in this session is removed.
                // showNextLegTransitionMessage chooses its text by whether a saved car location
                // exists.
                if (this.getRouteCurrentLegIndex() == 0 && !App.helper().wasCarSavedOnThisSession()) {
                    ParkingUtils.removeSavedCarLocation();
                }
            }
        } else {
            if (!mapFragment.insideIsMapReady()) {
                return;
            }
            // These guards stop a second calculation from starting while one is pending, while a
            // route is already on the visible inside map, or while the car location is being
            // saved.
            if (mIsCalculatingRoute) {
                return;
            }
            if (mEssentialRoute != null && mapFragment.insideIsMapVisible()) {
                return;
            }
            if (mIsCallingSaveCarLocation) {
                return;
            }

            if (!mapFragment.insideIsMapVisible()) {
                mapFragment.insideMapShow();
            }

            EssentialMapManager essentialMapManager = this.getEssentialMapManager();
            if (essentialMapManager == null) {
                Log.d(TAG, "initMap: Unable to initialize the inside route: EssentialMapManager instance does not exists");
                return;
            }
            final MapDao map = new MapDao(App.helper().getSelectedMapId());

            this.vgRoute = new Route();
            this.clearEssentialRoute();
            // This stays true until onRouteCalculated or onRouteNotCalculated runs. The previous
            // route is cleared first so the old path is not drawn beside the new one.
            mIsCalculatingRoute = true;

            // A place found by map id is used only if it belongs to this leg's campus. Otherwise
            // the raw leg coordinate is used. The lookup is made in the currently selected venue.
            if (!TextUtils.isEmpty(routeLeg.getStartMapId())) {
                Place startPlace = map.getPlaceInVenueByMapId(App.helper()
                        .getSelectedVenue().getID(), routeLeg.getStartMapId());
                if (startPlace != null && startPlace.getVenueID() == routeLeg.getCampusId()) {
                    this.vgRoute.setStart(startPlace);
                }
            }
            if (this.vgRoute.getStart() == null) {
                this.vgRoute.setStartLocation(routeLeg.getStart());
            }

            if (!TextUtils.isEmpty(routeLeg.getDestinationMapId())) {
                Place destinationPlace = map.getPlaceInVenueByMapId(App.helper()
                        .getSelectedVenue().getID(), routeLeg.getDestinationMapId());
                if (destinationPlace != null && destinationPlace.getVenueID() == routeLeg.getCampusId()) {
                    this.vgRoute.setDestination(destinationPlace);
                }
            }
            if (this.vgRoute.getDestination() == null) {
                this.vgRoute.setDestinationLocation(routeLeg.getDestination());
            }

            this.vgRoute.setHandicappedAccessibleMode(this.accessibleRouteEnabled);
            this.vgRoute.setRouteAlgorithmType(RouteAlgorithmType.INTERSECTION);

            // Only the first waypoint of the leg is routed through, and only when
            // registration_waypoint_enabled is on (default true).
            if (!routeLeg.getWaypointList().isEmpty()
                    && App.config().getBoolean("registration_waypoint_enabled", true)) {
                this.vgRoute.setWaypoint(routeLeg.getWaypointList().get(0));
            }

            this.drawInsideRoute(essentialMapManager);
        }
    }

    /**
     * When the route holds only raw coordinates, each one is wrapped in a bare Place that carries
     * just its geo location.
     */
    private void drawInsideRoute(EssentialMapManager essentialMapManager) {

        Place start;
        Place end;

        if (this.vgRoute.getStart() != null) {
            start = this.vgRoute.getStart();
        } else {
            start = new Place();
            start.setGeoLocation(this.vgRoute.getStartLocation());
        }

        if (this.vgRoute.getDestination() != null) {
            end = this.vgRoute.getDestination();
        } else {
            end = new Place();
            end.setGeoLocation(this.vgRoute.getDestinationLocation());
        }

        essentialMapManager.routeCalculate(
                start,
                end,
                this.vgRoute.getWaypoint() != null ? this.vgRoute.getWaypoint().getPlace() : null,
                false,
                this.accessibleRouteEnabled,
                this);
    }

    /**
     * Indices are reset to the first step and segment of the new route. Instruction text is
     * prepared before any panel update reads it. The step list must be non-empty, because step 0
     * is read for the panel and the landmarks.
     */
    @Override
    public void onRouteCalculated(EssentialMapManager.RouteResult result) {
        SysHelper.logMethod();

        this.mEssentialRoute = result;
        mIsCalculatingRoute = false;
        new RouteInstructionHelper().prepareInstructionText(this.getApplicationContext(), this.mEssentialRoute.getStepList(),
                this.vgRoute.getWaypoint());
        appCurrentRouteStepIndex = 0;
        appLastSpokenNormalInstructionIndex = -1;
        appLastSpokenShortInstructionIndex = -1;
        appCurrentRouteSegmentIndex = 0;
        appWaypointIsVisited = false;

        // Analytics
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> properties = new HashMap<>();
        // Resolving the destination name can query the map database again.
        params.put("route", String.format("source=%s, destination=%s", getStartName(), getDestinationName()));
        properties.put("routeID", this.routeId);
        AnalyticsKit.logEvent(AnalyticsEventType.ShowRouteInMap, params, properties);

        View instructionInfoLayout = findViewById(R.id.layoutMapRouteInstructionInfo);

        if (routeView == 1) {
            routeStartInside();

            routeInsideUpdateInstructionPanel(
                    this.appCurrentRouteStepIndex,
                    this.appCurrentRouteSegmentIndex,
                    mEssentialRoute.getStepList().get(this.appCurrentRouteStepIndex).getLength()
            );
        }

        if (App.config().getBoolean("display_visual_landmarks", true)) {
            EssentialMapManager.RouteStep step = mEssentialRoute.getStepList()
                    .get(this.appCurrentRouteStepIndex);

            Floor floorInfo = this.getEssentialMapManager()
                    .getFloorByFloorMapId(step.getPositionList().get(0).getFloorId());

            this.initializeLandmarksCoordinates(floorInfo);
            this.findLandmarksInStep(step);
        }

        onRouteInstructionDisplay();
        instructionInfoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * UI work is posted with runOnUiThread, so this callback can run off the main thread.
     */
    @Override
    public void onRouteNotCalculated(String msg) {
        SysHelper.logMethod();
        Log.e(TAG, msg);

        final String message = getString(R.string.unable_to_calculate_route);

        appCurrentRouteStepIndex = -1;
        appLastSpokenNormalInstructionIndex = -1;
        appLastSpokenShortInstructionIndex = -1;
        appCurrentRouteSegmentIndex = -1;

        mEssentialRoute = null;
        mIsCalculatingRoute = false;

        Log.e(TAG, message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.get(), message, Toast.LENGTH_SHORT).show();
                findViewById(R.id.layoutMapRouteInstructionInfo).setVisibility(View.GONE);
            }
        });
    }

    /**
     * An invalid route is still accepted if it walks backwards through a waypoint and that
     * waypoint is the destination's configured "waypoint" place. That place counts as a match when
     * the nearest place of its location type on its floor has the same map id. If several backward
     * waypoint steps exist, the last one decides. Otherwise the route is dropped and
     * mIsCalculatingRoute stays true, which is what lets onRouteReady retry.
     */
    @Override
    public void onInvalidRoute(EssentialMapManager.RouteResult invalidRoute) {

        Log.d(TAG, "onInvalidRoute: Route was marked as invalid");
        LocationCoordinate waypointCoordinate = null;

        if (invalidRoute.getStepList() != null) {
            for (EssentialMapManager.RouteStep step : invalidRoute.getStepList()) {
                if (step.isGoingBackwards() && step.isWaypoint()) {
                    waypointCoordinate = step.getPositionList().get(step.getPositionList().size() - 1);
                }
            }
        }

        // validate if waypoint is part of destination
        if (waypointCoordinate != null && this.vgRoute.getDestination() != null) {

            JSONObject waypointObject = this.vgRoute.getDestination().getConfigObject("waypoint");
            if (waypointObject != null) {
                String mapId = waypointObject.optString("map_id");
                if (!TextUtils.isEmpty(mapId)) {

                    // get waypoint place
                    Place waypoint = new MapDao(App.helper().getSelectedVenue().getMapID())
                            .getPlaceInVenueByMapId(
                                    App.helper().getSelectedVenue().getID(),
                                    mapId);

                    // get nearest place to the waypoint
                    List<Place> places = waypoint == null ? null : new MapDao(App.helper().getSelectedVenue().getMapID())
                            .getNearestPlaceInVenue(
                                    App.helper().getSelectedVenue().getID(),
                                    waypointCoordinate,
                                    waypoint.getFloorID(), Collections.singletonList(
                                            new PlaceLocationType(waypoint.getLocationType())),
                                    1);

                    // compare if is the same as the waypoint
                    if (places != null && places.size() > 0 && waypoint != null
                            && places.get(0).getMapID().equals(waypoint.getMapID())) {
                        onRouteCalculated(invalidRoute);
                        return;
                    }
                }
            }
        }

        mEssentialRoute = null;
    }

    @Override
    public void onRouteReady() {
        // True only after a calculation was started and then rejected by onInvalidRoute.
        // onRouteCalculated and onRouteNotCalculated both clear the flag.
        if (mIsCalculatingRoute && mEssentialRoute == null) {
            Log.d(TAG, "onRouteReady: Recalculating route marked as invalid.");
            getEssentialMapManager().routeClear();
            // The retry drops the waypoint, so it cannot produce the same backward detour again.
            this.vgRoute.setWaypoint(null);
            this.drawInsideRoute(getEssentialMapManager());
        }
    }

    // Shows the instruction of the current preview segment
    public void onRouteInstructionDisplay() {
        SysHelper.logMethod();

        if (mEssentialRoute == null) {
            return;
        }

        Log.d(TAG, "Preview Instruction #" + appCurrentRouteSegmentIndex);
        // The shown step is the first step of the current preview segment, so
        // appCurrentRouteSegmentIndex must be a valid segment index.
        appCurrentRouteStepIndex = this.mEssentialRoute.getPreviewSegmentList()
                .get(appCurrentRouteSegmentIndex).getStartStepIndex();

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EssentialMapManager.RouteStep step = mEssentialRoute.getStepList()
                        .get(appCurrentRouteStepIndex);

                double meters = step.getLength();

                // Distance is shown in feet, rounded up to the next multiple of 5, and still
                // stored in the variable named meters. For example, 10 m is 32.81 ft, floor(32.81
                // / 5) = 6, and (6 + 1) * 5 = 35. An exact multiple also goes up, so 30 ft shows
                // as 35. distanceUnit must be non-null here.
                if (distanceUnit.equals("feet")) {
                    meters = (int) ((Math.floor(MathHelper
                            .metersToFeet(step.getLength()) / 5.0) + 1.0) * 5.0);
                }

                String floorMapId = getEssentialMapManager()
                        .getFloorMapIdFromLocation(step.getPositionList().get(0));
                Floor floorInformation = getEssentialMapManager().getFloorByFloorMapId(floorMapId);

                routeInsideUpdateInstructionPanel(appCurrentRouteStepIndex,
                        appCurrentRouteSegmentIndex, meters);

                if (App.config().getBoolean("display_visual_landmarks", true)) {
                    initializeLandmarksCoordinates(floorInformation);
                    findLandmarksInStep(step);
                }
            }
        });
    }

    private void showNextLegTransitionMessage() {
        LocationCoordinate savedCarLocation = (LocationCoordinate) SharedPreferencesUtils
                .getFromPreferences(App.get(), "saved_car_location", LocationCoordinate.class);

        String message;

        // The saved car location is removed after the message is built, so the parking text
        // appears only once.
        if (savedCarLocation != null) {
            // Proceed to parking exit and go to outside navigation.
            message = String.format(
                    Locale.getDefault(),
                    "<b>%s</b><br><br>%s<br>",
                    this.getString(R.string.proceed_to_parking_exit),
                    this.getString(R.string.route_will_continue)
            );
            ParkingUtils.removeSavedCarLocation();
        } else {
            // Continue to outside navigation.
            message = this.getString(R.string.continue_to_outside_navigation);
        }

        final ConfirmationDialog dialog = ConfirmationDialog.newInstance(
                message,
                this.getString(R.string.continue_navigation),
                null,
                ConfirmationDialog.ConfirmationStyle.VERTICAL,
                this.getResources().getColor(R.color.dialog_link_button_text_color),
                0
        );

        dialog.setMessageHTML(true);

        dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routeGotoNextLeg();
                dialog.dismiss();
            }
        });

        dialog.show(getSupportFragmentManager(), "dialog");
    }

    private void showCustomYhaMessage() {
        SysHelper.logMethod();
        // Nothing is shown unless the route's destination place has a non-empty custom message.
        if (vgRoute == null || vgRoute.getDestination() == null
                || TextUtils.isEmpty(vgRoute.getDestination().getCustomYhaMessage())) {
            return;
        }

        final String customYhaMessage = vgRoute.getDestination().getCustomYhaMessage();

        final TextView txtCustomYhaMessage = findViewById(R.id.txtCustomYhaMessage);
        txtCustomYhaMessage.setText(customYhaMessage);
        txtCustomYhaMessage.setVisibility(View.VISIBLE);

        // The no-argument Handler binds to the calling thread's looper. The message hides after 10
        // seconds unless the activity is finishing.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    txtCustomYhaMessage.setVisibility(View.GONE);
                }
            }
        }, 10000);
    }
}
