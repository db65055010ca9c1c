/*
 * Runs the parking planner screen: a sliding panel lists the selected venue's parking places over
 * a mixed inside/outside map, and a row lets the user save and view where the car is parked.
 * onCreateView reads the arguments, builds the views, fills parkingPlaceList from MapDao and then
 * registers for map-ready callbacks. The CONFIG_ENABLE_INSIDE_MAP_PARKING_PLANNER flag decides
 * which callback acts. The inside callback restores the saved car row, while the outside callback
 * draws parking markers and handles taps on them. List taps and dialog choices either hand a
 * parking back to the caller (passBack mode), open a profile screen, or save a car location
 * through ParkingUtils. parkingPlaceList is shared by the adapter, the markers and the floor
 * picker, so it must be filled before any of them read it.
 */
package com.evmetia.medinav3.parking;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.config.FloorConfig;
import com.evmetia.medinav3.debug.DebugPanelFragment;
import com.evmetia.medinav3.debug.MapDebugDialog;
import com.evmetia.medinav3.map.MixedMapFragment;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.evmetia.medinav3.ui.ConfirmationDialog;
import com.evmetia.medinav3.ui.DraggableFloatingActionButton;
import com.evmetia.medinav3.utils.JsonUtils;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.medinav3.utils.ParkingUtils;
import com.evmetia.medinav3.utils.SharedPreferencesUtils;
import com.evmetia.sdk.core.model.Building;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.reflect.TypeToken;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements MixedMapFragment.MapReadyListener so the map fragment can call onInsideMapReady and
 * onOutsideMapReady once each map is usable; the listener is set at the end of onCreateView.
 */
public class ParkingPlannerFragment extends BaseAppFragment implements MixedMapFragment.MapReadyListener {

    private static final String TAG = ParkingPlannerFragment.class.getSimpleName();
    /**
     * Request code used both for a list tap in passBack mode and for a tap on an outside-map info
     * window; onActivityResult reacts only to this code.
     */
    private static final int REQUEST_SELECT_PARKING = 1001;
    private View mRootView;
    private Button btnEditSavedCarLocation;
    private View layoutMySavedCarLocation;
    private TextView txtSavedCarLocationLabel;
    private Button btnViewSavedParking;
    /**
     * Place passed in the "selectedPlace" argument; when set, the list holds the parkings nearest
     * to it, and the outside map focuses on its coordinates.
     */
    private Place initialPlace = null;
    /**
     * When true the screen works as a picker: a chosen parking is returned to the calling
     * activity, which is then finished, and the saved-car row cannot be tapped or edited.
     */
    private boolean passBack = false;
    private MapDebugDialog mDebugDialog;

    /**
     * Backing list for the parking adapter and the floor picker; initParkingList clears and
     * refills it in place, and the same list object is handed to the adapter.
     */
    private final List<Place> parkingPlaceList = new ArrayList<>();
    /**
     * Outside-map markers keyed by the place's geo location details string, so onActivityResult
     * can find the marker for a returned place; places with equal details share one key and the
     * later marker replaces the earlier one.
     */
    private final Map<String, Marker> mapParkingPlaceMarkers = new HashMap<>();
    private ParkingListAdapter parkingPlaceAdapter;

    private boolean paramFromDirectory;
    /**
     * Set when the saved-car screen is opened; onResume clears it and rebuilds the views and the
     * list, so changes made on that screen show on return.
     */
    private boolean mHasOpenedSavedParking = false;

    /**
     * Padding in pixels between the fitted bounds and the map edges, used whenever the camera is
     * fitted to markers or to the venue geofence.
     */
    private static final int VIEW_OFFSET_FROM_MAP_EDGES_PX = 50;

    private static final float DEFAULT_MAP_TILT = 60.0f;

