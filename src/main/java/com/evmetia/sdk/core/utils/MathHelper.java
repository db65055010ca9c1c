/*
 * Stateless math helpers: angle wrapping built on a sign-safe modulus, the compass bearing between
 * two coordinates, decimal rounding, a Mercator latitude term, meter and foot conversion,
 * projection of a point onto a line, and planar vector direction and angle. computeHeading calls
 * wrap, which calls mod. The vector methods read VectorCoordinate's package-private x and y
 * directly.
 */
package com.evmetia.sdk.core.utils;

import android.graphics.PointF;

import com.evmetia.sdk.core.model.LocationCoordinate;

public class MathHelper {
    /** Natural log of 2 */
    public static final double LN2 = 0.6931471805599453;

    /*
     * Constructor
     */
    private MathHelper() {}

    /**
     *  Wraps a number from -inf to inf to ensure it is within the bounds of start and end
     */
    public static double wrap(double value, double start, double end) {

        double range = end - start;

        // Values in [start, end) pass through unchanged; end is exclusive, so wrap(180, -180, 180)
        // goes on to mod and gives -180.
        if (value >= start && value < end) {
            return value;
        }

        // Shift to a zero-based offset, reduce, then shift back: wrap(190, -180, 180) = mod(370,
        // 360) - 180 = -170.
        return mod(value - start, range) + start;
    }

    /**
     * Modulus that handles negatives correctly
     */
    public static double mod(double x, double y) {
        // Java's % keeps the sign of x, so -30 % 360 is -30; adding y and reducing again gives
        // 330.
        return (x % y + y) % y;
    }

    /**
     * Bearing from lastLocation to newLocation in degrees, clockwise from north: y is the east
     * component and x the north one.
     */
    public static double computeHeading(LocationCoordinate lastLocation, LocationCoordinate newLocation) {
        double lat1 = Math.toRadians(lastLocation.getLatitude());
        double long1 = Math.toRadians(lastLocation.getLongitude());
        double lat2 = Math.toRadians(newLocation.getLatitude());
        double long2 = Math.toRadians(newLocation.getLongitude());

        double dLon = long2 - long1;

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        double brng = Math.atan2(y, x);

        brng = Math.toDegrees(brng);
        brng = wrap(brng, -180, 180);

        return brng;
    }

    /**
     * Round to certain number of digits
     * @param d value to round
     * @param decimalPlace Number of decimal places to round to
     */
    public static double roundDec(double d, int decimalPlace) {
        // Example: roundDec(3.14159, 2) = Math.round(314.159) / 100 = 3.14.
        return Math.round(d * Math.pow(10, decimalPlace)) / Math.pow(10, decimalPlace);
    }

    /**
     * Takes degrees. radX2 is the Mercator y, ln((1+sin)/(1-sin))/2, clamped to [-pi, pi] and
     * halved, so the result lies in [-pi/2, pi/2].
     */
    public static double latRad(double lat) {
        double sin = Math.sin(lat * Math.PI / 180);
        double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
        return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
    }

    public static double metersToFeet(double meters) {
        return metersToFeet(meters, 0d);
    }

    public static double metersToFeet(double meters, double roundFactorFeet) {
        double feetReal = meters * 3.28084;
        // A nonzero factor rounds to its nearest multiple: 10 m is 32.8084 ft, and factor 5 gives
        // floor(6.56 + 0.5) * 5 = 35.
        return roundFactorFeet != 0 ? Math.floor(feetReal / roundFactorFeet + 0.5) * roundFactorFeet : feetReal;
    }

    public static double feetToMeters(double feet, double roundFactorMeters) {
        double metersReal = feet / 3.28084;
        return roundFactorMeters != 0 ? Math.floor(metersReal / roundFactorMeters + 0.5) * roundFactorMeters : metersReal;
    }

    /*
     * Given a line through two points and a source point, gets the closest point on that line.
     */
    public static PointF getClosestPoint(PointF startPoint, PointF endPoint, PointF sourcePoint, boolean segment) {
        float atob2x = endPoint.x - startPoint.x;
        float atob2y = endPoint.y - startPoint.y;

        float atopx = sourcePoint.x - startPoint.x;
        float atopy = sourcePoint.y - startPoint.y;

        float len2 = atob2x * atob2x + atob2y * atob2y;

        float dot = atopx * atob2x + atopy * atob2y;

        // Equal start and end points make both dot and len2 zero, so t and the returned
        // coordinates are NaN.
        float t = dot / len2;

        // Example: start (0,0), end (10,0) and source (15,3) give t = 1.5, which yields (10,0) for
        // a segment and (15,0) otherwise.
        if (segment) {
            if (t < 0) {
                t = 0;
            } else if (t > 1) {
                t = 1;
            }
        }

        PointF p = new PointF();
        p.x = startPoint.x + atob2x * t;
        p.y = startPoint.y + atob2y * t;

        return p;
    }

    public static class VectorCoordinate {
        double x;
        double y;

        public VectorCoordinate(LocationCoordinate startPoint, LocationCoordinate endPoint) {
            x = endPoint.getLongitudeOrX() - startPoint.getLongitudeOrX();
            y = endPoint.getLatitudeOrY() - startPoint.getLatitudeOrY();
        }

        public double getDirection() {
            // With the atan2 arguments swapped, the angle is measured from +y toward +x: (1,0)
            // gives 90 and (0,-1) gives 180.
            double direction = Math.toDegrees(Math.atan2(x, y));
            if (direction < 0) {
                direction += 360.d;
            }
            return direction;
        }

        public double getMagnitude(){
            return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        }
    }

    private static double getProduct(VectorCoordinate vectorA, VectorCoordinate vectorB) {
        return vectorA.x * vectorB.x + vectorA.y * vectorB.y;
    }

    public static double getAngleBetweenVectors(VectorCoordinate vectorA, VectorCoordinate vectorB) {
        // acos gives an unsigned angle of 0 to 180 degrees; a zero-length vector divides by zero
        // and yields NaN.
        double degrees = Math.toDegrees(Math.acos(getProduct(vectorA, vectorB) / (vectorA.getMagnitude() * vectorB.getMagnitude())));
        if (degrees < 0) {
            degrees += 360.d;
        }
        return degrees;
    }
}
