/*
 * Ties each maneuver kind to a fixed integer code and to the matching VMEManeuverType from the map
 * library. An int code can be turned back into a constant through a lookup table that is built
 * once, when the enum is first loaded. UNKNOWN is the only constant with no library counterpart.
 */
package com.evmetia.sdk.map.enums;

import android.util.Log;

import com.evmetia.sdk.core.Config;
import com.visioglobe.visiomoveessential.enums.VMEManeuverType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum ManeuverTypeEnum implements Serializable {
    UNKNOWN(0, null),
    GO_STRAIGHT(1, VMEManeuverType.GO_STRAIGHT),
    TURN_GENTLE_RIGHT(2, VMEManeuverType.TURN_GENTLE_RIGHT),
    TURN_GENTLE_LEFT(3, VMEManeuverType.TURN_GENTLE_LEFT),
    TURN_RIGHT(4, VMEManeuverType.TURN_RIGHT),
    TURN_LEFT(5, VMEManeuverType.TURN_LEFT),
    TURN_SHARP_RIGHT(6, VMEManeuverType.TURN_SHARP_RIGHT),
    TURN_SHARP_LEFT(7, VMEManeuverType.TURN_SHARP_LEFT),
    UTURN_RIGHT(8, VMEManeuverType.UTURN_RIGHT),
    UTURN_LEFT(9, VMEManeuverType.UTURN_LEFT),
    START(10, VMEManeuverType.START),
    END(11, VMEManeuverType.END),
    GO_UP(12, VMEManeuverType.GO_UP),
    GO_DOWN(13, VMEManeuverType.GO_DOWN),
    CHANGE_MODALITY(14, VMEManeuverType.CHANGE_MODALITY),
    CHANGE_LAYER(15, VMEManeuverType.CHANGE_LAYER),
    WAYPOINT(16, VMEManeuverType.WAYPOINT);


    private int type = -1;
    private VMEManeuverType vmeManeuverType = null;

    ManeuverTypeEnum(int value, VMEManeuverType maneuverType) {
        type = value;
        this.vmeManeuverType = maneuverType;
    }

    /**
     * An enum's static fields are set up after its constants, so values() is already complete
     * here. The codes 0 to 16 are all distinct, so each code maps to exactly one constant.
     */
    private static final Map<Integer, ManeuverTypeEnum> mapTypes = new HashMap<Integer, ManeuverTypeEnum>() {{
        for (ManeuverTypeEnum mte : ManeuverTypeEnum.values()) {
            put(mte.getType(), mte);
        }
    }};

    public int getType() {
        return type;
    }

    /**
     * Looks the code up in the table: fromInt(5) gives TURN_LEFT. Any code outside 0 to 16 logs an
     * error and returns null, so callers must check for null.
     */
    public static ManeuverTypeEnum fromInt(int value) {
        ManeuverTypeEnum result = mapTypes.get(value);
        if (result == null) {
            Log.e(Config.TAG, "ManeuverTypeEnum.fromInt method could not find type: " + value);
        }

        return result;
    }

    @Override
    public String toString() {
        if (type == -1) {
            return "UNKNOWN";
        }
        return String.valueOf(type);
    }

    /**
     * Compares by identity against the stored library type, so UNKNOWN matches only a null
     * argument.
     */
    public boolean isSameManeuverType(VMEManeuverType axeManeuverType) {
        return axeManeuverType == vmeManeuverType;
    }

}
