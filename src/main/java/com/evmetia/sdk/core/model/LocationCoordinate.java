/*
 * A serializable location record that stores either geographic latitude/longitude or scene Y/X in
 * the same two fields. The usingGeoCoordinates flag decides which accessors are expected and which
 * labels appear in output. Accessors used in the other system log an error but still read or write
 * the value. NaN marks every unset number, and the has* methods test for it. The record can be
 * rendered as a readable line or a JSON object, and equalTo compares two records of the same
 * system at a fixed precision.
 */
package com.evmetia.sdk.core.model;

import android.os.Build;
import android.util.Log;

import com.evmetia.sdk.core.CoreKit;
import com.evmetia.sdk.core.utils.MathHelper;

import java.io.Serializable;
import java.util.Locale;

public class LocationCoordinate implements Serializable {
    public static int UNDEFINED_LAYER_INDEX = -1;

    /**
     * NaN means unset for every number in this group, which is why the checks below test for NaN
     * rather than zero.
     */
    private double latitudeOrY = Double.NaN;
    private double longitudeOrX = Double.NaN;
    private double altitudeOrZ = Double.NaN;
    private double accuracy = Double.NaN;
    private double bearing = Double.NaN;
    private double pitch = Double.NaN;
    /**
     * Selects how the two shared fields above are read: true means latitude/longitude, false means
     * scene Y/X. It only changes accessor warnings and output labels; stored values are never
     * converted.
     */
    private boolean usingGeoCoordinates = true;
    private String providerName = null;
    private long time = 0;
    private boolean testProvider = false;
    private boolean inside = false;
    private boolean indoor = false;
    /**
     * Holds UNDEFINED_LAYER_INDEX until set, and hasLayerIndex compares against that sentinel.
     */
    private int layerIndex = UNDEFINED_LAYER_INDEX;
    private String buildingId = "";
    private String floorId = "";

    public LocationCoordinate() {
    }

    public LocationCoordinate(double latitudeOrY, double longitudeOrX) {
        this.latitudeOrY = latitudeOrY;
        this.longitudeOrX = longitudeOrX;
    }

    public LocationCoordinate(double latitude, double longitude, double altitude) {
        this.latitudeOrY = latitude;
        this.longitudeOrX = longitude;
        this.altitudeOrZ = altitude;
    }

    public LocationCoordinate(double latitude,
                              double longitude,
                              double altitude,
                              boolean usingGeoCoordinates) {

        this.latitudeOrY = latitude;
        this.longitudeOrX = longitude;
        this.altitudeOrZ = altitude;
        this.usingGeoCoordinates = usingGeoCoordinates;
    }

    /**
     * Copies all fifteen instance fields, so the copy carries pitch, building and floor IDs as
     * well as the position.
     */
    public LocationCoordinate(LocationCoordinate other) {
        this.latitudeOrY = other.latitudeOrY;
        this.longitudeOrX = other.longitudeOrX;
        this.altitudeOrZ = other.altitudeOrZ;
        this.accuracy = other.accuracy;
        this.bearing = other.bearing;
        this.usingGeoCoordinates = other.usingGeoCoordinates;
        this.providerName = other.providerName;
        this.time = other.time;
        this.testProvider = other.testProvider;
        this.inside = other.inside;
        this.indoor = other.indoor;
        this.layerIndex = other.layerIndex;
        this.pitch = other.pitch;
        this.buildingId = other.buildingId;
        this.floorId = other.floorId;
    }

    /**
     * Reading in the wrong system only logs an error and still returns the value. The setters
     * below follow the same pattern and never block a write.
     */
    public double getLatitude() {
        if (!usingGeoCoordinates) {
            Log.e(CoreKit.TAG, "Call to getLatitude() while using scene coordinate system");
        }

        return latitudeOrY;
    }

    public void setLatitude(double latitudeOrY) {
        if (!usingGeoCoordinates) {
            Log.e(CoreKit.TAG, "Call to setLatitude() while using scene coordinate system");
        }

        this.latitudeOrY = latitudeOrY;
    }

    public double getY() {
        if (usingGeoCoordinates) {
            Log.e(CoreKit.TAG, "Call to getY() while using geo-referenced coordinate system");
        }

        return latitudeOrY;
    }

    public void setY(double y) {
        if (usingGeoCoordinates) {
            Log.e(CoreKit.TAG, "Call to setY() while using geo-referenced coordinate system");
        }

        this.latitudeOrY = y;
    }

    /**
     * Unchecked accessor for code that handles both systems without triggering the log.
     */
    public double getLatitudeOrY() {
        return latitudeOrY;
    }

