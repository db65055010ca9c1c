package com.evmetia.medinav3.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.debug.DebugPanelFragment;
import com.evmetia.medinav3.debug.MapDebugDialog;
import com.evmetia.medinav3.main.MainContainerActivity;
import com.evmetia.medinav3.routebuilder.RouteLeg;
import com.evmetia.medinav3.ui.config.landmark.UiArrow;
import com.evmetia.medinav3.ui.config.landmark.UiDirection;
import com.evmetia.medinav3.ui.config.landmark.UiLandmark;
import com.evmetia.medinav3.ui.config.landmark.UiNode;
import com.evmetia.medinav3.utils.LandmarkLogger;
import com.evmetia.medinav3.utils.ManeuverIconUtil;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.utils.GeoHelper;
import com.evmetia.sdk.core.utils.MathHelper;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.location.manager.PositionListener;
import com.evmetia.sdk.map.enums.ManeuverTypeEnum;
import com.evmetia.sdk.map.manager.MapTouchListener;
import com.evmetia.sdk.map.manager.OutsideNavigationEventListener;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;
import com.evmetia.sdk.map.model.Route;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiMapRouteActivity
        extends BaseMapRouteActivity
        implements  PositionListener,
                    MixedMapFragment.MapReadyListener,
                    MapTouchListener,
                    OutsideNavigationEventListener,
                    MapDebugDialog.DebugDialogListener,
                    EssentialMapManager.OnRouteEventListener,
                    EssentialMapManager.OnRouteReady {

    // log tag
    private final static String TAG = MultiMapRouteActivity.class.getSimpleName();

    // whether browse mode should be shown
    private boolean shouldShowBrowseMode;

    private boolean registrationPopupAlreadyShown;

    private MapDebugDialog mDebugDialog;

    //region ESSENTIAL MAP VARIABLES
    private Route vgRoute;
    private EssentialMapManager.RouteResult mEssentialRoute;

    private Boolean routeSpeechEnabled;
    /**
     * Ids of nodes already shown, so that each node appears only once.
     */
    private Map<String, UiNode> displayedNodeLandmarksMap;
    private HashMap<Integer, List<UiLandmark>> landmarksByStep;
    private String distanceUnit;
    /**
     * Stays -1 until a route step is current.
     */
    private int appCurrentRouteStepIndex = -1;
    private int appCurrentRouteSegmentIndex = -1;
    /**
     * Holds the spoken phrase and the step index it belongs to.
     */
    private Pair<String, Integer> previousVoicedInstruction;
    /**
     * Landmark ids already spoken.
     */
    private Set<String> voicedDirectionsSet;
    /**
     * Step indices whose previous instruction was already spoken again.
     */
    private Set<Integer> previousVoicedInstructionSet;
    private boolean wasLandmarkReached;
    private LandmarkLogger landmarkLogger;

    //region LANDMARK VIEWS
    private FrameLayout landmarkFullscreenContainer;
    private ImageView landmarkFullscreenImageView;
    private CardView landmarkThumbnailCardView;
    private ImageView landmarkThumbnailImageView;
    private ImageView landmarkManeuverImageView;
    private TextView landmarkInstructionTextView;
    private TextView landmarkDistanceTextView;
    private LinearLayout landmarkDirectionPanelLinearLayout;
    //endregion

    //region ESSENTIAL MAP METHODS
    //region LANDMARK
    public void landmarkDisplayIfNeeded2(LocationCoordinate userLatLng, String campusId, EssentialMapManager.RouteStep routeStep) {
        // For each landmark in the current step, this picks one origin or sub-origin within
        // threshold, shows its direction once, and keeps the visible panel's distance up to date.
        landmarkLogger.setMethod(LandmarkLogger.Method.landmarkDisplayIfNeeded2);
        // Landmarks are cached per step index, keyed by appCurrentRouteStepIndex rather than by
        // the routeStep argument. A missing entry is filled by findLandmarksInStep. If it is still
        // missing afterwards, the step has nothing to show.
        List<UiLandmark> landmarksInStep = landmarksByStep.get(appCurrentRouteStepIndex);
        if (landmarksInStep == null) {
            findLandmarksInStep(routeStep);
            landmarksInStep = landmarksByStep.get(appCurrentRouteStepIndex);
            landmarkLogger.log("Landmark was re-initiated");
            if (landmarksInStep == null) {
                return;
            }
        }
        for (UiLandmark landmark : landmarksInStep) {
            landmarkLogger.log(String.format(Locale.getDefault(), "Evaluating Landmark: %s", landmark.getId()), LandmarkLogger.Priority.HIGH);
            List<UiNode> subsAndOrigins = new ArrayList<>();
            if (landmark.getOrigins() != null) {

                for (UiNode node : landmark.getOrigins()) {
                    landmarkLogger.log(String.format(Locale.getDefault(), "Evaluating Origin: %s", node.getId()), LandmarkLogger.Priority.LOW);
                    if (isNodeOnThreshold(landmark, node, userLatLng, routeStep)) {
                        subsAndOrigins.add(node);
                    }
                    if (node.getSubOrigins() != null) {
                        for (UiNode subOrigin : node.getSubOrigins()) {
                            landmarkLogger.log(String.format(Locale.getDefault(), "Evaluating Sub-Origin: %s", subOrigin.getId()), LandmarkLogger.Priority.LOW);
                            if (isNodeOnThreshold(landmark, subOrigin, userLatLng, routeStep)) {
                                subsAndOrigins.add(subOrigin);
                            }
                        }
                    }
                }
                if (!subsAndOrigins.isEmpty()) {
                    if (subsAndOrigins.size() > 1) {
                        // The node that comes first under UiNode's natural ordering becomes the
                        // chosen node.
                        Collections.sort(subsAndOrigins);
                    }
                    for (UiNode node : subsAndOrigins) {
                        landmarkLogger.log(String.format(Locale.getDefault(), "Candidate node : %s has DistanceUserToNode = %f", node.getId(), node.getDistanceUserToNode()));
                    }
                    UiNode closetNode = subsAndOrigins.get(0);
                    landmarkLogger.log(String.format(Locale.getDefault(), "closetNode = %s", closetNode.getId()));
                    // A node is shown at most once, because displayedNodeLandmarksMap keeps its id
                    // after the first display.
                    if (!displayedNodeLandmarksMap.containsKey(closetNode.getId())) {
                        List<UiDirection> directionsList = null;

                        // Sub-nodes take their directions from the landmark configuration of their
                        // parent node. Plain nodes carry their own directions.
                        if (closetNode.isSubNode()) {
                            directionsList = App.ui().getLandmark().getOriginDirectionsList(campusId, closetNode.getLandmark(), closetNode.getParentNode());
                        } else {
                            directionsList = closetNode.getDirections();
                        }

                        if (directionsList != null) {

                            // If the landmark is in the middle of the step then just check for the go straight direction
                            if (isLandmarkInTheMiddle(landmark, routeStep)) {
                                landmarkLogger.log("Landmark is IN the Middle");
                                for (UiDirection direction : directionsList) {
                                    if (direction.getManeuverType() == ManeuverTypeEnum.GO_STRAIGHT.getType()) {
                                        displayedNodeLandmarksMap.put(closetNode.getId(), closetNode);
                                        landmarkLogger.addDisplayedNode(closetNode.getId(), closetNode.isSubNode());
                                        landmarkLogger.addCandidateLandmark(landmark.getId(), landmark.getDistanceFromStart());
                                        landmarkShow2(direction, closetNode.getId(), closetNode.getLandmark());
                                        break;
                                    }
                                }
                            } else {
                                landmarkLogger.log("Landmark is NOT in the Middle");
                                // appCurrentRouteStepIndex must be a valid index into the route's
                                // step list here.
                                int maneuverType = mEssentialRoute.getStepList().get(appCurrentRouteStepIndex).getManeuverType().getType();
                                for (UiDirection direction : directionsList) {
                                    // check if maneuver type equals the current step's one, if it is, then we have a landmark that we should display
                                    if (direction.getManeuverType() == maneuverType) {
                                        displayedNodeLandmarksMap.put(closetNode.getId(), closetNode);
                                        landmarkLogger.addDisplayedNode(closetNode.getId(), closetNode.isSubNode());
                                        landmarkLogger.addCandidateLandmark(landmark.getId(), landmark.getDistanceFromStart());
                                        landmarkShow2(direction, closetNode.getId(), closetNode.getLandmark());
                                        break;
                                    }
                                }
                            }
                        } else {
                            landmarkLogger.log(String.format(Locale.getDefault(), "Node : %s doesn't have directions list", closetNode.getId()));
                        }

                    } else {
                        landmarkLogger.log(String.format(Locale.getDefault(), "Node : %s was already displayed", closetNode.getId()), LandmarkLogger.Priority.LOW);
                    }
                }
                if (landmarkDirectionPanelLinearLayout.getVisibility() == View.VISIBLE) {
                    // The panel tag holds the node id set by landmarkShow2, and this lookup uses
                    // it to find the shown node. The update runs once per landmark in the step,
                    // and only for landmarks that have origins.
                    String currentShowLandmarkId = landmarkDirectionPanelLinearLayout.getTag().toString();
                    UiNode currentShowLandmarkNode = App.ui().getLandmark().getNodeById(campusId, landmark.getId(), currentShowLandmarkId);
                    if (currentShowLandmarkNode != null) {
                        UiLandmark landmarkOrigin = App.ui().getLandmark().getLandmarkById(currentShowLandmarkNode.getLandmark());
                        double distanceToTarget = GeoHelper.calcDistance(userLatLng, landmarkOrigin.getGeoCoordinate());
                        // Any distance under 1 m truncates to 0 and latches the reached flag. The
                        // flag stays set until landmarkShow2 shows another node, so the panel is
                        // not updated again meanwhile.
                        if ((int) distanceToTarget == 0) {
                            this.wasLandmarkReached = true;
                        }
                        // The panel hides once the landmark was reached or the user is within 2 m.
                        // Between 1 and 2 m it hides without setting the reached flag.
                        if (!wasLandmarkReached && !(distanceToTarget < 2)) {
                            if (this.distanceUnit.equals("feet")) {
                                double metersPerFoot = MathHelper.metersToFeet(distanceToTarget, 10.0);
                                landmarkDistanceTextView.setText(String.format(Locale.getDefault(), "%d ft", (long) metersPerFoot));
                            } else {
                                // The metre value is truncated, then 1 is added. For example, 4.3
                                // m displays as "5 m".
                                landmarkDistanceTextView.setText(String.format(Locale.getDefault(), "%d m", (long) distanceToTarget + 1));
                            }
                        } else {
                            landmarkHide2();
                            landmarkLogger.log(String.format(Locale.getDefault(), "Landmark : %s was dismissed", landmarkOrigin.getId()));
                        }
                    }
                }
            }
        }
    }

    private void landmarkSetUpArrow(UiArrow fullArrow, UiArrow thumbArrow) {
        landmarkLogger.setMethod(LandmarkLogger.Method.landmarkSetUpArrow);
        // The fixed ids 99999999 and 88888888 mark the full and thumbnail arrow overlays, so the
        // previous arrows can be found and removed before new ones are added. Without this, arrows
        // would pile up. No other view in the layout may use these ids.
        ImageView oldFullArrow = findViewById(99999999);
        ImageView oldThumbArrow = findViewById(88888888);
        if (oldThumbArrow != null) {
            landmarkThumbnailCardView.removeView(oldThumbArrow);
        }
        if (oldFullArrow != null) {
            landmarkFullscreenContainer.removeView(oldFullArrow);
        }

        if (App.ui().getLandmark().getArrowImages() != null) {
            if (thumbArrow != null) {
                // Arrow geometry is given as fractions of the container size. For example, a card
                // 200 px wide with left 0.25 and width 0.5 gives a 50 px margin and a 100 px wide
                // arrow. The size is read when this runs, so a container that has not been laid
                // out yet yields a zero-sized arrow.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(landmarkThumbnailCardView.getWidth(), landmarkThumbnailCardView.getHeight());
                params.leftMargin = (int) (landmarkThumbnailCardView.getWidth() * thumbArrow.getLeft());
                params.topMargin = (int) (landmarkThumbnailCardView.getHeight() * thumbArrow.getTop());
                params.width = (int) (params.width * thumbArrow.getWidth());
                params.height = (int) (params.height * thumbArrow.getHeight());
                ImageView imageView = new ImageView(this);
                imageView.setId(88888888);
                // The large Z translation keeps the arrow drawn above the landmark image in the
                // same container.
                imageView.setTranslationZ(9999.0F);
                landmarkThumbnailCardView.addView(imageView, params);
                Picasso.get().load(App.ui().getLandmark().getArrowImages().getArrowById(thumbArrow)).into(imageView);
            } else {
                landmarkLogger.log("Thumbnail Arrow not found");
            }

            if (fullArrow != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(landmarkFullscreenContainer.getWidth(), landmarkFullscreenContainer.getHeight());
                params.leftMargin = (int) (landmarkFullscreenContainer.getWidth() * fullArrow.getLeft());
                params.topMargin = (int) (landmarkFullscreenContainer.getHeight() * fullArrow.getTop());
                params.width = (int) (params.width * fullArrow.getWidth());
                params.height = (int) (params.height * fullArrow.getHeight());
                ImageView imageView = new ImageView(this);
                imageView.setId(99999999);
                imageView.setTranslationZ(9999.0F);
                landmarkFullscreenContainer.addView(imageView, params);
                Picasso.get().load(App.ui().getLandmark().getArrowImages().getArrowById(fullArrow)).into(imageView);
            } else {
                landmarkLogger.log("Full Arrow not found!");
            }
        } else {
            Log.e(TAG + "- landmarkSetUpArrow:", "No arrows urls were found for this landmark!");
        }
    }

    private void landmarkShow2(UiDirection direction, String nodeId, String landmarkId) {
        landmarkLogger.log(String.format(Locale.getDefault(), "Displaying Node: %s", nodeId), LandmarkLogger.Priority.MEDIUM);
        landmarkLogger.log("landmarkDirection = " + direction.getInstructionText(), LandmarkLogger.Priority.MEDIUM);
        // A new node starts unreached, so its distance can be shown again.
        this.wasLandmarkReached = false;
        // The tag is read back by the distance update and by landmarkHide2.
        landmarkDirectionPanelLinearLayout.setTag(nodeId);
        ManeuverIconUtil maneuverIconUtil = new ManeuverIconUtil();
        ManeuverTypeEnum type = ManeuverTypeEnum.fromInt(direction.getManeuverType());
        Picasso.get().load(maneuverIconUtil.getManeuverResourceId(MultiMapRouteActivity.this, type)).into(landmarkManeuverImageView);

        Locale locale = getResources().getConfiguration().locale;
        String instructionText;
        if (direction.getLocalizedInstructionText() != null) {
            // Only English, Spanish, Russian and Chinese use the localized text. Any other
            // language falls back to the plain instruction text.
            switch (locale.getLanguage()) {
                case "en":
                    instructionText = Html.fromHtml(direction.getLocalizedInstructionText().getEnglish()).toString();
                    landmarkInstructionTextView.setText(instructionText);
                    break;
                case "es":
                    instructionText = Html.fromHtml(direction.getLocalizedInstructionText().getSpanish()).toString();
                    landmarkInstructionTextView.setText(instructionText);
                    break;
                case "ru":
                    instructionText = Html.fromHtml(direction.getLocalizedInstructionText().getRussian()).toString();
                    landmarkInstructionTextView.setText(instructionText);
                    break;
                case "zh":
                    instructionText = Html.fromHtml(direction.getLocalizedInstructionText().getChinese()).toString();
                    landmarkInstructionTextView.setText(instructionText);
                    break;
                default:
                    instructionText = Html.fromHtml(direction.getInstructionText()).toString();
                    landmarkInstructionTextView.setText(instructionText);
                    break;
            }
        } else {
            instructionText = Html.fromHtml(direction.getInstructionText()).toString();
            landmarkInstructionTextView.setText(instructionText);
        }

        // routeSpeechEnabled is unboxed here, so it has to be assigned before any landmark is
        // shown.
        if (routeSpeechEnabled) {
            // Speech is keyed by landmark id, not node id, so other origins of an already voiced
            // landmark stay silent.
            if (!TextUtils.isEmpty(instructionText) && !voicedDirectionsSet.contains(landmarkId)) {
                App.helper().speakInstructions(instructionText);
                voicedDirectionsSet.add(landmarkId);
                landmarkLogger.markNodeAsVoiced(nodeId);
            }
        }
        landmarkDirectionPanelLinearLayout.setVisibility(View.VISIBLE);
        String fullImage = direction.getImageUrl();
        String thumbImage = direction.getThumbnailUrl();
        landmarkLogger.setNodeInstruction(nodeId, instructionText);
        landmarkLogger.setNodeThumbnail(nodeId, thumbImage);
        // Images and arrows are loaded only when both URLs exist. Otherwise the thumbnail card
        // keeps its current visibility.
        if (fullImage != null && thumbImage != null) {
            Picasso.get().load(thumbImage).fit().centerInside().into(landmarkThumbnailImageView);
            Picasso.get().load(fullImage).fit().centerInside().into(landmarkFullscreenImageView);
            landmarkThumbnailCardView.setVisibility(View.VISIBLE);
            landmarkSetUpArrow(direction.getFullArrow(), direction.getThumbArrow());
        }
    }

    private void landmarkHide2() {
        landmarkLogger.setMethod(LandmarkLogger.Method.landmarkHide2);

        String currentVoicedLandmarkTag = (String) landmarkDirectionPanelLinearLayout.getTag();
        if (currentVoicedLandmarkTag != null) {
            landmarkLogger.log("Hiding landmark " + currentVoicedLandmarkTag);
        }
        landmarkDirectionPanelLinearLayout.setVisibility(View.GONE);
        landmarkThumbnailCardView.setVisibility(View.INVISIBLE);
        // After the tag is cleared, a repeated hide logs nothing.
        landmarkDirectionPanelLinearLayout.setTag(null);

        // The previous turn instruction is spoken again with the live distance, at most once per
        // step. This happens only if it was voiced for the current step and that step is not yet
        // in the re-voiced set.
        if (previousVoicedInstruction != null) {
            if (!previousVoicedInstructionSet.contains(appCurrentRouteStepIndex) && previousVoicedInstruction.second == appCurrentRouteStepIndex) {
                // The distance comes from the instruction panel's text with the unit suffix
                // stripped.
                String distance = ((TextView) findViewById(com.evmetia.medinav3.R.id.txtMapRouteInstructionDistance2)).getText().toString();
                if (this.distanceUnit.equals("feet")) {
                    distance = distance.replace("ft", "").trim();
                } else {
                    distance = distance.replace("m", "").trim();
                }

                String previousPhrase = previousVoicedInstruction.first;
                landmarkLogger.log("Previous instruction: " + previousPhrase);
                // Only the first run of digits is replaced. For example, "In 40 ft turn left" with
                // the panel showing "12 ft" becomes "In 12 ft turn left".
                Pattern pattern = Pattern.compile("[0-9]+");
                Matcher matcher = pattern.matcher(previousPhrase);
                if (matcher.find()) {
                    previousPhrase = matcher.replaceFirst(distance);
                }
                landmarkLogger.log("Current distance instruction: " + previousPhrase);
                previousVoicedInstructionSet.add(appCurrentRouteStepIndex);
                App.helper().speakInstructions(previousPhrase);
                // Clearing the phrase keeps it from being spoken twice.
                previousVoicedInstruction = null;
            }

        }
    }
    //endregion

    private void landmarkCloseLargePanel() {
        // Returns from the large landmark panel to the thumbnail panel.
        SysHelper.logMethod();

        Log.e(TAG, "Close landmark big panel.");
        findViewById(R.id.layoutMapRouteLandmarkBigPanel).setVisibility(View.GONE);

        Log.e(TAG, "Show landmark thumb panel.");
        findViewById(R.id.layoutMapRouteLandmarkThumbPanel).setVisibility(View.VISIBLE);

    }
    //endregion

    private void debugSetupKeys() {
        // test key events
        getRootView().setFocusableInTouchMode(true);
        // Focus is needed so the root view receives key events.
        getRootView().requestFocus();
        getRootView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // handle key release only
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }

                switch (keyCode) {
                    // Key "1" (user off route)
                    case KeyEvent.KEYCODE_1: {
                        onUserOffRoute(false);

                        return true;
                    }
                    // Key "4" (simulate step)
                    case KeyEvent.KEYCODE_4: {
                        if (mDebugDialog != null) {
                            mDebugDialog.debugTakeStepInSimulatedRoute();
                        }
                        return true;
                    }
                    // Key "3" (show route start location in debug panel)
                    case KeyEvent.KEYCODE_3: {
                        if (vgRoute != null && App.helper().isDebugModeEnabled()) {
                            DebugPanelFragment debugPanelFragment = getDebugPanel();
                            if (debugPanelFragment != null) {
                                // The first position of the first step is the route's start.
                                debugPanelFragment.debugUpdateLocationInfo(mEssentialRoute.getStepList().get(0).getPositionList().get(0));
                            }
                        }
                        return true;
                    }
                    // All other keys - ignore
                    default:
                        return false;
                }
            }
        });
    }

    private void debugStopSimulatedMovement() {
        App.helper().testLocationStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SysHelper.logMethod();

        super.onActivityResult(requestCode, resultCode, data);

        // Both handled request codes need a successful result with data.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        switch (requestCode) {
            // Screenshot result. The 300 ms delay lets the UI render again before the camera
            // viewpoint is restored and the logs are sent.
            case 1: {
                // hand the result data to the screenshot utils
                App.helper().getScreenshotUtils().setData(data);

                // wait a bit on the UI thread so things will render again
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getMapFragment().popCameraViewpoint();

                        // send the logs with the screenshot that was taken
                        App.helper().sendLogWithScreenshot(MultiMapRouteActivity.this);
                    }
                }, 300L);

                break;
            }
            // The screen is rebuilt from the returned extras. The current route is cleared first,
            // and the registration popup is allowed to show again.
            case 321: {
                registrationPopupAlreadyShown = false;
                clearEssentialRoute();
                initParams(data.getExtras());
                initViews();
                break;
            }
            default:
                break;
        }
    }

    private void showWebViewFragment(Activity activity, String pageUrl, String pageTitle) {

        SysHelper.logMethod();
        Intent intent = new Intent(activity, App.factory().get(BaseClassFactory.CLASS_MAIN_CONTAINER_ACTIVITY));
        intent.putExtra(MainContainerActivity.getFragmentClassTag(), BaseClassFactory.CLASS_MAIN_WEB_VIEW_FRAGMENT);
        if (!TextUtils.isEmpty(pageTitle)) {
            intent.putExtra(MainContainerActivity.getToolbarTitleTag(), pageTitle);
        }
        intent.putExtra("url", pageUrl);
        // Browse mode is turned off before leaving for the web page.
        shouldShowBrowseMode = false;
        activity.startActivity(intent);
    }

    /**
     * Starts route preview either outdoors or indoors, depending on the current view.
     */
    private void routeGotoPreview() {
        SysHelper.logMethod();

        RouteLeg currentRouteLeg = getCurrentRouteLeg();
        if (currentRouteLeg == null) {
            return;
        }
        // From view 1, this only switches to view 2 and updates controls. Any other view shows
        // step 0 of the loaded route inside.
        if (routeView == 1) {
            routeView = 2;
            routeUpdateStartButton(true);

            // notify the user when the leg has a campus
            if (currentRouteLeg.getCampusId() != -1) {
                Toast.makeText(App.get(), getString(R.string.already_previeving_route), Toast.LENGTH_SHORT).show();
            }

            // hide direction list panel
            findViewById(R.id.layoutMapRouteOutsideDirectionListPanel).setVisibility(View.GONE);
        }
        else {
            // check we have a route loaded and map is now visible
            if (mEssentialRoute == null || !getMapFragment().insideIsMapVisible()) {
                return;
            }

            // show first step
            getEssentialMapManager().routeShowStep(mEssentialRoute, 0, true);

            // update the instruction panel for the current route step
            routeInsideUpdateInstructionPanel(appCurrentRouteStepIndex, appCurrentRouteSegmentIndex, mEssentialRoute.getStepList().get(appCurrentRouteStepIndex).getLength());

            // stop keeping the screen on
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onBackPressed() {
        SysHelper.logMethod();

        // is the large landmark panel open?
        if (findViewById(R.id.layoutMapRouteLandmarkBigPanel).getVisibility() == View.VISIBLE) {
            landmarkCloseLargePanel();
        } else {
            // With fragments on the back stack, their container is hidden before the route is
            // cleared and the default back handling runs.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                findViewById(R.id.fragment_container).setVisibility(View.GONE);
            }
            clearEssentialRoute();
            super.onBackPressed();
        }
    }
}
