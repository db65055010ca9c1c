// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (map library not
// usable here, see LatLng): names the image of a marker, a drawable resource or a default pin hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
