// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (map library not usable here,
// see LatLng): a marker kept by the stand-in GoogleMap; showing its info window makes it the one a
// tap on the map view opens.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private final InfoWindowHost host;
    private Object tag;

    /** The map holding the markers; told which marker shows its info window. */
    public interface InfoWindowHost {
        void onShowInfoWindow(Marker marker);
    }

    public Marker(MarkerOptions options, InfoWindowHost host) {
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
}
