// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.callbacks;

import com.visioglobe.visiomoveessential.VMEMapView;
import com.visioglobe.visiomoveessential.models.VMEPlaceFilter;
import com.visioglobe.visiomoveessential.models.VMERouteResult;

import java.util.List;

public interface VMEPlaceFilterCallback {
    void placeFilterDidFinish(VMEMapView mapView, VMEPlaceFilter filter, List<VMERouteResult> results);
}
