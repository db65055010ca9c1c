// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.models;

/** Building and floor a position lies on; no floor means outside. */
public class VMESceneContext {
    private final String buildingID;
    private final String floorID;

    public VMESceneContext() {
        this("", "");
    }

    public VMESceneContext(String buildingID, String floorID) {
        this.buildingID = buildingID == null ? "" : buildingID;
        this.floorID = floorID == null ? "" : floorID;
    }

    public String getBuildingID() { return buildingID; }

    public String getFloorID() { return floorID; }

    public boolean isOutside() { return floorID.isEmpty(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof VMESceneContext && ((VMESceneContext) o).buildingID.equals(buildingID)
                && ((VMESceneContext) o).floorID.equals(floorID);
    }

    @Override
    public int hashCode() { return floorID.hashCode(); }

    @Override
    public String toString() { return isOutside() ? "outside" : buildingID + "/" + floorID; }
}
