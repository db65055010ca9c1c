/*
 * Place kinds with fixed numeric ids. fromInt maps an id back to its constant through a map filled
 * from values().
 */
package com.evmetia.sdk.data.enums;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum PlaceType {
    NetworkLocation(1), Building(2), Hotspot(3), POI(4), Parking(5);

    private final int mId;
    PlaceType(int id) { mId = id; }
    public int getId() { return mId; }

    protected static final Map<Integer, PlaceType> mapTypes = new HashMap<Integer, PlaceType>() {
        {
            for (PlaceType placeType : PlaceType.values()) {
                put(placeType.getId(), placeType);
            }
        }
    };

    public static PlaceType fromInt(int id) {
        PlaceType type = mapTypes.get(id);
        // An unknown id is logged and returns null; nothing is thrown.
        if (type == null) {
            Log.e("PlaceType", "Can not instantiate for ID = " + id);
        }
        return type;
    }
}
