// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (map library not usable here,
// see OnMapReadyCallback): a camera move, applied by the stand-in GoogleMap to its camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    /** The camera after the move, for a map of the given usable size in pixels. */
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
