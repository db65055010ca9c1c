package com.evmetia.medinav3.map;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.debug.DebugPanelFragment;
import com.evmetia.medinav3.debug.MapDebugDialog;
import com.evmetia.medinav3.routebuilder.RouteLeg;
import com.evmetia.medinav3.ui.config.landmark.UiConfigLandmark;
import com.evmetia.medinav3.ui.config.landmark.UiLandmark;
import com.evmetia.medinav3.ui.config.landmark.UiNode;
import com.evmetia.medinav3.utils.CoordinateConverterUtil;
import com.evmetia.medinav3.utils.LandmarkLogger;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.medinav3.utils.SharedPreferencesUtils;
import com.evmetia.sdk.analytics.AnalyticsKit;
import com.evmetia.sdk.analytics.enums.AnalyticsEventType;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.utils.GeoHelper;
import com.evmetia.sdk.core.utils.MathHelper;
import com.evmetia.sdk.location.manager.PositionListener;
import com.evmetia.sdk.map.manager.MapTouchListener;
import com.evmetia.sdk.map.manager.OutsideNavigationEventListener;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This route screen moves the user through route steps as position fixes arrive. It opens the
 * save-car flow on parking fixes and finds visual landmarks along the current step.
 */
public class MultiMapRouteActivity extends BaseMapRouteActivity implements
        PositionListener,
        MixedMapFragment.MapReadyListener,
        MapTouchListener,
        OutsideNavigationEventListener,
        MapDebugDialog.DebugDialogListener,
        EssentialMapManager.OnRouteEventListener, EssentialMapManager.OnRouteReady {

    private static final String TAG = MultiMapRouteActivity.class.getSimpleName();

    private LocationCoordinate previousLocation;

    private boolean isCameraFollowingBlueDot;

    private int appCurrentRouteStepIndex = -1;
    private int appCurrentRouteSegmentIndex = -1;
    private boolean mIsCallingSaveCarLocation;
    private String distanceUnit;
    private EssentialMapManager.RouteResult mEssentialRoute;
    private Map<String, UiLandmark> landmarksMap;

    // Landmark information
    private HashMap<Integer, List<UiLandmark>> landmarksByStep;
    private LandmarkLogger landmarkLogger;

    // For analytics
    private String routeId;

    @Override
    public void onUpdateLocation(LocationCoordinate location) {
        super.onUpdateLocation(location);

        if (isFinishing()) {
            return;
        }

        if (location == null) {
            return;
        }

        MixedMapFragment mapFragment = getMapFragment();

        final EssentialMapManager mapManager = getEssentialMapManager();

        // Updates are dropped until the inside map is ready. Network fixes and GPS fixes rejected
        // by LocationUtils are also ignored.
        if (!mapFragment.insideIsMapReady()) {
            return;
        }

        if (LocationUtils.isNetworkLocation(location)) {
            return;
        }

        if (LocationUtils.isGPSLocation(location) &&
                !LocationUtils.shouldUseGPSLocation(MultiMapRouteActivity.this, location)) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String floorId = mapManager.getFloorMapIdFromLocation(location);
                Log.d(TAG, "onUpdateLocation: " + location.getDetails());

                if (App.helper().isDebugModeEnabled()) {
                    DebugPanelFragment fragment = getDebugPanel();
                    if (fragment != null) {
                        fragment.debugUpdateLocationInfo(location);
                    }
                }

                // Outside fixes never drive inside navigation. On the last leg they only open the
                // ranking dialog once the user is near that leg's destination.
                if (!location.isInside()) {
                    RouteLeg currentRouteLeg = getCurrentRouteLeg();
                    boolean isEndOfRoute = currentRouteLeg != null && getRouteCurrentLegIndex() == getRoute().getLegList().size() - 1;

                    if (isEndOfRoute) {
                        if (LocationUtils.isUserNearOutsideLocation(MultiMapRouteActivity.this, currentRouteLeg.getDestination())) {
                            showRankingDialog();
                        }
                    }
                    return;
                }

                // This only happens on routes that started outside and don't lead to the saved
                // car. Parking planning must also be enabled and the fix must be a parking
                // location. It happens at most once per session.
                if (routeIsStartedOutside() && !routeIsToSavedCarLocation() &&
                    App.config().getBoolean("CONFIG_PARKING_PLANNER_ENABLED", true) &&
                    LocationUtils.isParkingLocation(location) &&
                        !App.helper().wasCarSavedOnThisSession()) {

                    // The session flag is set before the save-car screen opens, so later parking
                    // fixes in this session skip this branch.
                    App.helper().setCarSavedOnThisSession(true);
                    SharedPreferencesUtils.removeFromPreferences(App.get(),
                            "saved_car_photo_path");
                    mIsCallingSaveCarLocation = true;

                    // The active route is cleared before leaving for the save-car screen. The
                    // unfinished-route record is dropped too.
                    if (mEssentialRoute != null) {
                        Log.d(TAG, "onUpdateLocation: Clear Route before saving car location");
                        mapManager.routeClear();
                    }

                    // Remove unfinished route data
                    SharedPreferencesUtils.removeFromPreferences(MultiMapRouteActivity.this, "unfinished_route");

                    Intent intent = new Intent(MultiMapRouteActivity.this,
                            App.factory().get(BaseClassFactory.CLASS_SAVE_MY_CAR_ACTIVITY));

                    intent.putExtra("mapMode", "inside");

                    startActivity(intent);

                    return;
                }

                // The heading comes from the previous fix's bearing first. Otherwise it comes from
                // the first two points of the first route step, so that step must hold at least
                // two positions. It stays NaN when neither is available.
                double heading = Double.NaN;

                if (previousLocation != null && !Double.isNaN(previousLocation.getBearing())) {
                    heading = previousLocation.getBearing();
                } else {
                    if (mEssentialRoute != null) {
                        List<LocationCoordinate> firstStepCoordinates = mEssentialRoute.getStepList().get(0).getPositionList();
                        LocationCoordinate startPosition = firstStepCoordinates.get(0);
                        LocationCoordinate secondPosition = firstStepCoordinates.get(1);
                        heading = mapManager.calculateHeading(startPosition, secondPosition);
                    }
                }

                Log.d(TAG, "Setting heading to: " + heading);

                // A NaN heading leaves the fix's own bearing untouched.
                if (!Double.isNaN(heading)) {
                    // Apply the heading to the new location
                    location.setBearing(heading);
                }

                mapManager.locationUpdate(location);
                previousLocation = location;

                boolean isCurrentFloorVisible = !mapFragment.insideIsMapVisible();

                Log.d(TAG, "onUpdateLocation: Inside map visible: " + isCurrentFloorVisible);

                boolean shouldRefreshRoute = isCurrentFloorVisible
                        || (App.helper().wasCarSavedOnThisSession() && !LocationUtils.isGPSLocation(location) && routeView == 2);

                if (shouldRefreshRoute) {
                    RouteLeg currentRouteLeg = getCurrentRouteLeg();
                    // Only legs whose campus id is -1 are recalculated from the current location.
                    if (currentRouteLeg != null && currentRouteLeg.getCampusId() == -1) {
                        routeRecalculateFromCurrentLocation(true, true);
                    }
                }

                if (mEssentialRoute != null && !mEssentialRoute.getStepList().isEmpty()) {
                    // Step tracking needs a known step index and routeView 1. The camera must
                    // follow the blue dot, and the user must be on the route.
                    if (appCurrentRouteStepIndex != -1 && routeView == 1) {
                        if (isCameraFollowingBlueDot && !isUserOffroute(location)) {
                            mapManager.updateRouteNavigation(mEssentialRoute, appCurrentRouteStepIndex, location, new EssentialMapManager.OnRouteStepUpdate() {
                                @Override
                                public void onStepUpdate(int newStepIndex, double distanceToEndOfStep) {
                                    Log.d("onStepUpdate", "Current index: " + newStepIndex + " , Calculated Distance: " + distanceToEndOfStep);

                                    // Distances arrive in meters and are converted only when the
                                    // unit is "feet". distanceUnit must not be null here.
                                    if (distanceUnit.equals("feet")) {
                                        distanceToEndOfStep = MathHelper.metersToFeet(distanceToEndOfStep, 10.0);
                                    }

                                    EssentialMapManager.RouteStep steStep = null;
                                    // Transition work runs only on a real step change. That
                                    // includes a building change message and, when landmarks are
                                    // enabled, reloading the floor's landmarks if the new step
                                    // starts on another floor.
                                    if (appCurrentRouteStepIndex > -1 && appCurrentRouteStepIndex != newStepIndex) {
                                        EssentialMapManager.RouteStep oldStep = mEssentialRoute.getStepList().get(appCurrentRouteStepIndex);
                                        steStep = mEssentialRoute.getStepList().get(newStepIndex);

                                        LocationCoordinate oldFirstCoordinate = oldStep.getPositionList().get(0);
                                        LocationCoordinate newFirstCoordinate = steStep.getPositionList().get(0);

                                        boolean buildingsAreTheSame = oldFirstCoordinate.getBuildingId().equals(newFirstCoordinate.getBuildingId());

                                        if (!buildingsAreTheSame) {
                                            showBuildingTransitionMessage();
                                        }

                                        // Update landmark
                                        boolean isVisualLandmarkEnabled = App.config().getBoolean("display_visual_landmarks", true);
                                        if(isVisualLandmarkEnabled) {
                                            boolean floorIsTheSame = oldFirstCoordinate.getFloorId().equals(newFirstCoordinate.getFloorId());

                                            if(!floorIsTheSame) {
                                                Floor currentFloor = getEssentialMapManager().getFloorByFloorMapId(newFirstCoordinate.getFloorId());
                                                initializeLandmarksCoordinates(currentFloor);
                                            }

                                            findLandmarksInStep(steStep);
                                        }
                                    }

                                    // When the step changes, the blue dot is turned to face from
                                    // the new step's first point to its last.
                                    if (appCurrentRouteStepIndex != newStepIndex && isCameraFollowingBlueDot) {
                                        // Rotate towards the direction of the new step
                                        steStep = mEssentialRoute.getStepList().get(newStepIndex);

                                        float heading = (float) MathHelper.computeHeading(steStep.getPositionList().get(0),
                                                steStep.getPositionList().get(steStep.getPositionList().size() - 1));

                                        Log.d(TAG, "New step " + newStepIndex + ", setting heading to: " + heading);
                                        location.setBearing(heading);
                                        mapManager.locationUpdate(location);
                                        previousLocation = location;
                                    }

                                    // The new index is stored before the end-of-leg check, so that
                                    // check and the instruction panel see the new step.
                                    appCurrentRouteStepIndex = newStepIndex;

                                    // On the last step, the route only ends when this is the last
                                    // leg. Otherwise the user is told about the next leg.
                                    if (appCurrentRouteStepIndex == mEssentialRoute.getStepList().size() - 1) {
                                        if (getRouteCurrentLegIndex() == getRoute().getLegList().size() - 1) {
                                            EssentialMapManager.RouteStep step = mEssentialRoute.getStepList().get(newStepIndex);
                                            boolean endFloorReached = true;

                                            // Only steps with a duration above 10 need the user
                                            // within 5 m of the step's final point; shorter steps
                                            // count as reached at once. With a duration of 30 and
                                            // the user 7 m from the end, the route is not finished
                                            // yet.
                                            if (step.getDuration() > 10) {
                                                LocationCoordinate endFloorCoordinate = step.getPositionList().get(step.getPositionList().size() - 1);
                                                double distance = GeoHelper.calcDistance(location, endFloorCoordinate);
                                                endFloorReached = distance <= 5;
                                            }

                                            if (endFloorReached) {
                                                // Hide landmark if it is being displayed
                                                landmarkHide2();

                                                // Remove unfinished route data
                                                SharedPreferencesUtils.removeFromPreferences(MultiMapRouteActivity.this,
                                                        "unfinished_route");

                                                showCustomYhaMessage();
                                                showRankingDialog();

                                                HashMap<String, String> params = new HashMap<>();
                                                HashMap<String, String> user = new HashMap<>();
                                                params.put("location", String.format("%s", getDestinationName()));
                                                user.put("routeID", routeId);
                                                AnalyticsKit.logEvent(AnalyticsEventType.RouteEnd, params, user);
                                            }
                                        } else {
                                            showNextLegTransitionMessage();
                                        }
                                    }

                                    if (isCameraFollowingBlueDot) {
                                        // Update the instruction panel while following the user
                                        routeInsideUpdateInstructionPanel(appCurrentRouteStepIndex, appCurrentRouteSegmentIndex, distanceToEndOfStep);
                                    }
                                }
                            });

                            EssentialMapManager.RouteStep step = mEssentialRoute.getStepList().get(appCurrentRouteStepIndex);

                            boolean isVisualLandmarkEnabled = App.config().getBoolean("display_visual_landmarks", true);
                            if(isVisualLandmarkEnabled) {
                                String currentFloorMapId = mapManager.getFloorMapIdFromLocation(location);

                                // The default layer id is used when the floor id found at the
                                // start of this update is empty.
                                currentFloorMapId = TextUtils.isEmpty(floorId) ? "map_default_layer_map_id" : currentFloorMapId;
                                landmarkDisplayIfNeeded2(location, currentFloorMapId, step);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * This fills geo coordinates for the floor's landmarks and their nodes, two levels deep.
     * Without a landmark config, landmarksMap keeps its previous value. A null map for the floor
     * makes findLandmarksInStep return early.
     */
    private void initializeLandmarksCoordinates(Floor currentFloor) {
        UiConfigLandmark landmark = App.ui().getLandmark();
        if(landmark != null) {
            landmarksMap = landmark.getLandmarksByFloor(currentFloor.getMapId());

            if(landmarksMap != null) {
                for(Map.Entry<String, UiLandmark> entry : landmarksMap.entrySet()) {
                    entry.getValue().setGeoCoordinate(CoordinateConverterUtil.getGeoCoordinate(entry.getValue().getUiGeoLocation()));

                    if(entry.getValue().getOrigins() != null) {
                        // process first-level nodes
                        for (UiNode node : entry.getValue().getOrigins()) {
                            node.setGeoCoordinate(CoordinateConverterUtil.getGeoCoordinate(node.getGeoLocation()));

                            if(node.getSubOrigins() != null) {
                                // process second-level nodes
                                for (UiNode subNode : node.getSubOrigins()) {
                                    subNode.setGeoCoordinate(CoordinateConverterUtil.getGeoCoordinate(subNode.getGeoLocation()));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This keeps landmarks near the given step in two passes. The first pass uses the
     * straight-line distance from the step start against the step length. The second uses the
     * closest step point within 5 m. The logger is written before the null check, so it runs even
     * without landmarks for the floor.
     */
    private void findLandmarksInStep(EssentialMapManager.RouteStep step) {
        landmarkLogger.setMethod(LandmarkLogger.Method.findLandmarksInStep);
        landmarkLogger.log(String.format(Locale.getDefault(), "The current step instruction is: %s", step.getInstructionText()));

        if(landmarksMap == null) {
            return;
        }

        List<LocationCoordinate> stepPoints = step.getPositionList();
        List<UiLandmark> landmarks = new ArrayList<>();

        // Finding landmarks within the length of the current step
        for(Map.Entry<String, UiLandmark> entry : landmarksMap.entrySet()) {
            UiLandmark landmark = entry.getValue();
            // With a step length of 20 m, a landmark 15 m from the step start passes this first
            // filter.
            if(GeoHelper.calcDistance(stepPoints.get(0), landmark.getGeoCoordinate()) < step.getLength()) {
                landmarks.add(landmark);
            }
        }

        // Finding landmarks within 5m threshold from the main step
        Iterator<UiLandmark> iterator = landmarks.iterator();
        while (iterator.hasNext()) {
            UiLandmark landmark = iterator.next();

            double lowestDist = GeoHelper.calcDistance(stepPoints.get(0), landmark.getGeoCoordinate());

            // This is measured from the first point of the whole route, not of this step.
            landmark.setDistanceFromStart(GeoHelper.calcDistance(mEssentialRoute.getStepList().get(0).getPositionList().get(0),landmark.getGeoCoordinate()));

            // Distance is measured to the step's points only, not to the lines between them, so
            // sparse points can drop a landmark lying beside the path.
            for (int i = 1; i < stepPoints.size(); i++) {
                double currentDist = GeoHelper.calcDistance(stepPoints.get(i), landmark.getGeoCoordinate());
                if (currentDist < lowestDist) {
                    lowestDist = currentDist;
                }
            }

            if (lowestDist > 5) {
                iterator.remove();
            }
        }

        for(UiLandmark l : landmarks) {
            landmarkLogger.log(String.format(Locale.getDefault(), "The landmark: %s is on this route step", l.getId()));
        }

        landmarksByStep.put(appCurrentRouteStepIndex, landmarks);
    }

    /**
     * This is true when the landmark lies within 25 of the line from the node to the step's final
     * point.
     */
    private boolean isNodeOnDirection(UiLandmark landmark, UiNode node, EssentialMapManager.RouteStep step) {
        landmarkLogger.setMethod(LandmarkLogger.Method.isNodeOnDirection);

        LocationCoordinate stepFinalPoint = step.getPositionList().get(step.getPositionList().size() - 1);

        MathHelper.VectorCoordinate vectorOL = new MathHelper.VectorCoordinate(node.getGeoCoordinate(), landmark.getGeoCoordinate());
        MathHelper.VectorCoordinate vectorOE = new MathHelper.VectorCoordinate(node.getGeoCoordinate(), stepFinalPoint);

        double angle = MathHelper.getAngleBetweenVectors(vectorOL, vectorOE);

        landmarkLogger.log(String.format(Locale.getDefault(), "angle = %f", angle));
        landmarkLogger.log(String.format(Locale.getDefault(), "directionOL = %f", vectorOL.getDirection()), LandmarkLogger.Priority.LOW);
        landmarkLogger.log(String.format(Locale.getDefault(), "directionOE = %f", vectorOE.getDirection()), LandmarkLogger.Priority.LOW);

        return angle < 25;
    }

    /**
     * The node passes when the user is under 2 m from it and closer to it than to the landmark;
     * only then is direction checked. Node at 1.5 m and landmark at 4 m: direction is checked.
     * Node at 1.5 m and landmark at 1.2 m: false. The user-to-node distance is stored on the node
     * either way.
     */
    private boolean isNodeOnThreshold(UiLandmark landmark, UiNode node, LocationCoordinate userLocation, EssentialMapManager.RouteStep step) {
        landmarkLogger.setMethod(LandmarkLogger.Method.isNodeOnThreshold);
        boolean result = false;

        double distanceUserToNode = GeoHelper.calcDistance(userLocation, node.getGeoCoordinate());
        // Save it for later
        node.setDistanceUserToNode(distanceUserToNode);
        double distanceUserToLandmark = GeoHelper.calcDistance(userLocation, landmark.getGeoCoordinate());

        landmarkLogger.log(String.format(Locale.getDefault(), "distanceUserToNode = %f", distanceUserToNode), LandmarkLogger.Priority.MEDIUM);
        landmarkLogger.log(String.format(Locale.getDefault(), "distanceUserToLandmark = %f", distanceUserToLandmark), LandmarkLogger.Priority.MEDIUM);

        if (distanceUserToNode < 2 && distanceUserToNode < distanceUserToLandmark) {
            landmarkLogger.log(String.format(Locale.getDefault(), "Node: %s is on threshold", node.getId()));
            result = isNodeOnDirection(landmark, node, step);
        }

        return result;
    }

    /**
     * This is true when the landmark lies in the middle half of the step, measured from the step
     * start. With a length of 40 m, D1 is 10 and D2 is 30. A landmark 9.2 m away rounds up to 10
     * and counts as in the middle.
     */
    private boolean isLandmarkInTheMiddle(UiLandmark landmark, EssentialMapManager.RouteStep step) {
        landmarkLogger.setMethod(LandmarkLogger.Method.isLandmarkInTheMiddle);
        boolean result = false;
        double stepLength = step.getLength();
        double D1 = stepLength / 4;
        double D2 = D1 + stepLength / 2;

        List<LocationCoordinate> stepPoints = step.getPositionList();
        // The distance is rounded up and cast to int before the bounds check, so fractional
        // distances fall into the higher band.
        double distanceUserToLandmark = Math.ceil(GeoHelper.calcDistance(stepPoints.get(0), landmark.getGeoCoordinate()));

        if (((int) distanceUserToLandmark) >= D1 && ((int) distanceUserToLandmark) <= D2) {
            result = true;
            landmarkLogger.log("Landmark is between D1 and D3");
        }
        else if (!result && distanceUserToLandmark < D1) {
            landmarkLogger.log("Landmark is in D1");
            MathHelper.VectorCoordinate vectorOL = new MathHelper.VectorCoordinate(stepPoints.get(0), landmark.getGeoCoordinate());
            EssentialMapManager.RouteStep anotherStep = mEssentialRoute.getStepList().get(appCurrentRouteStepIndex + 1);
            MathHelper.VectorCoordinate vectorSS = new MathHelper.VectorCoordinate(stepPoints.get(0), anotherStep.getPositionList().get(0));
            double angle = MathHelper.getAngleBetweenVectors(vectorOL, vectorSS);
            landmarkLogger.log(String.format(Locale.getDefault(), "angle = %f", angle));
            result = angle < 25;
        }
        else if (distanceUserToLandmark > D2) {
            landmarkLogger.log("Landmark is in D4");
        }

        return result;
    }
}
