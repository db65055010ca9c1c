// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.models;

import com.visioglobe.visiomoveessential.enums.VMERouteDestinationsOrder;
import com.visioglobe.visiomoveessential.enums.VMERouteRequestType;

import java.util.ArrayList;
import java.util.List;

/** Origin and destinations, each a place id String or a VMEPosition. */
public class VMERouteRequest {
    public final VMERouteDestinationsOrder order;
    public final boolean accessible;
    public Object origin;
    public final List<Object> destinations = new ArrayList<>();

    public VMERouteRequest(VMERouteRequestType type, VMERouteDestinationsOrder order, boolean accessible) {
        this.order = order;
        this.accessible = accessible;
    }

    public void setOrigin(String placeID) { origin = placeID; }

    public void setOrigin(VMEPosition position) { origin = position; }

    public void addDestinations(List<Object> destinations) { this.destinations.addAll(destinations); }
}