    private static final float DEFAULT_MAP_ZOOM = 18;
    private LocationCoordinate oldLocation;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_parking_planner, container,false);
        // Order matters: initParkingList reads initialPlace and paramFromDirectory, which
        // initParams sets, and it fills the adapter that initViews creates.
        initParams(getArguments());
        initViews(mRootView);
        initParkingList();
        // Registered only after the views and the list exist, because both ready callbacks use
        // them.
        getMapFragment().setMapReadyListener(this);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        addDebugPanel();
        // The flag is cleared first so that later resumes do not rebuild again; then a fresh
        // adapter is created and refilled with the list.
        if(mHasOpenedSavedParking){
            mHasOpenedSavedParking = false;
            initViews(mRootView);
            initParkingList();
        }
    }

    /**
     * Reads the three optional arguments; a null bundle leaves initialPlace null and both flags
     * false.
     */
    private void initParams(Bundle args){
        if(args != null) {
            initialPlace = (Place) args.getSerializable("selectedPlace");
            passBack = args.getBoolean("passBack", false);
            paramFromDirectory = args.getBoolean("fromDirectory", false);
        }
    }

    /**
     * Wires the sliding panel, the parking list, the saved-car row and the debug button on the
     * given root view. A new adapter is created on every call, so every caller that runs this
     * again also calls initParkingList afterwards to refill the list.
     */
    private void initViews(View view){
        SlidingUpPanelLayout slidingPanel = view.findViewById(R.id.slidingPanelLayoutPP);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerParkingList);
        // Tells the sliding panel which view scrolls inside it, so the panel can tell scrolling
        // the list apart from dragging the panel.
        slidingPanel.setScrollableView(recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        parkingPlaceAdapter = new ParkingListAdapter(getActivity());
        recyclerView.setAdapter(parkingPlaceAdapter);
        parkingPlaceAdapter.setOnItemClickListener(new ParkingListAdapter.ClickListener() {
            @Override
            public void onClick(View v, int pos) {
                // pos indexes parkingPlaceList directly; this holds because the adapter was given
                // that same list.
                Place selectedPlace = parkingPlaceList.get(pos);
                // In passBack mode the parking profile opens for a result with the outside map
                // mode. Otherwise the user first picks a level for this parking.
                if(passBack) {
                    Intent preloadParkingIntent;
                    preloadParkingIntent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_PARKING_PLACE_PROFILE_ACTIVITY));
                    preloadParkingIntent.putExtra("place", selectedPlace);
                    preloadParkingIntent.putExtra("mapMode", "outside");
                    preloadParkingIntent.putExtra("VG_PARAM_OUTSIDE_LAYERS_VISIBLE", false);
                    startActivityForResult(preloadParkingIntent, REQUEST_SELECT_PARKING);
                } else  {
                    showParkingLevelSelectionDialogFromMainList(selectedPlace);
                }
            }
        });

        btnEditSavedCarLocation = view.findViewById(R.id.btnEditSavedCarLocation);
        btnEditSavedCarLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing true means the add/edit choice dialog opens whenever the off-campus
                // removal prompt does not apply.
                showOffCampusRemoveSavedCarDialog(true);
            }
        });

        layoutMySavedCarLocation = view.findViewById(R.id.layoutMySavedCarLocation);
        txtSavedCarLocationLabel = view.findViewById(R.id.txtSavedCarLocationLabel);

        btnViewSavedParking = view.findViewById(R.id.btnViewSavedCarLocation);
        btnViewSavedParking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSavedCarLocation();
            }
        });

        // The debug button may be absent from the layout. When present, it is shown only in debug
        // mode, but its click handler is set in either case.
        DraggableFloatingActionButton fab = view.findViewById(R.id.dragBtnMapDebugOptions);
        if (fab != null) {

            if (App.helper().isDebugModeEnabled()) {
                fab.show();
            } else {
                fab.hide();
            }

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The debug dialog is created once and reused; its map and debug panel are set
                    // again on each click.
                    if (mDebugDialog == null) {
                        mDebugDialog = new MapDebugDialog();
                    }
                    mDebugDialog.setMapFragment(getMapFragment());
                    mDebugDialog.setDebugPanelFragment(getDebugPanel());
                    mDebugDialog.showInsideMapDebugDialog(getContext());
                }
            });
        }

    }


    /**
     * Ignores updates until the inside map exists and reports ready, and skips network-based
     * fixes. Each remaining fix is logged and, in debug mode, passed to the debug panel.
     */
    public void onUpdateLocation(LocationCoordinate location) {
        if(getMapFragment()==null)
            return;
        if(getMapFragment().getInsideMap()==null)
            return;
        if(!getMapFragment().insideIsMapReady())
            return;
        if (LocationUtils.isNetworkLocation(location))
            return;
        Log.e(TAG,"onUpdateLocation: location="+location.getDetails());
        if (App.helper().isDebugModeEnabled())
            getDebugPanel().debugUpdateLocationInfo(location);
    }
    /**
     * Refills parkingPlaceList in one of two ways. With an initialPlace, it takes up to ten
     * parkings nearest that place's geo location in the selected venue, in the order MapDao
     * returns them, and marks the initial place as selected. Otherwise it takes every place in the
     * venue whose location type is in the parking type list.
     */
    private void initParkingList() {
        parkingPlaceList.clear();

        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());

        // Example: an initialPlace at a clinic entrance with twelve parkings in the venue gives a
        // list of the ten nearest ones only.
        if(initialPlace != null) {
            List<MapDao.NearestPlaceInfo> nearestParkings =
                    mapDao.getNearestPlaceListInVenue(App.helper().getSelectedVenue().getID(),
                            initialPlace.getGeoLocation(), null, PlaceLocationType.buildParkingList(), 10 );
            for( MapDao.NearestPlaceInfo parkingInfo :  nearestParkings ) {
                parkingPlaceList.add(parkingInfo.place);
            }
            parkingPlaceAdapter.setSelectedParking(initialPlace);

        } else {
            List<Place> parkingSpots = mapDao.getPlacesInVenueByLocationType(App.helper().getSelectedVenue().getID(),
                    PlaceLocationType.buildParkingList());

            parkingPlaceList.addAll(parkingSpots);
        }
        parkingPlaceAdapter.setParkingList(parkingPlaceList);
        // The false argument means that when the off-campus prompt does not apply, nothing else
        // opens.
        if(paramFromDirectory)
            showOffCampusRemoveSavedCarDialog(false);
    }

    /**
     * Acts only on REQUEST_SELECT_PARKING with RESULT_OK and non-null extras. In passBack mode a
     * returned place goes straight back to the caller. Otherwise it becomes the default parking,
     * is selected in the list, is focused on the outside map and is described. With no place, only
     * a returned location is described.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK) {
            Bundle extras = data!=null?data.getExtras():null;
            if (extras != null) {
                if( requestCode == REQUEST_SELECT_PARKING){
                    Place place = (Place) extras.get("selectedPlace");
                    LocationCoordinate location = (LocationCoordinate) extras.get("selectedLocation");
                    if (place != null){
                        if(passBack){
                            Intent result = new Intent();
                            result.putExtra("selectedPlace",place);

                            Activity activity = getActivity();
                            if(activity != null) {
                                activity.setResult(resultCode, result);
                                activity.finish();
                            }
                        } else {
                            App.helper().setDefaultParkingPlace(place);
                            parkingPlaceAdapter.setSelectedParking(place);

                            // Looks up the marker with the same details key that
                            // addParkingPoiIconsOutsideMap used; if no markers were added, as in
                            // inside-map mode, nothing is found and the camera stays put.
                            Marker marker = mapParkingPlaceMarkers.get(place.getGeoLocation().getDetails());
                            if(marker != null) {
                                marker.showInfoWindow();
                                // Animates to the marker with the fixed tilt of 60 degrees and
                                // zoom of 18.
                                getMapFragment().getOutsideMap().animateCamera(CameraUpdateFactory.newCameraPosition(
                                        new CameraPosition.Builder()
                                                .target(marker.getPosition())
                                                .tilt(DEFAULT_MAP_TILT)
                                                .zoom(DEFAULT_MAP_ZOOM)
                                                .build()));
                            }

                            Activity activity = getActivity();
                            if(activity != null) {
                                // Searches the host activity's views for R.id.slidingPanelLayout;
                                // if the activity has no such view, nothing is collapsed.
                                SlidingUpPanelLayout slidingPanel = activity.findViewById(R.id.slidingPanelLayout);
                                if (slidingPanel != null){
                                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                }
                            }

                            showParkingDescription(ParkingUtils.getParkingDescription(place));
                        }
                    } else {
                        if(location !=null)
                            showParkingDescription(ParkingUtils.getParkingDescription(location));
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the fragment is detached or the description is null or empty. Otherwise it
     * only switches the button to the edit text and the label to the saved-location text; the
     * description string itself is not displayed.
     */
    private void showParkingDescription(String parkingDesc){
        if(getActivity() == null){
            return;
        }
        if(TextUtils.isEmpty(parkingDesc)){
            return;
        }

        btnEditSavedCarLocation.setText(getString(R.string.edit));
        txtSavedCarLocationLabel.setText(getString(R.string.my_saved_car_location));
    }

    /**
     * Adds one marker for each parking that has a geo location, tags it with its Place for
     * info-window taps, and records it in mapParkingPlaceMarkers. The camera is first fitted to
     * those markers. With no places and no focus it is fitted to the venue geofence instead.
     * Finally, if a place matches focusLocation, the camera moves close to that point.
     */
    private void addParkingPoiIconsOutsideMap(List<Place> parkingPlace, final LocationCoordinate focusLocation) {
        if(getActivity() == null || getActivity().isFinishing())
            return;
        LatLng finalFocusLatLng = null;
        if(!parkingPlace.isEmpty()) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            mapParkingPlaceMarkers.clear();
            for ( Place parking : parkingPlace ) {
                MarkerOptions markerOpts = new MarkerOptions();
                if( parking.getGeoLocation() !=null ) {

                    markerOpts.position( new LatLng( parking.getGeoLocation().getLatitude(), parking.getGeoLocation().getLongitude() ) );
                    markerOpts.title(parking.getName());
                    if (parking.getAddress()!=null)
                        markerOpts.snippet(parking.getAddress());

                    markerOpts.icon(BitmapDescriptorFactory.fromResource(R.drawable.app_outmap_parking_icon));

                    Marker marker = getMapFragment().getOutsideMap().addMarker(markerOpts);
                    marker.setTag(parking);
                    mapParkingPlaceMarkers.put(parking.getGeoLocation().getDetails(), marker);

                    if(focusLocation != null) {
                        // If several places equal the focus coordinate, the info window of the
                        // last one stays open; the target point is taken from focusLocation
                        // itself, so it does not change.
                        if(parking.getGeoLocation().equalTo(focusLocation)) {
                            finalFocusLatLng = new LatLng(focusLocation.getLatitude(), focusLocation.getLongitude());
                            marker.showInfoWindow();
                        }
                    }

                    builder.include(marker.getPosition());
                }
            }
            // Fits every included marker inside the view, leaving VIEW_OFFSET_FROM_MAP_EDGES_PX
            // (50 px) on each side.
            LatLngBounds bounds = builder.build();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, VIEW_OFFSET_FROM_MAP_EDGES_PX);
            getMapFragment().getOutsideMap().moveCamera(cu);
        }

        // Fallback used only when there is nothing to show: no places and no focus. The venue's
        // geofence points are fitted; without a geofence, the camera is left unchanged and the
        // case is logged.
        if(focusLocation == null && parkingPlace.isEmpty()) {
            Venue selectedVenue = App.helper().getSelectedVenue();
            if(selectedVenue.getGeofence()!=null&&!selectedVenue.getGeofence().isEmpty()) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for( LocationCoordinate location : selectedVenue.getGeofence() ) {
                    LatLng geofenceLoc = new LatLng(location.getLatitude(),location.getLongitude());
                    builder.include(geofenceLoc);
                }
                LatLngBounds bounds = builder.build();
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, VIEW_OFFSET_FROM_MAP_EDGES_PX);
                getMapFragment().getOutsideMap().moveCamera(cu);
            } else {
                Log.e(TAG, "Outside map initial camera position could not be set. No parking available and hospital has no geofence");
            }
        }

        // Applied last so that the close-up on the focused parking replaces the bounds fit made
        // above.
        if(finalFocusLatLng != null){
            getMapFragment().getOutsideMap().moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder()
                            .target(finalFocusLatLng)
                            .tilt(DEFAULT_MAP_TILT)
                            .zoom(DEFAULT_MAP_ZOOM)
                            .build()));
        }
    }

    /**
     * Makes the inside map show the first floor of the selected venue that is marked as outside;
     * if the venue has no outside floor, the camera is left unchanged.
     */
    private void setOutsideCameraPosition(){
        MapDao dao = new MapDao(App.helper().getSelectedMapId());
        List<Floor> floors = dao.getFloorsForVenue(App.helper().getSelectedVenue().getID());
        Floor outsideFloor = null;
        for (Floor floor : floors) {
            if(floor.isOutside()){
                outsideFloor = floor;
                break;
            }
        }
        if(outsideFloor != null){
            getMapFragment().getInsideMap().cameraShowFloor(outsideFloor.getMapId(), true);
        }
    }

    /**
     * Acts only when the config flag enables the inside map, which it does by default. It shows
     * the inside map and sets up the saved-car row from stored data. After 500 ms on the main
     * thread, it switches the camera to the venue's outside floor.
     */
    @Override
    public void onInsideMapReady(MixedMapFragment map) {
        boolean enableInsideMap = App.config().getBoolean("CONFIG_ENABLE_INSIDE_MAP_PARKING_PLANNER", true);
        if(enableInsideMap){
            map.insideMapShow();
            initSavedCarLocation();
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setOutsideCameraPosition();
                }
            }, 500);
        }
    }

    /**
     * Acts only when the config flag is false, the opposite condition to onInsideMapReady. The
     * outside map is then shown without the indoor level picker and without the map toolbar.
     */
    @Override
    public void onOutsideMapReady(MixedMapFragment map) {
        boolean enableInsideMap = App.config().getBoolean("CONFIG_ENABLE_INSIDE_MAP_PARKING_PLANNER", true);
        if(!enableInsideMap){
            map.getOutsideMap().getUiSettings().setIndoorLevelPickerEnabled(false);
            map.getOutsideMap().getUiSettings().setMapToolbarEnabled(false);

            map.outsideMapShow();

            // Tapping a marker's info window opens the parking profile for a result, which
            // onActivityResult handles like a list pick; the Place comes from the tag set in
            // addParkingPoiIconsOutsideMap.
            map.getOutsideMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    Place parking = (Place) marker.getTag();

                    Intent preloadParkingIntent;
                    preloadParkingIntent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_PARKING_PLACE_PROFILE_ACTIVITY));
                    preloadParkingIntent.putExtra("place", parking);
                    startActivityForResult(preloadParkingIntent, REQUEST_SELECT_PARKING);
                }
            });

            // Focuses on the initial place only if it has coordinates; null lets the marker method
            // fit all parkings instead.
            final LocationCoordinate finalFocusLocation = initialPlace != null && initialPlace.getGeoLocation() != null ? initialPlace.getGeoLocation() : null;
            final Handler handler = new Handler(Looper.getMainLooper());
            // Markers and padding are added after 500 ms on the main thread and read
            // parkingPlaceList as it is at that moment.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addParkingPoiIconsOutsideMap(parkingPlaceList, finalFocusLocation);
                    // The bottom padding is the visible height of the outside map view minus 80
                    // px; for example, a visible rect 1200 px tall gives 1120 px. A missing
                    // fragment view or map throws NullPointerException, which is caught and
                    // logged.
                    Rect spWindowSize = new Rect();
                    try {
                        getMapFragment().getOutsideMapFragment().getView().getLocalVisibleRect(spWindowSize);
                        getMapFragment().getOutsideMap().setPadding(0, 0, 0, spWindowSize.height() - 80);
                    } catch (NullPointerException e) {
                        Log.e(TAG, "onOutsideMapReady: couldn't set padding to outside map", e);
                    }
                }
            }, 500);
        }
    }

    /**
     * Offers to remove the saved car only when all three hold: getLastLocation with true returns
     * null, the one with false (kept as the network location) returns a fix that isParkingLocation
     * rejects, and a car location is stored. Yes removes it and rebuilds the views, the list and
     * the saved-car row; No only closes the dialog. In every other case, addEditSavedCar decides
     * whether the add/edit choice dialog opens.
     */
    private void showOffCampusRemoveSavedCarDialog(boolean addEditSavedCar){
        LocationCoordinate savedCarLocation = (LocationCoordinate) SharedPreferencesUtils.getFromPreferences(getActivity(), "saved_car_location", LocationCoordinate.class);
        LocationCoordinate locationCoordinate = LocationUtils.getLastLocation(getActivity(), true);
        LocationCoordinate networkLocationCoordinate = LocationUtils.getLastLocation(getActivity(), false);

        // show off campus remove saved parking dialog
        if(locationCoordinate==null && networkLocationCoordinate!=null&&!LocationUtils.isParkingLocation(networkLocationCoordinate) && savedCarLocation != null){
            final ConfirmationDialog dialog = ConfirmationDialog.newInstance(getString(R.string.detected_outside_remove_saved_car), getString(R.string.yes), getString(R.string.no), ConfirmationDialog.ConfirmationStyle.VERTICAL);
            dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    ParkingUtils.removeSavedCarLocation();
                    // initViews runs before initParkingList because initViews replaces the adapter
                    // that initParkingList fills.
                    initViews(mRootView);
                    initParkingList();
                    initSavedCarLocation();
                }
            });

            dialog.setOnNegativeButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            FragmentManager fragmentManager = getFragmentManager();
            if(fragmentManager!=null){
                dialog.show(fragmentManager, "dialog");
            }
        } else { // if user clicked on edit location
            if (addEditSavedCar)
                showParkingSelectionOptionsAddEdit();
        }
    }


    /**
     * Lets the user save the car either at the current position or by hand. Use my location looks
     * for a geofence parking at the last known location. Failing that, it takes the venue parking
     * nearest the true-flag last location. If one is found, the car location is saved and the row
     * switches to the saved state; if not, a one-button dialog asks the user to pick manually.
     * Manually save opens the level picker over every listed parking.
     */
    private void showParkingSelectionOptionsAddEdit(){
        final ConfirmationDialog dialog = ConfirmationDialog.newInstance(getString(R.string.parking_planner_location_vs_manually), getString(R.string.use_my_location), getString(R.string.manually_save_location), ConfirmationDialog.ConfirmationStyle.VERTICAL);
        dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                LocationCoordinate lastKnownLocation = LocationUtils.getLastLocation(getActivity());
                Place closestParking = LocationUtils.getGeoFenceParkingFromLocation(lastKnownLocation);
                if(closestParking == null && LocationUtils.getLastLocation(getActivity(), true) != null){
                    MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
                    List<Place> closestInsideParking =
                            mapDao.getNearestPlaceInVenue(App.helper().getSelectedVenue().getID(),
                                    LocationUtils.getLastLocation(getActivity(), true),null, PlaceLocationType.buildParkingList(), 1 );

                    if(closestInsideParking != null && !closestInsideParking.isEmpty()){
                        closestParking = closestInsideParking.get(0);
                    }
                }
                Log.d(TAG, "Nearest parking found:" + closestParking);

                if(closestParking != null) {
                    // Overwrites the found Place's geo location with the true-flag last location
                    // when there is one, else with the false-flag one; the Place returned by the
                    // lookup is changed in place.
                    if(LocationUtils.getLastLocation(getActivity(), true) != null)
                        closestParking.setGeoLocation(LocationUtils.getLastLocation(getActivity(), true));
                     else
                        closestParking.setGeoLocation(LocationUtils.getLastLocation(getActivity(), false));

                    ParkingUtils.saveCarLocation(lastKnownLocation);
                    setSavedCarLocationViews();
                }
                else {
                    final ConfirmationDialog dialog = ConfirmationDialog.newInstance(getString(R.string.parking_planner_select_manually), getString(R.string.ok), null, ConfirmationDialog.ConfirmationStyle.VERTICAL);
                    dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    FragmentManager fragmentManager = getFragmentManager();
                    if(fragmentManager!=null){
                        dialog.show(fragmentManager, "dialog");
                    }
                }

            }
        });

        dialog.setOnNegativeButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The choice dialog is dismissed first; the level picker then opens with no forced
                // place, so the floors of every listed parking are offered.
                showParkingLevelSelectionDialog();
            }
        });

        FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager!=null){
            dialog.show(fragmentManager, "dialog");
        }
    }

    /**
     * Level picker for saving the car by hand. The picked row's Place is moved onto the picked
     * floor: the floor id, altitude and layer index are copied from the Floor wherever they
     * differ. The old saved location is then replaced by the place's geo location, and a
     * confirmation shows the place's own parking message or a default text built from the floor
     * name.
     */
    private void showParkingLevelSelectionDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            final ParkingLevelSelectionDialog dialog = new ParkingLevelSelectionDialog(activity, null);
            dialog.setParkingSelectionListListener(new ParkingSelectionListAdapter.OnItemClickListener() {
                @Override
                public void onClick(View v, int pos) {
                    dialog.dismissDialog();
                    ParkingSelectionItem parkingSelection = dialog.getParkingItemAtPosition(pos);
                    Floor selectedFloor = parkingSelection.getFloor();
                    Place closestParking = parkingSelection.getParkingPlace();

                    if (closestParking != null) {
                        // Floor ids are held as strings on Place, so the Floor's id is converted
                        // with toString both for the comparison and for storing.
                        if (!closestParking.getFloorID().equals(selectedFloor.getId().toString()))
                            closestParking.setFloorID(selectedFloor.getId().toString());

                        if (closestParking.getGeoLocation().getAltitude() != selectedFloor.getAltitude()
                                || closestParking.getGeoLocation().getLayerIndex() != selectedFloor.getLayerIndex()) {
                            closestParking.getGeoLocation().setAltitude(selectedFloor.getAltitude());
                            closestParking.getGeoLocation().setLayerIndex(selectedFloor.getLayerIndex());
                        }


                        ParkingUtils.removeSavedCarLocation();
                        ParkingUtils.saveCarLocation(closestParking.getGeoLocation());

                        setSavedCarLocationViews();
                        final String displayMessage;

                        // The floor name here was changed by getParkingSelectionItem. For a
                        // parking P1 on floor Level 2 the default text is the saved-car-in string,
                        // then "P1 - Level 2.", a blank line and the route-return string.
                        if(!TextUtils.isEmpty(closestParking.getParkingMessage()))
                            displayMessage = closestParking.getParkingMessage();
                        else
                            displayMessage = String.format(
                                            Locale.getDefault(),
                                            "%s %s.\n\n%s",
                                            getString(R.string.parking_planner_saved_car_in),
                                            selectedFloor.getName(),
                                            getString(R.string.parking_planner_route_return)
                                            );

                        final ConfirmationDialog dialog = ConfirmationDialog.newInstance(displayMessage, getString(R.string.ok), null, ConfirmationDialog.ConfirmationStyle.VERTICAL);
                        dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        FragmentManager fragmentManager = getFragmentManager();
                        if(fragmentManager!=null) {
                            dialog.show(fragmentManager, "dialog");
                        }
                    }
                }
            });
            dialog.showDialog();
        }
    }

    /**
     * Same level picker, limited to the floors of one list row's place. The picked place is moved
     * onto the picked floor exactly as in showParkingLevelSelectionDialog, but nothing is saved;
     * the place profile opens in inside map mode instead.
     */
    private void showParkingLevelSelectionDialogFromMainList(Place place){
        FragmentActivity activity = getActivity();
        if (activity != null) {
            final ParkingLevelSelectionDialog dialog = new ParkingLevelSelectionDialog(activity, place);
            dialog.setParkingSelectionListListener(new ParkingSelectionListAdapter.OnItemClickListener() {
                @Override
                public void onClick(View v, int pos) {
                    dialog.dismissDialog();
                    ParkingSelectionItem parkingSelection = dialog.getParkingItemAtPosition(pos);
                    Floor selectedFloor = parkingSelection.getFloor();
                    Place closestParking = parkingSelection.getParkingPlace();
                    if (closestParking != null) {
                        if (!closestParking.getFloorID().equals(selectedFloor.getId().toString()))
                            closestParking.setFloorID(selectedFloor.getId().toString());

                        if (closestParking.getGeoLocation().getAltitude() != selectedFloor.getAltitude()
                                || closestParking.getGeoLocation().getLayerIndex() != selectedFloor.getLayerIndex()) {
                            closestParking.getGeoLocation().setAltitude(selectedFloor.getAltitude());
                            closestParking.getGeoLocation().setLayerIndex(selectedFloor.getLayerIndex());
                      }

                        Intent intent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_PLACE_PROFILE_ACTIVITY));
                        intent.putExtra("place",closestParking);
                        intent.putExtra("mapMode", "inside");
                        intent.putExtra("VG_PARAM_OUTSIDE_LAYERS_VISIBLE", false);
                        startActivity(intent);
                    }
                }
            });
            dialog.showDialog();
        }
    }


    /**
     * Tints every compound drawable on the button white with SRC_ATOP, so each icon keeps its
     * shape but takes the colour; sides without a drawable are null and are skipped.
     */
    private void setViewButtonDrawableTint(Button button){
        for (Drawable drawable : button.getCompoundDrawables()) {
            if(drawable != null) {
                drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Sets mHasOpenedSavedParking before starting the saved-car activity, so onResume rebuilds the
     * screen when the user returns.
     */
    private void openSavedCarLocation(){
        mHasOpenedSavedParking = true;
        Intent intent = new Intent(requireContext(), App.factory().get(BaseClassFactory.CLASS_SAVE_MY_CAR_ACTIVITY));
        intent.putExtra("mapMode", "inside");
        intent.putExtra("fromDirectory", true);
        startActivity(intent);
    }

    /**
     * Switches the row to the saved state: the label is set, edit is hidden, view is shown with a
     * white icon, and tapping anywhere on the row opens the saved location.
     */
    private void setSavedCarLocationViews(){
        txtSavedCarLocationLabel.setText(getString(R.string.my_saved_car_location));

        btnEditSavedCarLocation.setVisibility(View.GONE);
        btnViewSavedParking.setVisibility(View.VISIBLE);
        setViewButtonDrawableTint(btnViewSavedParking);

        layoutMySavedCarLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSavedCarLocation();
            }
        });
    }
    /**
     * Loads the stored car location and, if the inside map is ready, gives it the floor map id
     * found for its position before building its description. A missing location or an empty
     * description resets the row to the save prompt; otherwise the saved state is shown. passBack
     * mode then disables the row tap and hides edit, and debug mode reports the location to the
     * debug panel.
     */
    private void initSavedCarLocation(){
        LocationCoordinate parkingLocation = ParkingUtils.getSavedCarLocation(App.get());
        String parkingDescription = null;

        if(parkingLocation != null){
            if(getMapFragment().insideIsMapReady()) {
                String floorID = getMapFragment().getInsideMap().getFloorMapIdFromLocation(parkingLocation);
                parkingLocation.setFloorId(floorID);
            }
            parkingDescription = ParkingUtils.getParkingDescription(parkingLocation);
        }

        if(parkingLocation == null || TextUtils.isEmpty(parkingDescription)) {
            txtSavedCarLocationLabel.setText(getString(R.string.save_car_location));

            btnEditSavedCarLocation.setVisibility(View.VISIBLE);
            btnViewSavedParking.setVisibility(View.GONE);
            // A stored location that yields no description is deleted here, so it will not be read
            // again.
            ParkingUtils.removeSavedCarLocation();
            // Cleared so that the debug panel update below is skipped.
            parkingLocation = null;

        } else {
            setSavedCarLocationViews();
        }

        if(passBack) {
            layoutMySavedCarLocation.setOnClickListener(null);
            btnEditSavedCarLocation.setVisibility(View.GONE);
        }

        if(App.helper().isDebugModeEnabled() && parkingLocation != null) {
            DebugPanelFragment panel = getDebugPanel();
            if (panel != null) {
                panel.debugUpdateLocationInfo(parkingLocation);
            }
        }
    }

    /**
     * Builds and shows a plain list dialog with one row per selectable floor of one or more
     * parkings; the rows are prepared in the constructor and read back by position from the click
     * listener.
     */
    private class ParkingLevelSelectionDialog {

            private final Dialog parkingSelectionDialog;
            private List<ParkingSelectionItem> parkingSelectionList;
            private final ParkingSelectionListAdapter parkingSelectionListAdapter;

            /**
             * The list is prepared first because the adapter is created from parkingSelectionList
             * at the end of the constructor.
             */
            ParkingLevelSelectionDialog(FragmentActivity activity, Place forcePlace) {
                prepareParkingSelectionList(forcePlace);

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View contentView = inflater.inflate(R.layout.dialog_parking_selection_list, null);

                // No title bar; the dialog closes on back or on a touch outside it.
                parkingSelectionDialog = new Dialog(activity);
                parkingSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                parkingSelectionDialog.setContentView(contentView);
                parkingSelectionDialog.setCancelable(true);
                parkingSelectionDialog.setCanceledOnTouchOutside(true);

                RecyclerView keypointsRecycler = contentView.findViewById(R.id.recyclerParkingSelectionList);
                keypointsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
                parkingSelectionListAdapter = new ParkingSelectionListAdapter(parkingSelectionList);
                keypointsRecycler.setAdapter(parkingSelectionListAdapter);
            }

            void setParkingSelectionListListener(ParkingSelectionListAdapter.OnItemClickListener listener) {
                parkingSelectionListAdapter.setOnItemClickListener(listener);
            }

            /**
             * Positions follow the order in which prepareParkingSelectionList added the rows.
             */
            ParkingSelectionItem getParkingItemAtPosition(int position) {
                return parkingSelectionList.get(position);
            }

            /**
             * Copies the window attributes, sets full width and content height, and applies them
             * after show(); if the dialog has no window, it is not shown at all.
             */
            void showDialog() {
                Window window = parkingSelectionDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(window.getAttributes());

                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

                    parkingSelectionDialog.show();
                    window.setAttributes(layoutParams);
                }
            }

            void dismissDialog() {
                parkingSelectionDialog.dismiss();
            }

            /**
             * A forced place gives rows for that place only; otherwise every place in
             * parkingPlaceList contributes its rows, in list order.
             */
            private void prepareParkingSelectionList(Place forcePlace) {
                parkingSelectionList = new ArrayList<>();
                MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
                if (forcePlace != null) {
                    addParkingFloorOptions(forcePlace, mapDao);
                } else {
                    for (Place parking : parkingPlaceList) {
                       addParkingFloorOptions(parking, mapDao);
                    }
                }
            }

            /**
             * Valet parking, or a place whose floor maps to no building, offers only the place's
             * own floor, or none if that floor is not found. Other places offer every floor of
             * their building. Any floor whose JSON config has excludeFromParking equal to 1 is
             * skipped.
             */
            private void addParkingFloorOptions(Place parking, MapDao mapDao) {
                List<Floor> parkingFloors;
                Building building = mapDao.getBuildingInVenueFromFloor(App.helper().getSelectedVenue().getID(),parking.getFloorID());

                if (ParkingUtils.isValetParking(parking) || building == null) {
                    parkingFloors = new ArrayList<>();
                    Floor mainParkingFloor = mapDao.getFloor(parking.getFloorID());

                    if (mainParkingFloor != null) {
                        parkingFloors.add(mainParkingFloor);
                    }
                } else {
                    parkingFloors = mapDao.getFloorsForBuilding(building.getId());
                }

                for (Floor floor : parkingFloors) {
                    FloorConfig floorConfig = JsonUtils.jsonToObject(new TypeToken<FloorConfig>() {}, floor.getConfig());
                    if (floorConfig.getExcludeFromParking() != 1) {
                        parkingSelectionList.add(getParkingSelectionItem(floor, parking, mapDao));
                    }
                }
            }

            /**
             * Wraps the floor and place in one row. The building name starts as the place name and
             * the display label as the floor's name before renaming.
             */
            private ParkingSelectionItem getParkingSelectionItem(Floor floor, Place parking, MapDao mapDao) {
                ParkingSelectionItem item = new ParkingSelectionItem();
                item.setFloor(floor);
                item.setParkingPlace(parking);

                String buildingName = parking.getName();
                String displayLabel = floor.getName();

                // Changes the shared Floor object itself. For a place P1 and floor Level 2 the
                // name becomes "P1 - Level 2", which the save confirmation later shows.
                floor.setName(parking.getName() + " - " + floor.getName());

                if (floor.getName().indexOf("-") == -1) {
                    buildingName = mapDao.getBuilding(floor.getBuildingId()).getName();
                    displayLabel = floor.getName();
                }

                item.setBuildingName(buildingName);
                item.setDisplayLabel(displayLabel);

                return item;
            }
    }
}
