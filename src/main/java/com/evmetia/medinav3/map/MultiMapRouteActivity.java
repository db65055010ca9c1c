package com.evmetia.medinav3.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.staff.model.Staff;
import com.evmetia.medinav3.debug.DebugPanelFragment;
import com.evmetia.medinav3.debug.MapDebugDialog;
import com.evmetia.medinav3.favorites.ContainerActivity;
import com.evmetia.medinav3.routebuilder.RouteLeg;
import com.evmetia.medinav3.ui.RankingDialog;
import com.evmetia.medinav3.ui.RankingOptionItem;
import com.evmetia.medinav3.ui.config.UiConfigYha;
import com.evmetia.medinav3.ui.config.UiFeedbackImage;
import com.evmetia.medinav3.ui.config.landmark.UiLandmark;
import com.evmetia.medinav3.ui.config.landmark.UiNode;
import com.evmetia.medinav3.utils.LandmarkLogger;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.medinav3.utils.SharedPreferencesUtils;
import com.evmetia.sdk.analytics.AnalyticsKit;
import com.evmetia.sdk.analytics.enums.AnalyticsEventType;
import com.evmetia.sdk.core.Config;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.location.manager.PositionListener;
import com.evmetia.sdk.map.manager.MapTouchListener;
import com.evmetia.sdk.map.manager.OutsideNavigationEventListener;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;
import com.evmetia.sdk.map.model.Route;
import com.evmetia.sdk.map.utils.GoogleDirectionHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Activity displayed while navigating a selected route over the inside and outside maps.
 */
