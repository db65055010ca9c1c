/*
 * Shows one place's profile screen: initParams copies a Place from the fragment arguments into
 * fields, and the section builders then fill the header, description, cover image, options and
 * recommended parking views from those fields. The sections follow the UI config rows when any
 * exist, otherwise a fixed default order. When the inside or outside map reports ready, the place
 * is framed and pinned. Tapping Directions checks whether the user is already near the place, then
 * builds a route with a parking or car waypoint and opens the route activity. The parking field is
 * shared state: initParams sets it, the nearest-parking distance callbacks can replace it, the
 * parking picker results can replace it, and route creation reads it.
 */
package com.evmetia.medinav3.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.staff.model.Staff;
import com.evmetia.medinav3.favorites.ContainerActivity;
import com.evmetia.medinav3.favorites.Favorite;
import com.evmetia.medinav3.favorites.FavoritesManager;
import com.evmetia.medinav3.main.MainContainerActivity;
import com.evmetia.medinav3.main.MainWebViewFragment;
import com.evmetia.medinav3.map.MixedMapFragment;
import com.evmetia.medinav3.routebuilder.RouteBuilder;
import com.evmetia.medinav3.routebuilder.RouteEx;
import com.evmetia.medinav3.ui.config.UiConfigProfileRow;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.medinav3.utils.PlaceUtils;
import com.evmetia.medinav3.utils.SharedPreferencesUtils;
import com.evmetia.medinav3.utils.SnackBarUtils;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.core.utils.GeoHelper;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.evmetia.sdk.location.LocationKit;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;
import com.evmetia.sdk.map.model.Waypoint;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Listens for three kinds of event: map readiness, view clicks, and snackbar actions. The two
 * onClick overloads keep view clicks, which are dispatched by id, apart from snackbar actions,
 * which arrive as action strings.
 */
public class PlaceProfileFragment2 extends BaseProfileFragment2 implements MixedMapFragment.MapReadyListener, View.OnClickListener, SnackBarUtils.OnSnackBarActionListener {

    public static final String TAG = PlaceProfileFragment2.class.getSimpleName();

    /**
     * These values are copied from the Place in initParams. Each one that is empty hides its
     * section or option row rather than showing blank text.
     */
    protected String imageUrl, description,
            mapId, urlTitle, url, phoneNumber;

    /**
     * Id of the shown place. It is one of the values shownFavorite puts into the favourite, so it
     * matters for both the existence check and the add and remove calls.
     */
    protected int id;

    /**
     * isStaff is set to false for a place. isInside is only read in this class, by shownFavorite
     * and by the staff branch of shouldShowCampus.
     */
    protected boolean isStaff, isInside;


    //region Views

    private View rootView;

    /**
     * Holds only the snackbar shown after a favourite is removed, so that its DISMISS action can
     * close it. The saved-to-favourites snackbar is never stored here.
     */
    private Snackbar snackbar;

    /**
     * Section containers. initViews detaches them from the inflated layout and adds them back into
     * layoutProfileContainer in the chosen order.
     */
    protected LinearLayout layoutProfileContainer, layoutProfileHeader, layoutProfileImage, layoutProfileDescription,
            layoutProfileOptions, layoutPlaceProfilePhone, layoutPlaceProfileWebsite, layoutProfileRecommendedParking,
            layoutPlaceProfileAddToFavorites, layoutPlaceProfileShareLocation;

    protected TextView txtPlaceProfileTitle, txtPlaceProfileSubtitle, txtPlaceProfileAddress,
            txtPlaceProfileDescription, txtPlaceProfileRecommendedParking, txtPlaceProfileParkingGarage,
            txtPlaceProfileParkingOther, txtPlaceProfilePhone, txtPlaceProfileWebsite, txtPlaceProfileAddToFavorites,
            txtPlaceProfileShareLocation;

    protected ImageView imgPlaceProfileCover, imgPlaceProfilePhone;

    protected Button btnPlaceProfileDirections, btnPlaceProfileAppointment;

    protected View btnPlaceProfileParkingGarage, btnPlaceProfileParkingOther, separatorPlaceProfilePhone,
            separatorPlaceProfileWebsite, separatorPlaceProfileAddToFavorites, separatorPlaceProfileShareLocation;

    /**
     * ToggleButtons, so each one has already flipped its checked state by the time onClick(View)
     * runs.
     */
    protected ToggleButton imgPlaceProfileDragIcon, togglePlaceProfileAddToFavorites;

    //endregion

    //region Variables

    protected MapDao dao = new MapDao(App.helper().getSelectedMapId());

    /**
     * Read once, when the fragment is constructed, from the venue selected at that moment. It is
     * used for the favourite key and for the route destination lookup.
     */
    protected int venueId = App.helper().getSelectedVenue().getID();

    /**
     * Parking shown in the recommended parking section and used as the route waypoint for an
     * outside start. When the shown place is itself parking, it is its own parking.
     */
    protected Place place, parking = null;

    protected Staff staff;

    /**
     * Pushpin on the inside map. onPause removes it and sets it to null, and lookAtPlace adds one
     * only while it is null, so at most one is shown.
     */
    private EssentialMapManager.Marker marker = null;

    /**
     * Pin on the outside map. onOutsideMapReady removes it before adding a new one, so repeated
     * ready calls do not stack pins.
     */
    private Marker outsideMarker = null;

    /**
     * Set by the first Directions tap so that repeat taps only show a toast. Every failure path
     * clears it, and so does onResume, which lets Directions work again after returning from the
     * route screen.
     */
    private boolean routeStarted = false;

    protected boolean isParking = false;

    protected boolean venueHasParkingLocations = false;

    /**
     * Added to the favourite only when isStaff is true.
     */
    protected int staffId;

    private FavoritesManager favoritesManager;

    /**
     * Read from the arguments and passed unchanged to the route activity.
     */
    protected boolean isStartedFromDeepLink = false;

    /**
     * One request code covers both parking pickers, the garage profile and the parking planner, so
     * onActivityResult treats their results the same way.
     */
    private int REQUEST_SELECT_PARKING = 10031;

    //endregion

