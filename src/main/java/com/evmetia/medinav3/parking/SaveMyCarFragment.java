/*
 * Lets the user record where their car is parked in a venue's garage and, when opened from the
 * directory, view that saved spot, change its level or route to it. Once the inside map reports
 * ready, onInsideMapReady finds the nearest parking place, using the last location or, in
 * directory mode, the saved car location. initViews then fills the sliding panel and wires its
 * buttons; with no location at all, a wait dialog falls back to a manual level picker after 30
 * seconds. onUpdateLocation refreshes the panel from beacon or test fixes, but throttles the
 * refreshes and holds the panel still after a hand-picked level or while the confirmation is open.
 * The manual-selection, pending-save and dialog-visibility flags, plus the timeout handler, are
 * shared by these dialogs and callbacks, and saveCarLocation reads them to choose which coordinate
 * to store before leaving the screen.
 */
package com.evmetia.medinav3.parking;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.map.MixedMapFragment;
import com.evmetia.medinav3.routebuilder.RouteBuilder;
import com.evmetia.medinav3.routebuilder.RouteEx;
import com.evmetia.medinav3.routebuilder.RouteLeg;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.medinav3.utils.ParkingUtils;
import com.evmetia.medinav3.utils.PictureChooserUtils;
import com.evmetia.medinav3.utils.SharedPreferencesUtils;
import com.evmetia.sdk.core.model.Building;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class SaveMyCarFragment extends BaseAppFragment implements MixedMapFragment.MapReadyListener {

    private static final String TAG = SaveMyCarFragment.class.getSimpleName();
    /**
     * Upper bound, in the units of MapDao.NearestPlaceInfo.distance, for accepting a parking place
     * on the user's own floor; only a same-floor match strictly nearer than this beats the
     * venue-wide search.
     */
    private static final Double NEAREST_SAME_FLOOR_PARKING_DISTANCE_THRESHOLD = 50.00;
    /**
     * Request code handed to PictureChooserUtils when choosing a car photo.
     */
    private static final int PICK_IMAGE_REQUEST = 100;
    /**
     * Milliseconds the wait-for-location dialog stays up before the manual level picker replaces
     * it, as passed to Handler.postDelayed.
     */
    private static final long MANUAL_SELECTION_TIMEOUT = 30000L;
    /**
     * Minimum gap between panel refreshes in onUpdateLocation, compared with the difference of two
     * LocationCoordinate.getTime values.
     */
    private static final long VIEWS_UPDATE_TIME = 3000L;

    private View rootView;
    /**
     * Map mode from the "mapMode" argument, passed on to the map fragment; it stays null when the
     * fragment got no arguments at all.
     */
    private String mMapMode;
    /**
     * True when opened from the directory: the panel then shows the saved car, the main button
     * routes to it, the level button opens the options dialog and a level pick saves at once.
     */
    private boolean paramFromDirectory;
    /**
     * getTime of the fix that last refreshed the panel; null until the first refresh, so that one
     * is never throttled.
     */
    private Long lastUpdateLocationTime;
    /**
     * Handler and runnable for the 30-second fallback to the picker; the button, location updates,
     * the null-place branch of initViews and onDestroy all remove the runnable before it can fire.
     */
    private Handler parkingLevelHandler;
    private Runnable parkingLevelRunnable;
    /**
     * Set once a level is picked in the picker. From then on saves use manualParkingLocation, the
     * confirmation is skipped, location updates stop refreshing the panel, and a null place no
     * longer opens the picker. Nothing here resets it.
     */
    private boolean isParkingLevelSetManually = false;
    /**
     * Kept so location updates, the button and the timeout can dismiss it.
     */
    private AlertDialog waitForLocationDialog;
    /**
     * Kept so initViews can check isShowing and avoid opening a second picker over this one.
     */
    private Dialog parkingLevelSelectionDialog;
    /**
     * Set by the confirmation's negative answer so the next level pick saves straight away instead
     * of only updating the panel.
     */
    private boolean saveOnLevelSelection = false;
    /**
     * True while the save confirmation is open; onUpdateLocation holds the panel still meanwhile
     * so the place being asked about does not change under the question.
     */
    private boolean isParkingConfirmationDialogDisplayed = false;
    /**
     * The parking location picked by hand (place moved to the chosen level); saved instead of a
     * live location once the level was set manually.
     */
    private LocationCoordinate manualParkingLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_save_my_car, container, false);

        // Arguments are read before the map fragment is touched, because setMapMode needs
        // mMapMode; the panel itself is filled later, once onInsideMapReady runs.
        initParams(getArguments());

        MixedMapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            // Without this registration onInsideMapReady never runs and the panel stays as
            // inflated.
            mapFragment.setMapReadyListener(this);
            mapFragment.setMapMode(mMapMode);
        }

        return rootView;
    }

    private void initParams(Bundle bundle) {
        if (bundle != null) {
            paramFromDirectory = bundle.getBoolean("fromDirectory", false);
            Log.d(TAG, "paramFromDirectory = " + paramFromDirectory);

            // "inside" is the default only when the key is missing; with a null bundle mMapMode
            // stays null and paramFromDirectory false.
            mMapMode = bundle.getString("mapMode", "inside");
            Log.d(TAG, "mapMode = " + mMapMode);
        }
    }

    /**
     * Fills the panel for the given parking place, or switches to the manual level picker when the
     * place is null. A non-null parkingFloor overrides the place's own floor, which lets a
     * hand-picked level or the saved car's level show instead. It runs again on many location
     * updates, so listeners are re-set each time and the photo is decoded only once.
     */
    private void initViews(final Place nearestParking, final Floor parkingFloor) {
        if (nearestParking != null) {
            MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
            Venue venue = App.helper().getSelectedVenue();

            // Directory mode shows the saved place's name alone; otherwise a welcome line with the
            // venue name and an arrival line with the place name.
            if (paramFromDirectory) {
                TextView txtSaveMyCarWelcomeToCampus = rootView.findViewById(R.id.txtSaveMyCarWelcomeToCampus);
                txtSaveMyCarWelcomeToCampus.setText(R.string.my_saved_car_location);
                TextView txtSaveMyCarYouHaveArrived = rootView.findViewById(R.id.txtSaveMyCarYouHaveArrived);
                txtSaveMyCarYouHaveArrived.setText(nearestParking.getName());
            } else {
                String welcomeText = String.format(Locale.ENGLISH, "%s %s", getString(R.string.welcome_to), venue.getName());
                TextView txtSaveMyCarWelcomeToCampus = rootView.findViewById(R.id.txtSaveMyCarWelcomeToCampus);
                txtSaveMyCarWelcomeToCampus.setText(welcomeText);

                String arrivedText = String.format(Locale.ENGLISH, "%s %s", getString(R.string.you_have_arrived_at), nearestParking.getName());
                TextView txtSaveMyCarYouHaveArrived = rootView.findViewById(R.id.txtSaveMyCarYouHaveArrived);
                txtSaveMyCarYouHaveArrived.setText(arrivedText);
            }

            // Example: building "Garage A" with floor "Level 2" gives "Garage A - Level 2"; a
            // building "P1" with floor "p1" matches case-insensitively below, so the label is just
            // "p1".
            Floor floor = parkingFloor == null ? mapDao.getFloor(nearestParking.getFloorID()) : parkingFloor;
            Building building = mapDao.getBuilding(floor.getBuildingId());
            String buildingName = building.getName();
            String labelText = String.format(Locale.ENGLISH, "%s - %s", buildingName, floor.getName());

            if (buildingName.equalsIgnoreCase(floor.getName())) {
                labelText = floor.getName();
            }

            TextView txtSaveMyCarPlaceAddress = rootView.findViewById(R.id.txtSaveMyCarPlaceAddress);
            txtSaveMyCarPlaceAddress.setText(labelText);

            // In directory mode the main button routes to the stored car instead of saving.
            if (paramFromDirectory) {
                Button btnSaveLocationButton = rootView.findViewById(R.id.btnSaveMyCarSaveLocation);
                btnSaveLocationButton.setText(R.string.directions);
                btnSaveLocationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        routeToSavedCarLocation();
                    }
                });
            } else {
                // Attach listeners
                rootView.findViewById(R.id.btnSaveMyCarSaveLocation).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A hand-picked level counts as already confirmed, so it saves directly;
                        // otherwise the user first confirms the detected building and floor.
                        if (isParkingLevelSetManually) {
                            saveCarLocation();
                        } else {
                            promptSaveCarLocationConfirmation(nearestParking, parkingFloor);
                        }
                    }
                });
            }

            rootView.findViewById(R.id.btnSaveMyCarAddPhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The stored photo path decides the action: with none, the picture chooser
                    // starts and the path it returns is stored; with one, the view/replace/remove
                    // options open.
                    String addedPhotoPath = (String) SharedPreferencesUtils.getFromPreferences(App.get(), "saved_car_photo_path", String.class);
                    if (TextUtils.isEmpty(addedPhotoPath)) {
                        String path = PictureChooserUtils.showPictureSourceDialog(Objects.requireNonNull(getActivity()), PICK_IMAGE_REQUEST);
                        SharedPreferencesUtils.saveToPreferences(requireContext(), "saved_car_photo_path", path);
                    } else {
                        promptImageDialog();
                    }
                }
            });

            Button btnSaveMyCarEditLevel = rootView.findViewById(R.id.btnSaveMyCarEditLevel);
            btnSaveMyCarEditLevel.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.level), floor.getName()));
            btnSaveMyCarEditLevel.setVisibility(View.VISIBLE);
            // The level button shows the options dialog in directory mode and the level picker
            // otherwise.
            btnSaveMyCarEditLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (paramFromDirectory) {
                        promptParkingDialog();
                    } else {
                        showParkingLevelSelectionDialog();
                    }
                }
            });

            String path = (String) SharedPreferencesUtils.getFromPreferences(App.get(), "saved_car_photo_path", String.class);
            if (!TextUtils.isEmpty(path)) {
                ImageView savedCarPhoto = rootView.findViewById(R.id.imgSavedCarPhoto);
                // The image is decoded only when it first becomes visible, so later refreshes do
                // not decode the file again; a missing file leaves the view visible but without a
                // bitmap.
                if (savedCarPhoto.getVisibility() != View.VISIBLE) {
                    savedCarPhoto.setVisibility(View.VISIBLE);

                    File defaultCarPhoto = new File(path);
                    if (defaultCarPhoto.exists()) {
                        savedCarPhoto.setImageBitmap(BitmapFactory.decodeFile(defaultCarPhoto.getAbsolutePath()));
                    }
                }
            }
        } else {
            // No parking place was found, so the panel falls back to the manual level picker. This
            // is skipped once a level is hand-picked or a picker is already open, because location
            // updates call this method repeatedly.
            if (!isParkingLevelSetManually
                    && (parkingLevelSelectionDialog == null || !parkingLevelSelectionDialog.isShowing())) {

                // The picker replaces the wait dialog and its pending timeout; left in place, the
                // timeout would open a second picker.
                if (waitForLocationDialog != null && waitForLocationDialog.isShowing()) {
                    waitForLocationDialog.dismiss();
                }

                if (parkingLevelHandler != null && parkingLevelRunnable != null) {
                    parkingLevelHandler.removeCallbacks(parkingLevelRunnable);
                }

                showParkingLevelSelectionDialog();
            }
        }
    }

    /**
     * Asks the user to confirm the detected building and floor. A yes saves; a no sets
     * saveOnLevelSelection and opens the picker, so the level chosen there is saved directly. The
     * displayed flag is raised before show and cleared on cancel or dismiss, and onUpdateLocation
     * reads it.
     */
    private void promptSaveCarLocationConfirmation(final Place nearestParking, final Floor parkingFloor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        View view1 = getActivity().getLayoutInflater().inflate(R.layout.dialog_yes_no_message, null);
        builder.setView(view1);

        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        Floor floor = parkingFloor == null ? mapDao.getFloor(nearestParking.getFloorID()) : parkingFloor;
        Building building = mapDao.getBuilding(floor.getBuildingId());
        String buildingName = building.getName();

        String alertMessage = String.format(Locale.getDefault(), "%s\n %s - %s\n%s", getString(R.string.your_have_saved_your_car_in), buildingName, floor.getName(), getString(R.string.is_this_correct));
        // When the building name equals the floor name, the place name takes the building's slot
        // so the message does not repeat the same word.
        if (buildingName.equalsIgnoreCase(floor.getName())) {
            alertMessage = String.format(Locale.getDefault(), "%s\n %s - %s \n%s", getString(R.string.your_have_saved_your_car_in), nearestParking.getName(), floor.getName(), getString(R.string.is_this_correct));
        }
        TextView txtDialogMessage = view1.findViewById(R.id.txtDialogMessage);
        txtDialogMessage.setText(alertMessage);

        isParkingConfirmationDialogDisplayed = true;
        final AlertDialog dialog = builder.show();

        view1.findViewById(R.id.btnDialogPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                saveCarLocation();
            }
        });

        view1.findViewById(R.id.btnDialogNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                saveOnLevelSelection = true;
                showParkingLevelSelectionDialog();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                isParkingConfirmationDialogDisplayed = false;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isParkingConfirmationDialogDisplayed = false;
            }
        });
    }

    /**
     * Saves the inside location unless the level was chosen manually, in which case the picked
     * location is saved. Otherwise it uses the non-inside last location, saved only if it lies
     * inside the parking geofence; outside it, any earlier saved car location is removed. Then the
     * screen is left.
     */
    private void saveCarLocation() {
        LocationCoordinate insideLocation = LocationUtils.getLastLocation(getActivity(), true);
        if (insideLocation != null && !isParkingLevelSetManually) {
            ParkingUtils.saveCarLocation(insideLocation);
        } else if (isParkingLevelSetManually) {
            ParkingUtils.saveCarLocation(manualParkingLocation);
        } else {
            LocationCoordinate geofenceLocation = LocationUtils.getLastLocation(getActivity(), false);
            if (LocationUtils.isLocationInsideParkingGeoFence(geofenceLocation)) {
                ParkingUtils.saveCarLocation(geofenceLocation);
            } else {
                ParkingUtils.removeSavedCarLocation();
            }
        }

        // return to parking planner
        if (paramFromDirectory) {
            // Directory mode reopens the parking planner with fromDirectory set and leaves this
            // activity running; otherwise the host activity is finished.
            Class<?> cls = (Class<?>) App.factory().get(BaseClassFactory.CLASS_PARKING_PLANNER_ACTIVITY);
            Intent intent = new Intent(getActivity(), cls);
            intent.putExtra("fromDirectory", true);
            startActivity(intent);
        } else {
            getActivity().finish();
        }
    }

    /**
     * Returns the parking place closest to the last location, or null when the location, map
     * readiness or floor lookup fails, each failure logged. An outside floor uses the geofence
     * parking lookup; an indoor floor tries the same floor first, then the whole venue.
     */
    private Place getNearestParking() {
        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        Place nearestPlace = null;

        LocationCoordinate lastLocation = LocationUtils.getLastLocation(getActivity());
        if (lastLocation != null) {
            // getFloorByLocation asks the inside map for the floor, so it is called only once that
            // map is ready.
            if (getMapFragment().insideIsMapReady()) {
                Floor userLevel = getFloorByLocation(lastLocation);
                if (userLevel != null) {
                    if (userLevel.isOutside()) {
                        nearestPlace = LocationUtils.getGeoFenceParkingFromLocation(lastLocation);
                    } else {
                        List<MapDao.NearestPlaceInfo> placeList = mapDao.getNearestPlaceListInVenue(App.helper().getSelectedVenue().getID(),
                                lastLocation, Collections.singletonList(userLevel.getId().toString()),
                                PlaceLocationType.buildParkingList(), 1);

                        // Example: a same-floor match at distance 30 is kept; at 50 or 80 the
                        // search repeats without a floor filter, and its nearest result may lie on
                        // another floor.
                        if (placeList != null && !placeList.isEmpty() && placeList.get(0).distance < NEAREST_SAME_FLOOR_PARKING_DISTANCE_THRESHOLD) {
                            nearestPlace = placeList.get(0).place;
                        } else {
                            placeList = mapDao.getNearestPlaceListInVenue(App.helper().getSelectedVenue().getID(),
                                    lastLocation, null, PlaceLocationType.buildParkingList(), 1);
                            if (placeList != null && !placeList.isEmpty()) {
                                nearestPlace = placeList.get(0).place;
                            }
                        }

                    }
                } else {
                    Log.e(TAG, "getNearestParking: floor with layer " + lastLocation.getLayerIndex() + " not found");
                }
            } else {
                Log.e(TAG, "getNearestParking: map not ready or unable to get layer index for location");
            }
        } else {
            Log.e(TAG, "getNearestParking: unable to get last location");
        }

        return nearestPlace;
    }

    @Override
    public void onInsideMapReady(MixedMapFragment mapFragment) {
        mapFragment.insideMapShow();
        setDefaultCameraView();

        if (paramFromDirectory) {
            // Directory mode starts from the stored car location: its floor overrides the place's
            // floor and the nearest parking to it fills the panel; an empty result passes null,
            // which opens the level picker.
            LocationCoordinate location = ParkingUtils.getSavedCarLocation(requireContext());
            Floor floor = getFloorByLocation(location);

            MapDao mapDao = new MapDao(App.helper().getSelectedMapId());

            List<MapDao.NearestPlaceInfo> placeList = mapDao.getNearestPlaceListInVenue(App.helper().getSelectedVenue().getID(),
                    location, null, PlaceLocationType.buildParkingList(), 1);

            initViews(!placeList.isEmpty() ? placeList.get(0).place : null, floor);
        } else {
            // Otherwise an inside fix is preferred, then a non-inside one; with neither, the wait
            // dialog and its timeout start.
            LocationCoordinate insideLocation = LocationUtils.getLastLocation(getActivity(), true);
            LocationCoordinate lastLocation = insideLocation == null ? LocationUtils.getLastLocation(getActivity(), false) : insideLocation;

            if (lastLocation != null) {
                SlidingUpPanelLayout slidingPanel = rootView.findViewById(R.id.slidingPanelLayout);
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);

                Place nearestParking = getNearestParking();
                // With no nearest place nothing is filled here; a later beacon or test location
                // update calls initViews instead.
                if (nearestParking != null) {
                    initViews(nearestParking, getFloorByLocation(nearestParking.getGeoLocation()));
                }
            } else {
                showWaitForLocationDialog();
            }
        }
    }

    /**
     * Shows a non-cancelable wait dialog that a beacon or test location update, its button or the
     * 30-second timeout closes; the button and the timeout both open the level picker.
     */
    private void showWaitForLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_info_message, null);
        builder.setView(view);
        builder.setCancelable(false);

        TextView txtDialogMessage = view.findViewById(R.id.txtDialogMessage);
        txtDialogMessage.setText(getString(R.string.wait_trying_to_find_location));

        TextView txtDialogTipMessage = view.findViewById(R.id.txtDialogTipMessage);
        txtDialogTipMessage.setText(Html.fromHtml(getString(R.string.wait_trying_to_find_location_tip)));

        waitForLocationDialog = builder.show();
        ((Button) view.findViewById(R.id.btnDialogAction)).setText(getString(R.string.ill_select_my_location));
        view.findViewById(R.id.btnDialogAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel handler
                if (parkingLevelHandler != null && parkingLevelRunnable != null) {
                    parkingLevelHandler.removeCallbacks(parkingLevelRunnable);
                }

                waitForLocationDialog.dismiss();
                showParkingLevelSelectionDialog();
            }
        });

        // A Handler created with no arguments binds to the looper of the thread calling this
        // method, and the runnable runs on that thread.
        parkingLevelHandler = new Handler();
        parkingLevelRunnable = new Runnable() {
            @Override
            public void run() {
                // Fall back to manual selection after the timeout
                if (!Objects.requireNonNull(getActivity()).isFinishing()) {
                    // If a location update already dismissed the dialog, the timeout does nothing.
                    if (waitForLocationDialog != null && waitForLocationDialog.isShowing()) {
                        waitForLocationDialog.dismiss();
                        showParkingLevelSelectionDialog();
                    }
                }
            }
        };

        parkingLevelHandler.postDelayed(parkingLevelRunnable, MANUAL_SELECTION_TIMEOUT);
    }

    /**
     * Builds and shows the level picker for the building around the user's location. Rows are
     * added in the order getFloorsForBuilding returns, so a row's position indexes
     * parkingFloorList directly. Picking a floor records manualParkingLocation and then either
     * saves at once or refreshes the panel.
     */
    private void showParkingLevelSelectionDialog() {
        Place nearestParking = getNearestParking();
        final List<ParkingSelectionItem> dataList = new ArrayList<>();
        final MapDao mapDao = new MapDao(App.helper().getSelectedMapId());

        LocationCoordinate lastLocation = LocationUtils.getLastLocation(getActivity());
        if (lastLocation == null) {
            // No fix: the levels offered, and the nearest parking, are those of the venue's first
            // parking place.
            List<Place> parkingPlaces = mapDao.getPlacesInVenueByLocationType(App.helper().getSelectedVenue().getID(), PlaceLocationType.buildParkingList());
            lastLocation = parkingPlaces.isEmpty() ? null : parkingPlaces.get(0).getGeoLocation();
        }
        final LocationCoordinate fromLocation = lastLocation;
        Building userBuilding = lastLocation == null ? null : LocationUtils.getLocationBuilding(lastLocation);
        // Without a building there are no levels to offer, so the activity is closed instead of
        // showing an empty picker.
        if (userBuilding == null) {
            Log.e(TAG, "User building not found. aborting save my car");
            Objects.requireNonNull(getActivity()).finish();
            return;
        }

        final List<Floor> parkingFloorList = mapDao.getFloorsForBuilding(userBuilding.getId());
        for (Floor floor : parkingFloorList) {
            ParkingSelectionItem parkingSelectionItem = new ParkingSelectionItem();

            // Each row carries the nearest parking's name when one is known, else the building's
            // name, plus the floor name.
            if (nearestParking == null) {
                parkingSelectionItem.setBuildingName(userBuilding.getName());
            } else {
                parkingSelectionItem.setBuildingName(nearestParking.getName());
            }

            parkingSelectionItem.setDisplayLabel(floor.getName());
            dataList.add(parkingSelectionItem);
        }

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_parking_selection_list, null, false);

        parkingLevelSelectionDialog = new Dialog(Objects.requireNonNull(getActivity()));
        parkingLevelSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        parkingLevelSelectionDialog.setContentView(dialogView);
        parkingLevelSelectionDialog.setCancelable(true);
        parkingLevelSelectionDialog.setCanceledOnTouchOutside(true);

        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerParkingSelectionList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ParkingSelectionListAdapter adapter = new ParkingSelectionListAdapter(dataList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new ParkingSelectionListAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                parkingLevelSelectionDialog.dismiss();

                Floor floor = parkingFloorList.get(position);
                Place place = null;
                boolean useFallback = false;

                // The search starts from the same location the picker was built from and is
                // limited to the chosen floor.
                List<MapDao.NearestPlaceInfo> placeList = mapDao.getNearestPlaceListInVenue(App.helper().getSelectedVenue().getID(),
                        fromLocation, Collections.singletonList(floor.getId().toString()),
                        PlaceLocationType.buildParkingList(), 1);

                if (!placeList.isEmpty()) {
                    place = placeList.get(0).place;
                } else {
                    // No parking on that floor: the venue-wide nearest is taken and marked as a
                    // fallback so it is moved onto the chosen level below.
                    List<MapDao.NearestPlaceInfo> list = mapDao.getNearestPlaceListInVenue(App.helper().getSelectedVenue().getID(),
                            fromLocation, null, PlaceLocationType.buildParkingList(), 1);
                    if (!list.isEmpty()) {
                        place = list.get(0).place;
                        useFallback = true;
                    }
                }

                // With no parking place anywhere, the picker has closed and no level is recorded.
                if (place != null) {
                    // The fallback place object is changed in place: its floor id and its
                    // location's altitude become the chosen floor's, so a place on floor 3 picked
                    // for floor 1 takes floor 1's id and altitude, and the saved coordinate sits
                    // on the chosen level.
                    if (useFallback && !place.getFloorID().equals(floor.getId().toString())) {
                        place.setFloorID(floor.getId().toString());
                    }

                    if (useFallback && place.getGeoLocation().getAltitude() != floor.getAltitude()) {
                        place.getGeoLocation().setAltitude(floor.getAltitude());
                    }

                    isParkingLevelSetManually = true;
                    manualParkingLocation = place.getGeoLocation();

                    // In directory mode the pick replaces the saved car location at once.
                    if (saveOnLevelSelection || paramFromDirectory) {
                        saveCarLocation();
                    } else {
                        initViews(place, floor);
                    }
                }
            }
        });

        // The picker is shown only when it has a window; the attributes are applied after show so
        // it spans the screen width and wraps its height.
        Window window = parkingLevelSelectionDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            parkingLevelSelectionDialog.show();
            window.setAttributes(layoutParams);
        }
    }

    /**
     * Picks the floor for the opening camera: the map's default floor id, else the config value,
     * else the floor whose map id is "outside". When a venue is selected, a configured id is
     * resolved through that venue's floors.
     */
    private void setDefaultCameraView() {
        String layerId = null;
        if (App.ui().getMap() != null && !TextUtils.isEmpty(App.ui().getMap().getDefaultFloorMapId())) {
            layerId = App.ui().getMap().getDefaultFloorMapId();
        } else {
            layerId = App.config().getString("map_default_layer_map_id");
        }

        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        if (TextUtils.isEmpty(layerId)) {
            Log.w(TAG, "Default floor layer id not found in json or config. Defaulting to outside");
            for (Floor floor : mapDao.getFloors()) {
                if (floor.getMapId().equals("outside")) {
                    layerId = floor.getMapId();
                    break;
                }
            }

            setDefaultFloorCameraView(layerId);
        } else {
            if (App.helper().getSelectedVenue() != null) {
                layerId = mapDao.getFloorInVenueByMapId(
                        App.helper().getSelectedVenue().getID(),
                        layerId).getMapId();
            }
            setDefaultFloorCameraView(layerId);
        }
    }

    private void setDefaultFloorCameraView(final String layerId) {
        // The camera move waits 100 ms, and an empty id skips it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(layerId)) {
                    getMapFragment().getInsideMap().cameraShowFloor(layerId, true);
                }
            }
        }, 100L);
    }

    @Override
    public void onOutsideMapReady(MixedMapFragment mapFragment) {
        // ignored
    }

    /**
     * Refreshes the panel from a location fix once the inside map is ready. Network fixes are
     * dropped, and only beacon or test fixes act.
     */
    public void onUpdateLocation(LocationCoordinate location) {
        MixedMapFragment mapFragment = getMapFragment();
        if (mapFragment != null && mapFragment.getInsideMap() != null && mapFragment.insideIsMapReady()) {
            if (LocationUtils.isNetworkLocation(location)) {
                return;
            }

            Log.e(TAG, "onUpdateLocation: location=" + location.getDetails());

            // Example: last refresh at time 10000 and a new fix at 12500 gives a difference of
            // 2500, which is at most 3000, so no refresh; a fix at 13001 refreshes the panel and
            // becomes the new reference.
            boolean filterOutCheck = isParkingLevelSetManually ||               // if parking level set manually
                    paramFromDirectory ||                                        // from directory to update car's location
                    isParkingConfirmationDialogDisplayed ||                     // if prompt location confirmation dialog displayed
                    (lastUpdateLocationTime != null &&
                            (location.getTime() - lastUpdateLocationTime) <= VIEWS_UPDATE_TIME);

            if (LocationUtils.isBeaconLocation(location) || LocationUtils.isTestLocation(location)) {
                // Filtering only holds the panel still; every beacon or test fix still clears the
                // wait dialog and the timeout below.
                if (!filterOutCheck) {
                    lastUpdateLocationTime = location.getTime();
                    initViews(getNearestParking(), getFloorByLocation(location));
                }

                // dismiss dialog
                if (waitForLocationDialog != null && waitForLocationDialog.isShowing()) {
                    waitForLocationDialog.dismiss();
                }

                // cancel handler
                if (parkingLevelHandler != null && parkingLevelRunnable != null) {
                    parkingLevelHandler.removeCallbacks(parkingLevelRunnable);
                }

                if (App.helper().isDebugModeEnabled()) {
                    getDebugPanel().debugUpdateLocationInfo(location);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        addDebugPanel();
    }

    @Override
    public void onDestroy() {
        // Removes the pending fallback so it cannot run after the fragment is destroyed.
        if (parkingLevelHandler != null && parkingLevelRunnable != null) {
            parkingLevelHandler.removeCallbacks(parkingLevelRunnable);
        }
        super.onDestroy();
    }

    /**
     * Maps a coordinate to a venue floor through the floor map id the inside map gives for it;
     * needs the map fragment, its inside map and a selected venue.
     */
    private Floor getFloorByLocation(LocationCoordinate lastLocation) {
        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        Venue venue = App.helper().getSelectedVenue();
        String floorMapId = getMapFragment().getInsideMap().getFloorMapIdFromLocation(lastLocation);
        return mapDao.getFloorInVenueByMapId(venue.getID(), floorMapId);
    }

    /**
     * Routes from the current inside location to the stored car location and opens the route
     * screen; each failure shows a snackbar or toast instead.
     */
    private void routeToSavedCarLocation() {
        RouteBuilder builder = (RouteBuilder) App.factory().build(BaseClassFactory.CLASS_ROUTE_BUILDER);
        LocationCoordinate currentLocation = LocationUtils.getLastLocation(getActivity(), true);
        LocationCoordinate savedCarLocation = (LocationCoordinate) SharedPreferencesUtils.getFromPreferences(getActivity(), "saved_car_location", LocationCoordinate.class);

        if (currentLocation != null && savedCarLocation != null) {
            builder.addStart(currentLocation);
            builder.addDestination(savedCarLocation);

            RouteEx route = builder.build();
            if (route != null && route.getLegList() != null && !route.getLegList().isEmpty()) {

                route.dump(); // dump composite route
                route.compact(); // compact composite route
                route.dump(); // dump compact route

                Class<?> cls = (Class<?>) App.factory().get(BaseClassFactory.CLASS_MAP_ROUTE_ACTIVITY);
                Intent intent = new Intent(getActivity(), cls);

                intent.putExtra("route", route);
                intent.putExtra("mapMode", "inside");

                // select the map of the first leg's venue
                RouteLeg firstLeg = route.getLegList().get(0);
                Venue venue = firstLeg.getVenue();
                if (venue != null) {
                    int campusMapId = venue.getMapID();
                    // The selected map id is changed app-wide before the route screen starts, and
                    // is also passed in the intent.
                    App.helper().setSelectedMapId(campusMapId);
                    intent.putExtra("map_id", campusMapId);
                    startActivity(intent);
                } else {
                    Log.e(TAG, "Generated route first leg does not have a valid campus id. Aborting as route should be inside only");
                    Toast.makeText(App.get(), getString(R.string.unable_to_locate_you_inside), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (getView() != null) {
                    Log.e(TAG, "Failed to calculate route or calculated route did not have any legs");
                    Snackbar.make(getView(), getString(R.string.unable_to_calculate_route), Snackbar.LENGTH_SHORT).setAction("Marker Action", null).show();
                }
            }
        } else {
            if (getView() != null) {
                String errorMessage = getString(R.string.unable_to_calculate_route);
                // When both locations are missing, the no-saved-car message wins because it is
                // assigned last.
                if (currentLocation == null) {
                    Log.e(TAG, "No start location available. are you inside hospital?");
                    errorMessage = getString(R.string.unable_to_locate_you_inside);
                }

                if (savedCarLocation == null) {
                    Log.e(TAG, "No saved car location available.");
                    errorMessage = getString(R.string.no_saved_car_location);
                }
                Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_SHORT).setAction("Marker Action", null).show();
            }
        }
    }

    /**
     * Options for an existing car photo: view it full screen, replace it, or remove it.
     */
    private void promptImageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_multiple_options, null);
        builder.setView(view);

        TextView txtDialogTitle = view.findViewById(R.id.txtDialogTitle);
        txtDialogTitle.setText(R.string.dialog_choose_title);

        final AlertDialog dialog = builder.show();

        Button btnOption1 = view.findViewById(R.id.btnOption1);
        prepareDialogButton(btnOption1, R.string.parking_dialog_view_image, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Full-screen preview that is not cancelable, so only a tap on the image closes
                // it.
                final Dialog settingsDialog = new Dialog(requireContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setCancelable(false);
                settingsDialog.setContentView(R.layout.dialog_preview_saved_car_photo);

                ImageView savedCarPhoto = settingsDialog.findViewById(R.id.img_saved_car);

                String path = (String) SharedPreferencesUtils.getFromPreferences(App.get(), "saved_car_photo_path", String.class);
                File defaultCarPhoto = new File(path);
                if (defaultCarPhoto.exists()) {
                    savedCarPhoto.setImageBitmap(BitmapFactory.decodeFile(defaultCarPhoto.getAbsolutePath()));
                }

                savedCarPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingsDialog.dismiss();
                    }
                });

                settingsDialog.show();
            }
        });

        Button btnOption2 = view.findViewById(R.id.btnOption2);
        prepareDialogButton(btnOption2, R.string.parking_dialog_edit_image, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                String path = (String) SharedPreferencesUtils.getFromPreferences(App.get(), "saved_car_photo_path", String.class);
                // The old file is deleted before the chooser starts; a failed delete is only
                // logged, and the new path still replaces the stored one.
                File file = new File(path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (!deleted) {
                        Log.e(TAG, "editImage onClick: not able to delete current car photo");
                    }
                }

                String newPath = PictureChooserUtils.showPictureSourceDialog(Objects.requireNonNull(getActivity()), PICK_IMAGE_REQUEST);
                SharedPreferencesUtils.saveToPreferences(requireContext(), "saved_car_photo_path", newPath);
            }
        });

        Button btnRemove = view.findViewById(R.id.btnOption3);
        prepareDialogButton(btnRemove, R.string.parking_dialog_remove_image, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Removal clears the stored path and hides the image; the file on disk is left as
                // is.
                SharedPreferencesUtils.removeFromPreferences(App.get(), "saved_car_photo_path");

                ImageView savedCarPhoto = rootView.findViewById(R.id.imgSavedCarPhoto);
                savedCarPhoto.setVisibility(View.GONE);
            }
        });

        Button btnCancel = view.findViewById(R.id.btnDialogCancel);
        prepareDialogButton(btnCancel, R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Level options in directory mode: store the current inside location, pick a garage and floor
     * by hand, or remove the saved location and photo.
     */
    private void promptParkingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_multiple_options, null);
        builder.setView(view);

        TextView txtDialogTitle = view.findViewById(R.id.txtDialogTitle);
        txtDialogTitle.setText(R.string.dialog_choose_title);

        final AlertDialog dialog = builder.show();

        Button btnOption1 = view.findViewById(R.id.btnOption1);
        prepareDialogButton(btnOption1, R.string.use_my_location, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                LocationCoordinate location = LocationUtils.getLastLocation(getActivity(), true);
                if (location != null) {
                    MapDao mapDao = new MapDao(App.helper().getSelectedMapId());

                    List<Place> nearestPlace = mapDao.getNearestPlaceInVenue(App.helper().getSelectedVenue().getID(),
                            location, null, PlaceLocationType.buildParkingList(), 1);

                    // The raw inside location is saved rather than the place's coordinate, and the
                    // place only fills the panel; if the venue has no parking place, the picker
                    // opens instead.
                    if (nearestPlace != null && !nearestPlace.isEmpty()) {
                        // save car location
                        ParkingUtils.saveCarLocation(location);

                        Floor floor = getFloorByLocation(location);
                        initViews(nearestPlace.get(0), floor);
                    } else {
                        showParkingLevelSelectionDialog();
                    }
                } else {
                    Toast.makeText(App.get(), R.string.unable_to_locate_you_inside, Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btnOption2 = view.findViewById(R.id.btnOption2);
        prepareDialogButton(btnOption2, R.string.select_garage_and_floor, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                showParkingLevelSelectionDialog();
            }
        });

        Button btnRemoveLocation = view.findViewById(R.id.btnOption3);
        prepareDialogButton(btnRemoveLocation, R.string.parking_dialog_remove_location, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Clears both the saved location and the photo path, then leaves the screen.
                ParkingUtils.removeSavedCarLocation();
                SharedPreferencesUtils.removeFromPreferences(App.get(), "saved_car_photo_path");
                requireActivity().onBackPressed();
            }
        });

        Button btnCancel = view.findViewById(R.id.btnDialogCancel);
        prepareDialogButton(btnCancel, R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Gives a dialog option its text resource and click handler.
     */
    private void prepareDialogButton(Button button, int res, View.OnClickListener listener) {
        button.setText(res);
        button.setOnClickListener(listener);
    }
}
