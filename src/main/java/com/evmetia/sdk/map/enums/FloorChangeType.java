/*
 * Lists the ways a route can move between floors, including unknown and none.
 */
package com.evmetia.sdk.map.enums;

public enum FloorChangeType {
    STAIRWAY, ELEVATOR, ESCALATOR, UNKNOWN, NONE
}
