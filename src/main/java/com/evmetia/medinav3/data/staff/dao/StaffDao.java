/*
 * Loads staff data from a dedicated database through DbHelper and turns it into Staff,
 * StaffLocation and Place objects. Every staff query goes through readStaff, which maps each staff
 * row to a Staff. getStaffInVenue then parses each config into a Config and resolves its places
 * with getStaffLocations, which looks up mapped places in the currently selected map and venue.
 * getStaffPlacesInVenue wraps bare staff rows as places and loads no locations. Results are
 * collected in the handler passed to DbHelper.query and read as soon as that call returns.
 */
package com.evmetia.medinav3.data.staff.dao;

import android.database.Cursor;
import android.text.TextUtils;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.data.staff.model.Staff;
import com.evmetia.medinav3.data.staff.model.StaffLocation;
import com.evmetia.medinav3.data.staff.model.StaffPlace;
import com.evmetia.medinav3.data.staff.model.config.Config;
import com.evmetia.medinav3.data.staff.model.config.Detail;
import com.evmetia.medinav3.utils.JsonUtils;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.evmetia.sdk.data.utils.DbHelper;
import com.evmetia.sdk.data.utils.DbQueryHandler;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads staff members, their places and staff types from the staff database
 * (schema: assets/schema/medinav3-staff.sql).
 */
public class StaffDao {

    private final DbHelper helper;

    public StaffDao() {
        // Opens medinav3-staff.db through the app's class factory; the other constructor accepts
        // any DbHelper.
        this(App.factory().buildDbHelper(App.get(), "medinav3-staff.db"));
    }

    public StaffDao(DbHelper helper) {
        this.helper = helper;
    }

    public void query(String sql, DbQueryHandler handler) {
        // Runs raw SQL with no bound arguments and passes the cursor to the handler.
        helper.query(sql, null, handler);
    }

    /**
     * Staff of a venue, each with its locations loaded from its config.
     */
    public List<Staff> getStaffInVenue(int venueId) {
        // Rows are read and their configs parsed before locations are set, so each Staff already
        // holds its places array when setLocations picks the primary index.
        List<Staff> staffList = readStaff("SELECT * FROM staff WHERE venue_id = ?", String.valueOf(venueId));
        for (Staff staff : staffList) {
            staff.setLocations(getStaffLocations(JsonUtils.jsonToObject(new TypeToken<Config>() {}, staff.getConfig())));
        }
        return staffList;
    }

    /**
     * Staff of a venue as places of the staff location type.
     */
    public List<Place> getStaffPlacesInVenue(int venueId) {
        List<Place> places = new ArrayList<>();
        // Only the staff row is wrapped here, so these places carry no locations.
        for (Staff staff : readStaff("SELECT * FROM staff WHERE venue_id = ?", String.valueOf(venueId))) {
            StaffPlace staffPlace = new StaffPlace();
            staffPlace.setStaff(staff);
            staffPlace.setVenueID(venueId);
            staffPlace.setLocationType(PlaceLocationType.buildStaff().getId());
            places.add(staffPlace);
        }
        return places;
    }

    /**
     * Null when the venue has no staff of that id.
     */
    public Staff getStaffByVenueAndId(int venueId, int staffId) {
        List<Staff> staffList = readStaff("SELECT * FROM staff WHERE venue_id = ? AND id = ?", String.valueOf(venueId), String.valueOf(staffId));
        // Only the first matching row is returned.
        return staffList.isEmpty() ? null : staffList.get(0);
    }

    /**
     * One location per config place, in order. A place with a map id is that place in the selected
     * venue (null when the map has none); one without is an outside place at its coordinates
     * (null without coordinates).
     */
    public List<StaffLocation> getStaffLocations(Config config) {
        List<StaffLocation> locations = new ArrayList<>();
        // A config without places gives an empty list, not null.
        if (config == null || config.getPlaces() == null) {
            return locations;
        }
        // Mapped places are looked up in the selected map and venue, not in the staff member's own
        // venue.
        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        int venueId = App.helper().getSelectedVenue().getID();
        for (com.evmetia.medinav3.data.staff.model.config.Place configPlace : config.getPlaces()) {
            Detail details = configPlace.getDetails();
            Place place = null;
            // When both a map id and coordinates are present, the map id wins.
            if (details != null && !TextUtils.isEmpty(details.getMapId())) {
                place = mapDao.getPlaceInVenueByMapId(venueId, details.getMapId());
            } else if (details != null && details.getLatitude() != null && details.getLongitude() != null) {
                place = new Place();
                place.setId(details.getId());
                place.setName(details.getName());
                place.setAddress(details.getAddress());
                place.setVenueID(venueId);
                place.setGeoLocation(new LocationCoordinate(details.getLatitude(), details.getLongitude()));
                place.setInside(false);
                place.setLocationType(PlaceLocationType.buildStaff().getId());
            }
            // A location is added even when place stays null, so list positions stay aligned with
            // the config places that Staff.setLocations indexes.
            locations.add(new StaffLocation(place));
        }
        return locations;
    }

    /**
     * Icon URL of a staff type, or null.
     */
    public String getStaffTypeUrl(int typeId) {
        // A one-element array lets the anonymous handler write the result. The value is read right
        // after query returns, so it holds the icon only if the handler ran during that call.
        final String[] url = {null};
        helper.query("SELECT icon_url FROM staff_type WHERE id = ?", new String[]{String.valueOf(typeId)}, new DbQueryHandler() {
            @Override
            public void onNewCursor(Cursor cursor) {
                // Only the first row is read; when there is no row, the result stays null.
                if (cursor.moveToFirst()) {
                    url[0] = cursor.getString(0);
                }
            }
        });
        return url[0];
    }

    /**
     * The "config" object inside a details config JSON text, as JSON text; null when absent.
     */
    public static String getInnerConfig(String config) {
        if (TextUtils.isEmpty(config)) {
            return null;
        }
        try {
            // For example, {"config":{"a":1}} gives {"a":1}. A missing or non-object config key,
            // or malformed JSON, gives null.
            JSONObject inner = new JSONObject(config).optJSONObject("config");
            return inner != null ? inner.toString() : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private List<Staff> readStaff(String sql, String... args) {
        final List<Staff> staffList = new ArrayList<>();
        helper.query(sql, args, new DbQueryHandler() {
            @Override
            public void onNewCursor(Cursor cursor) {
                // moveToNext from the initial position visits each row once; an empty result
                // leaves the list empty.
                while (cursor.moveToNext()) {
                    Staff staff = new Staff();
                    // Columns are found by name, so the SELECT * queries depend on these column
                    // names but not on their order in the table.
                    staff.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    staff.setVenueId(cursor.getInt(cursor.getColumnIndex("venue_id")));
                    staff.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
                    staff.setMiddleName(cursor.getString(cursor.getColumnIndex("middle_name")));
                    staff.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
                    staff.setAdditionalInfo(cursor.getString(cursor.getColumnIndex("additional_info")));
                    staff.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
                    staff.setConfig(cursor.getString(cursor.getColumnIndex("config")));
                    staffList.add(staff);
                }
            }
        });
        return staffList;
    }
}
