/*
 * Static helpers that answer location questions for the app. They read the last position from a
 * location-aware activity with a freshness cutoff, classify a coordinate by its provider name, and
 * match a coordinate to the selected map's venues, buildings and parking places through MapDao.
 * Parking detection runs three tests in turn: keywords in the building name, closeness to parking
 * places at the same altitude, and parking place geofences. It also registers and removes one Play
 * Services geofence, keeping the request, pending intent and list in static fields so that
 * stopGeofencing can undo what startGeofencing set.
 */
package com.evmetia.medinav3.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseLocationAwareActivity;
import com.evmetia.sdk.core.model.Building;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.core.utils.GeoHelper;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.evmetia.sdk.location.LocationKit;
import com.evmetia.sdk.map.manager.IndoorMapManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

public class LocationUtils {
    /**
     * Age in milliseconds (60 s) past which a fresh-only lookup drops a coordinate that did not
     * come from a test provider.
     */
    private static final long EXPIRED_INSIDE_LOCATION_TIME_THRESHOLD = 60000;
    /**
     * Distances in the units GeoHelper.calcDistance returns: valet places must lie within 10 and
     * other parking places within 50 for isParkingLocation to match.
     */
    private static final double VALET_DISTANCE_THRESHOLD = 10;
    private static final double PARKING_DISTANCE_THRESHOLD = 50;
    /**
     * An outside destination counts as reached when the last location is under 100 from it.
     */
    private static final double OUTSIDE_ARRIVED_DISTANCE_THRESHOLD = 100;

    /**
     * Static so the geofence registered by startGeofencing outlives the activity and can be
     * removed later by stopGeofencing; each start overwrites these, so only one registration is
     * tracked at a time.
     */
    private static GeofencingRequest geofencingRequest;
    private static PendingIntent geofencePendingIntent;
    private static List<Geofence> geofenceList = new ArrayList<>();

    private LocationUtils() {

    }

    /**
     * Prefers a fresh location and falls back to any stored one, so a stale coordinate comes back
     * only when no fresh one exists. It returns null when the activity is not a
     * BaseLocationAwareActivity or holds no location. Each branch calls the two-argument lookup
     * again to get the value it has just tested.
     */
    public static LocationCoordinate getLastLocation(Activity activity) {
        LocationCoordinate activityLocation = null;
        if (getLastLocation(activity, true) != null) {
            activityLocation = getLastLocation(activity, true);
        } else if (getLastLocation(activity, false) != null) {
            activityLocation = getLastLocation(activity, false);
        }
        return activityLocation;
    }

    public static LocationCoordinate getLastLocation(Activity activity, boolean onlyIfFresh) {
        LocationCoordinate lastCoordinate = null;

        // Only a BaseLocationAwareActivity can supply a location; any other activity yields null.
        if (activity instanceof BaseLocationAwareActivity) {
            lastCoordinate = ((BaseLocationAwareActivity) activity).getLastLocation(onlyIfFresh);

            if (lastCoordinate != null) {
                if (onlyIfFresh) {
                    // check for age
                    long age = System.currentTimeMillis() - lastCoordinate.getTime();
                    // Age is measured against the wall clock. A coordinate stamped 90,000 ms ago
                    // has age 90,000 > 60,000, so it is dropped unless its test-provider flag is
                    // set, which keeps it at any age.
                    boolean expired = age > EXPIRED_INSIDE_LOCATION_TIME_THRESHOLD;
                    if (!lastCoordinate.isTestProvider() && expired) {
                        lastCoordinate = null;
                    }
                }
            }

        }

        return lastCoordinate;
    }

    /**
     * All four provider checks return false for a null coordinate or an empty provider name; "gps"
     * must match exactly, while the other three names ignore case.
     */
    public static boolean isGPSLocation(LocationCoordinate coordinate) {
        return coordinate != null && !TextUtils.isEmpty(coordinate.getProviderName()) && coordinate.getProviderName().equals("gps");
    }

