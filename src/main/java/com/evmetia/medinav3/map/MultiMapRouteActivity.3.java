package com.evmetia.medinav3.map;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.debug.MapDebugDialog;
import com.evmetia.medinav3.routebuilder.RouteLeg;
import com.evmetia.medinav3.ui.ConfirmationDialog;
import com.evmetia.medinav3.utils.SharedPreferencesUtils;
import com.evmetia.sdk.analytics.AnalyticsKit;
import com.evmetia.sdk.analytics.enums.AnalyticsEventType;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.evmetia.sdk.location.manager.PositionListener;
import com.evmetia.sdk.map.enums.ManeuverTypeEnum;
import com.evmetia.sdk.map.manager.MapTouchListener;
import com.evmetia.sdk.map.manager.OutsideNavigationEventListener;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;
import com.evmetia.sdk.map.model.Route;
import com.evmetia.sdk.map.model.Waypoint;
import com.evmetia.sdk.map.utils.GoogleDirectionHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Activity that drives one route across the indoor map and the outdoor map, updating the
 * instruction banners, speech and analytics as the route advances.
 */
public class MultiMapRouteActivity extends BaseMapRouteActivity implements PositionListener, MixedMapFragment.MapReadyListener, MapTouchListener, OutsideNavigationEventListener, MapDebugDialog.DebugDialogListener, EssentialMapManager.OnRouteEventListener, EssentialMapManager.OnRouteReady {

    private static final String TAG = MultiMapRouteActivity.class.getSimpleName();
    private Route vgRoute;
    private EssentialMapManager.RouteResult mEssentialRoute;
    private String routeId;
    /**
     * Distance in feet at or above which a step shows the full instruction banner; below it the
     * short, close-range banner is used.
     */
    private final long NORMAL_STEP_MIN_FEET;
    /**
     * These indexes use -1 to mean no step yet.
     */
    private int appCurrentRouteStepIndex = -1;
    private int appLastSpokenNormalInstructionIndex = -1;
    private int appLastSpokenShortInstructionIndex = -1;
    private LinearLayout landmarkDirectionPanelLinearLayout;
    private List<GoogleDirectionHelper.Leg> legList;
    /**
     * Outdoor direction results kept per route leg; the field is final, so it is reused for the
     * whole activity.
     */
    private final Map<RouteLeg, GoogleDirectionHelper.DirectionResult> outsideLegRouteMap;
    private Pair<String, Integer> previousVoicedInstruction;
    private Set<Integer> previousVoicedInstructionSet;
    private String distanceUnit;
    private boolean appWaypointIsVisited = false;
    private boolean appWaypointShouldShowArrivalMessage = false;
    private Boolean routeSpeechEnabled;
    /**
     * Set when a saved car location is pending; the indoor map handles it once it is ready.
     */
    private boolean mIsCallingSaveCarLocation;

    @Override
    public void onInsideMapReady(final MixedMapFragment mapFragment) {
        SysHelper.logMethod();
        getEssentialMapManager().setOnRouteReady(this);
        Log.d(TAG, "onInsideMapReady-1");

        initMap();
        Log.d(TAG, "onInsideMapReady-2");

        // The flag is cleared before recalculating so this runs only once, and only when no indoor
        // route exists yet.
        if (mIsCallingSaveCarLocation && mEssentialRoute == null) {
            mIsCallingSaveCarLocation = false;
            routeRecalculateFromCurrentLocation(true, false);
        }
    }

    @Override
    public void onOutsideMapReady(final MixedMapFragment mapFragment) {
        SysHelper.logMethod();
        initMap();
    }

