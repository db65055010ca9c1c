// Stand-in for Google Maps' com.google.android.gms.maps.MapsInitializer (map library not usable
// here, see OnMapReadyCallback): the stand-in map needs no set-up, so it only reports success.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