    public static boolean isBeaconLocation(LocationCoordinate coordinate) {
        return coordinate != null && !TextUtils.isEmpty(coordinate.getProviderName()) && coordinate.getProviderName().equalsIgnoreCase("NAOSDK");
    }

    public static boolean isNetworkLocation(LocationCoordinate coordinate) {
        return coordinate != null && !TextUtils.isEmpty(coordinate.getProviderName()) && coordinate.getProviderName().equalsIgnoreCase("network");
    }

    public static boolean isTestLocation(LocationCoordinate coordinate) {
        return coordinate != null && !TextUtils.isEmpty(coordinate.getProviderName()) && coordinate.getProviderName().equalsIgnoreCase("TEST");
    }

    /**
     * Returns true when no fresh location exists. Otherwise it accepts the GPS fix only when it is
     * newer than the fresh location by more than the configured millis_to_accept_gps (default 0).
     * Example: fresh fix at t=1000 and GPS at t=1500 give diff 500; with a setting of 300 the
     * result is true, with 600 it is false.
     */
    public static boolean shouldUseGPSLocation(Activity activity, LocationCoordinate gpsCoordinate) {
        if (getLastLocation(activity, true) == null) {
            return true;
        } else {
            long diff = gpsCoordinate.getTime() - getLastLocation(activity, true).getTime();
            return diff > App.config().getInt("millis_to_accept_gps", 0);
        }

    }

    /**
     * A null coordinate gives false. Otherwise the coordinate counts as parking when its building
     * name contains the localized parking or garage word. Failing that, it counts when any parking
     * place in that building has exactly the same altitude and lies within 50 (10 for places whose
     * names contain the valet word). Finally, when neither test holds or no building matches, the
     * parking place geofences decide.
     */
    public static boolean isParkingLocation(LocationCoordinate coordinate) {
        boolean isParking = false;

        if (coordinate != null) {
            // check if it's a parking place type
            MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
            Building building = LocationUtils.getLocationBuilding(coordinate);
            if (building != null) {
                if (building.getName().toLowerCase().contains(App.get().getString(R.string.parking).toLowerCase())
                        || building.getName().toLowerCase().contains(App.get().getString(R.string.garage).toLowerCase())) {
                    isParking = true;
                } else {
                    List<Place> placesInBuilding = mapDao.getPlacesInBuildingByLocationType(building.getId(), PlaceLocationType.buildParking());
                    if (!placesInBuilding.isEmpty()) {
                        for (Place place : placesInBuilding) {
                            // Altitudes are compared with == on doubles, so only places on exactly
                            // the same level qualify. Example: a non-valet place 12 away passes
                            // (12 < 50), but a valet place at the same distance fails (12 ≥ 10).
                            boolean sameAltitude = coordinate.getAltitude() == place.getGeoLocation().getAltitude();
                            boolean isValet = place.getName().toLowerCase().contains(App.get().getString(R.string.valet).toLowerCase());
                            double distance = GeoHelper.calcDistance(place.getGeoLocation(), coordinate);
                            // The OR keeps the result true once any place matches; the loop still
                            // visits the remaining places.
                            isParking = isParking || (sameAltitude && ((!isValet && distance < PARKING_DISTANCE_THRESHOLD) || (isValet && distance < VALET_DISTANCE_THRESHOLD)));
                        }
                    } else {
                        isParking = false;
                    }
                }
            }

            if (!isParking) {
                isParking = isLocationInsideParkingGeoFence(coordinate);
            }
        }

        return isParking;
    }

