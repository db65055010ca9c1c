package com.evmetia.medinav3.data.staff.model.config;

import com.google.gson.annotations.SerializedName;

/**
 * The inner config of a staff config place's details.
 */
public class InnerConfig {

    @SerializedName("preferred_parking")
    private String preferredParking;

    public String getPreferredParking() {
        return preferredParking;
    }
}
