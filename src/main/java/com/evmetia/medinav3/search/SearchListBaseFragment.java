/*
 * Provides the shared behaviour of the search list screens: it reads the launch arguments into
 * fields, turns places into list items under section headers, routes item taps and fills in route
 * distances. Subclasses call initParams first, then build itemList and pass taps to
 * onSearchListItemClicked. That method either returns the selection to the caller through
 * setResult or opens a profile or a second-level search. Distances come from one of two paths. One
 * is a background task that routes from the start coordinate to each PLACE item and waits for
 * every callback. The other is a map-level call that reports per map ID and notifies the listener
 * once all pending items are filled.
 */
package com.evmetia.medinav3.search;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.data.config.VenueConfig;
import com.evmetia.medinav3.data.staff.dao.StaffDao;
import com.evmetia.medinav3.data.staff.model.Staff;
import com.evmetia.medinav3.data.staff.model.StaffLocation;
import com.evmetia.medinav3.data.staff.model.StaffPlace;
import com.evmetia.medinav3.data.staff.model.config.Config;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.evmetia.medinav3.utils.JsonUtils;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.core.utils.MathHelper;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the layout through getLayoutId and must call initParams before reading any
 * param field.
 */
public abstract class SearchListBaseFragment extends BaseAppFragment {
    /**
     * Holds the latest background distance task so onPause can cancel it; each call of the
     * item-list calculateDistances replaces this reference without cancelling the earlier task.
     */
    private CalculateDistanceClass mCalculateDistanceThread;

    /**
     * Parameter name under which the selected venue's ID is bound into a query.
     */
    protected static final String DB_VENUE_ID_COLUMN = "mod_venue_id";

    /**
     * Final, so subclasses clear and refill it in place rather than replacing it.
     */
    protected final List<SearchListItem> itemList = new ArrayList<>();
    protected String paramActionBarTitle;
    protected String paramQueryKey;
    protected String paramQueryKey2;
    protected String paramSecondLevelKey;
    protected List<PlaceLocationType> paramPlaceTypesWithDistance;
    protected List<PlaceLocationType> paramPlaceTypes;
    protected boolean paramIncludeStaffGroup;

