// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.callbacks;

import com.visioglobe.visiomoveessential.VMEMapView;
import com.visioglobe.visiomoveessential.models.VMERouteRequest;
import com.visioglobe.visiomoveessential.models.VMERouteResult;

public interface VMEComputeRouteCallback {
    /** Returning true lets the map view display the route. */
    boolean computeRouteDidFinish(VMEMapView mapView, VMERouteRequest request, VMERouteResult result);

    void computeRouteDidFail(VMEMapView mapView, VMERouteRequest request, String error);
}
