/*
 * Drives one shared VME map view for the SDK. It loads an offline map from app storage, wires the
 * view's listeners, moves the camera, places markers, feeds user positions and computes routes.
 * The map lifecycle callbacks set static state that later floor lookups and route conversion read:
 * the loaded flag, and the floor and building lists from MapDao. Computed routes become
 * RouteResult objects whose steps hold floor-corrected coordinates, grouped into preview segments
 * that split at floor, layer or modality changes, waypoints and the end. Navigation helpers match
 * a user position to the nearest step on the same floor, and routeInterpolate turns a route into
 * evenly spaced positions. Most instance methods go through getMapView, which throws while no
 * shared map view is set.
 */
package com.evmetia.sdk.map.manager.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.evmetia.sdk.R;
import com.evmetia.sdk.core.model.Building;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.MapInfo;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.core.utils.GeoHelper;
import com.evmetia.sdk.core.utils.MathHelper;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.map.MapKit;
import com.evmetia.sdk.map.enums.FloorChangeType;
import com.evmetia.sdk.map.enums.ManeuverTypeEnum;
import com.evmetia.sdk.map.manager.MapCameraUpdateListener;
import com.evmetia.sdk.map.manager.MapSceneUpdateListener;
import com.evmetia.sdk.map.manager.MapTouchListener;
import com.visioglobe.visiomoveessential.VMEMapView;
import com.visioglobe.visiomoveessential.callbacks.VMEComputeRouteCallback;
import com.visioglobe.visiomoveessential.callbacks.VMEPlaceFilterCallback;
import com.visioglobe.visiomoveessential.enums.VMECameraMoveReason;
import com.visioglobe.visiomoveessential.enums.VMEFloorTransitionType;
import com.visioglobe.visiomoveessential.enums.VMELocationTrackingMode;
import com.visioglobe.visiomoveessential.enums.VMEManeuverType;
import com.visioglobe.visiomoveessential.enums.VMEPlaceAltitudeMode;
import com.visioglobe.visiomoveessential.enums.VMEPlaceAnchorMode;
import com.visioglobe.visiomoveessential.enums.VMEPlaceDisplayMode;
import com.visioglobe.visiomoveessential.enums.VMERouteDestinationsOrder;
import com.visioglobe.visiomoveessential.enums.VMERouteRequestType;
import com.visioglobe.visiomoveessential.enums.VMEViewMode;
import com.visioglobe.visiomoveessential.listeners.VMECameraListener;
import com.visioglobe.visiomoveessential.listeners.VMELifeCycleListener;
import com.visioglobe.visiomoveessential.listeners.VMEMapListener;
import com.visioglobe.visiomoveessential.listeners.VMEPlaceListener;
import com.visioglobe.visiomoveessential.models.VMECameraContext;
import com.visioglobe.visiomoveessential.models.VMECameraDistanceRange;
import com.visioglobe.visiomoveessential.models.VMECameraHeading;
import com.visioglobe.visiomoveessential.models.VMECameraUpdate;
import com.visioglobe.visiomoveessential.models.VMECameraUpdateBuilder;
import com.visioglobe.visiomoveessential.models.VMELocation;
import com.visioglobe.visiomoveessential.models.VMEPlaceFilter;
import com.visioglobe.visiomoveessential.models.VMEPlaceOrientation;
import com.visioglobe.visiomoveessential.models.VMEPlaceSize;
import com.visioglobe.visiomoveessential.models.VMEPlaceVisibilityRamp;
import com.visioglobe.visiomoveessential.models.VMEPosition;
import com.visioglobe.visiomoveessential.models.VMERouteRequest;
import com.visioglobe.visiomoveessential.models.VMERouteResult;
import com.visioglobe.visiomoveessential.models.VMESceneContext;
import com.visioglobe.visiomoveessential.models.VMESegment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map and route operations go through the static singleMapView rather than a per-instance view, so
 * several instances of this class all act on the same map.
 */
public class EssentialMapManager {
    private static final String TAG = EssentialMapManager.class.getSimpleName();

    /**
     * Venue map id of the most recent successful mapLoad call, or -1 before one. mapDidLoad and
     * setPlaceNames use it to find the venue through MapDao, so it has to be set before the engine
     * fires those callbacks.
     */
    public static int mapId = -1;

    // Changes to these lists should only happen while the essentials map is loading
    public static List<Floor> cxtFloorList;
    /**
     * Building list for the loaded venue, replaced together with cxtFloorList in mapDidLoad. Both
     * stay null until the first map load, so the floor and building lookups below throw
     * NullPointerException if called before that.
     */
    public static List<Building> cxtBuildingList;

    /**
     * Last scene reported by mapSceneDidUpdate. cameraGetCurrentFloor and cameraGetCurrentBuilding
     * return null until the first scene update arrives.
     */
    private VMESceneContext currentScene;
    /**
     * Camera context captured on each camera move. cameraGetViewpoint returns null until the
     * camera has moved once.
     */
    private VMECameraContext currentCamera;
    /**
     * View mode from the last scene update. cameraGetCurrentViewMode exposes it as its enum name,
     * or null before any update.
     */
    private VMEViewMode currentViewMode;


    /**
     * Shared map view used by every map operation. It is static so that routeCalculateDistance and
     * RouteResult conversion can reach it without an instance. getMapView throws while it is null,
     * and mapUnload unloads the map and clears it.
     */
    protected static VMEMapView singleMapView;
    /**
     * Set true in mapDidLoad and false in mapUnload. It is tracked apart from singleMapView, so
     * isEssentialsMapLoaded can report true while mapIsLoaded still reports false during loading.
     */
    private static boolean singleMapViewMapLoaded;
    /**
     * Single listener notified from mapDidDisplayRoute after the built-in route panel has been
     * hidden.
     */
    private OnRouteReady mOnRouteReady = null;

    /**
     * Replaces any earlier listener. Passing null stops route-ready notifications.
     */
    public void setOnRouteReady(OnRouteReady onRouteReady) {
        this.mOnRouteReady = onRouteReady;
    }

    /**
     * Handle to a marker placed on the map, identified by its place id
     */
    public static class Marker {
        /**
         * Place id given to addPlace in markerAddInternal. markerMove and markerRemove use it to
         * address the same map place.
         */
        String id;
    }

    /**
     * Marker types
     */
    public enum MarkerType {
        /**
         * FLAT selects a flat place orientation and FACING a facing orientation when the marker is
         * added.
         */
        FLAT,
        FACING
    }

    /**
     * Snapshot of the current map camera
     */
    public static class CameraViewpoint {
        /**
         * Every field starts as NaN so that an unset value can be told apart from a real zero.
         * cameraGetViewpoint fills all six from the last camera context.
         */
        public double latitude = Double.NaN;
        public double longitude = Double.NaN;
        public double altitude = Double.NaN; // Altitude above floor
        public double bearing = Double.NaN;
        public double radius = Double.NaN;
        public double pitch = Double.NaN;

        public CameraViewpoint() {
        }
    }

    /**
     * A raw step of a route (as top important properties from VMEMap.RouteStep)
     */
    public static class RouteStep {

        /**
         * Duration and length are package-private so that RouteResult can copy them straight from
         * each VME segment.
         */
        double duration;
        double length;
        /**
         * Set from the segment's floor transition type through initFloorChangeType, so transition
         * types that are not mapped read as UNKNOWN.
         */
        private FloorChangeType mFloorChangeType;
        private ManeuverTypeEnum mManeuverType;
        private String mInstructionText;
        private String mShortInstructionsText;
        /**
         * Set on the earlier of two consecutive steps when the later one revisits one of its
         * positions. One flagged step makes the compute callback report onInvalidRoute instead of
         * onRouteCalculated.
         */
        private boolean isGoingBackwards = false;


        /**
         * Coordinates of the step in path order, appended by addSegmentPositions. The first entry
         * is where the step starts and the last is where it ends; routeShowStep, preview segments
         * and navigation all rely on that order.
         */
        List<LocationCoordinate> positionList;

        /**
         * The list starts empty so that RouteResult can append positions without a null check.
         */
        public RouteStep() {
            positionList = new ArrayList<LocationCoordinate>();
        }

        /**
         * Duration of step, in seconds
         */
        public double getDuration() {
            return duration;
        }

        /**
         * Length of step, in meters
         */
        public double getLength() {
            return length;
        }

        /**
         * All the map positions of the step
         */
        public List<LocationCoordinate> getPositionList() {
            // Returns the live list, so changes made by a caller affect the step itself. This is
            // why routeInterpolate works on clones.
            return positionList;
        }


        /**
         * initFromVGERouteResult does not set the instruction texts, so they stay null until a
         * caller sets them through these setters.
         */
        public void setInstructionText(String val) {
            mInstructionText = val;
        }

        /**
         * The instructions on what the user should do on the step. IE: "Turn right onto hallway"
         */
        public String getInstructionText() {
            return mInstructionText;
        }

        public void setShortInstructionsText(String val) {
            mShortInstructionsText = val;
        }
        /**
         * The short instructions on what the user should do on the step. IE: "Turn right
         */
        public String getShortInstructions() {
            return mShortInstructionsText;
        }


        /**
         * @return what type of floor change the step represents (UNKNOWN, NONE, STAIRWAY, etc)
         */
        public FloorChangeType getFloorChangeType() {
            return mFloorChangeType;
        }

        /**
         * @return the type of maneuver the step represents. (IE: GO_STRAIGHT, START, END, etc);
         */
        public ManeuverTypeEnum getManeuverType() {
            return mManeuverType;
        }

        /**
         * Identity comparison is enough for enum constants. It returns false while the maneuver
         * type is still null.
         */
        public boolean isManeuverType(ManeuverTypeEnum mte) {
            return mManeuverType == mte;
        }

