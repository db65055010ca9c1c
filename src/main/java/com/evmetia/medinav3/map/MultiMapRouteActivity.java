/*
 * Drives turn-by-turn navigation of a multi-leg route that can mix outdoor legs and indoor legs.
 * Outdoor legs are drawn on a Google map and handed to an external navigation app; indoor legs are
 * calculated and drawn by the inside map manager. initParams reads the route and settings from
 * intent extras and initViews wires the banners and buttons. Once every map the mode needs is
 * ready, initMap either requests outdoor directions or starts an asynchronous inside calculation,
 * whose result arrives in onRouteCalculated. After that, onUpdateLocation moves the current step,
 * refreshes and speaks instructions, detects off-route states, shows visual landmarks and ends the
 * route with the rating dialog. These callbacks share mutable state: the leg, step and
 * preview-segment indices, routeView (set to 1 while navigating and 2 in preview), mEssentialRoute
 * and mIsCalculatingRoute; the recalculation paths clear the old inside route before rebuilding
 * views and map.
 */
package com.evmetia.medinav3.map;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.config.VenueConfig;
import com.evmetia.medinav3.data.model.CustomAlert;
import com.evmetia.medinav3.data.staff.model.Staff;
import com.evmetia.medinav3.debug.DebugPanelFragment;
import com.evmetia.medinav3.debug.MapDebugDialog;
import com.evmetia.medinav3.favorites.ContainerActivity;
import com.evmetia.medinav3.main.MainContainerActivity;
import com.evmetia.medinav3.routebuilder.RouteBuilder;
import com.evmetia.medinav3.routebuilder.RouteEx;
import com.evmetia.medinav3.routebuilder.RouteLeg;
import com.evmetia.medinav3.ui.ConfirmationDialog;
import com.evmetia.medinav3.ui.DraggableFloatingActionButton;
import com.evmetia.medinav3.ui.RankingDialog;
import com.evmetia.medinav3.ui.RankingOptionItem;
import com.evmetia.medinav3.ui.config.UiConfigYha;
import com.evmetia.medinav3.ui.config.UiFeedbackImage;
import com.evmetia.medinav3.ui.config.landmark.UiArrow;
import com.evmetia.medinav3.ui.config.landmark.UiConfigLandmark;
import com.evmetia.medinav3.ui.config.landmark.UiDirection;
import com.evmetia.medinav3.ui.config.landmark.UiLandmark;
import com.evmetia.medinav3.ui.config.landmark.UiNode;
import com.evmetia.medinav3.utils.CoordinateConverterUtil;
import com.evmetia.medinav3.utils.JsonUtils;
import com.evmetia.medinav3.utils.LandmarkLogger;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.medinav3.utils.ManeuverIconUtil;
import com.evmetia.medinav3.utils.ParkingUtils;
import com.evmetia.medinav3.utils.SharedPreferencesUtils;
import com.evmetia.sdk.EvmetiaSdk;
import com.evmetia.sdk.analytics.AnalyticsKit;
import com.evmetia.sdk.analytics.enums.AnalyticsEventType;
import com.evmetia.sdk.core.Config;
import com.evmetia.sdk.core.model.Building;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.Geofence;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.core.utils.GeoHelper;
import com.evmetia.sdk.core.utils.MathHelper;
import com.evmetia.sdk.core.utils.SpeechHelper;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.evmetia.sdk.location.manager.PositionListener;
import com.evmetia.sdk.location.model.RegionAlert;
import com.evmetia.sdk.map.enums.FloorChangeType;
import com.evmetia.sdk.map.enums.ManeuverTypeEnum;
import com.evmetia.sdk.map.enums.RouteAlgorithmType;
import com.evmetia.sdk.map.manager.MapTouchListener;
import com.evmetia.sdk.map.manager.OutsideNavigationEventListener;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;
import com.evmetia.sdk.map.model.Route;
import com.evmetia.sdk.map.model.Waypoint;
import com.evmetia.sdk.map.utils.GoogleDirectionHelper;
import com.evmetia.sdk.map.utils.RouteInstructionHelper;
import com.evmetia.sdk.map.utils.Step;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity displayed while navigating a selected route over the inside and outside maps.
 */
