// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.listeners;

import com.visioglobe.visiomoveessential.VMEMapView;
import com.visioglobe.visiomoveessential.models.VMEPosition;

public interface VMEPlaceListener {
    boolean mapDidSelectPlace(VMEMapView mapView, String placeID, VMEPosition position);
}