    /**
     * When true, a tap ends the activity with the selection as its result instead of navigating.
     */
    private boolean paramPassBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCalculateDistanceThread != null) {
            // cancel(true) marks the task cancelled and interrupts its thread, so doInBackground
            // issues no further route requests from the next item on.
            mCalculateDistanceThread.cancel(true);
        }
    }

    abstract int getLayoutId();

    /**
     * initializes the params in this base class.
     * IMPORTANT: every child class has to call this during init
     */
    protected void initParams(Bundle args) {
        // With no arguments every param keeps its default: null strings and lists and false flags.
        if (args == null) return;

        paramActionBarTitle = args.getString("actionBarTitle", null);
        paramQueryKey = args.getString("queryKey", null);
        paramQueryKey2 = args.getString("queryKey2", null);
        // These casts are unchecked: the caller must store a serializable list of
        // PlaceLocationType under each key, or leave the key out to get null.
        paramPlaceTypesWithDistance = (List<PlaceLocationType>) args.getSerializable("placeTypesWithDistance");
        paramPlaceTypes = (List<PlaceLocationType>) args.getSerializable("placeTypes");
        paramIncludeStaffGroup = args.getBoolean("includeStaffGroup", false);
        paramSecondLevelKey = args.getString("secondLevelKey", null);
        paramPassBack = args.getBoolean("passBack", false);
    }

    /**
     * On site means LocationUtils returned a last location for this activity; a null location
     * counts as off site.
     */
    protected boolean isUserOnsite() {
        LocationCoordinate loc = LocationUtils.getLastLocation(getActivity(), true);
        return loc != null;
    }

    /**
     * Builds a list of items from the given places.
     */
    protected List<SearchListItem> buildPlaceItemList(List<Place> placeList) {

        List<SearchListItem> list = new ArrayList<SearchListItem>();
        // Keeps the input order; with includeStaffGroup false, a list of two places and one
        // StaffPlace yields two PLACE items.
        for (Place place : placeList) {
            // skip staff objects for the group search
            boolean isStaffPlace = place instanceof StaffPlace;
            if (isStaffPlace && !paramIncludeStaffGroup) continue;

            SearchListItem item = new SearchListItem();
            item.setPlace(place);
            // Staff items carry both the StaffPlace and its Staff, so a tap can hand the Staff on.
            if (isStaffPlace) {
                item.setType(SearchListItem.ItemType.STAFF);
                item.setStaff(((StaffPlace) place).getStaff());
            }
            else {
                item.setType(SearchListItem.ItemType.PLACE);
            }

            list.add(item);
        }
        return list;
    }

    /**
     * creates a new <c>SearchListItem</c> as section header with the given title.
     */
    protected SearchListItem buildListItemHeader(String title) {
        SearchListItem item = new SearchListItem();
        item.setSectionHeader(true);
        item.setSectionTitle(title);
        return item;
    }

    /**
     * creates a new <c>SearchListGroupItem</c> as section header.
     */
    protected SearchListGroupItem buildListGroupItemHeader(String title, boolean insideGroup) {
        SearchListGroupItem item = new SearchListGroupItem();
        item.setSectionHeader(true);
        item.setSectionTitle(title);
        item.setInside(insideGroup);
        return item;
    }

    /**
     * called when a search list item was clicked.
     */
    protected void onSearchListItemClicked(SearchListItem item) {
        // In pass-back mode PLACE and STAFF both use the extra key selectedPlace; a
        // FIRST_LEVEL_ITEM still finishes with RESULT_OK, but without an extra.
        if (paramPassBack) {
            Intent data = new Intent();
            switch (item.getType()) {
                case PLACE:
                    data.putExtra("selectedPlace", item.getPlace());
                    break;

                case STAFF:
                    data.putExtra("selectedPlace", item.getStaff());
                    break;

                case FIRST_LEVEL_ITEM:
                    break;
            }
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
        else {
            switch (item.getType()) {
                case PLACE:
                    onPlaceClick(item.getPlace());
                    break;

                case STAFF:
                    onStaffClick(item.getStaff());
                    break;

                case FIRST_LEVEL_ITEM:
                    // A group row only leads somewhere when a second-level query key was supplied;
                    // otherwise the tap does nothing.
                    if(!TextUtils.isEmpty(paramQueryKey2)) {
                        start2ndLevelSearch(item);
                    }
                    break;
            }
        }
    }

    /**
     * called when a place item in the list was clicked.
     */
    private void onPlaceClick(Place place) {
        Intent intent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_PLACE_PROFILE_ACTIVITY));
        intent.putExtra("place", place);
        intent.putExtra("VG_PARAM_OUTSIDE_LAYERS_VISIBLE", true);
        // A null place still opens the profile, in outside map mode.
        if (place != null && place.isInside()) {
            intent.putExtra("mapMode", "inside");
        }
        else {
            intent.putExtra("mapMode", "outside");
        }
        startActivity(intent);
    }

    /**
     * Starts the profile activity of selected staff object.
     */
    private void onStaffClick(Staff staff) {
        // The tapped Staff is used only for its ID; the full record is re-read for the selected
        // venue, and its locations are loaded from its parsed config JSON.
        final int staffId = staff.getId();
        final int venueId = App.helper().getSelectedVenue().getID();

        // reload the staff so that all values are available
        final StaffDao dao = new StaffDao();
        final Staff loadedStaff = dao.getStaffByVenueAndId(venueId, staffId);

        final Config config = JsonUtils.jsonToObject(new TypeToken<Config>() {}, loadedStaff.getConfig());
        final List<StaffLocation> staffLocations = dao.getStaffLocations(config);
        loadedStaff.setLocations(staffLocations);

        final Intent intent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_STAFF_PROFILE_ACTIVITY));
        final Place insidePlace;

        intent.putExtra("staff", loadedStaff);
        intent.putExtra("config", config);
        // The place extra is set only when the staff has an inside location with a place, and
        // mapMode is inside only if that place reports isInside.
        final StaffLocation location = loadedStaff.getInsideLocation();
        if (location != null && location.getPlace() != null) {
            insidePlace = location.getPlace();
            intent.putExtra("place", insidePlace);
        }
        else {
            insidePlace = null;
        }
        intent.putExtra("VG_PARAM_OUTSIDE_LAYERS_VISIBLE", true);
        if (insidePlace != null && insidePlace.isInside()) {
            intent.putExtra("mapMode", "inside");
        }
        else {
            intent.putExtra("mapMode", "outside");
        }
        startActivity(intent);
    }

    /**
     * starts a new 2nd level search with current extras
     */
    private void start2ndLevelSearch(SearchListItem item)
    {
        Intent intent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_SEARCH_ACTIVITY));

        // Copies the current arguments so every other param carries over. queryKey2 becomes the
        // new queryKey and is removed, so the next screen lists places filtered by this item's
        // second-level key, titled with the group title.
        Bundle newExtras = new Bundle(getArguments());
        newExtras.remove("queryKey2");
        newExtras.putString("queryKey", paramQueryKey2);
        newExtras.putString("secondLevelKey", item.getSecondLevelKey());
        newExtras.putString("actionBarTitle", item.getSectionTitle());
        intent.putExtras(newExtras);

        // replace the current activity without transition animation
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // With the no-animation flag and the finish call, the new search replaces this screen
        // without a visible transition.
        getActivity().overridePendingTransition(0, 0);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * calculates the distances for the given list of places.
     */
    protected void calculateDistances(LocationCoordinate startingCoordinate, List<SearchListItem> calculateItems, OnDistanceCalculatedListener onDistanceCalculatedListener) {
        // Runs the route-based calculation off the main thread; the listener is called from
        // onPostExecute, on the main thread, after every PLACE item has reported.
        mCalculateDistanceThread = new CalculateDistanceClass(startingCoordinate, calculateItems, onDistanceCalculatedListener);
        mCalculateDistanceThread.execute();
    }

    /**
     * Map-level variant: itemMap must hold one item per ID in mapIds and is consumed as results
     * arrive. A report with a map ID removes its item and stores the distance, and the listener
     * fires when the map becomes empty. A report with an empty map ID clears the remaining items
     * and fires the listener at once. Example: with IDs A and B, reports for A then B fire after
     * B, while A then an empty ID fires after the empty one and leaves B without a distance.
     */
    protected void calculateDistances(final LocationCoordinate startingCoordinate, List<String> mapIds, final Map<String, SearchListItem> itemMap, final OnDistanceCalculatedListener onDistanceCalculatedListener) {
        // Read once so that every callback uses the same unit.
        final String distanceUnit = getDistanceUnit();

        EssentialMapManager.routeCalculateDistance(startingCoordinate, mapIds, new EssentialMapManager.OnRouteDistanceCalculated() {
            @Override
            public void onDistanceCalculated(String mapId, Double distance) {
                if (!TextUtils.isEmpty(mapId)) {
                    SearchListItem item = itemMap.remove(mapId);

                    // Unknown or already reported IDs are ignored, so a repeated report cannot
                    // fire the listener a second time.
                    if (item == null) return;

                    // NaN is stored as is; other values are converted with metersToFeet only when
                    // the unit is feet.
                    if (distanceUnit.equals("feet") && !distance.isNaN()) distance = MathHelper.metersToFeet(distance);

                    item.setDistance(distance);
                    item.setDistanceUnit(distanceUnit);

                    if (itemMap.size() == 0) {
                        onDistanceCalculatedListener.onDistanceCalculated();
                    }
                } else if (itemMap.size() > 0) {
                    itemMap.clear();
                    onDistanceCalculatedListener.onDistanceCalculated();
                }
            }
        });
    }

    /**
     * The unit comes from the selected venue's Android config. It is "feet" when there is no
     * Android section, no unit or no config. The venue must exist.
     */
    private String getDistanceUnit() {
        int venueId = App.helper().getSelectedVenue().getID();
        MapDao mapDao = new MapDao();
        Venue venue = mapDao.getVenue(venueId);
        VenueConfig venueConfig = JsonUtils.jsonToObject(new TypeToken<VenueConfig>() { }, venue.getConfig());
        VenueConfig.Android androidConfig = venueConfig != null ? venueConfig.getAndroid() : null;

        String distanceUnit = "feet";

        if (androidConfig != null) {
            String configUnit = venueConfig.getAndroid().getGlobalSearchDistanceUnit();

            if (configUnit != null) distanceUnit = configUnit;
        }

        return distanceUnit;
    }

    protected interface OnDistanceCalculatedListener {
        void onDistanceCalculated();
    }

    /**
     * Routes from the start coordinate to each PLACE item and writes the distance and unit into
     * that item. doInBackground issues all route requests and then polls until the number of
     * reported items reaches placesToCalculate.
     */
    private class CalculateDistanceClass extends AsyncTask<Void, Void, Void> {
        final String distanceUnit;
        /**
         * Number of reports the wait loop expects, one per PLACE item in the input list.
         */
        final int placesToCalculate;
        final List<SearchListItem> calculateItems;
        final OnDistanceCalculatedListener onDistanceCalculatedListener;
        final Place startingPlace;
        /**
         * Reported items keyed by their place's map ID; its size is what the wait loop compares
         * with placesToCalculate.
         */
        final Map<String, SearchListItem> itemMap;

        @Override
        protected Void doInBackground(Void... aVoid) {
            for (final SearchListItem item : calculateItems) {
                if (isCancelled()) return null;

                // Only PLACE items are routed; headers and staff items get no distance.
                if (item.getType() == SearchListItem.ItemType.PLACE) {
                    // All three outcomes record the item, so a route that fails or is invalid
                    // still counts toward completion and keeps whatever distance it already had.
                    getMapFragment().getInsideMap().routeCalculate(startingPlace, item.getPlace(), null, true, true, new EssentialMapManager.OnRouteEventListener() {
                        @Override
                        public void onRouteCalculated(EssentialMapManager.RouteResult routeResult) {
                            Log.d("calculateDistances", "Test");

                            Double distance = routeResult.getLength();

                            if (distanceUnit.equals("feet") && !distance.isNaN()) {
                                distance = MathHelper.metersToFeet(distance);
                            }

                            item.setDistance(distance);
                            item.setDistanceUnit(distanceUnit);

                            addRouteCalculated();
                        }

                        // Marks this item as reported by storing it under its place's map ID.
                        void addRouteCalculated() {
                            itemMap.put(item.getPlace().getMapID(), item);
                        }

                        @Override
                        public void onRouteNotCalculated(String s) {
                            Log.d("calculateDistances", s);

                            addRouteCalculated();
                        }

                        @Override
                        public void onInvalidRoute(EssentialMapManager.RouteResult routeResult) {
                            Log.d("calculateDistances", "Invalid Route");

                            addRouteCalculated();
                        }
                    });
                }
            }

            // wait until every route callback has reported back
            while (placesToCalculate != itemMap.size()) {
                try {
                    // Polls in steps of 200 ms; an interrupt is only logged, and the loop keeps
                    // checking.
                    Thread.sleep(200);
                }
                catch (InterruptedException e) {
                    Log.d("ShuttleArrivalAsync", "ShuttleArrivalListPerStopAsyncTask thread interrupted", e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The listener is optional; without one, the distances are simply left in the items.
            if (!isCancelled() && onDistanceCalculatedListener != null) {
                onDistanceCalculatedListener.onDistanceCalculated();
            }
        }

        public CalculateDistanceClass(LocationCoordinate startingCoordinate, List<SearchListItem> calculateItems, OnDistanceCalculatedListener onDistanceCalculatedListener) {
            // The unit is read on the calling thread when the task is built, not in the
            // background.
            distanceUnit = getDistanceUnit();
            itemMap = new HashMap<>();
            // Counts PLACE items as they are now; for example header, PLACE, PLACE, STAFF gives
            // placesToCalculate = 2.
            int places = 0;
            for (SearchListItem calculateItem : calculateItems) {
                if (calculateItem.getType() == SearchListItem.ItemType.PLACE) places++;
            }
            placesToCalculate = places;
            this.calculateItems = calculateItems;
            this.onDistanceCalculatedListener = onDistanceCalculatedListener;
            // Routing takes a Place, so the start coordinate is wrapped in a bare Place with only
            // its geolocation set.
            startingPlace = new Place();
            startingPlace.setGeoLocation(startingCoordinate);
        }
    }
}