    /**
     * Scans only the selected venue's buildings and returns the first one with a non-empty config
     * whose geofence contains the coordinate, tested by latitude-or-Y and longitude-or-X. The
     * DAO's order decides which building wins an overlap. It returns null when nothing matches,
     * and also when no venue is selected, which is logged.
     */
    public static Building getLocationBuilding(LocationCoordinate coordinate) {
        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        Venue venueForCoordinate = App.helper().getSelectedVenue();
        if (venueForCoordinate != null) {
            List<Building> buildings = mapDao.getBuildingsForVenue(venueForCoordinate.getID());
            for (Building building : buildings) {
                if (!TextUtils.isEmpty(building.getConfig()) && GeoHelper.isLocationInsideArea(coordinate.getLatitudeOrY(), coordinate.getLongitudeOrX(), building.getGeofence())) {
                    return building;
                }
            }
        } else {
            Log.e(App.TAG,"Venue == null for " + App.helper().getSelectedMapId());
        }

        return null;
    }

    /**
     * Unlike getLocationBuilding, this searches every venue of the selected map, skips venues
     * without a geofence and uses plain latitude and longitude; a null coordinate gives null.
     */
    public static Venue getLocationVenue(LocationCoordinate coordinate) {
        if (coordinate != null) {
            MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
            List<Venue> venues = mapDao.getVenues();
            for (Venue localVenue : venues) {
                if (localVenue.getGeofence() != null && !localVenue.getGeofence().isEmpty() && GeoHelper.isLocationInsideArea(coordinate.getLatitude(), coordinate.getLongitude(), localVenue.getGeofence())) {
                    return localVenue;
                }
            }
        }
        return null;
    }

    /**
     * Asks for at most one parking place on the given floor of the selected venue. If there is
     * none, it falls back to the first parking place anywhere in the floor's building, and
     * otherwise returns null. It dereferences the selected venue and the floor's building, so both
     * must exist.
     */
    public static Place getFloorNearestParking(Floor floor) {
        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());

