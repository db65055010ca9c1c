// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory (map library
// not usable here, see LatLng): makes marker images from a drawable or a pin hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, 0f);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(0, hue);
    }
}