    public double getLongitude() {
        if (!usingGeoCoordinates) {
            Log.e(CoreKit.TAG, "Call to getLongitude() while using scene coordinate system");
        }

        return longitudeOrX;
    }

    public void setLongitude(double longitude) {
        if (!usingGeoCoordinates) {
            Log.e(CoreKit.TAG, "Call to setLongitude() while using scene coordinate system");
        }

        this.longitudeOrX = longitude;
    }

    public double getX() {
        if (usingGeoCoordinates) {
            Log.e(CoreKit.TAG, "Call to getX() while using geo-referenced coordinate system");
        }

        return longitudeOrX;
    }

    public void setX(double x) {
        if (usingGeoCoordinates) {
            Log.e(CoreKit.TAG, "Call to setX() while using geo-referenced coordinate system");
        }

        this.longitudeOrX = x;
    }

    public double getLongitudeOrX() {
        return longitudeOrX;
    }

    public double getAltitude() {
        return altitudeOrZ;
    }

    public void setAltitude(double altitude) {
        this.altitudeOrZ = altitude;
    }

    public boolean hasLocation() {
        return hasLocation(false);
    }

    /**
     * In geo mode a zero latitude or longitude counts as missing unless allowZero is true: (0,
     * 12.5) gives false by default and true with allowZero. Scene mode accepts zero, since 0 is an
     * ordinary X or Y.
     */
    public boolean hasLocation(boolean allowZero) {
        if (usingGeoCoordinates) {
            if (Double.isNaN(latitudeOrY) || Double.isNaN(longitudeOrX)) {
                return false;
            }

            return allowZero ||
                    (latitudeOrY != 0 && longitudeOrX != 0);
        }
        else {
            return !Double.isNaN(latitudeOrY) && !Double.isNaN(longitudeOrX);
        }
    }

    public boolean hasAltitude() {
        return !Double.isNaN(altitudeOrZ);
    }

    public boolean hasAccuracy() {
        return !Double.isNaN(accuracy);
    }

    public boolean hasPitch() {
        return !Double.isNaN(pitch);
    }

    public boolean hasBearing() {
        return !Double.isNaN(bearing);
    }

