/*
 * Immutable holder for one direction step. Leg builds it from a step's html_instructions, the
 * display texts of its distance and duration, and its start coordinate; texts that are absent in
 * the JSON arrive as empty strings.
 */
package com.evmetia.sdk.map.utils;

import com.evmetia.sdk.core.model.LocationCoordinate;

/**
 * One step of an outside (Google Directions) route leg, with its display texts.
 */
public class Step {
    private final String htmlInstruction;
    private final String distance;
    private final String duration;
    private final LocationCoordinate startLocation;

    public Step(String htmlInstruction, String distance, String duration, LocationCoordinate startLocation) {
        this.htmlInstruction = htmlInstruction;
        this.distance = distance;
        this.duration = duration;
        this.startLocation = startLocation;
    }

    public String getHtmlInstruction() {
        return htmlInstruction;
    }

    public String getDistance() {
        return distance;
    }

    public String getDuration() {
        return duration;
    }

    public LocationCoordinate getStartLocation() {
        return startLocation;
    }
}
