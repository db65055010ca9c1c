/*
 * Place positions with fixed numeric ids. fromInt finds a constant through a map filled from
 * values() and logs unknown ids.
 */
package com.evmetia.sdk.data.enums;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum PlacePositionType {
    Inside(1), Outside(2);

    private final int mId;
    PlacePositionType(int id) { mId = id; }
    public int getId() { return mId; }

    protected static final Map<Integer, PlacePositionType> mapTypes = new HashMap<Integer, PlacePositionType>() {
        {
            for (PlacePositionType placeType : PlacePositionType.values()) {
                put(placeType.getId(), placeType);
            }
        }
    };

    public static PlacePositionType fromInt(int id) {
        PlacePositionType type = mapTypes.get(id);
        // An unknown id returns null rather than throwing, so callers must handle null.
        if (type == null) {
            Log.e("PlacePositionType", "Can not instantiate for ID = " + id);
        }
        return type;
    }
}
