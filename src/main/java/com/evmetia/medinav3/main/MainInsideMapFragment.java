/*
 * Runs the indoor map screen on top of a mixed map fragment that holds an indoor map and an
 * outdoor Google map, and switches between the two. Zooming out past an altitude limit shows the
 * outdoor map, and zooming the outdoor map in past level 18 brings the indoor one back. The fields
 * currentBuilding and currentFloor are shared by the selection button, the building/floor list,
 * scene updates and the default camera view. Location updates move the camera to the user until a
 * touch or list choice stops following, and the re-center button resumes it. Touch, scene and
 * camera listeners are attached in onResume and removed in onPause, and region alerts show a
 * banner that hides itself after 15 seconds.
 */
package com.evmetia.medinav3.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.config.VenueConfig;
import com.evmetia.medinav3.data.model.CustomAlert;
import com.evmetia.medinav3.debug.DebugPanelFragment;
import com.evmetia.medinav3.debug.MapDebugDialog;
import com.evmetia.medinav3.map.MapBuildingFloorListAdapter;
import com.evmetia.medinav3.map.MixedMapFragment;
import com.evmetia.medinav3.ui.BaseAppActivity;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.evmetia.medinav3.ui.DraggableFloatingActionButton;
import com.evmetia.medinav3.utils.JsonUtils;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.sdk.core.model.Building;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.location.model.RegionAlert;
import com.evmetia.sdk.map.manager.MapCameraUpdateListener;
import com.evmetia.sdk.map.manager.MapSceneUpdateListener;
import com.evmetia.sdk.map.manager.MapTouchListener;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The map-ready callbacks arrive through the listener set in onCreateView, while touch, scene and
 * camera callbacks arrive only between onResume and onPause, when this fragment is registered with
 * the inside map.
 */