public class MultiMapRouteActivity extends BaseMapRouteActivity implements PositionListener,
        MixedMapFragment.MapReadyListener, MapTouchListener, OutsideNavigationEventListener, MapDebugDialog.DebugDialogListener,
        EssentialMapManager.OnRouteEventListener, EssentialMapManager.OnRouteReady {

    /**
     * Duration in milliseconds of the slide animation that showRecenterView plays when the
     * re-center button appears or disappears.
     */
    private static final long ANIMATION_DURATION = 500L;
    /**
     * Milliseconds the destination's custom message stays on screen after showCustomYhaMessage
     * makes it visible: 10 seconds, after which a posted runnable hides it unless the activity is
     * finishing.
     */
    private static final long CUSTOM_YHA_MESSAGE_TIME = 10000L;
    /**
     * Default margin added to a step's length by checkDistanceOffRoute, in the same unit as step
     * lengths. It is used only when the selected venue supplies no off-route distance threshold of
     * its own.
     */
    private static final double DEFAULT_OFF_ROUTE_DISTANCE_THRESHOLD = 12.0;
    /**
     * Milliseconds an off-route-by-distance reading must persist, measured from offRouteTimer,
     * before isUserOffroute reports off-route: a reading at 6001 ms triggers, one at 6000 ms does
     * not.
     */
    private static final long DEFAULT_OFF_ROUTE_DISTANCE_TIME_THRESHOLD = 6000L;
    /**
     * Distance from the current step's last position beyond which a persisting wrong-floor reading
     * counts as off-route. Closer than this, the user is still treated as on route even after the
     * wrong-floor delay.
     */
    private static final double DEFAULT_OFF_ROUTE_WRONG_FLOOR_DISTANCE_THRESHOLD = 7.0;
    /**
     * Milliseconds a wrong-floor reading is tolerated before the distance test against the step
     * end applies. This is longer than the plain distance delay: 8 s against 6 s.
     */
    private static final long DEFAULT_OFF_ROUTE_WRONG_FLOOR_TIME_THRESHOLD = 8000L;
    private static final int OPTIONS_COLUMN_NUMBER = 3;
    /**
     * Request code for the edit-route screen. onActivityResult rebuilds params, views and map from
     * the returned extras only when that screen ends with RESULT_OK and non-null data.
     */
    private static final int REQUEST_ROUTE_EDIT = 321;
    private static final double VERTICAL_CAMERA_ALTITUDE = 40.0;
    private static final double VERTICAL_CAMERA_ANGLE = -89.0;

    private static final String TAG = MultiMapRouteActivity.class.getSimpleName();

    private final boolean appUseAnimations = true;
    /**
     * Index into mEssentialRoute's step list of the step being shown or navigated. -1 means no
     * usable inside route. onRouteCalculated sets it to 0, swipes and location updates move it,
     * and onRouteInstructionDisplay overwrites it with the current preview segment's first step.
     */
    private int appCurrentRouteStepIndex = -1;
    /**
     * Step index whose long (normal) instruction was last spoken. shouldSpeakStep compares it with
     * the current step so that each step's long instruction is spoken only once while the user is
     * far from the maneuver.
     */
    private int appLastSpokenNormalInstructionIndex = -1;
    /**
     * Step index whose short instruction was last spoken. It is set to -1 when a long instruction
     * is spoken, so the short form for that same step can still be spoken once the user gets close
     * to the maneuver.
     */
    private int appLastSpokenShortInstructionIndex = -1;
    /**
     * Index into the route's preview segment list. Preview swipes move it one segment at a time.
     * onRouteInstructionDisplay derives appCurrentRouteStepIndex from it, and the segment banner
     * uses it to choose text and icons.
     */
    private int appCurrentRouteSegmentIndex = -1;

    /*App flag to check if we have visited a waypoint*/
    private boolean appWaypointIsVisited = false;
    /**
     * Set only when the user taps the registration button of the start dialog. Together with
     * appWaypointIsVisited, which becomes true once the arrival dialog has been shown, it makes
     * that arrival dialog appear at most once per calculated route; onRouteCalculated clears the
     * visited flag.
     */
    private boolean appWaypointShouldShowArrivalMessage = false;

    /**
     * Display unit read from the venue config, defaulting to "feet". "feet" converts step lengths
     * and distances with metersToFeet and labels them "ft". Any other value keeps meters and
     * labels them "m", and the speech path checks for "meters" explicitly.
     */
    private String distanceUnit;
    /**
     * True while the inside map camera follows the user. Map touches and manual step swipes clear
     * it, and the re-center button sets it again. onUpdateLocation advances the navigation step
     * only while it is true, so a user browsing the map does not have the view snap back.
     */
    private boolean isCameraFollowingBlueDot = true;
    /**
     * Snap-to-route setting shown by the debug dialog. initParams takes it from preferences when
     * saved there, otherwise from app config with default true. The debug SNAP_ON and SNAP_OFF
     * options flip and persist it.
     */
    private boolean configSnapToRoute = true;
    /**
     * Request to switch to the browse map on the next onResume, which then clears it.
     * showWebViewFragment and the alert banner link set it to false before leaving the screen.
     */
    private boolean shouldShowBrowseMode = false;

    /**
     * Preference key for the accessible-route toggle. initParams reads the same key written as a
     * string literal, so the two must stay equal.
     */
    public static final String ACCESSIBLE_ROUTE_PREFERENCE_KEY = "use_accessible_route";
    /**
     * Boxed so that initParams can tell a missing preference (null) from a stored false and fall
     * back to the config default. The option tile flips it and persists it, and initMap and
     * drawInsideRoute pass it to the route calculation.
     */
    private Boolean accessibleRouteEnabled;
    private static final String SPEECH_ENABLE_PREFERENCE_KEY = "speech_enabled";
    /**
     * Boxed for the same null-means-unset check as the accessible flag; falls back to config
     * "config_voice_enabled". Every speech path for instructions and landmarks checks it before
     * speaking.
     */
    private Boolean routeSpeechEnabled;
    /**
     * Key under which the route is stored while an outdoor leg is shown. Arrival at the
     * destination and the hand-off to the save-car screen both remove it.
     */
    private static final String UNFINISHED_ROUTE_PREFERENCE_KEY = "unfinished_route";

    /**
     * Banner for region alerts; onRegionAlert fills and shows it, its close button and a 15 s
     * timer hide it, and region exit hides it immediately.
     */
    private CardView alertBannerCardView;
    private TextView alertTextView;
    private ImageButton closeAlertBannerBtn;
    /**
     * When non-null, its concatenated profile name replaces the place lookup in
     * getDestinationName. It is passed on to the edit-route screen.
     */
    private Staff destinationStaff;
    /**
     * When non-null, its concatenated profile name replaces the place lookup in getStartName. It
     * is passed on to the edit-route screen.
     */
    private Staff startStaff;
    /**
     * Floors of the selected venue keyed by layer index, rebuilt in initParams whenever a route
     * arrives in the extras.
     */
    private Map<Integer, Floor> floorMapCache;
    /**
     * Receives every touch first via dispatchTouchEvent; MyGestureListener decides which touches
     * it consumes.
     */
    private GestureDetectorCompat gestureDetector;
    private LinearLayout landmarkDirectionPanelLinearLayout;
    private TextView landmarkDistanceTextView;
    private FrameLayout landmarkFullscreenContainer;
    private ImageView landmarkFullscreenImageView;
    private TextView landmarkInstructionTextView;
    private ImageView landmarkManeuverImageView;
    private CardView landmarkThumbnailCardView;
    private ImageView landmarkThumbnailImageView;
    /**
     * Re-center control shown while the camera is not following the user. showRecenterView slides
     * it in and out.
     */
    private View layoutMapReCenter;
    /**
     * Legs of the latest outdoor directions result, set by showOutsideRoute.
     * showOutsideDirectionListDialog lists only the first of them.
     */
    private List<GoogleDirectionHelper.Leg> legList;
    /**
     * A long instruction held back because a landmark panel was visible: its text and the step
     * index it belongs to. landmarkHide2 speaks it once the panel closes, with the first number in
     * it replaced by the distance now shown.
     */
    private Pair<String, Integer> previousVoicedInstruction;

    /**
     * Random UUID that ties together all analytics events of one navigation. Whichever event fires
     * first creates it: start button, outdoor route, map init or cancel.
     */
    private String routeId = null;
    /**
     * Limits the registration start dialog to one showing per route. It is set after the dialog is
     * shown, and only the edit-route result clears it again.
     */
    private boolean registrationPopupAlreadyShown = false;
    /**
     * Set while the save-car screen is launched from onUpdateLocation. initMap then skips the
     * inside calculation, onStop drops the inside route, and onInsideMapReady later clears the
     * flag and recalculates from the user's new position.
     */
    private boolean mIsCallingSaveCarLocation = false;
    /**
     * Outdoor directions cached per route leg by onOutsideRouteCalculated, so going back to a leg
     * redraws the stored result instead of requesting directions again. Lookups rely on RouteLeg's
     * equals and hashCode.
     */
    private final Map<RouteLeg, GoogleDirectionHelper.DirectionResult> outsideLegRouteMap = new HashMap<>();
    /**
     * Start, destination, waypoint and options of the indoor leg being calculated. initMap builds
     * it, drawInsideRoute reads it, and onRouteReady, onInvalidRoute, browse mode and the arrival
     * message read its destination.
     */
    private Route vgRoute = null;
    /**
     * The calculated inside route with its steps and preview segments. It is null before
     * onRouteCalculated and after clearEssentialRoute, a failed calculation or an invalid result,
     * and many methods return early or skip work while it is null.
     */
    private EssentialMapManager.RouteResult mEssentialRoute = null;
    /**
     * True from initMap's calculation request until onRouteCalculated or onRouteNotCalculated.
     * initMap returns early while it is set, so no second calculation starts. If it is still set
     * with a null route, onRouteReady retries the route without its waypoint.
     */
    private Boolean mIsCalculatingRoute = false;
    /**
     * Threshold between the normal banner with the long instruction and the close banner with the
     * short one; the config default is 25. It is compared with distances already converted to the
     * display unit, so with meters it acts as 25 meters.
     */
    private final long NORMAL_STEP_MIN_FEET = App.config().getInt("CONFIG_NORMAL_STEP_MIN_FEET", 25).intValue();
    private final double STEP_FEET_ROUNDING = 10.0;
    /**
     * Start time in ms of the current off-route episode, or -1 while on route. isUserOffroute sets
     * it at the first evaluated fix after a reset and measures elapsed time from it.
     */
    private long offRouteTimer = -1L;
    /**
     * Venue off-route margin, loaded lazily on the first off-route check; it falls back to the
     * default when the venue gives none.
     */
    private Double mOffRouteDistanceThrehold = null;
    /**
     * Last fix pushed to the map. Its bearing becomes the heading of the next fix, and a step
     * change replaces it with a re-oriented fix.
     */
    private LocationCoordinate previousLocation = null;
    /**
     * Landmarks of the current floor by id, each with a geo coordinate filled in by
     * initializeLandmarksCoordinates. It may be null when the floor has no landmarks.
     */
    private Map<String, UiLandmark> landmarksMap = new HashMap<>();
    /**
     * Nodes whose direction has already been shown, by node id. landmarkDisplayIfNeeded2 skips
     * these, so each node triggers its panel at most once for the life of the activity.
     */
    private Map<String, UiNode> displayedNodeLandmarksMap = new HashMap<>();
    /**
     * Landmarks near each step, keyed by step index. findLandmarksInStep fills it, and
     * landmarkDisplayIfNeeded2 reads it and fills it when an entry is missing.
     */
    private HashMap<Integer, List<UiLandmark>> landmarksByStep = new HashMap<>();
    /**
     * Landmark ids whose direction has been spoken; landmarkShow2 speaks a landmark's direction
     * only if its id is not yet here.
     */
    private Set<String> voicedDirectionsSet = new TreeSet<>();
    /**
     * Step indices whose held-back instruction landmarkHide2 has already spoken; the normal banner
     * does not speak those steps again.
     */
    private Set<Integer> previousVoicedInstructionSet = new HashSet<>();
    /**
     * Set when the user comes within one whole unit of the shown landmark, by truncation to int.
     * The panel is then hidden on each update until landmarkShow2 clears the flag for the next
     * landmark.
     */
    private boolean wasLandmarkReached = false;

    /**
     * Collects the landmark decision trace per method; saved for the debug landmark report and
     * cleared in onDestroy.
     */
    private LandmarkLogger landmarkLogger = new LandmarkLogger(getClass().getSimpleName());
    /**
     * Profile name from the extras. For a deep-linked route it becomes the destination label when
     * not empty.
     */
    private String profileName;

    /**
     * Chooser of external navigation apps for outdoor legs. onStop dismisses it while it is
     * visible, unless the activity is finishing.
     */
    private ExternalNavigationAppChooserDialog externalNavigationDialog;
    /**
     * Read from the extras. When true, initViews labels the destination with profileName.
     */
    private boolean isStartedFromDeepLink;

    /**
     * Handles taps on the route option tiles. Every branch falls through to notifying the grid
     * adapter for the tapped position, so the tile redraws with its new icon or status.
     */
    private final RouteOptionTile.OnClickListener tileListener = new RouteOptionTile.OnClickListener() {
        @Override
        public void onClick(RouteOptionTile tile, int position) {
            switch (tile.getRouteOption()) {
                case CANCEL:
                    // finishNavigation asks for confirmation first; the leg index passed here is
                    // what it logs as route_current_step if the user confirms.
                    int currentStep = getRouteCurrentLegIndex();
                    finishNavigation(currentStep);
                    break;
                case EDIT_ROUTE:
                    // The edit screen class comes from the app's class factory. The current route
                    // and both staff entries travel in a bundle under the container's bundle tag,
                    // and the result comes back in onActivityResult with REQUEST_ROUTE_EDIT.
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
                    // The icon is chosen from the state before toggleStatus flips it, so an
                    // ENABLED tile gets the disabled icon and a DISABLED tile the enabled one.
                    if (tile.getStatus() == RouteOptionTile.TileStatus.ENABLED) {
                        tile.setIcon(R.drawable.icon_route_options_audio_disabled);
                    } else if (tile.getStatus() == RouteOptionTile.TileStatus.DISABLED) {
                        tile.setIcon(R.drawable.icon_route_options_audio_enabled);
                    }
                    // The saved value is what initParams reads first on the next launch, ahead of
                    // the config default.
                    routeSpeechEnabled = !routeSpeechEnabled; // switch the state
                    SharedPreferencesUtils.saveToPreferences(MultiMapRouteActivity.this, SPEECH_ENABLE_PREFERENCE_KEY, routeSpeechEnabled);
                    tile.toggleStatus();
                    break;
                case ACCESSIBLE_ROUTE:
                    // Accessibility changes the inside route itself, so after saving and updating
                    // the tile the route is dropped and views and map are rebuilt. initMap then
                    // starts a new calculation with the flipped flag.
                    accessibleRouteEnabled = !accessibleRouteEnabled;
                    SharedPreferencesUtils.saveToPreferences(MultiMapRouteActivity.this, ACCESSIBLE_ROUTE_PREFERENCE_KEY, accessibleRouteEnabled);
                    if (accessibleRouteEnabled) {
                        tile.setIcon(R.drawable.icon_route_options_handicap_enabled);
                    } else {
                        tile.setIcon(R.drawable.icon_route_options_handicap_disabled);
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

            // The adapter is looked up again because, in the ACCESSIBLE_ROUTE case, initViews has
            // already installed a new one through initRouteOptions.
            RecyclerView.Adapter adapter = ((RecyclerView) findViewById(R.id.recyclerOptionList)).getAdapter();
            if (adapter != null) {
                adapter.notifyItemChanged(position);
            }
        }
    };
    /**
     * Debug dialog created on first use of the debug button and reused afterwards; the "4" debug
     * key uses it for simulated steps.
     */
    private MapDebugDialog mDebugDialog;
    /**
     * Timer that hides the alert banner after 15 s. onRegionAlert cancels and replaces it for
     * every new alert, and onDestroy cancels it.
     */
    private Timer alertBannerTimer;

    /**
     * The layout must be set before initParams, which looks up the map fragment by tag and throws
     * without it, and before initViews finds its views. The map-ready listener then calls initMap
     * for each map as it becomes ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_map_route);
        gestureDetector = new GestureDetectorCompat(this, new MyGestureListener());

        // initParams must run before initViews, because initViews reads the current leg and the
        // start and destination names that depend on the route it stores.
        initParams(getIntent().getExtras());
        initViews();

        // The map fragment reports readiness through onInsideMapReady and onOutsideMapReady, and
        // both of them call initMap.
        getMapFragment().setMapReadyListener(this);
        debugSetupKeys();
    }

    /**
     * Saves the camera viewpoint, which onResume restores, and detaches the route-ready and
     * map-touch callbacks so that a paused screen receives neither.
     */
    @Override
    public void onPause() {
        super.onPause();
        getMapFragment().pushCameraViewpoint();
        //Clean up route ready listener
        getEssentialMapManager().setOnRouteReady(null);
        getMapFragment().getInsideMapFragment().removeMapTouchListener(this);
    }

    /**
     * Dismisses the app chooser when it is still showing and the activity is not finishing. If the
     * save-car screen was launched, it drops the inside route so that the next map-ready callback
     * recalculates from the user's new position.
     */
    @Override
    protected void onStop() {
        if (externalNavigationDialog != null && externalNavigationDialog.isVisible() && !isFinishing()) {
            externalNavigationDialog.dismiss();
        }
        if (mIsCallingSaveCarLocation) {
            clearEssentialRoute();
        }
        super.onStop();
    }

    /**
     * Mirrors onPause: it restores the camera, re-attaches the map touch and route-ready callbacks
     * when the inside map exists, performs a pending switch to browse mode, and in debug mode adds
     * the debug panel when it is not already attached.
     */
    @Override
    public void onResume() {
        super.onResume();
        getMapFragment().popCameraViewpoint();
        getMapFragment().getInsideMapFragment().addMapTouchListener(this);
        EssentialMapManager routeReadyManager = getMapFragment().getInsideMap();
        if (routeReadyManager != null) {
            routeReadyManager.setOnRouteReady(this);
        }
        if (shouldShowBrowseMode) {
            showBrowseMode();
            shouldShowBrowseMode = false;
        }
        /* Attach the debug panel when debug mode is on */
        if (App.helper().isDebugModeEnabled() && getDebugPanel() == null) {
            // The panel is added under the factory tag that getDebugPanel later uses to find it,
            // so the null check above keeps it from being added twice.
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment debugPanel = (Fragment) App.factory().build(BaseClassFactory.CLASS_DEBUG_PANEL_FRAGMENT);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.debugContainer, debugPanel, BaseClassFactory.CLASS_DEBUG_PANEL_FRAGMENT);
            transaction.commit();
        }
    }

    /**
     * Tears down what navigation started: simulated movement, the keep-screen-on flag set by
     * routeStartInside, venue geofencing started for outdoor legs, the landmark log and the alert
     * banner timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        debugStopSimulatedMovement();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LocationUtils.stopGeofencing(this);

        landmarkLogger.clear(this);

        if (alertBannerTimer != null) {
            alertBannerTimer.cancel();
        }
    }

    /**
     * Get fragment from manager.
     */
    private MixedMapFragment getMapFragment() {
        // The map fragment is found by MixedMapFragment.TAG. When it is absent the problem is
        // reported and an IllegalStateException is thrown, so callers receive a non-null fragment
        // or an exception.
        Fragment fragMap = this.getSupportFragmentManager().findFragmentByTag(MixedMapFragment.TAG);
        if (fragMap == null) {
            Log.e(Config.TAG, "MultiMapRouteActivity.getMapFragment == null, for tag=" + MixedMapFragment.TAG);
            App.helper().forceReport(null);
            throw new IllegalStateException(TAG + " not attached to a mapFragment.");
        }
        return (MixedMapFragment) fragMap;
    }

    /**
     * Unlike getMapFragment, a missing debug panel is reported and returned as null, so every
     * caller checks the result.
     */
    private DebugPanelFragment getDebugPanel() {
        Fragment fragDebugPanel = this.getSupportFragmentManager().findFragmentByTag(BaseClassFactory.CLASS_DEBUG_PANEL_FRAGMENT);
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
        // Skipping super.dispatchTouchEvent means the map and the other children never see a
        // consumed event. MyGestureListener consumes downs on the instruction panel and flings
        // that start there or happen while the sliding panel drags.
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
        // Both SNAP options just invert the current value and persist it under the key that
        // initParams reads first; the option's own name is not consulted.
        switch (option) {
            case SNAP_ON:
            case SNAP_OFF:
                    configSnapToRoute = !configSnapToRoute;
                    SharedPreferencesUtils.saveToPreferences(MultiMapRouteActivity.this, "snap_to_route_enabled", configSnapToRoute);
                    return true;
            case LANDMARK_REPORT:
                // The report screen opens only when the logger reports a valid launch, and the log
                // is saved just before it opens so the screen can read it.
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

    /**
     * Builds and shows the rating dialog at the end of the route, configured from the venue's UI
     * config when present, with a star style otherwise. Feedback and dismissal both clear the
     * route and finish the activity, and a ranking is logged with routeId. It returns early if a
     * dialog tagged yhaDialog is already attached, and it shows after the venue's delay unless the
     * activity is finishing by then.
     */
    private void showRankingDialog() {
        SysHelper.logMethod();

        // A previous fragment tagged "dialog" is removed in the same transaction that later shows
        // the rating dialog, and that transaction is added to the back stack.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // This guard runs after the transaction has been prepared, so an early return leaves that
        // transaction uncommitted.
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

        // Config values replace the string resource defaults when localized for the device
        // language. A missing title keeps the default text, while a missing button label hides the
        // feedback button.
        if (App.ui().getNavigation() != null && App.ui().getNavigation().getYha() != null) {
            UiConfigYha configYha = App.ui().getNavigation().getYha();
            isMandatory = configYha.isMandatory();
            if (configYha.getTopTitle() != null && configYha.getTopTitle().getLocalizedLabel(Locale.getDefault().toLanguageTag()) != null) {
                topText = configYha.getTopTitle().getLocalizedLabel(Locale.getDefault().toLanguageTag());
            }
            if (configYha.getButton() != null && configYha.getButton().getLocalizedLabel(Locale.getDefault().toLanguageTag()) != null) {
                bottomText = configYha.getButton().getLocalizedLabel(Locale.getDefault().toLanguageTag());
            } else {
                showButton = false;
            }

            if (configYha.getImages() != null) {
                selectAllImagesPrior = configYha.getImages().isSelectAllImagesPrior();

                if (configYha.getImages().getRows() != null) {
                    List<UiFeedbackImage> rows = configYha.getImages().getRows();
                    // Both images of each row are prefetched at pixel size. The density is
                    // truncated to an int first, so at density 2.75 a row 40 wide is fetched 80 px
                    // wide, not 110.
                    float density = getResources().getDisplayMetrics().density;
                    for (UiFeedbackImage row: rows) {
                        Picasso.get().load(row.getSelectedImgUrl()).resize(row.getWidth() * (int) density,
                                row.getHeight() * (int) density).fetch();
                        Picasso.get().load(row.getImgUrl()).resize(row.getWidth() * (int) density,
                                row.getHeight() * (int) density).fetch();
                        options.add(new RankingOptionItem(row.getSelectedImgUrl(), row.getImgUrl(), row.getWidth(), row.getHeight()));
                    }
                }
            }
        }

        // With no image rows the dialog gets the star style instead of the option list.
        final RankingDialog dialog = RankingDialog.newInstance(topText,
                bottomText,
                cancelText,
                options.isEmpty() ? RankingDialog.RankingStyle.STARS : options,
                selectAllImagesPrior, false, showButton, isMandatory);

        if (showButton) {
            // The survey URL is captured now, when the dialog is built, and the feedback listener
            // opens it later.
            final String surveyUrl = App.helper().getVenueSurveyUrl(App.helper().getSelectedVenue());
            Log.d(TAG, "survey url:" + surveyUrl);
            dialog.setOnFeedbackButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The inside route is cleared and this activity finished before the survey
                    // page is opened.
                    clearEssentialRoute();
                    finish();
                    showWebViewFragment(MultiMapRouteActivity.this, surveyUrl, getString(R.string.comments_feedback_survey));
                }
            });
        }

        // Dismissal ends navigation too; the isFinishing check keeps it from repeating the work
        // when the feedback button has already finished the activity.
        dialog.setDismissListener(new RankingDialog.DismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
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

                // The logged value is one more than the rank received: rank 2 logs "3".
                statsMap.put("stars", Integer.toString(rank+1));
                infoMap.put("routeID", routeId);

                AnalyticsKit.logEvent(AnalyticsEventType.RouteRanking, statsMap, infoMap);
            }
        });

        // The venue's delay in seconds, 0 when absent, is turned into milliseconds below, so a
        // delay of 3 shows the dialog after 3000 ms.
        Integer venueYHADelay = App.helper().getVenueYHADelay(App.helper().getSelectedVenue());
        Integer delaySeconds = venueYHADelay == null ? Integer.valueOf(0) : venueYHADelay;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may have finished during the delay; in that case the dialog is not
                // shown.
                if (!isFinishing()) {
                    dialog.show(ft, "yhaDialog");
                }
            }
        }, delaySeconds * 1000);
    }

    /**
     * Opens the browse map centred on the inside route's destination, preferring the destination
     * location over the destination place's geolocation, and finishes this screen. When neither is
     * known, nothing happens and this screen stays.
     */
    private void showBrowseMode() {
        Intent intent = new Intent(MultiMapRouteActivity.this,
                (Class<?>) App.factory().get(BaseClassFactory.CLASS_MAP_BROWSE_ACTIVITY));

        LocationCoordinate coord = null;

        if (vgRoute != null) {
            if (vgRoute.getDestinationLocation() != null) {
                coord = vgRoute.getDestinationLocation();
            } else if (vgRoute.getDestination() != null && vgRoute.getDestination().getGeoLocation() != null) {
                coord = vgRoute.getDestination().getGeoLocation();
            }
        }

        if (coord != null) {
            intent.putExtra("cameraInitialLocation", coord);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Moves to the next leg and shows it through mapShowRouteLeg. On the last leg it does nothing;
     * step and segment indices are left for the next route calculation to reset.
     */
    private void routeGotoNextLeg() {
        SysHelper.logMethod();
        int index = getRouteCurrentLegIndex();
        if(index < getRoute().getLegList().size()-1) {
            index++;

            setRouteCurrentLegIndex(index);

            mapShowRouteLeg(getRoute().getLegList().get(index));
        }
    }

    /**
     * Switches to active indoor navigation. It hides the outdoor step list, turns the button into
     * END ROUTE (which also logs RouteStart), shows the inside map, sets routeView 1 and step 0
     * and keeps the screen on. The posted runnable below finishes the start.
     */
    private void routeStartInside() {

        SysHelper.logMethod();

        findViewById(R.id.layoutMapRouteOutsideDirectionListPanel).setVisibility(View.GONE);

        routeUpdateStartButton(false);

        getMapFragment().insideMapShow();

        routeView = 1;
        appCurrentRouteStepIndex = 0;

        // Runs 300 ms later on this thread's looper and does nothing if the activity has started
        // finishing. It draws step 0, fills the banner with its length, offers the registration
        // dialog and may offer the saved-car redirect.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EssentialMapManager ems = getEssentialMapManager();
                if (!isFinishing()) {
                    // getStepLengthInDistanceUnit reads mEssentialRoute's step list, so this
                    // runnable expects a calculated route.
                    ems.routeShowStep(mEssentialRoute, appCurrentRouteStepIndex, false);
                    routeInsideUpdateInstructionPanel(appCurrentRouteStepIndex, appCurrentRouteSegmentIndex, getStepLengthInDistanceUnit(appCurrentRouteStepIndex));

                    routeWaypointShowStartMessage(false);

                    // The redirect message appears only when the user is now in a parking geofence
                    // and the saved car lies in a different parking place (different map ids).
                    // With no saved car, or when the user is outside any parking, nothing is
                    // shown.
                    LocationCoordinate car = (LocationCoordinate) SharedPreferencesUtils
                            .getFromPreferences(App.get(), "saved_car_location", LocationCoordinate.class);
                    if (car != null) {
                        Place carPlace;
                        boolean showRedirect = false;
                        carPlace = LocationUtils.getGeoFenceParkingFromLocation(getLastLocation(true));
                        if (carPlace != null) {
                            // we are in a parking geofence
                            Place saved = LocationUtils.getGeoFenceParkingFromLocation(car);
                            if (saved != null && !saved.getMapID().equals(carPlace.getMapID())) {
                                showRedirect = true;
                            }
                        }
                        if (showRedirect) {
                            showRedirectToSavedCarLocationMessage();
                        }
                    }
                }
            }
        }, 300);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Tells the user that the route leads to the saved car and names the parking area when a place
     * exists at the saved location. The positive button only closes the dialog; the negative one
     * forgets the saved car and recalculates from the current location.
     */
    private void showRedirectToSavedCarLocationMessage() {
        final ConfirmationDialog dialog;
        LocationCoordinate loc = (LocationCoordinate) SharedPreferencesUtils
                .getFromPreferences(App.get(), "saved_car_location", LocationCoordinate.class);
        String parkingAreaName = null;
        MapDao md = new MapDao(App.helper().getSelectedMapId());
        Place parking = md.getPlaceInVenueAtLocation(App.helper().getSelectedVenue().getID(), loc);
        if (parking != null) {
            parkingAreaName = parking.getName();
        }
        String message = getString(R.string.route_to_saved_car_location);
        if (parking != null) {
            // With a known parking place the message becomes HTML: a bold title, a blank line,
            // then the "currently parked at" text and the place name. setMessageHTML makes the
            // dialog render it.
            message = String.format(Locale.getDefault(), "<b>%s</b><br><br>%s<br>%s ",
                    getString(R.string.route_to_saved_car_location),
                    getString(R.string.you_are_currently_parked_at), parkingAreaName);
        }

        dialog = ConfirmationDialog.newInstance(message , getString(R.string.ok_lets_go), getString(R.string.dont_return_to_car), ConfirmationDialog.ConfirmationStyle.VERTICAL, getResources().getColor(R.color.dialog_link_button_text_color), 0);
        dialog.setMessageHTML(true);
        dialog.setButtonTextAllCaps(false);
        dialog.setOnPositiveButtonClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );

        dialog.setOnNegativeButtonClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // clear saved car location
                        ParkingUtils.removeSavedCarLocation();
                        // abandonPreviousLegs=true keeps the stops of the current and later legs,
                        // and inside=false drops parking places among them, so the car's parking
                        // is no longer a stop.
                        routeRecalculateFromCurrentLocation(true, false);
                    }
                }
        );
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Offers the registration dialog when the relevant leg's destination waypoint is a
     * registration waypoint with a place at its location. finished=true checks the route's last
     * leg (called after outdoor directions arrive); false checks the current leg. Only one showing
     * per route, until an edit resets it.
     */
    private void routeWaypointShowStartMessage(boolean finished)
    {
        if(registrationPopupAlreadyShown)
        {
            return;
        }
        // Config switch, default true, for all registration waypoint behaviour; the arrival dialog
        // and waypoint routing in initMap check it as well.
        boolean enabled = App.config().getBoolean("registration_waypoint_enabled", true);
        // Are we heading to a waypoint that has a start message?
        RouteLeg leg;
        if (finished) {
            leg = getLastLeg();
        } else {
            leg = getCurrentRouteLeg();
        }
        if (enabled && leg != null) {
            final Waypoint waypoint = leg.getDestinationWaypoint();

            if(waypoint != null && waypoint.isRegistrationWaypoint())
            {
                // The waypoint should show a message, so show the message
                LocationCoordinate loc = waypoint.getLocation();

                MapDao md = new MapDao(App.helper().getSelectedMapId());
                Place place = md.getPlaceInVenueAtLocation(App.helper().getSelectedVenue().getID(), loc);
                if (place != null) {

                    String startMessage = waypoint.getStartMessage();
                    String alterButtons = waypoint.getRegistrationButtonText();
                    String altButton = waypoint.getAlreadyRegisteredButtonText();
                    // The registration button is the positive action and "already registered" the
                    // negative one; a newline is appended to the start message.
                    final ConfirmationDialog dialog = ConfirmationDialog.newInstance(startMessage + "\n",
                            alterButtons, altButton, ConfirmationDialog.ConfirmationStyle.VERTICAL, getResources().getColor(R.color.gray), 0);


                    dialog.setOnPositiveButtonClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    appWaypointShouldShowArrivalMessage = true;
                                }
                            }
                    );

                    dialog.setOnNegativeButtonClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    appWaypointShouldShowArrivalMessage = false;
                                    // Already registered: the recalculation runs with
                                    // abandonPreviousLegs=false, which adds no stops at all, so
                                    // the new route goes straight from the current position to the
                                    // final destination.
                                    routeRecalculateFromCurrentLocation(false, false);
                                }
                            }
                    );
                    dialog.setButtonTextAllCaps(false);

                    dialog.show(getSupportFragmentManager(), "dialog");

                    registrationPopupAlreadyShown = true;
                }
            }
        }
    }

    /**
     * true restores the START style. false switches to END ROUTE and also marks the start of
     * navigation by creating routeId if needed and logging RouteStart with the start name. The
     * button's click listener tells the two modes apart by comparing its text with the upper-cased
     * start string.
     */
    private void routeUpdateStartButton(boolean route)
    {
        SysHelper.logMethod();

        Button btn = (Button) findViewById(R.id.btnMapRouteStartOrEndRoute);
        if(route)
        {
            // Set to start
            btn.setText(getString(R.string.start).toUpperCase());
            btn.setTextColor(getResources().getColor(R.color.dialog_positive_button_background));
            btn.setBackgroundResource(R.drawable.app_btn_map_start_route);
        }
        else
        {
            // Set to end route
            btn.setText(getString(R.string.end_route).toUpperCase());
            btn.setTextColor(getResources().getColor(R.color.dialog_negative_button_background));
            btn.setBackgroundResource(R.drawable.app_btn_map_end_route);
            // Set the initial route id if not already set
            if (TextUtils.isEmpty(routeId)) {
                routeId = UUID.randomUUID().toString();
            }
            Map<String, String> metrics = new HashMap<String, String>();
            Map<String, String> attributes = new HashMap<String,String>();
            metrics.put("location", String.format("%s", getStartName()));
            attributes.put("routeID", routeId);
            AnalyticsKit.logEvent(AnalyticsEventType.RouteStart, metrics, attributes);
        }
    }

    /**
     * Starts an outdoor leg that has a start and a destination. It shows the tappable outdoor step
     * list and offers external navigation apps for the destination, starts a venue geofence when
     * the venue defines one, and turns on the map's my-location layer when a location permission
     * is granted. An incomplete leg is only logged.
     */
    private void routeStartOutside(RouteLeg leg) {
        SysHelper.logMethod();

        if(leg != null &&
                leg.getStart() != null &&
                leg.getDestination() != null) {

            routeUpdateStartButton(false);
            routeView = 1;

            View panel = findViewById(R.id.layoutMapRouteOutsideDirectionListPanel);
            panel.setVisibility(View.VISIBLE);
            panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOutsideDirectionListDialog();
                }
            });

            // Outside coordinates are actually the start or destination of the route leg, not the active navigation item
            String str = String.format(Locale.US, "%f,%f", leg.getStart().getLatitude(), leg.getStart().getLongitude());
            String coordinateStart = str;

            // Locale.US keeps "." as the decimal separator, and %f gives six decimals, so 47.5 and
            // -122.3 become "47.500000,-122.300000" in any device locale. The first waypoint, if
            // any, uses the same form.
            str = String.format(Locale.US, "%f,%f", leg.getDestination().getLatitude(), leg.getDestination().getLongitude());
            String coordinateEnd = str;

            String coordinateWaypoint = null;
            List<Waypoint> waypoints = leg.getWaypointList();
            if (waypoints != null && !waypoints.isEmpty()) {
                Waypoint wp = leg.getWaypointList().get(0);
                str = String.format(Locale.US, "%f,%f", wp.getLocation().getLatitude(),
                wp.getLocation().getLongitude());
                coordinateWaypoint = str;
            }

            // Show a native chooser
            String uri = String.format(Locale.ENGLISH, "geo:%s,%s", leg.getDestination().getLatitude(), leg.getDestination().getLongitude());
            // The geo: URI uses %s rather than %f, so the coordinates appear in their plain string
            // form. queryIntentActivities then finds every app able to view it.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));

            PackageManager pm = getPackageManager();
            List<ResolveInfo> candidates = pm.queryIntentActivities(intent, 0);
            // Sorting by display name makes the chooser list the apps alphabetically by their
            // labels.
            Collections.sort(candidates, new ResolveInfo.DisplayNameComparator(pm));
            showExternalNavigationAppChooser(candidates, uri, coordinateStart,coordinateEnd,coordinateWaypoint);

            // See if we need to start geofencing
            Venue selectedVenue = App.helper().getSelectedVenue();
            // The venue's geofence points are wrapped in a Geofence to get a center and radius.
            // The id is a fixed prefix plus the selected map id, and onDestroy stops geofencing
            // again.
            if (selectedVenue.getGeofence() != null && !selectedVenue.getGeofence().isEmpty()) {
                Geofence venueGeofence = new Geofence();
                venueGeofence.setId("Cxt_Venue_" + App.helper().getSelectedMapId());
                venueGeofence.include(selectedVenue.getGeofence());
                LocationCoordinate center = venueGeofence.getCenter();
                double radius = venueGeofence.getRadius();
                String geofenceId = venueGeofence.getId();
                LocationUtils.startGeofencing(MultiMapRouteActivity.this, geofenceId, center.getLatitude(), center.getLongitude(), radius);
            }

            // Only when both fine and coarse permission are missing is the layer left off; either
            // one is enough to enable it.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // No location permission, so the my-location layer stays off
                return;
            }

            GoogleMap map = getOutsideMap();
            if(map != null)
            {
                map.setMyLocationEnabled(true);
            }
        } else {
            Log.e(TAG, "Empty outside leg");
        }

    }

    /**
     * The reference is kept so onStop can dismiss the chooser.
     */
    private void showExternalNavigationAppChooser(List<ResolveInfo> names, String externalNavUri, String coordinateStart, String coordinateEnd, String coordinateWaypoint)
    {
        SysHelper.logMethod();
        externalNavigationDialog = ExternalNavigationAppChooserDialog.newInstanceNoTitle(names, externalNavUri, coordinateStart, coordinateEnd, coordinateWaypoint);
        externalNavigationDialog.show(getSupportFragmentManager(), "ExternalNavigationDialog");
    }

    /**
     * Rebuilds the route from where the user is now to the original final destination and restarts
     * the screen with it. abandonPreviousLegs keeps the stops of the current and later legs;
     * without it no stops are kept. inside decides whether parking places may remain as stops and
     * is forced false when start and destination share a floor map. The new route is written into
     * the intent extras so later rebuilds and edits see it.
     */
    private void routeRecalculateFromCurrentLocation(boolean abandonPreviousLegs, boolean inside)
    {
        SysHelper.logMethod();

        // Dropping the old inside route first is what lets initMap start a new calculation once
        // the screen is rebuilt.
        clearEssentialRoute();
        // The intent extras are reused and updated in place below; without them the method stops
        // with a snackbar.
        Bundle b = getIntent().getExtras();
        if (b == null) {
            Log.e(TAG, "Activity has no extras. aborting");
            Snackbar.make(getRootView(), getString(R.string.unable_to_calculate_route), Snackbar.LENGTH_SHORT).setAction("Marker Action", null).show();
            return;
        }

        // Also reached from the off-route panel's recalculate button, so the panel is hidden
        // before work starts.
        setOffRouteVisibility(false);
        RouteBuilder rb = (RouteBuilder) App.factory().build(BaseClassFactory.CLASS_ROUTE_BUILDER);
        MapDao dao = new MapDao(App.helper().getSelectedMapId());

        // get our current location and use that as starting point
        LocationCoordinate loc = getLastLocation(true);

        // The base class location comes first; the last known location is a fallback, accepted
        // only when it lies inside the selected venue.
        if (loc == null) {
            LocationCoordinate lastKnown = LocationUtils.getLastLocation(this, false); // fall back to the last known location
            if (lastKnown != null && App.helper().getSelectedVenue().isLocationInside(lastKnown)) {
                loc = lastKnown;
            } else {
                Log.e(TAG, "Unable to locate user inside.");
            }
        }


        // getRoute() still holds the old route here; its first leg supplies the fallback start and
        // its last leg the destination.
        List<RouteLeg> legList = getRoute().getLegList();
        if (legList == null || legList.isEmpty()) {
            Log.e(TAG, "Unable to recalculate.");
            Snackbar.make(getRootView(), getString(R.string.unable_to_locate_you_inside), Snackbar.LENGTH_SHORT).setAction("Marker Action", null).show();
            return;
        }
        // determine the starting location
        RouteLeg routeLeg = legList.get(0);
        // A start place is looked up only when no location is known, from the first leg's start
        // map id.
        Place start = null;
        if (loc == null) {
            Log.e(TAG, "Unable to locate user inside");
            if (!TextUtils.isEmpty(routeLeg.getStartMapId())) {
                start = dao.getPlaceInVenueByMapId(App.helper().getSelectedVenue().getID(), routeLeg.getStartMapId());
            }
        }
        // With neither a location nor a start place the method logs and stops, leaving the route
        // already cleared.
        if (loc == null && start == null) {
            Log.e(TAG, "Unable to get start location");
            return;
        }
        // A start place, found only when the location was missing, takes priority over the
        // coordinate.
        if (start != null) {
            rb.addStart(start);
        } else {
            rb.addStart(loc);
        }

        // next get the destination
        RouteLeg lastLeg = legList.get(legList.size() - 1);
        if (lastLeg == null) {
            Log.e(TAG, "Last route leg is null. aborting");
            Snackbar.make(getRootView(), getString(R.string.unable_to_calculate_route), Snackbar.LENGTH_SHORT).setAction("Marker Action", null).show();
            return;
        }
        // The final destination place is used only if it belongs to the last leg's campus;
        // otherwise the last leg's destination coordinate is used.
        if (!TextUtils.isEmpty(lastLeg.getDestinationMapId())) {
            // verify the place exists on current campus
            Place place = dao.getPlaceInVenueByMapId(App.helper().getSelectedVenue().getID(), lastLeg.getDestinationMapId());
            if (place != null && place.getVenueID() == lastLeg.getCampusId()) {
                rb.addDestination(place);
            }
        }
        if (rb.getDestination() == null) {
            rb.addDestination(lastLeg.getDestination());
        }
        if (rb.getDestination() == null) {
            Log.e(TAG, "Unable to get previous route destination. aborting");
            Snackbar.make(getRootView(), getString(R.string.unable_to_calculate_route), Snackbar.LENGTH_SHORT).setAction("Marker Action", null).show();
            return;
        }

        // start and destination on the same floor map: leave parking stops out
        String startMapId = getEssentialMapManager().getFloorMapIdFromLocation(rb.getStart());
        // If both ends resolve to the same floor map id, inside is forced false, so parking stops
        // are dropped below regardless of the argument.
        String endMapId  = getEssentialMapManager().getFloorMapIdFromLocation(rb.getDestination());
        if (startMapId.equals(endMapId)) {
            inside = false;
        }

        // Next, where are we coming from, we need to add waypoints
        List<Waypoint> list = new ArrayList<>();
        // With abandonPreviousLegs, legs from index onwards are kept. index is
        // the current leg index when it lies between 1 and the leg count minus one, otherwise
        // 0. For example, with 3 legs and a value of 2, only leg 2 is kept, and only its waypoints
        // are added.
        if (abandonPreviousLegs) {
            int index = 0;
            int currentStep = getRouteCurrentLegIndex();
            if (currentStep > 0 && currentStep < legList.size()) {
                index = currentStep;
            }
            for (int i = index; i < legList.size(); i++) {
                RouteLeg leg = legList.get(i);
                // The first kept leg's start is skipped because the route now begins at the user.
                // Later legs' starts are found by map id, or by location when the id finds
                // nothing, and are added as stops unless they are entrances or (with inside false)
                // parking places.
                if (i != index) {
                    // the leg start becomes a stop unless it is an entrance (or a parking that is left out)
                    Place place = dao.getPlaceInVenueByMapId(App.helper().getSelectedVenue().getID(), leg.getStartMapId());
                    if (place == null) {
                        place = dao.getPlaceInVenueAtLocation(App.helper().getSelectedVenue().getID(), leg.getStart());
                    }
                    if (place != null && !PlaceLocationType.isEntrance(place.getLocationType()) && (inside || !PlaceLocationType.isParking(place.getLocationType()))) {
                        // we can add it as a stop
                        list.add(new Waypoint(place));
                    }
                }
                // Each waypoint is resolved to its own place, or to the place at its location, and
                // filtered by the same entrance and parking rules as the leg starts.
                List<Waypoint> wpList = leg.getWaypointList();
                if(wpList != null && !wpList.isEmpty())
                {
                    for(Waypoint wp : wpList)
                    {
                        if(wp != null)
                        {
                            Place place2 = wp.getPlace();
                            if(place2 == null)
                            {
                                place2 = dao.getPlaceInVenueAtLocation(App.helper().getSelectedVenue().getID(), wp.getLocation());
                            }
                            if (!PlaceLocationType.isEntrance(place2.getLocationType()) && (inside || !PlaceLocationType.isParking(place2.getLocationType())))
                            {
                                list.add(wp);
                            }
                        }
                    }
                }
            }
        }
        // With abandonPreviousLegs false the list is empty, so the rebuilt route has no
        // intermediate stops.
        rb.addWaypointList(list);
        RouteEx re = rb.build();
        // A null or empty result ends here with a snackbar; the screen keeps its old views, but
        // the inside route has already been cleared.
        if (re == null || re.getLegList() == null || re.getLegList().isEmpty()) {

            Snackbar.make(getRootView(), getString(R.string.unable_to_calculate_route), Snackbar.LENGTH_SHORT).setAction("Marker Action", null).show();
            return;
        }

        re.dump();
        re.compact();
        re.dump();

        // The bundle is the intent's own extras: it receives the new route, leg index 0 and the
        // route's required map mode, which initParams reads back.
        b.putSerializable("route", re);
        b.putInt("routeLegIndex", 0);
        b.putString("mapMode", re.getRequiredMapMode());
        // The first leg's venue selects the map id before the screen is rebuilt, so that MapDao
        // lookups in initParams and initMap use the new venue.
        Venue venue = re.getLegList().get(0).getVenue();
        final Bundle extras = b;
        if (venue != null) {
            int mapId = venue.getMapID();
            App.helper().setSelectedMapId(mapId);
            extras.putInt("map_id", mapId);
            getIntent().putExtras(extras);
            // initParams, initViews and initMap are rerun with the updated extras through
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initParams(extras);
                    initViews();
                    initMap();
                }
            });
        } else {
            // A first leg without a venue is not handled by this path; the user gets a toast and
            // the screen keeps its old state.
            Log.e(TAG, "Generated route first leg does not have a valid campus id. Aborting as route should be inside only");
            Toast.makeText(App.get(), getString(R.string.unable_to_locate_you_inside), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    // Utility functions

    private boolean shouldSpeakStep(EssentialMapManager.RouteStep step, double stepDistance)
    {
        // Whether the current step may still be spoken at this distance. At or beyond
        // NORMAL_STEP_MIN_FEET the long form is due unless it was already spoken for this step;
        // closer, the short form is due unless already spoken. With the default 25 on step 3: at
        // 40 with normal index 3 nothing is spoken, at 20 with short index -1 it is.
        boolean speak;
        boolean longit = (stepDistance >= NORMAL_STEP_MIN_FEET);
        if (longit) {
            speak = appLastSpokenNormalInstructionIndex != appCurrentRouteStepIndex;
        } else {
            speak = appLastSpokenShortInstructionIndex != appCurrentRouteStepIndex;
        }
        return speak;
    }

    /**
     * Re-registers for route-ready events and tries initMap, which returns early until every map
     * the mode needs is ready. After returning from the save-car screen with no route, it clears
     * that state and recalculates from the current location.
     */
    @Override
    public void onInsideMapReady(final MixedMapFragment mapFragment) {
        SysHelper.logMethod();
        getEssentialMapManager().setOnRouteReady(this);
        Log.d(TAG, "onInsideMapReady-1");

        initMap();
        Log.d(TAG, "onInsideMapReady-2");

        if (mIsCallingSaveCarLocation && mEssentialRoute == null) {
            mIsCallingSaveCarLocation = false;
            routeRecalculateFromCurrentLocation(true, false);
        }
    }

    /**
     * Only retries initMap, which proceeds once every map the current mode needs reports ready.
     */
    @Override
    public void onOutsideMapReady(final MixedMapFragment mapFragment) {
        SysHelper.logMethod();
        initMap();
    }

    /**
     * The step's length in the venue's distance unit, as the instruction panel takes it.
     */
    private double getStepLengthInDistanceUnit(int stepIndex) {
        // Step lengths are in meters; with "feet" they go through metersToFeet with 10.0. The step
        // index must be valid for mEssentialRoute.
        double length = mEssentialRoute.getStepList().get(stepIndex).getLength();
        if (distanceUnit.equals("feet")) {
            length = MathHelper.metersToFeet(length, 10.0);
        }
        return length;
    }

    /**
     * Central banner update. With routeView 1 it shows the normal banner when
     * distanceFromCurrentStep is at least NORMAL_STEP_MIN_FEET and the close banner otherwise,
     * speaking when shouldSpeakStep allows. With routeView 2 it shows the segment banner for
     * previewIndex. The distance must already be in the display unit.
     */
    private void routeInsideUpdateInstructionPanel(final int stepIndex, final int previewIndex, final double distanceFromCurrentStep) {
        // Registers a one-shot layout listener on every call; it resizes the mini banner to the
        // distance box's width after the next layout pass.
        addInstructionDistanceLayoutListener((FrameLayout)findViewById(R.id.minibannerFrameLayout));

        if (this.routeView == 1) {
            // Show the normal instruction details when the step is still far enough away
            final boolean isNormalInstructionDetail = (distanceFromCurrentStep >= NORMAL_STEP_MIN_FEET);

            final EssentialMapManager.RouteStep currentStep = this.mEssentialRoute.getStepList().get(stepIndex);
            final boolean shouldSpeakCurrentStep = shouldSpeakStep(currentStep, distanceFromCurrentStep);
            // Diagnostic logging only; the speech branches below check shouldSpeakCurrentStep
            // again.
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

                // Everything but the normal banner is hidden here; the check below decides whether
                // the mini banner shows as well.
                this.changeRouteBannerVisibility(true,
                        false,
                        false,
                        false,
                        false);

                TextView txtMapRouteInstructionText = findViewById(R.id.txtMapRouteInstructionText2);
                String instructionText = instructionTextToDisplay;
                // Only the text before the first ":" is displayed, so "Turn left: toward Lobby"
                // shows "Turn left"; text without ":" is shown whole.
                String[] instructionTextList = instructionText.split(":");
                if (instructionTextList.length > 0) instructionText = instructionTextList[0];
                txtMapRouteInstructionText.setText(String.format(Locale.getDefault(), "%s", instructionText));

                TextView txtMapRouteInstructionStepCount = findViewById(R.id.txtMapRouteInstructionStepCount2);
                // %2d pads to width two, so step index 2 of 12 steps reads " 3 / 12".
                txtMapRouteInstructionStepCount.setText(String.format(Locale.getDefault(), "%2d / %2d", stepIndex + 1, this.mEssentialRoute.getStepList().size()));

                ImageView imgMapRouteInstructionManeuver = findViewById(R.id.imgMapRouteInstructionManeuver2);
                // The normal banner always shows the go-straight drawable, looked up by resource
                // name; the step's maneuver icon goes to the mini banner.
                imgMapRouteInstructionManeuver.setImageDrawable(this.getDrawable(getResources().getIdentifier("transit_instruction_go_straight", "drawable", App.get().getPackageName())));

                TextView txtMapRouteInstructionDistance = findViewById(R.id.txtMapRouteInstructionDistance2);
                if (distanceUnit.equals("feet")) {
                    // The distance is truncated, not rounded: 37.9 shows as "37 ft".
                    txtMapRouteInstructionDistance.setText(String.format(Locale.getDefault(), "%d ft", (long) distanceFromCurrentStep));
                } else {
                    txtMapRouteInstructionDistance.setText(String.format(Locale.getDefault(), "%d m", (long) distanceFromCurrentStep));
                }

                // The mini banner with an icon appears only while a later step exists; on the last
                // step it is hidden.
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

                // While a landmark panel is visible, speech is deferred: the text and step index
                // are stored for landmarkHide2 to speak later. A step already spoken that way is
                // not spoken again here.
                if (this.routeSpeechEnabled && shouldSpeakCurrentStep && !TextUtils.isEmpty(instructionToSpeak)) {
                    if (this.landmarkDirectionPanelLinearLayout.getVisibility() == View.VISIBLE) {
                        this.previousVoicedInstruction = new Pair<>(currentStep.getInstructionText(), this.appCurrentRouteStepIndex);
                    } else if (!this.previousVoicedInstructionSet.contains(this.appCurrentRouteStepIndex)) {
                        Configuration configuration = getResources().getConfiguration();
                        Locale current = configuration.locale;
                        String toSay = this.distanceUnit.equals("meters") && current.getLanguage().equals("en") ? currentStep.getInstructionText() : instructionToSpeak;

                        App.helper().speakInstructions(toSay);

                        // Speaking the long form resets the short index to -1, so the short form
                        // can still be spoken for this step once the user is close.
                        this.appLastSpokenNormalInstructionIndex = stepIndex;
                        this.appLastSpokenShortInstructionIndex = -1;
                    }
                }
            }
            else {
                // Arrival check for registration waypoints, done only in the close range. It fires
                // on a waypoint step when the user accepted registration and the arrival dialog
                // has not yet been shown for this route.
                if (App.config().getBoolean("registration_waypoint_enabled", true)) {
                    if (currentStep.isWaypoint() && this.getCurrentRouteLeg() != null) {
                        // if route is not visited and waypoint should show arrival message
                        if (this.appWaypointIsVisited == false && this.appWaypointShouldShowArrivalMessage) {
                            final RouteLeg routeLeg = this.getCurrentRouteLeg();
                            final Waypoint destinationWaypoint = (routeLeg != null) ? routeLeg.getDestinationWaypoint() : null;
                            if (destinationWaypoint != null && destinationWaypoint.isRegistrationWaypoint()) {
                                LocationCoordinate currentStepLocation = destinationWaypoint.getLocation();
                                // Two places are looked up: one at the waypoint's location and one
                                // at this step's first position. Only the first decides whether
                                // the arrival dialog opens; both are logged.
                                LocationCoordinate wayPointLocation = currentStep.getPositionList().get(0);

                                Place currentStepPlace = new MapDao(App.helper().getSelectedMapId()).getPlaceInVenueAtLocation(App.helper().getSelectedVenue().getID(), currentStepLocation);
                                Place wayPointPlace = new MapDao(App.helper().getSelectedMapId()).getPlaceInVenueAtLocation(App.helper().getSelectedVenue().getID(), wayPointLocation);

                                if (currentStepPlace != null || wayPointPlace != null) {
                                    String dialogMessage = "Stopped at waypoint\n-------------------------------\n\n";

                                    if (currentStepPlace != null) {
                                        dialogMessage += "WAYPOINT\n" + currentStepPlace.toString() + "\n\n";
                                    }
                                    if (wayPointPlace != null) {
                                        dialogMessage += "CLOSEST PLACE\n" + wayPointPlace.toString() + "\n\n";
                                    }
                                    Log.d(TAG, dialogMessage);

                                    if (currentStepPlace != null) {
                                        String message = destinationWaypoint.getArrivalMessage();
                                        if (TextUtils.isEmpty(message)) {
                                            // When the waypoint has no arrival message, a fixed
                                            // English text is used.
                                            message = "Please check-in at the registration window prior to continuing on to your appointment.";
                                        }
                                        final String arrivalMessage = message + "\n";

                                        // An empty negative label leaves only the
                                        // continue-navigation button.
                                        final ConfirmationDialog dialog = ConfirmationDialog.newInstance(arrivalMessage, this.getString(R.string.continue_navigation), "", ConfirmationDialog.ConfirmationStyle.VERTICAL);
                                        dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.show(getSupportFragmentManager(), "dialog");

                                        // Marked visited when the dialog is shown, so later fixes
                                        // in the close range do not show it again.
                                        this.appWaypointIsVisited = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // In the close range the step's short instruction is used for both the text and
                // the speech.
                final String instructionToSpeak = currentStep.getShortInstructions();

                this.changeRouteBannerVisibility(false,
                        true,
                        false,
                        false,
                        false);

                // Set up the text items
                final ImageView imgMapRouteInstructionCloseManeuver = (ImageView)findViewById(R.id.imgMapRouteInstructionCloseManeuver);
                // Unlike the normal banner, the close banner shows the step's own maneuver icon.
                imgMapRouteInstructionCloseManeuver.setImageDrawable(getDrawable(getMapFragment().insideMapGetManeuverIcon(currentStep)));

                final TextView txtMapRouteInstructionCloseBriefText = (TextView)findViewById(R.id.txtMapRouteInstructionCloseBriefText);
                txtMapRouteInstructionCloseBriefText.setText(String.format(Locale.getDefault(), "%s", instructionToSpeak));

                // Short instructions are dropped, not deferred, while a landmark panel is visible.
                // Speaking sets both indices to this step, so neither form repeats for it.
                if (this.routeSpeechEnabled && shouldSpeakCurrentStep && !TextUtils.isEmpty(instructionToSpeak) && this.landmarkDirectionPanelLinearLayout.getVisibility() != View.VISIBLE) {
                    App.helper().speakInstructions(instructionToSpeak);

                    this.appLastSpokenNormalInstructionIndex = stepIndex;
                    this.appLastSpokenShortInstructionIndex = stepIndex;
                }
            }
        }
        else if (this.routeView == 2) {
            // Preview shows only the segment banner, filled from the preview segment index rather
            // than the step.
            this.changeRouteBannerVisibility(false,
                    false,
                    true,
                    false,
                    false);

            this.setMapRouteInstructionText(previewIndex);
        }
    }

    /**
     * Caches the directions for the current leg and logs the outside route with its first leg's
     * addresses. It draws the result, restarts outdoor navigation when already navigating past the
     * first leg, and finally checks the last leg for a registration waypoint.
     */
    @Override
    public void onOutsideRouteCalculated(final GoogleDirectionHelper.DirectionResult result) {
        SysHelper.logMethod();

        RouteLeg currentLeg = this.getCurrentRouteLeg();
        if (currentLeg != null) {
            this.outsideLegRouteMap.put(currentLeg, result);
        }

        if (result != null && result.getRouteLegs() != null && !result.getRouteLegs().isEmpty()) {
            if (TextUtils.isEmpty(this.routeId)) {
                this.routeId = UUID.randomUUID().toString();
            }

            HashMap<String, String> params = new HashMap<>();
            HashMap<String, String> dim = new HashMap<>();
            params.put("route", String.format("source=%s, destination=%s",
                    result.getRouteLegs().get(0).getStartAddress(),
                    result.getRouteLegs().get(0).getEndAddress()));
            dim.put("routeID", routeId);
            AnalyticsKit.logEvent(AnalyticsEventType.ShowGoogleMapOutsideRoute, params, dim);
        }

        // Display the outside route
        if (result != null) {
            // A null result is still cached for the leg above, but nothing is drawn.
            this.showOutsideRoute(result);
        }

        // On leg 0 outdoor navigation waits for the start button; on later legs reached while
        // navigating it starts right away.
        if (this.getRouteCurrentLegIndex() > 0 && this.routeView == 1) {
            routeStartOutside(this.getCurrentRouteLeg());
        }

        // finished=true checks the route's last leg, whose destination waypoint may need
        // registration.
        routeWaypointShowStartMessage(true);
    }

    /**
     * No recovery is attempted: the banner and outside map keep their previous state.
     */
    @Override
    public void onOutsideRouteNotCalculated() {
        SysHelper.logMethod();
    }

    /**
     * True only when the inside route has a destination location and it equals the saved car
     * coordinate; a destination given only as a place never matches.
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
        return getRoute() != null && !getRoute().getLegList().isEmpty()
                && getRoute().getLegList().get(0).getCampusId() == -1;
    }

    /**
     * Fills the segment banner with the segment's instruction plus a trailing "." and sets its
     * from and to icons.
     */
    private void setMapRouteInstructionText(int previewIndex) {
        // Update Text
        TextView txtMapRouteInstructionSegmentText = findViewById(R.id.txtMapRouteInstructionSegmentText);
        String instruction = getInsideSegmentInstruction(this.mEssentialRoute, previewIndex);
        txtMapRouteInstructionSegmentText.setText(String.format(Locale.getDefault(), "%s.", instruction)); // Inside Segment

        updateInsideSegmentIcons(previewIndex);
    }

    /**
     * Picks a preview segment's from and to icons from the steps around its boundaries, using the
     * current leg's campus for place lookups. Floor changes map to the elevator icon, layer or
     * modality changes to entrance/exit, and everything else to waypoint. Parking is detected only
     * at the route's first and last positions.
     */
    private void updateInsideSegmentIcons(int segmentIndex) {
        // Segment end icon
        ImageView imgMapRouteInstructionSegmentToIcon = findViewById(R.id.imgMapRouteInstructionSegmentToIcon);
        RouteLeg currentRouteLeg = getRoute().getLegList().get(getRouteCurrentLegIndex());
        EssentialMapManager.RouteStep currentStep;
        // With 3 preview segments, index 2 or higher counts as the last segment, whose end is the
        // route's final position.
        if (segmentIndex + 1 >= this.mEssentialRoute.getPreviewSegmentList().size()) {

            currentStep = this.mEssentialRoute.getStepList().get(this.mEssentialRoute.getStepList().size() - 1);
            LocationCoordinate currentStepLocation = currentStep.getPositionList().get(currentStep.getPositionList().size() - 1);

            Place currentStepPlace = new MapDao(App.helper().getSelectedMapId()).getPlaceInVenueAtLocation(currentRouteLeg.getCampusId(), currentStepLocation);
            if (currentStepPlace != null && PlaceLocationType.isParking(currentStepPlace.getLocationType())) {
                imgMapRouteInstructionSegmentToIcon.setImageResource(R.drawable.icon_route_preview_parking);
            }
            else {
                imgMapRouteInstructionSegmentToIcon.setImageResource(R.drawable.icon_route_preview_end);
            }
        }
        else {
            EssentialMapManager.RoutePreviewSegment nextSegment = this.mEssentialRoute.getPreviewSegmentList().get(segmentIndex + 1);
            // For other segments, the first step of the next segment shows what lies at this
            // segment's end.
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
        // The first segment's start is the route start, which shows parking when a parking place
        // lies there and entrance/exit otherwise.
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
            // getStartStepIndex() - 1 is the last step of the previous segment; segment 0 would
            // give -1, which is why it is handled separately above.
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
     * Draws an outdoor directions result and shows it in the segment banner. The banner reads "Go
     * to: <name>" when a named place lies at the current leg's destination and the generic
     * outside-route text otherwise, with start and parking icons. The map padding is cleared first
     * and set at the end from measured view sizes.
     */
    private void showOutsideRoute(final GoogleDirectionHelper.DirectionResult result) {
        SysHelper.logMethod();
        final MixedMapFragment mapFragment = this.getMapFragment();
        GoogleMap map = mapFragment.getOutsideMap();
        if (map == null) return;
        // Padding is reset before drawing and recomputed at the end, after the banner has been
        // made visible.
        map.setPadding(0,0,0,0);

        mapFragment.outsideMapLegDisplayDirectionResult(result, true);
        // Stored for the outdoor step list dialog.
        this.legList = result.getRouteLegs();
        String instruction = getString(R.string.outside_route);
        LocationCoordinate dest = null;
        RouteLeg currentRouteLeg = this.getCurrentRouteLeg();
        if (currentRouteLeg != null) {
            dest = currentRouteLeg.getDestination();
        }
        // Without a current leg destination the route stays drawn but the banner is not updated.
        if (dest == null) return;

        Place destPlace = new MapDao(App.helper().getSelectedMapId()).getPlaceInVenueAtLocation(App.helper().getSelectedVenue().getID(), dest);
        if (destPlace != null && !TextUtils.isEmpty(destPlace.getName())) {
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
        Objects.requireNonNull(outsideMapFragment.getView()).getLocalVisibleRect(frameRec);
        // Bottom padding is the visible map height minus 80 minus the segment banner height: a
        // 1600 px map with a 200 px banner gets 1320 px, leaving the top 280 px as the map's
        // active area.
        map.setPadding(0, 0, 0, frameRec.height() - 80 - findViewById(R.id.layoutMapRouteInstructionSegment).getHeight());
    }

    /**
     * Loads screen state from an extras bundle: staff, snap-to-route, the route and its current
     * leg, map mode, speech and accessibility settings, the floor cache, deep-link data and the
     * venue's distance unit. It is rerun with new extras after recalculation and after editing.
     */
    private void initParams(Bundle savedInstanceState) {
        SysHelper.logMethod();

        startStaff = (Staff) savedInstanceState.getSerializable("startStaff");
        destinationStaff = (Staff) savedInstanceState.getSerializable("destinationStaff");

        // A value saved from the debug dialog takes priority over the config default.
        Boolean snapToRouteEnabledFromPreferences = (Boolean) SharedPreferencesUtils.getFromPreferences(this, "snap_to_route_enabled", Boolean.class);
        if (snapToRouteEnabledFromPreferences == null) {
            configSnapToRoute = App.config().getBoolean("snap_to_route_enabled", true);
        } else  {
            configSnapToRoute = snapToRouteEnabledFromPreferences;
        }

        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());

        if (savedInstanceState != null) {
            // Without a route in the bundle the leg index, map mode, settings and floor cache are
            // left as they were.
            RouteEx receivedRoute = (RouteEx) savedInstanceState.getSerializable("route");
            if (receivedRoute != null) {
                setRoute(receivedRoute);


                //get current leg
                int currentLegIndex = -1;
                // The map mode defaults to "both". In "inside" mode the first leg with routing
                // type 1 becomes current: legs of types [2, 1, 1] start at index 1.
                String mapMode = savedInstanceState.getString("mapMode", "both");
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
                    // Otherwise the bundle's routeLegIndex is used, -1 when absent, which
                    // getCurrentRouteLeg treats as no current leg.
                    currentLegIndex = savedInstanceState.getInt("routeLegIndex", -1);
                }
                setRouteCurrentLegIndex(currentLegIndex);
                // The mode tells initMap which maps it must wait for.
                MixedMapFragment mapFragment = getMapFragment();
                if (mapFragment != null) {
                    mapFragment.setMapMode(mapMode);
                }

                Log.d(TAG, receivedRoute.dumpToString());

                // Same key as SPEECH_ENABLE_PREFERENCE_KEY; a missing preference falls back to
                // config "config_voice_enabled", default true.
                routeSpeechEnabled = (Boolean) SharedPreferencesUtils.getFromPreferences(this, "speech_enabled", Boolean.class);
                if (routeSpeechEnabled == null) {
                    routeSpeechEnabled = App.config().getBoolean("config_voice_enabled", true);
                }

                // Same key as ACCESSIBLE_ROUTE_PREFERENCE_KEY; a missing preference falls back to
                // config "wheelchair_access_enabled", default true.
                accessibleRouteEnabled = (Boolean) SharedPreferencesUtils.getFromPreferences(this, "use_accessible_route", Boolean.class);
                if (accessibleRouteEnabled == null) {
                    accessibleRouteEnabled = App.config().getBoolean("wheelchair_access_enabled", true);
                }

                // Floors are keyed by layer index; a later floor with the same layer index
                // replaces an earlier one.
                List<Floor> floors = mapDao.getFloorsForVenue(App.helper().getSelectedVenue().getID());
                floorMapCache = new HashMap<>();
                for (Floor floor : floors) {
                    floorMapCache.put(floor.getLayerIndex(), floor);
                }
            }

            isStartedFromDeepLink = savedInstanceState.getBoolean("startedFromDeepLink", false);
            profileName = savedInstanceState.getString("profileName", "");

            Venue currentVenue = mapDao.getVenue(App.helper().getSelectedVenue().getID());
            // The unit comes from the android section of the venue's JSON config; a missing
            // config, section or value yields "feet".
            VenueConfig venueConfig = JsonUtils.jsonToObject(new TypeToken<VenueConfig>() {}, currentVenue.getConfig());
            if (venueConfig != null && venueConfig.getAndroid() != null) {
                distanceUnit = venueConfig.getAndroid().getNavigationDistanceUnit();
                if (distanceUnit == null) {
                    distanceUnit = "feet";
                }
            } else {
                distanceUnit = "feet";
            }
        }
    }

    /**
     * Binds the landmark panel views and makes the thumbnail toggle the full-screen bottom sheet
     * between expanded and collapsed.
     */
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
                if (sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
    }

    /**
     * Binds the banners and buttons. Without a current leg the sliding panel and the instruction
     * info are hidden and only the alert and landmark views are wired. With one, the route
     * summary, start/end button, option tiles, re-center and debug buttons are set up. It runs
     * again on every rebuild, replacing listeners and the options adapter.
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
            if (slidingPanel != null) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }

            findViewById(R.id.layoutMapRouteInstructionInfo).setVisibility(View.GONE);
        } else {
            if (slidingPanel != null) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }

            // The summary shows the start name and the destination name, or the profile label for
            // a deep-linked route with a profile name.
            TextView infoTxt = (TextView) findViewById(R.id.txtMapRouteInfo);
            String routeDetailText;
            if (isStartedFromDeepLink) {
                String punchLabel;
                if (!TextUtils.isEmpty(profileName)) {
                    punchLabel = getString(R.string.to_user_location, profileName);
                } else {
                    punchLabel = getDestinationName();
                }
                // The summary is HTML: the from line, a <br>, then the destination in <strong>,
                // rendered through Html.fromHtml below.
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

            infoTxt.setText(Html.fromHtml(routeDetailText));

            // Starts in START mode; the click listener decides between start and end from the
            // button's label.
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

                    // Re-centering does nothing without a known location or while the camera
                    // already follows.
                    LocationCoordinate currentLocation = LocationUtils.getLastLocation(MultiMapRouteActivity.this, true);
                    if (currentLocation != null && !isCameraFollowingBlueDot) {
                        isCameraFollowingBlueDot = true;
                        // Make the camera follow the blue dot again
                        mapManager.setFollowCamera(isCameraFollowingBlueDot);

                        showRecenterView(false);

                        // While steps remain after the current one the route is recalculated from
                        // the user's position; on the last step the camera is just moved to the
                        // user 100 ms later.
                        if(getRoute() != null && mEssentialRoute != null && mEssentialRoute.getStepList() != null && appCurrentRouteStepIndex < (mEssentialRoute.getStepList().size() - 1)) {
                            routeRecalculateFromCurrentLocation(true, true);
                        }else {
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
            // The debug button is shown only in debug mode, but its click listener is attached
            // either way.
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

                        // The dialog is refreshed with the current route, leg, fragments and snap
                        // setting every time it opens.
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
     * Moves the inside map to the last location by feeding it in as a location update; does
     * nothing while the inside map is hidden.
     */
    private void centerCameraOnBlueDot() {
        MixedMapFragment mixedMapFragment = getMapFragment();
        boolean isShowingIndoor = mixedMapFragment.insideIsMapVisible();
        if(isShowingIndoor){
            final LocationCoordinate lastLocation = LocationUtils.getLastLocation(MultiMapRouteActivity.this, true);
            getMapFragment().getInsideMap().locationUpdate(lastLocation);
        }
    }

    /**
     * One button serves both start and end, told apart by comparing its label with the upper-cased
     * START text. With an inside route it either ends, reports an empty route, starts inside
     * navigation when a location is known, or in preview starts the leg by its campus. Without an
     * inside route only outdoor legs (campus -1) can be started or ended.
     */
    private void setButtonRouteStartEndClickListener() {
        final Button btnMapRouteStartOrEndRoute = (Button) findViewById(R.id.btnMapRouteStartOrEndRoute);
        btnMapRouteStartOrEndRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEssentialRoute != null) {
                    if (!btnMapRouteStartOrEndRoute.getText().equals(getString(R.string.start).toUpperCase())) {
                        // End route
                        int currentRouteStepIndex = appCurrentRouteStepIndex + 1;
                        // The value logged is the step index plus one: 4 while on step index 3.
                        finishNavigation(currentRouteStepIndex);
                    } else if (mEssentialRoute.getStepList().isEmpty()) {
                        //One condition for a good start is the route has at least one instruction
                        Toast.makeText(App.get(), getString(R.string.unable_to_calculate_route), Toast.LENGTH_SHORT).show();
                    } else if (getLastLocation(true) != null) {
                        //the indoor part
                        routeStartInside();
                    } else {
                        // Without a location, starting is allowed only from preview (routeView 2);
                        // campus -1 starts outdoors, any other campus indoors.
                        RouteLeg routeLeg = getCurrentRouteLeg();
                        if (routeLeg != null && routeView == 2) {
                            if(routeLeg.getCampusId() == -1) {
                                routeStartOutside(routeLeg);
                            } else {
                                routeStartInside();
                            }
                        }
                    }

                } else {
                    // Without an inside route only outdoor legs react; for an indoor leg whose
                    // route is not yet calculated the tap does nothing.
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
     * Asks whether to cancel navigation, speaking the question when speech is available. The
     * positive view is "No, resume" and only closes the dialog. The negative view is "Yes": it
     * clears the inside route, logs the given index against the total step count and finishes the
     * activity.
     */
    private void finishNavigation(final int currentRouteStepIndex) {
        SysHelper.logMethod();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_yes_no_message, null);

        SpeechHelper speechHelper = EvmetiaSdk.getSpeechHelper();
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

                // The analytics event and route clearing need an inside route; without one the
                // activity just finishes.
                if(mEssentialRoute != null) {
                    Log.d(TAG, "finishNavigation: Clear Route");
                    getEssentialMapManager().routeClear();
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

                MultiMapRouteActivity.this.finish();
            }
        });
    }

    /**
     * Fills the three-column options grid with tiles built from the current speech and
     * accessibility settings; tileListener handles the taps.
     */
    private void initRouteOptions() {
        SysHelper.logMethod();
        // Set up route options RecyclerView data source
        RecyclerView routeOptionsRecyclerView = (RecyclerView) findViewById(R.id.recyclerOptionList);
        routeOptionsRecyclerView.setHasFixedSize(true);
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
        // -1 means no current leg and yields null; any other index must be valid for getRoute()'s
        // leg list.
        if (getRouteCurrentLegIndex() == -1) {
            return null;
        } else {
            return getRoute().getLegList().get(getRouteCurrentLegIndex());
        }
    }

    /**
     * Assumes a route with at least one leg.
     */
    private RouteLeg getLastLeg() {
        return getRoute().getLegList().get(getRoute().getLegList().size() - 1);
    }

    /**
     * Start label: the start staff's profile name when set. Otherwise it is the name of the place
     * found by the first leg's start map id, or at its start location, but only if that place lies
     * exactly at the start. Failing that, it is "saved car location" when the start equals the
     * saved car, and "current location" otherwise.
     */
    private String getStartName() {
        SysHelper.logMethod();
        if (startStaff == null) {

            RouteEx route = getRoute();
            String startName;

            MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
            Place startPlace;
            if (!TextUtils.isEmpty(route.getLegList().get(0).getStartMapId())) {
                startPlace = mapDao.getPlaceInVenueByMapId(route.getLegList().get(0).getCampusId(), route.getLegList().get(0).getStartMapId());
            } else {
                LocationCoordinate startPoint = route.getLegList().get(0).getStart();
                startPlace = mapDao.getPlaceInVenueAtLocation(route.getLegList().get(0).getCampusId(), startPoint);
            }

            // Exact equality is required, so a place found near but not at the start coordinate is
            // not used as the label.
            if (startPlace != null && startPlace.getGeoLocation().equalTo(route.getLegList().get(0).getStart())) {
                startName = startPlace.getName();
            } else {
                Log.e("MEDINAV_SDK", "Unable to locate place at " + route.getLegList().get(0).getStart().toString());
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

    /**
     * Destination label, built like the start label from the last leg, with the destination
     * staff's profile name first. When no place lies exactly at the destination and it is not the
     * saved car, the coordinates are shown as "[x, y, altitude]" with six decimals each.
     */
    private String getDestinationName() {
        SysHelper.logMethod();
        final RouteEx route = getRoute();
        String destinationDisplayString = "";

        if (this.destinationStaff == null) {
            LocationCoordinate destination = route.getLegList().get(route.getLegList().size() - 1).getDestination();
            Place destinationPlace;
            MapDao mapDao = new MapDao(App.helper().getSelectedMapId());

            if(!TextUtils.isEmpty(route.getLegList().get(route.getLegList().size() - 1).getDestinationMapId())) {
                int destinationCampusId = route.getLegList().get(route.getLegList().size() - 1).getCampusId();
                String mapId = route.getLegList().get(route.getLegList().size() - 1).getDestinationMapId();
                destinationPlace = mapDao.getPlaceInVenueByMapId(destinationCampusId, mapId);
            } else {
                destinationPlace = mapDao.getPlaceInVenueAtLocation(
                        route.getLegList().get(route.getLegList().size() - 1).getCampusId(),
                        destination
                );
            }

            if (destinationPlace != null && destinationPlace.getGeoLocation().equalTo(destination)) {
                destinationDisplayString = destinationPlace.getName();
            } else {
                Log.e("MEDINAV_SDK", "Unable to locate place at " + destination.toString());
                LocationCoordinate savedCarLocation = (LocationCoordinate) SharedPreferencesUtils
                        .getFromPreferences(this, "saved_car_location", LocationCoordinate.class);
                if (savedCarLocation != null && savedCarLocation.equalTo(destination)) {
                    destinationDisplayString = this.getString(R.string.saved_car_location);
                } else {
                    destinationDisplayString = String.format(Locale.getDefault(),
                            "[%f, %f, %f]",
                            destination.getLongitudeOrX(),
                            destination.getLatitudeOrY(),
                            destination.getAltitude());
                }
            }
        } else {
            destinationDisplayString = this.destinationStaff.getConcatenatedProfileName();
        }
        return destinationDisplayString;
    }

    /**
     * Shows a leg after the leg index has changed. Outdoor legs switch to the outside map and draw
     * the cached directions or request new ones, which arrive in onOutsideRouteCalculated. Indoor
     * legs rerun initMap when the inside map is ready, and otherwise only select the leg venue's
     * map id.
     */
    private void mapShowRouteLeg(RouteLeg leg) {
        SysHelper.logMethod();
        final MixedMapFragment mapFragment = this.getMapFragment();
        if (leg.getCampusId() == -1) {
            // OUTDOOR
            if (mapFragment.outsideMapIsAvailable()) {
                RouteLeg routeLeg;
                mapFragment.outsideMapShow();
                // The leg is read back from the current index, which callers set before calling.
                routeLeg = getCurrentRouteLeg();
                if (routeLeg == null) {
                    Log.e(TAG, "mapShowRouteLeg: There is no current route leg set");
                    return;
                }

                GoogleDirectionHelper.DirectionResult result = outsideLegRouteMap.get(routeLeg);
                if (result == null) {
                    mapFragment.outsideMapRouteLegCalculate(routeLeg.getStart(), routeLeg.getDestination(), this);
                } else {
                    this.showOutsideRoute(result);
                }
            } else {
                // Without an available outside map the user only gets a toast and the map stays as
                // it is.
                Toast.makeText(
                        App.get(),
                        this.getString(R.string.google_play_services_missing),
                        Toast.LENGTH_SHORT
                ).show();
            }
        } else {
            Venue venue = leg.getVenue();
            if (venue != null) {
                int venueId = venue.getMapID();
                Log.e(Config.TAG, "venue = " + venueId);

                // initMap returns early while an inside route is shown on a visible map, so it
                // builds a new one only after that route has been cleared.
                if (mapFragment.insideIsMapReady()) {
                    this.initMap();
                } else {
                    App.helper().setSelectedMapId(venueId);
                }

            } else {
                Log.e(Config.TAG, "Null venue");
            }
        }
    }

    /**
     * Turns the current leg into something on screen; called when each map becomes ready and after
     * every rebuild. It returns early until each map the mode needs ("outside", "inside" or
     * "both") is ready and while there is no current leg. Outdoor legs save the route as
     * unfinished and show cached or new directions. Indoor legs build vgRoute from the leg and
     * start an asynchronous calculation.
     */
    private void initMap() {
        SysHelper.logMethod();

        RouteLeg routeLeg;
        MixedMapFragment mapFragment = this.getMapFragment();

        boolean ready = true;

        // Each check marks the screen not ready only when the current mode uses that map, so in
        // "inside" mode a missing outside map does not block.
        if (!mapFragment.outsideMapIsReady()) {
            if (mapFragment.getMapMode().equalsIgnoreCase("outside")
                    || mapFragment.getMapMode().equalsIgnoreCase("both")) {
                Log.d(TAG, "Waiting for outside map to become ready...");
                ready = false;
            }
        }
        if (!mapFragment.insideIsMapReady()) {
            if (mapFragment.getMapMode().equalsIgnoreCase("inside")
                    || mapFragment.getMapMode().equalsIgnoreCase("both")) {
                Log.d(TAG, "Waiting for inside map to become ready...");
                ready = false;
            }
        }
        if (!ready) {
            Log.e(TAG, "Map not ready");
            return;
        }

        Log.d(TAG, "Map is ready");
        routeLeg = getCurrentRouteLeg();
        if (routeLeg == null) {
            Log.e(TAG, "Map went to browse mode (current leg is null)");
            return;
        }

        if (this.routeId == null) {
            this.routeId = UUID.randomUUID().toString();
        }

        // Without a location, routes whose legs all have routing types other than 2 open in
        // navigation view and any type-2 leg opens in preview: legs [1, 2] start in preview.
        if (getLastLocation(true) == null) {
            // Without a known location, the view depends on whether any leg uses routing type 2
            boolean hasOnlyMUE = true;

            for (RouteLeg leg : this.getRoute().getLegList()) {
                if (leg.getRoutingType() == 2) {
                    hasOnlyMUE = false;
                    break;
                }
            }

            if (hasOnlyMUE) {
                this.routeView = 1;
            } else {
                this.routeView = 2;
            }
        } else {
            this.routeView = 1;
        }

        if (routeLeg.getCampusId() == -1) {
            // Saved under the unfinished-route key while an outdoor leg is current; arrival and
            // the save-car hand-off remove it.
            SharedPreferencesUtils.saveToPreferences(this, "unfinished_route", this.getRoute());
            if (mapFragment.outsideMapIsAvailable()) {
                mapFragment.outsideMapShow();

                RouteLeg outsideLeg = getCurrentRouteLeg();

                if (outsideLeg == null) {
                    Log.e(TAG, "initMap: There is no current route leg set");
                    return;
                }

                GoogleDirectionHelper.DirectionResult result =
                        outsideLegRouteMap.get(outsideLeg);

                if (result == null) {
                    mapFragment.outsideMapRouteLegCalculate(
                            outsideLeg.getStart(),
                            outsideLeg.getDestination(),
                            this
                    );
                } else {
                    this.showOutsideRoute(result);
                }

                // On the first leg a saved car from an earlier session is forgotten; one saved
                // during this session is kept.
                if (this.getRouteCurrentLegIndex() == 0 && !App.helper().wasCarSavedOnThisSession()) {
                    ParkingUtils.removeSavedCarLocation();
                }
            }
        } else {
            // Each guard prevents a duplicate or unwanted calculation: inside map not ready, a
            // calculation in flight, a route already shown on a visible map, or the save-car
            // screen pending.
            if (!mapFragment.insideIsMapReady()) {
                return;
            }
            if (mIsCalculatingRoute) {
                return;
            }
            if (mEssentialRoute != null && mapFragment.insideIsMapVisible()) {
                return;
            }
            if (mIsCallingSaveCarLocation) {
                return;
            }

            if (!mapFragment.insideIsMapVisible()) {
                mapFragment.insideMapShow();
            }

            EssentialMapManager essentialMapManager = this.getEssentialMapManager();
            if (essentialMapManager == null) {
                Log.d(TAG, "initMap: Unable to initialize the inside route: EssentialMapManager instance does not exists");
                return;
            }
            final MapDao map = new MapDao(App.helper().getSelectedMapId());

            // vgRoute is recreated and the old route cleared before the flag is set;
            // onRouteCalculated or onRouteNotCalculated clears it again.
            this.vgRoute = new Route();
            this.clearEssentialRoute();
            mIsCalculatingRoute = true;

            // A place is used for the start, and below for the destination, only when the leg's
            // map id resolves to a place on the leg's own campus; otherwise the raw coordinate is
            // kept.
            if (!TextUtils.isEmpty(routeLeg.getStartMapId())) {
                Place startPlace = map.getPlaceInVenueByMapId(App.helper()
                        .getSelectedVenue().getID(), routeLeg.getStartMapId());
                if (startPlace != null && startPlace.getVenueID() == routeLeg.getCampusId()) {
                    this.vgRoute.setStart(startPlace);
                }
            }
            if (this.vgRoute.getStart() == null) {
                this.vgRoute.setStartLocation(routeLeg.getStart());
            }

            if (!TextUtils.isEmpty(routeLeg.getDestinationMapId())) {
                Place destinationPlace = map.getPlaceInVenueByMapId(App.helper()
                        .getSelectedVenue().getID(), routeLeg.getDestinationMapId());
                if (destinationPlace != null && destinationPlace.getVenueID() == routeLeg.getCampusId()) {
                    this.vgRoute.setDestination(destinationPlace);
                }
            }
            if (this.vgRoute.getDestination() == null) {
                this.vgRoute.setDestinationLocation(routeLeg.getDestination());
            }

            // The accessible flag and the intersection algorithm are stored on vgRoute along with
            // the ends.
            this.vgRoute.setHandicappedAccessibleMode(this.accessibleRouteEnabled);
            this.vgRoute.setRouteAlgorithmType(RouteAlgorithmType.INTERSECTION);

            // Only the leg's first waypoint is routed through, and only when registration
            // waypoints are enabled by config.
            if (!routeLeg.getWaypointList().isEmpty()
                    && App.config().getBoolean("registration_waypoint_enabled", true)) {
                this.vgRoute.setWaypoint(routeLeg.getWaypointList().get(0));
            }

            this.drawInsideRoute(essentialMapManager);
        }
    }

    /**
     * Starts the asynchronous inside calculation. A bare coordinate is wrapped in a new Place for
     * either end, and the waypoint's place is passed when vgRoute has one. The result reaches this
     * activity's onRouteCalculated, onRouteNotCalculated or onInvalidRoute.
     */
    private void drawInsideRoute(EssentialMapManager essentialMapManager) {

        Place start;
        Place end;

        if (this.vgRoute.getStart() != null) {
            start = this.vgRoute.getStart();
        } else {
            start = new Place();
            start.setGeoLocation(this.vgRoute.getStartLocation());
        }

        if (this.vgRoute.getDestination() != null) {
            end = this.vgRoute.getDestination();
        } else {
            end = new Place();
            end.setGeoLocation(this.vgRoute.getDestinationLocation());
        }

        essentialMapManager.routeCalculate(
                start,
                end,
                this.vgRoute.getWaypoint() != null ? this.vgRoute.getWaypoint().getPlace() : null,
                false,
                this.accessibleRouteEnabled,
                this);
    }

    /**
     * Stores the result, clears the calculating flag and prepares instruction texts for the steps,
     * taking the waypoint into account. It resets step, speech, segment and visited state to the
     * route start and logs the route. In navigation view it starts inside navigation and fills the
     * banner; with landmarks enabled it loads the first step's floor. It ends by displaying the
     * first preview segment and showing the info panel.
     */
    @Override
    public void onRouteCalculated(EssentialMapManager.RouteResult result) {
        SysHelper.logMethod();

        this.mEssentialRoute = result;
        mIsCalculatingRoute = false;
        new RouteInstructionHelper().prepareInstructionText(this.getApplicationContext(), this.mEssentialRoute.getStepList(),
                this.vgRoute.getWaypoint());
        appCurrentRouteStepIndex = 0;
        appLastSpokenNormalInstructionIndex = -1;
        appLastSpokenShortInstructionIndex = -1;
        appCurrentRouteSegmentIndex = 0;
        appWaypointIsVisited = false;

        // Analytics
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> properties = new HashMap<>();
        params.put("route", String.format("source=%s, destination=%s", getStartName(), getDestinationName()));
        properties.put("routeID", this.routeId);
        AnalyticsKit.logEvent(AnalyticsEventType.ShowRouteInMap, params, properties);

        View instructionInfoLayout = findViewById(R.id.layoutMapRouteInstructionInfo);

        if (routeView == 1) {
            routeStartInside();

            // routeStartInside draws its step after a delay; this call fills the banner
            // immediately with step 0's full length.
            routeInsideUpdateInstructionPanel(
                    this.appCurrentRouteStepIndex,
                    this.appCurrentRouteSegmentIndex,
                    getStepLengthInDistanceUnit(this.appCurrentRouteStepIndex)
            );
        }

        // Landmarks are loaded for the floor of step 0's first position and matched against that
        // step.
        if (App.config().getBoolean("display_visual_landmarks", true)) {
            EssentialMapManager.RouteStep step = mEssentialRoute.getStepList()
                    .get(this.appCurrentRouteStepIndex);

            Floor floorInfo = this.getEssentialMapManager()
                    .getFloorByFloorMapId(step.getPositionList().get(0).getFloorId());

            this.initializeLandmarksCoordinates(floorInfo);
            this.findLandmarksInStep(step);
        }

        // onRouteInstructionDisplay sets the step index from segment 0 and refreshes the banner on
        // the UI thread, so it runs after the indices were reset above.
        onRouteInstructionDisplay();
        instructionInfoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Resets all indices to -1, drops the route and the calculating flag, and on the UI thread
     * shows a toast and hides the instruction info.
     */
    @Override
    public void onRouteNotCalculated(String msg) {
        SysHelper.logMethod();
        Log.e(TAG, msg);

        final String message = getString(R.string.unable_to_calculate_route);

        appCurrentRouteStepIndex = -1;
        appLastSpokenNormalInstructionIndex = -1;
        appLastSpokenShortInstructionIndex = -1;
        appCurrentRouteSegmentIndex = -1;

        mEssentialRoute = null;
        mIsCalculatingRoute = false;

        Log.e(TAG, message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.get(), message, Toast.LENGTH_SHORT).show();
                findViewById(R.id.layoutMapRouteInstructionInfo).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Handles a route the manager marks invalid. If a backwards step at a waypoint ends where the
     * nearest place of the configured waypoint's type is that waypoint, the route is accepted as
     * if calculated. Otherwise mEssentialRoute becomes null while mIsCalculatingRoute stays set,
     * and onRouteReady later retries without the waypoint.
     */
    @Override
    public void onInvalidRoute(EssentialMapManager.RouteResult invalidRoute) {

        Log.d(TAG, "onInvalidRoute: Route was marked as invalid");
        LocationCoordinate waypointCoordinate = null;

        if (invalidRoute.getStepList() != null) {
            // When several steps go backwards at a waypoint, the end of the last one is used.
            for (EssentialMapManager.RouteStep step : invalidRoute.getStepList()) {
                if (step.isGoingBackwards() && step.isWaypoint()) {
                    waypointCoordinate = step.getPositionList().get(step.getPositionList().size() - 1);
                }
            }
        }

        // validate if waypoint is part of destination
        if (waypointCoordinate != null && this.vgRoute.getDestination() != null) {

            // The destination place's config holds a "waypoint" object whose "map_id" names the
            // place to compare against.
            JSONObject waypointObject = this.vgRoute.getDestination().getConfigObject("waypoint");
            if (waypointObject != null) {
                String mapId = waypointObject.optString("map_id");
                if (!TextUtils.isEmpty(mapId)) {

                    // get waypoint place
                    Place waypoint = new MapDao(App.helper().getSelectedVenue().getMapID())
                            .getPlaceInVenueByMapId(
                                    App.helper().getSelectedVenue().getID(),
                                    mapId);

                    // get nearest place to the waypoint
                    List<Place> places = waypoint == null ? null : new MapDao(App.helper().getSelectedVenue().getMapID())
                            .getNearestPlaceInVenue(
                                    App.helper().getSelectedVenue().getID(),
                                    waypointCoordinate,
                                    waypoint.getFloorID(), Collections.singletonList(
                                            new PlaceLocationType(waypoint.getLocationType())),
                                    1);

                    // compare if is the same as the waypoint
                    if (places != null && places.size() > 0 && waypoint != null
                            && places.get(0).getMapID().equals(waypoint.getMapID())) {
                        // Accepting the invalid route runs the normal calculated path, which also
                        // clears the calculating flag.
                        onRouteCalculated(invalidRoute);
                        return;
                    }
                }
            }
        }

        mEssentialRoute = null;
    }

    /**
     * Callback from EssentialMapManager.OnRouteReady. It acts only in the state onInvalidRoute
     * leaves behind, a pending calculation with no route, and then recalculates the same start and
     * end without the waypoint.
     */
    @Override
    public void onRouteReady() {
        if (mIsCalculatingRoute && mEssentialRoute == null) {
            Log.d(TAG, "onRouteReady: Recalculating route marked as invalid.");
            getEssentialMapManager().routeClear();
            // Removing the waypoint is what keeps the retry from producing the same invalid route.
            this.vgRoute.setWaypoint(null);
            this.drawInsideRoute(getEssentialMapManager());
        }
    }

    // Shows the instruction of the current preview segment
    public void onRouteInstructionDisplay() {
        // Syncs the step index to the first step of the current preview segment, then refreshes
        // the banner and landmarks for that step on the UI thread. It does nothing without a
        // route.
        SysHelper.logMethod();

        if (mEssentialRoute == null) {
            return;
        }

        Log.d(TAG, "Preview Instruction #" + appCurrentRouteSegmentIndex);
        appCurrentRouteStepIndex = this.mEssentialRoute.getPreviewSegmentList()
                .get(appCurrentRouteSegmentIndex).getStartStepIndex();

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EssentialMapManager.RouteStep step = mEssentialRoute.getStepList()
                        .get(appCurrentRouteStepIndex);

                // In meters this is the raw step length; only the feet branch below rounds.
                double distance = step.getLength();

                // In feet the distance is rounded up to the next multiple of 5. For example, 10 m
                // is 32.81 ft, floor(32.81 / 5) = 6, and (6 + 1) * 5 = 35. An exact multiple also
                // goes up, so 30 ft shows as 35. distanceUnit must be non-null here.
                if (distanceUnit.equals("feet")) {
                    distance = (int) ((Math.floor(MathHelper
                            .metersToFeet(step.getLength()) / 5.0) + 1.0) * 5.0);
                }

                // The floor is looked up from the step's first position and used only to load that
                // floor's landmarks.
                String floorMapId = getEssentialMapManager()
                        .getFloorMapIdFromLocation(step.getPositionList().get(0));
                Floor floorInformation = getEssentialMapManager().getFloorByFloorMapId(floorMapId);

                routeInsideUpdateInstructionPanel(appCurrentRouteStepIndex,
                        appCurrentRouteSegmentIndex, distance);

                if (App.config().getBoolean("display_visual_landmarks", true)) {
                    initializeLandmarksCoordinates(floorInformation);
                    findLandmarksInStep(step);
                }
            }
        });
    }

    /**
     * Shown when the last step of a non-final leg is reached. With a saved car, the message asks
     * the user to proceed to the parking exit and the saved car is removed; otherwise it says
     * outdoor navigation continues. Its single button moves to the next leg.
     */
    private void showNextLegTransitionMessage() {
        LocationCoordinate savedCarLocation = (LocationCoordinate) SharedPreferencesUtils
                .getFromPreferences(App.get(), "saved_car_location", LocationCoordinate.class);

        String message;

        if (savedCarLocation != null) {
            // Proceed to parking exit and go to outside navigation.
            message = String.format(
                    Locale.getDefault(),
                    "<b>%s</b><br><br>%s<br>",
                    this.getString(R.string.proceed_to_parking_exit),
                    this.getString(R.string.route_will_continue)
            );
            ParkingUtils.removeSavedCarLocation();
        } else {
            // Continue to outside navigation.
            message = this.getString(R.string.continue_to_outside_navigation);
        }

        final ConfirmationDialog dialog = ConfirmationDialog.newInstance(
                message,
                this.getString(R.string.continue_navigation),
                null,
                ConfirmationDialog.ConfirmationStyle.VERTICAL,
                this.getResources().getColor(R.color.dialog_link_button_text_color),
                0
        );

        dialog.setMessageHTML(true);

        dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routeGotoNextLeg();
                dialog.dismiss();
            }
        });

        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Shows the destination place's custom message for CUSTOM_YHA_MESSAGE_TIME and then hides it;
     * nothing happens when the destination has no message.
     */
    private void showCustomYhaMessage() {
        SysHelper.logMethod();
        if (vgRoute == null || vgRoute.getDestination() == null
                || TextUtils.isEmpty(vgRoute.getDestination().getCustomYhaMessage())) {
            return;
        }

        final String customYhaMessage = vgRoute.getDestination().getCustomYhaMessage();

        final TextView txtCustomYhaMessage = findViewById(R.id.txtCustomYhaMessage);
        txtCustomYhaMessage.setText(customYhaMessage);
        txtCustomYhaMessage.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    txtCustomYhaMessage.setVisibility(View.GONE);
                }
            }
        }, CUSTOM_YHA_MESSAGE_TIME);
    }

    /**
     * Announces the building of the user's current floor for 10 s, reusing the custom message text
     * view with transition colors and restoring white background and black text afterwards. It is
     * skipped when location, floor or building is unknown or the floor id is "outside".
     */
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
        // A large translationZ draws the text above sibling views, including the map.
        txtBuildingTransitionMessage.setTranslationZ(9999);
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

    /**
     * Decides whether the user has left the current step and, if so, shows the off-route panel and
     * returns true. Escalator steps are never judged. Distance needs to persist over 6 s; wrong
     * floor needs over 8 s and more than 7 from the step's end. Readings off at 0, 3 and 7 s
     * trigger at 7 s (7000 > 6000 ms), while one on-route reading in between restarts the count.
     */
    private boolean isUserOffroute(LocationCoordinate coordinate) {
        EssentialMapManager.RouteStep step = mEssentialRoute.getStepList().get(appCurrentRouteStepIndex);

        long timeNow = System.currentTimeMillis();
        boolean isOffRouteDistance = false;
        boolean isOffRouteWrongFloor = false;

        // Loaded once; later calls reuse the venue value or the default.
        if (mOffRouteDistanceThrehold == null) {
            mOffRouteDistanceThrehold = App.helper().getVenueOffrouteDistanceThreshold(App.helper().getSelectedVenue());
            if (mOffRouteDistanceThrehold == null) {
                mOffRouteDistanceThrehold = DEFAULT_OFF_ROUTE_DISTANCE_THRESHOLD;
            }
        }

        // We will ignore the ESCALATOR steps.
        boolean ignoreEscalatorSteps = step.isFloorChange() && step.getFloorChangeType() == FloorChangeType.ESCALATOR;

        // An escalator step leaves both flags false, so the timer is reset below as for an
        // on-route reading.
        if (ignoreEscalatorSteps) {
            Log.d(TAG, "isUserOffroute: IGNORING ESCALATOR");
        } else {
            isOffRouteDistance = checkDistanceOffRoute(step, coordinate);
            isOffRouteWrongFloor = checkFloorOffRoute(step, coordinate);
            Log.d(TAG, "isUserOffroute: isOffRouteDistance=" + isOffRouteDistance);
            Log.d(TAG, "isUserOffroute: isOffRouteWrongFloor=" + isOffRouteWrongFloor);

            boolean isOffRoute;
            // The timer starts at the first evaluated reading after a reset, whether or not that
            // reading is off route.
            if (offRouteTimer == -1) {
                offRouteTimer = timeNow;
            }
            long timeElapsed = timeNow - offRouteTimer;
            Log.d(TAG, "isUserOffroute: Off-Route time = " + timeElapsed);
            // Wrong floor takes precedence: when it is set, the plain distance check does not
            // decide.
            if (isOffRouteWrongFloor) {
                if (timeElapsed <= DEFAULT_OFF_ROUTE_WRONG_FLOOR_TIME_THRESHOLD) {
                    isOffRoute = false;
                } else {
                    // After the wrong-floor delay, a user within 7 of the step's end point still
                    // counts as on route.
                    double positionDistance = GeoHelper.calcDistance(coordinate, step.getPositionList().get(step.getPositionList().size() - 1));
                    Log.d(TAG, "isUserOffroute: positionDistance = " + positionDistance);
                    if (positionDistance > DEFAULT_OFF_ROUTE_WRONG_FLOOR_DISTANCE_THRESHOLD) {
                        isOffRoute = true;
                    } else {
                        isOffRoute = false;
                    }
                }
            } else if (isOffRouteDistance && timeElapsed > DEFAULT_OFF_ROUTE_DISTANCE_TIME_THRESHOLD) {
                isOffRoute = true;
            } else {
                isOffRoute = false;
            }

            // onUserOffRoute returns early while the panel is visible, so repeated true results do
            // not stack panels.
            if (isOffRoute) {
                onUserOffRoute(isOffRouteWrongFloor);
                return true;
            }
        }

        // Only a reading that passes both checks ends the episode; a reading that is off but still
        // inside its delay keeps the timer running.
        if (!isOffRouteDistance && !isOffRouteWrongFloor) {
            offRouteTimer = -1;
        }

        return false;
    }

    /**
     * Ellipse test: the distances to the step's two ends add up to more than the step length plus
     * the margin. For a 20 step and margin 12, a point 10 from each end (sum 20) is on route; one
     * 20 from the start and 15 from the end (sum 35 > 32) is off.
     */
    private boolean checkDistanceOffRoute(EssentialMapManager.RouteStep step, LocationCoordinate coordinate) {
        LocationCoordinate firstStepPosition = step.getPositionList().get(0);
        LocationCoordinate lastStepPosition = step.getPositionList().get(step.getPositionList().size() - 1);

        double calculatedDistance = GeoHelper.calcDistance(coordinate, firstStepPosition) + GeoHelper.calcDistance(coordinate, lastStepPosition);
        Log.d(TAG, "isUserOffroute: checkDistanceOffRoute Calculated Distance: " + calculatedDistance + " - Distance expected: " + (step.getLength() + mOffRouteDistanceThrehold));
        return calculatedDistance > step.getLength() + mOffRouteDistanceThrehold;
    }

    /**
     * The user is on the right floor when their floor map id equals that of the current step's
     * last position or, if a next step exists, that of the next step's first position; any other
     * floor counts as wrong.
     */
    private boolean checkFloorOffRoute(EssentialMapManager.RouteStep step, LocationCoordinate coordinate) {
        String floorIdToCheck = getMapFragment().getInsideMap().getFloorMapIdFromLocation(coordinate);
        String floorIdLastStep = step.getPositionList().get(step.getPositionList().size() - 1).getFloorId();
        if (floorIdLastStep.equals(floorIdToCheck)) {
            Log.d(TAG, "checkFloorOffRoute: false (1)");
            return false;
        }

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

    /**
     * Returns at once when finishing or when the panel is already visible. Otherwise it hides any
     * landmark panel, shows the off-route panel and menu, logs the last location and map id, and
     * wires recalculate (from the current location, keeping current and later legs) and cancel
     * (finish confirmation).
     */
    public void onUserOffRoute(final boolean wrongFloor) {
        SysHelper.logMethod();

        if (isFinishing()) {
            return;
        }

        Log.e(TAG, "User is off-route"  + (wrongFloor ? "(WRONG FLOOR)." : "."));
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
                // The cancel button logs the next step index, step index plus one, like the
                // end-route button.
                int nextStepIndex = appCurrentRouteStepIndex + 1;
                finishNavigation(nextStepIndex);
            }
        });
    }

    /**
     * The off-route panel and its menu are always shown and hidden together.
     */
    private void setOffRouteVisibility(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        findViewById(R.id.layoutMapRouteInstructionOffroute).setVisibility(visibility);
        findViewById(R.id.layoutMapRouteOffRouteMenu).setVisibility(visibility);
    }

    /**
     * Sets all five instruction views on every call, so the arguments give the complete banner
     * state: each view is visible exactly when its flag is true.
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

    /**
     * In debug mode with click-location on, a touch stops camera following and returns without
     * showing the re-center button. Otherwise, when a location is known, a touch stops following,
     * tells the map manager and shows the re-center button.
     */
    @Override
    public void onMapTouch(LocationCoordinate coordinate) {
        if (App.helper().isDebugModeEnabled()) {
            DebugPanelFragment debugPanel = getDebugPanel();
            if (debugPanel != null && debugPanel.isDebugClickLocationEnabled()) {
                isCameraFollowingBlueDot = false;
                return;
            }
        } else {
            isCameraFollowingBlueDot = true;
        }

        LocationCoordinate lastLocation = LocationUtils.getLastLocation(this, true);
        if (lastLocation != null) {
            isCameraFollowingBlueDot = false;
            getEssentialMapManager().setFollowCamera(isCameraFollowingBlueDot);
            showRecenterView(true);
        }
    }

    /**
     * Main navigation loop. It ignores fixes while finishing, null fixes, fixes before the inside
     * map is ready, network fixes and GPS fixes that LocationUtils rejects. The rest runs on the
     * UI thread: outdoor fixes only check arrival at the final outdoor destination, and entering
     * parking may hand off to the save-car screen. Other fixes get a heading and go to the map,
     * and navigation advances through the step update callback.
     */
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
                // The floor id computed here is used later only to pick the fallback floor for
                // landmarks.
                String floorId = mapManager.getFloorMapIdFromLocation(location);
                Log.d(TAG, "onUpdateLocation: " + location.getDetails());

                if (App.helper().isDebugModeEnabled()) {
                    DebugPanelFragment fragment = getDebugPanel();
                    if (fragment != null) {
                        fragment.debugUpdateLocationInfo(location);
                    }
                }

                // An outdoor fix on the last leg, when near that leg's destination, opens the
                // rating dialog; no inside navigation work happens for outdoor fixes.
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

                // Parking hand-off conditions: the route started outdoors, it does not lead to the
                // saved car, the parking planner is enabled by config, the fix is in a parking
                // location, and no car was saved this session. Marking the session right away
                // makes it fire once.
                if (routeIsStartedOutside() && !routeIsToSavedCarLocation() &&
                    App.config().getBoolean("CONFIG_PARKING_PLANNER_ENABLED", true) &&
                    LocationUtils.isParkingLocation(location) &&
                        !App.helper().wasCarSavedOnThisSession()) {

                    App.helper().setCarSavedOnThisSession(true);
                    SharedPreferencesUtils.removeFromPreferences(App.get(),
                            "saved_car_photo_path");
                    mIsCallingSaveCarLocation = true;

                    // The drawn route is cleared from the map, but mEssentialRoute keeps its value
                    // until onStop clears it.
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

                // Heading: the previous fix's bearing when it has one, else the direction from the
                // route's first to its second position, which requires the first step to have at
                // least two positions. NaN leaves the new fix's bearing as it is.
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

                if (!Double.isNaN(heading)) {
                    // Apply the heading to the new location
                    location.setBearing(heading);
                }

                mapManager.locationUpdate(location);
                previousLocation = location;

                // isCurrentFloorVisible is true when the inside map is not visible. Then, or for a
                // non-GPS fix in preview after a car was saved this session, a current outdoor leg
                // (campus -1) is recalculated from here, keeping current and later legs.
                boolean isCurrentFloorVisible = !mapFragment.insideIsMapVisible();

                Log.d(TAG, "onUpdateLocation: Inside map visible: " + isCurrentFloorVisible);

                boolean shouldRefreshRoute = isCurrentFloorVisible
                        || (App.helper().wasCarSavedOnThisSession() && !LocationUtils.isGPSLocation(location) && routeView == 2);

                if (shouldRefreshRoute) {
                    RouteLeg currentRouteLeg = getCurrentRouteLeg();
                    if (currentRouteLeg != null && currentRouteLeg.getCampusId() == -1) {
                        routeRecalculateFromCurrentLocation(true, true);
                    }
                }

                if (mEssentialRoute != null && !mEssentialRoute.getStepList().isEmpty()) {
                    // Steps advance only in navigation view with a valid step index.
                    if (appCurrentRouteStepIndex != -1 && routeView == 1) {
                        // isUserOffroute runs only while following; a true result shows the panel
                        // and skips the step update for this fix.
                        if (isCameraFollowingBlueDot && !isUserOffroute(location)) {
                            mapManager.updateRouteNavigation(mEssentialRoute, appCurrentRouteStepIndex, location, new EssentialMapManager.OnRouteStepUpdate() {
                                @Override
                                public void onStepUpdate(int newStepIndex, double distanceToEndOfStep) {
                                    Log.d("onStepUpdate", "Current index: " + newStepIndex + " , Calculated Distance: " + distanceToEndOfStep);

                                    // The remaining distance is converted before use so that the
                                    // banner receives it in the display unit.
                                    if (distanceUnit.equals("feet")) {
                                        distanceToEndOfStep = MathHelper.metersToFeet(distanceToEndOfStep, 10.0);
                                    }

                                    EssentialMapManager.RouteStep newStep = null;
                                    // On a step change, a different building id between the old
                                    // and the new step's first positions shows the building
                                    // message. With landmarks on, a floor change reloads that
                                    // floor's landmarks, and the new step's landmarks are
                                    // searched.
                                    if (appCurrentRouteStepIndex > -1 && appCurrentRouteStepIndex != newStepIndex) {
                                        EssentialMapManager.RouteStep oldStep = mEssentialRoute.getStepList().get(appCurrentRouteStepIndex);
                                        newStep = mEssentialRoute.getStepList().get(newStepIndex);

                                        LocationCoordinate oldFirstCoordinate = oldStep.getPositionList().get(0);
                                        LocationCoordinate newFirstCoordinate = newStep.getPositionList().get(0);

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

                                            findLandmarksInStep(newStep);
                                        }
                                    }

                                    // The user marker is turned to the new step's direction (first
                                    // to last position) and the fix is pushed to the map again.
                                    if (appCurrentRouteStepIndex != newStepIndex && isCameraFollowingBlueDot) {
                                        // Rotate towards the direction of the new step
                                        newStep = mEssentialRoute.getStepList().get(newStepIndex);

                                        float heading = (float) MathHelper.computeHeading(newStep.getPositionList().get(0),
                                                newStep.getPositionList().get(newStep.getPositionList().size() - 1));

                                        Log.d(TAG, "New step " + newStepIndex + ", setting heading to: " + heading);
                                        location.setBearing(heading);
                                        mapManager.locationUpdate(location);
                                        previousLocation = location;
                                    }

                                    appCurrentRouteStepIndex = newStepIndex;

                                    // Reaching the last step of the last leg may end the route; on
                                    // an earlier leg the next-leg message is shown instead.
                                    if (appCurrentRouteStepIndex == mEssentialRoute.getStepList().size() - 1) {
                                        if (getRouteCurrentLegIndex() == getRoute().getLegList().size() - 1) {
                                            EssentialMapManager.RouteStep step = mEssentialRoute.getStepList().get(newStepIndex);
                                            boolean endFloorReached = true;

                                            // A last step with a duration over 10 also needs the
                                            // user within 5 of its end: with duration 30 and the
                                            // user 8 away it is not yet arrival, 4 away it is.
                                            if (step.getDuration() > 10) {
                                                LocationCoordinate endFloorCoordinate = step.getPositionList().get(step.getPositionList().size() - 1);
                                                double distance = GeoHelper.calcDistance(location, endFloorCoordinate);
                                                endFloorReached = distance <= 5;
                                            }

                                            // Arrival hides any landmark, forgets the unfinished
                                            // route, shows the destination message and rating
                                            // dialog, and logs RouteEnd.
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

                                    // The banner follows the step update only while the camera
                                    // follows the user.
                                    if (isCameraFollowingBlueDot) {
                                        // Update the instruction panel while following the user
                                        routeInsideUpdateInstructionPanel(appCurrentRouteStepIndex, appCurrentRouteSegmentIndex, distanceToEndOfStep);
                                    }
                                }
                            });

                            // The landmark check below reads appCurrentRouteStepIndex as it stands
                            // when this line runs.
                            EssentialMapManager.RouteStep step = mEssentialRoute.getStepList().get(appCurrentRouteStepIndex);

                            boolean isVisualLandmarkEnabled = App.config().getBoolean("display_visual_landmarks", true);
                            if(isVisualLandmarkEnabled) {
                                String currentFloorMapId = mapManager.getFloorMapIdFromLocation(location);

                                // When the floor id computed at the top is empty, a fixed default
                                // layer id is used instead; the value becomes
                                // landmarkDisplayIfNeeded2's campusId, which the landmark config
                                // lookups take.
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
     * Replaces landmarksMap with the configured landmarks of the given floor and converts the UI
     * geolocation of each landmark, origin node and sub-origin node into the geo coordinates used
     * by the distance checks. Only these two node levels are converted.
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
     * Two-pass filter for the landmarks of a step. The first pass keeps those closer to the step's
     * first position than the step's length; the second keeps those within 5 of some step
     * position. For a step of 30, a landmark 20 from its start passes the first pass and is then
     * kept if its nearest step position is 4 away, dropped if 6 away.
     */
    private void findLandmarksInStep(EssentialMapManager.RouteStep step) {
        landmarkLogger.setMethod(LandmarkLogger.Method.findLandmarksInStep);
        landmarkLogger.log(String.format(Locale.getDefault(), "The current step instruction is: %s", step.getInstructionText()));

        // landmarksMap is null when the floor has no landmark config; the step then gets no entry.
        if(landmarksMap == null) {
            return;
        }

        List<LocationCoordinate> stepPoints = step.getPositionList();
        List<UiLandmark> landmarks = new ArrayList<>();

        // Finding landmarks within the length of the current step
        for(Map.Entry<String, UiLandmark> entry : landmarksMap.entrySet()) {
            UiLandmark landmark = entry.getValue();
            if(GeoHelper.calcDistance(stepPoints.get(0), landmark.getGeoCoordinate()) < step.getLength()) {
                landmarks.add(landmark);
            }
        }

        // Finding landmarks within 5m threshold from the main step
        Iterator<UiLandmark> iterator = landmarks.iterator();
        while (iterator.hasNext()) {
            UiLandmark landmark = iterator.next();

            double lowestDist = GeoHelper.calcDistance(stepPoints.get(0), landmark.getGeoCoordinate());

            // Every first-pass landmark also records its distance from the route's very first
            // position, which the logger uses as the candidate's distance from start.
            landmark.setDistanceFromStart(GeoHelper.calcDistance(mEssentialRoute.getStepList().get(0).getPositionList().get(0),landmark.getGeoCoordinate()));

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

        // Stored under the current step index, replacing any earlier list for that index.
        landmarksByStep.put(appCurrentRouteStepIndex, landmarks);
    }

    /**
     * True when the angle at the node between the direction to the landmark and the direction to
     * the step's final point is under 25, so the landmark lies roughly along the way ahead.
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
     * A node triggers when the user is under 2 from it and closer to it than to its landmark, and
     * then only if isNodeOnDirection agrees. The user-to-node distance is stored on the node for
     * sorting the candidates.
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
     * Splits the step by length: D1 is a quarter and D2 three quarters. A landmark whose
     * rounded-up distance from the step's start lies between them is in the middle; a 40 step
     * gives D1=10 and D2=30, so 12.3 rounds to 13 and is in the middle. Closer than D1 it counts
     * only within 25 of the direction to the next step's start; beyond D2 it does not count.
     */
    private boolean isLandmarkInTheMiddle(UiLandmark landmark, EssentialMapManager.RouteStep step) {
        landmarkLogger.setMethod(LandmarkLogger.Method.isLandmarkInTheMiddle);
        boolean result = false;
        double stepLength = step.getLength();
        double D1 = stepLength / 4;
        double D2 = D1 + stepLength / 2;

        List<LocationCoordinate> stepPoints = step.getPositionList();
        double distanceUserToLandmark = Math.ceil(GeoHelper.calcDistance(stepPoints.get(0), landmark.getGeoCoordinate()));

        if (((int) distanceUserToLandmark) >= D1 && ((int) distanceUserToLandmark) <= D2) {
            result = true;
            landmarkLogger.log("Landmark is between D1 and D3");
        }
        else if (!result && distanceUserToLandmark < D1 && appCurrentRouteStepIndex + 1 < mEssentialRoute.getStepList().size()) {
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

    //region ESSENTIAL MAP METHODS
    //region LANDMARK
    public void landmarkDisplayIfNeeded2(LocationCoordinate userLatLng, String campusId, EssentialMapManager.RouteStep routeStep) {
        // Runs on each location update. For every landmark of the current step it collects origin
        // and sub-origin nodes that pass isNodeOnThreshold, sorts them by UiNode's natural order
        // and shows the first node's direction once. It matches GO_STRAIGHT when the landmark is
        // mid-step and the step's own maneuver otherwise. While a panel is visible it updates the
        // distance and hides the panel once the landmark is reached or within 2.
        landmarkLogger.setMethod(LandmarkLogger.Method.landmarkDisplayIfNeeded2);
        // A missing list is computed on the spot; if the step still has no entry, nothing is
        // shown.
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
                // A node shown once is skipped forever after, so only new nodes can open the
                // panel.
                if (!subsAndOrigins.isEmpty()) {
                    if (subsAndOrigins.size() > 1) {
                        Collections.sort(subsAndOrigins);
                    }
                    for (UiNode node : subsAndOrigins) {
                        landmarkLogger.log(String.format(Locale.getDefault(), "Candidate node : %s has DistanceUserToNode = %f", node.getId(), node.getDistanceUserToNode()));
                    }
                    UiNode closetNode = subsAndOrigins.get(0);
                    landmarkLogger.log(String.format(Locale.getDefault(), "closetNode = %s", closetNode.getId()));
                    if (!displayedNodeLandmarksMap.containsKey(closetNode.getId())) {
                        List<UiDirection> directionsList = null;

                        if (closetNode.isSubNode()) {
                            // Sub-nodes take their directions from the landmark config through
                            // their landmark and parent node; first-level nodes carry their own.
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
                                // The first direction whose maneuver equals the current step's
                                // maneuver is shown; without a match nothing is displayed for this
                                // node.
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
                // This runs after each landmark's nodes are checked and uses the panel's tag, the
                // node id that landmarkShow2 stored.
                if (landmarkDirectionPanelLinearLayout.getVisibility() == View.VISIBLE) {
                    String currentShowLandmarkId = landmarkDirectionPanelLinearLayout.getTag().toString();
                    UiNode currentShowLandmarkNode = App.ui().getLandmark().getNodeById(campusId, landmark.getId(), currentShowLandmarkId);
                    if (currentShowLandmarkNode != null) {
                        UiLandmark landmarkOrigin = App.ui().getLandmark().getLandmarkById(currentShowLandmarkNode.getLandmark());
                        double distanceToTarget = GeoHelper.calcDistance(userLatLng, landmarkOrigin.getGeoCoordinate());
                        // Truncation makes any distance below 1 count as reached; after that,
                        // every update hides the panel until landmarkShow2 clears the flag.
                        if ((int) distanceToTarget == 0) {
                            this.wasLandmarkReached = true;
                        }
                        if (!wasLandmarkReached && !(distanceToTarget < 2)) {
                            if (this.distanceUnit.equals("feet")) {
                                // Feet use metersToFeet with 10.0 and truncate; meters show the
                                // truncated value plus one, so 3.4 shows "4 m".
                                double distanceInFeet = MathHelper.metersToFeet(distanceToTarget, 10.0);
                                landmarkDistanceTextView.setText(String.format(Locale.getDefault(), "%d ft", (long) distanceInFeet));
                            } else {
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

    /**
     * Removes the arrows of an earlier landmark, found by fixed view ids, and, when the config has
     * arrow images, adds new arrow views over the thumbnail and the full-screen image. Arrow left,
     * top, width and height are fractions of the container: in a 200×100 thumbnail, left 0.25 and
     * width 0.5 give a 50 px margin and a 100 px width.
     */
    private void landmarkSetUpArrow(UiArrow fullArrow, UiArrow thumbArrow) {
        landmarkLogger.setMethod(LandmarkLogger.Method.landmarkSetUpArrow);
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
                // Sizes come from the containers' current width and height at the time of the
                // call.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(landmarkThumbnailCardView.getWidth(), landmarkThumbnailCardView.getHeight());
                params.leftMargin = (int) (landmarkThumbnailCardView.getWidth() * thumbArrow.getLeft());
                params.topMargin = (int) (landmarkThumbnailCardView.getHeight() * thumbArrow.getTop());
                params.width = (int) (params.width * thumbArrow.getWidth());
                params.height = (int) (params.height * thumbArrow.getHeight());
                ImageView imageView = new ImageView(this);
                imageView.setId(88888888);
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

    /**
     * Shows one landmark direction. It stores the node id as the panel's tag for
     * landmarkDisplayIfNeeded2 and landmarkHide2 and sets the maneuver icon and the localized text
     * (en, es, ru, zh, otherwise the default), with HTML stripped. It speaks the text once per
     * landmark id when speech is on, and loads both images and arrows only when both URLs are
     * present.
     */
    private void landmarkShow2(UiDirection direction, String nodeId, String landmarkId) {
        landmarkLogger.log(String.format(Locale.getDefault(), "Displaying Node: %s", nodeId), LandmarkLogger.Priority.MEDIUM);
        landmarkLogger.log("landmarkDirection = " + direction.getInstructionText(), LandmarkLogger.Priority.MEDIUM);
        // Cleared so the distance updates in landmarkDisplayIfNeeded2 apply to the new landmark.
        this.wasLandmarkReached = false;
        landmarkDirectionPanelLinearLayout.setTag(nodeId);
        ManeuverIconUtil maneuverIconUtil = new ManeuverIconUtil();
        ManeuverTypeEnum type = ManeuverTypeEnum.fromInt(direction.getManeuverType());
        Picasso.get().load(maneuverIconUtil.getManeuverResourceId(MultiMapRouteActivity.this, type)).into(landmarkManeuverImageView);

        Locale locale = getResources().getConfiguration().locale;
        String instructionText;
        if (direction.getLocalizedInstructionText() != null) {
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

        // Speech is keyed by landmark id, so a second node of the same landmark shows its text but
        // is not spoken.
        if (routeSpeechEnabled) {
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
        if (fullImage != null && thumbImage != null) {
            Picasso.get().load(thumbImage).fit().centerInside().into(landmarkThumbnailImageView);
            Picasso.get().load(fullImage).fit().centerInside().into(landmarkFullscreenImageView);
            landmarkThumbnailCardView.setVisibility(View.VISIBLE);
            landmarkSetUpArrow(direction.getFullArrow(), direction.getThumbArrow());
        }
    }

    /**
     * Hides the landmark panel and thumbnail and clears the tag. If an instruction was held back
     * for the current step and not yet spoken, it is spoken now with its first number replaced by
     * the distance shown in the normal banner: "In 80 ft turn left" with the banner at "45 ft"
     * becomes "In 45 ft turn left".
     */
    private void landmarkHide2() {
        landmarkLogger.setMethod(LandmarkLogger.Method.landmarkHide2);

        String currentVoicedLandmarkTag = (String) landmarkDirectionPanelLinearLayout.getTag();
        if (currentVoicedLandmarkTag != null) {
            landmarkLogger.log("Hiding landmark " + currentVoicedLandmarkTag);
        }
        landmarkDirectionPanelLinearLayout.setVisibility(View.GONE);
        landmarkThumbnailCardView.setVisibility(View.INVISIBLE);
        landmarkDirectionPanelLinearLayout.setTag(null);

        if (previousVoicedInstruction != null) {
            // The held-back text is spoken only on the step it was stored for; after a step change
            // it is kept but not spoken.
            if (!previousVoicedInstructionSet.contains(appCurrentRouteStepIndex) && previousVoicedInstruction.second == appCurrentRouteStepIndex) {
                String distance = ((TextView) findViewById(com.evmetia.medinav3.R.id.txtMapRouteInstructionDistance2)).getText().toString();
                if (this.distanceUnit.equals("feet")) {
                    // Removing the unit leaves just the number; in the meter branch every "m" in
                    // the text is removed.
                    distance = distance.replace("ft", "").trim();
                } else {
                    distance = distance.replace("m", "").trim();
                }

                String previousPhrase = previousVoicedInstruction.first;
                landmarkLogger.log("Previous instruction: " + previousPhrase);
                Pattern pattern = Pattern.compile("[0-9]+");
                Matcher matcher = pattern.matcher(previousPhrase);
                if (matcher.find()) {
                    previousPhrase = matcher.replaceFirst(distance);
                }
                landmarkLogger.log("Current distance instruction: " + previousPhrase);
                // Recording the step keeps the normal banner from speaking it a second time.
                previousVoicedInstructionSet.add(appCurrentRouteStepIndex);
                App.helper().speakInstructions(previousPhrase);
                previousVoicedInstruction = null;
            }

        }
    }

    //endregion

    private void landmarkCloseLargePanel() {
        // Hides the big landmark panel and shows the thumbnail panel again; onBackPressed also
        // uses it.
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
        // Focus lets key releases reach the root's listener below. Key 1 shows the off-route
        // panel, 4 takes a simulated step through the debug dialog if one exists, and 3 shows the
        // route start in the debug panel in debug mode; other keys pass through.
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
                        if (mEssentialRoute != null && App.helper().isDebugModeEnabled()) {
                            DebugPanelFragment debugPanelFragment = getDebugPanel();
                            if (debugPanelFragment != null) {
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

    /**
     * Stops the helper's test location feed when the activity is destroyed.
     */
    private void debugStopSimulatedMovement() {
        App.helper().testLocationStop();
    }

    /**
     * Ignores cancelled results and missing data. Request 1 hands screenshot data on and, 300 ms
     * later, restores the camera and sends the logs with the screenshot. REQUEST_ROUTE_EDIT allows
     * the registration dialog again, drops the route and rebuilds from the edited extras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SysHelper.logMethod();

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        switch (requestCode) {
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
            case REQUEST_ROUTE_EDIT: {
                registrationPopupAlreadyShown = false;
                clearEssentialRoute();
                // The edit screen's extras replace the route and settings, just as the
                // recalculation path does with its own.
                initParams(data.getExtras());
                initViews();
                initMap();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens the container activity with the web view fragment, the URL and an optional toolbar
     * title, and clears any pending browse-mode switch.
     */
    private void showWebViewFragment(Activity activity, String pageUrl, String pageTitle) {

        SysHelper.logMethod();
        Intent intent = new Intent(activity, App.factory().get(BaseClassFactory.CLASS_MAIN_CONTAINER_ACTIVITY));
        intent.putExtra(MainContainerActivity.getFragmentClassTag(), BaseClassFactory.CLASS_MAIN_WEB_VIEW_FRAGMENT);
        if (!TextUtils.isEmpty(pageTitle)) {
            intent.putExtra(MainContainerActivity.getToolbarTitleTag(), pageTitle);
        }
        intent.putExtra("url", pageUrl);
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
        // From navigation (1) it switches to preview (2) and restores the START label. From
        // preview it shows step 0 again, refreshes the banner for the current step and lets the
        // screen sleep.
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
            routeInsideUpdateInstructionPanel(appCurrentRouteStepIndex, appCurrentRouteSegmentIndex, getStepLengthInDistanceUnit(appCurrentRouteStepIndex));

            // stop keeping the screen on
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Back first closes the big landmark panel. Otherwise it hides the fragment container when the
     * back stack has entries, drops the inside route and performs the default back action.
     */
    @Override
    public void onBackPressed() {
        SysHelper.logMethod();

        // is the large landmark panel open?
        if (findViewById(R.id.layoutMapRouteLandmarkBigPanel).getVisibility() == View.VISIBLE) {
            landmarkCloseLargePanel();
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                findViewById(R.id.fragment_container).setVisibility(View.GONE);
            }
            clearEssentialRoute();
            super.onBackPressed();
        }
    }

    /* -------------------------------------------------------------------------------
     * --------------------------------- CALLBACK LISTENERS ---------------------------
     * ------------------------------------------------------------------------------- */

    @Override
    public void onLocationTypeChange(boolean isAtHome) {

    }

	/**
	 * Lists the steps of the first leg of the latest outdoor directions in a full-width dialog
	 * with its start and end addresses. Tapping a step closes the dialog and flies the outside map
	 * to the step's start at zoom 17 and tilt 60 over 1000 ms. Without directions a toast is shown
	 * instead.
	 */
	private void showOutsideDirectionListDialog(){
		SysHelper.logMethod();

		if (legList == null || legList.isEmpty()){
			Toast.makeText(App.get(), getString(R.string.unable_to_calculate_route), Toast.LENGTH_SHORT).show();
			return;
		}

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_outside_map_direction_steps_list);

		TextView txtRouteOrigin = (TextView) dialog.findViewById(R.id.txtRouteOrigin);
		txtRouteOrigin.setText(legList.get(0).getStartAddress());
		TextView txtRouteDestination = (TextView) dialog.findViewById(R.id.txtRouteDestination);
		txtRouteDestination.setText(legList.get(0).getEndAddress());

		ListView listView = (ListView) dialog.findViewById(R.id.listViewRoute);

		// The list index equals the step index in the first leg's step list, which the click
		// handler relies on.
		listView.setAdapter(new OutsideRouteDirectionStepsAdapter(this, R.layout.item_outside_map_directions_step, legList.get(0).getStepList()));
		listView.setBackgroundColor(Color.WHITE);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
				// route item selected
				dialog.dismiss();

				// move map to location on selection
                GoogleMap map = getOutsideMap();
                if (map == null) {
                    return;
				}

				Step step = legList.get(0).getStepList().get(which);
				LatLng latLng = new LatLng(
						step.getStartLocation().getLatitude(),
						step.getStartLocation().getLongitude());

				map.animateCamera(

						CameraUpdateFactory.newCameraPosition(
								new CameraPosition.Builder().target(latLng).zoom(17).tilt(60).build()), 1000, null);
			}
		});

		Window window = dialog.getWindow();
		if (window == null) {
			return;
		}

		// stretch dialog to full width
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(window.getAttributes());
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		dialog.show();
		window.setAttributes(layoutParams);
	}

	/**
	 * Lists only steps with more than one position. A tap maps the filtered position back to the
	 * full step list with indexOf, so item 2 is step 4 when steps 1 and 3 are single points, then
	 * shows that step and refreshes the banner. Needs a calculated inside route.
	 */
	private void showInsideDirectionListDialog(){
		SysHelper.logMethod();

		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.dialog_inside_map_direction_steps_list, null);
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		TextView txtRouteOrigin = (TextView) layout.findViewById(R.id.txtRouteOrigin);
		txtRouteOrigin.setText(getStartName());
		TextView txtRouteDestination = (TextView) layout.findViewById(R.id.txtRouteDestination);
		txtRouteDestination.setText(getDestinationName());

		ListView listView = (ListView) layout.findViewById(R.id.listViewRoute);

		// only list steps that span more than one position
		final List<EssentialMapManager.RouteStep> stepsBySegment = new ArrayList<>();
		for (EssentialMapManager.RouteStep step : mEssentialRoute.getStepList()) {
			if (step.getPositionList().size() > 1) {
				stepsBySegment.add(step);
			}
		}

		listView.setAdapter(new InsideRouteDirectionStepsAdapter(this, R.layout.item_inside_map_directions_step, stepsBySegment));
		listView.setBackgroundColor(Color.WHITE);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
				// route item selected
				dialog.dismiss();

				// display step; map the filtered list position back to the full step list
				EssentialMapManager manager = getEssentialMapManager();
				// indexOf finds the step in the full list, which is what routeShowStep and the
				// banner expect.
				appCurrentRouteStepIndex = mEssentialRoute.getStepList().indexOf(stepsBySegment.get(which));
				manager.routeShowStep(mEssentialRoute, appCurrentRouteStepIndex,true);
				routeInsideUpdateInstructionPanel(appCurrentRouteStepIndex, appCurrentRouteSegmentIndex, getStepLengthInDistanceUnit(appCurrentRouteStepIndex));
			}
		});

		Window window = dialog.getWindow();
		if (window == null) {
			return;
		}

		// stretch dialog to full width
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(window.getAttributes());
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		dialog.show();
		window.setAttributes(layoutParams);
	}

    /*-------------------- MAP --------------------*/

    private void showRecenterView(boolean yes){
		// true hides the sliding route panel and slides the re-center button up from below; false
		// collapses the panel back into view and slides the button out. Animations run only when
		// the button's visibility actually changes.
		SysHelper.logMethod();

		SlidingUpPanelLayout panelLayout = findViewById(R.id.slidingPanelLayout);

        if (yes) {
			if (panelLayout != null) {
				panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
				findViewById(R.id.multiMapRouteSlidingPanelLayout).setVisibility(View.GONE);
			}

			if (layoutMapReCenter.getVisibility() != View.VISIBLE) {
                layoutMapReCenter.setVisibility(View.VISIBLE);
                layoutMapReCenter.setTranslationZ(999);
                TranslateAnimation animate = new TranslateAnimation(0, 0, layoutMapReCenter.getHeight(), 0);
                animate.setDuration(ANIMATION_DURATION);
                layoutMapReCenter.startAnimation(animate);
            }

        } else {
			if (panelLayout != null) {
				panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				findViewById(R.id.multiMapRouteSlidingPanelLayout).setVisibility(View.VISIBLE);
			}

			if (layoutMapReCenter.getVisibility() != View.GONE) {
                TranslateAnimation animate = new TranslateAnimation(0, 0, 0, layoutMapReCenter.getHeight());
                animate.setDuration(ANIMATION_DURATION);
                layoutMapReCenter.startAnimation(animate);
                layoutMapReCenter.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Like getMapFragment, this throws IllegalStateException instead of returning null, so callers
	 * never check for a missing inside map.
	 */
	private EssentialMapManager getEssentialMapManager() {
		EssentialMapManager insideMap = getMapFragment().getInsideMap();
		if (insideMap == null) {
			throw new IllegalStateException(TAG + " not attached to a mapFragment.");
		}
		return insideMap;
	}

	/**
	 * May return null before the outside map is ready; callers check.
	 */
	private GoogleMap getOutsideMap() {
		return getMapFragment().getOutsideMap();
	}

	// match the mini banner width to the instruction distance layout once it is laid out
	private void addInstructionDistanceLayoutListener(final FrameLayout minibannerFrameLayout) {
		final LinearLayout instructionDistanceLayout = (LinearLayout) findViewById(R.id.instructionDistanceLayout);
		instructionDistanceLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed on its first call, so each registration resizes the mini banner once.
				instructionDistanceLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) minibannerFrameLayout.getLayoutParams();
				layoutParams.width = instructionDistanceLayout.getWidth();
				minibannerFrameLayout.setLayoutParams(layoutParams);
			}
		});
	}

    /* -------------------------------------------------------------------------------
     * --------------------------------- ROUTE CONTROLLER -----------------------------
     * ------------------------------------------------------------------------------- */

	// GESTURE CLASS
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Minimum horizontal fling speed, in pixels per second, for a swipe on the instruction
		 * panel to move through the route. Slower flings there are still consumed without moving.
		 * Leftward flings go forward and rightward flings go back, by step in navigation view and
		 * by segment in preview.
		 */
		private static final double FLING_VELOCITY = 700.0;

		/**
		 * Leaves the touch to views when the sliding panel is expanded, or when it lands on the
		 * debug button, the landmark close button or the visible outdoor step list. It claims
		 * touches on the instruction panel so that dispatchTouchEvent withholds them from views
		 * beneath.
		 */
		@Override
		public boolean onDown(MotionEvent e) {

			SlidingUpPanelLayout panelLayout = findViewById(R.id.slidingPanelLayout);
			if (panelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
				return super.onDown(e);
			}

			// ignore gesture for ENABLE DEBUG PANEL
			View btnMapDebugToggle = findViewById(R.id.dragBtnMapDebugOptions);
			if (isViewTouched(btnMapDebugToggle, (int) e.getX(), (int) e.getY())) {
				return super.onDown(e);
			}

			// ignore gesture for CLOSE BUTTON
			View btnClose = findViewById(R.id.close_full_screen_button);
			if (isViewTouched(btnClose, (int) e.getX(), (int) e.getY())) {
				return super.onDown(e);
			}

			// ignore gestures for LIST OF STEPS
			View viewOSLStepList = findViewById(R.id.layoutMapRouteOutsideDirectionListPanel);
			if (isViewTouched(viewOSLStepList, (int) e.getX(), (int) e.getY())) {

				if (viewOSLStepList.getVisibility() == View.VISIBLE) {
					return super.onDown(e);
				}
			}

			// claim gestures on the route instruction panel
			boolean handled = false;
			View viewRoutePanel = findViewById(R.id.layoutMapRouteInstructionInfo);
			if (isViewTouched(viewRoutePanel, (int) e.getX(), (int) e.getY())) {
				handled = true;
			}

			if (handled){
				return true;
			}

			return super.onDown(e);
		}

		/**
		 * While the sliding panel drags, the fling's end event is forwarded to it. A fling that
		 * starts on the instruction panel is consumed; above FLING_VELOCITY it moves through the
		 * route and hides any landmark panel. Other flings are left alone.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			SlidingUpPanelLayout panelLayout = findViewById(R.id.slidingPanelLayout);
			if (panelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING) {
				panelLayout.dispatchTouchEvent(e2);
				return true;
			}

			// swipe gestures on the route instruction panel
			View view = findViewById(R.id.layoutMapRouteInstructionInfo);
			if (isViewTouched(view, (int) e1.getX(), (int) e1.getY())) {

				// ignore small flings
				if (Math.abs(velocityX) > FLING_VELOCITY) {

					// A negative horizontal displacement means the finger moved left, which goes
					// forward.
					if (e2.getX() - e1.getX() < 0) {

						// scroll to next step or segment
						if (mEssentialRoute != null && routeView == 1) {
							routeGotoNextStep();
						} else if (routeView == 2) {
							routeGotoNextSegment();
						}

					} else {

						// scroll to previous step or segment
						if (mEssentialRoute != null && routeView == 1) {
							routeGotoPreviousStep();
						} else if (routeView == 2) {
							routeGotoPreviousSegment();
						}
					}

					landmarkHide2();
				}

				return true;
			}

			return false;
		}

		/**
		 * Move route to next step in segment
		 */
		private void routeGotoNextStep() {
			SysHelper.logMethod();

            // The last step index. At or past it the swipe moves on to the next leg; with no step
            // (-1) it does nothing.
            int i = mEssentialRoute.getStepList().size() - 1;
            if ((appCurrentRouteStepIndex <= -1) || (appCurrentRouteStepIndex >= i)) {

				if (appCurrentRouteStepIndex >= i) {
					routeGotoNextLeg();
				}

                return;
            }

			// Manual stepping stops camera following, so location updates stop overriding the step
			// being shown.
			if (LocationUtils.getLastLocation(MultiMapRouteActivity.this, true) != null && isCameraFollowingBlueDot) {
				isCameraFollowingBlueDot = false;
				EssentialMapManager manager = getEssentialMapManager();
                manager.setFollowCamera(isCameraFollowingBlueDot);
    			showRecenterView(true);
            }

    		appCurrentRouteStepIndex++;
    		routeGotoInstruction();

    		// if celebration step then show dialog
    		if (appCurrentRouteStepIndex == i) {
				// Swiping onto the last step of the last leg also shows the destination message
				// and the rating dialog.
				if (getRouteCurrentLegIndex() == getRoute().getLegList().size() - 1) {
					showCustomYhaMessage();
					showRankingDialog();
				}
            }
        }

		/**
		 * Move route to the current step in segment
		 */
		private void routeGotoInstruction() {

			EssentialMapManager manager = getEssentialMapManager();
			// Shows the step on the map and refreshes the banner with the step's full length in
			// the display unit.
			manager.routeShowStep(mEssentialRoute, appCurrentRouteStepIndex,true);
			routeInsideUpdateInstructionPanel(appCurrentRouteStepIndex, appCurrentRouteSegmentIndex, getStepLengthInDistanceUnit(appCurrentRouteStepIndex));
		}

		/**
		 * Move route to previous step in segment
		 */
		private void routeGotoPreviousStep() {
			SysHelper.logMethod();

			// Stops at step 0; there is no wrap to the previous leg here.
			if (appCurrentRouteStepIndex > 0) {

    			appCurrentRouteStepIndex--;
    			routeGotoInstruction();
    		}
    	}

		/**
		 * Move route to next segment or route leg
		 */
		private void routeGotoNextSegment() {
			// Only routing-type-1 legs with a calculated route have segments. Other legs, and the
			// last segment of such a leg, move to the next leg unless this is the last leg.
			SysHelper.logMethod();

    		int legIndex = getRouteCurrentLegIndex();
    		boolean isLastLegInRoute = (legIndex == getRoute().getLegList().size() - 1);
			RouteLeg leg = getRoute().getLegList().get(legIndex);
			boolean isWalkingLeg = (leg.getRoutingType() == 1);  // only routing type 1 legs are segmented

			if (!isWalkingLeg || mEssentialRoute == null) {

            	if (!isLastLegInRoute) {
            		routeGotoNextLeg();
            	}
            } else {

                // segmented leg
    			boolean isLastSegment = (appCurrentRouteSegmentIndex == (mEssentialRoute.getPreviewSegmentList().size() - 1));
    			if (isLastSegment) {

					if (!isLastLegInRoute) {
						routeGotoNextLeg();
					}

				} else {
					appCurrentRouteSegmentIndex++;

					EssentialMapManager manager = getEssentialMapManager();
					// The map jumps to the segment's first step, and onRouteInstructionDisplay
					// then sets the step index from the segment and refreshes the banner.
					EssentialMapManager.RoutePreviewSegment segment = mEssentialRoute.getPreviewSegmentList().get(appCurrentRouteSegmentIndex);
					manager.routeShowStep(mEssentialRoute, segment.getStartStepIndex(), true);

					onRouteInstructionDisplay();
				}
    		}
    	}

		/**
		 * Move route to previous segment or route leg
		 */
		private void routeGotoPreviousSegment() {
			// Mirror of routeGotoNextSegment: unsegmented legs and the first segment move to the
			// previous leg unless this is the first one.
			SysHelper.logMethod();

    		int legIndex = getRouteCurrentLegIndex();
    		boolean isFirstLegInRoute = (legIndex == 0);
			RouteLeg leg = getRoute().getLegList().get(legIndex);
			boolean isWalkingLeg = (leg.getRoutingType() == 1);  // only routing type 1 legs are segmented

    		if (!isWalkingLeg) {

            	if (!isFirstLegInRoute) {
            		routeGotoPreviousLeg();
            	}
            } else {

                // segmented leg
    			boolean isFirstSegment = (appCurrentRouteSegmentIndex == 0);
    			if (isFirstSegment) {

					if (!isFirstLegInRoute) {
						routeGotoPreviousLeg();
					}

				} else if (mEssentialRoute != null) {
					appCurrentRouteSegmentIndex--;

					EssentialMapManager manager = getEssentialMapManager();
					EssentialMapManager.RoutePreviewSegment segment = mEssentialRoute.getPreviewSegmentList().get(appCurrentRouteSegmentIndex);
					manager.routeShowStep(mEssentialRoute, segment.getStartStepIndex(), true);

					onRouteInstructionDisplay();
				}
    		}
    	}

		/**
		 * Move route to previous RouteLeg
		 */
		private void routeGotoPreviousLeg() {
			// Stops at leg 0; otherwise it selects the previous leg and shows it.
			SysHelper.logMethod();

			int legIndex = getRouteCurrentLegIndex();
    		if (legIndex <= 0) {
                return;
            }

    		legIndex--;
    		setRouteCurrentLegIndex(legIndex);

			// show previous route leg
			mapShowRouteLeg(getRoute().getLegList().get(legIndex));
		}

	} // END OF GESTURE CLASS

	// ---------------------------------------------------------------------------
	// ZONE ALERTS
	// ---------------------------------------------------------------------------

	@Override
	public void onRegionAlert(RegionAlert event) {
		// On entering a region that carries a message it shows the alert banner: a matching custom
		// alert of the venue supplies HTML text, background color and a link, and otherwise the
		// raw message appears on a fixed background color. The banner hides after 15 s. Exiting a
		// region hides it immediately.
		super.onRegionAlert(event);
		if (event.isEnter()) {
			String eventCustomTags = event.getMessage();
			if (eventCustomTags == null){
				// ignore
			} else {
				final List<CustomAlert> listCustomAlerts = App.helper().getCustomZoneAlertsForVenue(App.helper().getSelectedVenue());
				// -1 means no custom alert matches this event, which selects the plain message
				// branch.
				final int index = App.helper().checkCustomZoneAlerts(listCustomAlerts, event);
				if (index != -1) {
					final CustomAlert alert = listCustomAlerts.get(index);
					String richText = alert.getRichText();
					String bgColor =  alert.getBackgroundColor();
					alertBannerCardView.setCardBackgroundColor(Color.parseColor(bgColor));
					alertTextView.setText(Html.fromHtml(richText));
					alertTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							shouldShowBrowseMode = false;
							showWebViewFragment(MultiMapRouteActivity.this, alert.getUrl(), null);
						}
					});
				} else {
					alertBannerCardView.setCardBackgroundColor(0xFF00A9F4);
					alertTextView.setText(eventCustomTags);
				}

				final Timer cardviewTimer = new Timer();
				// Any earlier timer is cancelled, so only the newest alert's timer can hide the
				// banner.
				if (alertBannerTimer != null) {
					alertBannerTimer.cancel();
				}
				alertBannerTimer = cardviewTimer;
				// The timer runs on its own thread, so hiding the banner is posted to the UI
				// thread; the timer cancels itself after its single run.
				cardviewTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						cardviewTimer.cancel();
						runOnUiThread(new Runnable() {
							public void run() {
								alertBannerCardView.setVisibility(View.GONE);
							}
						});
					}
				}, 15000);

				alertBannerCardView.setVisibility(View.VISIBLE);
			}
		} else if(event.isExit()) {
			alertBannerCardView.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes the drawn route from the inside map when there is one and forgets it. With no route
	 * it only sets the field to null, so calling it more than once has no further effect.
	 */
	private void clearEssentialRoute() {
		if (mEssentialRoute != null) {
			EssentialMapManager manager = getEssentialMapManager();
			manager.routeClear();
		}

		mEssentialRoute = null;
	}
}
