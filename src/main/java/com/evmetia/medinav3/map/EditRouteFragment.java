/*
 * Lets the user change a previously calculated route's start, destination, optional stop and
 * transport mode, then rebuilds the route and hands it back to the host activity as a result.
 * initParams reads the route and optional staff from the arguments and turns the first leg's start
 * and the last leg's destination into coordinates and, where a map id exists, places. initViews
 * fills the labels and wires the buttons, and onActivityResult overwrites endpoints with search
 * picks. The start and destination fields are shared by all handlers, and the Go handler prefers
 * staff, then place, then raw coordinate for each endpoint.
 */
package com.evmetia.medinav3.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.staff.dao.StaffDao;
import com.evmetia.medinav3.data.staff.model.Staff;
import com.evmetia.medinav3.data.staff.model.config.Config;
import com.evmetia.medinav3.routebuilder.RouteBuilder;
import com.evmetia.medinav3.routebuilder.RouteEx;
import com.evmetia.medinav3.routebuilder.RouteLeg;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.evmetia.medinav3.utils.JsonUtils;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.utils.DbHelper;
import com.evmetia.sdk.map.model.Waypoint;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * ***************************************************************************************
 * <p>
 * The edit route fragment class is used to edit a calculated route.
 * ***************************************************************************************/
public class EditRouteFragment extends BaseAppFragment {
    /**
     * Request codes tell onActivityResult which field a search result replaces: start, waypoint or
     * destination.
     */
    private static final int REQUEST_SELECT_PLACE_START = 100;
    private static final int REQUEST_SELECT_PLACE_WAYPOINT = 101;
    private static final int REQUEST_SELECT_PLACE_DESTINATION = 102;
    private static final String TAG = EditRouteFragment.class.getSimpleName();
    private Button btnEditRouteModeDrive;
    private Button btnEditRouteModeWalk;
    private Button btnEditRouteModeTransit;
    /**
     * Holds "walking", "driving" or "transit" as set by the mode buttons; it starts from the
     * route's legs or from whether a last location is known, and is passed unchanged to
     * RouteBuilder.setMode.
     */
    private String transportationMode;
    private TextView txtEditRouteStart;
    private TextView txtEditRouteDestination;
    private TextView txtEditRouteWayPoint;
    /**
     * Route received in the arguments; it is only read to seed the endpoints, labels and mode, and
     * the views are wired only when it is non-null.
     */
    private RouteEx paramRouteEx;
    private Place startPlace;
    private Place destinationPlace;
    private Place waypointPlace;
    /**
     * Raw coordinates from the original route; onActivityResult sets them to null once the user
     * picks a new endpoint, which also stops the parking waypoint from being added.
     */
    private LocationCoordinate startLocation;
    private LocationCoordinate destinationLocation;
    /**
     * Staff endpoints take priority over places and coordinates when the route is rebuilt, and are
     * echoed in the result intent.
     */
    private Staff startStaff;
    private Staff destinationStaff;

