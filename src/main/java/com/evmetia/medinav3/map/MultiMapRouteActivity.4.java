package com.evmetia.medinav3.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.config.VenueConfig;
import com.evmetia.medinav3.data.staff.model.Staff;
import com.evmetia.medinav3.debug.MapDebugDialog;
import com.evmetia.medinav3.routebuilder.RouteEx;
import com.evmetia.medinav3.routebuilder.RouteLeg;
import com.evmetia.medinav3.ui.DraggableFloatingActionButton;
import com.evmetia.medinav3.utils.JsonUtils;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.medinav3.utils.SharedPreferencesUtils;
import com.evmetia.sdk.EvmetiaSdk;
import com.evmetia.sdk.analytics.AnalyticsKit;
import com.evmetia.sdk.analytics.enums.AnalyticsEventType;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.core.utils.SpeechHelper;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.location.manager.PositionListener;
import com.evmetia.sdk.map.manager.MapTouchListener;
import com.evmetia.sdk.map.manager.OutsideNavigationEventListener;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;
import com.google.gson.reflect.TypeToken;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/*
 * Activity that previews a route and handles navigation along it, on the indoor and outdoor maps.
 */
public class MultiMapRouteActivity extends BaseMapRouteActivity implements PositionListener, MixedMapFragment.MapReadyListener, MapTouchListener, OutsideNavigationEventListener, MapDebugDialog.DebugDialogListener, EssentialMapManager.OnRouteEventListener, EssentialMapManager.OnRouteReady {

    private final static String TAG = MultiMapRouteActivity.class.getSimpleName();

    /*
     * Variables
     */
    // General
    private int appCurrentRouteStepIndex = -1;
    private boolean isCameraFollowingBlueDot;
    private final RouteOptionTile.OnClickListener tileListener;
    private CardView alertBannerCardView;
    private ImageButton closeAlertBannerBtn;
    private TextView alertTextView;
    private MapDebugDialog mDebugDialog;

    // Full screen landmark
    private LinearLayout landmarkDirectionPanelLinearLayout;
    private ImageView landmarkManeuverImageView;
    private ImageView landmarkFullscreenImageView;
    private ImageView landmarkThumbnailImageView;
    private CardView landmarkThumbnailCardView;
    private FrameLayout landmarkFullscreenContainer;
    private TextView landmarkInstructionTextView;
    private TextView landmarkDistanceTextView;

    // Config and preferences
    private boolean configSnapToRoute;
    private String distanceUnit;
    private Boolean routeSpeechEnabled;
    private Boolean accessibleRouteEnabled;

    // Map modes
    private Map<Integer, Floor> floorMapCache;

    // Route
    private EssentialMapManager.RouteResult mEssentialRoute;
    private View layoutMapReCenter;
    private String routeId;

    // Deep linking
    private String profileName;
    private boolean isStartedFromDeepLink;

    // Staff data
    private Staff startStaff;
    private Staff destinationStaff;

    /**
     * Restores staff, route, leg index, map mode, preferences, floor cache, deep-link data and
     * distance unit from the given bundle.
     */
    private void initParams(Bundle savedInstanceState) {
        SysHelper.logMethod();

        startStaff = (Staff) savedInstanceState.getSerializable("startStaff");
        destinationStaff = (Staff) savedInstanceState.getSerializable("destinationStaff");

        // A stored preference wins over app config. Null means the user never set it, and the
        // default is then true.
        Boolean snapToRouteEnabledFromPreferences = (Boolean) SharedPreferencesUtils.getFromPreferences(this, "snap_to_route_enabled", Boolean.class);
        if (snapToRouteEnabledFromPreferences == null) {
            configSnapToRoute = App.config().getBoolean("snap_to_route_enabled", true);
        } else  {
            configSnapToRoute = snapToRouteEnabledFromPreferences;
        }

        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());