        /**
         *
         * @return true if the route step represents a floor change
         */
        public boolean isFloorChange() {
            // Only GO_UP and GO_DOWN count here. The floor change type is not consulted, whereas
            // RoutePreviewSegment's flag also counts a change of floor id.
            return isManeuverType(ManeuverTypeEnum.GO_UP) || isManeuverType(ManeuverTypeEnum.GO_DOWN);
        }

        /**
         *
         * @return true if the route step represents a stop / intermediate destination.
         */
        public boolean isWaypoint() {
            return isManeuverType(ManeuverTypeEnum.WAYPOINT);
        }

        /**
         * Called by RouteResult.initFromVGERouteResult on the previous step once
         * isStepGoingBackward finds that the next step retraces it.
         */
        protected void setGoingBackwards(boolean isGoingBackwards) {
            this.isGoingBackwards = isGoingBackwards;
        }

        /**
         *
         * @return Returns if step would cause the user to go backwards on a route (i.e. retrace their steps)
         */
        public boolean isGoingBackwards() { return this.isGoingBackwards; }

    }


    /**
     * Different from Route Step due to the fact that VME can have multiple VME Segment for the same "route step"
     */
    public static class RoutePreviewSegment {
        private LocationCoordinate startPlace;
        private LocationCoordinate endPlace;
        private float duration;
        private float distance;
        private float totalTime;
        /**
         * Indexes into RouteResult.stepList, inclusive at both ends. A segment can start and end
         * on the same step when that step opens the segment and also closes it.
         */
        private int startStepIndex;
        private int endStepIndex;
        /**
         * True when the closing step was GO_UP or GO_DOWN, or when its last position lies on a
         * different floor id than the segment's start place.
         */
        private boolean isFloorChange;

        public RoutePreviewSegment() {
        }

        public LocationCoordinate getStartPlace() {
            return startPlace;
        }

        public void setStartPlace(LocationCoordinate startPlace) {
            this.startPlace = startPlace;
        }

        public LocationCoordinate getEndPlace() {
            return endPlace;
        }

        public void setEndPlace(LocationCoordinate endPlace) {
            this.endPlace = endPlace;
        }

        public int getStartStepIndex() {
            return startStepIndex;
        }

        public void setStartStepIndex(int startStepIndex) {
            this.startStepIndex = startStepIndex;
        }

        public int getEndStepIndex() {
            return endStepIndex;
        }

        public void setEndStepIndex(int endStepIndex) {
            this.endStepIndex = endStepIndex;
        }

        public boolean isFloorChange() {
            return isFloorChange;
        }

        public void setFloorChange(boolean floorChange) {
            isFloorChange = floorChange;
        }
    }

    /**
     * Maps VME Enum Maneuver Enum to Known internal Enum
     */
    private static ManeuverTypeEnum initManeuverType(VMEManeuverType vmeManeuverType) {
        // One-to-one mapping by constant name. Any VME maneuver not listed becomes UNKNOWN. A null
        // argument throws NullPointerException, as any switch on a null enum does.
        switch (vmeManeuverType) {
            case GO_STRAIGHT: return ManeuverTypeEnum.GO_STRAIGHT;
            case TURN_GENTLE_RIGHT: return ManeuverTypeEnum.TURN_GENTLE_RIGHT;
            case TURN_GENTLE_LEFT: return ManeuverTypeEnum.TURN_GENTLE_LEFT;
            case TURN_RIGHT: return ManeuverTypeEnum.TURN_RIGHT;
            case TURN_LEFT: return ManeuverTypeEnum.TURN_LEFT;
            case TURN_SHARP_RIGHT: return ManeuverTypeEnum.TURN_SHARP_RIGHT;
            case TURN_SHARP_LEFT: return ManeuverTypeEnum.TURN_SHARP_LEFT;
            case UTURN_RIGHT: return ManeuverTypeEnum.UTURN_RIGHT;
            case UTURN_LEFT: return ManeuverTypeEnum.UTURN_LEFT;
            case START: return ManeuverTypeEnum.START;
            case END: return ManeuverTypeEnum.END;
            case GO_UP: return ManeuverTypeEnum.GO_UP;
            case GO_DOWN: return ManeuverTypeEnum.GO_DOWN;
            case CHANGE_MODALITY: return ManeuverTypeEnum.CHANGE_MODALITY;
            case CHANGE_LAYER: return ManeuverTypeEnum.CHANGE_LAYER;
            case WAYPOINT: return ManeuverTypeEnum.WAYPOINT;
            default: return ManeuverTypeEnum.UNKNOWN;
        }
    }

    /**
     * Maps VME Floor Enum Floor Change Enum to Known internal Enum
     */
    private static FloorChangeType initFloorChangeType(VMEFloorTransitionType floorChangeType) {
        // STAIRWAY, ELEVATOR, ESCALATOR and NONE map by name, and every other transition type
        // becomes UNKNOWN.
        switch(floorChangeType) {
            case STAIRWAY: return FloorChangeType.STAIRWAY;
            case ELEVATOR: return FloorChangeType.ELEVATOR;
            case ESCALATOR: return FloorChangeType.ESCALATOR;
            case NONE: return FloorChangeType.NONE;
            default: return FloorChangeType.UNKNOWN;
        }
    }

    /**
     * A route as return by {@link EssentialMapManager#routeCalculate(Place, Place, Place, boolean, boolean, OnRouteEventListener)}
     */
    public static class RouteResult {

        double duration;
        double length;
        /**
         * Steps are stored one per VME segment, in the order the engine returned them.
         */
        List<RouteStep> stepList;
        /**
         * Filled alongside stepList. Its start and end step indexes point back into stepList.
         */
        List<RoutePreviewSegment> previewSegmentList;

        public RouteResult() {
            stepList = new ArrayList<RouteStep>();
            previewSegmentList = new ArrayList<RoutePreviewSegment>();
        }

        /**
         * Runs two passes over the engine's segments. The first only logs each path position next
         * to the position the map view derives from the same coordinates. The second builds one
         * RouteStep per segment, flags steps that retrace the previous one, and groups steps into
         * preview segments. floorList supplies the altitudes and map ids written into each
         * position. singleMapView must be set, because the logging pass calls it.
         */
        public void initFromVGERouteResult(VMERouteResult routeResult, List<Floor> floorList) {
            duration = routeResult.getDuration();
            length = routeResult.getLength();

            stepList.clear();
            int index = 0;
            // Logging pass only; the converted positions are discarded.
            for(VMESegment segment: routeResult.getSegments()) {
                List<VMEPosition> positionList = segment.getPath();
                Log.e(TAG, String.format("Step %d:", ++index));
                int index2 = 0;
                for (VMEPosition position : positionList) {
                    Location l = new Location("test");
                    l.setLatitude(position.getLatitude());
                    l.setLongitude(position.getLongitude());
                    l.setAltitude(position.getAltitude());

                    // Round-trips the raw coordinates through the map view's own location
                    // conversion, so the log shows which building and floor the engine assigns to
                    // the same point.
                    VMEPosition p2 = singleMapView.createPositionFromLocation(l);

                    Log.e(TAG, String.format("  . %d:  (%.6f, %.6f, %.1f) %s ... (%.6f, %.6f, %.1f) %s",
                            ++index2,
                            position.getLatitude(), position.getLongitude(), position.getAltitude(), position.getScene().getBuildingID() + " / " + position.getScene().getFloorID(),
                            p2.getLatitude(), p2.getLongitude(), p2.getAltitude(), p2.getScene().getBuildingID() + " / " + p2.getScene().getFloorID()));
                }
            }

            // Counts every segment, including ones with no positions, so the step indexes stored
            // in preview segments stay equal to positions in stepList.
            int index3 = 0;
            // start using previous floor so that going back to the same floor does not regenerate a new preview segment
            Floor floorVGE = null;
            // Holds the step added in the previous iteration, so that its going-backwards flag can
            // be set after the next step is known.
            RouteStep prevRouteStep = null;
            // The preview segment currently open. It is null only until the first step that has
            // positions.
            RoutePreviewSegment routePreviewSegment = null;
            for(VMESegment segment: routeResult.getSegments()) {

                RouteStep step = new RouteStep();
                step.duration = segment.getDuration();
                step.length = segment.getLength();
                step.mFloorChangeType = initFloorChangeType(segment.getFloorTransitionType());
                step.mManeuverType = initManeuverType(segment.getManeuverType());

                // Returns the floor matched for the last position of this segment. Passing it into
                // the next segment lets a path that stays on one floor skip the floor list scan.
                floorVGE = addSegmentPositions(floorList, segment, step, floorVGE);

                if (prevRouteStep != null &&
                        isStepGoingBackward(prevRouteStep, step)) {
                    prevRouteStep.setGoingBackwards(true);
                }

                // generating a new preview element on any start/end/floor change - inclusive
                if (routePreviewSegment == null && !step.positionList.isEmpty()) {
                    // The first step that has positions opens the first preview segment. If that
                    // step is already END, the segment is closed on the spot, so a one-step route
                    // gives one segment from step 0 to step 0.
                    routePreviewSegment = new RoutePreviewSegment();
                    routePreviewSegment.setStartPlace(step.positionList.get(0));
                    routePreviewSegment.setStartStepIndex(index3);
                    //end
                    if (step.mManeuverType == ManeuverTypeEnum.END) {
                        routePreviewSegment.setEndPlace(step.positionList.get(step.positionList.size() - 1));
                        routePreviewSegment.setEndStepIndex(index3);
                        routePreviewSegment.setFloorChange(false);
                        previewSegmentList.add(routePreviewSegment);
                    }
                } else {
                    // likely a new preview on initial step if not routePreviewSegment
                    if (routePreviewSegment.getStartPlace() == null) {
                        // A segment created after the previous one closed has no start yet, so the
                        // current step's first position becomes its start. Example with steps
                        // START, GO_STRAIGHT, GO_UP, GO_STRAIGHT, END: segment A spans steps 0 to
                        // 2 with the floor change flag set; segment B starts at step 3 and closes
                        // at the END step 4.
                        routePreviewSegment.setStartPlace(step.positionList.get(0));
                        routePreviewSegment.setStartStepIndex(index3);
                    }

                    //define new segment else continue
                    boolean isGoingUp = step.mManeuverType == ManeuverTypeEnum.GO_UP ||
                            step.mManeuverType == ManeuverTypeEnum.GO_DOWN;

                    // Layer or modality changes, waypoints and the route end close the segment
                    // without counting as a floor change on their own.
                    boolean isRPSEnd = step.mManeuverType == ManeuverTypeEnum.CHANGE_LAYER||
                            step.mManeuverType == ManeuverTypeEnum.CHANGE_MODALITY ||
                            step.mManeuverType == ManeuverTypeEnum.WAYPOINT ||
                            step.mManeuverType == ManeuverTypeEnum.END;

                    // The step's end position. Floor ids here have already been replaced with
                    // Floor map ids by addSegmentPositions wherever a floor matched.
                    LocationCoordinate stepPlace = step.positionList.get(step.positionList.size() - 1);
                    // Catches a floor change that the engine did not mark as GO_UP or GO_DOWN, by
                    // comparing the floor of the segment start with the floor where this step
                    // ends.
                    boolean isFloorChange = !routePreviewSegment.getStartPlace().getFloorId().equals(stepPlace.getFloorId());
                    // ending RP Segment in last step for a floor
                    if (isGoingUp || isFloorChange || isRPSEnd) {
                        // The closing step belongs to the closing segment, so the next segment
                        // starts at the following step.
                        routePreviewSegment.setEndPlace(stepPlace);
                        routePreviewSegment.setEndStepIndex(index3);
                        routePreviewSegment.setFloorChange(isGoingUp || isFloorChange);
                        previewSegmentList.add(routePreviewSegment);
                        // END closes the last segment without opening another one.
                        if (step.mManeuverType != ManeuverTypeEnum.END) {
                            routePreviewSegment = new RoutePreviewSegment();
                        }
                    }
                }

                stepList.add(step);
                ++index3;

                // Remembered so the next iteration can compare its positions against this step.
                prevRouteStep = step;
            }
            Log.d(TAG, "Route initialized");
        }