    public EditRouteFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_edit_route, container, false);

        // initParams must run before initViews, because the labels and the initial mode highlight
        // read the fields it sets; with no arguments the activity is finishing and no listeners
        // are attached.
        initParams(getArguments());
        if (paramRouteEx != null) {
            initViews(rootView);
        }

        return rootView;
    }

    private void initViews(final View rootView) {
        View routeCancelButton = rootView.findViewById(R.id.btnEditRouteCancel);
        routeCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without calling setResult, so the caller receives the default cancelled
                // result and keeps its old route.
                Objects.requireNonNull(getActivity()).finish();
            }
        });

        View routeGoButton = rootView.findViewById(R.id.btnEditRouteGo);
        routeGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteEx routeEx;

                // A fresh builder is made on each tap, so retrying after a failed calculation does
                // not stack endpoints from the earlier attempt.
                RouteBuilder builder = (RouteBuilder) App.factory().build(BaseClassFactory.CLASS_ROUTE_BUILDER);
                Intent returnIntent = new Intent();

                // Start is chosen in priority order: staff (resolved through the staff database),
                // then a picked or looked-up place, then the original coordinate.
                if (startStaff != null) {
                    returnIntent.putExtra("startStaff", startStaff);
                    addStaffStartDestinationPlace(startStaff, builder, true);
                } else {
                    if(startPlace != null){
                        builder.addStart(startPlace);
                    }else{
                        builder.addStart(startLocation);
                    }
                }

                // waypointPlace is only ever set by a waypoint search result, and the stop becomes
                // a single-element waypoint list.
                if (waypointPlace != null) {
                    builder.addWaypointList(Collections.singletonList(new Waypoint(waypointPlace)));
                }

                if (destinationStaff != null) {
                    returnIntent.putExtra("destinationStaff", destinationStaff);
                    addStaffStartDestinationPlace(destinationStaff, builder, false);
                } else {
                    if(destinationPlace != null){
                        builder.addDestination(destinationPlace);
                        // A registration waypoint is added only when the destination is a place,
                        // not for staff or bare coordinates.
                        builder.addRegistrationWaypoint(getContext(), destinationPlace);
                    }else{
                        builder.addDestination(destinationLocation);
                    }
                }

                builder.setMode(transportationMode);
                // Both coordinates survive only while neither endpoint has been replaced through
                // search (reverse just swaps them), so the parking waypoint is limited to the
                // original endpoints.
                if(startLocation != null && destinationLocation != null){
                    builder.addParkingWaypoint();
                }

                routeEx = builder.build();

                // A null route or one with no legs counts as failure; the user sees a short
                // snackbar and the screen stays open to adjust the route.
                if (routeEx == null || routeEx.getLegList() == null || routeEx.getLegList().isEmpty()) {
                    Snackbar.make(rootView, getString(R.string.unable_to_calculate_route), Snackbar.LENGTH_SHORT)
                            .setAction("Marker Action", null).show();
                    return;
                }

                routeEx.dump();
                // The route is compacted before it is put in the result, so the caller receives
                // the compacted legs.
                routeEx.compact();
                routeEx.dump();

                returnIntent.putExtra("route", routeEx);

                // With no last known location the caller is told to begin at leg 0 in the route's
                // own map mode; otherwise the map mode is fixed to "inside" and no leg index is
                // sent.
                if (LocationUtils.getLastLocation(getActivity(), true) == null) {
                    returnIntent.putExtra("routeLegIndex", 0);
                    returnIntent.putExtra("mapMode", routeEx.getRequiredMapMode());
                } else {
                    returnIntent.putExtra("mapMode", "inside");
                }

                //Set the routes starting map id
                Venue venue = routeEx.getLegList().get(0).getVenue();
                // The first leg's venue decides the starting map: its id becomes the app-wide
                // selected map id and is also returned as "map_id".
                if (venue != null) {
                    int venueId = venue.getMapID();
                    App.helper().setSelectedMapId(venueId);
                    returnIntent.putExtra("map_id", venueId);
                }

                // setResult must come before finish so the result intent reaches the calling
                // activity.
                Objects.requireNonNull(getActivity()).setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
            }
        });

        txtEditRouteStart = (TextView) rootView.findViewById(R.id.txtEditRouteStart);

        String startMapId = startPlace != null ? startPlace.getMapID() : null;
        // The label is the staff profile name, or a name looked up in the first leg's campus;
        // getLocationNameByVenue falls back to the "current location" text when no matching place
        // is found.
        String routeStartPlaceText = startStaff == null ? getLocationNameByVenue(paramRouteEx.getLegList().get(0).getCampusId(), startMapId, startLocation) : startStaff.getConcatenatedProfileName();
        txtEditRouteStart.setText(routeStartPlaceText);
        txtEditRouteStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearchActivity(REQUEST_SELECT_PLACE_START);
            }
        });

        txtEditRouteWayPoint = (TextView) rootView.findViewById(R.id.txtEditRouteWayPoint);
        txtEditRouteWayPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike openSearchActivity, the waypoint search passes only passBack, with no
                // distance ordering or staff group, and onActivityResult accepts only a Place for
                // it.
                Intent intent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_SEARCH_ACTIVITY));
                intent.putExtra("passBack", true);
                startActivityForResult(intent, REQUEST_SELECT_PLACE_WAYPOINT);
            }
        });

        txtEditRouteDestination = (TextView) rootView.findViewById(R.id.txtEditRouteDestination);

        String destinationMapId = destinationPlace != null ? destinationPlace.getMapID() : null;
        // The destination label uses the last leg's campus id, mirroring how initParams took the
        // destination from the last leg.
        String routeDestinationPlaceText = destinationStaff == null ? getLocationNameByVenue(paramRouteEx.getLegList().get(paramRouteEx.getLegList().size() - 1).getCampusId(), destinationMapId, destinationLocation) : destinationStaff.getConcatenatedProfileName();
        txtEditRouteDestination.setText(routeDestinationPlaceText);
        txtEditRouteDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearchActivity(REQUEST_SELECT_PLACE_DESTINATION);
            }
        });

        final ImageButton btnEditRouteAddStop = (ImageButton) rootView.findViewById(R.id.btnEditRouteAddStop);
        final ImageButton btnEditRouteRemoveWayPoint = (ImageButton) rootView.findViewById(R.id.btnEditRouteRemoveWayPoint);
        final ImageButton btnEditRouteReverse = (ImageButton) rootView.findViewById(R.id.btnEditRouteReverse);

        btnEditRouteAddStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding a stop hides add and reverse and reveals the waypoint row with its remove
                // button; the remove handler below restores the opposite state.
                btnEditRouteAddStop.setVisibility(View.GONE);
                btnEditRouteReverse.setVisibility(View.GONE);
                txtEditRouteWayPoint.setVisibility(View.VISIBLE);
                btnEditRouteRemoveWayPoint.setVisibility(View.VISIBLE);
            }
        });

        btnEditRouteRemoveWayPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtEditRouteWayPoint.setVisibility(View.GONE);
                btnEditRouteRemoveWayPoint.setVisibility(View.GONE);
                btnEditRouteAddStop.setVisibility(View.VISIBLE);
                btnEditRouteReverse.setVisibility(View.VISIBLE);
            }
        });

        btnEditRouteReverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Swap start and end locations
                LocationCoordinate temp = startLocation;
                // All three endpoint pairs are swapped together, so the
                // staff-then-place-then-coordinate priority in the Go handler stays consistent
                // after reversing.
                startLocation = destinationLocation;
                destinationLocation = temp;

                Place place = startPlace;
                startPlace = destinationPlace;
                destinationPlace = place;

                Staff staff = startStaff;
                startStaff = destinationStaff;
                destinationStaff = staff;

                //Swap textViews text
                String startText = txtEditRouteStart.getText().toString();
                // Labels are swapped as text rather than looked up again, so they stay in step
                // with the swapped fields without another database query.
                txtEditRouteStart.setText(txtEditRouteDestination.getText());
                txtEditRouteDestination.setText(startText);

            }
        });

        //Disable add stop
        btnEditRouteAddStop.setEnabled(false);

        //Transportation mode buttons
        btnEditRouteModeDrive = (Button) rootView.findViewById(R.id.btnEditRouteModeDrive);
        btnEditRouteModeWalk = (Button) rootView.findViewById(R.id.btnEditRouteModeWalk);
        btnEditRouteModeTransit = (Button) rootView.findViewById(R.id.btnEditRouteModeTransit);

        // Only "walking" and "driving" are matched explicitly; any other value, including
        // "transit" or a leg's own modality string, highlights the transit button.
        if (transportationMode.equals("walking")) {
            setRouteWalkButton(true);
        } else if (transportationMode.equals("driving")) {
            setRouteDriveButton(true);
        } else {
            setRouteTransitButton(true);
        }

        //Route Drive click handler
        btnEditRouteModeDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each mode handler clears the other two highlights and sets its own, so exactly
                // one button looks active and matches transportationMode.
                setRouteWalkButton(false);
                setRouteTransitButton(false);
                setRouteDriveButton(true);
                transportationMode = "driving";
            }
        });

        //Route Walk click handler
        btnEditRouteModeWalk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRouteWalkButton(true);
                setRouteTransitButton(false);
                setRouteDriveButton(false);
                transportationMode = "walking";
            }
        });

        //Route Transit click handler
        btnEditRouteModeTransit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRouteWalkButton(false);
                setRouteTransitButton(true);
                setRouteDriveButton(false);
                transportationMode = "transit";
            }
        });
    }

    /**
     * Resolves a staff member into a route endpoint: loads their locations from the staff database
     * using their JSON config, prefers the primary location, and adds either a venue place found
     * by map id or a raw coordinate as start or destination. If the database helper cannot be
     * built, nothing is added for this endpoint.
     */
    private void addStaffStartDestinationPlace(Staff staff, RouteBuilder routeBuilder, boolean isStart) {
        DbHelper helper = App.factory().buildDbHelper(App.get(), "medinav3-staff.db");
        if (helper != null) {
            Integer venueID = App.helper().getSelectedVenue().getID();
            StaffDao dao = new StaffDao(helper);
            // The staff's config string is parsed into a Config and handed to the DAO, and the
            // resulting locations are stored back on the same Staff object.
            staff.setLocations(dao.getStaffLocations(JsonUtils.<Config>jsonToObject(new TypeToken<Config>() {}, staff.getConfig())));
            MapDao mapDao = new MapDao(App.helper().getSelectedMapId());

            Place place;
            String primaryMapId = null;
            // Without a primary location the first stored location is used, and primaryMapId stays
            // null.
            if (staff.getPrimaryLocation() != null) {
                place = staff.getPrimaryLocation().getPlace();
                primaryMapId = staff.getPrimaryLocation().getPlace().getMapID();
            } else {
                place = staff.getLocations().get(0).getPlace();
            }

            // Only a primary location with a non-empty map id is resolved to a place in the
            // selected venue; for example, a primary location with no map id, or the
            // first-location fallback, is added by its coordinate instead.
            if (!TextUtils.isEmpty(primaryMapId)) {
                Place primaryLocationPlace = mapDao.getPlaceInVenueByMapId(venueID, primaryMapId);
                if (isStart) {
                    routeBuilder.addStart(primaryLocationPlace);
                } else {
                    routeBuilder.addDestination(primaryLocationPlace);
                }
            } else {
                if (isStart) {
                    routeBuilder.addStart(place.getGeoLocation());
                } else {
                    routeBuilder.addDestination(place.getGeoLocation());
                }
            }
        }
    }

    /**
     * Opens search for the start or destination, grouping by category; distance display and
     * ordering are added only when a last location is known, and staff appear unless the staff
     * global search config flag is false (default true).
     */
    private void openSearchActivity(int requestCode) {
        Intent intent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_SEARCH_ACTIVITY));
        intent.putExtra("groupCategories", true);
        if (LocationUtils.getLastLocation(getActivity(), true) != null) {
            intent.putExtra("showDistance", true);
            intent.putExtra("orderByDistance", true);
            intent.putExtra("placeTypesWithDistance", (Serializable) App.helper().getNearestMeCategories());
        }
        if (App.config().getBoolean("CONFIG_ENABLE_STAFF_GLOBAL_SEARCH", true)) {
            intent.putExtra("includeStaffGroup", true);
        }
        // passBack asks the search screen to return the selection as a result instead of acting on
        // it, which onActivityResult relies on.
        intent.putExtra("passBack", true);

        startActivityForResult(intent, requestCode);
    }

    /**
     * The three mode setters differ only in the button and icon; each switches between an active
     * icon and colour and an inactive pair through setTransportationButton.
     */
    private void setRouteDriveButton(boolean active) {
        if (active) {
            setTransportationButton(btnEditRouteModeDrive, R.drawable.ic_directions_car_active, R.color.transportation_mode_icon_active);
        } else {
            setTransportationButton(btnEditRouteModeDrive, R.drawable.ic_directions_car, R.color.map_edit_route_transportation_mode_text);
        }
    }

    private void setRouteTransitButton(boolean active) {
        if (active) {
            setTransportationButton(btnEditRouteModeTransit, R.drawable.ic_directions_transit_active, R.color.transportation_mode_icon_active);
        } else {
            setTransportationButton(btnEditRouteModeTransit, R.drawable.ic_directions_transit, R.color.map_edit_route_transportation_mode_text);
        }
    }

    private void setRouteWalkButton(boolean active) {
        if (active) {
            setTransportationButton(btnEditRouteModeWalk, R.drawable.ic_directions_walk_active, R.color.transportation_mode_icon_active);
        } else {
            setTransportationButton(btnEditRouteModeWalk, R.drawable.ic_directions_walk, R.color.map_edit_route_transportation_mode_text);
        }
    }

    private void setTransportationButton(Button btnEditRouteModeWalk, int icWalkActive,
                                         int colorTransparent) {

        // The icon goes in the top compound drawable slot (left, top, right, bottom order); the
        // parameter names are reused for whichever button is passed.
        btnEditRouteModeWalk.setCompoundDrawablesWithIntrinsicBounds(0, icWalkActive, 0, 0);
        btnEditRouteModeWalk.setTextColor(getResources().getColor(colorTransparent));
    }

    /**
     * Looks up a place by map id when one is given, otherwise by position in the venue, and uses
     * its name only if the place's coordinate equals the given one. For example, a place found at
     * the original start coordinate yields its name, while a point that matches no place, such as
     * a device position, yields the "current location" text.
     */
    private String getLocationNameByVenue(int venueId, String placeMapId, LocationCoordinate geoLocation) {
        String name;
        Place place;
        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        if (!TextUtils.isEmpty(placeMapId)) {
            place = mapDao.getPlaceInVenueByMapId(venueId, placeMapId);
        } else {
            place = mapDao.getPlaceInVenueAtLocation(venueId, geoLocation);
        }

        if (place != null && place.getGeoLocation().equalTo(geoLocation)) {
            name = place.getName();
        } else {
            name = getString(R.string.current_location);
        }

        return name;
    }

    private void initParams(Bundle arguments) {
        if (arguments != null) {
            startStaff = (Staff) arguments.getSerializable("startStaff");
            destinationStaff = (Staff) arguments.getSerializable("destinationStaff");

            MapDao mapDao = new MapDao(App.helper().getSelectedMapId());

            paramRouteEx = (RouteEx) arguments.getSerializable("route");

            // The first leg supplies the start and the last leg the destination; for a single-leg
            // route both come from the same leg.
            List<RouteLeg> legs = paramRouteEx.getLegList();
            startLocation = legs.get(0).getStart();
            // A place is looked up only when the leg carries a non-empty map id, and it is
            // searched in that leg's campus.
            if (!TextUtils.isEmpty(paramRouteEx.getLegList().get(0).getStartMapId())) {
                startPlace = mapDao.getPlaceInVenueByMapId(paramRouteEx.getLegList().get(0).getCampusId(), paramRouteEx.getLegList().get(0).getStartMapId());
            }
            destinationLocation = paramRouteEx.getLegList().get(paramRouteEx.getLegList().size() - 1).getDestination();
            if (!TextUtils.isEmpty(paramRouteEx.getLegList().get(paramRouteEx.getLegList().size() - 1).getDestinationMapId())) {
                destinationPlace = mapDao.getPlaceInVenueByMapId(paramRouteEx.getLegList().get(paramRouteEx.getLegList().size() - 1).getCampusId(), paramRouteEx.getLegList().get(paramRouteEx.getLegList().size() - 1).getDestinationMapId());
            }

            boolean found = false;

            // The first leg whose campus id is -1 supplies the transport mode, and the loop stops
            // there.
            for (RouteLeg leg : paramRouteEx.getLegList()) {
                if (leg.getCampusId() == -1) {
                    transportationMode = leg.getModalityType();
                    found = true;
                    break;
                }
            }

            // When no such leg exists, the mode defaults to walking if a last location is known
            // and to driving otherwise.
            if (!found) {
                if (LocationUtils.getLastLocation(getActivity(), true) != null) {
                    transportationMode = "walking";
                } else {
                    transportationMode = "driving";
                }
            }
        } else {
            // Without arguments there is nothing to edit, so the error is logged and the host
            // activity is finished.
            Log.e(TAG, "Cant initialize with missing arguments");
            Objects.requireNonNull(getActivity()).finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled searches or results without extras leave the current selections untouched.
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            Place place;
            Serializable object = data.getSerializableExtra("selectedPlace");
            switch (requestCode) {
                case REQUEST_SELECT_PLACE_START:
                    // A Place or a Staff replaces the start and clears the other kind, so the Go
                    // handler's priority picks the new choice.
                    if (object instanceof Place) {
                        startPlace = (Place) object;
                        startStaff = null;
                        txtEditRouteStart.setText(startPlace.getName());
                    } else if (object instanceof Staff) {
                        startStaff = (Staff) object;
                        startPlace = null;
                        txtEditRouteStart.setText(startStaff.getConcatenatedProfileName());
                    }
                    // The original start coordinate is dropped for any accepted result, which also
                    // disables the parking waypoint in the Go handler.
                    startLocation = null;
                    break;
                case REQUEST_SELECT_PLACE_WAYPOINT:
                    // Only a Place is taken as a waypoint; a Staff result for this request is
                    // ignored.
                    if (object instanceof Place) {
                        place = (Place) object;
                        waypointPlace = place;
                        txtEditRouteWayPoint.setText(place.getName());
                    }
                    break;
                case REQUEST_SELECT_PLACE_DESTINATION:
                    if (object instanceof Place) {
                        destinationPlace = (Place) object;
                        destinationStaff = null;
                        txtEditRouteDestination.setText(destinationPlace.getName());
                    } else if (object instanceof Staff) {
                        destinationStaff = (Staff) object;
                        destinationPlace = null;
                        txtEditRouteDestination.setText(destinationStaff.getConcatenatedProfileName());
                    }
                    // As with the start, the original destination coordinate is cleared once any
                    // destination result is accepted.
                    destinationLocation = null;
                    break;
            }
        }
    }
}
