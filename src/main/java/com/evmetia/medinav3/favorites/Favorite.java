package com.evmetia.medinav3.favorites;

/**
 * A place or staff profile saved as favorite. Two favorites are the same when venue, place id,
 * map id and staff flag match; for staff profiles the staff id must match as well.
 */
public class Favorite {

    private int venueId;
    private int id;
    private String mapId;
    private String title;
    private String address;
    private boolean isInside;
    private boolean isStaff;
    private int staffId;

    public Favorite(int venueId, int id, String mapId, String title, String address, boolean isInside, boolean isStaff) {
        this.venueId = venueId;
        this.id = id;
        this.mapId = mapId;
        this.title = title;
        this.address = address;
        this.isInside = isInside;
        this.isStaff = isStaff;
    }

    public int getVenueId() {
        return venueId;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public boolean isInside() {
        return isInside;
    }

    public boolean isStaff() {
        return isStaff;
    }

    public int getStaffId() {
        return staffId;
    }

    public void setStaffId(int staffId) {
        this.staffId = staffId;
    }

    boolean sameAs(Favorite other) {
        return venueId == other.venueId && id == other.id && isStaff == other.isStaff
                && (!isStaff || staffId == other.staffId)
                && (mapId == null ? other.mapId == null : mapId.equals(other.mapId));
    }
}
