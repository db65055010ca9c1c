/*
 * Builds a display address for a place from its floor and building, or asks MapDao for it when the
 * place has no floor.
 */
package com.evmetia.medinav3.utils;

import android.text.TextUtils;

import com.evmetia.sdk.core.model.Building;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.data.dao.MapDao;

public class PlaceUtils {

    private PlaceUtils() {

    }

    /**
     * The address starts from the place's pavilion config, else the building name. The floor name
     * is appended unless the building's map id is "outside", and is used alone when both are
     * empty. Example: building "North" and floor "2" give "North - 2".
     */
    public static String getPlaceAddress(MapDao mapDao, Place place) {
        if (place.getFloorID() != null) {
            Floor floor = mapDao.getFloor(place.getFloorID());
            Building building = mapDao.getBuilding(floor.getBuildingId());
            String address = place.getConfigPavilion();
            if (TextUtils.isEmpty(address)) {
                address = building.getName();
            }

            if (TextUtils.isEmpty(address)) {
                address = floor.getName();
            } else if (!building.getMapId().equalsIgnoreCase("outside")) {
                address += " - " + floor.getName();
            }

            return address;
        } else {
            return mapDao.getPlaceAddress(place.getId());
        }
    }
}