        if (savedInstanceState != null) {
            RouteEx receivedRoute = (RouteEx) savedInstanceState.getSerializable("route");
            if (receivedRoute != null) {
                setRoute(receivedRoute);


                //get current leg
                int currentLegIndex = -1;
                String mapMode = savedInstanceState.getString("mapMode", "both");
                // Only in "inside" mode is the first leg with routing type 1 preferred over the
                // saved index.
                if (mapMode.equalsIgnoreCase("inside")) {
                    //check if the route passed has an inside leg. If it has we use it. If not we go back to outside
                    for (int locLeg = 0; locLeg < receivedRoute.getLegList().size(); locLeg++) {
                        if (receivedRoute.getLegList().get(locLeg).getRoutingType() == 1) {
                            currentLegIndex = locLeg;
                            break;
                        }
                    }
                }

                //if no inside leg was found, fall back to the saved leg index
                if (currentLegIndex == -1) {
                    currentLegIndex = savedInstanceState.getInt("routeLegIndex", -1);
                }
                setRouteCurrentLegIndex(currentLegIndex);
                MixedMapFragment mapFragment = getMapFragment();
                if (mapFragment != null) {
                    mapFragment.setMapMode(mapMode);
                }

                Log.d(TAG, receivedRoute.dumpToString());

                // Speech and accessible-route flags are only read when a route was received; the
                // same preference-then-config fallback applies.
                routeSpeechEnabled = (Boolean) SharedPreferencesUtils.getFromPreferences(this, "speech_enabled", Boolean.class);
                if (routeSpeechEnabled == null) {
                    routeSpeechEnabled = App.config().getBoolean("config_voice_enabled", true);
                }

                accessibleRouteEnabled = (Boolean) SharedPreferencesUtils.getFromPreferences(this, "use_accessible_route", Boolean.class);
                if (accessibleRouteEnabled == null) {
                    accessibleRouteEnabled = App.config().getBoolean("wheelchair_access_enabled", true);
                }

                // Floors are keyed by layer index. A duplicate layer index keeps the last floor
                // read.
                List<Floor> floors = mapDao.getFloorsForVenue(App.helper().getSelectedVenue().getID());
                floorMapCache = new HashMap<>();
                for (Floor floor : floors) {
                    floorMapCache.put(floor.getLayerIndex(), floor);
                }
            }

            isStartedFromDeepLink = savedInstanceState.getBoolean("startedFromDeepLink", false);
            // The profile name defaults to "" so the deep-link label can test it with
            // TextUtils.isEmpty.
            profileName = savedInstanceState.getString("profileName", "");

            Venue currentVenue = mapDao.getVenue(App.helper().getSelectedVenue().getID());
            VenueConfig venueConfig = JsonUtils.jsonToObject(new TypeToken<VenueConfig>() {}, currentVenue.getConfig());
            // The distance unit falls back to "feet" when the venue config has no Android section
            // or that section has no unit.
            if (venueConfig.getAndroid() != null) {
                distanceUnit = venueConfig.getAndroid().getNavigationDistanceUnit();
                if (distanceUnit == null) {
                    distanceUnit = "feet";
                }
            } else {
                distanceUnit = "feet";
            }
        }
    }

    private void setupLandmarkFullScreenView() {
        final BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(findViewById(R.id.full_screen_landmark));

        landmarkDirectionPanelLinearLayout = (LinearLayout) findViewById(R.id.layoutMapLandmarkInstruction);
        landmarkManeuverImageView = (ImageView) findViewById(R.id.imgMapLandmarkInstructionManeuver);
        landmarkInstructionTextView = (TextView) findViewById(R.id.txtMapLandmarkInstructionText);
        landmarkDistanceTextView = (TextView) findViewById(R.id.txtMapLandmarkInstructionDistance);
        landmarkThumbnailCardView = (CardView) findViewById(R.id.landmark_thumbnail_card_view);
        landmarkThumbnailImageView = (ImageView) findViewById(R.id.landmark_thumbnail_image_view);
        landmarkFullscreenImageView = (ImageView) findViewById(R.id.landmark_fullscreen_image_view);
        landmarkFullscreenContainer = (FrameLayout) findViewById(R.id.landmark_fullscreen_container);

        landmarkThumbnailCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any state other than expanded, including collapsed or settling, expands the
                // sheet; only an expanded sheet collapses.
                if (sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
    }

    /**
     * Binds views and listeners. The route panel parts are set up only when a current leg exists.
     */
    private void initViews() {
        SysHelper.logMethod();

        alertBannerCardView = (CardView) findViewById(R.id.alert_banner_cardview);
        alertTextView = (TextView) findViewById(R.id.alert_banner_textview);

        closeAlertBannerBtn = (ImageButton) findViewById(R.id.dismiss_alert_banner_button);
        closeAlertBannerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertBannerCardView.setVisibility(View.GONE);
            }
        });

        final SlidingUpPanelLayout slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.slidingPanelLayout);
        setupLandmarkFullScreenView();

        // Display route info, starting point and destination
        if (getCurrentRouteLeg() == null) {
            // The sliding panel is optional in the layout, hence the null checks.
            if (slidingPanel != null) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }

            findViewById(R.id.layoutMapRouteInstructionInfo).setVisibility(View.GONE);
        } else {
            if (slidingPanel != null) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }

            TextView infoTxt = (TextView) findViewById(R.id.txtMapRouteInfo);
            String routeDetailText;
            // For a deep link, a non-empty profile name replaces the destination name in the "To"
            // label.
            if (isStartedFromDeepLink) {
                String punchLabel;
                if (!TextUtils.isEmpty(profileName)) {
                    punchLabel = getString(R.string.to_user_location, profileName);
                } else {
                    punchLabel = getDestinationName();
                }
                routeDetailText = String.format(Locale.getDefault(), "%s: %s<br>%s: <strong>%s</strong>",
                        getString(R.string.from),
                        getStartName(),
                        getString(R.string.to),
                        punchLabel);
            } else {
                routeDetailText = String.format(Locale.getDefault(), "%s: %s<br>%s: <strong>%s</strong>",
                        getString(R.string.from),
                        getStartName(),
                        getString(R.string.to),
                        getDestinationName());
            }

            // The text is rendered as HTML, e.g. "From: Lobby<br>To: <strong>Radiology</strong>"
            // shows on two lines with the destination in bold.
            infoTxt.setText(Html.fromHtml(routeDetailText));

            routeUpdateStartButton(true);
            // Set OnClick listener for routing button
            setButtonRouteStartEndClickListener();

            // Set up route options tiles in route sliding panel
            initRouteOptions();

            layoutMapReCenter = (findViewById(R.id.layoutMapReCenter));
            layoutMapReCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Recenter
                    EssentialMapManager mapManager = getEssentialMapManager();

                    LocationCoordinate currentLocation = LocationUtils.getLastLocation(MultiMapRouteActivity.this, true);
                    // Recentering needs a known location. Repeated taps while the camera already
                    // follows the blue dot do nothing.
                    if (currentLocation != null && !isCameraFollowingBlueDot) {
                        isCameraFollowingBlueDot = true;
                        // Make the camera follow the blue dot again
                        mapManager.setFollowCamera(isCameraFollowingBlueDot);

                        showRecenterView(false);

                        // Recalculating is only worth it while steps remain after the current one.
                        // With 5 steps, index 3 is below 4 and recalculates; index 4 (the last
                        // step) only recenters. The initial -1 recalculates whenever the list is
                        // non-empty.
                        if(getRoute() != null && mEssentialRoute != null && mEssentialRoute.getStepList() != null && appCurrentRouteStepIndex < (mEssentialRoute.getStepList().size() - 1)) {
                            routeRecalculateFromCurrentLocation(true, true);
                        }else {
                            // Recentering runs on the main looper 100 ms later, after this click
                            // handler has returned and follow mode has been switched on.
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    centerCameraOnBlueDot();
                                }
                            }, 100);
                        }
                    }
                }
            });

            // Set OnClick listener for MapDebugDialogFragment display button
            final DraggableFloatingActionButton btnMapDebugOptions = (DraggableFloatingActionButton) findViewById(R.id.dragBtnMapDebugOptions);
            // The debug button is optional in the layout. It is shown only in debug mode, but its
            // listener is attached either way.
            if (btnMapDebugOptions != null) {
                if(App.helper().isDebugModeEnabled()) {
                    btnMapDebugOptions.show();
                } else {
                    btnMapDebugOptions.hide();
                }

                btnMapDebugOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Open MapDebugDialogFragment
                        if (mDebugDialog == null) {
                            mDebugDialog = new MapDebugDialog();
                        }

                        mDebugDialog.setVgRoute(mEssentialRoute);
                        mDebugDialog.setRouteLeg(getCurrentRouteLeg());
                        mDebugDialog.setMapFragment(getMapFragment());
                        mDebugDialog.setDebugPanelFragment(getDebugPanel());
                        mDebugDialog.setMenuListener(MultiMapRouteActivity.this);
                        mDebugDialog.showRouteMapDebugDialog(MultiMapRouteActivity.this, configSnapToRoute);
                    }
                });
            }
        }

        ImageView btnCloseLargePanel = (ImageView) findViewById(R.id.close_full_screen_button);
        btnCloseLargePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                landmarkCloseLargePanel();
            }
        });
    }

    /**
     * Moves the indoor map to the last known location.
     */
    private void centerCameraOnBlueDot() {
        MixedMapFragment mixedMapFragment = getMapFragment();
        // A location is pushed only to the indoor map; when the outdoor map is visible nothing is
        // done here.
        boolean isShowingIndoor = mixedMapFragment.insideIsMapVisible();
        if(isShowingIndoor){
            final LocationCoordinate lastLocation = LocationUtils.getLastLocation(MultiMapRouteActivity.this, true);
            getMapFragment().getInsideMap().locationUpdate(lastLocation);
        }
    }

    /**
     * One button both starts and ends navigation, chosen by its current label.
     */
    private void setButtonRouteStartEndClickListener() {
        final Button btnMapRouteStartOrEndRoute = (Button) findViewById(R.id.btnMapRouteStartOrEndRoute);
        btnMapRouteStartOrEndRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEssentialRoute != null) {
                    // The button's mode comes from its label. Only the upper-cased "start" string
                    // means start, and any other text ends the route, so routeUpdateStartButton
                    // must set exactly that text.
                    if (!btnMapRouteStartOrEndRoute.getText().equals(getString(R.string.start).toUpperCase())) {
                        // End route
                        int currentRouteStepIndex = appCurrentRouteStepIndex + 1;
                        finishNavigation(currentRouteStepIndex);
                    } else if (mEssentialRoute.getStepList().isEmpty()) {
                        //One condition for a good start is the route has at least one instruction
                        Toast.makeText(App.get(), getString(R.string.unable_to_calculate_route), Toast.LENGTH_SHORT).show();
                    } else if (getLastLocation(true) != null) {
                        //the indoor part
                        routeStartInside();
                    } else {
                        RouteLeg routeLeg = getCurrentRouteLeg();
                        // Without a location, a leg with campus id -1 starts outside and any other
                        // campus id starts inside. When this condition fails, the click does
                        // nothing.
                        if (routeLeg != null && routeView == 2) {
                            if(routeLeg.getCampusId() == -1) {
                                routeStartOutside(routeLeg);
                            } else {
                                routeStartInside();
                            }
                        }
                    }

                } else {
                    // With no essential route, only legs with campus id -1 react to the button.
                    RouteLeg routeLeg = getCurrentRouteLeg();
                    if (routeLeg != null && routeLeg.getCampusId() == -1) {
                        if(!btnMapRouteStartOrEndRoute.getText().equals(getString(R.string.start).toUpperCase())) {
                            // End route
                            finishNavigation(appCurrentRouteStepIndex);
                        } else {
                            routeStartOutside(routeLeg);
                        }
                    }
                }
            }
        });
    }

    /**
     * Asks before ending navigation. On "yes" it clears the route, logs the reached step and
     * finishes the activity.
     */
    private void finishNavigation(final int currentRouteStepIndex) {
        SysHelper.logMethod();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_yes_no_message, null);

        SpeechHelper speechHelper = EvmetiaSdk.getSpeechHelper();
        // The question is spoken only when speech is available; the dialog is shown either way.
        if(speechHelper.isAvailable()) {
            speechHelper.speak(getString(R.string.do_you_want_cancel_navigation));
        }

        builder.setView(dialogLayout);

        TextView textViewDialogMessage = (TextView) dialogLayout.findViewById(R.id.txtDialogMessage);
        textViewDialogMessage.setText(getString(R.string.do_you_want_cancel_navigation));

        TextView btnNo = (TextView) dialogLayout.findViewById(R.id.btnDialogPositive);
        btnNo.setText(getString(R.string.no_resume));

        TextView btnYes = (TextView) dialogLayout.findViewById(R.id.btnDialogNegative);
        btnYes.setText(getString(R.string.yes));

        // Create and show the alert dialog
        final AlertDialog dialog = builder.show();

        // customize the positive button from the dialog_layout within the alertDialog and add listener to dismiss the dialog
        dialogLayout.findViewById(R.id.btnDialogPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss dialog
                dialog.dismiss();
            }
        });

        // customize the negative button from the dialog_layout within the alertDialog and add listener to dismiss the dialog and cancel the route
        dialogLayout.findViewById(R.id.btnDialogNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss dialog
                dialog.dismiss();

                if(mEssentialRoute != null) {
                    Log.d(TAG, "finishNavigation: Clear Route");
                    getEssentialMapManager().routeClear();
                    // A route id is created lazily so the analytics event always carries one.
                    if(TextUtils.isEmpty(routeId)) {
                        routeId = UUID.randomUUID().toString();
                    }

                    HashMap<String, String> eventData = new HashMap<>();
                    HashMap<String, String> routeEventData = new HashMap<>();
                    eventData.put("route_current_step", String.valueOf(currentRouteStepIndex));
                    eventData.put("route_total_steps", String.valueOf(mEssentialRoute.getStepList().size()));
                    routeEventData.put("routeID", routeId);

                    AnalyticsKit.logEvent(AnalyticsEventType.RouteCurrentStep, eventData, routeEventData);
                }

                // The activity finishes even with no essential route; only the clearing and the
                // analytics event depend on it.
                MultiMapRouteActivity.this.finish();
            }
        });
    }

    private void initRouteOptions() {
        SysHelper.logMethod();
        // Set up route options RecyclerView data source
        RecyclerView routeOptionsRecyclerView = (RecyclerView) findViewById(R.id.recyclerOptionList);
        routeOptionsRecyclerView.setHasFixedSize(true);
        // Route option tiles are laid out in a three-column grid.
        routeOptionsRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        // Add route options tiles
        List<RouteOptionTile> optionList = RouteOptionTile.getRouteOptionsTiles(routeSpeechEnabled, accessibleRouteEnabled);

        RouteOptionTilesAdapter routeOptionTilesAdapter = new RouteOptionTilesAdapter(optionList);
        routeOptionTilesAdapter.setOnOptionTileListener(tileListener);
        routeOptionsRecyclerView.setAdapter(routeOptionTilesAdapter);
    }

    /*
     * Utilities
     */

    private RouteLeg getCurrentRouteLeg() {
        // -1 is the "no current leg" marker.
        if (getRouteCurrentLegIndex() == -1) {
            return null;
        } else {
            return getRoute().getLegList().get(getRouteCurrentLegIndex());
        }
    }

    private RouteLeg getLastLeg() {
        // This assumes the route has at least one leg.
        return getRoute().getLegList().get(getRoute().getLegList().size() - 1);
    }

    private String getStartName() {
        SysHelper.logMethod();
        // A staff start overrides any place lookup and uses the staff profile name.
        if (startStaff == null) {

            RouteEx route = getRoute();
            String startName;

            MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
            Place startPlace;
            // The start place is looked up by map id when the first leg has one, otherwise by the
            // leg's start coordinate.
            if (!TextUtils.isEmpty(route.getLegList().get(0).getStartMapId())) {
                startPlace = mapDao.getPlaceInVenueByMapId(route.getLegList().get(0).getCampusId(), route.getLegList().get(0).getStartMapId());
            } else {
                LocationCoordinate startPoint = route.getLegList().get(0).getStart();
                startPlace = mapDao.getPlaceInVenueAtLocation(route.getLegList().get(0).getCampusId(), startPoint);
            }

            // The name of a found place is used only if its geolocation matches the leg start
            // exactly.
            if (startPlace != null && startPlace.getGeoLocation().equalTo(route.getLegList().get(0).getStart())) {
                startName = startPlace.getName();
            } else {
                Log.e("MEDINAV_SDK", "Unable to locate place at " + route.getLegList().get(0).getStart().toString());
                // With no matching place, a saved car location equal to the start is labelled as
                // the car; anything else is labelled as the current location.
                LocationCoordinate carLocation = (LocationCoordinate) SharedPreferencesUtils.getFromPreferences(this, "saved_car_location", LocationCoordinate.class);
                if (carLocation != null && carLocation.equalTo(route.getLegList().get(0).getStart())) {
                    startName = getString(R.string.saved_car_location);
                } else {
                    startName = getString(R.string.current_location);
                }
            }
            return startName;
        } else {
            return startStaff.getConcatenatedProfileName();
        }
    }
}
