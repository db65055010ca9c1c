/*
 * Static, process-wide registry of the maps known to the SDK and of the currently selected map id.
 * init stores the SDK reference and replaces the list contents. When nothing is selected, the
 * selected id falls back to a default: the first bundled-asset map, else the first map, else
 * UNDEFINED_MAP_ID.
 */
package com.evmetia.sdk.map;

import android.util.Log;

import com.evmetia.sdk.core.Config;
import com.evmetia.sdk.core.interfaces.IEvmetiaSdk;
import com.evmetia.sdk.core.model.MapInfo;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;

import java.util.ArrayList;
import java.util.List;

public class MapKit {
    public static final String TAG = MapKit.class.getSimpleName();

    public static final int UNDEFINED_MAP_ID = -1;

    private static IEvmetiaSdk evmetiaSdk;

    /**
     * The list object is never replaced; init clears and refills it, so a list returned earlier by
     * getMapList shows later inits.
     */
    private static List<MapInfo> mapList = new ArrayList<>();

    public static int mSelectedMapId = UNDEFINED_MAP_ID;

    public static IEvmetiaSdk getEvmetiaSdk() {
        return evmetiaSdk;
    }

    public static void init(IEvmetiaSdk evmetiaSdk, List<MapInfo> mapList) {
        Log.d(Config.TAG, "com.evmetia.sdk.map.MapKit.init() - " + EssentialMapManager.getVersion());
        MapKit.evmetiaSdk = evmetiaSdk;

        MapKit.mapList.clear();
        MapKit.mapList.addAll(mapList);
    }

    public static List<MapInfo> getMapList() {
        return mapList;
    }

    public static int getDefaultMapId() {
        if (mapList == null || mapList.isEmpty()) return UNDEFINED_MAP_ID;

        // Example: maps [5 not bundled, 7 bundled] give 7. If neither is bundled, the result is 5;
        // an empty list gives -1.
        for (MapInfo m : mapList) {
            if (m.isBundledAsset()) {
               return m.getMapId();
            }
        }

        return mapList.get(0).getMapId();
    }

    public static int getSelectedMapId() {
        // Passing UNDEFINED_MAP_ID to setSelectedMapId restores the default fallback.
        if (mSelectedMapId == UNDEFINED_MAP_ID) {
            return getDefaultMapId();
        } else {
            return mSelectedMapId;
        }
    }

    public static void setSelectedMapId(int mapId) {
        MapKit.mSelectedMapId = mapId;
    }

    public static MapInfo getMapInfoForId(int id) {
        for (MapInfo m : mapList) {
            // The first map with a matching id wins. If no map matches, the method returns null.
            if (m.getMapId() == id) return m;
        }
        return null;
    }
}