        /**
         * List of all route steps. Usually more detailed than the previweSegments
         */
        public List<RouteStep> getStepList() {
            return stepList;
        }

        /**
         * A more high level grouping of the Route Steps, done at floor change & waypoints. Usually more general than
         * the stepList
         */
        public List<RoutePreviewSegment> getPreviewSegmentList() {
            return previewSegmentList;
        }

        /**
         * Duration of route, in seconds
         */
        public double getDuration() {
            return duration;
        }

        /**
         * Length of route, in meters
         */
        public double getLength() {
            return length;
        }

        /**
         * Converts each engine path position into a LocationCoordinate. It then resolves the
         * matching Floor by comparing the scene floor id, lower-cased, with each Floor map id,
         * where an empty id matches the floor whose map id is "outside". When a floor is resolved,
         * the position's altitude and floor id are replaced with that floor's altitude and map id.
         * If the scan finds nothing, the floor carried over from the previous position stays in
         * use, and its values are applied.
         */
        private Floor addSegmentPositions(List<Floor> floorList, VMESegment segment, RouteStep step, Floor currentFloorVGE) {
            Floor floorVGE = currentFloorVGE;

            for (VMEPosition position : segment.getPath()) {
                // The engine altitude is provisional. It is replaced by the floor altitude below
                // whenever a floor is known.
                LocationCoordinate positional = new LocationCoordinate(position.getLatitude(), position.getLongitude(), position.getAltitude());

                positional.setFloorId(position.getScene().getFloorID());
                positional.setBuildingId(position.getScene().getBuildingID());
                // The scene's outside flag is inverted into the coordinate's indoor flag.
                positional.setIndoor(!position.getScene().isOutside());

                // Lower-cased so that the comparison below does not depend on the case of the
                // engine's floor ids.
                final String visioID = position.getScene().getFloorID().toLowerCase();

                // only iterate if position is not already the same floor as previous; doing so will help reduce readjustment for the same floor
                if (floorVGE == null ||
                        (!(floorVGE.isOutside() && floorVGE.getMapId().equals("outside") && TextUtils.isEmpty(visioID)) &&
                                !floorVGE.getMapId().toLowerCase().equals(visioID)) ) {
                    // Linear scan that stops at the first match, so if two floors share a map id,
                    // the earlier one in floorList wins.
                    for (Floor floor : floorList) {
                        if ((TextUtils.isEmpty(visioID) && floor.getMapId().equals("outside"))
                                || floor.getMapId().toLowerCase().equals(visioID)) {
                            floorVGE = floor;
                            break;
                        }
                    }
                }
                if (floorVGE != null) {
                    positional.setAltitude(floorVGE.getAltitude());
                }
                positional.setBuildingId(position.getScene().getBuildingID());
                if (floorVGE != null) {
                    positional.setFloorId(floorVGE.getMapId());
                }
                step.positionList.add(positional);
            }

            return floorVGE;
        }

