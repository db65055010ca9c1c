/*
 * Holds one place's identity, location and display data, plus a raw config string that is parsed
 * as JSON again on each call that reads an optional setting. The setters fill the fields. Each
 * config getter parses config, reads its top-level "config" object and pulls out one key. Parse
 * errors are logged and swallowed, so callers get null, an empty string or an empty list instead
 * of an exception. equalTo matches places by venue ID and case-insensitive map ID, and compareTo
 * orders them by name; nothing is cached, so a setConfig call affects the next getter call.
 */
package com.evmetia.sdk.core.model;

import android.text.TextUtils;
import android.util.Log;

import com.evmetia.sdk.core.utils.GeoHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that contains place information such as GPS coordinates, its name, among other fields.
 */
public class Place implements Serializable, Comparable<Object> {

    protected Integer id;
    protected String mapId;
    protected Integer locationType;
    protected String floorId;
    protected String name;
    protected String address;
    protected LocationCoordinate geoLocation;
    protected Integer venueId;
    protected String tags;
    /**
     * Raw JSON text; the config getters expect an object with a nested "config" object, e.g.
     * {"config":{"url":"..."}}, and return null or empty results for anything else.
     */
    protected String config;
    /**
     * Set only through setInside; neither constructor touches it.
     */
    protected boolean inside;

    public Place() {
    }

