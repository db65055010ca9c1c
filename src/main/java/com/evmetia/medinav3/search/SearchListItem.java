/*
 * A mutable row model for the search lists, holding getters and setters only. type chooses between
 * place, staff and first-level rows, while section headers are marked by their own flag with a
 * title rather than by an enum value.
 */
package com.evmetia.medinav3.search;

import com.evmetia.medinav3.data.staff.model.Staff;
import com.evmetia.sdk.core.model.Place;

/**
 * Row of the search lists: a place, a staff member, a group of the first level or a section
 * header. The distance stays NaN until a route distance is known.
 */
public class SearchListItem {

    /**
     * There is no header value here; isSectionHeader marks headers independently of the type.
     */
    public enum ItemType {
        PLACE, STAFF, FIRST_LEVEL_ITEM
    }

    private Place place;
    private Staff staff;
    private ItemType type;
    private boolean isSectionHeader = false;
    private String sectionTitle;
    private String id;
    private String secondLevelKey;
    /**
     * Boxed and starting at NaN: test it with Double.isNaN, because NaN never equals itself.
     * setDistance also accepts null, and getDistance then returns null.
     */
    private Double distance = Double.NaN;
    /**
     * Null until set; it is meaningful only alongside a distance that is not NaN.
     */
    private String distanceUnit;

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public boolean isSectionHeader() {
        return isSectionHeader;
    }

    public void setSectionHeader(boolean sectionHeader) {
        isSectionHeader = sectionHeader;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSecondLevelKey() {
        return secondLevelKey;
    }

    public void setSecondLevelKey(String secondLevelKey) {
        this.secondLevelKey = secondLevelKey;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public void setDistanceUnit(String distanceUnit) {
        this.distanceUnit = distanceUnit;
    }
}
