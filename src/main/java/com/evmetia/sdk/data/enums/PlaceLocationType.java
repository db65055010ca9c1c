/*
 * Place category identified by a numeric id, with a name, an image URL and a per-venue nearest-me
 * flag read from a JSON config string. equals and hashCode use only the id, so the instances built
 * from a bare id by the static factories match fully loaded ones in lists and hash collections.
 * The static predicates group several ids into one category.
 */
package com.evmetia.sdk.data.enums;

import android.text.TextUtils;
import android.util.Log;

import com.evmetia.sdk.core.model.Venue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceLocationType implements Serializable {
    public static final int PARKING_ID       = 7;
    public static final int ESCALATOR_ID     = 104;
    public static final int STAFF_ID         = 261;
    public static final int ENTRANCE_ID      = 4;
    public static final int ENTRANCE_2_ID    = 273;

    private int id;
    private String name;
    private String img_url;

    /**
     * Default nearest-me flag, returned when the config has no usable entry for the venue.
     */
    private boolean mIsNearestMe;
    private String mConfig;

    public PlaceLocationType(int id) {
        this.id = id;
    }

    public PlaceLocationType(int id, String name, String img_url, boolean isNearestMe, String config) {
        this.id = id;
        this.name = name;
        this.img_url = img_url;
        mIsNearestMe = isNearestMe;
        mConfig = config;
    }

    @Override
    public boolean equals(Object type) {
        // Only the id is compared; name, image and config are ignored.
        if (type != null && type instanceof PlaceLocationType) {
            return getId() == ((PlaceLocationType) type).getId();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getId();
    }

    public int getId() {
        return id;
    }

    /**
     * Changing the id changes equals and hashCode, so an instance stored in a hash-based
     * collection should not be changed.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgUrl() {
        return img_url;
    }

    public boolean isStaff() {
        return id == STAFF_ID;
    }

    public boolean isEscalator() {
        return id == ESCALATOR_ID;
    }

    public static List<PlaceLocationType> buildParkingList() {
        return Collections.singletonList(new PlaceLocationType(PARKING_ID));
    }

    /**
     * Returns a mutable list, unlike buildParkingList, whose singleton list cannot be changed.
     */
    public static List<PlaceLocationType> verticalTransportationList() {
        List<PlaceLocationType> result = new ArrayList<>();

        Collections.addAll(result,
            new PlaceLocationType(15),
            new PlaceLocationType(22),
            new PlaceLocationType(104)
        );

        return result;
    }

    public static PlaceLocationType buildParking() {
        return new PlaceLocationType(PARKING_ID);
    }

    public static PlaceLocationType buildEntrance() {
        return new PlaceLocationType(ENTRANCE_ID);
    }

    public static PlaceLocationType buildEntrance2() {
        return new PlaceLocationType(ENTRANCE_2_ID);
    }

    public static PlaceLocationType buildStaff() {
        return new PlaceLocationType(STAFF_ID);
    }

    public boolean isNearestMe(Venue venue) {
        if (!TextUtils.isEmpty(mConfig)) {
            try {
                // Every backslash is stripped before parsing, so escaped quotes in the stored text
                // become plain quotes.
                final JSONObject jsonObject = new JSONObject(mConfig.replace("\\", ""));

                // A missing is_nearest_me key throws JSONException, which is logged below before
                // the default flag is returned.
                final JSONObject nearestMes = jsonObject.getJSONObject("is_nearest_me");
                // A per-venue value of 1 means true and any other integer false. Example:
                // {"is_nearest_me":{"12":0}} returns false for venue 12 even when the default is
                // true.
                if (nearestMes.has(venue.getID().toString())) {
                    return nearestMes.getInt(venue.getID().toString()) == 1;
                }
            } catch (JSONException e) {
                Log.e(PlaceLocationType.class.getSimpleName(), "isNearestMe: can't get NearestMe value from config", e);
            }
        }
        return mIsNearestMe;
    }

    public static boolean isEntrance(int id) {
        return id == ENTRANCE_ID || id == ENTRANCE_2_ID;
    }

    public static boolean isParking(int id){
        // Ids 226, 236 and 245 count as parking too, while buildParking and buildParkingList use
        // PARKING_ID only.
        return id == PARKING_ID || id == 226 || id == 236 || id == 245;
    }
}
