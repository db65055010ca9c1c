/*
 * Profile for a shared meeting point. It resolves the argument coordinates or map ID to a place in
 * the venue, which supplies the subtitle, a default title and the parent's place. When the inside
 * map is ready and a last location exists, it requests a route distance to that place. The first
 * result is shown in the configured units.
 */
package com.evmetia.medinav3.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.map.MixedMapFragment;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.utils.MathHelper;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;

import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

public class MeetMeProfileFragment extends PlaceProfileFragment2 implements MixedMapFragment.MapReadyListener {

    private TextView txtDistanceFromLocation;

    /**
     * Place resolved from the arguments; stays null when nothing matches, and then no distance is
     * requested.
     */
    private Place nearestPlace;

    @Override
    int getLayoutId() {
        return R.layout.fragment_meetme_profile;
    }

    @Override
    protected void initParams(Bundle arguments) {
        if (getArguments() != null) {
            title = getArguments().getString("profileName");
            coordinates = (LocationCoordinate) getArguments()
                    .getSerializable("coordinates");
            mapId= getArguments().getString("mapId");

            // With neither value given the host activity is finished, but the method still runs
            // the lookups below.
            if (coordinates == null && TextUtils.isEmpty(mapId)) {
                Log.e(TAG, "Coordinates or mapid not provided");
                Toast.makeText(getActivity(),
                        getString(R.string.location_information_not_available),
                        Toast.LENGTH_SHORT)
                        .show();
                Objects.requireNonNull(getActivity()).finish();
            }

            // Indoor coordinates take priority over a map ID. Outdoor coordinates with a map ID
            // fall to the map ID branch, where the place's geolocation replaces them.
            if (coordinates != null && coordinates.isInside()) {
                nearestPlace = dao.getPlaceInVenueAtLocation(venueId, coordinates);
            }
            else if(!TextUtils.isEmpty(mapId)) {
                nearestPlace = dao.getPlaceInVenueByMapId(venueId, mapId);
                if (nearestPlace !=null && nearestPlace.getGeoLocation()!=null)
                    coordinates=nearestPlace.getGeoLocation();
            }

            if (nearestPlace != null) {
                subtitle = getPlaceSubtitle(nearestPlace);
                if (TextUtils.isEmpty(title)) {
                    title = this.nearestPlace.getName();
                }

                // Handing the place to the parent lets its views show this place's details.
                place = this.nearestPlace;
            }

            // Boolean is cast from a serializable extra, so this is null when the key is absent.
            this.isStartedFromDeepLink = (Boolean) arguments.getSerializable("startedFromDeepLink");
        }
    }

    @Override
    protected void initHandlers(View view) {
        super.initHandlers(view);
        // Called after super so the parent's views are bound first.
        txtDistanceFromLocation = view.findViewById(R.id.txtDistanceFromLocation);
    }

    @Override
    public void onInsideMapReady(MixedMapFragment mixedMapFragment) {
        super.onInsideMapReady(mixedMapFragment);

        LocationCoordinate currentLocation = LocationUtils.getLastLocation(requireActivity(), true);
        // NOTE: this will not run if nearestPlace is null
        if (currentLocation != null && nearestPlace != null) {
            calculateDistanceFromLocation(currentLocation);
        }
    }

    private void calculateDistanceFromLocation(LocationCoordinate currentLocation) {
        // Only the nearest place's map ID is sent, so one distance is expected back.
        EssentialMapManager.routeCalculateDistance(currentLocation,
                Collections.singletonList(nearestPlace.getMapID()),
                new EssentialMapManager.OnRouteDistanceCalculated() {
                    // Only the first callback is handled; later calls are ignored once this flag
                    // is set.
                    private boolean routeCalculated = false;

                    @Override
                    public void onDistanceCalculated(String fromMapId, Double distance) {
                        if (!routeCalculated) {
                            routeCalculated = true;

                            // An empty fromMapId, views not yet created, or a fragment the user
                            // has left, leaves the distance hidden.
                            if (!TextUtils.isEmpty(fromMapId) && txtDistanceFromLocation != null && isAdded()) {
                                // Any unit other than "m" converts the meter distance to feet
                                // before formatting.
                                if (!App.config().getString("map_nearest_me_units").equals("m")) {
                                    distance = MathHelper.metersToFeet(distance);
                                }
                                // Locale.US fixes a dot decimal separator; with units "m", 12.34
                                // meters shows as "12.3 m" followed by the away string.
                                txtDistanceFromLocation.setText(
                                        String.format(Locale.US, "%.1f %s %s",
                                                distance,
                                                App.config().getString("map_nearest_me_units"),
                                                getString(R.string.away)));
                                txtDistanceFromLocation.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }
}
