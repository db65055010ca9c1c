// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer. The view keeps
// the camera, the places added, the floor shown and the tracking mode, and calls its listeners on
// the main thread as the engine would. As the engine knows its places from the map bundle, loadMap
// reads "places.json" in the map path's folder (place id -> {"lat", "lng", "alt", "building",
// "floor"}; no floor: outside). Routes are straight segments between the request's positions and
// the known places; a place id it does not know fails the route.
package com.visioglobe.visiomoveessential;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.visioglobe.visiomoveessential.callbacks.VMEComputeRouteCallback;
import com.visioglobe.visiomoveessential.callbacks.VMEPlaceFilterCallback;
import com.visioglobe.visiomoveessential.enums.VMECameraMoveReason;
import com.visioglobe.visiomoveessential.enums.VMEFloorTransitionType;
import com.visioglobe.visiomoveessential.enums.VMELocationTrackingMode;
import com.visioglobe.visiomoveessential.enums.VMEManeuverType;
import com.visioglobe.visiomoveessential.enums.VMEPlaceAltitudeMode;
import com.visioglobe.visiomoveessential.enums.VMEPlaceAnchorMode;
import com.visioglobe.visiomoveessential.enums.VMEPlaceDisplayMode;
import com.visioglobe.visiomoveessential.enums.VMEViewMode;
import com.visioglobe.visiomoveessential.listeners.VMECameraListener;
import com.visioglobe.visiomoveessential.listeners.VMELifeCycleListener;
import com.visioglobe.visiomoveessential.listeners.VMEMapListener;
import com.visioglobe.visiomoveessential.listeners.VMEPlaceListener;
import com.visioglobe.visiomoveessential.models.VMECameraContext;
import com.visioglobe.visiomoveessential.models.VMECameraUpdate;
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

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The view extends a plain View and overrides no drawing, so no map appears on screen, unlike the
 * library view, which renders the map itself; only the listener calls show what happens.
 */
public class VMEMapView extends View {
    /** Walking speed used for route durations, in meters per second. */
    public static final double WALKING_SPEED = 1.2;

    private final Handler main = new Handler(Looper.getMainLooper());
    private VMEPlaceListener placeListener;
    private VMEMapListener mapListener = new VMEMapListener();
    private VMELifeCycleListener lifeCycleListener = new VMELifeCycleListener();
    private VMECameraListener cameraListener;
    private VMELocationTrackingMode trackingMode = VMELocationTrackingMode.NONE;
    private boolean navigationHeaderVisible = true;

    /** Place id to position; null for a place known only by its data. */
    private final Map<String, VMEPosition> places = new LinkedHashMap<>();
    private final Map<String, Float> placeSizes = new LinkedHashMap<>();
    private VMESceneContext scene = new VMESceneContext();
    private VMEViewMode viewMode = VMEViewMode.GLOBAL;
    private VMECameraContext camera = new VMECameraContext(new VMEPosition(0, 0, 0), 100, 0, 0);
    private VMECameraMoveReason moveReason = VMECameraMoveReason.API;
    private String mapPath;

    public VMEMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static String getVersion() {
        return "stand-in";
    }

    /**
     * These are empty because nothing here renders, whereas the library view pauses and resumes
     * its map engine with them.
     */
    public void onPause() { }

    public void onResume() { }

    public void setPlaceListener(VMEPlaceListener listener) { placeListener = listener; }

    public void setMapListener(VMEMapListener listener) { mapListener = listener; }

    public void setLifeCycleListener(VMELifeCycleListener listener) { lifeCycleListener = listener; }

    public void setCameraListener(VMECameraListener listener) { cameraListener = listener; }

    public VMELocationTrackingMode getLocationTrackingMode() { return trackingMode; }

    public void setLocationTrackingMode(VMELocationTrackingMode mode) { trackingMode = mode; }

    public void setCompassHeadingMarkerVisible(boolean visible) { }

    public void setMapHash(String hash) { }

    public void setMapSecretCode(int code) { }

    public void setMapPath(String path) { mapPath = path; }

    public void setPromptUserToDownloadMap(boolean prompt) { }

    public void setSelectorViewVisible(boolean visible) { }

    public void setNavigationHeaderViewVisible(boolean visible) { navigationHeaderVisible = visible; }

    public boolean getNavigationHeaderViewVisible() { return navigationHeaderVisible; }