    /**
     * Copies the arguments into the fields; config and inside keep their defaults of null and
     * false, so config getters return null or empty results until setConfig is called.
     */
    public Place(Integer id, String mapID, Integer locationType, String floorID, String name,
                 String address, LocationCoordinate loc, LocationCoordinate geoLocation,
                 Integer venueID, String tags) {
        this.id = id;
        this.mapId = mapID;
        this.locationType = locationType;
        this.floorId = floorID;
        this.name = name;
        this.address = address;
        this.geoLocation = geoLocation;
        this.venueId = venueID;
        this.tags = tags;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getMapID() {
        return mapId;
    }

    public void setMapID(String mapID) {
        this.mapId = mapID;
    }

    public Integer getLocationType() {
        return locationType;
    }

    public void setLocationType(Integer locationType) {
        this.locationType = locationType;
    }

    public String getFloorID() {
        return floorId;
    }

    public void setFloorID(String floorID) {
        this.floorId = floorID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getTags() {
        return tags;
    }

    public LocationCoordinate getGeoLocation() {
        return geoLocation;
    }

    public void setGeoLocation(LocationCoordinate geoLocation) {
        this.geoLocation = geoLocation;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        // Formats with the default locale; a null field prints as "null" and the location uses
        // LocationCoordinate's own toString.
        return String.format(Locale.getDefault(), "%s (%s), floor ID: %s, location: %s",
                getName(), getMapID(), getFloorID(), getGeoLocation());
    }

    public Integer getVenueID() {
        return venueId;
    }

    public void setVenueID(Integer venueID) {
        this.venueId = venueID;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * Gives the same value as getConfigImageURL, since both read config.image_url.
     */
    public String getImageUrl() {
        return getConfigString("image_url");
    }

    public String getCustomYhaMessage() {
        return getConfigString("custom_yha_message");
    }

    /**
     * Two places match only when their venue IDs are numerically equal and both map IDs are
     * non-null and equal ignoring case. Both venue IDs must be non-null, because calling
     * intValue() on a null Integer throws NullPointerException.
     */
    public boolean equalTo(Place incomingPlace) {
        if (incomingPlace == null) {
            return false;
        }

        if (getVenueID().intValue() != incomingPlace.getVenueID().intValue()) {
            return false;
        }

        if (getMapID() == null && incomingPlace.getMapID() != null) {
            return false;
        }

        if (getMapID() != null && incomingPlace.getMapID() == null) {
            return false;
        }

        // Two null map IDs count as different, so a place without a map ID never matches anything,
        // not even itself.
        if (getMapID() == null && incomingPlace.getMapID() == null) {
            return false;
        }

        if (!getMapID().equalsIgnoreCase(incomingPlace.getMapID())) {
            return false;
        }

        return true;
    }

    /**
     * Builds a new list on each call; it stays empty when config is blank or is not valid JSON.
     */
    public List<LocationCoordinate> getGeoFence() {
        List<LocationCoordinate> geofence = new ArrayList<>();
        if (!TextUtils.isEmpty(getConfig())) {
            try {
                // Every backslash is removed before parsing, so a config whose quotes arrive
                // escaped with a backslash still parses; backslashes inside values are dropped as
                // well.
                String trimmedConfig = getConfig().replace("\\", "");
                JSONObject jsonConfigData = new JSONObject(trimmedConfig).optJSONObject("config");
                if (jsonConfigData != null) {
                    // The points may sit directly at config.locations or, when that is absent or
                    // not an array, at config.geofence.locations.
                    JSONArray locations = jsonConfigData.optJSONArray("locations");
                    if (locations == null) {
                        JSONObject geofenceObject = jsonConfigData.optJSONObject("geofence");
                        if (geofenceObject != null) {
                            locations = geofenceObject.optJSONArray("locations");
                        }
                    }
                    geofence.addAll(GeoHelper.parseJSONGeofence(locations));
                }
            } catch (JSONException exc) {
                Log.e("Place", "getGeoFence: invalid geofence JSON data", exc);
            }
        }

        return geofence;
    }

    public boolean isInside() {
        return inside;
    }

    public void setInside(boolean inside) {
        this.inside = inside;
    }

    public String getPreferredParkingMapId() {
        return getConfigString("preferred_parking");
    }

    public String getParkingMessage() {
        return getConfigString("parking_message");
    }

    public String getPreferredEntrance() {
        return getConfigString("preferred_entrance");
    }

    /**
     * Shared lookup for the simple string settings. Returns null when config is empty, unparseable
     * or lacks a "config" object. Otherwise it returns optString's result, which is "" for a
     * missing key and the text form of a non-string value, e.g. 42 becomes "42".
     */
    private String getConfigString(String key) {

        String str = null;
        if (!TextUtils.isEmpty(getConfig())) {
            try {
                JSONObject jsonConfigData = new JSONObject(getConfig());


                jsonConfigData = jsonConfigData.optJSONObject("config");
                if (jsonConfigData != null) {
                    str = jsonConfigData.optString(key);
                }
            } catch (JSONException exc) {
                Log.e("Place", "getGeoFence: invalid "+key+" JSON data", exc);
            }
        }
        return str;
    }

    /**
     * Returns the nested object under config.<key>, or null when config is empty or invalid, the
     * key is missing, or its value is not an object; e.g. {"config":{"x":5}} gives null for key x.
     */
    public JSONObject getConfigObject(String key) {

        JSONObject object = null;
        if (!TextUtils.isEmpty(getConfig())) {
            try {
                JSONObject jsonConfigData = new JSONObject(getConfig()).optJSONObject("config");
                if (jsonConfigData != null) {
                    object = jsonConfigData.optJSONObject(key);
                }
            } catch (JSONException exc) {
                Log.e("Place", "getGeoFence: invalid "+key+" JSON data", exc);
            }
        }
        return object;
    }

    /**
     * This getter and the ones below repeat getConfigString's steps for one fixed key each, with
     * the same split between null and empty-string results.
     */
    public String getConfigDescription() {

        String str = null;
        if (!TextUtils.isEmpty(getConfig())) {
            try {
                JSONObject jsonConfigData = new JSONObject(getConfig()).optJSONObject("config");
                if (jsonConfigData != null) {
                    str = jsonConfigData.optString("description");
                }
            } catch (JSONException exc) {
                Log.e("Place", "getGeoFence: invalid description JSON data", exc);
            }
        }
        return str;
    }

    public String getConfigURL() {

        String str = null;
        if (!TextUtils.isEmpty(getConfig())) {
            try {
                JSONObject jsonConfigData = new JSONObject(getConfig()).optJSONObject("config");
                if (jsonConfigData != null) {
                    str = jsonConfigData.optString("url");
                }
            } catch (JSONException exc) {
                Log.e("Place", "getGeoFence: invalid url JSON data", exc);
            }
        }
        return str;
    }

    public String getConfigPhoneNumber() {

        String str = null;
        if (!TextUtils.isEmpty(getConfig())) {
            try {
                JSONObject jsonConfigData = new JSONObject(getConfig()).optJSONObject("config");
                if (jsonConfigData != null) {
                    str = jsonConfigData.optString("phone_number");
                }
            } catch (JSONException exc) {
                Log.e("Place", "getGeoFence: invalid phone_number JSON data", exc);
            }
        }
        return str;
    }

    public String getConfigImageURL() {
        String str = null;
        if (!TextUtils.isEmpty(getConfig())) {
            try {
                JSONObject jsonConfigData = new JSONObject(getConfig()).optJSONObject("config");
                if (jsonConfigData != null) {
                    str = jsonConfigData.optString("image_url");
                }
            } catch (JSONException exc) {
                Log.e("Place", "getGeoFence: invalid image_url JSON data", exc);
            }
        }
        return str;
    }

    public String getConfigUrlTitle() {
        String str = null;
        if (!TextUtils.isEmpty(getConfig())) {
            try {
                JSONObject jsonConfigData = new JSONObject(getConfig()).optJSONObject("config");
                if (jsonConfigData != null) {
                    str = jsonConfigData.optString("url_title");
                }
            } catch (JSONException exc) {
                Log.e("Place", "getGeoFence: invalid url_title JSON data", exc);
            }
        }
        return str;
    }

    public String getConfigPavilion() {
        String str = null;
        if (!TextUtils.isEmpty(getConfig())) {
            try {
                JSONObject jsonConfigData = new JSONObject(getConfig()).optJSONObject("config");
                if (jsonConfigData != null) {
                    str = jsonConfigData.optString("pavilion");
                }
            } catch (JSONException exc) {
                Log.e("Place", "getGeoFence: invalid pavilion JSON data", exc);
            }
        }
        return str;
    }

    /**
     * Orders places by name with String.compareTo, so the order is case-sensitive and uppercase
     * letters sort before lowercase. Any argument that is not a Place, including null, yields -1.
     * Both names must be non-null.
     */
    @Override
    public int compareTo(Object o) {

        if (o instanceof Place) {
            return this.getName().compareTo(((Place) o).getName());
        }

        return -1;
    }
}
