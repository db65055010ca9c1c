// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (map library not usable here, see
// OnMapReadyCallback): keeps the on/off state of the map's own controls; nothing is drawn.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean indoorLevelPickerEnabled = true;
    private boolean mapToolbarEnabled = true;

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPickerEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
