/*
 * Collects polygon coordinates and keeps a bounding box over them, rebuilt from the whole list
 * after every include. getCenter takes the box midpoint and getRadius measures from that center to
 * a box corner. include must be called before either, because the corner fields stay null until
 * then.
 */
package com.evmetia.sdk.core.model;

import com.evmetia.sdk.core.utils.GeoHelper;

import java.util.ArrayList;
import java.util.List;

public class Geofence {
    
    private List<LocationCoordinate> coordinates = new ArrayList<>();

    private LocationCoordinate northEast;
    private LocationCoordinate southWest;
    
    private String id; 
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void include(List<LocationCoordinate> newCoordinates) {
        coordinates.addAll(newCoordinates);
        
        rebuildBounds();
    }

    /**
     * New corners start with NaN latitude, so the first coordinate seeds both of them; later ones
     * widen whichever side they exceed. else-if is enough because southWest never passes
     * northEast.
     */
    private void rebuildBounds() {
        northEast = new LocationCoordinate();
        southWest = new LocationCoordinate();
        
        for (LocationCoordinate coord: coordinates) {
            if (Double.isNaN(northEast.getLatitude())) {
                northEast.setLatitude(coord.getLatitude());
                northEast.setLongitude(coord.getLongitude());
                
                southWest.setLatitude(coord.getLatitude());
                southWest.setLongitude(coord.getLongitude());
            }
            
            if (coord.getLatitude() > northEast.getLatitude()) {
                northEast.setLatitude(coord.getLatitude());
            }
            else if (coord.getLatitude() < southWest.getLatitude()) {
                southWest.setLatitude(coord.getLatitude());
            }
            
            if (coord.getLongitude() > northEast.getLongitude()) {
                northEast.setLongitude(coord.getLongitude());
            }
            else if (coord.getLongitude() < southWest.getLongitude()) {
                southWest.setLongitude(coord.getLongitude());
            }
        }
    }
    
    public LocationCoordinate getCenter() {
        double lat = (southWest.getLatitude() + northEast.getLatitude() ) / 2;
        double ne = northEast.getLongitude();
        double sw = southWest.getLongitude();
        
        // When the west edge lies east of the east edge, the box crosses the 180th meridian: sw
        // 170, ne -170 gives (-170 + 360 + 170) / 2 = 180.
        double lng = (sw <= ne) ? (ne + sw) / 2 : (ne + 360 + sw) / 2;

        return new LocationCoordinate(lat, lng);
    }
    
    public double getRadius() {
        LocationCoordinate center = getCenter();
        
        // Measures to the north-west corner, pairing the north latitude with the west longitude.
        return GeoHelper.calcDistanceLatLng(center.getLatitude(), center.getLongitude(),
                northEast.getLatitude(), southWest.getLongitude());
    }
}
