// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.models;

import java.util.List;

/** Places to measure a route to, from one position. */
public class VMEPlaceFilter {
    public final VMEPosition from;
    public List<String> placeIDs;

    public VMEPlaceFilter(VMEPosition from) { this.from = from; }

    public void setRestrictToPlaceIDs(List<String> placeIDs) { this.placeIDs = placeIDs; }

    public void setRestrictToTargetLayer(boolean restrict) { }
}