    public boolean hasLayerIndex() {
        return layerIndex != UNDEFINED_LAYER_INDEX;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public double getBearing() {
        return bearing;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public double getPitch() {
        return pitch;
    }

    public void setPitch(double pitch) {
        this.pitch = pitch;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isTestProvider() {
        return testProvider;
    }

    public void setTestProvider(boolean testProvider) {
        this.testProvider = testProvider;
    }

    public boolean isUsingGeoCoordinates() {
        return usingGeoCoordinates;
    }

    public void setUsingGeoCoordinates(boolean usingGeoCoordinates) {
        this.usingGeoCoordinates = usingGeoCoordinates;
    }

    public boolean isInside() {
        return inside;
    }

    public void setInside(boolean inside) {
        this.inside = inside;
    }

    public boolean isIndoor() {
        return indoor;
    }

    public void setIndoor(boolean indoor) {
        this.indoor = indoor;
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    public void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
    }

    /**
     * Human-readable line for logs. Longitude or X is printed before latitude or Y with six
     * decimals, and altitude, accuracy, bearing and layer index appear only when set. Pitch, time
     * and the IDs are left out.
     */
    public String getDetails() {
        StringBuilder result = new StringBuilder();

        result.append("Provider ");
        result.append(getProviderName());
        result.append(": ");
        result.append(inside ? "INSIDE " : "OUTSIDE ");

        // The INDOOR/OUTDOOR word is added only on Android O or later, and only when inside is
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && inside) {
            result.append(indoor ? "INDOOR " : "OUTDOOR ");
        }

        result.append(isUsingGeoCoordinates() ? ", lng: " : ", X: ");
        // Formats with the default locale, so the decimal separator can be a comma here, unlike
        // toJsonString.
        result.append(String.format(Locale.getDefault(), "%.6f", longitudeOrX));

        result.append(isUsingGeoCoordinates() ? ", lat: " : ", Y: ");
        result.append(String.format(Locale.getDefault(), "%.6f", latitudeOrY));

        if (hasAltitude()) {
            result.append(String.format(Locale.getDefault(), ", alt: %.1f", getAltitude()));
        }

        if (hasAccuracy()) {
            result.append(String.format(Locale.getDefault(), ", accuracy: %.1f", getAccuracy()));
        }

        if (hasBearing()) {
            result.append(String.format(Locale.getDefault(), ", bearing: %.1f", getBearing()));
        }

        if (hasLayerIndex()) {
            result.append(String.format(Locale.getDefault(), ", layer index %d", getLayerIndex()));
        }
        return result.toString();
    }

   /**
    * Key names follow the coordinate system: lng/lat/alt for geo, X/Y/Z for scene. The "indoor"
    * key appears only on Android O and later when inside, so readers must treat it as optional.
    * Booleans are written as 1 or 0, and an unset (NaN) number as null.
    */
   public StringBuilder toJsonString(){

       StringBuilder result = new StringBuilder();

       result.append('{');

       result.append("\"provider\":").append(providerName == null ? "null" : "\"" + providerName + "\"");
       result.append(',');

       // Numbers are appended through String.valueOf, which always uses '.' whatever the locale.
       result.append(isUsingGeoCoordinates() ? "\"lng\":" : "\"X\":").append(jsonNumber(longitudeOrX));
       result.append(',');

       result.append(isUsingGeoCoordinates() ? "\"lat\":" : "\"Y\":").append(jsonNumber(latitudeOrY));
       result.append(',');

       result.append(isUsingGeoCoordinates() ? "\"alt\":" : "\"Z\":").append(jsonNumber(altitudeOrZ));
       result.append(',');

       // Written as the raw int, so an unset layer appears as -1, not null.
       result.append("\"layerIndex\":").append(layerIndex);
       result.append(',');

       result.append("\"inside\":").append(inside ? "1" : "0");
       result.append(',');

       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && inside) {
           result.append("\"indoor\":").append(indoor ? "1" : "0");
           result.append(',');
       }

       result.append("\"acc\":").append(jsonNumber(accuracy));
       result.append(',');

       result.append("\"bear\":").append(jsonNumber(bearing));
       result.append(',');

       result.append("\"geo\":").append(usingGeoCoordinates ? "1" : "0");
       result.append(',');

       result.append("\"floorId\":\"").append(floorId).append("\"");
       result.append(',');

       result.append("\"buildingId\":\"").append(buildingId).append("\"");
       result.append('}');

       return result;
   }

   @Override
   public String toString() {
       return toJsonString().toString();
   }

   /**
    * Only NaN maps to null; every other value, including 0, is written as a number.
    */
   private static String jsonNumber(double value) {
       return Double.isNaN(value) ? "null" : String.valueOf(value);
   }

    /**
     * Throws a RuntimeException when the two records use different systems, instead of returning
     * false. Altitude and all non-position fields are ignored.
     */
    public boolean equalTo(LocationCoordinate locationDescription) {
        if ((usingGeoCoordinates && !locationDescription.usingGeoCoordinates)
            || (!usingGeoCoordinates && locationDescription.usingGeoCoordinates)) {
            throw new RuntimeException("Comparing locations values that are using different coordinates system. Use map manager to convert.");
        }

        if (usingGeoCoordinates) {
            // Each geo value goes through MathHelper.roundDec with 5, is scaled by 100000 and is
            // floored to a long, so the comparison is on whole steps of 0.00001 degree.
            long lon1 = (long)Math.floor(MathHelper.roundDec(longitudeOrX, 5) * 100000);
            long lat1 = (long)Math.floor(MathHelper.roundDec(latitudeOrY, 5) * 100000);

            long lon2 = (long)Math.floor(MathHelper.roundDec(locationDescription.longitudeOrX, 5) * 100000);
            long lat2 = (long)Math.floor(MathHelper.roundDec(locationDescription.latitudeOrY, 5) * 100000);

            return lon1 == lon2 && lat1 == lat2;
        }
        else {
            // Scene values use 1 and a factor of 10. The long cast truncates toward zero rather
            // than flooring, so negative values are stepped differently from the geo branch.
            long lon1 = (long)(MathHelper.roundDec(longitudeOrX, 1) * 10);
            long lat1 = (long)(MathHelper.roundDec(latitudeOrY, 1) * 10);

            long lon2 = (long)(MathHelper.roundDec(locationDescription.longitudeOrX, 1) * 10);
            long lat2 = (long)(MathHelper.roundDec(locationDescription.latitudeOrY, 1) * 10);

            return lon1 == lon2 && lat1 == lat2;
        }
    }

    /**
     * True only when a bearing is set and is not exactly 0.0. The second check repeats the first,
     * since hasBearing also tests for NaN.
     */
    public boolean getMems() {
        if (Double.isNaN(bearing))
            return false;

        if (!hasBearing())
            return false;

        return bearing != 0.0;
    }

    public String getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(String buildingId) {
        this.buildingId = buildingId;
    }

    public String getFloorId() {
        return floorId;
    }

    public void setFloorId(String floorId) {
        this.floorId = floorId;
    }
}
