/*
 * Wraps a Place around a Staff record. The copy constructor takes over an existing place's fields,
 * and the overridden getters then prefer staff data over the place's own: the inverted complete
 * name, the map id of the staff's inside location, and prime links in the staff's config places.
 * Staff places sort by the staff's concatenated listing name.
 */
package com.evmetia.medinav3.data.staff.model;

import android.text.TextUtils;

import com.evmetia.sdk.core.model.Place;

import org.json.JSONException;
import org.json.JSONObject;

public class StaffPlace extends Place implements Comparable<Object> {
    private Staff staff;

    public StaffPlace() {
    }

    /**
     * Copies each field through the source place's getters. The staff stays null until setStaff is
     * called, and getMapID and isInside both read it.
     */
    public StaffPlace(Place place) {
        id = place.getId();
        mapId = place.getMapID();
        locationType = place.getLocationType();
        floorId = place.getFloorID();
        name = place.getName();
        address = place.getAddress();
        geoLocation = place.getGeoLocation();
        venueId = place.getVenueID();
        tags = place.getTags();
        config = place.getConfig();
        inside = place.isInside();
    }


    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }


    @Override
    public String getName() {
        // The inverted complete name is used only when the staff has a non-empty complete name;
        // otherwise, as when no staff is set, the place's own name is returned.
        return staff != null && !TextUtils.isEmpty(staff.getCompleteName()) ? staff.getCompleteNameInverted() : super.getName();
    }

    @Override
    public String getMapID() {
        String mapId = super.getMapID();

        // The place has no map id of its own
        if (mapId == null) {

            // Fall back to the map id of the staff's inside location
            StaffLocation primeStaffLocation = staff.getInsideLocation();
            if (primeStaffLocation != null && primeStaffLocation.getPlace() != null && !TextUtils.isEmpty(primeStaffLocation.getPlace().getMapID())) {
                mapId = primeStaffLocation.getPlace().getMapID();
            }
        }
        return mapId;
    }

    @Override
    public boolean isInside() {
        boolean isInside = false;
        try {
            // Inside when any linked place is marked as prime
            for (int i = 0; i < staff.jsonConfigPlaces.length(); i++) {
                JSONObject link = staff.jsonConfigPlaces.getJSONObject(i).getJSONObject("link");
                // With an empty config array the loop never runs and the result stays false.
                isInside = link.optInt("is_prime", 0) == 1;
                if (isInside) {
                    break;
                }
            }
        } catch (JSONException e) {
            // A JSON error, such as an entry with no "link" object, discards anything found so far
            // and uses the staff's own isInside result instead.
            isInside = staff.isInside();
        }
        return isInside;
    }

    @Override
    public int compareTo(Object another) {
        // Two staff places compare by listing name. Any other object gives -1, so a staff place
        // sorts before it.
        if (another instanceof StaffPlace) {
            return getStaff().getConcatenatedListingName().compareTo(((StaffPlace) another).getStaff().getConcatenatedListingName());
        }
        return -1;
    }
}
