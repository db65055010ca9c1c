// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.enums;

public enum VMEManeuverType {
    GO_STRAIGHT, TURN_GENTLE_RIGHT, TURN_GENTLE_LEFT, TURN_RIGHT, TURN_LEFT, TURN_SHARP_RIGHT, TURN_SHARP_LEFT,
    UTURN_RIGHT, UTURN_LEFT, START, END, GO_UP, GO_DOWN, CHANGE_MODALITY, CHANGE_LAYER, WAYPOINT
}
