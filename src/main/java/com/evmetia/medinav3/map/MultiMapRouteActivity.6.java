package com.evmetia.medinav3.map;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.debug.DebugPanelFragment;
import com.evmetia.medinav3.debug.MapDebugDialog;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.sdk.analytics.AnalyticsKit;
import com.evmetia.sdk.analytics.enums.AnalyticsEventType;
import com.evmetia.sdk.core.model.Building;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.utils.GeoHelper;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.location.manager.PositionListener;
import com.evmetia.sdk.map.enums.FloorChangeType;
import com.evmetia.sdk.map.enums.ManeuverTypeEnum;
import com.evmetia.sdk.map.manager.MapTouchListener;
import com.evmetia.sdk.map.manager.OutsideNavigationEventListener;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;
import java.util.HashMap;
import java.util.Locale;

public class MultiMapRouteActivity extends BaseMapRouteActivity implements PositionListener, MixedMapFragment.MapReadyListener, MapTouchListener, OutsideNavigationEventListener, MapDebugDialog.DebugDialogListener, EssentialMapManager.OnRouteEventListener, EssentialMapManager.OnRouteReady {
    private static final String TAG = MultiMapRouteActivity.class.getSimpleName();

    private EssentialMapManager.RouteResult mEssentialRoute;

    private Double mOffRouteDistanceThrehold;

    private boolean isCameraFollowingBlueDot;

    private int appCurrentRouteStepIndex = -1;
    private long offRouteTimer;

