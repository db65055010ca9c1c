/*
 * Combines two maps in one fragment: an indoor map from the EssentialMap SDK and an outdoor
 * GoogleMap, both looked up by tag among the child fragments when the view is created. Each map's
 * ready callback sets a readiness flag and forwards to an optional MapReadyListener, and callers
 * must wait for it before using getInsideMap or getOutsideMap. Showing one map makes its container
 * in the activity visible and the other container invisible. For the indoor map, two stacks save
 * and restore camera viewpoints, either a location or a floor id. For outdoor routes,
 * outsideMapRouteLegCalculate requests directions and hands the result to a listener, and
 * outsideMapLegDisplayDirectionResult frames the camera on the route bounds and draws one polyline
 * in place of the previous one.
 */
package com.evmetia.medinav3.map;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.utils.MathHelper;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.map.enums.FloorChangeType;
import com.evmetia.sdk.map.enums.ManeuverTypeEnum;
import com.evmetia.sdk.map.manager.OutsideNavigationEventListener;
import com.evmetia.sdk.map.manager.impl.EssentialMapFragment;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;
import com.evmetia.sdk.map.model.Waypoint;
import com.evmetia.sdk.map.utils.GoogleDirectionHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixedMapFragment extends BaseAppFragment implements EssentialMapFragment.OnMapReadyListener, OnMapReadyCallback {

    public static final String TAG = MixedMapFragment.class.getSimpleName();
    public static final String MAP_MODE_INSIDE = "inside";
    public static final String MAP_MODE_OUTSIDE = "outside";
    public static final String MAP_MODE_BOTH = "both";

    /**
     * Defaults to both. setMapMode stores the string as passed, even one that matches none of the
     * three constants, and getMapMode returns it unchanged.
     */
    private String mapMode = MAP_MODE_BOTH;

    // *********************************************************************************************
    // GENERAL STUFF
    // *********************************************************************************************

    public String getMapMode() {
        return mapMode;
    }

    /**
     * A null argument throws NullPointerException at the first equalsIgnoreCase call, before
     * anything is stored.
     */
    public void setMapMode(String mapMode) {
        if (mapMode.equalsIgnoreCase(MAP_MODE_INSIDE)) {
        } else if (mapMode.equalsIgnoreCase(MAP_MODE_OUTSIDE)) {
        } else if (mapMode.equalsIgnoreCase(MAP_MODE_BOTH)) {
        }

        this.mapMode = mapMode;
    }



    // *********************************************************************************************
    // TYPES
    // *********************************************************************************************

    public interface MapReadyListener {
        /**
         * Called from onMapReady() for the SDK map, and only while the activity exists and is not
         * finishing. onOutsideMapReady is called from onMapReady(GoogleMap) with no such activity
         * check.
         */
        void onInsideMapReady(MixedMapFragment instance);
        void onOutsideMapReady(MixedMapFragment instance);
    }

    // *********************************************************************************************
    // VARIABLES
    // *********************************************************************************************

    private MapReadyListener mapReadyListener;
    /**
     * Maneuver type mapped to a drawable resource id, filled in onCreate. A type whose drawable
     * does not resolve has no entry, so insideMapGetManeuverIcon falls back for it.
     */
    private final Map<ManeuverTypeEnum, Integer> maneuverIcons = new HashMap<>();
    /**
     * Saved indoor camera locations in last-in, first-out order. popCameraViewpoint empties this
     * stack before it looks at floorStack.
     */
    private final Stack<LocationCoordinate> cameraStack = new Stack<>();
    /**
     * Saved floor map ids, pushed only when no last known location was available at push time.
     */
    private final Stack<String> floorStack = new Stack<>();




    /**
     * Ready events that fire before a listener is set are not replayed, but the state can still be
     * polled through insideIsMapReady and outsideMapIsReady.
     */
    public void setMapReadyListener(MapReadyListener mapReadyListener) {
        this.mapReadyListener = mapReadyListener;
    }

    // *********************************************************************************************
    // VIEW INITIALIZATION
    // *********************************************************************************************

    private void initManeuverIcon(ManeuverTypeEnum maneuverTypeEnum, String drawableName) {
        // A result of 0 is treated as "no such drawable", so that maneuver type gets no entry.
        int resId = App.helper().getDrawable(drawableName);
        if (resId != 0) {
            maneuverIcons.put(maneuverTypeEnum, resId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared first so the map holds only the entries registered below.
        maneuverIcons.clear();
        initManeuverIcon(ManeuverTypeEnum.START, "transit_instruction_start");
        initManeuverIcon(ManeuverTypeEnum.END, "transit_instruction_end");
        initManeuverIcon(ManeuverTypeEnum.GO_STRAIGHT, "transit_instruction_go_straight");
        initManeuverIcon(ManeuverTypeEnum.GO_UP, "transit_instruction_go_up");
        initManeuverIcon(ManeuverTypeEnum.GO_DOWN, "transit_instruction_go_down");
        initManeuverIcon(ManeuverTypeEnum.TURN_LEFT, "transit_instruction_turn_left");
        initManeuverIcon(ManeuverTypeEnum.TURN_RIGHT, "transit_instruction_turn_right");
        initManeuverIcon(ManeuverTypeEnum.TURN_GENTLE_LEFT, "transit_instruction_turn_gentle_left");
        initManeuverIcon(ManeuverTypeEnum.TURN_GENTLE_RIGHT, "transit_instruction_turn_gentle_right");
        initManeuverIcon(ManeuverTypeEnum.TURN_SHARP_LEFT, "transit_instruction_turn_sharp_left");
        initManeuverIcon(ManeuverTypeEnum.TURN_SHARP_RIGHT, "transit_instruction_turn_sharp_right");
        initManeuverIcon(ManeuverTypeEnum.UTURN_LEFT, "transit_instruction_uturn_left");
        initManeuverIcon(ManeuverTypeEnum.UTURN_RIGHT, "transit_instruction_uturn_right");
        // CHANGE_LAYER reuses the go-straight drawable, and WAYPOINT below reuses the end
        // drawable.
        initManeuverIcon(ManeuverTypeEnum.CHANGE_LAYER, "transit_instruction_go_straight");
        initManeuverIcon(ManeuverTypeEnum.CHANGE_MODALITY, "transit_instruction_modality_change");
        initManeuverIcon(ManeuverTypeEnum.WAYPOINT, "transit_instruction_end");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The child maps are looked up by tag right after inflation. A map not found at this point
        // is never wired to its ready callback by this class.
        View view = inflater.inflate(R.layout.fragment_mixed_map, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View rootView) {
        insideMapFragment = (EssentialMapFragment) getChildFragmentManager().findFragmentByTag(INSIDE_MAP_TAG);
        if (insideMapFragment != null) {
            insideMapInitialize();
        }

        outsideMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(OUTSIDE_MAP_TAG);
        if (outsideMapFragment != null) {
            // The Google map is only requested when Play services reports SUCCESS. Otherwise
            // outsideMapReady stays false and getOutsideMap keeps returning null.
            if (outsideMapIsAvailable()) {
                outsideMapInitialize();
            }
        }
    }

    public void hideMaps() {
        // Looks the containers up in the activity's view tree, not in this fragment's view. GONE
        // removes them from layout, whereas the show methods hide the other container with
        // INVISIBLE, which keeps its space.
        LinearLayout outsind = (LinearLayout) getActivity().findViewById(R.id.outsideMapContainer);
        LinearLayout insind = (LinearLayout) getActivity().findViewById(R.id.insideMapContainer);

        if (outsind != null) {
            outsind.setVisibility(View.GONE);
        }

        if (insind != null) {
            insind.setVisibility(View.GONE);
        }
    }

    // *********************************************************************************************
    // INSIDE MAP (SDK)
    // *********************************************************************************************

    private static final String INSIDE_MAP_TAG = "MixedMapFragment_InsideMap";
    private EssentialMapFragment insideMapFragment;
    private boolean insideMapReady = false;

    /**
     * @return The internal map
     */
    public EssentialMapManager getInsideMap() {
        // Null until initViews has found the inside child fragment.
        if (insideMapFragment == null) return null;
        return insideMapFragment.getMapManager();
    }

    public EssentialMapFragment getInsideMapFragment() {
        return insideMapFragment;
    }

    public boolean insideIsMapReady() {
        return insideMapReady;
    }

    public boolean insideIsMapVisible() {
        LinearLayout lymMapContainer = (LinearLayout) getActivity().findViewById(R.id.insideMapContainer);
        if (lymMapContainer != null)
            return lymMapContainer.getVisibility() == View.VISIBLE;
        else
            return false;
    }

    /**
     * The flag is set before the activity check, so insideIsMapReady reports true even when the
     * listener call is skipped for a finishing activity.
     */
    @Override
    public void onMapReady() {
        Log.d(TAG, "VGE::onMapReady");
        insideMapReady = true;
        if (getActivity() == null || getActivity().isFinishing())
            return;

        if (mapReadyListener != null) {
            mapReadyListener.onInsideMapReady(this);
        }
    }

    @Override
    public void onMapNotReady() {
        Log.d(TAG, "VGE::onMapNotReady");
        // While false, pushCameraViewpoint and popCameraViewpoint do nothing.
        insideMapReady = false;
    }

    private void insideMapInitialize() {
        if (insideMapFragment != null) {
            insideMapFragment.setOnMapReadyListener(this);
        }
    }

    /**
     * Shows the inside map view
     */
    public void insideMapShow() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;

        LinearLayout lymMapContainer = (LinearLayout) activity.findViewById(R.id.insideMapContainer);
        if (lymMapContainer != null) {
            lymMapContainer.setVisibility(View.VISIBLE);
            LinearLayout lymOutsideMapContainer = (LinearLayout) activity.findViewById(R.id.outsideMapContainer);
            lymOutsideMapContainer.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isInsideMapVisible() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        boolean isVisible = false;
        LinearLayout lymMapContainer = (LinearLayout) activity.findViewById(R.id.insideMapContainer);
        if (lymMapContainer != null) {
            isVisible = lymMapContainer.getVisibility() == View.VISIBLE;
        }
        return isVisible;
    }

    /**
     * Special cases only apply to types already in maneuverIcons. Example: GO_UP with ELEVATOR
     * returns the elevator-up drawable, while GO_UP with any other floor change type falls through
     * to the standard GO_UP entry. A type with no entry returns the GO_STRAIGHT entry instead.
     */
    public int insideMapGetManeuverIcon(EssentialMapManager.RouteStep step) {
        if (maneuverIcons.containsKey(step.getManeuverType())) {
            // Handle special cases
            if (step.isManeuverType(ManeuverTypeEnum.GO_UP)) {
                if (step.getFloorChangeType() == FloorChangeType.ELEVATOR) {
                    return App.helper().getDrawable("transit_instruction_elevator_up");
                } else if (step.getFloorChangeType() == FloorChangeType.ESCALATOR) {
                    return App.helper().getDrawable("transit_instruction_escalator_up");
                } else if (step.getFloorChangeType() == FloorChangeType.STAIRWAY) {
                    return App.helper().getDrawable("transit_instruction_stairs_up");
                }
            } else if (step.isManeuverType(ManeuverTypeEnum.GO_DOWN)) {
                if (step.getFloorChangeType() == FloorChangeType.ELEVATOR) {
                    return App.helper().getDrawable("transit_instruction_elevator_down");
                } else if (step.getFloorChangeType() == FloorChangeType.ESCALATOR) {
                    return App.helper().getDrawable("transit_instruction_escalator_down");
                } else if (step.getFloorChangeType() == FloorChangeType.STAIRWAY) {
                    return App.helper().getDrawable("transit_instruction_stairs_down");
                }
            }

            // Return standard mappings
            return maneuverIcons.get(step.getManeuverType());
        }

        // Fallback case
        return maneuverIcons.get(ManeuverTypeEnum.GO_STRAIGHT);
    }


    /**
     * Prefers the last known location, fetched with a true flag. Only when that is null does it
     * save the current floor id instead.
     */
    public void pushCameraViewpoint() {
        if (!insideIsMapReady()) return;

        LocationCoordinate coordinate = LocationUtils.getLastLocation(getActivity(), true);
        if (coordinate != null) {
            cameraStack.push(coordinate);
        } else {
            // Store the current floor's map id
            String floorMapId = getInsideMap().cameraGetCurrentFloor();
            // A non-empty floor id is pushed as is. An empty id is replaced by the default floor
            // from the UI map, or from the "map_default_layer_map_id" config value. A null id
            // satisfies neither branch, so nothing is pushed.
            if (!TextUtils.isEmpty(floorMapId)) {
                floorStack.push(floorMapId);
            } else if ("".equals(floorMapId)) {
                if(App.ui().getMap() != null && !TextUtils.isEmpty(App.ui().getMap().getDefaultFloorMapId())) {
                    floorMapId = App.ui().getMap().getDefaultFloorMapId();
                } else {
                    floorMapId = App.config().getString("map_default_layer_map_id");
                }
                floorStack.push(floorMapId);
            }
        }
    }

    /**
     * Locations always win over floors. Example: push with no location saves floor F, then a push
     * with a location saves L. The first pop looks at L, and only the second pop shows floor F.
     */
    public void popCameraViewpoint() {
        if (!insideIsMapReady()) return;

        if (!cameraStack.empty()) {
            // Retrieve the last location and center the map on it
            LocationCoordinate coordinate = cameraStack.pop();
            getInsideMap().cameraLookAtLocation(coordinate, true);
        } else if (!floorStack.empty()) {
            // Retrieve the last floor id
            String floorMapId = floorStack.pop();
            getInsideMap().cameraShowFloor(floorMapId, true);
        }
    }


    // *********************************************************************************************
    // OUTSIDE MAP (GoogleMap)
    // *********************************************************************************************

    private static final String OUTSIDE_MAP_TAG = "MixedMapFragment_OutsideMap";
    /**
     * Null until onMapReady(GoogleMap) runs, so the route methods below need the outside map to be
     * ready first.
     */
    private GoogleMap outsideMap;
    private SupportMapFragment outsideMapFragment;
    private boolean outsideMapReady = false;
    /**
     * The single route line currently drawn, kept so the next displayed route can remove it.
     */
    private Polyline lastPolyLine = null;

    public GoogleMap getOutsideMap() {
        return outsideMap;
    }

    public SupportMapFragment getOutsideMapFragment() {
        return outsideMapFragment;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "GoogleMap::onMapReady");
        outsideMap = googleMap;
        outsideMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        outsideMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        outsideMap.getUiSettings().setMapToolbarEnabled(false);
        outsideMapReady = true;
        if (mapReadyListener != null) {
            mapReadyListener.onOutsideMapReady(this);
        }
    }

    public boolean outsideMapIsAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS;
    }

    public boolean outsideMapIsReady() {
        return outsideMapReady;
    }

    // Requests the Google map asynchronously after a short delay
    private void outsideMapInitialize() {
        // Handler() binds to the looper of the calling thread, here the one running onCreateView.
        // getMapAsync runs 500 ms later, and its result arrives in onMapReady(GoogleMap).
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                outsideMapFragment.getMapAsync(MixedMapFragment.this);
            }
        }, 500);
    }

    /**
     * Shows the outside map view
     */
    public void outsideMapShow() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;

        LinearLayout lymMapContainer = (LinearLayout) activity.findViewById(R.id.outsideMapContainer);
        if (lymMapContainer != null) {
            lymMapContainer.setVisibility(View.VISIBLE);
            LinearLayout lymInsideMapContainer = (LinearLayout) activity.findViewById(R.id.insideMapContainer);
            lymInsideMapContainer.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isOutsideMapVisible() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        boolean isVisible = false;
        LinearLayout lymMapContainer = (LinearLayout) activity.findViewById(R.id.outsideMapContainer);
        if (lymMapContainer != null) {
            isVisible = lymMapContainer.getVisibility() == View.VISIBLE;
        }
        return isVisible;
    }

    public boolean outsideMapLegDisplayDirectionResult(GoogleDirectionHelper.DirectionResult result, boolean useNorthUp) {
        // Delegates with a fixed default colour value for the polyline.
        return outsideMapLegDisplayDirectionResult(-1610612481, result, useNorthUp);
    }

    /**
     * Returns true only after the camera has been animated and the route drawn. Each failure path
     * returns false, and most of them also show a toast.
     */
    public boolean outsideMapLegDisplayDirectionResult(int color, GoogleDirectionHelper.DirectionResult result, boolean useNorthUp) {
        JSONObject json = null;

        // A null result, an empty JSON string or unparsable JSON all end in a false return. Only
        // the parse error is logged.
        if (result != null) {
            String jsonResults = result.getJsonResultAsString();
            if (!TextUtils.isEmpty(jsonResults)) {
                try {
                    json = new JSONObject(jsonResults);
                } catch (JSONException ex) {
                    Log.e(TAG, "Google DirectionResult error", ex);
                    return false;
                }
            } else {
                json = null;
            }
        }

        if (json == null) {
            return false;
        }

        try {
            String status = json.getString("status");
            if (status != null) {
                // Any status other than "OK" is shown with the status appended. A missing "status"
                // key throws JSONException, which the outer catch handles.
                if (!status.equals("OK")) {
                    String errorMessage = getString(R.string.there_was_an_error_calculating_route);
                    errorMessage += " " + status;
                    Toast.makeText(App.get(), errorMessage, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            // Only the first route is used. Its first and last points give the start and
            // destination used for the heading.
            List<List<LocationCoordinate>> routes = result.getRoutePoints();
            if (routes.isEmpty()) {
                Toast.makeText(App.get(), getString(R.string.no_routes_available), Toast.LENGTH_SHORT).show();
                return false;
            } else {
                List<LocationCoordinate> pts = routes.get(0);

                LatLng start = new LatLng(pts.get(0).getLatitude(), pts.get(0).getLongitude());
                LatLng destination = new LatLng(pts.get(pts.size() - 1).getLatitude(), pts.get(pts.size() - 1).getLongitude());

                // The camera bounds come from routes[0].bounds in the raw JSON, not from the
                // decoded points.
                JSONArray routeArray = json.getJSONArray("routes");
                JSONObject routes2 = routeArray.getJSONObject(0);
                JSONObject poly = routes2.getJSONObject("bounds");
                JSONObject ne = poly.getJSONObject("northeast");
                JSONObject sw = poly.getJSONObject("southwest");
                LatLng northEast = new LatLng(ne.getDouble("lat"), ne.getDouble("lng"));
                LatLng southWest = new LatLng(sw.getDouble("lat"), sw.getDouble("lng"));

                // The fragment's root view supplies the measured pixel size for the zoom
                // calculation. Without it the method gives up.
                View figureOutsideBounds = getView();
                if (figureOutsideBounds == null) {
                    Toast.makeText(App.get(), getString(R.string.error_calculating_desired_route, status), Toast.LENGTH_SHORT).show();
                    return false;
                }

                LatLngBounds bounds = LatLngBounds.builder().include(southWest).include(northEast).build();
                CameraPosition.Builder positionBuilder = new CameraPosition.Builder();

                // The bearing is set to the heading from start to destination, so the direction of
                // travel points up. With north up, the bearing stays at the builder's default.
                if (!useNorthUp) {
                    double heading = MathHelper.computeHeading(new LocationCoordinate(start.latitude, start.longitude), new LocationCoordinate(destination.latitude, destination.longitude));
                    positionBuilder.bearing((float) heading);
                }

                CameraPosition position = positionBuilder
                        .tilt(0)
                        .target(bounds.getCenter())
                        .zoom(outsideMapGetBoundsZoomLevel(bounds, figureOutsideBounds.getMeasuredWidth(), figureOutsideBounds.getMeasuredHeight()))
                        .build();

                CameraUpdate update = CameraUpdateFactory.newCameraPosition(position);

                getOutsideMap().animateCamera(update);

                // If there is one polyline drawn
                if (lastPolyLine != null) {
                    // Remove it from the map
                    lastPolyLine.remove();
                }

                // The previous line is removed first so only one route is shown at a time. Its
                // width is 8, converted from dp to pixels.
                lastPolyLine = getOutsideMap().addPolyline(
                        outsideMapGetPolyline(pts, 8, color)
                );

                return true;
            }
        } catch (JSONException e) {
            Toast.makeText(App.get(), getString(R.string.error_calculating_desired_route, ""), Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Error while reading Google DirectionResult", e);
            return false;
        }
    }

    /**
     * The latitude fraction is the difference of the MathHelper.latRad values divided by π. The
     * longitude span has 360 added when negative, so bounds that cross the antimeridian still get
     * a positive fraction. The world width is 256 scaled by screen density. The smaller of the two
     * zooms is used, capped at 21. Example: width 1080 px at density 3 gives world 768 px; a
     * longitude fraction of 0.01 gives log2(140.6) ≈ 7.13, which becomes zoom 7.
     */
    private int outsideMapGetBoundsZoomLevel(LatLngBounds bounds, int mapWidthPx, int mapHeightPx) {
        final int GLOBE_WIDTH = 256;
        int ZOOM_MAX = 21;
        LatLng ne = bounds.northeast;
        LatLng sw = bounds.southwest;

        double latFraction = (MathHelper.latRad(ne.latitude) - MathHelper.latRad(sw.latitude)) / Math.PI;
        double lngDiff = ne.longitude - sw.longitude;
        double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;

        double latZoom = outsideMapCalcZoom(mapHeightPx, (int) (GLOBE_WIDTH * getResources().getDisplayMetrics().density), latFraction);
        double lngZoom = outsideMapCalcZoom(mapWidthPx, (int) (GLOBE_WIDTH * getResources().getDisplayMetrics().density), lngFraction);

        int zoom = Math.min((int) latZoom, (int) lngZoom);
        return Math.min(zoom, ZOOM_MAX);
    }

    /**
     * Floor of log2(mapPx / worldPx / fraction). A fraction of 0, as for bounds around a single
     * point, gives infinity, which the int cast turns into Integer.MAX_VALUE, so the caller's cap
     * returns 21.
     */
    private double outsideMapCalcZoom(int mapPx, int worldPx, double fraction) {
        final double LN2 = 0.693147180559945309417;
        return Math.floor(Math.log((double) mapPx / worldPx / fraction) / LN2);
    }

    private PolylineOptions outsideMapGetPolyline(List<LocationCoordinate> waypoints, int width, int color) {
        // requireNonNull throws if the fragment is no longer attached to a context.
        PolylineOptions plo = new PolylineOptions()
                .width(SysHelper.dpToPx(Objects.requireNonNull(getContext()), width))
                .color(color);

        for (LocationCoordinate i : waypoints) {
            plo.add(new LatLng(i.getLatitude(), i.getLongitude()));
        }

        return plo;
    }

    public void outsideMapRouteLegCalculate(final LocationCoordinate start, final LocationCoordinate destination, final OutsideNavigationEventListener listener) {
        // Same request with no intermediate waypoints.
        outsideMapRouteLegCalculate(start, destination, null, listener);
    }

    public void outsideMapRouteLegCalculate(final LocationCoordinate start, final LocationCoordinate destination, List<Waypoint> waypoints, final OutsideNavigationEventListener listener) {
        LatLng startPoint = new LatLng(start.getLatitude(), start.getLongitude());
        // Jumps the camera to the start at zoom 12 immediately, before any response. This needs
        // getOutsideMap to be non-null.
        getOutsideMap().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(startPoint).zoom(12)
                .build()));

        GoogleDirectionHelper.DirectionRequest request = new GoogleDirectionHelper.DirectionRequest(new String(Base64.decode("QUl6YVN5Q2dvSTJ3N3pTUzBDV3B5dnVrYjJfdGNoX2lhSDdrNy1B", Base64.DEFAULT)));

        request.setStart(start);
        request.setDestination(destination);

        // Each waypoint becomes an android Location carrying the coordinate's provider name,
        // altitude, latitude and longitude. A null or empty list leaves the request without
        // waypoints.
        if (waypoints != null && !waypoints.isEmpty()) {
            ArrayList<Location> gpsWaypoints = new ArrayList<>();
            for (Waypoint waypoint : waypoints) {
                LocationCoordinate coordinate = waypoint.getLocation();
                Location loc = new Location(coordinate.getProviderName());
                loc.setAltitude(coordinate.getAltitude());
                loc.setLongitude(coordinate.getLongitude());
                loc.setLatitude(coordinate.getLatitude());
                gpsWaypoints.add(loc);
            }
            request.setWayPoints(gpsWaypoints);
        }

        GoogleDirectionHelper directions = new GoogleDirectionHelper();
        // Nothing is drawn here; a usable result goes to the listener only. A response after the
        // activity is gone is dropped, a null result shows the network toast, and a result with no
        // legs shows the route-failure toast.
        directions.getDirections(request, new GoogleDirectionHelper.OnDirectionResponseListener() {
            @Override
            public void onStart() {
                Toast.makeText(App.get(), getString(R.string.getting_directions), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(GoogleDirectionHelper.DirectionResult directionResult) {
                try {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    } else if (directionResult == null) {
                        Toast.makeText(App.get(), getString(R.string.network_not_avalaible), Toast.LENGTH_SHORT).show();
                        return;
                    } else if (directionResult.getRouteLegs() == null || directionResult.getRouteLegs().isEmpty()) {
                        Toast.makeText(App.get(), getString(R.string.unable_to_calculate_outside_route), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Fire the directions callback
                    if (listener != null) {
                        listener.onOutsideRouteCalculated(directionResult);
                    }
                } catch (IllegalArgumentException ex) {
                    // Only IllegalArgumentException is caught, and it is just logged, so the
                    // listener is not called.
                    Log.e(TAG, "GoogleDirectionHelper.getDirections route was not generated successfully", ex);
                }
            }
        });
    }
}
