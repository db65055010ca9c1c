package com.evmetia.medinav3.data.staff.model.config;

import com.google.gson.annotations.SerializedName;

/**
 * One place of a staff config: its details and its address.
 */
public class Place {

    @SerializedName("details")
    private Detail details;
    @SerializedName("address")
    private Address address;

    public Detail getDetails() {
        return details;
    }

    public Address getAddress() {
        return address;
    }
}
