/*
 * Declares what a map back end must provide: checking, storing and loading maps, moving between
 * layer indexes, names and positions, drawing routes and stepping through their instructions,
 * placing markers, moving the camera and switching views, and tuning the navigation and off-route
 * thresholds. Only the two listener setters have a body. They store listeners in protected fields
 * for subclasses to call. A protected view field is left for subclasses to fill.
 */
package com.evmetia.sdk.map.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.evmetia.sdk.core.model.Building;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.MapInfo;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.map.model.Marker;
import com.evmetia.sdk.map.model.Route;

import java.util.List;

/**
 * Every operation except the two setters is abstract, so a concrete back end has to implement all
 * of them before it can be instantiated.
 */
public abstract class IndoorMapManager {
    /**
     * Stays null until setMapEventListener is called, so subclasses must check for null before
     * calling it. A later set replaces the earlier listener.
     */
    protected MapEventListener mapEventListener = null;
    /**
     * Set only through setNavigationEventListener and null until then; each call overwrites the
     * previous listener.
     */
    protected NavigationEventListener navigationEventListener = null;
    /**
     * Never assigned in this class, so it stays null unless a subclass sets it.
     */
    protected View mapView;
    public abstract boolean isMapStarted();
    public abstract boolean isMapLoaded(int mapId);
    public void setMapEventListener(MapEventListener eventListener) { this.mapEventListener = eventListener; }
    public void setNavigationEventListener(NavigationEventListener eventListener) { this.navigationEventListener = eventListener; }
    public abstract Bitmap getScreenshot(final boolean hideWindow);

    /**
     * These storage calls pair a Context with a map id. setMapDownloadedConfiguration takes a path
     * string for an id, and getMapConfigFilePath returns a path string for an id.
     */
    public abstract int getDefaultMap(final Context context);
    public abstract boolean isMapDownloaded(final Context context, final int mapId);
    public abstract String getMapConfigFilePath(final Context context, final int mapId);
    public abstract void setMapDownloadedConfiguration(final Context context, final int mapId, final String mapPath);
    public abstract boolean isBundledMap(int mapId);
    /**
     * Layers are addressed either by int index or by name. These converters and isLayerValid let a
     * caller move between index, name and position and check an index before using it.
     */
    public abstract int getLayerCount();
    public abstract int getLayerIndexFromPosition(LocationCoordinate location);
    public abstract String getLayerName(int layerIndex);
    public abstract int getLayerIndexFromLayerName(String layerName);
    public abstract double getLayerAltitudeByName(String layerName);
    public abstract boolean isLayerValid(int layerIndex);
    /**
     * All three overloads take the route, the lastDone index and a navigation-state flag and
     * return an int. This one takes no extra distance, the next takes one, and the one further
     * down takes separate from and to distances.
     */
    public abstract int updateRouteNavigation(Route userRoute, int lastDone, boolean isNavigationState);
    public abstract int updateRouteNavigation(Route userRoute, int lastDone, boolean isNavigationState, double extraInstDist);
    /**
     * The gotoRouteInstruction overloads differ only in how many double offsets follow the
     * instruction offset: none, one or two. Each also takes a cameraAnimation flag.
     * gotoRouteSegmentInstruction has the same shape as the first.
     */
    public abstract void gotoRouteInstruction(Route userRoute, int instructionOffset, boolean cameraAnimation);
    public abstract void gotoRouteSegmentInstruction(Route userRoute, int instructionOffset, boolean cameraAnimation);
    public abstract void gotoRouteInstruction(Route userRoute, int instructionOffset, double offset1, boolean cameraAnimation);
    public abstract void gotoRouteInstruction(Route userRoute, int instructionOffset, double offset1, double offset2, boolean cameraAnimation);
    public abstract int updateRouteNavigation(Route userRoute, int lastDone, boolean isNavigationState, double extraInstDistFrom, double extraInstDistTo);
    /**
     * Returns the route points lying between two distances given as doubles, startDist to endDist.
     */
    public abstract List<LocationCoordinate> getRouteCoordinates(Route userRoute, double startDist, double endDist);
    public abstract double computeHeading(LocationCoordinate from, LocationCoordinate to);
    /**
     * The two conversions run in opposite directions between scene and latitude/longitude
     * coordinates, both using LocationCoordinate.
     */
    public abstract LocationCoordinate convertSceneToLatLngPos(LocationCoordinate sceneCoord);
    public abstract LocationCoordinate convertLatLngToScenePos(LocationCoordinate latLngCoord);
    /**
     * getDistance is overloaded to take either two map id strings or two positions.
     * computeDistance also takes two positions.
     */
    public abstract double getDistance(String fromMapId, String toMapId);
    /**
     * Previous, next and last instruction thresholds each have a getter and a setter, all as
     * doubles.
     */
    public abstract double getPrevInstructionThreshold();
    public abstract double getNextInstructionThreshold();
    public abstract double getLastInstructionThreshold();
    public abstract void setPrevInstructionThreshold(double distance);
    public abstract void setNextInstructionThreshold(double distance);
    public abstract void setLastInstructionThreshold(double distance);
    /**
     * Off-route limits come in two pairs, a plain pair and a wrong-floor pair. In each pair the
     * distance is a double and the time is a long.
     */
    public abstract double getOffrouteDistanceThreshold();
    public abstract long getOffrouteDistanceTimeThreshold();
    public abstract double getOffrouteWrongFloorDistanceThreshold();
    public abstract long getOffrouteWrongFloorTimeThreshold();
    public abstract void setOffrouteDistanceThreshold(double distance);
    public abstract void setOffrouteDistanceTimeThreshold(long time);
    public abstract void setOffrouteWrongFloorDistanceThreshold(double distance);
    public abstract void setOffrouteWrongFloorTimeThreshold(long time);
    /**
     * Place calls key places by placeMapId strings. The closest-place searches take either a map
     * id, a position, or a position together with a list to search.
     */
    public abstract void setPlaceName(String placeMapId, String placeName);
    public abstract LocationCoordinate getPlacePosition(String placeMapId);
    public abstract Place getClosestParkingSpace(LocationCoordinate mapPosition, List<Place> parkingSpaces);
    public abstract Place getClosestParkingFromMapId(String placeMapId);
    public abstract Place getClosestParkingFromLocation(LocationCoordinate mapPos);
    public abstract Place getClosestPlaceInList(LocationCoordinate mapPos, List<Place> places);
    public abstract void debugOutput();
    public abstract MapEventListener getMapEventListener();
    public abstract double getDistance(LocationCoordinate pos1, LocationCoordinate pos2);
    public abstract double computeDistance(LocationCoordinate pos1, LocationCoordinate pos2);

