/*
 * Value object for one stop on a route, Serializable so it can be stored or passed whole. A stop
 * built from a Place also records that place's geo location, so getLocation works for both kinds
 * of stop. A stop built from a bare coordinate has no place. The registration flag and its four
 * texts start as false and null and are filled only through the setters.
 */
package com.evmetia.sdk.map.model;

import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;

import java.io.Serializable;

/**
 * A stop on a route: a place, or a bare location. A registration waypoint also carries the texts
 * of its start message, its two buttons and its arrival message.
 */
public class Waypoint implements Serializable {
    /**
     * Null when the stop was built from a bare coordinate.
     */
    private Place place;
    private LocationCoordinate location;
    /**
     * False until setRegistrationWaypoint(true); the texts below are stored whether or not it is
     * set.
     */
    private boolean registrationWaypoint;
    private String startMessage;
    private String registrationButtonText;
    private String alreadyRegisteredButtonText;
    private String arrivalMessage;

    public Waypoint(Place place) {
        this.place = place;
        this.location = place.getGeoLocation();
    }

    public Waypoint(LocationCoordinate location) {
        this.location = location;
    }

    public Place getPlace() {
        return place;
    }

    public LocationCoordinate getLocation() {
        return location;
    }

    public boolean isRegistrationWaypoint() {
        return registrationWaypoint;
    }

    public void setRegistrationWaypoint(boolean registrationWaypoint) {
        this.registrationWaypoint = registrationWaypoint;
    }

    public String getStartMessage() {
        return startMessage;
    }

    public void setStartMessage(String startMessage) {
        this.startMessage = startMessage;
    }

    public String getRegistrationButtonText() {
        return registrationButtonText;
    }

    public void setRegistrationButtonText(String registrationButtonText) {
        this.registrationButtonText = registrationButtonText;
    }

    public String getAlreadyRegisteredButtonText() {
        return alreadyRegisteredButtonText;
    }

    public void setAlreadyRegisteredButtonText(String alreadyRegisteredButtonText) {
        this.alreadyRegisteredButtonText = alreadyRegisteredButtonText;
    }

    public String getArrivalMessage() {
        return arrivalMessage;
    }

    public void setArrivalMessage(String arrivalMessage) {
        this.arrivalMessage = arrivalMessage;
    }
}
