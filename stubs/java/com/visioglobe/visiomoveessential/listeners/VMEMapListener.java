// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.listeners;

import com.visioglobe.visiomoveessential.VMEMapView;
import com.visioglobe.visiomoveessential.enums.VMEViewMode;
import com.visioglobe.visiomoveessential.models.VMEPosition;
import com.visioglobe.visiomoveessential.models.VMESceneContext;

public class VMEMapListener {
    public void mapSceneDidUpdate(VMEMapView mapView, VMESceneContext scene, VMEViewMode viewMode) { }

    public void mapDidReceiveTapGesture(VMEMapView mapView, VMEPosition position) { }
}