    // MAP LOADING
    public abstract void initMap(int mapId);
    /**
     * Returns a boolean, unlike the void camera setters below.
     */
    public abstract boolean updateLayerIndex(LocationCoordinate userCoord);
    /**
     * Overloaded by setCameraLayer(int, boolean) further down, so a layer can be selected by name
     * or by index.
     */
    public abstract void setCameraLayer(String layerName, boolean activate);
    public abstract void setCamera(double latitude, double longitude, double altitude, double magneticHeading, double groundRadius);
    public abstract void setCamera(LocationCoordinate userCoord, double magneticHeading, double viewOrientationAngle);
    public abstract MapInfo getMapWithId(int mapId);
    /**
     * onDestroy, onPause and onResume take no arguments, so a back end has to keep whatever view
     * or state it needs between calls.
     */
    public abstract void onDestroy();
    public abstract void onPause();
    public abstract void onResume();
    public abstract Building getActiveBuilding();
    public abstract boolean loadMap(Activity activity);

    // NAVIGATION
    public abstract boolean drawRoute(Route computedRoute);
    public abstract void clearRoute();
    /**
     * Markers are placed, moved and animated with an explicit layer index. markerExist lets
     * callers check whether a marker exists before showing, hiding or moving it.
     */
    public abstract void addMarker(Marker marker, int layerIndex);
    public abstract void showMarker(Marker marker);
    public abstract void hideMarker(Marker marker);
    public abstract void setMarkerPosition(Marker marker, LocationCoordinate mapCoord, int layerIndex);
    public abstract boolean markerExist(Marker marker);
    public abstract void animateMarkerTo(Marker marker, LocationCoordinate destination, int in_layerIndex, double in_duration);
    public abstract void setUserLocation(LocationCoordinate userCoord);
    public abstract LocationCoordinate getUserLocation();
    public abstract double getUserLocationDistanceFromCamera();
    public abstract void setCameraLayer(int layerIndex, boolean activate);
    public abstract void showBuilding(String name, boolean activate);
    public abstract void showBuilding(String name, String description, boolean activate);
    public abstract LocationCoordinate getCameraPosition();
    /**
     * isGlobalView, showDetailedView and showGlobalView are marked deprecated, alongside the
     * building, floor and venue view methods that are not.
     */
    @Deprecated
    public abstract boolean isGlobalView();
    public abstract boolean isBuildingView();
    public abstract boolean isFloorView();
    public abstract boolean isVenueView();
    @Deprecated
    public abstract void showDetailedView(boolean animated);
    @Deprecated
    public abstract void showGlobalView(boolean animated);
    public abstract void showBuildingView(boolean animated);
    public abstract void showFloorView(boolean animated);
    public abstract void showVenueView(boolean animated);
    public abstract double getCameraPitch();
    public abstract double getCameraHeading();
    public abstract int getCameraLayer();
    public abstract String saveScreenshot(String fileName);
    /**
     * The three animateCameraTo overloads add heading and pitch, then a radius, on top of the
     * destination and layer index.
     */
    public abstract void animateCameraTo(LocationCoordinate destination, int layerIndex);
    public abstract void animateCameraTo(LocationCoordinate destination, int in_layerIndex, double heading, double pitch);
    public abstract void animateCameraTo(LocationCoordinate destination, int in_layerIndex, double heading, double pitch, double radius);
    public abstract void setLayersVisible(boolean visible);
    /**
     * Maps a pair of doubles to a LocationCoordinate.
     */
    public abstract LocationCoordinate getPositionAt(double x, double y);
}
