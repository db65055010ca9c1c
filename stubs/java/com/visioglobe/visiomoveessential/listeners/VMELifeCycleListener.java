// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.listeners;

import com.visioglobe.visiomoveessential.VMEMapView;
import com.visioglobe.visiomoveessential.models.VMERouteResult;

public class VMELifeCycleListener {
    public void mapDidInitializeEngine(VMEMapView mapView) { }

    public void mapDidLoad(VMEMapView mapView) { }

    public void mapDidGainFocus(VMEMapView mapView) { }

    public void mapDidDisplaySearch(VMEMapView mapView) { }

    public void mapDidDisplayRouteSetup(VMEMapView mapView) { }

    public void mapDidDisplayRoute(VMEMapView mapView, VMERouteResult result) { }

    public void mapDidDisplayPlaceInfo(VMEMapView mapView, String placeID) { }
}