    @Override
    int getLayoutId() {
        return R.layout.fragment_place_profile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept as the root view that both favourites snackbars attach to.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    protected void initParams(Bundle extras) {
        // With null extras nothing is read, and every field keeps its default value.
        if (extras != null) {
            place = (Place) extras.getSerializable("place");
            isStartedFromDeepLink = extras.getBoolean("startedFromDeepLink");

            if (place != null) {
                // A place whose name is empty is titled by its map id instead.
                title = !TextUtils.isEmpty(place.getName()) ? place.getName() : place.getMapID();

                subtitle = getPlaceSubtitle(place);

                address = PlaceUtils.getPlaceAddress(dao, place);

                // A place without a geo location cannot be shown or routed to, so the host
                // activity is asked to finish.
                if (place.getGeoLocation() != null) {
                    coordinates = place.getGeoLocation();
                } else {
                    Log.e(TAG, "Place does not have valid location. finishing");
                    getActivity().finish();
                }

                id = place.getId();

                mapId = place.getMapID();

                isStaff = false;

                // The inside flag on the coordinate decides which map shows the place, which
                // branch the near-place check takes, and which waypoint route creation adds.
                coordinates.setInside(place.isInside());

                // venueHasParkingLocations gates the recommended parking section. A null list and
                // an empty list both count as no parking.
                isParking = PlaceLocationType.isParking(place.getLocationType());

                List<Place> parkingPlaces = dao.getPlacesInVenueByLocationType(App.helper().getSelectedVenue().getID(), PlaceLocationType.buildParkingList());
                venueHasParkingLocations = !(parkingPlaces == null || parkingPlaces.isEmpty());

                // Parking is chosen in three ways. A parking place is its own parking. An inside
                // place gets the default or preferred parking from getRecommendedParking. An
                // outside non-parking place keeps null here, and getNearestParking may fill it
                // later.
                if (!isParking) {
                    if (place.isInside()) {
                        parking = getRecommendedParking(this.place);
                    }
                } else {
                    parking = place;
                }

                imageUrl = place.getImageUrl();

                description = place.getConfigDescription();

                urlTitle = place.getConfigUrlTitle();

                url = place.getConfigURL();

                phoneNumber = place.getConfigPhoneNumber();
            } else {
                Log.e(TAG, "Place is null. finishing");
                getActivity().finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared on every resume, so a route screen that returns here does not leave Directions
        // blocked.
        routeStarted = false;

        // When a map is already ready, its handler runs straight away so the place is framed and
        // pinned again after a resume. An inside place uses the inside map; otherwise the outside
        // map is used if it is ready. onOutsideMapReady ignores inside places.
        if (coordinates != null && coordinates.isInside() && getMapFragment().insideIsMapReady()) {
            onInsideMapReady(getMapFragment());
        } else if (getMapFragment().outsideMapIsReady()) {
            onOutsideMapReady(getMapFragment());
        }

        // On each resume the label and toggle are set to match whether the favourite built by
        // shownFavorite is stored.
        favoritesManager = FavoritesManager.getInstance();

        if (favoritesManager.doesExists(shownFavorite())) {
            txtPlaceProfileAddToFavorites.setText(getActivity().getString(R.string.saved_to_favorites));
            togglePlaceProfileAddToFavorites.setChecked(true);
        } else {
            txtPlaceProfileAddToFavorites.setText(getActivity().getString(R.string.add_to_favorites));
            togglePlaceProfileAddToFavorites.setChecked(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The inside pushpin is removed and set to null, so that lookAtPlace adds a fresh one on
        // the next ready call.
        if (marker != null) {
            getMapFragment().getInsideMap().markerRemove(marker);
            marker = null;
        }
    }

    protected String getPlaceSubtitle(Place place) {
        // The subtitle is the name of the place's venue. If the venue is not found it is null, and
        // initHeaderViews then makes the subtitle invisible.
        Venue venue = dao.getVenue(place.getVenueID());
        return venue != null ? venue.getName() : null;
    }

    @Override
    protected void initHandlers(View view) {
        // Binds every section and control. btnPlaceProfileAppointment is not bound here, and
        // initHeaderViews skips it while it is null.
        layoutProfileContainer = view.findViewById(R.id.layoutPlaceProfileContainer);
        layoutProfileHeader = view.findViewById(R.id.layoutPlaceProfileHeader);
        layoutProfileImage = view.findViewById(R.id.layoutPlaceProfileImage);
        layoutProfileDescription = view.findViewById(R.id.layoutPlaceProfileDescription);
        layoutProfileOptions = view.findViewById(R.id.layoutPlaceProfileOptions);
        layoutProfileRecommendedParking = view.findViewById(R.id.layoutPlaceProfileRecommendedParking);

        txtPlaceProfileTitle = view.findViewById(R.id.txtPlaceProfileTitle);
        txtPlaceProfileSubtitle = view.findViewById(R.id.txtPlaceProfileSubtitle);
        txtPlaceProfileAddress = view.findViewById(R.id.txtPlaceProfileAddress);
        btnPlaceProfileDirections = view.findViewById(R.id.btnPlaceProfileDirections);
        txtPlaceProfileDescription = view.findViewById(R.id.txtPlaceProfileDescription);
        txtPlaceProfileRecommendedParking = view.findViewById(R.id.txtPlaceProfileRecommendedParking);
        btnPlaceProfileParkingGarage = view.findViewById(R.id.btnPlaceProfileParkingGarage);
        txtPlaceProfileParkingGarage = view.findViewById(R.id.txtPlaceProfileParkingGarage);
        btnPlaceProfileParkingOther = view.findViewById(R.id.btnPlaceProfileParkingOther);
        txtPlaceProfileParkingOther = view.findViewById(R.id.txtPlaceProfileParkingOther);

        imgPlaceProfileCover = view.findViewById(R.id.imgPlaceProfileCover);
        imgPlaceProfileDragIcon = view.findViewById(R.id.imgPlaceProfileDragIcon);
        // Only the drag toggle gets its listener at bind time. The phone, website and favourites
        // listeners are set in initOptionsViews, and only for rows that are shown.
        imgPlaceProfileDragIcon.setOnClickListener(this);

        layoutPlaceProfilePhone = view.findViewById(R.id.layoutPlaceProfilePhone);
        separatorPlaceProfilePhone = view.findViewById(R.id.viewPlaceProfilePhone);
        layoutPlaceProfileWebsite = view.findViewById(R.id.layoutPlaceProfileWebsite);
        separatorPlaceProfileWebsite = view.findViewById(R.id.viewPlaceProfileWebsite);
        layoutPlaceProfileAddToFavorites = view.findViewById(R.id.layoutPlaceProfileAddToFavorites);
        separatorPlaceProfileAddToFavorites = view.findViewById(R.id.viewPlaceProfileAddToFavorites);
        layoutPlaceProfileShareLocation = view.findViewById(R.id.layoutPlaceProfileShareLocation);
        separatorPlaceProfileShareLocation = view.findViewById(R.id.viewPlaceProfileShareLocation);

        txtPlaceProfilePhone = view.findViewById(R.id.txtPlaceProfilePhone);
        imgPlaceProfilePhone = view.findViewById(R.id.imgPlaceProfilePhone);
        txtPlaceProfileWebsite = view.findViewById(R.id.txtPlaceProfileWebsite);
        txtPlaceProfileAddToFavorites = view.findViewById(R.id.txtPlaceProfileAddToFavorites);
        txtPlaceProfileShareLocation = view.findViewById(R.id.txtPlaceProfileShareLocation);
        togglePlaceProfileAddToFavorites = view.findViewById(R.id.togglePlaceProfileAddToFavorites);
    }

    @Override
    void initViews() {
        // detach sections if already part of a view hierarchy
        if (layoutProfileHeader != null && layoutProfileHeader.getParent() != null) {
            ((ViewGroup) layoutProfileHeader.getParent()).removeView(layoutProfileHeader);
        }
        if (layoutProfileImage != null && layoutProfileImage.getParent() != null) {
            ((ViewGroup) layoutProfileImage.getParent()).removeView(layoutProfileImage);
        }
        if (layoutProfileDescription != null && layoutProfileDescription.getParent() != null) {
            ((ViewGroup) layoutProfileDescription.getParent()).removeView(layoutProfileDescription);
        }
        if (layoutProfileOptions != null && layoutProfileOptions.getParent() != null) {
            ((ViewGroup) layoutProfileOptions.getParent()).removeView(layoutProfileOptions);
        }
        if (layoutProfileRecommendedParking != null && layoutProfileRecommendedParking.getParent() != null) {
            ((ViewGroup) layoutProfileRecommendedParking.getParent()).removeView(layoutProfileRecommendedParking);
        }

        // Drops the layout's own details block from the container, so only the sections added
        // below appear, in the order they are added.
        layoutProfileContainer.removeView(layoutProfileContainer.findViewById(R.id.layoutProfileDetails));

        // Config rows, when present, decide both order and visibility. The default order is
        // header, description, cover image, options, then recommended parking.
        if (hasProfileRows()) {
            initProfileViewsFromConfig();
        } else {
            // if there are no Configuration for profile page load default profile rows

            initHeaderViews(null, layoutProfileHeader);
            layoutProfileContainer.addView(layoutProfileHeader);

            // The description and image sections are skipped when their text or URL is empty.
            if (!TextUtils.isEmpty(description)) {
                initDescriptionViews(null, layoutProfileDescription);
                layoutProfileContainer.addView(layoutProfileDescription);
            }

            if (!TextUtils.isEmpty(imageUrl)) {
                initCoverImageViews(null, layoutProfileImage);
                layoutProfileContainer.addView(layoutProfileImage);
            }

            initOptionsViews(null, layoutProfileOptions);
            layoutProfileContainer.addView(layoutProfileOptions);

            // Recommended parking is shown only when LocationUtils returns no last location for
            // the flag true, the venue has parking, and the place is not parking itself.
            if (LocationUtils.getLastLocation(getActivity(), true) == null && venueHasParkingLocations && !isParking) {
                initRecommendedParkingViews(null, layoutProfileRecommendedParking);
                layoutProfileContainer.addView(layoutProfileRecommendedParking);
            }
        }
    }

    // this method responsible for assigning the sections according to the name.
    protected void handleLayoutReorder(UiConfigProfileRow row) {
        // A name matching no case adds nothing. Each section view can be added only once, so a
        // name that appears in two visible rows makes the second addView throw
        // IllegalStateException, because the view already has a parent.
        switch (row.getName()) {
            case "header":
                initHeaderViews(row, layoutProfileHeader);
                layoutProfileContainer.addView(layoutProfileHeader);
                break;
            case "description":
                if (TextUtils.isEmpty(description)) {
                    break;
                } else {
                    initDescriptionViews(row, layoutProfileDescription);
                    layoutProfileContainer.addView(layoutProfileDescription);
                }
                break;
            case "image":
                if (TextUtils.isEmpty(imageUrl)) {
                    break;
                } else {
                    initCoverImageViews(row, layoutProfileImage);
                    layoutProfileContainer.addView(layoutProfileImage);
                }
                break;
            case "options":
                initOptionsViews(row, layoutProfileOptions);
                layoutProfileContainer.addView(layoutProfileOptions);
                break;
            case "recommendedParking":
                if (LocationUtils.getLastLocation(getActivity(), true) == null && venueHasParkingLocations && !isParking) {
                    initRecommendedParkingViews(row, layoutProfileRecommendedParking);
                    layoutProfileContainer.addView(layoutProfileRecommendedParking);
                }
                break;
        }
    }

    protected void initProfileViewsFromConfig() {
        // Rows are keyed by their order value in a SparseArray and then read back by index 0 to
        // size minus 1, so order values must run consecutively from 0. Example: three rows with
        // orders 0, 1 and 5 show only orders 0 and 1, because index 2 is empty and order 5 is
        // never reached.
        List<UiConfigProfileRow> rows = App.ui().getProfile().getRows();

        SparseArray<UiConfigProfileRow> array = new SparseArray<>();

        for (UiConfigProfileRow uiConfigRoute : rows) {
            // SparseArray.append falls back to put when a key is not above the last one, so for a
            // duplicate order value the later row replaces the earlier one.
            array.append(uiConfigRoute.getOrder(), uiConfigRoute);
        }

        // adds views to sections to the desired layout.
        for (int i = 0; i < rows.size(); i++) {

            // An index with no row gives null and is skipped, just like a row marked not visible.
            UiConfigProfileRow row = array.get(i);

            // Detects whether the fields of the section should be visible.
            if (row != null && row.getVisible()) {
                handleLayoutReorder(row);
            }
        }
    }

    private void initRecommendedParkingViews(UiConfigProfileRow row, View view) {
        // The heading reads "selected" when the app has a default parking place, otherwise
        // "recommended".
        if (App.helper().getDefaultParkingPlace() != null) {
            txtPlaceProfileRecommendedParking.setText(getString(R.string.selected_parking));
        } else {
            txtPlaceProfileRecommendedParking.setText(getString(R.string.recommended_parking));
        }

        // With no parking the section is hidden. A later call with parking set, such as the redraw
        // from getNearestParking, makes it visible again.
        if (parking == null) {
            view.setVisibility(View.GONE);
        } else {
            if (view.getVisibility() == View.GONE)
                view.setVisibility(View.VISIBLE);

            txtPlaceProfileParkingGarage.setText(parking.getName());

            // The listeners read the parking field when they are clicked, not when they are set,
            // so the picker always receives the current parking. Both pickers report back through
            // REQUEST_SELECT_PARKING.
            btnPlaceProfileParkingGarage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent parkingIntent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_PARKING_PLACE_PROFILE_ACTIVITY));
                    parkingIntent.putExtra("place", parking);
                    startActivityForResult(parkingIntent, REQUEST_SELECT_PARKING);
                }
            });

            btnPlaceProfileParkingOther.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent parkingIntent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_PARKING_PLANNER_ACTIVITY));
                    parkingIntent.putExtra("selectedPlace", parking);
                    parkingIntent.putExtra("passBack", true);
                    startActivityForResult(parkingIntent, REQUEST_SELECT_PARKING);
                }
            });

            // Each colour is optional for the row. A colour that is given must be a string
            // Color.parseColor accepts, or it throws IllegalArgumentException.
            if (row != null) {
                if (!TextUtils.isEmpty(row.getBgColor()))
                    view.setBackgroundColor(Color.parseColor(row.getBgColor()));

                if (!TextUtils.isEmpty(row.getTopTitleFontColor()))
                    txtPlaceProfileRecommendedParking.setTextColor(Color.parseColor(row.getTopTitleFontColor()));

                if (!TextUtils.isEmpty(row.getButtonBgColor())) {
                    btnPlaceProfileParkingGarage.setBackgroundColor(Color.parseColor(row.getButtonBgColor()));
                    btnPlaceProfileParkingOther.setBackgroundColor(Color.parseColor(row.getButtonBgColor()));
                }
                if (!TextUtils.isEmpty(row.getButtonFontColor())) {
                    txtPlaceProfileParkingGarage.setTextColor(Color.parseColor(row.getButtonFontColor()));
                    txtPlaceProfileParkingOther.setTextColor(Color.parseColor(row.getButtonFontColor()));
                }
                if (!TextUtils.isEmpty(row.getImgUrl())) {
                    // The bundled parking icon is looked up by name and shown as the placeholder
                    // until the config image loads. fit() makes Picasso wait until the ImageView
                    // has been measured.
                    int iconDefaultId = getResources().getIdentifier("icon_profile_parking", "drawable", Objects.requireNonNull(getActivity()).getPackageName());
                    ImageView garageImageView = view.findViewById(R.id.imgPlaceProfileParkingGarage);
                    ImageView otherImageView = view.findViewById(R.id.imgPlaceProfileParkingOther);
                    Picasso.get()
                            .load(row.getImgUrl())
                            .placeholder(iconDefaultId)
                            .fit()
                            .centerInside()
                            .into(garageImageView);

                    Picasso.get()
                            .load(row.getImgUrl())
                            .placeholder(iconDefaultId)
                            .fit()
                            .centerInside()
                            .into(otherImageView);
                }
            }
        }
    }

    protected Place getRecommendedParking(Place place) {
        // The app's default parking always wins. Otherwise the place's preferred parking map id is
        // resolved, and the result is null when that id is empty, not found, or not a parking
        // type.
        Place selectedParking;

        if (App.helper().getDefaultParkingPlace() != null) {
            selectedParking = App.helper().getDefaultParkingPlace();
        } else {
            String preferredParkingMapId = place.getPreferredParkingMapId();

            selectedParking = getRecommendedParkingFromMapId(preferredParkingMapId);
            if (selectedParking == null) {
                Log.e(TAG, ".getRecommendedParking: Preferred parking " + preferredParkingMapId +
                        " for place " + place.getMapID() + " is not a garage!");
            }
        }

        return selectedParking;
    }

    protected Place getRecommendedParkingFromMapId(String preferredParkingMapId) {
        // The lookup uses the currently selected venue, with a new MapDao for that venue's map,
        // not the venue of the place.
        if (!TextUtils.isEmpty(preferredParkingMapId)) {
            Venue venue = App.helper().getSelectedVenue();
            MapDao mapDao = new MapDao(venue.getMapID());
            Place place = mapDao.getPlaceInVenueByMapId(venue.getID(), preferredParkingMapId);

            if (place != null) {
                if (PlaceLocationType.isParking(place.getLocationType())) {
                    return place;
                }
            }
        }

        return null;
    }

    /**
     * Whether the UI config gives profile rows; without them the fixed default layout is used.
     */
    private static boolean hasProfileRows() {
        return App.ui() != null && App.ui().getProfile() != null &&
                App.ui().getProfile().getRows() != null && !App.ui().getProfile().getRows().isEmpty();
    }

    /**
     * Asks the map manager for the route distance from the place to every parking place in the
     * venue and keeps the closest one. The callback counts down from the number of parking places
     * and redraws the section once the count reaches zero.
     */
    private void getNearestParking() {
        final List<Place> parkingLocations = dao.getPlacesInVenueByLocationType(App.helper().getSelectedVenue().getID(), PlaceLocationType.buildParkingList());
        // A null list stops here. With an empty list the counter starts at zero, a decrement never
        // brings it back to zero, and so no redraw follows.
        if (parkingLocations == null) {
            return;
        }
        List<String> parkingMapIds = new ArrayList<>();

        for (Place parking : parkingLocations) {
            parkingMapIds.add(parking.getMapID());
        }

        EssentialMapManager.routeCalculateDistance(coordinates, parkingMapIds, new EssentialMapManager.OnRouteDistanceCalculated() {
            // A distance of 0 means no result has been kept yet, so the first result is always
            // taken. Example: replies of 120, 80 and 95 keep the 120 place, then the 80 place, and
            // the count goes 3, 2, 1, 0 before the redraw. A real distance of 0 would be replaced
            // by the next reply.
            double nearestParkingDistance = 0;
            int parkingLocationCount = parkingLocations.size();

            @Override
            public void onDistanceCalculated(String placeMapId, Double distance) {
                // Nothing is redrawn for a profile the user has left.
                if (!TextUtils.isEmpty(placeMapId) && isAdded()) {
                    if (nearestParkingDistance == 0 || distance < nearestParkingDistance) {
                        parking = dao.getPlaceInVenueByMapId(App.helper().getSelectedVenue().getID(), placeMapId);

                        nearestParkingDistance = distance;
                    }

                    // Only replies that pass the check above count toward the redraw.
                    parkingLocationCount--;

                    if (parkingLocationCount == 0 && !hasProfileRows()) {
                        // Without config rows the default layout is in use, so its section is redrawn with no row.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initRecommendedParkingViews(null, layoutProfileRecommendedParking);
                            }
                        });
                    } else if (parkingLocationCount == 0) {
                        // The redraw uses the config's recommendedParking row, so that row's
                        // colours apply. If the config has no row with that name, the section is
                        // not redrawn.
                        for (final UiConfigProfileRow row : App.ui().getProfile().getRows()) {
                            if (row.getName().equals("recommendedParking")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        initRecommendedParkingViews(row, layoutProfileRecommendedParking);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows or hides each option row together with its separator. Call needs its config flag,
     * which defaults to on, and a phone number. Website needs its flag, which defaults to on, and
     * a URL. Favourites need the app-level switch. Share needs its flag, which defaults to off.
     */
    protected void initOptionsViews(UiConfigProfileRow row, View view) {
        // Only the background colour needs a row. With a null row, as on the default layout path,
        // the option rows still get their visibility and click listeners.
        if (row != null && !TextUtils.isEmpty(row.getBgColor())) {
            view.setBackgroundColor(Color.parseColor(row.getBgColor()));
        }

        // "black" is used when there is no row or the row has no font colour. Any colour from
        // config must be a string Color.parseColor accepts, or it throws.
        String fontColor = row != null && !TextUtils.isEmpty(row.getFontColor()) ? row.getFontColor() : "black";

        if (!App.config().getBoolean("CONFIG_ENABLE_OPTION_CALL", true) || TextUtils.isEmpty(phoneNumber)) {
            layoutPlaceProfilePhone.setVisibility(View.GONE);
            separatorPlaceProfilePhone.setVisibility(View.GONE);
        } else {
            layoutPlaceProfilePhone.setVisibility(View.VISIBLE);
            separatorPlaceProfilePhone.setVisibility(View.VISIBLE);
            txtPlaceProfilePhone.setTextColor(Color.parseColor(fontColor));
            txtPlaceProfilePhone.setText(phoneNumber);

            // The listener goes on the phone icon, not on the number text, and onClick dials only
            // when the number is not empty.
            imgPlaceProfilePhone.setOnClickListener(this);
        }

        if (!App.config().getBoolean("CONFIG_ENABLE_OPTION_WEBSITE", true) || TextUtils.isEmpty(url)) {
            layoutPlaceProfileWebsite.setVisibility(View.GONE);
            separatorPlaceProfileWebsite.setVisibility(View.GONE);
        } else {
            layoutPlaceProfileWebsite.setVisibility(View.VISIBLE);
            separatorPlaceProfileWebsite.setVisibility(View.VISIBLE);
            txtPlaceProfileWebsite.setTextColor(Color.parseColor(fontColor));

            if (!TextUtils.isEmpty(urlTitle)) {
                txtPlaceProfileWebsite.setText(urlTitle);
            } else {
                txtPlaceProfileWebsite.setText(url);
            }

            // The page opens inside this activity through the one-argument showWebViewFragment,
            // not through the two-argument form that starts a new activity.
            txtPlaceProfileWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWebViewFragment(url);
                }
            });
        }

        if (App.helper().isFavoritesEnabled()) {
            layoutPlaceProfileAddToFavorites.setVisibility(View.VISIBLE);
            separatorPlaceProfileAddToFavorites.setVisibility(View.VISIBLE);
            txtPlaceProfileAddToFavorites.setTextColor(Color.parseColor(fontColor));

            // The toggle's clicks go to onClick(View), which adds or removes the favourite.
            togglePlaceProfileAddToFavorites.setOnClickListener(this);
        } else {
            layoutPlaceProfileAddToFavorites.setVisibility(View.GONE);
            separatorPlaceProfileAddToFavorites.setVisibility(View.GONE);
        }

        if (!App.config().getBoolean("CONFIG_ENABLE_OPTION_SHARE", false)) {
            layoutPlaceProfileShareLocation.setVisibility(View.GONE);
            separatorPlaceProfileShareLocation.setVisibility(View.GONE);
        } else {
            layoutPlaceProfileShareLocation.setVisibility(View.VISIBLE);
            separatorPlaceProfileShareLocation.setVisibility(View.VISIBLE);
            txtPlaceProfileShareLocation.setTextColor(Color.parseColor(fontColor));
        }
    }

    /**
     * Shows fragment_container and adds the web view fragment to it on the back stack. The
     * container is hidden again when the web view reports that it was cancelled.
     */
    private void showWebViewFragment(String url) {
        SysHelper.logMethod();

        getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        String className = BaseClassFactory.CLASS_MAIN_WEB_VIEW_FRAGMENT;
        Bundle args = new Bundle();
        args.putString("url", url);
        MainWebViewFragment webViewFragment = (MainWebViewFragment) App.factory().build(className);
        webViewFragment.setArguments(args);
        webViewFragment.setCancelledWebViewListener(new MainWebViewFragment.CancelledWebViewListener() {
            @Override
            public void onCancelled() {
                // The cancel can arrive after the activity is finishing or gone, so the check
                // comes before any view is touched.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                getActivity().findViewById(R.id.fragment_container).setVisibility(View.GONE);
            }
        });
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_container, webViewFragment, className);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void initCoverImageViews(UiConfigProfileRow row, View view) {

        // The cover URL is loaded as it is. The row only affects the section's background colour.
        Picasso.get()
                .load(imageUrl)
                .into(imgPlaceProfileCover);

        if (row != null) {
            if (!TextUtils.isEmpty(row.getBgColor())) {
                view.setBackgroundColor(Color.parseColor(row.getBgColor()));
            }
        }
    }

    private void initDescriptionViews(UiConfigProfileRow row, View view) {

        if (!TextUtils.isEmpty(description)) {
            // The description is parsed as HTML, so markup in the config text is rendered rather
            // than shown as text.
            txtPlaceProfileDescription.setText(Html.fromHtml(description));
        }

        if (row != null) {
            if (!TextUtils.isEmpty(row.getBgColor())) {
                view.setBackgroundColor(Color.parseColor(row.getBgColor()));
            }

            if (!TextUtils.isEmpty(row.getFontColor())) {
                txtPlaceProfileDescription.setTextColor(Color.parseColor(row.getFontColor()));
            }
        }
    }

    protected void initHeaderViews(UiConfigProfileRow row, View view) {

        if (!TextUtils.isEmpty(title)) {
            txtPlaceProfileTitle.setText(title);
        }

        // An empty subtitle, or a profile for which shouldShowCampus is false, makes the subtitle
        // INVISIBLE, so it keeps its space. An empty address is set to GONE instead.
        if (!TextUtils.isEmpty(subtitle) && shouldShowCampus()) {
            txtPlaceProfileSubtitle.setText(subtitle);
        } else {
            txtPlaceProfileSubtitle.setVisibility(View.INVISIBLE);
        }

        if (!TextUtils.isEmpty(address)) {
            txtPlaceProfileAddress.setText(address);
        } else {
            txtPlaceProfileAddress.setVisibility(View.GONE);
        }

        if (btnPlaceProfileAppointment != null) {
            // if place is null hide it
            if (place == null) {
                btnPlaceProfileAppointment.setVisibility(View.INVISIBLE);

            } else {
                // The appointment link is the place's config URL, the same one the website option
                // uses. It opens in a new activity with the appointment title.
                final String bookApptUrl = place.getConfigURL();

                if (TextUtils.isEmpty(bookApptUrl)) {
                    btnPlaceProfileAppointment.setVisibility(View.INVISIBLE);
                } else {
                    btnPlaceProfileAppointment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showWebViewFragment(bookApptUrl, getString(R.string.make_an_appointment));
                        }
                    });
                }
            }
        }

        // Directions gets the route listener whether or not there is a config row.
        btnPlaceProfileDirections.setOnClickListener(getMainButtonListener());

        if (row != null) {
            if (!TextUtils.isEmpty(row.getBgColor())) {
                view.setBackgroundColor(Color.parseColor(row.getBgColor()));
            }

            if (!TextUtils.isEmpty(row.getTopTitleFontColor())) {
                txtPlaceProfileTitle.setTextColor(Color.parseColor(row.getTopTitleFontColor()));
            }

            if (!TextUtils.isEmpty(row.getSubTitleFontColor())) {
                txtPlaceProfileSubtitle.setTextColor(Color.parseColor(row.getSubTitleFontColor()));
            }

            if (!TextUtils.isEmpty(row.getFontColor())) {
                txtPlaceProfileAddress.setTextColor(Color.parseColor(row.getFontColor()));
            }
        }
    }

    private boolean shouldShowCampus() {
        // place
        if (place != null && (place.isInside() || !TextUtils.isEmpty(place.getMapID()))) {
            return true;
        }
        // staff
        return staff != null && isInside;
    }

    protected void showWebViewFragment(String url, String toolbarTitle) {
        SysHelper.logMethod();

        // Starts the container activity with the web view fragment's class tag, a toolbar title
        // and the URL. The one-argument form, by contrast, adds the fragment inside this activity.
        Intent i_WebView = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_MAIN_CONTAINER_ACTIVITY));
        i_WebView.putExtra(MainContainerActivity.getFragmentClassTag(), BaseClassFactory.CLASS_MAIN_WEB_VIEW_FRAGMENT);
        i_WebView.putExtra(MainContainerActivity.getToolbarTitleTag(), toolbarTitle);
        i_WebView.putExtra("url", url);
        startActivity(i_WebView);
    }

    /**
     * Returns the Directions listener. It first checks that the user is not already at the place,
     * then builds a route and opens the route activity. routeStarted blocks repeat taps until a
     * failure or the next resume clears it.
     */
    protected View.OnClickListener getMainButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!routeStarted) {
                    routeStarted = true;

                    // The near-place answer can arrive later from the map manager. routeStarted
                    // stays set until that answer resets it or route creation finishes.
                    checkUserNearPlace(new OnUserNearPlace() {
                        @Override
                        public void onUserNearPlace() {
                            final String TAG = PlaceProfileFragment2.TAG;
                            Log.e(TAG, "User already is near destination place. Aborting route creation");
                            final String message = String.format(Locale.ENGLISH, "%s %s. %s", getString(R.string.you_are_already_near),
                                    title, getString(R.string.please_try_another_location));
                            Toast.makeText(App.get(), message, Toast.LENGTH_LONG).show();
                            routeStarted = false;
                        }

                        @Override
                        public void onUserNotNearPlace() {
                            createRoute();
                        }
                    });
                } else {
                    final String TAG = PlaceProfileFragment2.TAG;
                    Log.w(TAG, "Route was already started. returning");
                    Toast.makeText(App.get(), getString(R.string.loading_map), Toast.LENGTH_SHORT).show();
                }
            }

            // Tries start locations in this order. If any app location exists, it prefers the one
            // from getLastLocation with true and falls back to the plain one. If there is none, it
            // uses the SDK provider's last outside location. After that it tries the Android
            // provider. If all are null, the user is told and the flag is cleared.
            private void createRoute() {
                RouteBuilder builder = (RouteBuilder) App.factory().build(BaseClassFactory.CLASS_ROUTE_BUILDER);

                LocationCoordinate startCoord = null;
                if (LocationUtils.getLastLocation(getActivity()) != null) {
                    startCoord = LocationUtils.getLastLocation(getActivity(), true);
                    if (startCoord == null) {
                        startCoord = LocationUtils.getLastLocation(getActivity());
                    }
                } else {
                    // no app location available, use the sdk's own locationProvider to detect location.
                    if (LocationKit.getLocationProvider() != null) {
                        startCoord = LocationKit.getLocationProvider().getLastOutsideLocation();
                    }
                }

                if (startCoord == null) {
                    startCoord = LocationUtils.getLastLocationFromAndroidProvider();
                    if (startCoord == null) {
                        Log.e(PlaceProfileFragment2.TAG, "Start location could not be detected, aborting route creation.");
                        Snackbar.make(getView(), getString(R.string.unable_to_detect_location), Snackbar.LENGTH_SHORT)
                                .setAction("Marker Action", null).show();
                        routeStarted = false;
                        return;
                    }
                }
                builder.addStart(startCoord);

                final List<Waypoint> waypointList = new ArrayList<>();
                // A start outside with known parking routes through the parking first.
                if (!startCoord.isInside() && parking != null) {
                    waypointList.add(new Waypoint(parking));
                }

                // A place with a map id that is not parking, with coordinatesIsOutside false, is
                // routed to its stored place record. Every other case is routed to the raw
                // coordinates.
                if (!TextUtils.isEmpty(mapId) && !isParking && !coordinatesIsOutside) {
                    builder.addDestination(dao.getPlaceInVenueByMapId(venueId, mapId));
                } else {
                    builder.addDestination(coordinates);
                }

                LocationCoordinate carCoord = (LocationCoordinate) SharedPreferencesUtils.getFromPreferences(App.get(),
                        "saved_car_location", LocationCoordinate.class);

                // The car location from preferences becomes a waypoint only when the start is
                // inside and the destination is outside. The parking waypoint needs an outside
                // start, so the two cases exclude each other and the list holds at most one
                // waypoint.
                if (startCoord.isInside() && !coordinates.isInside() && carCoord != null) {
                    waypointList.add(new Waypoint(carCoord));
                }
                builder.addWaypointList(waypointList);

                if (!TextUtils.isEmpty(mapId)) {
                    MapDao mapDao = new MapDao(App.helper().getSelectedVenue().getMapID());
                    Place place = mapDao.getPlaceInVenueByMapId(App.helper().getSelectedVenue().getID(), mapId);
                    builder.addRegistrationWaypoint(requireContext(), place);
                }

                RouteEx route = builder.build();
                // A route is usable only if it has at least one leg. It is compacted between two
                // dumps and shown from leg 0.
                if (route != null && route.getLegList() != null && !route.getLegList().isEmpty()) {
                    route.dump();
                    route.compact();
                    route.dump();

                    showRoute(route, 0);
                } else {
                    Log.e(PlaceProfileFragment2.TAG, "Route creation failed or doesn't have any legs." + route);
                    Snackbar.make(getView(), getString(R.string.unable_to_calculate_route), Snackbar.LENGTH_SHORT)
                            .setAction("Marker Action", null).show();
                    routeStarted = false;
                }
            }

            // staff is passed as it is and can be null. The map id comes from the starting leg's
            // venue, or else from the selected map, and it is stored as the selected map before
            // the activity starts.
            private void showRoute(RouteEx route, int startLegIndex) {
                Intent intent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_MAP_ROUTE_ACTIVITY));
                intent.putExtra("destinationStaff", staff);
                intent.putExtra("route", route);
                intent.putExtra("routeLegIndex", startLegIndex);
                intent.putExtra("mapMode", route.getRequiredMapMode());
                intent.putExtra("startedFromDeepLink", isStartedFromDeepLink);
                intent.putExtra("profileName", title);

                Venue routeStartingVenue = route.getLegList().get(startLegIndex).getVenue();
                int mapId = routeStartingVenue != null ? routeStartingVenue.getMapID() : App.helper().getSelectedMapId();
                App.helper().setSelectedMapId(mapId);
                intent.putExtra("map_id", mapId);

                startActivity(intent);
            }
        };
    }

    /**
     * For an inside place, when getLastLocation with true gives a location and the inside map is
     * ready, the check uses route distance and treats under 10 as near. Otherwise it uses the
     * GeoHelper straight-line distance to the location from getLastLocation with false, treating 0
     * up to under 30 as near. Example: 25 is near, while 30 or a negative value is not. With no
     * location the answer is not near.
     */
    private void checkUserNearPlace(OnUserNearPlace callback) {
        boolean success = false;

        if (coordinates.isInside()) {
            LocationCoordinate lastLocation = LocationUtils.getLastLocation(getActivity(), true);
            boolean isLocationDetected = lastLocation != null;
            boolean isMapReady = getMapFragment() != null && getMapFragment().insideIsMapReady();

            if (isLocationDetected && isMapReady) {
                EssentialMapManager.routeCalculateDistance(lastLocation, Collections.singletonList(place.getMapID()), new EssentialMapManager.OnRouteDistanceCalculated() {
                    // Only the first reply decides the outcome, so the callback fires once even if
                    // more replies arrive.
                    private boolean routeCalculated = false;

                    @Override
                    public void onDistanceCalculated(String placeMapId, Double distance) {
                        if (!routeCalculated) {
                            routeCalculated = true;

                            // A reply with an empty map id counts as not near, whatever its
                            // distance.
                            if (!TextUtils.isEmpty(placeMapId) && distance < 10) {
                                callback.onUserNearPlace();
                            } else {
                                callback.onUserNotNearPlace();
                            }
                        }
                    }
                });

                success = true;
            }
        }

        if (!success) {
            LocationCoordinate lastLocation = LocationUtils.getLastLocation(getActivity(), false);
            boolean isLocationDetected = lastLocation != null;

            if (isLocationDetected) {
                double distance = GeoHelper.calcDistance(coordinates, lastLocation);

                if (distance >= 0 && distance < 30) {
                    callback.onUserNearPlace();
                } else {
                    callback.onUserNotNearPlace();
                }
            } else {
                callback.onUserNotNearPlace();
            }
        }
    }

    private EssentialMapManager.Marker mapPlacePushpin(Place place) {
        EssentialMapManager mapManager = getMapFragment().getInsideMap();

        // The floor id is stored as a string and parsed to an int, so a non-numeric id throws
        // NumberFormatException. The pin is placed on that floor's map id.
        final Floor floor = mapManager.getFloorByFloorId(Integer.parseInt(place.getFloorID()));

        return mapManager.markerAdd(mapManager.markerGetUri(getContext(), R.drawable.pin), place, floor.getMapId(), 4f, EssentialMapManager.MarkerType.FACING);

    }

    @Override
    public void onInsideMapReady(MixedMapFragment mapFragment) {
        // An inside place switches to the inside map and is framed and pinned there. Nearest
        // parking is computed only when no parking is set and getLastLocation with true gives
        // nothing.
        if (coordinates.isInside()) {
            mapFragment.insideMapShow();

            lookAtPlace(place);
        }

        if (parking == null && LocationUtils.getLastLocation(getActivity(), true) == null) {
            getNearestParking();
        }
    }

    /**
     * A parking place is shown by its whole floor, and any other inside place by pointing the
     * camera at its map id. Both add the pushpin only when none exists, and an outside non-parking
     * place gets neither.
     */
    private void lookAtPlace(Place place) {
        boolean setMapLook = false;

        if (isParking) {
            EssentialMapManager mapManager = getMapFragment().getInsideMap();

            final Floor floor = mapManager.getFloorByFloorId(Integer.parseInt(place.getFloorID()));

            mapManager.cameraShowFloor(floor.getMapId(), false);

            setMapLook = marker == null;
        } else if (place != null && place.isInside()) {
            getMapFragment().getInsideMap().cameraLookAtMapId(place.getMapID(), false);

            setMapLook = marker == null;
        }

        if (setMapLook) {
            marker = mapPlacePushpin(place);
        }
    }

    @Override
    public void onOutsideMapReady(MixedMapFragment mapFragment) {
        // An outside place with geo coordinates gets a single pin, replacing any earlier one, and
        // the camera is moved to it at zoom 19.
        if (!coordinates.isInside() && coordinates.isUsingGeoCoordinates()) {
            if (mapFragment.getOutsideMap() != null) {
                mapFragment.outsideMapShow();

                LatLng place = new LatLng(coordinates.getLatitude(), coordinates.getLongitude());
                if (outsideMarker != null) {
                    outsideMarker.remove();
                }
                outsideMarker = mapFragment.getOutsideMap().addMarker(new MarkerOptions()
                        .position(place)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));
                mapFragment.getOutsideMap().moveCamera(CameraUpdateFactory.newLatLngZoom(place, 19f));

                // Bottom padding is the visible map height minus 80 pixels. For example, a visible
                // height of 1000 gives 920, which leaves an 80-pixel band at the top as the
                // unpadded area.
                Rect curRect = new Rect();
                getMapFragment().getOutsideMapFragment().getView().getLocalVisibleRect(curRect);
                getMapFragment().getOutsideMap().setPadding(0, 0, 0, curRect.height() - 80);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both parking pickers return a Place under selectedPlace. It replaces the parking and the
        // garage label, and the next route uses it.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SELECT_PARKING) {
                if (data.getExtras() != null) {
                    Place selectedParking = (Place) data.getExtras().getSerializable("selectedPlace");

                    if (selectedParking != null) {
                        txtPlaceProfileParkingGarage.setText(selectedParking.getName());

                        parking = selectedParking;
                    }
                }
            }
        }
    }

    /**
     * The favourite this profile shows, with the staff id for a staff profile.
     */
    private Favorite shownFavorite() {
        // Built fresh from the current fields on every call, so the resume check and the add and
        // remove calls all work with the same values.
        Favorite favorite = new Favorite(venueId, id, mapId, title, address, isInside, isStaff);
        if (isStaff) {
            favorite.setStaffId(staffId);
        }
        return favorite;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: the favourites toggle, the phone icon, or the drag toggle.
        if (v.getId() == R.id.togglePlaceProfileAddToFavorites) {
            // Both the existence check and the stored favourite are this same favourite.
            Favorite favorite = shownFavorite();

            if (favoritesManager.doesExists(favorite)) {
                favoritesManager.removeFavorite(getActivity(), favorite);

                txtPlaceProfileAddToFavorites.setText(getActivity().getString(R.string.add_to_favorites));
                togglePlaceProfileAddToFavorites.setChecked(false);

                // Kept in the snackbar field so that the DISMISS action in onClick(String) can
                // close it.
                snackbar = new SnackBarUtils.Builder(getActivity())
                        .setRootView(rootView)
                        .setMessage(R.string.favorite_removed)
                        .setAction(getString(R.string.dismiss).toUpperCase())
                        .setActionTextColor(R.color.white)
                        .setDuration(Snackbar.LENGTH_INDEFINITE)
                        .setListener(this)
                        .build();
                snackbar.show();
            } else {
                favoritesManager.addFavorite(getActivity(), favorite);
                txtPlaceProfileAddToFavorites.setText(getActivity().getString(R.string.saved_to_favorites));
                togglePlaceProfileAddToFavorites.setChecked(true);

                // The saved snackbar is not stored. Its action opens the favourites list through
                // onClick(String).
                new SnackBarUtils.Builder(getActivity())
                        .setRootView(rootView)
                        .setMessage(R.string.saved_to_favorites)
                        .setAction(R.string.see_list)
                        .setActionTextColor(R.color.white)
                        .setDuration(Snackbar.LENGTH_INDEFINITE)
                        .setListener(this)
                        .build()
                        .show();
            }
        } else if (v.getId() == R.id.imgPlaceProfilePhone) {
            if (!TextUtils.isEmpty(phoneNumber)) {
                SysHelper.phoneIntent(getActivity(), phoneNumber);
            }
        } else if (v.getId() == R.id.imgPlaceProfileDragIcon) {
            // The toggle has already flipped by the time this runs. Checked resets the panel and
            // unchecked maximises it, and the state is then set again to match.
            if (imgPlaceProfileDragIcon.isChecked()) {
                ((BaseProfileActivity) getActivity()).resetSlidingPanel();
                imgPlaceProfileDragIcon.setChecked(true);
            } else {
                ((BaseProfileActivity) getActivity()).maximizeSlidingPanel();
                imgPlaceProfileDragIcon.setChecked(false);
            }
        }
    }

    @Override
    public void onClick(String action) {
        // Compares the action against the literal texts DISMISS and SEE LIST; any other action
        // string does nothing.
        switch (action) {
            case "DISMISS":
                snackbar.dismiss();
                break;
            case "SEE LIST":
                Intent intent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_SEARCH_FAVORITES_ACTIVITY));
                intent.putExtra(ContainerActivity.getToolbarTitleTag(), getString(R.string.favorites));
                startActivity(intent);
                break;
        }
    }

    /**
     * Outcome of checkUserNearPlace. Each check calls at most one of the two methods, and only
     * once.
     */
    private interface OnUserNearPlace {
        void onUserNearPlace();

        void onUserNotNearPlace();
    }
}
