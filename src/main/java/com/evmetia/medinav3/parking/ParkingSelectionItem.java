package com.evmetia.medinav3.parking;

import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.Place;

/**
 * One row of a parking level list: a parking place and one of its floors, with the two labels
 * shown. Floor and place may be left unset.
 */
public class ParkingSelectionItem {

    private Floor floor;
    private Place parkingPlace;
    private String buildingName;
    private String displayLabel;

    public Floor getFloor() {
        return floor;
    }

    public void setFloor(Floor floor) {
        this.floor = floor;
    }

    public Place getParkingPlace() {
        return parkingPlace;
    }

    public void setParkingPlace(Place parkingPlace) {
        this.parkingPlace = parkingPlace;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    public void setDisplayLabel(String displayLabel) {
        this.displayLabel = displayLabel;
    }
}
