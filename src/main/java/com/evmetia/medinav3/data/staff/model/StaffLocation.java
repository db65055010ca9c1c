package com.evmetia.medinav3.data.staff.model;

import com.evmetia.sdk.core.model.Place;

import java.io.Serializable;

/**
 * One office of a staff member: the place it is at and its phone number.
 */
public class StaffLocation implements Serializable {

    private Place place;
    private String phoneNumber;

    public StaffLocation(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