    /** Engine start, map loaded, the global scene shown, focus on the map. */
    public void loadMap() {
        try {
            File file = new File(Uri.parse(mapPath).getPath(), "places.json");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject p = json.getJSONObject(id);
                places.put(id, new VMEPosition(p.getDouble("lat"), p.getDouble("lng"), p.optDouble("alt", 0),
                        new VMESceneContext(p.optString("building"), p.optString("floor"))));
            }
        } catch (Exception e) {
            Log.w("VMEMapView", "No places in the map bundle at " + mapPath + ": " + e);
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                lifeCycleListener.mapDidInitializeEngine(VMEMapView.this);
                lifeCycleListener.mapDidLoad(VMEMapView.this);
                mapListener.mapSceneDidUpdate(VMEMapView.this, scene, viewMode);
                lifeCycleListener.mapDidGainFocus(VMEMapView.this);
            }
        });
    }

    public void unloadMap() {
        places.clear();
        placeSizes.clear();
    }

    public void setFocusOnMap() { }

    public VMECameraContext getCameraContext() { return camera; }

    public VMECameraMoveReason getCameraMoveReason() { return moveReason; }

    /**
     * The camera moves at once through updateCamera with no animation, whereas the library eases
     * it to its new place over time; listeners still get one camera move callback.
     */
    public void animateCamera(VMECameraUpdate update) { updateCamera(update); }

    public void updateCamera(VMECameraUpdate update) {
        VMEPosition target = camera.getTarget();
        VMESceneContext newScene = scene;
        for (Object t : update.targets == null ? Collections.emptyList() : update.targets) {
            if (t instanceof VMEPosition) {
                target = (VMEPosition) t;
                newScene = target.getScene();
            } else if (places.get(t) != null) {
                target = places.get(t);
                newScene = target.getScene();
            } else if (t instanceof String && !places.containsKey(t)) {
                // Not a place: a floor id, a building id (its lowest floor a place lies on), or "outside"
                newScene = ((String) t).equalsIgnoreCase("outside") ? new VMESceneContext()
                        : new VMESceneContext(scene.getBuildingID(), (String) t);
                VMEPosition lowest = null;
                for (VMEPosition p : places.values()) {
                    if (p != null && !p.getScene().isOutside() && (p.getScene().getFloorID().equals(t) || p.getScene().getBuildingID().equals(t))
                            && (lowest == null || p.getAltitude() < lowest.getAltitude())) lowest = p;
                }
                if (lowest != null) newScene = lowest.getScene();
            }
        }
        double altitude = update.distanceRange != null ? update.distanceRange.max : camera.getAltitude();
        double bearing = camera.getBearing();
        if (update.heading != null && update.heading.heading != null) bearing = update.heading.heading;
        VMEViewMode mode = update.viewMode != null ? update.viewMode : viewMode;
        moveCamera(new VMECameraContext(target, altitude, bearing, camera.getPitch()), newScene, mode, VMECameraMoveReason.API);
    }

    private void moveCamera(VMECameraContext newCamera, final VMESceneContext newScene, final VMEViewMode mode, VMECameraMoveReason reason) {
        final boolean sceneChanged = !newScene.equals(scene) || mode != viewMode;
        camera = newCamera;
        scene = newScene;
        viewMode = mode;
        moveReason = reason;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (cameraListener != null) cameraListener.mapCameraDidMove(VMEMapView.this);
                if (sceneChanged) mapListener.mapSceneDidUpdate(VMEMapView.this, newScene, mode);
            }
        });
    }

    /** The blue dot: in FOLLOW mode the camera goes to it. */
    public void updateLocation(VMELocation vmeLocation) {
        // Only the camera follows the location; no position marker is drawn, unlike the library,
        // which shows the user's position on the map.
        if (trackingMode == VMELocationTrackingMode.FOLLOW && vmeLocation.getPosition() != null) {
            VMEPosition p = vmeLocation.getPosition();
            moveCamera(new VMECameraContext(p, camera.getAltitude(), vmeLocation.getBearing(), camera.getPitch()),
                    p.getScene(), viewMode, VMECameraMoveReason.API);
        }
    }

    public VMELocation createLocationFromLocation(Location l) {
        return new VMELocation(createPositionFromLocation(l), l.getBearing(), l.getAccuracy());
    }

    /** The stand-in has no floor geometry: a position lies on the floor shown. */
    public VMEPosition createPositionFromLocation(Location l) {
        return new VMEPosition(l.getLatitude(), l.getLongitude(), l.getAltitude(), scene);
    }

    public boolean addPlace(String id, Uri icon, JSONObject data, VMEPosition position, VMEPlaceSize size,
                            VMEPlaceAnchorMode anchorMode, VMEPlaceAltitudeMode altitudeMode, VMEPlaceDisplayMode displayMode,
                            VMEPlaceOrientation orientation, VMEPlaceVisibilityRamp ramp) {
        if (places.get(id) != null) return false;
        places.put(id, position);
        placeSizes.put(id, size.meters);
        return true;
    }

    /**
     * The animated flag is ignored, so the place jumps to its new position, and an id that was
     * never added is not created.
     */
    public void setPlacePosition(String id, VMEPosition position, boolean animated) {
        if (places.containsKey(id)) places.put(id, position);
    }

    public void removePlace(String id) {
        places.remove(id);
        placeSizes.remove(id);
    }

    public List<String> queryAllPlaceIDs() {
        return new ArrayList<>(places.keySet());
    }

    /** Registers the ids under "places"; data alone gives a place no position. */
    public void updatePlaceData(JSONObject data) {
        JSONObject p = data.optJSONObject("places");
        if (p == null) return;
        for (Iterator<String> it = p.keys(); it.hasNext(); ) {
            String id = it.next();
            if (!places.containsKey(id)) places.put(id, null);
        }
    }

    /** A tap: the view shows the camera target at its centre, camera altitude meters to each side. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lifting counts as a tap, and every touch event is consumed, so drags and
        // pinches neither pan nor zoom the camera as they would in the library.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        double metersPerPixel = getWidth() == 0 ? 0 : 2 * camera.getAltitude() / getWidth();
        double east = (event.getX() - getWidth() / 2.0) * metersPerPixel;
        double north = (getHeight() / 2.0 - event.getY()) * metersPerPixel;
        VMEPosition t = camera.getTarget();
        final VMEPosition tapped = new VMEPosition(t.getLatitude() + north / 111320.0,
                t.getLongitude() + east / (111320.0 * Math.cos(Math.toRadians(t.getLatitude()))), t.getAltitude(), scene);
        String placeId = null;
        for (Map.Entry<String, VMEPosition> e : places.entrySet()) {
            VMEPosition p = e.getValue();
            if (p != null && p.getScene().equals(scene)
                    && p.distanceTo(tapped) <= Math.max(2, placeSizes.containsKey(e.getKey()) ? placeSizes.get(e.getKey()) : 0)) {
                placeId = e.getKey();
            }
        }
        final String selected = placeId;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (selected != null && placeListener != null) placeListener.mapDidSelectPlace(VMEMapView.this, selected, places.get(selected));
                mapListener.mapDidReceiveTapGesture(VMEMapView.this, tapped);
            }
        });
        return true;
    }

    public void computeRoute(final VMERouteRequest request, final VMEComputeRouteCallback callback) {
        final List<VMEPosition> points = new ArrayList<>();
        String error = null;
        List<Object> all = new ArrayList<>();
        all.add(request.origin);
        all.addAll(request.destinations);
        for (Object o : all) {
            VMEPosition p = o instanceof String ? places.get(o) : (VMEPosition) o;
            if (p == null) {
                error = "Unknown place id: " + o;
                break;
            }
            points.add(p);
        }
        final String failure = error;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    callback.computeRouteDidFail(VMEMapView.this, request, failure);
                    return;
                }
                VMERouteResult result = route(points, request.destinations, request.accessible);
                if (callback.computeRouteDidFinish(VMEMapView.this, request, result)) {
                    lifeCycleListener.mapDidDisplayRoute(VMEMapView.this, result);
                }
            }
        });
    }

    /** Start (a path of no length: its callers read two points), one straight segment per destination, a stop at each waypoint, end. */
    private VMERouteResult route(List<VMEPosition> points, List<Object> destinations, boolean accessible) {
        List<VMESegment> segments = new ArrayList<>();
        segments.add(new VMESegment(Arrays.asList(points.get(0), points.get(0)), 0, 0, VMEFloorTransitionType.NONE, VMEManeuverType.START));
        for (int i = 1; i < points.size(); i++) {
            VMEPosition a = points.get(i - 1), b = points.get(i);
            double length = a.distanceTo(b);
            VMEManeuverType maneuver = VMEManeuverType.GO_STRAIGHT;
            VMEFloorTransitionType transition = VMEFloorTransitionType.NONE;
            if (!a.getScene().equals(b.getScene()) && !a.getScene().isOutside() && !b.getScene().isOutside()) {
                maneuver = b.getAltitude() >= a.getAltitude() ? VMEManeuverType.GO_UP : VMEManeuverType.GO_DOWN;
                transition = accessible ? VMEFloorTransitionType.ELEVATOR : VMEFloorTransitionType.STAIRWAY;
            }
            List<VMEPosition> path = new ArrayList<>();
            path.add(a);
            path.add(b);
            segments.add(new VMESegment(path, length, length / WALKING_SPEED, transition, maneuver));
            segments.add(new VMESegment(Collections.singletonList(b), 0, 0, VMEFloorTransitionType.NONE,
                    i == points.size() - 1 ? VMEManeuverType.END : VMEManeuverType.WAYPOINT));
        }
        return new VMERouteResult(segments, new ArrayList<>(destinations));
    }

    /** One route per restricted place id the view knows with a position, then the callback. */
    public void queryPlaces(final VMEPlaceFilter filter, final VMEPlaceFilterCallback callback) {
        final List<VMERouteResult> results = new ArrayList<>();
        for (String id : filter.placeIDs == null ? new ArrayList<>(places.keySet()) : filter.placeIDs) {
            VMEPosition p = places.get(id);
            if (p != null) {
                List<VMEPosition> points = new ArrayList<>();
                points.add(filter.from);
                points.add(p);
                results.add(route(points, Collections.<Object>singletonList(id), false));
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.placeFilterDidFinish(VMEMapView.this, filter, results);
            }
        });
    }
}
