// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory (map library not usable
// here, see OnMapReadyCallback): camera moves to a position, a point at a zoom, or a box fitted in
// the map view (Web Mercator, 256-pixel world at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return fit(bounds, width, height, padding, current);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
                return fit(bounds, width, height, padding, current);
            }
        };
    }

    /** North-up, flat camera on the box centre at the largest zoom that shows the whole box. */
    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, CameraPosition current) {
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double lngFraction = (lngSpan < 0 ? lngSpan + 360 : lngSpan) / 360;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoom = Math.min(zoomFor(width - 2 * padding, lngFraction), zoomFor(height - 2 * padding, latFraction));
        // If the map is not laid out yet, or the padding leaves no room, zoomFor gives NaN and the
        // current zoom is kept; Google Maps throws IllegalStateException for
        // newLatLngBounds(bounds, padding) before layout.
        if (Double.isNaN(zoom) || zoom < 0) {
            zoom = current.zoom;
        }
        return new CameraPosition(bounds.getCenter(), (float) Math.min(zoom, 21), 0, 0);
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }

    private static double zoomFor(int pixels, double fraction) {
        if (pixels <= 0) {
            return Double.NaN;
        }
        return fraction == 0 ? 21 : Math.log(pixels / 256.0 / fraction) / Math.log(2);
    }
}