    /**
     * Mode 1 is turn-by-turn and picks the full or close banner by distance; mode 2 is preview and
     * shows the segment at previewIndex. stepIndex must be a valid index into the step list.
     */
    private void routeInsideUpdateInstructionPanel(final int stepIndex, final int previewIndex, final double distanceFromCurrentStepInFeet) {
        addInstructionDistanceLayoutListener((FrameLayout)findViewById(R.id.minibannerFrameLayout));

        if (this.routeView == 1) {
            // Show the normal instruction details when the step is still far enough away
            final boolean isNormalInstructionDetail = (distanceFromCurrentStepInFeet >= NORMAL_STEP_MIN_FEET);

            final EssentialMapManager.RouteStep currentStep = this.mEssentialRoute.getStepList().get(stepIndex);
            final boolean shouldSpeakCurrentStep = shouldSpeakStep(currentStep, distanceFromCurrentStepInFeet);
            if (!shouldSpeakCurrentStep) {
                Log.e(TAG, "NO SPEECH-0 " + currentStep.getInstructionText() + ", step.maneuver:" + currentStep.getManeuverType());
                Log.e(TAG, "NO SPEECH-0 step.isFloorChange=" + currentStep.isFloorChange());
                Log.e(TAG, "NO SPEECH-0 appLastSpokenNormalInstructionIndex=" + this.appLastSpokenNormalInstructionIndex);
                Log.e(TAG, "NO SPEECH-0 appLastSpokenShortInstructionIndex=" + this.appLastSpokenShortInstructionIndex);
                Log.e(TAG, "NO SPEECH-0 appCurrentRouteStepIndex=" + this.appCurrentRouteStepIndex);
                Log.e(TAG, "NO SPEECH-0 isNormalInstruction=" + isNormalInstructionDetail);
            }

            if (isNormalInstructionDetail) {
                final String instructionToSpeak = currentStep.getInstructionText();
                final String instructionTextToDisplay = currentStep.getInstructionText();

                // Set again below, where the last flag depends on whether a later step exists.
                this.changeRouteBannerVisibility(true,
                        false,
                        false,
                        false,
                        false);

                TextView txtMapRouteInstructionText = findViewById(R.id.txtMapRouteInstructionText2);
                String instructionText = instructionTextToDisplay;
                // Only the text before the first colon is shown, e.g. "Turn left: toward lobby"
                // becomes "Turn left". A text that is only colons splits to an empty array, so the
                // full text is kept.
                String[] instructionTextList = instructionText.split(":");
                if (instructionTextList.length > 0) instructionText = instructionTextList[0];
                txtMapRouteInstructionText.setText(String.format(Locale.getDefault(), "%s", instructionText));

                TextView txtMapRouteInstructionStepCount = findViewById(R.id.txtMapRouteInstructionStepCount2);
                // The count is 1-based and padded to two digits, e.g. step index 2 of 10 shows " 3
                // / 10".
                txtMapRouteInstructionStepCount.setText(String.format(Locale.getDefault(), "%2d / %2d", stepIndex + 1, this.mEssentialRoute.getStepList().size()));

                ImageView imgMapRouteInstructionManeuver = findViewById(R.id.imgMapRouteInstructionManeuver2);
                // The full banner always shows the go-straight icon, whatever the step's maneuver.
                imgMapRouteInstructionManeuver.setImageDrawable(this.getDrawable(getResources().getIdentifier("transit_instruction_go_straight", "drawable", App.get().getPackageName())));

                TextView txtMapRouteInstructionDistance = findViewById(R.id.txtMapRouteInstructionDistance2);
                if (distanceUnit.equals("feet")) {
                    txtMapRouteInstructionDistance.setText(String.format(Locale.getDefault(), "%d ft", (long) distanceFromCurrentStepInFeet));
                } else {
                    txtMapRouteInstructionDistance.setText(String.format(Locale.getDefault(), "%d m", (long) distanceFromCurrentStepInFeet));
                }

                // The next-instruction panel is shown only when a later step exists.
                if (stepIndex + 1 < this.mEssentialRoute.getStepList().size()) {
                    this.changeRouteBannerVisibility(true,
                            false,
                            false,
                            false,
                            true);

                    final ImageView imgNextInstructionIcon = (ImageView) findViewById(R.id.imgNextInstructionIcon);
                    imgNextInstructionIcon.setImageDrawable(getDrawable(getMapFragment().insideMapGetManeuverIcon(currentStep)));
                }
                else {
                    this.changeRouteBannerVisibility(true,
                            false,
                            false,
                            false,
                            false);
                }

                if (this.routeSpeechEnabled && shouldSpeakCurrentStep && !TextUtils.isEmpty(instructionToSpeak)) {
                    // While the landmark panel is visible, nothing is spoken; the instruction and
                    // the current step index are kept in previousVoicedInstruction instead.
                    if (this.landmarkDirectionPanelLinearLayout.getVisibility() == View.VISIBLE) {
                        this.previousVoicedInstruction = new Pair<>(currentStep.getInstructionText(), this.appCurrentRouteStepIndex);
                    } else if (!this.previousVoicedInstructionSet.contains(this.appCurrentRouteStepIndex)) {
                        Configuration configuration = getResources().getConfiguration();
                        Locale current = configuration.locale;
                        String toSay = this.distanceUnit.equals("meters") && current.getLanguage().equals("en") ? currentStep.getInstructionText() : instructionToSpeak;

                        App.helper().speakInstructions(toSay);

                        // Marks the full instruction of this step as spoken and clears the
                        // short-instruction marker.
                        this.appLastSpokenNormalInstructionIndex = stepIndex;
                        this.appLastSpokenShortInstructionIndex = -1;
                    }
                }
            }
            else {
                // The registration waypoint check runs unless the config turns it off; it defaults
                // to on.
                if (App.config().getBoolean("registration_waypoint_enabled", true)) {
                    if (currentStep.isWaypoint() && this.getCurrentRouteLeg() != null) {
                        // if route is not visited and waypoint should show arrival message
                        if (this.appWaypointIsVisited == false && this.appWaypointShouldShowArrivalMessage) {
                            final RouteLeg routeLeg = this.getCurrentRouteLeg();
                            final Waypoint destinationWaypoint = (routeLeg != null) ? routeLeg.getDestinationWaypoint() : null;
                            if (destinationWaypoint != null && destinationWaypoint.isRegistrationWaypoint()) {
                                // currentStepLocation holds the destination waypoint's location,
                                // and wayPointLocation holds the step's first position, which
                                // needs a non-empty position list.
                                LocationCoordinate currentStepLocation = destinationWaypoint.getLocation();
                                LocationCoordinate wayPointLocation = currentStep.getPositionList().get(0);

                                Place currentStepPlace = new MapDao(App.helper().getSelectedMapId()).getPlaceInVenueAtLocation(App.helper().getSelectedVenue().getID(), currentStepLocation);
                                Place wayPointPlace = new MapDao(App.helper().getSelectedMapId()).getPlaceInVenueAtLocation(App.helper().getSelectedVenue().getID(), wayPointLocation);

                                // The places found are only logged here; the dialog below depends
                                // on the waypoint location alone.
                                if (currentStepPlace != null || wayPointPlace != null) {
                                    String dialogMessage = "Stopped at waypoint\n-------------------------------\n\n";

                                    if (currentStepPlace != null) {
                                        dialogMessage += "WAYPOINT\n" + currentStepPlace.toString() + "\n\n";
                                    }
                                    if (wayPointPlace != null) {
                                        dialogMessage += "CLOSEST PLACE\n" + wayPointPlace.toString() + "\n\n";
                                    }
                                    Log.d(TAG, dialogMessage);

                                    // A place found only at the step position is logged, but no
                                    // dialog is shown and the waypoint is not marked visited.
                                    if (currentStepPlace != null) {
                                        String message = destinationWaypoint.getArrivalMessage();
                                        // A waypoint without its own message falls back to this
                                        // default text.
                                        if (TextUtils.isEmpty(message)) {
                                            message = "Please check-in at the registration window prior to continuing on to your appointment.";
                                        }
                                        final String arrivalMessage = message + "\n";

                                        final ConfirmationDialog dialog = ConfirmationDialog.newInstance(arrivalMessage, this.getString(R.string.continue_navigation), "", ConfirmationDialog.ConfirmationStyle.VERTICAL);
                                        dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.show(getSupportFragmentManager(), "dialog");

                                        this.appWaypointIsVisited = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // The close branch shows and speaks the step's short instruction.
                final String instructionToSpeak = currentStep.getShortInstructions();

                this.changeRouteBannerVisibility(false,
                        true,
                        false,
                        false,
                        false);

                // Set up the text items
                final ImageView imgMapRouteInstructionCloseManeuver = (ImageView)findViewById(R.id.imgMapRouteInstructionCloseManeuver);
                imgMapRouteInstructionCloseManeuver.setImageDrawable(getDrawable(getMapFragment().insideMapGetManeuverIcon(currentStep)));

                final TextView txtMapRouteInstructionCloseBriefText = (TextView)findViewById(R.id.txtMapRouteInstructionCloseBriefText);
                txtMapRouteInstructionCloseBriefText.setText(String.format(Locale.getDefault(), "%s", instructionToSpeak));

                // Unlike the full banner, a short instruction is dropped rather than stored while
                // the landmark panel is visible.
                if (this.routeSpeechEnabled && shouldSpeakCurrentStep && !TextUtils.isEmpty(instructionToSpeak) && this.landmarkDirectionPanelLinearLayout.getVisibility() != View.VISIBLE) {
                    App.helper().speakInstructions(instructionToSpeak);

                    // Both markers point to this step, so its full and short instructions both
                    // count as spoken.
                    this.appLastSpokenNormalInstructionIndex = stepIndex;
                    this.appLastSpokenShortInstructionIndex = stepIndex;
                }
            }
        }
        else if (this.routeView == 2) {
            this.changeRouteBannerVisibility(false,
                    false,
                    true,
                    false,
                    false);

            this.setMapRouteInstructionText(previewIndex);
        }
    }

    /**
     * The result is stored for the current leg, analytics is logged when it has legs, and the
     * start message is always shown, even when result is null.
     */
    @Override
    public void onOutsideRouteCalculated(final GoogleDirectionHelper.DirectionResult result) {
        SysHelper.logMethod();

        RouteLeg currentLeg = this.getCurrentRouteLeg();
        if (currentLeg != null) {
            // The put happens even when result is null and replaces any earlier result for this
            // leg.
            this.outsideLegRouteMap.put(currentLeg, result);
        }

        if (result != null && result.getRouteLegs() != null && !result.getRouteLegs().isEmpty()) {
            // The route id is created once and reused, so every leg of the route logs the same id.
            if (TextUtils.isEmpty(this.routeId)) {
                this.routeId = UUID.randomUUID().toString();
            }

            HashMap<String, String> params = new HashMap<>();
            HashMap<String, String> dim = new HashMap<>();
            // Only the first outdoor leg's addresses go into the event.
            params.put("route", String.format("source=%s, destination=%s",
                    result.getRouteLegs().get(0).getStartAddress(),
                    result.getRouteLegs().get(0).getEndAddress()));
            dim.put("routeID", routeId);
            AnalyticsKit.logEvent(AnalyticsEventType.ShowGoogleMapOutsideRoute, params, dim);
        }

        // Display the outside route
        if (result != null) {
            this.showOutsideRoute(result);
        }

        // A leg after the first starts outdoor navigation at once in turn-by-turn mode.
        if (this.getRouteCurrentLegIndex() > 0 && this.routeView == 1) {
            routeStartOutside(this.getCurrentRouteLeg());
        }

        routeWaypointShowStartMessage(true);
    }

    @Override
    public void onOutsideRouteNotCalculated() {
        SysHelper.logMethod();
    }

    /**
     * Gives false when there is no route, no destination, or no saved car location.
     */
    private boolean routeIsToSavedCarLocation() {
        if (this.vgRoute != null && this.vgRoute.getDestinationLocation() != null) {
            LocationCoordinate savedCarLocation = (LocationCoordinate) SharedPreferencesUtils.getFromPreferences(this, "saved_car_location", LocationCoordinate.class);
            if (savedCarLocation != null && savedCarLocation.equalTo(this.vgRoute.getDestinationLocation())) {
                return true;
            }
        }
        return false;
    }

    // The route starts outside when its first leg has no campus
    private boolean routeIsStartedOutside() {
        // An empty leg list counts as not starting outside.
        return getRoute() != null && !getRoute().getLegList().isEmpty()
                && getRoute().getLegList().get(0).getCampusId() == -1;
    }

    private void setMapRouteInstructionText(int previewIndex) {
        // Update Text
        TextView txtMapRouteInstructionSegmentText = findViewById(R.id.txtMapRouteInstructionSegmentText);
        String instruction = getInsideSegmentInstruction(this.mEssentialRoute, previewIndex);
        // A period is always added after the instruction.
        txtMapRouteInstructionSegmentText.setText(String.format(Locale.getDefault(), "%s.", instruction)); // Inside Segment

        updateInsideSegmentIcons(previewIndex);
    }

    /**
     * Picks the icons at both ends of a preview segment. The end icon follows the first step of
     * the next segment, or the route's final position on the last segment. The start icon follows
     * the step just before the segment, or the first position on the first segment.
     */
    private void updateInsideSegmentIcons(int segmentIndex) {
        // Segment end icon
        ImageView imgMapRouteInstructionSegmentToIcon = findViewById(R.id.imgMapRouteInstructionSegmentToIcon);
        // Assumes the current leg index is inside the leg list.
        RouteLeg currentRouteLeg = getRoute().getLegList().get(getRouteCurrentLegIndex());
        EssentialMapManager.RouteStep currentStep;
        if (segmentIndex + 1 >= this.mEssentialRoute.getPreviewSegmentList().size()) {

            currentStep = this.mEssentialRoute.getStepList().get(this.mEssentialRoute.getStepList().size() - 1);
            LocationCoordinate currentStepLocation = currentStep.getPositionList().get(currentStep.getPositionList().size() - 1);

            Place currentStepPlace = new MapDao(App.helper().getSelectedMapId()).getPlaceInVenueAtLocation(currentRouteLeg.getCampusId(), currentStepLocation);
            // The end icon is parking only when a parking place lies at the final position;
            // otherwise it is the end marker.
            if (currentStepPlace != null && PlaceLocationType.isParking(currentStepPlace.getLocationType())) {
                imgMapRouteInstructionSegmentToIcon.setImageResource(R.drawable.icon_route_preview_parking);
            }
            else {
                imgMapRouteInstructionSegmentToIcon.setImageResource(R.drawable.icon_route_preview_end);
            }
        }
        else {
            EssentialMapManager.RoutePreviewSegment nextSegment = this.mEssentialRoute.getPreviewSegmentList().get(segmentIndex + 1);
            currentStep = this.mEssentialRoute.getStepList().get(nextSegment.getStartStepIndex());

            if (currentStep.isFloorChange()) {
                imgMapRouteInstructionSegmentToIcon.setImageResource(R.drawable.icon_route_preview_elevator);
            }
            else if (currentStep.isManeuverType(ManeuverTypeEnum.CHANGE_LAYER) || currentStep.isManeuverType(ManeuverTypeEnum.CHANGE_MODALITY)) {
                imgMapRouteInstructionSegmentToIcon.setImageResource(R.drawable.icon_route_preview_entranceexit);
            }
            else {
                imgMapRouteInstructionSegmentToIcon.setImageResource(R.drawable.icon_route_preview_waypoint);
            }
        }

        // Segment start icon
        ImageView imgMapRouteInstructionSegmentFromIcon = findViewById(R.id.imgMapRouteInstructionSegmentFromIcon);
        if (segmentIndex == 0) {
            EssentialMapManager.RoutePreviewSegment currentSegment = this.mEssentialRoute.getPreviewSegmentList().get(segmentIndex);
            currentStep = this.mEssentialRoute.getStepList().get(currentSegment.getStartStepIndex());
            LocationCoordinate currentStepLocation = currentStep.getPositionList().get(0);

            Place currentStepPlace = new MapDao(App.helper().getSelectedMapId()).getPlaceInVenueAtLocation(currentRouteLeg.getCampusId(), currentStepLocation);
            if (currentStepPlace != null && PlaceLocationType.isParking(currentStepPlace.getLocationType())) {
                imgMapRouteInstructionSegmentFromIcon.setImageResource(R.drawable.icon_route_preview_parking);
            }
            else {
                imgMapRouteInstructionSegmentFromIcon.setImageResource(R.drawable.icon_route_preview_entranceexit);
            }
        }
        else {
            EssentialMapManager.RoutePreviewSegment currentSegment = this.mEssentialRoute.getPreviewSegmentList().get(segmentIndex);
            // Segments after the first must start at step 1 or later for this lookup.
            currentStep = this.mEssentialRoute.getStepList().get(currentSegment.getStartStepIndex() - 1);

            if (currentStep.isFloorChange()) {
                imgMapRouteInstructionSegmentFromIcon.setImageResource(R.drawable.icon_route_preview_elevator);
            }
            else if (currentStep.isManeuverType(ManeuverTypeEnum.CHANGE_LAYER) || currentStep.isManeuverType(ManeuverTypeEnum.CHANGE_MODALITY)) {
                imgMapRouteInstructionSegmentFromIcon.setImageResource(R.drawable.icon_route_preview_entranceexit);
            }
            else {
                imgMapRouteInstructionSegmentFromIcon.setImageResource(R.drawable.icon_route_preview_waypoint);
            }
        }
    }

    /**
     * Draws the outdoor route and shows a one-line segment banner from start to parking.
     */
    private void showOutsideRoute(final GoogleDirectionHelper.DirectionResult result) {
        SysHelper.logMethod();
        final MixedMapFragment mapFragment = this.getMapFragment();
        GoogleMap map = mapFragment.getOutsideMap();
        if (map == null) return;
        // Padding is reset first, so an early return below leaves the map with no padding.
        map.setPadding(0,0,0,0);

        mapFragment.outsideMapLegDisplayDirectionResult(result, true);
        this.legList = result.getRouteLegs();
        String instruction = getString(R.string.outside_route);
        LocationCoordinate dest = null;
        RouteLeg currentRouteLeg = this.getCurrentRouteLeg();
        if (currentRouteLeg != null) {
            dest = currentRouteLeg.getDestination();
        }
        // Without a destination the route is drawn, but the banner and padding are left unchanged.
        if (dest == null) return;

        Place destPlace = new MapDao(App.helper().getSelectedMapId()).getPlaceInVenueAtLocation(App.helper().getSelectedVenue().getID(), dest);
        if (destPlace != null && !TextUtils.isEmpty(destPlace.getName())) {
            // A named destination gives e.g. "Go to: Main Lobby"; otherwise the generic
            // outside-route text stays.
            instruction = String.format(Locale.getDefault(), "%s: %s", this.getString(R.string.go_to), destPlace.getName());
        }

        this.changeRouteBannerVisibility(false,
                false,
                true,
                false,
                false);

        TextView txtMapRouteInstructionSegmentText = (TextView) findViewById(R.id.txtMapRouteInstructionSegmentText);
        txtMapRouteInstructionSegmentText.setText(instruction);

        ImageView imgMapRouteInstructionSegmentToIcon = (ImageView) findViewById(R.id.imgMapRouteInstructionSegmentToIcon);
        imgMapRouteInstructionSegmentToIcon.setImageResource(R.drawable.icon_route_preview_parking);

        ImageView imgMapRouteInstructionSegmentFromIcon = (ImageView) findViewById(R.id.imgMapRouteInstructionSegmentFromIcon);
        imgMapRouteInstructionSegmentFromIcon.setImageResource(R.drawable.icon_route_preview_start);

        SupportMapFragment outsideMapFragment = mapFragment.getOutsideMapFragment();
        if (outsideMapFragment == null) return;

        Rect frameRec = new Rect();
        // Throws NullPointerException if the outdoor fragment has no view yet.
        Objects.requireNonNull(outsideMapFragment.getView()).getLocalVisibleRect(frameRec);
        // Bottom padding is the visible map height minus 80 minus the banner height, in pixels;
        // e.g. 1600 visible and a 300 banner gives 1220.
        map.setPadding(0, 0, 0, frameRec.height() - 80 - findViewById(R.id.layoutMapRouteInstructionSegment).getHeight());
    }

}
