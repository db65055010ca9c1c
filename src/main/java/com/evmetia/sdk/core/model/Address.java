/*
 * Serializable holder of one address's parts as strings, with its type and venue id; only the
 * concatenated form and the venue id have getters.
 */
package com.evmetia.sdk.core.model;

import java.io.Serializable;

public class Address implements Serializable {
    private String streetOne;
    private String streetTwo;
    private String postCode;
    /**
     * Set as given; nothing here builds it from the street and post code fields.
     */
    private String concatenatedAddress;
    private String addressType;
    private String venueId;

    public void setStreetOne(String streetOne) {
        this.streetOne = streetOne;
    }

    public void setStreetTwo(String streetTwo) {
        this.streetTwo = streetTwo;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getConcatenatedAddress() {
        return concatenatedAddress;
    }

    public void setConcatenatedAddress(String concatenatedAddress) {
        this.concatenatedAddress = concatenatedAddress;
    }

    public void setAddressType(String addressType) {
        this.addressType = addressType;
    }

    public String getVenueId() {
        return venueId;
    }

    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }
}
