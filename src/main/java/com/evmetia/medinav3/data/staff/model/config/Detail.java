/*
 * Holds one place's details as Gson fills them from JSON: each field takes the value of the key
 * named in its SerializedName, and each getter hands that value back as it is. A key missing from
 * the JSON leaves its object field null and id zero.
 */
package com.evmetia.medinav3.data.staff.model.config;

import com.google.gson.annotations.SerializedName;

/**
 * Details of a staff config place: where it is and what the profile shows about the staff there.
 */
public class Detail {

    @SerializedName("id")
    private int id;
    @SerializedName("map_id")
    private String mapId;
    @SerializedName("name")
    private String name;
    @SerializedName("address")
    private String address;
    /**
     * Boxed Double, so a missing coordinate stays null rather than 0.0, and callers must check for
     * null before unboxing.
     */
    @SerializedName("latitude")
    private Double latitude;
    @SerializedName("longitude")
    private Double longitude;
    /**
     * Kept as a plain string, and nothing in this class parses it.
     */
    @SerializedName("config")
    private String config;
    @SerializedName("website")
    private String website;
    /**
     * The list fields arrive as JSON string arrays and stay null when their key is absent.
     */
    @SerializedName("languages")
    private String[] languages;
    @SerializedName("biography")
    private String[] biography;
    @SerializedName("published_work")
    private String[] publishedWork;
    @SerializedName("residencies")
    private String[] residencies;
    @SerializedName("certificates")
    private String[] certificates;
    @SerializedName("medical_school")
    private String[] medicalSchool;
    @SerializedName("specialties")
    private String[] specialties;

    public int getId() {
        return id;
    }

    public String getMapId() {
        return mapId;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getConfig() {
        return config;
    }

    public String getWebsite() {
        return website;
    }

    /**
     * Returns the stored array itself, so writing into the result changes this object too.
     */
    public String[] getLanguages() {
        return languages;
    }

    public String[] getBiography() {
        return biography;
    }

    public String[] getPublishedWork() {
        return publishedWork;
    }

    public String[] getResidencies() {
        return residencies;
    }

    public String[] getCertificates() {
        return certificates;
    }

    public String[] getMedicalSchool() {
        return medicalSchool;
    }

    public String[] getSpecialties() {
        return specialties;
    }
}
