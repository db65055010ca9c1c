// Stand-in for Google Maps' com.google.android.gms.maps.model.Polyline (map library not usable
// here, see LatLng): a line kept by the stand-in GoogleMap until removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polyline {
    private final PolylineOptions options;
    private final Collection<Polyline> owner;

    public Polyline(PolylineOptions options, Collection<Polyline> owner) {
        this.options = options;
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
