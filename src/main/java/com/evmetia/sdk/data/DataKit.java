package com.evmetia.sdk.data;

import android.util.Log;

import com.evmetia.sdk.core.interfaces.IEvmetiaSdk;
import com.evmetia.sdk.core.model.MapInfo;

/**
 * Holds the {@link IEvmetiaSdk} instance used for data access.
 */
public class DataKit {
    public static final String TAG = DataKit.class.getSimpleName();

    /*****************************
     * FIELDS
     *****************************/
    private static IEvmetiaSdk evmetiaSdk;

    /*****************************
     * GETTERS & SETTERS
     *****************************/

    /**
     * Gets the {@link IEvmetiaSdk} instance for use with the SDK.
     * <p>Note that this will not be set until after the {@link #init(IEvmetiaSdk)} method has been called.
     */
    public static IEvmetiaSdk getEvmetiaSdk() {
        // Returns null until init has been called.
        if (evmetiaSdk != null) {
            return evmetiaSdk;
        }
        return null;
    }

    /*
     * Constructor
     */
    private DataKit() {}

    /*****************************
     * PUBLIC METHODS
     *****************************/
    /**
     * Stores the {@link IEvmetiaSdk} instance to use.
     * This method must be called before the {@link #getEvmetiaSdk()} method will return the evmetiaSdk.
     * @param evmetiaSdk the SDK instance to use for data access.
     * @see #getEvmetiaSdk
     */
    public static void init(IEvmetiaSdk evmetiaSdk) {
        Log.d(TAG, "com.evmetia.sdk.data.DataKit.init()");
        // The instance is static and shared process-wide; calling init again replaces it.
        DataKit.evmetiaSdk = evmetiaSdk;
    }

    /*****************************
     * PUBLIC STATIC METHODS
     *****************************/
    /**
     * Utility method for fetching the {@link MapInfo} from the specified mapId.
     * @param mapId The Id of the map that you want to get.
     * @return The map for the specified Id or null if there is no map for that Id.
     */
    public static MapInfo getMapInfoForId(int mapId) {
        // Returns the first map with a matching id; null when init has not run or no map matches.
        MapInfo mapInfo = null;

        if (getEvmetiaSdk() != null) {
            for (MapInfo info : getEvmetiaSdk().getMapList()) {
                if (info.getMapId() == mapId) {
                    mapInfo = info;
                    break;
                }
            }
        }

        return mapInfo;
    }
}
