/*
 * Maps each analytics event name to a fixed integer ID and back. The reverse lookup table is built
 * from all constants once, when the enum class is initialized.
 */
package com.evmetia.sdk.analytics.enums;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum AnalyticsEventType {
    OpenApp(1),
    CloseApp(2),
    ShowScreen(3),
    GotoSearch(4),
    FindRoute(5),
    BrowseMap(6),
    ShowMarkerInMap(7),
    ShowRouteInMap(8),
    ShowGoogleMapOutsideRoute(9),
    ZoneEnter(10),
    ZoneExit(11),
    FirstTime(12),
    Search(13),
    RouteStart(14),
    RouteEnd(15),
    SendToPhone(16),
    /**
     * IDs are not contiguous: 17, 18 and 20 to 23 have no constant, so fromInt returns null for
     * them.
     */
    RouteRanking(19),
    RouteCurrentStep(24),
    OffRoute(25),
    EmergencyAlertContinue(26);

    private final int mId;

    AnalyticsEventType(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    protected static final Map<Integer, AnalyticsEventType> mapTypes =
            new HashMap<Integer, AnalyticsEventType>() {{
                for (AnalyticsEventType type: AnalyticsEventType.values()) {
                    put(type.getId(), type);
                }
            }};

    /**
     * Logs an error and returns null for any ID with no constant, so callers must check the result
     * before use.
     */
    public static AnalyticsEventType fromInt(int id) {
        AnalyticsEventType event = mapTypes.get(id);

        if (event == null) {
            Log.e("AnalyticsEvent",
                    "Can not instantiate for ID = " + String.valueOf(id));
        }

        return event;
    }
}
