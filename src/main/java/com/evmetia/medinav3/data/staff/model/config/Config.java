/*
 * Gson maps the config JSON keys image_url and places onto these fields. In a Parcel, the whole
 * object is written as one JSON string and parsed back with Gson, so both sides rely on the same
 * field mapping.
 */
package com.evmetia.medinav3.data.staff.model.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The JSON config of a staff member: a default image and its places. Travels in a Parcel as its
 * JSON text.
 */
public class Config implements Parcelable {

    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("places")
    private List<Place> places;

    public String getImageUrl() {
        return imageUrl;
    }

    public List<Place> getPlaces() {
        return places;
    }

    @Override
    public int describeContents() {
        // 0 here means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<Config> CREATOR = new Creator<Config>() {
        @Override
        public Config createFromParcel(Parcel in) {
            // Reads the single string that writeToParcel wrote and parses it into a new Config.
            return new Gson().fromJson(in.readString(), Config.class);
        }

        @Override
        public Config[] newArray(int size) {
            return new Config[size];
        }
    };
}
