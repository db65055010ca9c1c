/*
 * Asks the user to confirm saving their car location against a parking place passed in the
 * arguments, with an inside map shown for context. When the inside map reports ready, it resolves
 * the place's floor and building, fills in the confirmation message and wires the yes and no
 * buttons, then moves the camera to a default floor after a short delay. Saving picks the best
 * available last location, stores or clears it through ParkingUtils and finishes the activity with
 * RESULT_OK. Location updates from the host activity move the camera only for beacon or test
 * fixes, and the camera viewpoint is pushed on pause and popped on resume.
 */
package com.evmetia.medinav3.parking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.map.MixedMapFragment;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.medinav3.utils.ParkingUtils;
import com.evmetia.sdk.core.model.Building;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;

import java.util.Locale;
import java.util.Objects;

public class SaveMyCarManualFragment extends BaseAppFragment implements MixedMapFragment.MapReadyListener {

    private static final String TAG = SaveMyCarManualFragment.class.getSimpleName();
    /**
     * Parking place from the 'place' argument; when it is null, the message and buttons are never
     * set up.
     */
    private Place nearestParking;
    private final boolean isParkingLevelSetManually=false;
    private View rootView;

    public SaveMyCarManualFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_save_my_car_manual, container, false);
        initParams(getArguments());
        // Because the listener is registered here, the views are filled only once onInsideMapReady
        // runs, not during inflation.
        getMapFragment().setMapReadyListener(this);
        return rootView;
    }

    private void initParams(Bundle arguments){
        if (arguments != null){
            nearestParking = (Place) arguments.get("place");
        }
    }

    private void initViews(Place nearestParking, Floor parkingFloor) {
        if (nearestParking != null) {
            MapDao mapDao = new MapDao(App.helper().getSelectedMapId());

            // Falls back to the place's own floor id when the map could not resolve a floor from
            // the location.
            if (parkingFloor == null)
                parkingFloor = mapDao.getFloor(nearestParking.getFloorID());

            Building parkingBuilding = mapDao.getBuilding(parkingFloor.getBuildingId());
            String parkingBuildingName = parkingBuilding.getName();

            String parkingLocation;
            String message;

            // A parking-type place whose position fails the parking-location check gets a "save
            // anyway" message instead of a named location.
            if (PlaceLocationType.isParking(nearestParking.getLocationType())
                    && !LocationUtils.isParkingLocation(this.nearestParking.getGeoLocation())) {
                message = String.format(Locale.getDefault(), "%s. %s",
                        getString(R.string.current_location_not_parking),
                        getString(R.string.still_save_car_location));
            } else {
                // For a building whose map id is 'outside', the text reads '<place> - <building>';
                // otherwise it reads '<building> - <floor>'.
                if (this.nearestParking != null && parkingBuilding.getMapId().equalsIgnoreCase("outside"))
                    parkingLocation = String.format(Locale.ENGLISH, "%s - %s", this.nearestParking.getName(), parkingBuildingName);
                else
                    parkingLocation = String.format(Locale.ENGLISH, "%s - %s", parkingBuildingName, parkingFloor.getName());

                message = String.format(Locale.getDefault(), "%s %s?", getString(R.string.save_your_car_in), parkingLocation);
            }

            TextView txtDialogMessage = rootView.findViewById(R.id.txtDialogMessage);
            txtDialogMessage.setText(message);

            View positiveButton = rootView.findViewById(R.id.btnDialogPositive);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveCarLocation();
                }
            });

            View negativeButton = rootView.findViewById(R.id.btnDialogNegative);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing without setResult leaves the caller with the default cancelled
                    // result.
                    Objects.requireNonNull(getActivity()).finish();
                }
            });
        }
    }

    /**
     * Prefers the location returned with the true flag. Otherwise it accepts the false-flag
     * location only if it passes the parking check, and if neither applies it removes any saved
     * location. RESULT_OK is returned in all three cases, and 'selectedLocation' is absent in the
     * last one.
     */
    private void saveCarLocation() {
        Intent data = new Intent();
        LocationCoordinate locationToSave = LocationUtils.getLastLocation(getActivity(), true);
        LocationCoordinate possibleLocation = LocationUtils.getLastLocation(getActivity(), false);

        if (locationToSave != null) {
            Log.d(TAG, "Saved car location using last inside location: " + locationToSave);
            ParkingUtils.saveCarLocation(locationToSave);
            data.putExtra("selectedLocation", locationToSave);
        } else if (possibleLocation!= null && LocationUtils.isParkingLocation(possibleLocation)) {
            Log.d(TAG, "Saved car location using last outside location: " + possibleLocation);
            ParkingUtils.saveCarLocation(possibleLocation);
            data.putExtra("selectedLocation", possibleLocation);
        }else{
            Log.d(TAG, "No location found, discarding car location");
            ParkingUtils.removeSavedCarLocation();
        }

        Objects.requireNonNull(getActivity()).setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    @Override
    public void onInsideMapReady(MixedMapFragment mapFragment) {
        // Show the inside map
        mapFragment.insideMapShow();

        // Check if we were given a parking place
        if (this.nearestParking != null) {
            Floor nearestParkingFloor = getFloorByLocation(this.nearestParking.getGeoLocation());

            Log.d(TAG, "nearestParking = " + nearestParking);
            Log.d(TAG, "nearestParkingFloor = " + nearestParkingFloor);
            initViews(this.nearestParking,nearestParkingFloor);
        }

        // The default camera view is set even when no parking place was given.
        setDefaultCameraView();
    }

    private void setDefaultCameraView(){
        String defaultFloor;
        // Floor id source order: the map's default floor, then the 'map_default_layer_map_id'
        // config value, then the 'outside' floor.
        if (App.ui().getMap() != null && !TextUtils.isEmpty(App.ui().getMap().getDefaultFloorMapId())) {
            defaultFloor = App.ui().getMap().getDefaultFloorMapId();
        } else {
            defaultFloor = App.config().getString("map_default_layer_map_id");
        }

        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());

        // Try to find the floor map ID for the default floor ID specified from the json or config.
        // If we are not able to for some reason, we will try to default to the outside
        Floor floor;
        if(TextUtils.isEmpty(defaultFloor)){
            // Try to find the floor map ID for the outside layer
            Log.w(TAG, "Default floor layer id not found in json or config. Defaulting to outside");
            defaultFloor = getOutsideFloorMapId(mapDao);
        }else if(App.helper().getSelectedVenue() != null) {
            floor = mapDao.getFloorInVenueByMapId(App.helper().getSelectedVenue().getID(), defaultFloor);
            if (floor != null) {
                defaultFloor = floor.getMapId();
            } else {
                Log.w(TAG, "Default floor layer id not found in venue. Defaulting to outside");
                defaultFloor = getOutsideFloorMapId(mapDao);
            }
        }

        // Set the initial default view after a brief moment
        setDefaultFloorCameraView(defaultFloor);
    }

    /**
     * The map id of the floor for the outside layer, or null when there is none.
     */
    private static String getOutsideFloorMapId(MapDao mapDao) {
        // The match is case-sensitive, unlike the equalsIgnoreCase check in initViews.
        for(Floor f: mapDao.getFloors()){
            if(f.getMapId().equals("outside")) {
                return f.getMapId();
            }
        }
        return null;
    }

    /**
     * The Handler is bound to the calling thread's looper, and the camera moves 100 ms after the
     * map is shown.
     */
    private void setDefaultFloorCameraView(final String floorMapId){
        // Set a small delay on the default camera view
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A null or empty id leaves the camera where it is.
                if (!TextUtils.isEmpty(floorMapId)) {
                    getMapFragment().getInsideMap().cameraShowFloor(floorMapId, true);
                }
            }
        }, 100L);
    }

    @Override
    public void onOutsideMapReady(MixedMapFragment mapFragment) {

    }


    /**
     * Called by the host activity on the UI thread; it returns early until the map fragment and
     * its inside map exist and are ready.
     */
    public void onUpdateLocation(final LocationCoordinate location) {
        if(getMapFragment() == null){
            return;
        }

        if(getMapFragment().getInsideMap() == null){
            // The inside map is not ready to process location updates
            return;
        }

        // Network fixes are dropped. Only beacon or test fixes move the camera and, in debug mode,
        // refresh the debug panel.
        if(getMapFragment().insideIsMapReady()) {
            // Ignore network locations
            if(LocationUtils.isNetworkLocation(location)){
                return;
            }

            Log.e(TAG, "onUpdateLocation: location=" + location.getDetails());
            // Update the location using data from the beacon
            if(LocationUtils.isBeaconLocation(location) || LocationUtils.isTestLocation(location)) {
                getMapFragment().getInsideMap().cameraLookAtLocation(location, true);
                if (App.helper().isDebugModeEnabled()) {
                    getDebugPanel().debugUpdateLocationInfo(location);
                }
            }
        }
    }

    @Override
    public void onResume(){
        // Restores the camera viewpoint that onPause pushed, so the view is unchanged after
        // returning to this screen.
        super.onResume();
        // Pop the last camera from the stack
        getMapFragment().popCameraViewpoint();

        // Refresh the debug panel (if it is visible)
        addDebugPanel();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Push the current camera position to the stack
        getMapFragment().pushCameraViewpoint();
    }

    /**
     * Returns null when no venue is selected. The floor map id comes from the inside map, so this
     * method needs that map to be ready, as it is in onInsideMapReady.
     */
    private Floor getFloorByLocation(LocationCoordinate nearestParking) {
        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        Venue venue = App.helper().getSelectedVenue();
        if (venue == null) {
            return null;
        }
        String floorMapId = getMapFragment().getInsideMap()
                .getFloorMapIdFromLocation(nearestParking);
        return mapDao.getFloorInVenueByMapId(venue.getID(), floorMapId);
    }
}
