package com.evmetia.medinav3.map;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.debug.MapDebugDialog;
import com.evmetia.medinav3.routebuilder.RouteBuilder;
import com.evmetia.medinav3.routebuilder.RouteEx;
import com.evmetia.medinav3.routebuilder.RouteLeg;
import com.evmetia.medinav3.ui.ConfirmationDialog;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.medinav3.utils.ParkingUtils;
import com.evmetia.medinav3.utils.SharedPreferencesUtils;
import com.evmetia.sdk.analytics.AnalyticsKit;
import com.evmetia.sdk.analytics.enums.AnalyticsEventType;
import com.evmetia.sdk.core.model.Geofence;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.evmetia.sdk.location.manager.PositionListener;
import com.evmetia.sdk.map.manager.MapTouchListener;
import com.evmetia.sdk.map.manager.OutsideNavigationEventListener;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;
import com.evmetia.sdk.map.model.Waypoint;
import com.evmetia.sdk.map.utils.GoogleDirectionHelper;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class MultiMapRouteActivity extends BaseMapRouteActivity implements PositionListener ,
        MixedMapFragment.MapReadyListener , MapTouchListener , OutsideNavigationEventListener, MapDebugDialog.DebugDialogListener, EssentialMapManager.OnRouteEventListener, EssentialMapManager.OnRouteReady {

    private static final String TAG = MultiMapRouteActivity.class.getSimpleName();

    private ExternalNavigationAppChooserDialog externalNavigationDialog;
    private List<GoogleDirectionHelper.Leg> legList;
    /**
     * -1 means no step yet. Inside routing sets this to 0 when it starts.
     */
    private int appCurrentRouteStepIndex = -1;
    /**
     * Normal and short instructions keep separate last-spoken indices, so the same step can be
     * announced once in each form.
     */
    private int appLastSpokenNormalInstructionIndex = -1;
    private int appLastSpokenShortInstructionIndex = -1;
    private int appCurrentRouteSegmentIndex = -1;

    private boolean appWaypointShouldShowArrivalMessage = false;
    private String routeId;

    /**
     * Keeps the registration prompt from appearing again for later legs or recalculated routes in
     * this activity.
     */
    private boolean registrationPopupAlreadyShown;
    private EssentialMapManager.RouteResult mEssentialRoute;
    private final long NORMAL_STEP_MIN_FEET;

    /**
     * Advances to the next leg and shows it. On the last leg nothing changes.
     */
    private void routeGotoNextLeg() {
        SysHelper.logMethod();
        int index = getRouteCurrentLegIndex();
        if(index < getRoute().getLegList().size()-1) {
            index++;

            setRouteCurrentLegIndex(index);

            mapShowRouteLeg(getRoute().getLegList().get(index));
        }
    }




    private void routeStartInside() {

        SysHelper.logMethod();

        findViewById(R.id.layoutMapRouteOutsideDirectionListPanel).setVisibility(View.GONE);

        routeUpdateStartButton(false);

        getMapFragment().insideMapShow();

        // Step 0 is set here because the delayed runnable below reads it.
        routeView = 1;
        appCurrentRouteStepIndex = 0;

        // Showing the first step is delayed by 300 ms after the inside map is shown. isFinishing()
        // keeps the runnable from touching an activity that has closed in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EssentialMapManager ems = getEssentialMapManager();
                if (!isFinishing()) {
                    ems.routeShowStep(mEssentialRoute, appCurrentRouteStepIndex, false);
                    routeInsideUpdateInstructionPanel(appCurrentRouteStepIndex, appCurrentRouteSegmentIndex, mEssentialRoute.getStepList().get(appCurrentRouteStepIndex).getLength());

                    routeWaypointShowStartMessage(false);

                    // The redirect prompt needs three things: a saved car location, the user
                    // standing in a parking geofence, and the car saved in a parking geofence with
                    // a different map id. If any of these is missing, the prompt is not shown.
                    LocationCoordinate car = (LocationCoordinate) SharedPreferencesUtils
                            .getFromPreferences(App.get(), "saved_car_location", LocationCoordinate.class);
                    if (car != null) {
                        Place carPlace;
                        boolean showRedirect = false;
                        carPlace = LocationUtils.getGeoFenceParkingFromLocation(getLastLocation(true));
                        if (carPlace != null) {
                            // we are in a parking geofence
                            Place saved = LocationUtils.getGeoFenceParkingFromLocation(car);
                            if (saved != null && !saved.getMapID().equals(carPlace.getMapID())) {
                                showRedirect = true;
                            }
                        }
                        if (showRedirect) {
                            showRedirectToSavedCarLocationMessage();
                        }
                    }
                }
            }
        }, 300);

        // The screen is kept on for the whole inside route. This flag is added here and is not
        // cleared in this method.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Confirming only dismisses the dialog and keeps the current route. Declining deletes the
     * saved car location and rebuilds the route from the current position, dropping the earlier
     * legs.
     */
    private void showRedirectToSavedCarLocationMessage() {
        final ConfirmationDialog dialog;
        LocationCoordinate loc = (LocationCoordinate) SharedPreferencesUtils
                .getFromPreferences(App.get(), "saved_car_location", LocationCoordinate.class);
        String parkingAreaName = null;
        MapDao md = new MapDao(App.helper().getSelectedMapId());
        Place parking = md.getPlaceInVenueAtLocation(App.helper().getSelectedVenue().getID(), loc);
        if (parking != null) {
            parkingAreaName = parking.getName();
        }
        String message = getString(R.string.route_to_saved_car_location);
        // The bold HTML form is used only when a parking place is found at the saved location.
        // Otherwise the message is the plain string.
        if (parking != null) {
            message = String.format(Locale.getDefault(), "<b>%s</b><br><br>%s<br>%s ",
                    getString(R.string.route_to_saved_car_location),
                    getString(R.string.you_are_currently_parked_at), parkingAreaName);
        }

        dialog = ConfirmationDialog.newInstance(message , getString(R.string.ok_lets_go), getString(R.string.dont_return_to_car), ConfirmationDialog.ConfirmationStyle.VERTICAL, getResources().getColor(R.color.dialog_link_button_text_color), 0);
        dialog.setMessageHTML(true);
        dialog.setButtonTextAllCaps(false);
        dialog.setOnPositiveButtonClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );

        dialog.setOnNegativeButtonClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // clear saved car location
                        ParkingUtils.removeSavedCarLocation();
                        routeRecalculateFromCurrentLocation(true, false);
                    }
                }
        );
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Shows the registration prompt at most once per activity instance. The flag is set only after
     * the dialog is actually shown. With finished set it checks the last leg, otherwise the
     * current leg.
     */
    private void routeWaypointShowStartMessage(boolean finished)
    {
        if(registrationPopupAlreadyShown)
        {
            return;
        }
        // The prompt is on unless the config explicitly disables it.
        boolean enabled = App.config().getBoolean("registration_waypoint_enabled", true);
        // Are we heading to a waypoint that has a start message?
        RouteLeg leg;
        if (finished) {
            leg = getLastLeg();
        } else {
            leg = getCurrentRouteLeg();
        }
        if (enabled && leg != null) {
            final Waypoint waypoint = leg.getDestinationWaypoint();

            if(waypoint != null && waypoint.isRegistrationWaypoint())
            {
                // The waypoint should show a message, so show the message
                LocationCoordinate loc = waypoint.getLocation();

                MapDao md = new MapDao(App.helper().getSelectedMapId());
                Place place = md.getPlaceInVenueAtLocation(App.helper().getSelectedVenue().getID(), loc);
                if (place != null) {

                    String startMessage = waypoint.getStartMessage();
                    String alterButtons = waypoint.getRegistrationButtonText();
                    String altButton = waypoint.getAlreadyRegisteredButtonText();
                    final ConfirmationDialog dialog = ConfirmationDialog.newInstance(startMessage + "\n",
                            alterButtons, altButton, ConfirmationDialog.ConfirmationStyle.VERTICAL, getResources().getColor(R.color.gray), 0);


                    dialog.setOnPositiveButtonClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // The arrival message is wanted only when the user picks the
                                    // registration button.
                                    appWaypointShouldShowArrivalMessage = true;
                                }
                            }
                    );

                    dialog.setOnNegativeButtonClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    appWaypointShouldShowArrivalMessage = false;
                                    // Leaving abandonPreviousLegs false keeps the waypoint list
                                    // empty, so the new route goes straight from the current
                                    // location to the final destination with every stop dropped.
                                    routeRecalculateFromCurrentLocation(false, false);
                                }
                            }
                    );
                    dialog.setButtonTextAllCaps(false);

                    dialog.show(getSupportFragmentManager(), "dialog");

                    registrationPopupAlreadyShown = true;
                }
            }
        }
    }

    /**
     * true shows the start label. false shows the end-route label and logs a RouteStart event.
     */
    private void routeUpdateStartButton(boolean route)
    {
        SysHelper.logMethod();

        Button btn = (Button) findViewById(R.id.btnMapRouteStartOrEndRoute);
        if(route)
        {
            // Set to start
            btn.setText(getString(R.string.start).toUpperCase());
            btn.setTextColor(getResources().getColor(R.color.dialog_positive_button_background));
            btn.setBackgroundResource(R.drawable.app_btn_map_start_route);
        }
        else
        {
            // Set to end route
            btn.setText(getString(R.string.end_route).toUpperCase());
            btn.setTextColor(getResources().getColor(R.color.dialog_negative_button_background));
            btn.setBackgroundResource(R.drawable.app_btn_map_end_route);
            // Set the initial route id if not already set
            if (TextUtils.isEmpty(routeId)) {
                routeId = UUID.randomUUID().toString();
            }
            Map<String, String> metrics = new HashMap<String, String>();
            Map<String, String> attributes = new HashMap<String,String>();
            metrics.put("location", String.format("%s", getStartName()));
            attributes.put("routeID", routeId);
            AnalyticsKit.logEvent(AnalyticsEventType.RouteStart, metrics, attributes);
        }
    }

    /**
     * A leg without a start or destination only logs an error. It shows no panel and no chooser.
     */
    private void routeStartOutside(RouteLeg leg) {
        SysHelper.logMethod();

        if(leg != null &&
                leg.getStart() != null &&
                leg.getDestination() != null) {

            routeUpdateStartButton(false);
            routeView = 1;

            View panel = findViewById(R.id.layoutMapRouteOutsideDirectionListPanel);
            panel.setVisibility(View.VISIBLE);
            panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOutsideDirectionListDialog();
                }
            });

            // Outside coordinates are actually the start or destination of the route leg, not the active navigation item
            String str = String.format(Locale.US, "%f,%f", leg.getStart().getLatitude(), leg.getStart().getLongitude());
            String coordinateStart = str;

            str = String.format(Locale.US, "%f,%f", leg.getDestination().getLatitude(), leg.getDestination().getLongitude());
            String coordinateEnd = str;

            String coordinateWaypoint = null;
            List<Waypoint> waypoints = leg.getWaypointList();
            // Only the first waypoint of the leg is passed on to the external apps.
            if (waypoints != null && !waypoints.isEmpty()) {
                Waypoint wp = leg.getWaypointList().get(0);
                str = String.format(Locale.US, "%f,%f", wp.getLocation().getLatitude(),
                wp.getLocation().getLongitude());
                coordinateWaypoint = str;
            }

            // Show a native chooser
            String uri = String.format(Locale.ENGLISH, "geo:%s,%s", leg.getDestination().getLatitude(), leg.getDestination().getLongitude());
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));

            PackageManager pm = getPackageManager();
            List<ResolveInfo> candidates = pm.queryIntentActivities(intent, 0);
            // Candidate apps are listed alphabetically by display name.
            Collections.sort(candidates, new ResolveInfo.DisplayNameComparator(pm));
            showExternalNavigationAppChooser(candidates, uri, coordinateStart,coordinateEnd,coordinateWaypoint);

            // See if we need to start geofencing
            Venue selectedVenue = App.helper().getSelectedVenue();
            // Geofencing starts only when the venue has a non-empty geofence. The id includes the
            // selected map id.
            if (selectedVenue.getGeofence() != null && !selectedVenue.getGeofence().isEmpty()) {
                Geofence tmp = new Geofence();
                tmp.setId("Cxt_Venue_" + App.helper().getSelectedMapId());
                tmp.include(selectedVenue.getGeofence());
                LocationCoordinate center = tmp.getCenter();
                double radius = tmp.getRadius();
                String geofenceId = tmp.getId();
                LocationUtils.startGeofencing(MultiMapRouteActivity.this, geofenceId, center.getLatitude(), center.getLongitude(), radius);
            }

            // Without either location permission the method returns here. By this point the
            // chooser has already been shown and geofencing started; only the my-location layer
            // stays off, since enabling it without permission throws a SecurityException.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // No location permission, so the my-location layer stays off
                return;
            }

            GoogleMap map = getOutsideMap();
            if(map != null)
            {
                map.setMyLocationEnabled(true);
            }
        } else {
            Log.e(TAG, "Empty outside leg");
        }

    }

    private void showExternalNavigationAppChooser(List<ResolveInfo> names, String externalNavUri, String coordinateStart, String coordinateEnd, String coordinateWaypoint)
    {
        SysHelper.logMethod();
        externalNavigationDialog = ExternalNavigationAppChooserDialog.newInstanceNoTitle(names, externalNavUri, coordinateStart, coordinateEnd, coordinateWaypoint);
        externalNavigationDialog.show(getSupportFragmentManager(), "ExternalNavigationDialog");
    }

    private void routeRecalculateFromCurrentLocation(boolean abandonPreviousLegs, boolean inside)
    {
        SysHelper.logMethod();

        // The current route is cleared before any check, so every early return below leaves no
        // route shown.
        clearEssentialRoute();
        Bundle b = getIntent().getExtras();
        if (b == null) {
            Log.e(TAG, "Activity has no extras. aborting");
            Snackbar.make(getRootView(), getString(R.string.unable_to_calculate_route), Snackbar.LENGTH_SHORT).setAction("Marker Action", null).show();
            return;
        }

        setOffRouteVisibility(false);
        RouteBuilder rb = (RouteBuilder) App.factory().build(BaseClassFactory.CLASS_ROUTE_BUILDER);
        MapDao dao = new MapDao(App.helper().getSelectedMapId());

        // get our current location and use that as starting point
        LocationCoordinate loc = getLastLocation(true);

        // The last known location is used only when it lies inside the selected venue. An outside
        // fix does not count as a start.
        if (loc == null) {
            LocationCoordinate lastKnown = LocationUtils.getLastLocation(this, false); // fall back to the last known location
            if (lastKnown != null && App.helper().getSelectedVenue().isLocationInside(lastKnown)) {
                loc = lastKnown;
            } else {
                Log.e(TAG, "Unable to locate user inside.");
            }
        }


        List<RouteLeg> legList = getRoute().getLegList();
        if (legList == null || legList.isEmpty()) {
            Log.e(TAG, "Unable to recalculate.");
            Snackbar.make(getRootView(), getString(R.string.unable_to_locate_you_inside), Snackbar.LENGTH_SHORT).setAction("Marker Action", null).show();
            return;
        }
        // determine the starting location
        RouteLeg routeLeg = legList.get(0);
        Place start = null;
        // The first leg's start place is used only when no location is available at all. A located
        // user always starts from their own position.
        if (loc == null) {
            Log.e(TAG, "Unable to locate user inside");
            if (!TextUtils.isEmpty(routeLeg.getStartMapId())) {
                start = dao.getPlaceInVenueByMapId(App.helper().getSelectedVenue().getID(), routeLeg.getStartMapId());
            }
        }
        if (loc == null && start == null) {
            Log.e(TAG, "Unable to get start location");
            return;
        }
        if (start != null) {
            rb.addStart(start);
        } else {
            rb.addStart(loc);
        }

        // next get the destination
        RouteLeg lastLeg = legList.get(legList.size() - 1);
        if (lastLeg == null) {
            Log.e(TAG, "Last route leg is null. aborting");
            Snackbar.make(getRootView(), getString(R.string.unable_to_calculate_route), Snackbar.LENGTH_SHORT).setAction("Marker Action", null).show();
            return;
        }
        if (!TextUtils.isEmpty(lastLeg.getDestinationMapId())) {
            // verify the place exists on current campus
            Place place = dao.getPlaceInVenueByMapId(App.helper().getSelectedVenue().getID(), lastLeg.getDestinationMapId());
            // The stored destination place is used only if it belongs to the same campus as the
            // last leg. Otherwise the leg's raw destination coordinate is used.
            if (place != null && place.getVenueID() == lastLeg.getCampusId()) {
                rb.addDestination(place);
            }
        }
        if (rb.getDestination() == null) {
            rb.addDestination(lastLeg.getDestination());
        }
        if (rb.getDestination() == null) {
            Log.e(TAG, "Unable to get previous route destination. aborting");
            Snackbar.make(getRootView(), getString(R.string.unable_to_calculate_route), Snackbar.LENGTH_SHORT).setAction("Marker Action", null).show();
            return;
        }

        // start and destination on the same floor map: leave parking stops out
        String startMapId = getEssentialMapManager().getFloorMapIdFromLocation(rb.getStart());
        String endMapId  = getEssentialMapManager().getFloorMapIdFromLocation(rb.getDestination());
        if (startMapId.equals(endMapId)) {
            inside = false;
        }

        // Next, where are we coming from, we need to add waypoints
        List<Waypoint> list = new ArrayList<>();
        // With abandonPreviousLegs, legs from index onwards are kept. index is
        // appCurrentRouteStepIndex when it lies between 1 and the leg count minus one, otherwise
        // 0. For example, with 3 legs and a value of 2, only leg 2 is kept, and only its waypoints
        // are added.
        if (abandonPreviousLegs) {
            int index = 0;
            int currentStep = appCurrentRouteStepIndex;
            if (currentStep > 0 && currentStep < legList.size()) {
                index = currentStep;
            }
            for (int i = index; i < legList.size(); i++) {
                RouteLeg leg = legList.get(i);
                // The first kept leg's start is skipped because the rebuilt route begins at the
                // user's position. Each later leg's start becomes a stop, looked up first by map
                // id and then by location.
                if (i != index) {
                    // the leg start becomes a stop unless it is an entrance (or a parking that is left out)
                    Place place = dao.getPlaceInVenueByMapId(App.helper().getSelectedVenue().getID(), leg.getStartMapId());
                    if (place == null) {
                        place = dao.getPlaceInVenueAtLocation(App.helper().getSelectedVenue().getID(), leg.getStart());
                    }
                    if (!PlaceLocationType.isEntrance(place.getLocationType()) && (inside || !PlaceLocationType.isParking(place.getLocationType()))) {
                        // we can add it as a stop
                        list.add(new Waypoint(place));
                    }
                }
                List<Waypoint> wpList = leg.getWaypointList();
                if(wpList != null && !wpList.isEmpty())
                {
                    for(Waypoint wp : wpList)
                    {
                        if(wp != null)
                        {
                            Place place2 = wp.getPlace();
                            if(place2 == null)
                            {
                                place2 = dao.getPlaceInVenueAtLocation(App.helper().getSelectedVenue().getID(), wp.getLocation());
                            }
                            if (!PlaceLocationType.isEntrance(place2.getLocationType()) && (inside || !PlaceLocationType.isParking(place2.getLocationType())))
                            {
                                list.add(wp);
                            }
                        }
                    }
                }
            }
        }
        rb.addWaypointList(list);
        RouteEx re = rb.build();
        if (re == null || re.getLegList() == null || re.getLegList().isEmpty()) {

            Snackbar.make(getRootView(), getString(R.string.unable_to_calculate_route), Snackbar.LENGTH_SHORT).setAction("Marker Action", null).show();
            return;
        }

        // The route is dumped before and after compact() so the two logs can be compared.
        re.dump();
        re.compact();
        re.dump();

        // The new route is written back into the same extras bundle with the leg index reset to 0.
        // The selected map id is then switched to the first leg's venue before params, views and
        // map are rebuilt from it.
        b.putSerializable("route", re);
        b.putInt("routeLegIndex", 0);
        b.putString("mapMode", re.getRequiredMapMode());
        Venue venue = re.getLegList().get(0).getVenue();
        final Bundle extras = b;
        if (venue != null) {
            int mapId = venue.getMapID();
            App.helper().setSelectedMapId(mapId);
            extras.putInt("map_id", mapId);
            getIntent().putExtras(extras);
            // When this is called from a dialog click it is already on the UI thread, and the
            // runnable runs at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initParams(extras);
                    initViews();
                    initMap();
                }
            });
        } else {
            Log.e(TAG, "Generated route first leg does not have a valid campus id. Aborting as route should be inside only");
            Toast.makeText(App.get(), getString(R.string.unable_to_locate_you_inside), Toast.LENGTH_SHORT).show();
            return;
        }
    }


    // Utility functions

    private boolean shouldSpeakStep(EssentialMapManager.RouteStep step, double stepDistance)
    {
        boolean speak;
        boolean longit = (stepDistance >= NORMAL_STEP_MIN_FEET);
        if (longit) {
            speak = appLastSpokenNormalInstructionIndex != appCurrentRouteStepIndex;
        } else {
            speak = appLastSpokenShortInstructionIndex != appCurrentRouteStepIndex;
        }
        return speak;
    }
}
