/*
 * Models one staff member read from the staff database and builds the display names and location
 * choices derived from it. setConfig parses the config text and keeps its places array, and
 * setLocations scans that array to pick the primary location, so setConfig must run first. The
 * name builders join only non-empty parts. The location getters all derive from locations and
 * index. On deserialization, the transient places array is rebuilt from config.
 */
package com.evmetia.medinav3.data.staff.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A staff member read from the staff database. Its locations follow the order of the places in
 * its JSON config; index points at the primary one (-1 when none is prime).
 */
public class Staff implements Serializable {

    private int id;
    private int venueId;
    private String firstName;
    private String middleName;
    private String lastName;
    private String additionalInfo;
    private String imageUrl;
    private String config;
    private List<StaffLocation> locations;
    /**
     * -1 means there is no primary; getPrimaryLocation also treats any index outside the list as
     * none.
     */
    private int index = -1;

    /**
     * The "places" array of the config; rebuilt from config after deserialization.
     */
    public transient JSONArray jsonConfigPlaces;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVenueId() {
        return venueId;
    }

    public void setVenueId(int venueId) {
        this.venueId = venueId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
        // Cleared first, so an empty or malformed config never keeps the old places.
        jsonConfigPlaces = null;
        if (!TextUtils.isEmpty(config)) {
            try {
                // optJSONArray gives null when places is missing or is not an array.
                jsonConfigPlaces = new JSONObject(config).optJSONArray("places");
            } catch (JSONException e) {
                jsonConfigPlaces = null;
            }
        }
    }

    /**
     * "First Middle Last"
     */
    public String getCompleteName() {
        // For example, first name Ann, middle name null and last name Lee give "Ann Lee"; missing
        // parts add no extra spaces.
        return join(" ", firstName, middleName, lastName);
    }

    /**
     * "Last, First Middle"
     */
    public String getCompleteNameInverted() {
        // With the same names this gives "Lee, Ann"; the inner join keeps first and middle names
        // together after the comma.
        return join(", ", lastName, join(" ", firstName, middleName));
    }

    /**
     * "Last, First Middle, AdditionalInfo"
     */
    public String getConcatenatedListingName() {
        // For example, "Lee, Ann, MD" when additionalInfo is MD, or "Lee, Ann" when it is empty.
        return join(", ", getCompleteNameInverted(), additionalInfo);
    }

    /**
     * "First Middle Last, AdditionalInfo"
     */
    public String getConcatenatedProfileName() {
        return join(", ", getCompleteName(), additionalInfo);
    }

    /**
     * Address of the primary location's place.
     */
    public String getConcatenatedAddress() {
        StaffLocation location = getPrimaryLocation();
        return location != null && location.getPlace() != null ? location.getPlace().getAddress() : null;
    }

    public List<StaffLocation> getLocations() {
        return locations;
    }

    /**
     * The index becomes the first location whose config place has link.is_prime 1.
     */
    public void setLocations(List<StaffLocation> locations) {
        this.locations = locations;
        // Reset first, so the index stays -1 when no place is prime or no places were parsed.
        index = -1;
        if (jsonConfigPlaces != null) {
            // The loop is bounded by both lengths, so a prime place beyond the end of the
            // locations list is ignored. For example, places with is_prime 0, 1, 1 give index 1,
            // because only the first match counts.
            for (int i = 0; i < jsonConfigPlaces.length() && locations != null && i < locations.size(); i++) {
                JSONObject link = jsonConfigPlaces.optJSONObject(i) != null ? jsonConfigPlaces.optJSONObject(i).optJSONObject("link") : null;
                if (link != null && link.optInt("is_prime", 0) == 1) {
                    index = i;
                    break;
                }
            }
        }
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public StaffLocation getPrimaryLocation() {
        return locations != null && index >= 0 && index < locations.size() ? locations.get(index) : null;
    }

    public List<StaffLocation> getNonPrimeLocations() {
        List<StaffLocation> result = new ArrayList<>();
        if (locations != null) {
            for (int i = 0; i < locations.size(); i++) {
                // With index -1, every location is returned.
                if (i != index) result.add(locations.get(i));
            }
        }
        return result;
    }

    /**
     * The primary location when its place is inside, else the first inside location, else null.
     */
    public StaffLocation getInsideLocation() {
        StaffLocation primary = getPrimaryLocation();
        // The primary location wins only when it is inside; otherwise the scan returns the first
        // inside location, or null if there is none.
        if (primary != null && primary.getPlace() != null && primary.getPlace().isInside()) {
            return primary;
        }
        if (locations != null) {
            for (StaffLocation location : locations) {
                if (location.getPlace() != null && location.getPlace().isInside()) return location;
            }
        }
        return null;
    }

    public boolean isInside() {
        return getInsideLocation() != null;
    }

    private static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Skips null and empty parts, so separators appear only between parts that are
            // present.
            if (TextUtils.isEmpty(part)) continue;
            if (sb.length() > 0) sb.append(separator);
            sb.append(part);
        }
        return sb.toString();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // jsonConfigPlaces is transient, so it is rebuilt here from the restored config; index is
        // a plain field and comes back as it was saved.
        setConfig(config);
    }
}