    private void showBuildingTransitionMessage() {
        SysHelper.logMethod();
        LocationCoordinate coord = LocationUtils.getLastLocation(this, true);
        if (coord == null) {
            return;
        }

        String floorId = getEssentialMapManager().getFloorMapIdFromLocation(coord);

        if (TextUtils.isEmpty(floorId)) {
            return;
        }

        // We are on an outside area so do nothing as this message is built to announce building changes
        if (floorId.equals("outside")) {
            return;
        }

        final Building building = getEssentialMapManager().getBuildingForFloor(floorId);

        if (building == null) {
            return;
        }

        final String message = getString(R.string.building_transition_message, building.getName());
        final TextView txtBuildingTransitionMessage = (TextView) findViewById(R.id.txtCustomYhaMessage);
        txtBuildingTransitionMessage.setText(message);
        txtBuildingTransitionMessage.setVisibility(View.VISIBLE);
        txtBuildingTransitionMessage.setBackgroundColor(getResources().getColor(R.color.building_transition_background_color));
        txtBuildingTransitionMessage.setTextColor(getResources().getColor(R.color.building_transition_text_color));
        // A large Z keeps the message drawn above the map and the other banners.
        txtBuildingTransitionMessage.setTranslationZ(9999);
        // After 10 s the message is hidden and its colors are set to white and black. The check
        // skips this once the activity is finishing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    txtBuildingTransitionMessage.setVisibility(View.GONE);
                    txtBuildingTransitionMessage.setBackgroundColor(getResources().getColor(R.color.white));
                    txtBuildingTransitionMessage.setTextColor(getResources().getColor(R.color.black));
                }
            }
        }, 10000);
    }

    private boolean stepContainsShortInstructionManeuver(EssentialMapManager.RouteStep step) {
        return step.isFloorChange()
                || step.isManeuverType(ManeuverTypeEnum.END)
                || step.isManeuverType(ManeuverTypeEnum.CHANGE_LAYER)
                || step.isManeuverType(ManeuverTypeEnum.CHANGE_MODALITY)
                || step.isWaypoint();
    }

    private boolean isUserOffroute(LocationCoordinate coordinate) {
        // Expects mEssentialRoute set and appCurrentRouteStepIndex a valid index, with a non-empty
        // position list for that step.
        EssentialMapManager.RouteStep step = mEssentialRoute.getStepList().get(appCurrentRouteStepIndex);

        long timeNow = System.currentTimeMillis();
        boolean isOffRouteDistance = false;
        boolean isOffRouteWrongFloor = false;

        // The venue threshold is read once and kept for the life of this activity; 12.0 is used
        // when the venue has none.
        if (mOffRouteDistanceThrehold == null) {
            mOffRouteDistanceThrehold = App.helper().getVenueOffrouteDistanceThreshold(App.helper().getSelectedVenue());
            if (mOffRouteDistanceThrehold == null) {
                mOffRouteDistanceThrehold = 12.0;
            }
        }

        // We will ignore the ESCALATOR steps.
        boolean ignoreEscalatorSteps = step.isFloorChange() && step.getFloorChangeType() == FloorChangeType.ESCALATOR;

        if (ignoreEscalatorSteps) {
            Log.d(TAG, "isUserOffroute: IGNORING ESCALATOR");
        } else {
            isOffRouteDistance = checkDistanceOffRoute(step, coordinate);
            isOffRouteWrongFloor = checkFloorOffRoute(step, coordinate);
            Log.d(TAG, "isUserOffroute: isOffRouteDistance=" + isOffRouteDistance);
            Log.d(TAG, "isUserOffroute: isOffRouteWrongFloor=" + isOffRouteWrongFloor);

            boolean isOffRoute;
            // -1 means no off-route reading is pending; the first off-route reading starts the
            // timer.
            if (offRouteTimer == -1) {
                offRouteTimer = timeNow;
            }
            long timeElapsed = timeNow - offRouteTimer;
            Log.d(TAG, "isUserOffroute: Off-Route time = " + timeElapsed);
            // A wrong-floor reading counts only after more than 8000 ms and only when the user is
            // more than 7.0 from the end of the step.
            if (isOffRouteWrongFloor) {
                if (timeElapsed <= 8000L) {
                    isOffRoute = false;
                } else {
                    double positionDistance = GeoHelper.calcDistance(coordinate, step.getPositionList().get(step.getPositionList().size() - 1));
                    Log.d(TAG, "isUserOffroute: positionDistance = " + positionDistance);
                    if (positionDistance > 7.0) {
                        isOffRoute = true;
                    } else {
                        isOffRoute = false;
                    }
                }
            } else if (isOffRouteDistance && timeElapsed > 6000L) {
                isOffRoute = true;
            } else {
                isOffRoute = false;
            }

            if (isOffRoute) {
                onUserOffRoute(isOffRouteWrongFloor);
                return true;
            }
        }

        // The timer resets only when both checks pass, so alternating wrong-floor and distance
        // readings keep one running timer.
        if (!isOffRouteDistance && !isOffRouteWrongFloor) {
            offRouteTimer = -1;
        }

        return false;
    }

    private boolean checkDistanceOffRoute(EssentialMapManager.RouteStep step, LocationCoordinate coordinate) {
        LocationCoordinate firstStepPosition = step.getPositionList().get(0);
        LocationCoordinate lastStepPosition = step.getPositionList().get(step.getPositionList().size() - 1);

        // Sum of distances to both step ends: a point on a straight step gives the step length.
        // With length 20 and threshold 12, a sum over 32 is off-route.
        double calculatedDistance = GeoHelper.calcDistance(coordinate, firstStepPosition) + GeoHelper.calcDistance(coordinate, lastStepPosition);
        Log.d(TAG, "isUserOffroute: checkDistanceOffRoute Calculated Distance: " + calculatedDistance + " - Distance expected: " + (step.getLength() + mOffRouteDistanceThrehold));
        return calculatedDistance > step.getLength() + mOffRouteDistanceThrehold;
    }

    private boolean checkFloorOffRoute(EssentialMapManager.RouteStep step, LocationCoordinate coordinate) {
        // Being on the floor where this step ends, or where the next step starts, counts as
        // on-route. This allows for the floor change between steps.
        String floorIdToCheck = getMapFragment().getInsideMap().getFloorMapIdFromLocation(coordinate);
        String floorIdLastStep = step.getPositionList().get(step.getPositionList().size() - 1).getFloorId();
        if (floorIdLastStep.equals(floorIdToCheck)) {
            Log.d(TAG, "checkFloorOffRoute: false (1)");
            return false;
        }

        // The last step has no next step, so only its own end floor is accepted.
        if (appCurrentRouteStepIndex + 1 < mEssentialRoute.getStepList().size()) {
            EssentialMapManager.RouteStep nextStep = mEssentialRoute.getStepList().get(appCurrentRouteStepIndex + 1);
            String floorIdFirstStep = nextStep.getPositionList().get(0).getFloorId();
            if (floorIdFirstStep.equals(floorIdToCheck)) {
                Log.d(TAG, "checkFloorOffRoute: false (2)");
                return false;
            }
        }

        return true;
    }

    public void onUserOffRoute(final boolean wrongFloor) {
        SysHelper.logMethod();

        if (isFinishing()) {
            return;
        }

        Log.e(TAG, "User is off-route"  + (wrongFloor ? "(WRONG FLOOR)." : "."));
        // Returns early while the panel is shown, so the event is logged and the button listeners
        // are set once per off-route episode.
        if (findViewById(R.id.layoutMapRouteInstructionOffroute).getVisibility() == View.VISIBLE) {
            return;
        }

        landmarkHide2();

        Log.e(TAG, "Showing off-route panel");
        setOffRouteVisibility(true);

        LocationCoordinate coord = LocationUtils.getLastLocation(this, false);
        if (coord != null) {
            HashMap<String, String> details = new HashMap<>();
            details.put("off_route_xyz", String.format(Locale.getDefault(), "%s", coord.toString()));
            details.put("off_route_map_id", String.format(Locale.getDefault(), "%s", App.helper().getSelectedMapId()));
            AnalyticsKit.logEvent(AnalyticsEventType.OffRoute, details);
        }

        Button recalculate = (Button) findViewById(R.id.btnMapRouteOffrouteRecalculate);
        recalculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routeRecalculateFromCurrentLocation(true, true);
            }
        });

        Button cancel = (Button) findViewById(R.id.btnMapRouteOffrouteCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel ends navigation at the step after the current one.
                int nextStepIndex = appCurrentRouteStepIndex + 1;
                finishNavigation(nextStepIndex);
            }
        });
    }

    private void setOffRouteVisibility(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        findViewById(R.id.layoutMapRouteInstructionOffroute).setVisibility(visibility);
        findViewById(R.id.layoutMapRouteOffRouteMenu).setVisibility(visibility);
    }

    /**
     * Each flag sets one banner on its own, so callers choose any mix, including none.
     */
    private void changeRouteBannerVisibility(boolean normal, boolean closePoi, boolean segment, boolean outside, boolean miniBanner) {
        View normalInstructionHolder = findViewById(R.id.layoutMapRouteInstructionNormal2);
        View closePoiInstructionHolder = findViewById(R.id.layoutMapRouteInstructionClose);
        View segmentInstructionHolder = findViewById(R.id.layoutMapRouteInstructionSegment);
        View outsideInstructionHolder = findViewById(R.id.layoutMapRouteInstructionOutside);
        FrameLayout miniBannerFrameLayout = (FrameLayout) findViewById(R.id.minibannerFrameLayout);

        normalInstructionHolder.setVisibility(normal ? View.VISIBLE : View.GONE);
        closePoiInstructionHolder.setVisibility(closePoi ? View.VISIBLE : View.GONE);
        segmentInstructionHolder.setVisibility(segment ? View.VISIBLE : View.GONE);
        outsideInstructionHolder.setVisibility(outside ? View.VISIBLE : View.GONE);
        miniBannerFrameLayout.setVisibility(miniBanner ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onMapTouch(LocationCoordinate coordinate) {
        if (App.helper().isDebugModeEnabled()) {
            DebugPanelFragment debugPanel = getDebugPanel();
            // In debug click-location mode a tap only stops the camera from following and does not
            // show the recenter view.
            if (debugPanel != null && debugPanel.isDebugClickLocationEnabled()) {
                isCameraFollowingBlueDot = false;
                return;
            }
        } else {
            isCameraFollowingBlueDot = true;
        }

        // The camera stops following and the recenter view appears only when a last location is
        // known.
        LocationCoordinate lastLocation = LocationUtils.getLastLocation(this, true);
        if (lastLocation != null) {
            isCameraFollowingBlueDot = false;
            getEssentialMapManager().setFollowCamera(isCameraFollowingBlueDot);
            showRecenterView(true);
        }
    }
}
