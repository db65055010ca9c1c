package com.evmetia.medinav3.data.staff.model.config;

import com.google.gson.annotations.SerializedName;

/**
 * Phone and fax of a staff config place.
 */
public class Address {

    @SerializedName("phone")
    private String phone;
    @SerializedName("fax")
    private String fax;

    public String getPhone() {
        return phone;
    }

    public String getFax() {
        return fax;
    }
}