public class MainInsideMapFragment extends BaseAppFragment
        implements MixedMapFragment.MapReadyListener,
        MapTouchListener, MapCameraUpdateListener, MapSceneUpdateListener {

    private static final String TAG = MainInsideMapFragment.class.getSimpleName();

    private static final long ANIMATION_DURATION = 500;

    /**
     * When true, inside location updates move the camera to the user's position. It is cleared by
     * a map touch or a list choice while a last location exists, and set again by the re-center
     * button.
     */
    private boolean isCameraFollowingBlueDot = true;

    /**
     * Gate for onMapSceneUpdate: while false, the next scene update only sets it back to true and
     * changes nothing else. It is set false by moveCameraView and the reset list entry, and set
     * true by a touch while the camera is following.
     */
    private boolean isUpdatingBuildingSelection = false;

    private CardView alertBannerCardView;
    private TextView alertTextView;

    /**
     * The selection button and the building/floor list are shown one at a time;
     * buildingFloorListShow and buildingFloorListHide swap them.
     */
    private Button buttonMapSelectBuildingFloor;
    private LinearLayout layoutMapReCenter;
    private LinearLayout layoutMapNearestSearchBox;
    private RecyclerView recyclerBuildingFloorList;

    private MapDebugDialog mDebugDialog;
    /**
     * Read from the "cameraInitialLocation" argument. When it holds a location,
     * setDefaultCameraView looks at it and skips the default floor.
     */
    private LocationCoordinate paramCameraInitialLocation;

    /**
     * Debug mode can change while the screen is hidden, so the debug button's visibility is synced
     * again here as well as in initViews.
     */
    @Override
    public void onShow(){
        // The map lives hidden with the main screen and is resumed there: showing it titles it.
        ((BaseAppActivity) Objects.requireNonNull(getActivity())).setActionBarTitle(getString(R.string.map_and_directions));
        // Resets currentFloor and currentBuilding from the default floor and closes the list,
        // unless an initial camera location was passed.
        setDefaultCameraView();
        DraggableFloatingActionButton fabDebug = Objects.requireNonNull(getView()).findViewById(R.id.dragBtnMapDebugOptions);
        if(fabDebug!= null) {
            if (App.helper().isDebugModeEnabled()) {
                fabDebug.show();
            }else{
                fabDebug.hide();
            }
        }
    }

    /**
     * Fits the venue geofence, built in onOutsideMapReady. It stays null for an empty geofence,
     * and resetOutsideMapViewBounds then only adjusts the padding.
     */
    private LatLngBounds mOutsideMapBounds;

    // Shared adapter for the building list and the floor list
    private MapBuildingFloorListAdapter mapBuildingFloorListAdapter;

    /**
     * Decides what the selection button opens. A null value, id -2 or map id "outside" mean the
     * outside entry, which lists buildings; any other building lists its floors.
     */
    private Building currentBuilding;

    /**
     * Null means no floor is selected; showFloorSelectionList then derives it from the camera's
     * current floor.
     */
    private Floor currentFloor;

    /**
     * Viewpoint radius above which onMapCameraUpdate switches to the outside map. Venue config in
     * onInsideMapReady may replace this default.
     */
    private int mMaximumInsideCameraAltitude = 300;

    /**
     * Zero means the map has never been touched, and onMapCameraUpdate ignores camera changes
     * until a touch happens. Example: touch at 10,000 ms, update at 10,400 ms gives 400 ≤ 500,
     * which is skipped; an update at 10,600 ms gives 600 and proceeds.
     */
    private long lastMapTouchTime = 0;
    private long MAP_CAMERA_UPDATE_TOUCH_THRESHOLD_MS = 500;

    /**
     * The retained instance survives activity recreation. The map id stored in the arguments is
     * the one selected when the fragment is constructed.
     */
    public MainInsideMapFragment() {
        setRetainInstance(true);
        Bundle args = new Bundle();
        int mapId = App.helper().getSelectedMapId();
        args.putInt("map_id", mapId);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must be inflated here, but the map itself belongs to the shared mixed map
        // fragment obtained through getMapFragment().
        View view = inflater.inflate(R.layout.fragment_main_inside_map, container, false);

        // Set up the map
        getMapFragment().setMapReadyListener(this);
        getMapFragment().setMapMode("both");

        // Must run before the first setDefaultCameraView call, which happens once the map is ready
        // or the fragment is shown, so the initial location is honored.
        initParams(getArguments());

        initViews(view);

        return view;
    }

    /**
     * A null bundle leaves paramCameraInitialLocation null, so the default floor is used.
     */
    private void initParams(Bundle args) {
        if (args != null) {
            paramCameraInitialLocation = (LocationCoordinate) args.getSerializable("cameraInitialLocation");
        }
    }
    /**
     * Pairs with onPause: the viewpoint pushed there is popped here, and the three listeners
     * removed there are added back, so callbacks reach this fragment only while it is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Give ourselves a title on the action bar
        BaseAppActivity activity = (BaseAppActivity) Objects.requireNonNull(getActivity());
        activity.setActionBarTitle(getString(R.string.map_and_directions));

        // Restore the camera viewpoint saved in onPause
        getMapFragment().popCameraViewpoint();

        getMapFragment().getInsideMapFragment().addMapTouchListener(this);
        getMapFragment().getInsideMapFragment().addMapSceneUpdateListener(this);
        getMapFragment().getInsideMapFragment().addMapCameraUpdateListener(this);

        addDebugPanel();

    }

    /**
     * The viewpoint is pushed while the camera still shows this screen's view, so onResume or the
     * screenshot flow can pop it later.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the current camera viewpoint. This will be restored when we come back to this fragment.
        getMapFragment().pushCameraViewpoint();

        getMapFragment().getInsideMapFragment().removeMapTouchListener(this);
        getMapFragment().getInsideMapFragment().removeMapSceneUpdateListener(this);
        getMapFragment().getInsideMapFragment().removeMapCameraUpdateListener(this);

    }

    /**
     * Binds views and click handlers and finally makes the inside map the visible one. It runs
     * from onCreateView, so every view field is null before that.
     */
    private void initViews(View view){

        alertBannerCardView = view.findViewById(R.id.alert_banner_cardview);
        alertTextView = view.findViewById(R.id.alert_banner_textview);

        ImageButton dismissBannerButton = view.findViewById(R.id.dismiss_alert_banner_button);
        // Only hides the banner. A pending auto-hide timer from onRegionAlert may still fire later
        // and hide it again, which has no further effect.
        dismissBannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertBannerCardView.setVisibility(View.GONE);
            }
        });

        // The nearest search box opens the search activity, configured through extras
        layoutMapNearestSearchBox = view.findViewById(R.id.layoutMapNearestSearchBox);
        layoutMapNearestSearchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity class is resolved through the app's class factory under the search
                // activity key rather than named directly.
                Intent searchActivityIntent = new Intent(getActivity(), (Class<?>) App.factory().get(BaseClassFactory.CLASS_SEARCH_ACTIVITY));
                // Separate buildings/floors into their own group
                searchActivityIntent.putExtra("groupCategories", true);
                // If we could get the location, set it so we can show distance as well
                LocationCoordinate location = LocationUtils.getLastLocation(getActivity(), true);
                if(location != null){
                    searchActivityIntent.putExtra("showDistance", true);
                    // Also order by distance
                    searchActivityIntent.putExtra("orderByDistance", true);
                    searchActivityIntent.putExtra("placeTypesWithDistance", (Serializable) App.helper().getNearestMeCategories());
                }
                // Optional global search by staff name
                if(App.config().getBoolean("CONFIG_ENABLE_STAFF_GLOBAL_SEARCH", true)) {
                    searchActivityIntent.putExtra("includeStaffGroup", true);
                }
                startActivity(searchActivityIntent);
            }
        });

        // One RecyclerView serves both lists. showFloorSelectionList and showBuildingSelectionList
        // load the matching data into the shared adapter.
        recyclerBuildingFloorList = view.findViewById(R.id.recyclerFloorList);

        LinearLayoutManager layoutMgr = new LinearLayoutManager(getActivity());
        recyclerBuildingFloorList.setLayoutManager(layoutMgr);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(Objects.requireNonNull(getActivity()), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.item_separator_floor_list_recycler_view, null));
        recyclerBuildingFloorList.addItemDecoration(dividerItemDecoration);

        buttonMapSelectBuildingFloor = view.findViewById(R.id.buttonMapSelectFloor);
        buttonMapSelectBuildingFloor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the buildings if there is no current building or if we're currently on the outside building
                if(currentBuilding != null && !currentBuilding.getMapId().equals("outside") && currentBuilding.getId() != -2){
                    showFloorSelectionList();
                }else {
                    showBuildingSelectionList();
                }
            }
        });

        layoutMapReCenter = view.findViewById(R.id.layoutMapReCenter);
        // Does nothing without a known location or when already following. Otherwise it turns
        // following back on in the map manager, hides itself and moves the camera to the user.
        layoutMapReCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LocationUtils.getLastLocation(getActivity(), true) != null && !isCameraFollowingBlueDot) {
                    isCameraFollowingBlueDot = true;
                    getMapFragment().getInsideMap().setFollowCamera(isCameraFollowingBlueDot);
                    showRecenterView(false);
                    centerCameraOnBlueDot();
                }
            }
        });

        DraggableFloatingActionButton fabDebug = view.findViewById(R.id.dragBtnMapDebugOptions);
        if(fabDebug != null) {
            if (App.helper().isDebugModeEnabled()) {
                fabDebug.show();
            } else {
                fabDebug.hide();
            }
            fabDebug.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is created once and reused, but the map fragment and debug panel
                    // are set again on each click so it always uses the current ones.
                    if(mDebugDialog == null){
                        mDebugDialog = new MapDebugDialog();
                    }
                    mDebugDialog.setMapFragment(getMapFragment());
                    mDebugDialog.setDebugPanelFragment(getDebugPanel());
                    mDebugDialog.showInsideMapDebugDialog(getContext());
                }
            });
        }

        getMapFragment().insideMapShow();
    }

    /**
     * Only acts when the inside map is visible and a last location exists. It uses the same
     * floor-change rule as onUpdateLocation, then feeds the location to the map manager after a
     * delay.
     */
    private void centerCameraOnBlueDot(){
        if(getMapFragment().insideIsMapVisible()) {
            LocationCoordinate location = LocationUtils.getLastLocation(getActivity(), true);
            if(location != null) {
                final EssentialMapManager mapManager = getMapFragment().getInsideMap();
                // change floor or not?
                String cameraFloor = mapManager.cameraGetCurrentFloor();
                String cameraViewMode = mapManager.cameraGetCurrentViewMode();
                String locationFloor = mapManager.getFloorMapIdFromLocation(location);
                Log.d(TAG, "centerCameraOnBlueDot.cameraFloor=" + cameraFloor);
                Log.d(TAG, "centerCameraOnBlueDot.cameraViewMode=" + cameraViewMode);
                Log.d(TAG, "centerCameraOnBlueDot.locationFloor=" + locationFloor);

                boolean floorChanged = false;
                // If any of the three strings is empty, floorChanged stays false and the camera
                // just looks at the location. Examples: mode "global" with location floor "L2"
                // gives true; mode "floor" with location floor "outside" gives true; mode "floor"
                // with camera "L1" and location "L1" gives false.
                if (!TextUtils.isEmpty(cameraViewMode) && !TextUtils.isEmpty(cameraFloor) && !TextUtils.isEmpty(locationFloor)) {
                    // when switching to outside from inside, we do need to change floor
                    if ((cameraViewMode.equalsIgnoreCase("global") && !locationFloor.equalsIgnoreCase("outside"))
                            || (!cameraViewMode.equalsIgnoreCase("global") && locationFloor.equalsIgnoreCase("outside"))){
                        floorChanged = true;
                    }else {
                        floorChanged = !cameraFloor.equalsIgnoreCase(locationFloor);
                    }
                }
                Log.d(TAG, "centerCameraOnBlueDot.floorChanged=" + floorChanged);

                if(floorChanged){
                    mapManager.cameraShowFloor(locationFloor, false);
                }else {
                    mapManager.cameraLookAtLocation(location, true);
                }

                // Posted 200 ms after the camera call. It is skipped if the fragment is being
                // removed or the activity is gone by then, since the runnable can outlive the
                // screen.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!isRemoving()) {
                            Activity activity = getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                mapManager.locationUpdate(location);
                            }
                        }
                    }
                }, 200);

            }
        }
    }

    /**
     * Expects currentBuilding to be non-null; the button handler only calls this for a regular
     * building. The floors come from the database for the selected map.
     */
    private void showFloorSelectionList() {
        int mapId = App.helper().getSelectedMapId();
        MapDao mapDao = new MapDao(mapId);
        List<Floor> floors = mapDao.getFloorsForBuilding(currentBuilding.getId());

        if(currentFloor == null){
            String cameraFloor = getMapFragment().getInsideMap().cameraGetCurrentFloor();
            currentFloor = mapDao.getFloorInVenueByMapId(App.helper().getSelectedVenue().getID(), cameraFloor);
        }

        // The adapter is created once and then reloaded with new data, so the click listener is
        // attached only on creation and serves both floor and building clicks.
        if(mapBuildingFloorListAdapter == null){
            mapBuildingFloorListAdapter = new MapBuildingFloorListAdapter(requireContext(), floors, currentFloor);
            mapBuildingFloorListAdapter.setOnClickListener(new MapBuildingFloorListAdapter.BuildingFloorViewHolder.OnClickListener() {
                @Override
                public void onClick(Object floor) {
                    handleFloorBuildingListClick(floor);
                }
            });
        }else{
            mapBuildingFloorListAdapter.setFloorList(requireContext(), floors, currentFloor);
        }

        recyclerBuildingFloorList.setAdapter(mapBuildingFloorListAdapter);
        buildingFloorListShow();
    }

    /**
     * When no building is selected, the building with map id "outside" becomes current. The later
     * getMapId() calls need such a building in the venue whenever currentBuilding starts null.
     */
    private void showBuildingSelectionList() {
        int mapId = App.helper().getSelectedMapId();
        MapDao mapDao = new MapDao(mapId);
        List<Building> buildings = mapDao.getBuildingsForVenue(App.helper().getSelectedVenue().getID());
        if(currentBuilding == null){
            for(Building b : buildings){
                // Default to the building with the outside map id
                if(b.getMapId().equals("outside")){
                    currentBuilding = b;
                    break;
                }
            }
        }

        if(mapBuildingFloorListAdapter == null){
            mapBuildingFloorListAdapter = new MapBuildingFloorListAdapter(requireContext(), buildings, currentBuilding.getMapId());
            mapBuildingFloorListAdapter.setOnClickListener(new MapBuildingFloorListAdapter.BuildingFloorViewHolder.OnClickListener() {
                @Override
                public void onClick(Object building) {
                    handleFloorBuildingListClick(building);
                }
            });
        }else{
            mapBuildingFloorListAdapter.setBuildingList(requireContext(), buildings, currentBuilding.getMapId());
        }

        recyclerBuildingFloorList.setAdapter(mapBuildingFloorListAdapter);
        buildingFloorListShow();
    }

    /**
     * The id decides the case. -2 on a building means the outside entry. -1, also used when the
     * object is neither type, resets to the default view. Any other id selects a floor or
     * building, and comparison is by reference, so an equal but distinct instance counts as a
     * change.
     */
    private void handleFloorBuildingListClick(Object o) {
        boolean isFloor = false;
        int objectId = -1;

        if (o instanceof Floor) {
            Floor floor = (Floor) o;
            objectId = floor.getId();
            isFloor = true;
        }else if (o instanceof Building) {
            Building building = (Building) o;
            objectId = building.getId();
        }

        // Handle outside building
        if(objectId == -2 && o instanceof Building){
            getMapFragment().outsideMapShow();
            resetOutsideMapViewBounds(mOutsideMapBounds);
            currentBuilding = (Building) o;
        }else{

            // The inside map is shown only once it is ready; otherwise it stays hidden while the
            // camera calls below still go to it.
            if(!getMapFragment().insideIsMapVisible() && getMapFragment().insideIsMapReady()){
                getMapFragment().insideMapShow();
            }

            // Handle other buildings and floors
            if(objectId == -1){
                // Resets the selection. A floor entry with id -1 also clears the building, and the
                // next scene update is skipped so the default view's label stays.
                isUpdatingBuildingSelection = false;
                currentFloor = null;
                if (isFloor) {
                    currentBuilding = null;
                }
                // Handle show all buildings or show all floors of a single building
                if(LocationUtils.getLastLocation(getActivity(), true) != null){
                    isCameraFollowingBlueDot = false;
                    showRecenterView(true);
                }
                setDefaultCameraView();
            }else {
                boolean objectChanged;
                if (isFloor && o != currentFloor) {
                    currentFloor = (Floor) o;
                    String currentFloorTxt = currentFloor.getDisplayLabel();
                    buttonMapSelectBuildingFloor.setText(currentFloorTxt);
                    getMapFragment().getInsideMap().cameraShowFloor(currentFloor.getMapId(), true);
                    objectChanged = true;
                } else if (isFloor || o == currentBuilding) {
                    objectChanged = false;
                } else {
                    currentBuilding = (Building) o;
                    String currentBuildingTxt = currentBuilding.getName();
                    buttonMapSelectBuildingFloor.setText(currentBuildingTxt);
                    getMapFragment().getInsideMap().cameraShowFloor(currentBuilding.getMapId(), true);
                    objectChanged = true;
                }
                // A real change of floor or building moves the camera away from the user, so
                // following stops and the re-center button appears, but only if a location is
                // known.
                if(objectChanged && LocationUtils.getLastLocation(getActivity(), true) != null){
                    isCameraFollowingBlueDot = false;
                    showRecenterView(true);
                }
            }

        }
        // Runs in every case, so any click closes the list and shows the button again.
        buildingFloorListHide();
    }

    /**
     * Shows the inside map at its default view, then reads the venue's JSON config for an inside
     * altitude limit.
     */
    @Override
    public void onInsideMapReady(MixedMapFragment fragment) {
        getMapFragment().insideMapShow();
        setDefaultCameraView();

        int mapId = App.helper().getSelectedMapId();
        MapDao mapDao = new MapDao(mapId);
        Venue venue = mapDao.getVenueByMapId(mapId);
        VenueConfig config = JsonUtils.jsonToObject(new TypeToken<VenueConfig>(){}, venue.getConfig());
        // Example: configured 550 gives 400, 250 gives 250, and 0 or an unparsable config keeps
        // the default 300.
        int insideMaximumAltitude = config == null ? 0 : config.getAndroid().getMaximumAltitude();
        if(insideMaximumAltitude != 0){
            // Cap the configured altitude at 400
            mMaximumInsideCameraAltitude = insideMaximumAltitude > 400 ? 400 : insideMaximumAltitude;
        }
    }

    private void buildingFloorListShow() {
        buttonMapSelectBuildingFloor.setVisibility(View.GONE);
        recyclerBuildingFloorList.setVisibility(View.VISIBLE);
    }

    private void buildingFloorListHide() {
        buttonMapSelectBuildingFloor.setVisibility(View.VISIBLE);
        recyclerBuildingFloorList.setVisibility(View.GONE);
    }

    /**
     * Priority: the initial camera location argument returns early and leaves floor, building and
     * list untouched. Otherwise the default floor map id is taken from the UI map config, then
     * from the "map_default_layer_map_id" config key.
     */
    private void setDefaultCameraView() {
        if(paramCameraInitialLocation != null && paramCameraInitialLocation.hasLocation()){
            getMapFragment().getInsideMap().cameraLookAtLocation(paramCameraInitialLocation, false);
            return;
        }
        String defaultFloorMapId = null;

        // Map config may override the default map layer
        if(App.ui().getMap() != null && !TextUtils.isEmpty(App.ui().getMap().getDefaultFloorMapId())){
            defaultFloorMapId = App.ui().getMap().getDefaultFloorMapId();
        }else{
            defaultFloorMapId = App.config().getString("map_default_layer_map_id");
        }

        if(TextUtils.isEmpty(defaultFloorMapId)){
            Log.w(TAG, "Default floor layer id not found in json or config. Defaulting to outside");
        }

        // The default floor map id is not the primary key for the floor, but the floor map id
        currentFloor = getMapFragment().getInsideMap().getFloorByFloorMapId(defaultFloorMapId);

        // Only a floor found on the map updates the building, labels the button with the campus
        // string and moves the camera; otherwise these stay as they were.
        if(currentFloor != null){
            currentBuilding = getMapFragment().getInsideMap().getBuildingForFloor(currentFloor.getBuildingId());
            buttonMapSelectBuildingFloor.setText(R.string.campus);
            moveCameraView(currentFloor.getMapId());
        }
        buildingFloorListHide();
    }

    /**
     * Clears the scene gate before the floor change, so the next scene update is skipped and the
     * label set by the caller is kept.
     */
    private void moveCameraView(String floorMapId) {
        isUpdatingBuildingSelection = false;
        getMapFragment().getInsideMap().cameraShowFloor(floorMapId, true);
    }

    /**
     * Returns early if the activity is gone or the outside map fragment has no view, since
     * resetOutsideMapViewBounds needs that view.
     */
    @Override
    public void onOutsideMapReady(MixedMapFragment mapFragment) {
        Log.d(TAG, "Outside map ready");
        if(getActivity() == null || getActivity().isFinishing() || getMapFragment().getOutsideMapFragment().getView() == null){
            return;
        }
        // Switch to the inside map when the outside map is zoomed in far enough
        getMapFragment().getOutsideMap().setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                Log.d(TAG, "Outside camera zoom: " + getMapFragment().getOutsideMap().getCameraPosition().zoom);
                // The check is strictly greater: zoom 18.5 switches to the inside map, while
                // exactly 18.0 stays outside. Every move event above 18 repeats the switch and the
                // default view.
                if(getMapFragment().getOutsideMap().getCameraPosition().zoom > 18.0F){
                    getMapFragment().insideMapShow();
                    buttonMapSelectBuildingFloor.setText(R.string.campus);
                    setDefaultCameraView();
                }
            }
        });
        // Set the outside map bounds to the venue
        List<LocationCoordinate> geofence = App.helper().getSelectedVenue().getGeofence();
        // The bounds include every geofence vertex, so the fitted camera shows the whole venue
        // outline.
        if(!geofence.isEmpty()) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LocationCoordinate coordinate : geofence) {
                LatLng latLng = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
                builder.include(latLng);
            }
            mOutsideMapBounds = builder.build();
            resetOutsideMapViewBounds(mOutsideMapBounds);
        }
    }

    /**
     * The time stamp recorded first is what lets onMapCameraUpdate act. When the list is open, the
     * touch only closes it and the follow state is untouched.
     */
    @Override
    public void onMapTouch(LocationCoordinate location) {
        lastMapTouchTime = System.currentTimeMillis();
        if(isCameraFollowingBlueDot) {
            isUpdatingBuildingSelection = true;
        }
        if(recyclerBuildingFloorList.isShown()){
            buildingFloorListHide();
        }else{
            // If debug click location is enabled, stop following the blue dot and do nothing else
            if(App.helper().isDebugModeEnabled()){
                DebugPanelFragment debugPanel = getDebugPanel();
                if(debugPanel != null && debugPanel.isDebugClickLocationEnabled()){
                    isCameraFollowingBlueDot = false;
                    return;
                }
            }else{
                isCameraFollowingBlueDot = true;
            }
            if(LocationUtils.getLastLocation(getActivity(), true) != null){
                isCameraFollowingBlueDot = false;
                showRecenterView(true);
            }
        }
    }

    /**
     * Refreshes currentFloor, currentBuilding and the button label from where the camera now is,
     * by matching the camera's floor and building map ids against database records of the selected
     * venue.
     */
    @Override
    public void onMapSceneUpdate() {
        // Skip the first scene update after a selection reset
        if(!isUpdatingBuildingSelection){
            isUpdatingBuildingSelection = true;
            return;
        }

        Venue venue = App.helper().getSelectedVenue();
        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        EssentialMapManager insideMapManager = getMapFragment().getInsideMap();

        // The camera floor may be empty
        String cameraFloor = insideMapManager.cameraGetCurrentFloor();
        if(TextUtils.isEmpty(cameraFloor)){
            currentFloor = null;
        }else {
            currentFloor = mapDao.getFloorInVenueByMapId(venue.getID(), cameraFloor);
        }

        String cameraBuilding = insideMapManager.cameraGetCurrentBuilding();
        if(TextUtils.isEmpty(cameraBuilding)){
            // building id has not been set, assume we're outside
            cameraBuilding = "outside";
        }

        // If no building matches the camera's building id, currentBuilding keeps its previous
        // value.
        List<Building> currentBuildings = mapDao.getBuildingsForVenue(venue.getID());
        for(Building building : currentBuildings){
            if(building.getMapId().equals(cameraBuilding)){
                currentBuilding = building;
                break;
            }
        }

        if(currentFloor != null){
            buttonMapSelectBuildingFloor.setText(currentFloor.getDisplayLabel());
        }else{
            buttonMapSelectBuildingFloor.setText(currentBuilding.getName());
        }
    }

    /**
     * Switches to the outside map only after all guards pass, in order: the map asks for an
     * update, the map has been touched, more than 500 ms have passed since the touch, the outside
     * map is ready, and the outside map is not already visible. The numbers in the log lines name
     * which guard stopped it.
     */
    @Override
    public void onMapCameraUpdate(boolean shouldUpdateMap) {
        if(!shouldUpdateMap){
            Log.d(TAG, "Browse/should not update/0");
            return;
        }
        if(lastMapTouchTime == 0){
            Log.d(TAG, "Browse/should not update/1");
            return;
        }
        if((System.currentTimeMillis() - lastMapTouchTime) <= MAP_CAMERA_UPDATE_TOUCH_THRESHOLD_MS){
            Log.d(TAG, "Browse/should not update/2");
            return;
        }
        Log.e(TAG, "Browse, lastMapTouchTime="+lastMapTouchTime);
        if(!getMapFragment().outsideMapIsReady()){
            Log.d(TAG, "Browse/should not update/3");
            return;
        }
        if (getMapFragment().isOutsideMapVisible()) {
            Log.d(TAG, "Browse/should not update/4");
            return;
        }

        // Based on camera height, show the outside map instead
        EssentialMapManager.CameraViewpoint viewpoint = getMapFragment().getInsideMap().cameraGetViewpoint();
        if (viewpoint != null) {
            Log.d(TAG, "Browse radius: " + viewpoint.radius);
            // Strictly greater: with a limit of 300, radius 350 shows the outside map and fits it
            // to the venue, while radius 300 stays inside.
            if (viewpoint.radius > mMaximumInsideCameraAltitude) {
                getMapFragment().outsideMapShow();
                resetOutsideMapViewBounds(mOutsideMapBounds);
            } else {
                Log.d(TAG, "Browse/should not update/6 (" + mMaximumInsideCameraAltitude + ")");
            }
        } else {
            Log.d(TAG, "Browse/should not update/5");
        }
    }

    /**
     * Fits the outside camera to the bounds using the full display size, with an edge padding of
     * 12% of the width. Example: width 1080 gives (int) 129.6 = 129 pixels. The outside map
     * fragment must have a view, or requireNonNull throws.
     */
    private void resetOutsideMapViewBounds(final LatLngBounds bounds) {
        // Initially zero the padding so the bounds are applied to the whole map
        getMapFragment().getOutsideMap().setPadding(0, 0, 0, 0);
        int mapWidth = getResources().getDisplayMetrics().widthPixels;
        int mapHeight = getResources().getDisplayMetrics().heightPixels;
        if (bounds != null) {
            getMapFragment().getOutsideMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, (int) (mapWidth * .12)));
        }
        // adjust the bottom padding to the visible area of the map view
        Rect rect = new Rect();
        Objects.requireNonNull(getMapFragment().getOutsideMapFragment().getView()).getLocalVisibleRect(rect);
        // The bottom padding is the visible height of the outside map view minus 80 pixels.
        getMapFragment().getOutsideMap().setPadding(0, 0, 0, rect.height() - 80);
        // Hide the building/floor list and show the selection button again
        buildingFloorListHide();
    }

    /**
     * Only entries with a non-null message show the banner, and exits hide it. A matching custom
     * zone alert supplies the HTML text, background color and link; otherwise the plain message is
     * shown on a fixed blue.
     */
    public void onRegionAlert(RegionAlert regionAlert) {
        // Show a banner when entering a region, hide it when leaving
        if(regionAlert.isEnter()){
            String message = regionAlert.getMessage();
            if (message != null) {
                List<CustomAlert> customAlerts = App.helper().getCustomZoneAlertsForVenue(App.helper().getSelectedVenue());
                final int customAlertIndex = App.helper().checkCustomZoneAlerts(customAlerts, regionAlert);
                if (customAlertIndex != -1) {
                    final CustomAlert zoneAlert = customAlerts.get(customAlertIndex);
                    String text = zoneAlert.getRichText();
                    // Color.parseColor throws IllegalArgumentException for a color string it
                    // cannot parse.
                    alertBannerCardView.setCardBackgroundColor(Color.parseColor(zoneAlert.getBackgroundColor()));
                    alertTextView.setText(Html.fromHtml(text));
                    alertTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putString("url", zoneAlert.getUrl());
                            Activity activity = getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                // The link opens only inside MainDrawerActivity, as the web view
                                // fragment with the alert's URL in the "url" extra.
                                if (activity instanceof MainDrawerActivity) {
                                    ((MainDrawerActivity) activity).showFragment(BaseClassFactory.CLASS_MAIN_WEB_VIEW_FRAGMENT, bundle);
                                }
                            }
                        }
                    });
                } else {
                    alertBannerCardView.setCardBackgroundColor(0xFF00A9F4);
                    alertTextView.setText(message);
                }
                // Each shown banner gets its own timer. The task runs once on the timer's thread
                // after 15 seconds, cancels that timer, and hides the banner on the UI thread.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        final FragmentActivity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!activity.isFinishing()) {
                                        alertBannerCardView.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                }, 15000);
                alertBannerCardView.setVisibility(View.VISIBLE);
            }
        }else if(regionAlert.isExit()) {
            alertBannerCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Only processes updates when the fragment is staying, the map fragment and its inside map
     * manager exist, and the inside map is ready. Network locations are dropped, and GPS fixes are
     * kept only when LocationUtils accepts them.
     */
    public void onUpdateLocation(LocationCoordinate locationCoordinate) {
        if(isRemoving()){
            return;
        }
        if(getMapFragment() == null){
            return;
        }
        final EssentialMapManager mapManager = getMapFragment().getInsideMap();
        if(mapManager == null){
            return;
        }
        if(!getMapFragment().insideIsMapReady()){
            return;
        }

        // will process GPS and Location only, do not use Network location
        if(LocationUtils.isNetworkLocation(locationCoordinate)){
            return;
        }
        if(LocationUtils.isGPSLocation(locationCoordinate) && !LocationUtils.shouldUseGPSLocation(getActivity(), locationCoordinate)){
            return;
        }
        Log.e(TAG, "onUpdateLocation: location=" + locationCoordinate.getDetails());

        if(App.helper().isDebugModeEnabled() && getDebugPanel() != null) {
            getDebugPanel().debugUpdateLocationInfo(locationCoordinate);
        }

        // Only inside locations reach the map. Others still update the debug panel but are
        // otherwise dropped.
        if (locationCoordinate.isInside()) {
            // Pushing the flag on every update keeps the map manager in step with touches and
            // re-center clicks since the last fix.
            mapManager.setFollowCamera(isCameraFollowingBlueDot);
            Log.d(TAG, "onUpdateLocation.isCameraFollowingBlueDot=" + isCameraFollowingBlueDot);
            if(isCameraFollowingBlueDot) {
                // change floor or not?
                String cameraFloor = mapManager.cameraGetCurrentFloor();
                String cameraViewMode = mapManager.cameraGetCurrentViewMode();
                String locationFloor = mapManager.getFloorMapIdFromLocation(locationCoordinate);
                Log.d(TAG, "onUpdateLocation.cameraFloor=" + cameraFloor);
                Log.d(TAG, "onUpdateLocation.cameraViewMode=" + cameraViewMode);
                Log.d(TAG, "onUpdateLocation.locationFloor=" + locationFloor);

                boolean floorChanged = false;
                // The same floor-change rule as in centerCameraOnBlueDot: a change between global
                // view and an inside floor, in either direction, forces a floor switch, and an
                // empty string leaves a plain look-at.
                if (!TextUtils.isEmpty(cameraViewMode) && !TextUtils.isEmpty(cameraFloor) && !TextUtils.isEmpty(locationFloor)) {
                    // when switching to outside from inside, we do need to change floor
                    if ((cameraViewMode.equalsIgnoreCase("global") && !locationFloor.equalsIgnoreCase("outside"))
                            || (!cameraViewMode.equalsIgnoreCase("global") && locationFloor.equalsIgnoreCase("outside"))) {
                        floorChanged = true;
                    } else {
                        floorChanged = !cameraFloor.equalsIgnoreCase(locationFloor);
                    }
                }
                Log.d(TAG, "onUpdateLocation.floorChanged=" + floorChanged);

                if (floorChanged) {
                    mapManager.cameraShowFloor(locationFloor, false);
                } else {
                    mapManager.cameraLookAtLocation(locationCoordinate, true);
                }
            }

            // Trigger the map location update with a delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
                @Override
                public void run(){
                    if (!isRemoving()) {
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            mapManager.locationUpdate(locationCoordinate);
                        }
                    }
                }
            }, 200);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request code 1 are handed to the screenshot utils whatever the result code.
        // Only on RESULT_OK is the viewpoint restored and the log sent, 300 ms later and only
        // while the activity is alive.
        if (requestCode == 1) {
            // Send the data to our screenshot utils
            App.helper().getScreenshotUtils().setData(data);
            if(resultCode == Activity.RESULT_OK) {
                // Send the log with the screenshot after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            // Restore the saved camera viewpoint
                            getMapFragment().popCameraViewpoint();
                            App.helper().sendLogWithScreenshot(getActivity());
                        }
                    }
                }, 300);
            }
        }
    }

    /**
     * Has no effect before initViews binds the layout, so callbacks that arrive early cannot fail
     * here.
     */
    private void showRecenterView(boolean shouldShow){
        // Shows or hides the re-center button
        if(layoutMapReCenter != null){
            layoutMapReCenter.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
    }

}
