/*
 * Stores the user's parked car location and photo path in shared preferences, and builds readable
 * parking labels from places or coordinates using the selected map's floors, buildings and parking
 * places. Removing the saved location also removes the photo path, so the two are cleared as a
 * pair.
 */
package com.evmetia.medinav3.utils;

import android.content.Context;
import android.text.TextUtils;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.sdk.core.model.Building;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;

import java.util.List;
import java.util.Locale;

public class ParkingUtils {

    public final static String MY_SAVED_CAR_LOCATION_PREFERENCE_KEY = "saved_car_location";
    private final static String MY_SAVED_CAR_PICTURE_PATH_PREFERENCE_KEY = "saved_car_photo_path";

    private ParkingUtils() {

    }

    /**
     * A null coordinate is ignored, which leaves any earlier saved location in place.
     */
    public static void saveCarLocation(LocationCoordinate coordinate) {
        if (coordinate != null) {
            SharedPreferencesUtils.saveToPreferences(App.get(), MY_SAVED_CAR_LOCATION_PREFERENCE_KEY, coordinate);
        }
    }

    public static LocationCoordinate getSavedCarLocation(Context context) {
        LocationCoordinate coordinate = (LocationCoordinate) SharedPreferencesUtils.getFromPreferences(context, MY_SAVED_CAR_LOCATION_PREFERENCE_KEY, LocationCoordinate.class);
        return coordinate;
    }

    public static void removeSavedCarLocation() {
        SharedPreferencesUtils.removeFromPreferences(App.get(), MY_SAVED_CAR_LOCATION_PREFERENCE_KEY);
        removeSavedCarPicturePath();
    }

    /**
     * The label is "name - location", where location is the floor name when the place's floor is
     * found, else the place's address, else its map id when the address is empty. Example: a place
     * "Lot B" on floor "Level 2" gives "Lot B - Level 2". A null place gives "".
     */
    public static String getParkingDescription(Place place) {
        if (place == null) {
            return "";
        }
        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        String name = place.getName();
        String address = place.getAddress();
        String floorId = place.getFloorID();
        if (!TextUtils.isEmpty(floorId)) {
            Floor floor = mapDao.getFloor(floorId);
            if (floor != null) {
                address = floor.getName();
            }
        }
        name = name + " - "+ (TextUtils.isEmpty(address)?place.getMapID():address);
        return name;
    }

    /**
     * Returns "" when the coordinate or its floor id is missing, and null when no floor of the
     * selected venue matches. A geofence hit supplies the place but leaves the valet flag false;
     * only the nearest-place fallback checks for valet.
     */
    public static String getParkingDescription(LocationCoordinate coordinate) {
        // get parking place info
        boolean isValetParking = false;
        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());

        if (coordinate != null && !TextUtils.isEmpty(coordinate.getFloorId())) {
            String name = null;
            Floor floor = mapDao.getFloorInVenueByMapId(App.helper().getSelectedVenue().getID(), coordinate.getFloorId());
            if (floor != null) {
                Building building = mapDao.getBuilding(floor.getBuildingId());
                String buildingName = building.getName();

                // search for valet place type to see if it's near the parked location
                Place parkingPlace = LocationUtils.getGeoFenceParkingFromLocation(coordinate);
                if (parkingPlace == null) {
                    List<Place> parkingPlaces = mapDao.getNearestPlaceInVenue(App.helper().getSelectedVenue().getID(), coordinate, String.valueOf(floor.getId()), PlaceLocationType.buildParkingList(), 1);
                    if (parkingPlaces != null && !parkingPlaces.isEmpty()) {
                        parkingPlace = parkingPlaces.get(0);
                        isValetParking = isValetParking(parkingPlace);
                    }
                }

                // A valet place gives "place - floor", any place in a building whose map id is
                // "outside" gives "place - building", and everything else gives "building -
                // floor".
                if (isValetParking && parkingPlace != null) {
                    name = String.format(Locale.ENGLISH, "%s - %s", parkingPlace.getName(), floor.getName());
                } else if (parkingPlace != null && building.getMapId().equalsIgnoreCase("outside")) {
                    name = String.format(Locale.ENGLISH, "%s - %s", parkingPlace.getName(), buildingName);
                } else {
                    name = String.format(Locale.ENGLISH, "%s - %s", buildingName, floor.getName());
                }
            }
            return name;
        }

        return "";
    }

    /**
     * Case-insensitive match on the localized valet word; a null place, an empty name or an empty
     * word gives false.
     */
    public static boolean isValetParking(Place place) {
        if (place != null && !TextUtils.isEmpty(place.getName())) {
            String valetString = App.get().getString(R.string.valet);
            if (!TextUtils.isEmpty(valetString)) {
                return place.getName().toLowerCase().contains(valetString .toLowerCase());
            }
        }

        return false;
    }

    /**
     * Overwrites any earlier path; the key is cleared only together with the car location in
     * removeSavedCarLocation.
     */
    public static void saveCarPicture(String picturePath) {
        SharedPreferencesUtils.saveToPreferences(App.get(), MY_SAVED_CAR_PICTURE_PATH_PREFERENCE_KEY, picturePath);
    }

    private static void removeSavedCarPicturePath() {
        SharedPreferencesUtils.removeFromPreferences(App.get(), MY_SAVED_CAR_PICTURE_PATH_PREFERENCE_KEY);
    }

    public static String getSavedCarPicturePath(Context context) {
        return (String) SharedPreferencesUtils.getFromPreferences(context, MY_SAVED_CAR_PICTURE_PATH_PREFERENCE_KEY, String.class);
    }
}