public class MultiMapRouteActivity extends BaseMapRouteActivity implements PositionListener,
        MixedMapFragment.MapReadyListener, MapTouchListener, OutsideNavigationEventListener, MapDebugDialog.DebugDialogListener,
        EssentialMapManager.OnRouteEventListener, EssentialMapManager.OnRouteReady {

    private static final long ANIMATION_DURATION = 500L;
    private static final long CUSTOM_YHA_MESSAGE_TIME = 10000L;
    private static final double DEFAULT_OFF_ROUTE_DISTANCE_THRESHOLD = 12.0;
    private static final long DEFAULT_OFF_ROUTE_DISTANCE_TIME_THRESHOLD = 6000L;
    private static final double DEFAULT_OFF_ROUTE_WRONG_FLOOR_DISTANCE_THRESHOLD = 7.0;
    private static final long DEFAULT_OFF_ROUTE_WRONG_FLOOR_TIME_THRESHOLD = 8000L;
    private static final int OPTIONS_COLUMN_NUMBER = 3;
    private static final int REQUEST_ROUTE_EDIT = 321;
    private static final double VERTICAL_CAMERA_ALTITUDE = 40.0;
    private static final double VERTICAL_CAMERA_ANGLE = -89.0;

    private static final String TAG = MultiMapRouteActivity.class.getSimpleName();

    private final boolean appUseAnimations = true;
    /**
     * -1 means no step, instruction or segment has been reached yet.
     */
    private int appCurrentRouteStepIndex = -1;
    private int appLastSpokenNormalInstructionIndex = -1;
    private int appLastSpokenShortInstructionIndex = -1;
    private int appCurrentRouteSegmentIndex = -1;

    /*App flag to check if we have visited a waypoint*/
    private boolean appWaypointIsVisited = false;
    private boolean appWaypointShouldShowArrivalMessage = false;

    private String distanceUnit;
    private boolean isCameraFollowingBlueDot = true;
    private boolean configSnapToRoute = true;
    private boolean shouldShowBrowseMode = false;

    public static final String ACCESSIBLE_ROUTE_PREFERENCE_KEY = "use_accessible_route";
    private Boolean accessibleRouteEnabled;
    private static final String SPEECH_ENABLE_PREFERENCE_KEY = "speech_enabled";
    private Boolean routeSpeechEnabled;
    private static final String UNFINISHED_ROUTE_PREFERENCE_KEY = "unfinished_route";

    private CardView alertBannerCardView;
    private TextView alertTextView;
    private ImageButton closeAlertBannerBtn;
    private Staff destinationStaff;
    private Staff startStaff;
    private Map<Integer, Floor> floorMapCache;
    private GestureDetectorCompat gestureDetector;
    private LinearLayout landmarkDirectionPanelLinearLayout;
    private TextView landmarkDistanceTextView;
    private FrameLayout landmarkFullscreenContainer;
    private ImageView landmarkFullscreenImageView;
    private TextView landmarkInstructionTextView;
    private ImageView landmarkManeuverImageView;
    private CardView landmarkThumbnailCardView;
    private ImageView landmarkThumbnailImageView;
    private View layoutMapReCenter;
    private List<GoogleDirectionHelper.Leg> legList;
    private Pair<String, Integer> previousVoicedInstruction;

    private String routeId = null;
    private boolean registrationPopupAlreadyShown = false;
    private boolean mIsCallingSaveCarLocation = false;
    private final Map<RouteLeg, GoogleDirectionHelper.DirectionResult> outsideLegRouteMap = new HashMap<>();
    private Route vgRoute = null;
    private EssentialMapManager.RouteResult mEssentialRoute = null;
    private Boolean mIsCalculatingRoute = false;
    /**
     * Read from config when the activity is created, with 25 feet as the default.
     */
    private final long NORMAL_STEP_MIN_FEET = App.config().getInt("CONFIG_NORMAL_STEP_MIN_FEET", 25).intValue();
    private final double STEP_FEET_ROUNDING = 10.0;
    private long offRouteTimer = -1L;
    private Double mOffRouteDistanceThrehold = null;
    private LocationCoordinate previousLocation = null;
    private Map<String, UiLandmark> landmarksMap = new HashMap<>();
    private Map<String, UiNode> displayedNodeLandmarksMap = new HashMap<>();
    private HashMap<Integer, List<UiLandmark>> landmarksByStep = new HashMap<>();
    private Set<String> voicedDirectionsSet = new TreeSet<>();
    private Set<Integer> previousVoicedInstructionSet = new HashSet<>();
    private boolean wasLandmarkReached = false;

    private LandmarkLogger landmarkLogger = new LandmarkLogger(getClass().getSimpleName());
    private String profileName;

    private ExternalNavigationAppChooserDialog externalNavigationDialog;
    private boolean isStartedFromDeepLink;

    private final RouteOptionTile.OnClickListener tileListener = new RouteOptionTile.OnClickListener() {
        @Override
        public void onClick(RouteOptionTile tile, int position) {
            switch (tile.getRouteOption()) {
                case CANCEL:
                    // Cancelling ends navigation at the leg in progress, not at the last step.
                    int currentStep = getRouteCurrentLegIndex();
                    finishNavigation(currentStep);
                    break;
                case EDIT_ROUTE:
                    // Route and staff go in a nested bundle under the container tag; the result
                    // returns with REQUEST_ROUTE_EDIT.
                    Class editRoutClass = (Class) App.factory().get(BaseClassFactory.CLASS_EDIT_ROUTE_ACTIVITY);
                    Intent intent = new Intent(MultiMapRouteActivity.this, (Class<?>) editRoutClass);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("route", getRoute());
                    bundle.putSerializable("destinationStaff", destinationStaff);
                    bundle.putSerializable("startStaff", startStaff);
                    intent.putExtra(ContainerActivity.getBundleTag(), bundle);
                    startActivityForResult(intent, REQUEST_ROUTE_EDIT);

                    break;
                case PREVIEW:
                    routeGotoPreview();
                    break;
                case DIRECTION_LIST:
                    RouteLeg currentLeg = getCurrentRouteLeg();
                    if (currentLeg != null) {
                        // routing type 1 is an inside leg
                        if (currentLeg.getRoutingType() == 1) {
                            showInsideDirectionListDialog();
                        } else {
                            showOutsideDirectionListDialog();
                        }
                    }
                    break;
                case ROUTE_SPEECH:
                    // The icon is picked from the status before it is toggled, so an enabled tile
                    // gets the disabled icon.
                    if (tile.getStatus() == RouteOptionTile.TileStatus.ENABLED) {
                        tile.setIcon(R.drawable.icon_route_options_audio_disabled);
                    } else if (tile.getStatus() == RouteOptionTile.TileStatus.DISABLED) {
                        tile.setIcon(R.drawable.icon_route_options_audio_enabled);
                    }
                    routeSpeechEnabled = !routeSpeechEnabled; // switch the state
                    SharedPreferencesUtils.saveToPreferences(MultiMapRouteActivity.this, SPEECH_ENABLE_PREFERENCE_KEY, routeSpeechEnabled);
                    tile.toggleStatus();
                    break;
                case ACCESSIBLE_ROUTE:
                    accessibleRouteEnabled = !accessibleRouteEnabled;
                    SharedPreferencesUtils.saveToPreferences(MultiMapRouteActivity.this, ACCESSIBLE_ROUTE_PREFERENCE_KEY, accessibleRouteEnabled);
                    // The icon follows the new value, which was already flipped above.
                    if (accessibleRouteEnabled) {
                        tile.setIcon(R.drawable.icon_route_options_handicap_disabled);
                    } else {
                        tile.setIcon(R.drawable.icon_route_options_handicap_enabled);
                    }
                    tile.toggleStatus();
                    //toss out current route if it was generated
                    clearEssentialRoute();
                    /* Rebuild the views and the map with the new route option */
                    initViews();
                    initMap();

                    break;

                case FAQ:
                    String faqUrlString = App.helper().getFaqsUrl(App.helper().getSelectedVenue());
                    showWebViewFragment(MultiMapRouteActivity.this, faqUrlString, getString(R.string.frequently_asked_questions));
                    break;
            }

            // Redraw only the tapped tile so its new icon and status show; this runs for every
            // option, including cancel.
            RecyclerView.Adapter adapter = ((RecyclerView) findViewById(R.id.recyclerOptionList)).getAdapter();
            if (adapter != null) {
                adapter.notifyItemChanged(position);
            }
        }
    };
    private MapDebugDialog mDebugDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_map_route);
        // Create the detector before anything else, because dispatchTouchEvent uses it on every
        // touch with no null check.
        gestureDetector = new GestureDetectorCompat(this, new MyGestureListener());

        initParams(getIntent().getExtras());
        initViews();

        getMapFragment().setMapReadyListener(this);
        debugSetupKeys();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera viewpoint saved here is restored by popCameraViewpoint in onResume, so the
        // two calls must stay paired.
        getMapFragment().pushCameraViewpoint();
        //Clean up route ready listener
        getEssentialMapManager().setOnRouteReady(null);
        // Mirrors the add in onResume, so the activity is registered at most once and gets no map
        // touches while paused.
        getMapFragment().getInsideMapFragment().removeMapTouchListener(this);
    }

    @Override
    protected void onStop() {
        // Dismiss only while the activity stays alive; when finishing, the dialog goes with it.
        if (externalNavigationDialog != null && externalNavigationDialog.isVisible() && !isFinishing()) {
            externalNavigationDialog.dismiss();
        }
        // A car location save in progress means the current route must not survive this stop.
        if (mIsCallingSaveCarLocation) {
            clearEssentialRoute();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        getMapFragment().popCameraViewpoint();
        getMapFragment().getInsideMapFragment().addMapTouchListener(this);
        // Browse mode is deferred until the activity is visible again, and the flag is reset so it
        // opens only once.
        if (shouldShowBrowseMode) {
            showBrowseMode();
            shouldShowBrowseMode = false;
        }
        /* Attach the debug panel when debug mode is on */
        if (App.helper().isDebugModeEnabled() && getDebugPanel() == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment debugPanel = (Fragment) App.factory().build(BaseClassFactory.CLASS_DEBUG_PANEL_FRAGMENT);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.debugContainer, debugPanel, BaseClassFactory.CLASS_DEBUG_PANEL_FRAGMENT);
            transaction.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        debugStopSimulatedMovement();

        // Release keep-screen-on so the screen can sleep once navigation ends.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LocationUtils.stopGeofencing(this);

        landmarkLogger.clear(this);
    }

    /**
     * Get fragment from manager.
     */
    private MixedMapFragment getMapFragment() {
        // This throws instead of returning null, so callers can chain on the result; the layout
        // must attach the map fragment under MixedMapFragment.TAG before any lifecycle callback
        // uses it.
        Fragment fragMap = this.getSupportFragmentManager().findFragmentByTag(MixedMapFragment.TAG);
        if (fragMap == null) {
            Log.e(Config.TAG, "MultiMapRouteActivity.getMapFragment == null, for tag=" + MixedMapFragment.TAG);
            App.helper().forceReport(null);
            throw new IllegalStateException(TAG + " not attached to a mapFragment.");
        }
        return (MixedMapFragment) fragMap;
    }

    private DebugPanelFragment getDebugPanel() {
        Fragment fragDebugPanel = this.getSupportFragmentManager().findFragmentByTag(BaseClassFactory.CLASS_DEBUG_PANEL_FRAGMENT);
        // Unlike getMapFragment, a missing panel is not fatal; callers must handle the null.
        if (fragDebugPanel == null) {
            Log.e(Config.TAG, "MultiMapRouteActivity.getDebugPanel == null, for tag=" + DebugPanelFragment.TAG);
            App.helper().forceReport(null);
            return null;
        }
        return (DebugPanelFragment) fragDebugPanel;
    }

    /**
     * Events handled by the gesture detector are not passed on to the inner views.
     *
     * @param event Touch event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When the detector reports the gesture as handled, the event goes no further, so child
        // views and the map never see it; only unhandled events reach super.
        if (gestureDetector.onTouchEvent(event)) {
            return false; // disable processing to inner views
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * @param option Debug option chosen.
     */
    @Override
    public boolean onDebugDialogReturnValue(MapDebugDialog.DialogMenuOptions option) {
        switch (option) {
            case SNAP_ON:
            case SNAP_OFF:
                    // Both options flip the flag rather than set it, so the dialog must offer the
                    // one that matches the current state; the new value is saved for later
                    // sessions.
                    configSnapToRoute = !configSnapToRoute;
                    SharedPreferencesUtils.saveToPreferences(MultiMapRouteActivity.this, "snap_to_route_enabled", configSnapToRoute);
                    return true;
            case LANDMARK_REPORT:
                // When the logger reports an invalid launch, nothing opens, yet the option still
                // counts as handled.
                if (landmarkLogger.isLaunchValid()) {
                    landmarkLogger.save(MultiMapRouteActivity.this);
                    Bundle b = new Bundle();
                    b.putString(ContainerActivity.getToolbarTitleTag(), getString(R.string.landmark_report));
                    Intent intent = new Intent(MultiMapRouteActivity.this, (Class<?>) App.factory().get(BaseClassFactory.CLASS_LANDMARK_REPORT_ACTIVITY));
                    intent.putExtras(b);
                    startActivity(intent);
                }
                return true;
        }

        /* Other options are not handled here */
        return false;
    }

    private void showRankingDialog() {
        SysHelper.logMethod();

        // The transaction is built first and only committed later by dialog.show; if the survey
        // dialog is already showing, it is dropped unused.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Guards against showing the survey dialog twice, for example after a second arrival.
        if (getSupportFragmentManager().findFragmentByTag("yhaDialog") != null) {
            return;
        }

        String topText = getString(R.string.rate_experience);
        String bottomText = getString(R.string.leave_feedback);
        String cancelText = getString(R.string.no_thanks);

        List<RankingOptionItem> options = new ArrayList<>();
        boolean isMandatory = false;
        boolean selectAllImagesPrior = false;
        boolean showButton = true;

        if (App.ui().getNavigation() != null && App.ui().getNavigation().getYha() != null) {
            UiConfigYha configYha = App.ui().getNavigation().getYha();
            isMandatory = configYha.isMandatory();
            // Labels are looked up by the device language tag, such as "en-US"; when none is
            // found, the string resource text stays.
            if (configYha.getTopTitle() != null && configYha.getTopTitle().getLocalizedLabel(Locale.getDefault().toLanguageTag()) != null) {
                topText = configYha.getTopTitle().getLocalizedLabel(Locale.getDefault().toLanguageTag());
            }
            if (configYha.getButton() != null && configYha.getButton().getLocalizedLabel(Locale.getDefault().toLanguageTag()) != null) {
                bottomText = configYha.getButton().getLocalizedLabel(Locale.getDefault().toLanguageTag());
            } else {
                // With no button label, the button is hidden and no feedback listener is set.
                showButton = false;
            }

            if (configYha.getImages() != null) {
                selectAllImagesPrior = configYha.getImages().isSelectAllImagesPrior();

                if (configYha.getImages().getRows() != null) {
                    List<UiFeedbackImage> rows = configYha.getImages().getRows();
                    // Casting truncates the density: 2.625 becomes 2, so a 40 by 30 image is
                    // fetched at 80 by 60 pixels.
                    float density = getResources().getDisplayMetrics().density;
                    for (UiFeedbackImage row: rows) {
                        // Both the selected and unselected images are prefetched into Picasso's
                        // cache so the dialog can draw them without waiting on the network.
                        Picasso.get().load(row.getSelectedImgUrl()).resize(row.getWidth() * (int) density,
                                row.getHeight() * (int) density).fetch();
                        Picasso.get().load(row.getImgUrl()).resize(row.getWidth() * (int) density,
                                row.getHeight() * (int) density).fetch();
                        options.add(new RankingOptionItem(row.getSelectedImgUrl(), row.getImgUrl(), row.getWidth(), row.getHeight()));
                    }
                }
            }
        }

        // With no configured images, the dialog falls back to star rating.
        final RankingDialog dialog = RankingDialog.newInstance(topText,
                bottomText,
                cancelText,
                options.isEmpty() ? RankingDialog.RankingStyle.STARS : options,
                selectAllImagesPrior, false, showButton, isMandatory);

        if (showButton) {
            final String surveyUrl = App.helper().getVenueSurveyUrl(App.helper().getSelectedVenue());
            Log.d(TAG, "survey url:" + surveyUrl);
            dialog.setOnFeedbackButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The route is cleared and the activity finished before the survey page opens,
                    // so going back does not return to a finished navigation.
                    clearEssentialRoute();
                    finish();
                    showWebViewFragment(MultiMapRouteActivity.this, surveyUrl, getString(R.string.comments_feedback_survey));
                }
            });
        }

        dialog.setDismissListener(new RankingDialog.DismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The feedback button may already have finished the activity; this check stops the
                // route being cleared and finish called twice.
                if (!isFinishing()) {
                    clearEssentialRoute();
                    finish();
                }
            }
        });

        dialog.setRankingListener(new RankingDialog.RankingListener() {
            @Override
            public void onRankSelected(int rank) {
                HashMap<String, String> statsMap = new HashMap<>();
                HashMap<String, String> infoMap = new HashMap<>();

                // The rank is zero-based, so the first option (rank 0) is logged as "1" star.
                statsMap.put("stars", Integer.toString(rank+1));
                infoMap.put("routeID", routeId);

                AnalyticsKit.logEvent(AnalyticsEventType.RouteRanking, statsMap, infoMap);
            }
        });

        Integer venueYHADelay = App.helper().getVenueYHADelay(App.helper().getSelectedVenue());
        // A venue with no delay shows the dialog at once; a delay of 5 posts it after 5000 ms.
        Integer delaySeconds = venueYHADelay == null ? Integer.valueOf(0) : venueYHADelay;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may have finished during the delay, and showing a dialog then would
                // fail.
                if (!isFinishing()) {
                    dialog.show(ft, "yhaDialog");
                }
            }
        }, delaySeconds * 1000);
    }

    private void showBrowseMode() {
        Intent intent = new Intent(MultiMapRouteActivity.this,
                (Class<?>) App.factory().get(BaseClassFactory.CLASS_MAP_BROWSE_ACTIVITY));

        LocationCoordinate coord = null;

        if (vgRoute != null) {
            // The route's destination location wins over the destination's own geolocation.
            if (vgRoute.getDestinationLocation() != null) {
                coord = vgRoute.getDestinationLocation();
            } else if (vgRoute.getDestination() != null && vgRoute.getDestination().getGeoLocation() != null) {
                coord = vgRoute.getDestination().getGeoLocation();
            }
        }

        // With no coordinate, browse mode is not opened and the activity stays open.
        if (coord != null) {
            intent.putExtra("cameraInitialLocation", coord);
            startActivity(intent);
            finish();
        }
    }
}
