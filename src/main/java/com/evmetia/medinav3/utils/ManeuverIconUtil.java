/*
 * Maps each routing maneuver type to a drawable resource name and resolves that name at runtime
 * with Resources.getIdentifier in the app's package, returning either the drawable or its resource
 * id. Each instance builds the map once, in its constructor.
 */
package com.evmetia.medinav3.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.evmetia.medinav3.App;
import com.evmetia.sdk.map.enums.ManeuverTypeEnum;

import java.util.HashMap;
import java.util.Map;

public class ManeuverIconUtil {
    /**
     * Values must match drawable resource names exactly, because getIdentifier returns 0 for a
     * name with no resource; a type that is absent from the map looks up a null name.
     */
    private Map<ManeuverTypeEnum, String> maneuverMap;

    public ManeuverIconUtil() {
        maneuverMap = new HashMap<>();

        maneuverMap.put(ManeuverTypeEnum.START, "transit_instruction_start");
        maneuverMap.put(ManeuverTypeEnum.END, "transit_instruction_end");
        maneuverMap.put(ManeuverTypeEnum.GO_STRAIGHT, "transit_instruction_go_straight");
        maneuverMap.put(ManeuverTypeEnum.GO_UP, "transit_instruction_go_up");
        maneuverMap.put(ManeuverTypeEnum.GO_DOWN, "transit_instruction_go_down");
        maneuverMap.put(ManeuverTypeEnum.TURN_LEFT, "transit_instruction_turn_left");
        maneuverMap.put(ManeuverTypeEnum.TURN_RIGHT, "transit_instruction_turn_right");
        maneuverMap.put(ManeuverTypeEnum.TURN_GENTLE_LEFT, "transit_instruction_turn_gentle_left");
        maneuverMap.put(ManeuverTypeEnum.TURN_GENTLE_RIGHT, "transit_instruction_turn_gentle_right");
        maneuverMap.put(ManeuverTypeEnum.TURN_SHARP_LEFT, "transit_instruction_turn_sharp_left");
        maneuverMap.put(ManeuverTypeEnum.TURN_SHARP_RIGHT, "transit_instruction_turn_sharp_right");
        maneuverMap.put(ManeuverTypeEnum.UTURN_LEFT, "transit_instruction_uturn_left");
        maneuverMap.put(ManeuverTypeEnum.UTURN_RIGHT, "transit_instruction_uturn_right");
        maneuverMap.put(ManeuverTypeEnum.CHANGE_LAYER, "transit_instruction_layer_change");
        maneuverMap.put(ManeuverTypeEnum.CHANGE_MODALITY, "transit_instruction_modality_change");
        maneuverMap.put(ManeuverTypeEnum.WAYPOINT, "transit_instruction_intermediate_destination");
    }

    public Drawable getManeuverDrawable(Context context, ManeuverTypeEnum maneuverType) {
        String maneuverName = maneuverMap.get(maneuverType);
        // The identifier is resolved through the given context, but the package name comes from
        // App, so both must point at the app's own resources.
        return context.getDrawable(context.getResources().getIdentifier(maneuverName, "drawable", App.get().getPackageName()));
    }

    public int getManeuverResourceId(Context context, ManeuverTypeEnum maneuverType) {
        String maneuverName = maneuverMap.get(maneuverType);
        return context.getResources().getIdentifier(maneuverName, "drawable", App.get().getPackageName());
    }
}