        List<Place> parkingPlaces = mapDao.getPlaceInVenueInFloorByLocationType(App.helper().getSelectedVenue().getID(), floor.getId(), PlaceLocationType.buildParkingList(), 1);
        if (!parkingPlaces.isEmpty()) {
            return parkingPlaces.get(0);
        } else {
            Building building = mapDao.getBuilding(floor.getBuildingId());
            parkingPlaces = mapDao.getPlacesInBuildingByLocationType(building.getId(), PlaceLocationType.buildParking());
            if (!parkingPlaces.isEmpty()) {
                return parkingPlaces.get(0);
            } else {
                return null;
            }
        }
    }

    /**
     * Uses only a fresh location and takes the distance from the indoor map manager rather than
     * GeoHelper; the user is near when it is below 10. A missing location or manager gives false.
     */
    public static boolean isUserNearLocation(Activity activity, IndoorMapManager iIndoorMapManager, LocationCoordinate destinationCoordinate) {
        // check if the user is close enough to parking place
        boolean userNearLocationValue = false;
        LocationCoordinate currentLocationCoordinate = LocationUtils.getLastLocation(activity, true);

        if (currentLocationCoordinate != null && iIndoorMapManager != null) {
            double distance = iIndoorMapManager.getDistance(currentLocationCoordinate, destinationCoordinate);
            userNearLocationValue = distance < 10;
        } else {
            userNearLocationValue = false;
        }

        return userNearLocationValue;
    }

    public static boolean isLocationInsideParkingGeoFence(LocationCoordinate coordinate) {
        return getGeoFenceParkingFromLocation(coordinate) != null;
    }

    /**
     * Returns the first parking place in the selected venue whose non-empty geofence contains the
     * coordinate. It gives null for a null coordinate, for no selected venue (logged) and when
     * nothing matches.
     */
    public static Place getGeoFenceParkingFromLocation(LocationCoordinate coordinate) {
        // check if the user is close enough to parking by using the geofence.
        if (coordinate != null) {
            MapDao mapDao = new MapDao(App.helper().getSelectedMapId());

            Venue selectedVenue = App.helper().getSelectedVenue();
            if (selectedVenue == null) {
                Log.e(App.TAG,"Venue == null for " + App.helper().getSelectedMapId());
                return null;
            }
            List<Place> placesInVenue = mapDao.getPlacesInVenueByLocationType(selectedVenue.getID(), PlaceLocationType.buildParkingList());

            if (placesInVenue != null && !placesInVenue.isEmpty()) {
                for (Place place : placesInVenue) {
                    List<LocationCoordinate> geoFence = place.getGeoFence();
                    if (!geoFence.isEmpty()) {
                        if (GeoHelper.isLocationInsideArea(coordinate.getLatitude(), coordinate.getLongitude(), geoFence)) {
                            return place;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Starts Android tracking only long enough to read the last outside location, then stops it;
     * the value is read right after starting, with no wait in between.
     */
    public static LocationCoordinate getLastLocationFromAndroidProvider() {
        LocationKit.getLocationProvider().initAndroidService(LocationKit.getEvmetiaSdk().getContext());
        LocationKit.getLocationProvider().startTrackingAndroid();

        LocationCoordinate locationCoordinate = LocationKit.getLocationProvider().getLastOutsideLocation();

        LocationKit.getLocationProvider().stopTrackingAndroid();
        return locationCoordinate;
    }

    /**
     * Goes through getLastLocation(Activity), so a stale location is used when no fresh one
     * exists; the point counts as reached under 100.
     */
    public static boolean isUserNearOutsideLocation(Activity activity, LocationCoordinate locationPoint) {
        LocationCoordinate lastLocation = getLastLocation(activity);
        return locationPoint != null && lastLocation != null && GeoHelper.calcDistance(locationPoint, lastLocation) < OUTSIDE_ARRIVED_DISTANCE_THRESHOLD;
    }

    /**
     * Registers one circular geofence that never expires and fires on both enter and exit.
     * INITIAL_TRIGGER_ENTER makes it fire at once if the device is already inside. The list is
     * cleared first so that each call replaces the tracked geofence.
     */
    public static void startGeofencing(final Activity activity, String geofenceId, double latitude, double longitude, double radius) {
        final GeofencingClient geofencingClient = LocationServices.getGeofencingClient(activity);
        Geofence.Builder geofenceBuilder = new Geofence.Builder();
        geofenceBuilder.setRequestId(geofenceId)
                .setCircularRegion(latitude, longitude, (float) radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_ENTER);
        final Geofence geofence = geofenceBuilder.build();
        geofenceList.clear();
        geofenceList.add(geofence);

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceList);
        geofencingRequest = builder.build();

        // prepare the pending intent
        Intent intent = new Intent(App.get(), GeofenceBroadcastReceiver.class);
        // Broadcasts go to GeofenceBroadcastReceiver and carry the selected venue's name, so a
        // venue must be selected. Request code 0 with FLAG_UPDATE_CURRENT reuses the same
        // PendingIntent across calls and updates its extras, and stopGeofencing removes by that
        // intent.
        intent.putExtra("venueName", App.helper().getSelectedVenue().getName());
        geofencePendingIntent = PendingIntent.getBroadcast(App.get(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The listeners are bound to the activity, so they are dropped if it stops before the task
        // completes; the outcome is only logged.
        geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent)
                .addOnSuccessListener(activity, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(App.TAG, "Geofences added");
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(App.TAG, "Failed to add geofences: " + e.getMessage());
                    }
                });
    }

    /**
     * Removes the geofences registered with the stored PendingIntent, if there is one, and then
     * clears all static geofence state in every case; the removal result is only logged.
     */
    public static void stopGeofencing(final Activity activity) {
        final GeofencingClient geofencingClient = LocationServices.getGeofencingClient(activity);

        if (geofencePendingIntent != null) {
            geofencingClient.removeGeofences(geofencePendingIntent)
                    .addOnSuccessListener(activity, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(App.TAG, "Geofences removed");
                        }
                    })
                    .addOnFailureListener(activity, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d(App.TAG, "Failed to remove geofences: " + e.getMessage());
                        }
                    });
        }

        geofencePendingIntent = null;
        geofencingRequest = null;
        geofenceList.clear();
    }
}