        /**
         * Returns true when any position of step other than its first equals a position of
         * prevRouteStep on latitude, longitude and altitude exactly. The first position is skipped
         * because consecutive steps share the junction point. Example: prev is [A, B, P] and step
         * is [P, Q, B]; B at index 2 matches, so the result is true. Exact double equality works
         * because both lists were built by addSegmentPositions from the same engine path, with
         * floor altitudes.
         */
        private boolean isStepGoingBackward(RouteStep prevRouteStep, RouteStep step)    {
            boolean result = false;

            int startIndex = prevRouteStep.getPositionList().size() -1;
            int endIndex = step.getPositionList().size();

            // The outer loop stops as soon as a match is found, because result is part of its
            // condition.
            for (int i = 0; i < endIndex && !result; i++) {
                LocationCoordinate coordStep = step.getPositionList().get(i);
                for (int k = startIndex; k >= 0; k--) {
                    LocationCoordinate coordPrev = prevRouteStep.getPositionList().get(k);
                    if (coordStep.getLatitude() == coordPrev.getLatitude() &&
                            coordStep.getLongitude() == coordPrev.getLongitude() &&
                            coordStep.getAltitude() == coordPrev.getAltitude() &&
                            i != 0) {
                        result = true;
                        break;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Notified from mapDidLoad only after the floor and building lists have been read, so the
     * listener can already use the floor lookups.
     */
    public interface OnMapEventListener {

        /**
         * Called whenever the map is successfully loaded
         */
        void onMapLoaded();
    }

    /**
     * For one routeCalculate call, onRouteNotCalculated can fire before the engine is asked at
     * all, when a place cannot be turned into a map id or position.
     */
    public interface OnRouteEventListener {

        /**
         * Called after a route is calculated
         */
        void onRouteCalculated(RouteResult routeResult);

        /**
         * Called when a route calculation fails
         */
        void onRouteNotCalculated(String errorMessage);

        /**
         * Called instead of onRouteCalculated when any step of the converted route is flagged as
         * going backwards.
         */
        void onInvalidRoute(RouteResult routeResult);

    }
    /**
     * Notified after the map view has displayed a route and the built-in route panel has been
     * hidden.
     */
    public interface OnRouteReady {
        void onRouteReady();
    }

    /**
     * Listener for calculating routes for multiple destinations. Used in dynamically showing
     * distance to a place
     */
    public interface OnRouteDistanceCalculated {

        /**
         * Called when a route is calculated. Provides the calculated distance and destination ID.
         * A final call with a null destination ID signals that all distances were delivered.
         *
         * @param destinationID The ID of the destination this call provides the distance for.
         * @param distance      The distance of the calculated route
         */
        void onDistanceCalculated(String destinationID, Double distance);
    }

    /**
     * Driven by updateRouteNavigation. Each call matches the position to a step and reports the
     * distance to that step's end.
     */
    public interface OnRouteStepUpdate {

        /**
         * Called to update view with distance/current step for active routes
         * @param currentStep of turn-by-turn dir
         * @param distanceToDestination to last step end place
         */
        void onStepUpdate(int currentStep, double distanceToDestination);
    }

    /////////////////////////////////
    // Features methods
    /////////////////////////////////

    public void onPause(VMEMapView mapView) {
        // Forwards lifecycle pauses to the view it is given, not the shared view; a null view is
        // ignored.
        if (mapView != null) {
            mapView.onPause();
        }
    }

    public void onResume(VMEMapView mapView) {
        if (mapView != null) {
            mapView.onResume();
        }
    }

    /**
     * Return string representing the map view version.
     */
    public static String getVersion() {
        // Prefixes the map view library's own version string.
        return "VisioMoveEssentials " + VMEMapView.getVersion();
    }

    /**
     * Resolves the fragment's VME view and throws if the fragment has none yet. Otherwise it hands
     * over to the overload that installs the listeners.
     */
    public void mapInitView(EssentialMapFragment mapView,
                            final OnMapEventListener onMapEventListener,
                            final MapTouchListener mapTouchListener,
                            final MapCameraUpdateListener mapCameraUpdateListener,
                            final MapSceneUpdateListener mapSceneUpdateListener,
                            final EssentialMapFragment.OnMapReadyListener onMapReadyListener) {
        VMEMapView lMapView = mapView.getMapView();
        if (lMapView == null) {
            throw new RuntimeException("VME map view not available");
        }
        mapInitView(lMapView, onMapEventListener, mapTouchListener, mapCameraUpdateListener, mapSceneUpdateListener, onMapReadyListener);
    }

    /**
     * Installs place, map, lifecycle and camera listeners on the view, then turns on location
     * follow tracking and hides the compass heading marker. Each listener keeps the callbacks
     * given here and skips the ones that are null. Calling it again replaces all four listeners
     * with ones holding the new callbacks.
     */
    private void mapInitView(VMEMapView mapView,
                             final OnMapEventListener onMapEventListener,
                             final MapTouchListener mapTouchListener,
                             final MapCameraUpdateListener mapCameraUpdateListener,
                             final MapSceneUpdateListener mapSceneUpdateListener,
                             final EssentialMapFragment.OnMapReadyListener onMapReadyListener
    ) {
        // Place selection is only logged here, and the method returns true.
        mapView.setPlaceListener(new VMEPlaceListener() {
            @Override
            public boolean mapDidSelectPlace(VMEMapView mapView, String placeId, VMEPosition position) {
                Log.e(TAG, "mapDidSelectPlace:" + placeId + " (" + position.toString() + "/" + position.getScene() + ")");
                return true;
            }
        });

        mapView.setMapListener(new VMEMapListener() {

            @Override
            public void mapSceneDidUpdate(VMEMapView mapView, VMESceneContext scenecontext, VMEViewMode viewmode) {
                super.mapSceneDidUpdate(mapView, scenecontext, viewmode);
                Log.e(TAG, "mapSceneDidUpdate: " + scenecontext.toString() + "/" + viewmode.toString());

                // Keep track of the current scene and view mode
                currentScene = scenecontext;
                currentViewMode = viewmode;


                // The scene and view mode are stored before the listener runs, so the listener can
                // read them through cameraGetCurrentFloor and cameraGetCurrentViewMode.
                if (mapSceneUpdateListener != null) {
                    mapSceneUpdateListener.onMapSceneUpdate();
                }
            }

            @Override
            public void mapDidReceiveTapGesture(VMEMapView mapView, VMEPosition mapCoordinate) {
                // When the tap has no map coordinate, the touch listener is still called, with a
                // null coordinate.
                LocationCoordinate coordinate = null;
                if (mapCoordinate == null) {
                    Log.e(TAG, "mapDidReceiveTapGesture: NULL");
                } else {
                    coordinate = new LocationCoordinate();
                    coordinate.setLatitude(mapCoordinate.getLatitude());
                    coordinate.setLongitude(mapCoordinate.getLongitude());
                    // Inside is set to true for every tap that has a coordinate, while indoor is
                    // taken from the scene below.
                    coordinate.setInside(true);

                    VMESceneContext scene = mapCoordinate.getScene();
                    if (scene != null) {

                        // An empty floor id gets altitude 0. Any other floor id takes the matching
                        // Floor's altitude, matched ignoring case against cxtFloorList.
                        if (TextUtils.isEmpty(scene.getFloorID())) {
                            coordinate.setAltitude(0);
                        } else {
                            Floor floor = getFloorByFloorMapId(scene.getFloorID());
                            coordinate.setAltitude(floor.getAltitude());
                        }
                        coordinate.setIndoor(!scene.isOutside());
                        coordinate.setFloorId(scene.getFloorID());
                        coordinate.setBuildingId(scene.getBuildingID());
                    }

                    Log.e(TAG, "mapDidReceiveTapGesture: " + coordinate.toString());
                }
                if (mapTouchListener != null) {
                    mapTouchListener.onMapTouch(coordinate);
                }
            }
        });

        mapView.setLifeCycleListener(new VMELifeCycleListener() {

            @Override
            public void mapDidInitializeEngine(VMEMapView mapView) {
                super.mapDidInitializeEngine(mapView);
                Log.e(TAG, "mapDidInitializeEngine");
                setPlaceNames(mapView);
            }

            @Override
            public void mapDidLoad(VMEMapView mapView) {
                super.mapDidLoad(mapView);
                Log.e(TAG, "mapDidLoad");
                singleMapViewMapLoaded = true;

                // Load up the floor and building lists
                MapDao mapDao = new MapDao();
                // The venue is looked up by the mapId set in mapLoad; its id then selects the
                // floors and buildings.
                Venue venue = mapDao.getVenueByMapId(mapId);
                cxtFloorList = mapDao.getFloorsForVenue(venue.getID());
                cxtBuildingList = mapDao.getBuildingsForVenue(venue.getID());

                if (onMapEventListener != null) {
                    onMapEventListener.onMapLoaded();
                }
            }

            @Override
            public void mapDidGainFocus(VMEMapView mapView) {
                super.mapDidGainFocus(mapView);
                Log.e(TAG, "mapDidGainFocus");

                // Hide built-in VME-related buttons
                uiHideSearchButton(mapView);
                uiHideCompassButton(mapView);
                uiHideRoutePanel(mapView);

                if (onMapReadyListener != null) {
                    onMapReadyListener.onMapReady();
                }
            }


            @Override
            public void mapDidDisplayRoute(VMEMapView mapView, VMERouteResult vmeRouteResult) {
                uiHideRoutePanel(mapView);
                super.mapDidDisplayRoute(mapView, vmeRouteResult);
                Log.e(TAG, "mapDidDisplayRoute");

                if (mOnRouteReady != null) {
                    mOnRouteReady.onRouteReady();
                }
            }

            @Override
            public void mapDidDisplayPlaceInfo(VMEMapView mapView, String placeId) {
                super.mapDidDisplayPlaceInfo(mapView, placeId);
                Log.e(TAG, "mapDidDisplayPlaceInfo:" + placeId);
            }

            @Override
            public void mapDidDisplaySearch(VMEMapView mapView) {
                super.mapDidDisplaySearch(mapView);
                Log.e(TAG, "mapDidDisplaySearch");
            }

            @Override
            public void mapDidDisplayRouteSetup(VMEMapView mapView) {
                super.mapDidDisplayRouteSetup(mapView);
                Log.e(TAG, "mapDidDisplayRouteSetup");
            }
        });
        // Tracks every camera move so that cameraGetViewpoint can report the last camera state.
        mapView.setCameraListener(new VMECameraListener() {

            @Override
            public void mapCameraDidMove(VMEMapView mapview) {

                // The context is captured before the listener runs, so the listener can read it
                // through cameraGetViewpoint.
                currentCamera = mapview.getCameraContext();
                Log.d(TAG, "Inside camera altitude: " + currentCamera.getAltitude() + ", radius: " + currentCamera.getRadius());

                if (mapCameraUpdateListener != null) {
                    // Tells the listener whether a user gesture moved the camera, rather than a
                    // programmatic camera update.
                    boolean isGestureCause = mapview.getCameraMoveReason() == VMECameraMoveReason.GESTURE;
                    mapCameraUpdateListener.onMapCameraUpdate(isGestureCause);
                }

            }

        });

        mapView.setLocationTrackingMode(VMELocationTrackingMode.FOLLOW);
        mapView.setCompassHeadingMarkerVisible(false);
    }

    void mapLoad(VMEMapView mapView, int planMapId) {
        MapInfo mapInfo = MapKit.getMapInfoForId(planMapId);
        if (mapInfo != null) {
            // The stored secret code is narrowed to int, because that is the type setMapSecretCode
            // takes.
            int secretCode = (int) mapInfo.getSecretCode();

            //Already downloaded map
            String mapBaseDir = "file://" + mapView.getContext().getFilesDir().getParent();
            String filesDir = mapBaseDir + File.separator + "files";
            String sdkDir = filesDir + File.separator + MapKit.getEvmetiaSdk().getSdkApiKey();
            String mapDir = sdkDir + File.separator + mapInfo.getMapId();
            String mapPath = mapDir + File.separator;

            mapView.setMapHash(null);
            mapView.setMapSecretCode(secretCode);
            mapView.setMapPath(mapPath);
            mapView.setPromptUserToDownloadMap(false);
            // mapId is updated before loadMap, so the lifecycle callbacks triggered by loading
            // read the new venue.
            mapId = planMapId;

            mapView.loadMap();

        }
    }

    /**
     * Static, so it can run without an instance. It leaves mapId and the floor and building lists
     * as they are, and a later load replaces them.
     */
    public static void mapUnload() {
        if (singleMapView != null) {
            singleMapView.unloadMap();
        }
        singleMapView = null;
        singleMapViewMapLoaded = false;
    }

    /**
     * Reports the flag set by mapDidLoad, not just whether a map view exists.
     */
    public static boolean mapIsLoaded() {
        return singleMapViewMapLoaded;
    }

    /**
     * Unlike the other built-in controls, the floor selector is not hidden from the lifecycle
     * listeners. It stays visible until a caller asks for this.
     */
    public void uiHideBuildingFloorSelection(VMEMapView mapView) {
        if (mapView != null)
            // Hide built-in VME floor selector button
            mapView.setSelectorViewVisible(false);
    }

    /**
     * Looks the button up by the library's resource id. A missing view, or a null map view, leaves
     * things unchanged.
     */
    public void uiHideSearchButton(VMEMapView mapView) {
        if (mapView != null) {
            // Hide built-in VME search button
            View searchButton = mapView.findViewById(R.id.locatePlaceViewButton);
            if (searchButton != null) {
                searchButton.setVisibility(View.GONE);
            }
        }
    }

    public void uiHideCompassButton(VMEMapView mapView) {
        if (mapView != null) {
            // Hide built-in VME compass button
            View compassButton = mapView.findViewById(R.id.compassButton);
            if (compassButton != null) {
                compassButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns off the navigation header and also hides the route panel's root view if the layout has
     * one.
     */
    public void uiHideRoutePanel(VMEMapView mapView) {
        if (mapView != null) {
            // Hide built-in VME route panel
            mapView.setNavigationHeaderViewVisible(false);

            View routePanel = mapView.findViewById(R.id.root_view);
            if (routePanel != null) {
                routePanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Move the camera to the start of the given route step (0-based index)
     */
    public void routeShowStep(RouteResult routeResult, int step, boolean animate) {
        // Moves the camera to the first position of the chosen step. Outdoors it uses the global
        // view at 30 m, indoors the floor view at 20 m. The camera faces from the step's first
        // position toward its last. The step index must be within stepList, and the step needs at
        // least one position, or a list access throws.
        VMEMapView mapView = getMapView();

        List<LocationCoordinate> positionList = routeResult.getStepList().get(step).getPositionList();
        LocationCoordinate currentPosition = positionList.get(0);

        VMECameraDistanceRange distanceRange;
        VMEViewMode viewMode;
        if (!currentPosition.isIndoor()) {
            // Equal minimum and maximum pin the camera at exactly that altitude.
            distanceRange = VMECameraDistanceRange.newAltitudeRange(30, 30);
            viewMode = VMEViewMode.GLOBAL;
        } else {
            distanceRange = VMECameraDistanceRange.newAltitudeRange(20, 20);
            viewMode = VMEViewMode.FLOOR;
        }

        VMECameraUpdateBuilder builder = new VMECameraUpdateBuilder()
                .setDistanceRange(distanceRange)
                .setViewMode(viewMode);


        // With a single position there is no direction to face, so no heading is set on the
        // update.
        if (positionList.size() > 1) {
            LocationCoordinate otherPosition = positionList.get(positionList.size() -1);
            double heading = calculateHeading(currentPosition, otherPosition);
            Log.d(TAG, "routeShowStep: " + step + ", heading: " + heading);
            builder.setHeading(VMECameraHeading.newHeading((float) heading));
        }

        // A floor id of "outside" maps to an empty scene context. Any other id keeps the step's
        // building and floor, so the camera lands on that floor.
        VMESceneContext vgeSceneContext = (!currentPosition.getFloorId().equalsIgnoreCase("outside")) ?
                new VMESceneContext(currentPosition.getBuildingId(), currentPosition.getFloorId()) :
                new VMESceneContext();

        // The target altitude is 0; the scene context carries the floor.
        VMEPosition vgePosition = new VMEPosition(currentPosition.getLatitude(), currentPosition.getLongitude(), 0, vgeSceneContext);

        VMECameraUpdate cameraUpdate = builder.setTargets(Collections.singletonList(vgePosition)).build();
        if (animate) {
            mapView.animateCamera(cameraUpdate);
        } else {
            mapView.updateCamera(cameraUpdate);
        }
    }

    /**
     *  Clears the route by putting the focus back on the map
     */
    public void routeClear() {
        // Moving focus back to the map leaves the route display.
        VMEMapView mapView = getMapView();
        mapView.setFocusOnMap();
    }

    /**
     * Compute a route from "from" to "to", optionally through an intermediate place
     */
    public void routeCalculate(Place from, Place to, Place intermediatePlace, final boolean isRouteOptimized, final boolean isWheelchairAccessible, final OnRouteEventListener onRouteCalculateListener) {
        // Hides the route header if it is visible, logs the request and delegates to the private
        // overload with the shared map view. getMapView throws if no view is set.
        VMEMapView mapView = getMapView();

        if (mapView.getNavigationHeaderViewVisible()) {
            uiHideRoutePanel(mapView);
        }

        SysHelper.logMethod(10);

        Log.e(TAG, "---------------------------------------------------------------------------");
        Log.e(TAG, "routeCalculate");
        Log.e(TAG, "---------------------------------------------------------------------------");
        Log.e(TAG, "routeCalculate.startPlace: " + from.toString());
        Log.e(TAG, "routeCalculate.destinationPlace: " + to.toString());
        Log.e(TAG, "routeCalculate.waypoint: " + ((intermediatePlace == null) ? "NULL" : intermediatePlace.toString()));
        Log.e(TAG, "routeCalculate.isOptimized: " + isRouteOptimized);
        Log.e(TAG, "routeCalculate.isWheelchairAccessible: " + isWheelchairAccessible);
        Log.e(TAG, "---------------------------------------------------------------------------");

        routeCalculate(mapView, from, to, intermediatePlace, isRouteOptimized, isWheelchairAccessible, onRouteCalculateListener);
    }

    private void routeCalculate(VMEMapView mapView, Place from, Place to, Place intermediatePlace, final boolean isRouteOptimized, final boolean isWheelchairAccessible, final OnRouteEventListener onRouteCalculateListener) {

        // Builds the request, then resolves the origin, the optional waypoint and the final
        // destination in that order. At the first place that cannot be resolved, it stops without
        // computing; the listener has already been told. The waypoint goes into the destinations
        // list before the final place, so with IN_ORDER the route visits it first.
        VMERouteRequest routeRequest = getVMERouteRequest(isRouteOptimized, isWheelchairAccessible);

        Object startPlace = getPlaceDataForRoute(from, onRouteCalculateListener);
        if (startPlace == null) {
            return;
        }

        // getPlaceDataForRoute returns either a place id string or a VMEPosition, and each needs
        // its own setOrigin overload.
        if (startPlace instanceof String) {
            routeRequest.setOrigin((String) startPlace);
        } else if (startPlace instanceof VMEPosition) {
            routeRequest.setOrigin((VMEPosition) startPlace);
        }

        List<Object> destinations = new ArrayList<>();
        if (intermediatePlace != null) {
            Object waypointDestination = getPlaceDataForRoute(intermediatePlace, onRouteCalculateListener);
            if (waypointDestination == null) {
                return;
            }
            destinations.add(waypointDestination);
        }

        Object destination = getPlaceDataForRoute(to, onRouteCalculateListener);
        if (destination == null) {
            return;
        }
        destinations.add(destination);
        routeRequest.addDestinations(destinations);

        // The result arrives asynchronously through the callback built by
        // getVMEComputeRouteCallback.
        mapView.computeRoute(routeRequest, getVMEComputeRouteCallback(onRouteCalculateListener));
    }

    /**
     * Prefers the place's map id. Otherwise it converts the place's geolocation through
     * getVMELocation. When that gives no position, it reports onRouteNotCalculated and returns
     * null, which makes the caller stop. The listener passed in must not be null on that path.
     */
    private Object getPlaceDataForRoute(Place place, OnRouteEventListener onRouteCalculateListener) {
        Object result;
        if (!TextUtils.isEmpty(place.getMapID())) {
            result = place.getMapID();
        } else {
            VMELocation vmeLocation = getVMELocation(place.getGeoLocation());
            if (vmeLocation == null || vmeLocation.getPosition() == null) {
                String errorMsg = "Couldn't convert to VG Essentials Location: " + place.getGeoLocation().toString();
                onRouteCalculateListener.onRouteNotCalculated(errorMsg);
                return null;
            }
            result = vmeLocation.getPosition();
        }
        return result;
    }

    /**
     * The callback converts a finished route using the static cxtFloorList, so the map must have
     * loaded before a route is computed.
     */
    private VMEComputeRouteCallback getVMEComputeRouteCallback(final OnRouteEventListener onRouteCalculateListener) {
        return new VMEComputeRouteCallback() {
            @Override
            public boolean computeRouteDidFinish(VMEMapView mapview,
                                                 VMERouteRequest routeRequest,
                                                 VMERouteResult routeResult) {

                RouteResult result = new RouteResult();
                result.initFromVGERouteResult(routeResult, cxtFloorList);

                // Duration is reported in whole minutes (seconds divided by 60) and length in
                // meters, both rounded by the %.0f format.
                String logMessage = String.format(Locale.getDefault(), "computeRouteDidFinish, duration: %.0f mins and length: %.0f meters",
                        (result.getDuration() / 60), result.getLength());
                Log.i(TAG, logMessage);

                // Stops at the first step flagged as going backwards and reports onInvalidRoute,
                // so onRouteCalculated is not called for that route.
                for (RouteStep step : result.getStepList()) {
                    if (step.isGoingBackwards) {
                        onRouteCalculateListener.onInvalidRoute(result);
                        return true;
                    }
                }

                if (onRouteCalculateListener != null) {
                    onRouteCalculateListener.onRouteCalculated(result);
                }
                return true;
            }

            @Override
            public void computeRouteDidFail(VMEMapView mapview, VMERouteRequest routeRequest, String error) {
                // Only logged and forwarded; the error text from the engine goes to the listener
                // unchanged.
                String logMessage = String.format("computeRouteDidFail, Error: %s", error);
                Log.i(TAG, logMessage);
                if (onRouteCalculateListener != null) {
                    onRouteCalculateListener.onRouteNotCalculated(error);
                }
            }
        };
    }

    /**
     * Every request asks for the fastest route. Optimized routes use OPTIMAL, which lets the
     * engine reorder the destinations; otherwise they stay IN_ORDER.
     */
    private VMERouteRequest getVMERouteRequest(boolean isRouteOptimized, boolean isWheelchairAccessible) {
        VMERouteDestinationsOrder destinationsOrder = isRouteOptimized ? VMERouteDestinationsOrder.OPTIMAL : VMERouteDestinationsOrder.IN_ORDER;
        return new VMERouteRequest(VMERouteRequestType.FASTEST, destinationsOrder, isWheelchairAccessible);
    }

    /**
     * Compute the distances from a source point to one or several destinations. Will call the
     * callback multiple times, once per route calculated
     * @param from the route starting point
     * @param destinations the destinations IDs
     * @param onDistanceCalculatedListener callback
     */
    public static void routeCalculateDistance(LocationCoordinate from, List<String> destinations, final OnRouteDistanceCalculated onDistanceCalculatedListener) {
        // Works on the static view directly, so it can be called without an instance. If the start
        // cannot be converted into a position, no query runs and the listener is never called.
        VMEMapView mapView = singleMapView;

        Location l = new Location(from.getProviderName());
        l.setAltitude(from.getAltitude());
        l.setAccuracy((float) from.getAccuracy());
        l.setLatitude(from.getLatitude());
        l.setLongitude(from.getLongitude());
        if (from.hasBearing()) l.setBearing((float) from.getBearing());
        VMELocation vmeLocation;
        // Test-provider coordinates bypass the engine's conversion. They are placed straight on
        // their stored building and floor at altitude 0, or in an empty scene when the floor is
        // "outside".
        if (from.isTestProvider()) {
            VMESceneContext scene = (!from.getFloorId().equalsIgnoreCase("outside")) ?
                    new VMESceneContext(from.getBuildingId(), from.getFloorId()) :
                    new VMESceneContext();
            VMEPosition p = new VMEPosition(from.getLatitude(), from.getLongitude(), 0, scene);
            vmeLocation = new VMELocation(p, (float) from.getBearing(), (float) from.getAccuracy());
        } else {
            vmeLocation = mapView.createLocationFromLocation(l);
        }

        if (vmeLocation != null && vmeLocation.getPosition() != null) {
            // The filter starts from the converted position and is limited to the given
            // destination place ids.
            VMEPlaceFilter placeFilter = new VMEPlaceFilter(vmeLocation.getPosition());
            placeFilter.setRestrictToPlaceIDs(destinations);
            placeFilter.setRestrictToTargetLayer(false);
            VMEPlaceFilterCallback onPlaceFilterCallback = new VMEPlaceFilterCallback() {
                @Override
                public void placeFilterDidFinish(VMEMapView vmeMapView, VMEPlaceFilter vmePlaceFilter, List<VMERouteResult> list) {
                    for (VMERouteResult result : list) {
                        // The first destination of each result is cast to String, because the
                        // filter is restricted to place ids.
                        String destinationID = (String) result.getDestinations().get(0);
                        Double distance = result.getLength();
                        // The value in feet is only logged; the listener receives meters.
                        Double distanceInFeet = MathHelper.metersToFeet(distance);
                        Log.d(TAG, String.format("routeCalculateDistance : Route to %s: %.2f meters / %.2f feet", destinationID, distance, distanceInFeet));
                        onDistanceCalculatedListener.onDistanceCalculated(destinationID, distance);
                    }
                    // The final call with a null id and 0.0 tells the listener that all results
                    // have been delivered. It comes even when the list is empty.
                    onDistanceCalculatedListener.onDistanceCalculated(null, 0.0);
                }
            };
            mapView.queryPlaces(placeFilter, onPlaceFilterCallback);
        }

    }

    /**
     * Returns the index of the route step nearest to position, looking only at steps whose first
     * position is on the user's floor (ignoring case). Because the comparison uses <=, a tie goes
     * to the later position. Example: step 0 has points 12 m and 8 m away and step 2 has points 8
     * m and 15 m away; step 2 wins. If the floor cannot be determined or no step lies on it,
     * currentRouteStepIndex is returned unchanged.
     */
    private int routeGetInstruction(RouteResult routeResult, int currentRouteStepIndex, LocationCoordinate position) {
        Log.d(TAG, "routeGetInstruction: current step=" + currentRouteStepIndex);
        Log.d(TAG, "routeGetInstruction: position=" + position);

        int closestRouteStepIndex = currentRouteStepIndex;

        // Turn position to a floor id
        String currentFloorId = getFloorMapIdFromLocation(position);
        // getFloorMapIdFromLocation returns an empty string when the position cannot be placed in
        // a scene.
        if (TextUtils.isEmpty(currentFloorId)) {
            return closestRouteStepIndex;
        }

        Log.d(TAG, "routeGetInstruction: currentFloorId=" + currentFloorId);


        // Build a sublist of route steps on the same floor
        List<RouteStep> routeSteps = new ArrayList<RouteStep>();
        // Keeps the original stepList index of each kept step, so the result refers to the full
        // route and not to the filtered sublist.
        List<Integer> routeStepIndexes = new ArrayList<Integer>();
        for (int i = 0; i < routeResult.getStepList().size(); i++) {
            RouteStep routeStep = routeResult.getStepList().get(i);
            // A step's floor is taken from its first position, so a step needs at least one
            // position.
            String floorId = routeStep.getPositionList().get(0).getFloorId();
            if (floorId.equalsIgnoreCase(currentFloorId)) {
                routeSteps.add(routeStep);
                routeStepIndexes.add(i);
            }
        }

        // Iterate over the route steps on the current floor, and find the one closest to the current position.
        double minDistance = Double.MAX_VALUE;
        // Every position of each kept step is compared, not just its endpoints.
        for (int i = 0; i < routeSteps.size(); i++) {
            RouteStep routeStep = routeSteps.get(i);
            for (LocationCoordinate locSegmStep : routeStep.getPositionList()) {
                double distance = GeoHelper.calcDistance(locSegmStep, position);
                if (distance <= minDistance) {
                    closestRouteStepIndex = routeStepIndexes.get(i);
                    minDistance = distance;
                }
            }
        }

        Log.d(TAG, "routeGetInstruction: closest step=" + closestRouteStepIndex + ", distance=" + minDistance);

        return closestRouteStepIndex;
    }

    /**
     * Called by calling code to get instruction updates on a route being navigated
     * @param routeResult current route
     * @param currentRouteStepIndex current route step in route
     * @param position current user position
     * @param onRouteStepUpdate callback
     */
    public void updateRouteNavigation(RouteResult routeResult, int currentRouteStepIndex, LocationCoordinate position, final OnRouteStepUpdate onRouteStepUpdate) {
        // The distance reported is from position to the last position of the matched step, not to
        // the end of the whole route.
        int closestStep = routeGetInstruction(routeResult, currentRouteStepIndex, position);
        RouteStep stepEndPoint = routeResult.getStepList().get(closestStep);
        // GeoHelper.calcDistance gives the value passed as meters, hence the Mt suffix.
        double distanceToDestinationMt = GeoHelper.calcDistance(position, stepEndPoint.getPositionList().get(stepEndPoint.getPositionList().size() - 1));
        onRouteStepUpdate.onStepUpdate(closestStep, distanceToDestinationMt);
    }

    /**
     * Default place settings for markers. markerAddInternal replaces the orientation according to
     * MarkerType and uses the other three as they are.
     */
    private VMEPlaceAnchorMode PLACE_ANCHOR_MODE = VMEPlaceAnchorMode.BOTTOM_CENTER;
    private VMEPlaceAltitudeMode PLACE_ALTITUDE_MODE = VMEPlaceAltitudeMode.RELATIVE;
    private VMEPlaceDisplayMode PLACE_DISPLAY_MODE = VMEPlaceDisplayMode.OVERLAY;
    private VMEPlaceOrientation PLACE_ORIENTATION = VMEPlaceOrientation.newPlaceOrientationFlat();

    /**
     * Turns a route into positions spaced by simSpeedMeterPerSec times interpolationIntervalMs,
     * for simulated movement. getMapView is called first only so the method throws when no map
     * view is set. A null route or step list returns null.
     */
    public List<LocationCoordinate> routeInterpolate(RouteResult routeResult, double simSpeedMeterPerSec, double interpolationIntervalMs) {
        // Fails fast when no map view is available
        getMapView();

        if (routeResult == null || routeResult.getStepList() == null) {
            return null;
        }
        // Collect the actual route positions
        List<RouteStep> routeStepList = routeResult.getStepList();
        List<LocationCoordinate> routePositionList = new ArrayList<LocationCoordinate>();
        // Flattens the steps and drops the last position of each multi-position step, because the
        // next step starts at that point. Example: steps [A, B, C], [C, D] and [D] give A, B, C,
        // D.
        for (int i = 0; i < routeStepList.size(); i++) {
            RouteStep routeStep = routeResult.getStepList().get(i);
            int poiCount = routeStep.getPositionList().size();
            for (int j = 0; j < poiCount; j++) {
                boolean isLastPositionInStep = (j == poiCount - 1);
                if (isLastPositionInStep && poiCount > 1) {
                    continue;
                }
                LocationCoordinate loc = routeStep.getPositionList().get(j);
                // We need copies of the objects, otherwise other code will inadvertently modify the same positions we're using here
                LocationCoordinate locClone = new LocationCoordinate(loc);
                routePositionList.add(locClone);
            }
        }

        // Loop through route step positions, and generate interpolated positions
        List<LocationCoordinate> locationList = new ArrayList<LocationCoordinate>();
        // Works on each pair of neighbouring positions. A list with fewer than two positions
        // produces an empty result.
        for (int i = 0; i < routePositionList.size() - 1; i++) {
            LocationCoordinate locPrev = routePositionList.get(i);
            LocationCoordinate locNext = routePositionList.get(i + 1);

            // getX is used as longitude and getY as latitude. The layer index tells whether both
            // ends are on the same floor.
            double lngBeg = locPrev.getX();
            double latBeg = locPrev.getY();
            double altBeg = locPrev.getAltitude();
            double floorBeg = locPrev.getLayerIndex();

            double lngEnd = locNext.getX();
            double latEnd = locNext.getY();
            double altEnd = locNext.getAltitude();
            double floorEnd = locNext.getLayerIndex();

            // Determine total distance
            double dist = GeoHelper.calcDistanceLatLng(latBeg, lngBeg, latEnd, lngEnd);

            // Interpolate

            double distInterpolated = 0;
            // Pairs on different layers are not interpolated, so a floor change shows up as a jump
            // to the first position of the next pair. With 1.4 m/s and 500 ms the spacing is 0.7
            // m; a 2 m pair yields points at 0, 0.7 and 1.4 m and then the end point at 2 m. A
            // zero-length pair yields nothing.
            while (distInterpolated < dist && (floorBeg == floorEnd)) {

                double distNext = distInterpolated + (simSpeedMeterPerSec / 1000.0) * interpolationIntervalMs;
                // Once the next step would reach or pass the pair's end, the end point itself is
                // emitted and the loop exits. This makes the last point land exactly on the next
                // route position.
                boolean exceededTotalDistance = distNext >= dist;

                double lng, lat, alt;
                if (exceededTotalDistance) {
                    // Simply shift indexes to the last values
                    distInterpolated = dist;
                    lng = lngEnd;
                    lat = latEnd;
                    alt = altEnd;
                } else {
                    // Calculate interpolated values at the distance reached so far, then advance
                    double p = distInterpolated / dist;
                    lng = lngBeg + (lngEnd - lngBeg) * p;
                    lat = latBeg + (latEnd - latBeg) * p;
                    // Altitude is held at the pair's start value for every point in between.
                    alt = altBeg;
                    distInterpolated = distNext;
                }

                // Copying locPrev keeps its floor, building and other attributes on every
                // generated point.
                LocationCoordinate locInterpolated = new LocationCoordinate(locPrev);
                locInterpolated.setX(lng);
                locInterpolated.setY(lat);
                locInterpolated.setAltitude(alt);
                locationList.add(locInterpolated);
            }
        }

        // The end point of one pair is also the first point of the next, so duplicates next to
        // each other are removed. Points count as equal when they share building and floor and
        // differ by less than 10e-7 (one millionth) on both axes.
        int i = 1;
        while (i < locationList.size()) {
            LocationCoordinate lPrev = locationList.get(i-1);
            LocationCoordinate lCurrent = locationList.get(i);
            // Despite its name, this requires both the building id and the floor id to match.
            boolean isSameBuilding = lPrev.getBuildingId().contentEquals(lCurrent.getBuildingId()) && lPrev.getFloorId().contentEquals(lCurrent.getFloorId());
            // Drop consecutive duplicates on the same building and floor
            if (Math.abs(lPrev.getX() - lCurrent.getX()) < 10e-7 &&
                    Math.abs(lPrev.getY() - lCurrent.getY()) < 10e-7 &&
                    isSameBuilding) {
                // The index is not advanced after a removal, so the next point is compared with
                // the same earlier point.
                locationList.remove(i);
            } else {
                i++;
            }
        }


        return locationList;
    }

    /**
     * Add marker on arbitrary Place
     * @param iconUri the icon to use to represent the marker
     * @param place arbitrary place to display marker
     * @param floorOrOutside (optional) floor to display the marker at, or "outside"
     * @param sizeMeters marker size in meters
     */
    public Marker markerAdd(Uri iconUri, Place place, String floorOrOutside, float sizeMeters, MarkerType markerType) {

        // The marker id is built from the place's map id and System.nanoTime, so repeated calls
        // for the same place give separate markers. A floor other than "outside" is placed in its
        // building's scene when the building is known. Otherwise the marker has no scene context
        // and only a warning is logged.
        VMEMapView mapView = getMapView();

        String markerId = "marker_" + place.getMapID() + "_" + System.nanoTime();

        VMESceneContext sceneContext = null;
        if (!TextUtils.isEmpty(floorOrOutside) && !floorOrOutside.equalsIgnoreCase("outside")) {
            Building building = getBuildingForFloor(floorOrOutside);
            if (building != null) {
                sceneContext = new VMESceneContext(building.getMapId(), floorOrOutside);
            } else {
                Log.e(TAG, "Unable to find building for floor: " + floorOrOutside);
            }
        }

        // Markers sit at altitude 1, and the place's geolocation supplies latitude and longitude.
        VMEPosition vmePosition = (sceneContext != null) ?
                new VMEPosition(place.getGeoLocation().getLatitude(), place.getGeoLocation().getLongitude(), 1, sceneContext) :
                new VMEPosition(place.getGeoLocation().getLatitude(), place.getGeoLocation().getLongitude(), 1);

        return markerAddInternal(mapView, iconUri, markerId, vmePosition, sizeMeters, markerType);
    }

    /**
     * Add marker at the given location
     * @param iconUri the icon to use to represent the marker
     * @param pos position of the marker
     * @param sizeMeters marker size in meters
     */
    public Marker markerAdd(Uri iconUri, LocationCoordinate pos, float sizeMeters, MarkerType markerType) {

        // Returns null, and adds nothing, when the coordinate cannot be converted into a map
        // position.
        VMEMapView mapView = getMapView();

        String markerId = "marker_" + System.nanoTime();

        VMELocation vmeLocation = getVMELocation(pos);

        if (vmeLocation == null || vmeLocation.getPosition() == null) {
            return null;
        }

        return markerAddInternal(mapView, iconUri, markerId, vmeLocation.getPosition(), sizeMeters, markerType);
    }

    /**
     * Adds a place that shows the icon at the given position, scaled to sizeMeters. The name and
     * icon URI are packed as JSON data for the place. The addPlace result is only logged; a Marker
     * with the id is returned whether or not the place was added.
     */
    private Marker markerAddInternal(VMEMapView vmeMapView, Uri iconUri, String markerId, VMEPosition vmePosition,
                                     final float sizeMeters, final MarkerType markerType) {
        JSONObject notUsed = new JSONObject();

        try {
            notUsed = new JSONObject();
            notUsed.put("name", markerId);
            notUsed.put("icon", iconUri.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Copied into locals; only the orientation may be replaced below.
        final VMEPlaceAnchorMode anchorMode = PLACE_ANCHOR_MODE;
        final VMEPlaceAltitudeMode altitudeMode = PLACE_ALTITUDE_MODE;
        final VMEPlaceDisplayMode displayMode = PLACE_DISPLAY_MODE;
        VMEPlaceOrientation orientation = PLACE_ORIENTATION;

        // A null markerType keeps the default PLACE_ORIENTATION, which is flat.
        if (markerType == MarkerType.FLAT) {
            orientation = VMEPlaceOrientation.newPlaceOrientationFlat();
        } else if (markerType == MarkerType.FACING) {
            orientation = VMEPlaceOrientation.newPlaceOrientationFacing();
        }

        boolean result = vmeMapView.addPlace(markerId, iconUri, notUsed, vmePosition, new VMEPlaceSize(sizeMeters),
                anchorMode, altitudeMode, displayMode, orientation, new VMEPlaceVisibilityRamp());

        Log.e(TAG, "markerAddInternal result: " + result);

        Marker marker = new Marker();
        marker.id = markerId;
        return marker;
    }

    /**
     * Returns silently when the target cannot be converted, leaving the marker where it was.
     */
    public void markerMove(Marker marker, LocationCoordinate to, boolean animate) {
        VMEMapView mapView = getMapView();
        VMELocation vmeLocation = getVMELocation(to);
        if (vmeLocation == null || vmeLocation.getPosition() == null) {
            return;
        }

        mapView.setPlacePosition(marker.id, vmeLocation.getPosition(), animate);
    }

    /**
     * Removes the place by the id stored when the marker was added.
     */
    public void markerRemove(Marker marker) {
        VMEMapView mapView = getMapView();
        mapView.removePlace(marker.id);
    }

    public Uri markerGetUri(Context context, int drawableResId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getResources().getResourcePackageName(drawableResId)
                + '/' + context.getResources().getResourceTypeName(drawableResId)
                + '/' + context.getResources().getResourceEntryName(drawableResId));
    }

    /**
     * Move the camera to focus the indicated map place
     *
     * @param mapId The identifier of the focused place
     * @param animate Should the map animation to the point, or instantly move to it
     */
    public void cameraLookAtMapId(String mapId, boolean animate) {
        // Targets the place by id in floor view mode from 50 m, and takes its heading from the
        // same place.
        VMEMapView mapView = getMapView();

        VMECameraUpdateBuilder builder = new VMECameraUpdateBuilder()
                .setTargets(Collections.singletonList(mapId))
                .setViewMode(VMEViewMode.FLOOR)
                .setDistanceRange(VMECameraDistanceRange.newAltitudeRange(50, 50))
                .setHeading(VMECameraHeading.newPlaceID(mapId));

        VMECameraUpdate cameraUpdate = builder.build();
        if (animate) {
            mapView.animateCamera(cameraUpdate);
        } else {
            mapView.updateCamera(cameraUpdate);
        }
    }

    /**
     * Same floor view and 50 m altitude as cameraLookAtMapId, but aimed at a converted position
     * and with no heading set.
     */
    private void cameraLookAtVMELocation(VMELocation coord, boolean animate) {
        VMEMapView mapView = getMapView();
        VMECameraUpdateBuilder builder = new VMECameraUpdateBuilder()
                .setTargets(Collections.singletonList(coord.getPosition()))
                .setViewMode(VMEViewMode.FLOOR)
                .setDistanceRange(VMECameraDistanceRange.newAltitudeRange(50, 50));
        VMECameraUpdate cameraUpdate = builder.build();
        if (animate) {
            mapView.animateCamera(cameraUpdate);
        } else {
            mapView.updateCamera(cameraUpdate);
        }
    }

    /**
     * Returns without moving the camera when the coordinate cannot be converted into a map
     * position.
     */
    public void cameraLookAtLocation(LocationCoordinate coord, boolean animate) {
        VMELocation vmeLocation = getVMELocation(coord);
        if (vmeLocation == null || vmeLocation.getPosition() == null) {
            return;
        }
        cameraLookAtVMELocation(vmeLocation, animate);
    }

    /**
     * Uses a fixed 30 m camera altitude.
     */
    public void cameraLookAtLocationWithHeading(LocationCoordinate coord, float bearing, boolean animate) {
        cameraLookAtWithHeadingAltitude(coord, 30, bearing, animate);
    }

    /**
     * Unlike cameraLookAtLocation, the position is built straight from the coordinate with no
     * scene context, and the given bearing is applied as the heading.
     */
    public void cameraLookAtWithHeadingAltitude(LocationCoordinate coordinate, double altitudeMeters, float bearing, boolean animate) {
        VMEMapView mapView = getMapView();
        VMEPosition vmePosition = new VMEPosition(coordinate.getLatitude(), coordinate.getLongitude(), coordinate.getAltitude());
        VMECameraUpdateBuilder builder = new VMECameraUpdateBuilder()
                .setTargets(Collections.singletonList(vmePosition))
                .setViewMode(VMEViewMode.FLOOR)
                .setDistanceRange(VMECameraDistanceRange.newAltitudeRange(altitudeMeters, altitudeMeters))
                .setHeading(VMECameraHeading.newHeading(bearing));
        VMECameraUpdate cameraUpdate = builder.build();
        if (animate) {
            mapView.animateCamera(cameraUpdate);
        } else {
            mapView.updateCamera(cameraUpdate);
        }
    }

    /**
     * "outside", matched ignoring case, is framed from 100 m with an UNKNOWN view mode. Any other
     * floor id is framed in floor mode from 50 m. The floor id string itself is the camera target.
     */
    public void cameraShowFloor(String floorMapId, boolean animate) {
        VMEMapView mapView = getMapView();
        double altitude = 50;
        VMEViewMode viewMode = VMEViewMode.FLOOR;
        if (floorMapId.equalsIgnoreCase("outside")) {
            altitude = 100;
            viewMode = VMEViewMode.UNKNOWN;
        }
        VMECameraUpdateBuilder builder = new VMECameraUpdateBuilder()
                .setTargets(Collections.singletonList(floorMapId))
                .setViewMode(viewMode)
                .setDistanceRange(VMECameraDistanceRange.newAltitudeRange(altitude, altitude));
        VMECameraUpdate cameraUpdate = builder.build();
        if (animate) {
            mapView.animateCamera(cameraUpdate);
        } else {
            mapView.updateCamera(cameraUpdate);
        }
    }

    /**
     * These getters report the last scene reported by the map, not the scene of the last camera
     * request.
     */
    public String cameraGetCurrentFloor() {
        if (currentScene == null) {
            return null;
        }
        return currentScene.getFloorID();
    }

    public String cameraGetCurrentBuilding() {
        if (currentScene == null) {
            return null;
        }
        return currentScene.getBuildingID();
    }

    /**
     * Returns the enum constant's name through toString, or null before the first scene update.
     */
    public String cameraGetCurrentViewMode() {
        if (currentViewMode == null) {
            return null;
        }

        return currentViewMode.toString();
    }

    /**
     * Copies the six values into a new snapshot, so later camera moves do not change a viewpoint
     * already returned.
     */
    public CameraViewpoint cameraGetViewpoint() {
        if (currentCamera == null) {
            return null;
        }
        CameraViewpoint result = new CameraViewpoint();
        result.latitude = currentCamera.getTarget().getLatitude();
        result.longitude= currentCamera.getTarget().getLongitude();
        result.altitude = currentCamera.getAltitude();
        result.bearing = currentCamera.getBearing(); //camera rendering info
        result.radius = currentCamera.getRadius();
        result.pitch = currentCamera.getPitch();

        return result;
    }

    /**
     * Returns without updating only when conversion gives no location at all. A location with a
     * null position is still passed to the map.
     */
    public void locationUpdate(LocationCoordinate position) {
        VMEMapView mapView = getMapView();
        VMELocation lVMELocation = getVMELocation(position);
        if (lVMELocation == null) {
            Log.d(TAG, "locationUpdate: lVMELocation == null, for: " + position);
            return;
        }
        Log.d(TAG, "locationUpdate: position: " + position);
        mapView.updateLocation(lVMELocation);
    }

    /**
     * The tracking mode is only set when it differs from the current one. true selects FOLLOW and
     * false selects NONE.
     */
    public void setFollowCamera(boolean followCamera) {
        VMEMapView mapView = getMapView();
        VMELocationTrackingMode trackingMode = mapView.getLocationTrackingMode();
        if (followCamera) {
            if (trackingMode != VMELocationTrackingMode.FOLLOW) {
                mapView.setLocationTrackingMode(VMELocationTrackingMode.FOLLOW);
            }
        } else {
            if (trackingMode != VMELocationTrackingMode.NONE) {
                mapView.setLocationTrackingMode(VMELocationTrackingMode.NONE);
            }
        }
    }

    /**
     * Delegates to MathHelper.computeHeading; routeShowStep uses the result as the camera heading.
     */
    public double calculateHeading(LocationCoordinate from, LocationCoordinate to) {
        double bearing = MathHelper.computeHeading(from, to);
        return bearing;
    }

    /**
     * Get Building for Specified Floor.
     * @param floorMapId A given floor map_id.
     * @return Building; null if floor doesn't have an associated building.
     */
    public Building getBuildingForFloor(String floorMapId) {
        // Finds the floor by map id, ignoring case, then the building whose id equals that floor's
        // building id. If the floor has no building, this is logged and the scan continues in case
        // another floor has the same map id. Returns null when nothing matches.
        for (Floor floor : cxtFloorList) {
            if (floor.getMapId().equalsIgnoreCase(floorMapId)) {
                for (Building building : cxtBuildingList) {
                    if (building.getId().equals(floor.getBuildingId())) {
                        return building;
                    }
                }
                Log.e(TAG, "Floor " + floorMapId + " doesn't have a building");
            }
        }
        return null;
    }

    /**
     * Compares the argument with Building ids, not floor ids, and returns the first building that
     * matches.
     */
    public Building getBuildingForFloor(int floorMapId) {
        for (Building building : cxtBuildingList) {
            if (building.getId() == floorMapId) {
                return building;
            }
        }
        return null;
    }

    /**
     * Matches through equals on the floor id, so the first matching floor in cxtFloorList is
     * returned, or null.
     */
    public Floor getFloorByFloorId(int floorId) {
        for (Floor floor : cxtFloorList) {
            if (floor.getId().equals(floorId)) {
                return floor;
            }
        }
        return null;
    }

    /**
     * The floor map id is matched ignoring case, as in getBuildingForFloor(String).
     */
    public Floor getFloorByFloorMapId(String floorMapId) {
        // Returns null when no floor matches. The tap handler reads the altitude from the result
        // without a null check.
        for (Floor floor : cxtFloorList) {
            if (floor.getMapId().equalsIgnoreCase(floorMapId)) {
                return floor;
            }
        }
        return null;
    }

    /**
     * Returns "" when the coordinate cannot be placed in a scene, and "outside" for an outside
     * scene with no floor id. Otherwise it returns the engine's floor id. routeGetInstruction
     * treats "" as unknown floor.
     */
    public String getFloorMapIdFromLocation(LocationCoordinate location) {
        VMELocation lVMELocation = getVMELocation(location);
        if (lVMELocation == null || lVMELocation.getPosition() == null) {
            return "";
        }
        VMESceneContext scene = lVMELocation.getPosition().getScene();
        if (scene == null) {
            return "";
        }
        String result;
        if (scene.isOutside() && TextUtils.isEmpty(scene.getFloorID())) {
            result = "outside";
        } else {
            result = lVMELocation.getPosition().getScene().getFloorID();
        }
        return result;
    }

    /**
     * Only checks that a shared view exists; mapIsLoaded reports whether loading has finished.
     */
    public static boolean isEssentialsMapLoaded() {
        return singleMapView != null;
    }

    /**
     * Converts an SDK coordinate into a VME location. Test-provider coordinates are placed
     * directly on their stored building and floor at altitude 0, with zero accuracy. Other
     * coordinates go through the map view's conversion, which decides the scene. The bearing is
     * copied only when the coordinate has one; otherwise Location.getBearing gives 0.
     */
    private VMELocation getVMELocation(LocationCoordinate location) {
        VMEMapView mapView = getMapView();
        Location l = new Location(location.getProviderName());
        l.setAltitude(location.getAltitude());
        l.setAccuracy(0F);
        l.setLatitude(location.getLatitude());
        l.setLongitude(location.getLongitude());
        if (location.hasBearing()) l.setBearing((float) location.getBearing());
        VMELocation lVMELocation;
        if (location.isTestProvider()) {
            VMESceneContext scene = (!location.getFloorId().equalsIgnoreCase("outside")) ?
                    new VMESceneContext(location.getBuildingId(), location.getFloorId()) :
                    new VMESceneContext();
            VMEPosition lPosition = new VMEPosition(location.getLatitude(), location.getLongitude(), 0, scene);
            lVMELocation = new VMELocation(lPosition, l.getBearing(), l.getAccuracy());
        } else {
            lVMELocation = mapView.createLocationFromLocation(l);
        }
        return lVMELocation;
    }

    /**
     * @return Static map view for the current fragment
     */
    private VMEMapView getMapView() {
        // Most operations call this first, so they throw a RuntimeException rather than a
        // NullPointerException when no shared view is set.
        if (singleMapView == null) {
            throw new RuntimeException("VME map view not available");
        }
        return singleMapView;
    }

    public void debugInfo(String success) {
        // Logs the current tracking mode together with the caller's label.
        Log.d(TAG, "debugInfo(" + success + "): trackingMode=" + getMapView().getLocationTrackingMode());
    }

    /**
     * @return List of all map place ids
     */
    public List<String> queryAllMapIds() {
        // Returns the place ids the loaded map knows, as reported by the map view.
        VMEMapView mapView = getMapView();
        if (mapView == null) {
            return null;
        }
        List<String> result = mapView.queryAllPlaceIDs();
        return result;
    }

    /**
     * Pushes the names of the venue's inside places into the map's place data
     */
    private void setPlaceNames(VMEMapView mapView) {
        // Builds {"places": {mapId: {"name": name}}} from the venue's inside places and skips
        // places that lack a map id or a name. A repeated map id keeps the last name, because
        // JSONObject.put replaces the earlier entry. No update is sent when no place qualifies. A
        // JSONException is printed and the remaining places are not sent.
        JSONObject data = new JSONObject();
        JSONObject placesData = new JSONObject();
        try {
            MapDao mapDao = new MapDao();
            Venue vgeVenue = mapDao.getVenueByMapId(mapId);
            List<Place> placeList = mapDao.getInsidePlacesInVenue(vgeVenue.getID());

            for (Place place: placeList) {
                if (!TextUtils.isEmpty(place.getMapID()) && !TextUtils.isEmpty(place.getName())) {
                    JSONObject placeData = new JSONObject();
                    placeData.put("name", place.getName());
                    placesData.put(place.getMapID(), placeData);
                }
            }

            if (placesData.length() > 0) {
                data.put("places", placesData);
                mapView.updatePlaceData(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
