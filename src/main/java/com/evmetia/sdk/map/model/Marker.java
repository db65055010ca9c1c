package com.evmetia.sdk.map.model;

/**
 * A marker on the map, identified by the id of the map place that shows it.
 */
public class Marker {
    public String id;
}
