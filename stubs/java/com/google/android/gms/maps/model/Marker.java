// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (map library not usable here,
// see LatLng): a marker kept by the stand-in GoogleMap until removed; showing its info window makes
// it the one a tap on the map view opens.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private final Host host;
    private Object tag;

    /** The map holding the markers; told which marker shows its info window and which is removed. */
    public interface Host {
        void onShowInfoWindow(Marker marker);

        void onRemove(Marker marker);
    }

    public Marker(MarkerOptions options, Host host) {
        this.options = options;
        this.host = host;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
        host.onShowInfoWindow(this);
    }

    public void remove() {
        host.onRemove(this);
    }
}
