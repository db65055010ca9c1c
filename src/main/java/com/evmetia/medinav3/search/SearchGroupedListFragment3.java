/*
 * Builds a searchable, expandable list of places, and optionally staff, for the selected venue,
 * grouped by place location type and split into an indoor section and an outdoor section.
 * onCreateView reads the arguments, wires the search box, the scroll listener and the adapter, and
 * then loads content. Type names and icons come from the map data, places come from a named query
 * or from the whole venue, and staff places come from a separate database. When distance types are
 * set and a last location is known, the items are sorted by distance in a callback before the
 * groups are built; otherwise the groups are built at once. Typing in the search box passes the
 * text to the adapter's filter and expands or collapses every group.
 */
package com.evmetia.medinav3.search;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.DbQuery;
import com.evmetia.medinav3.data.config.VenueConfig;
import com.evmetia.medinav3.data.staff.dao.StaffDao;
import com.evmetia.medinav3.ui.BaseAppActivity;
import com.evmetia.medinav3.utils.JsonUtils;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.sdk.analytics.AnalyticsKit;
import com.evmetia.sdk.analytics.enums.AnalyticsEventType;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.evmetia.sdk.data.utils.DbHelper;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SearchGroupedListFragment3 extends SearchListBaseFragment {

    private static final String TAG = SearchGroupedListFragment3.class.getSimpleName();

    /**
     * Maps a location type id to its group title. It is replaced in initContent and gains a staff
     * entry when the staff group is requested. createGroupItem reads it, so it must be filled
     * before buildGroupList runs.
     */
    private Map<Integer, String> locationTypeNames;
    /**
     * Maps a location type id to an icon URL. loadSearchIcons replaces the whole map, so the
     * initial empty map only lasts until content loads.
     */
    Map<Integer, String> iconMap = new HashMap<>();
    private SearchGroupedListAdapter3 adapterSearchGroupedList;
    /**
     * Set to true when content loading starts and back to false once the adapter has received its
     * groups, which happens either directly or inside the distance callback.
     */
    private boolean isInitializingContent = false;

    @Override
    int getLayoutId() {
        return R.layout.fragment_search_grouped;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order below matters. initViews reads the title parameter that initParams sets, and
        // initContent calls setData on the adapter that initViews creates.
        View toRet = super.onCreateView(inflater, container, savedInstanceState);

        //Read input parameters
        initParams(getArguments());

        //View Init
        initViews(toRet);

        //Set Content
        initContent();

        return toRet;
    }

    //region Data Init

    private void initViews(View parent) {

        // An empty title leaves the action bar as it is. requireNonNull throws if the fragment is
        // not attached to an activity.
        if (!TextUtils.isEmpty(paramActionBarTitle)) {
            ((BaseAppActivity) Objects.requireNonNull(getActivity()))
                    .setActionBarTitle(paramActionBarTitle);
        }

        ExpandableListView explistView = parent.findViewById(R.id.explistSearchItems);
        // Any change of scroll state hides the soft keyboard, so the keyboard does not cover the
        // results while the user scrolls.
        explistView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                SysHelper.hideSoftKeyboard(getActivity());
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //Not used
            }
        });

        final EditText editSearchPlace = parent.findViewById(R.id.editSearchPlace);
        editSearchPlace.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change passes the whole current text, not just the typed characters, to the
                // adapter's filter when one is present.
                Filter filter = adapterSearchGroupedList.getFilter();
                if (filter != null) filter.filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { 
                // Non-empty text expands every group so that matches inside them are visible;
                // clearing the text collapses them all again.
                if (s.length() > 0) {
                    setExpandedAllGroups(true);
                } else {
                    setExpandedAllGroups(false);
                }
            }
        });
        editSearchPlace.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed. Returning false for any other action leaves
                // it to the view's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    SysHelper.hideSoftKeyboard(getActivity());
                    setExpandedAllGroups(true);
                    return true;
                }
                return false;
            }
        });

        // One map is created per initViews call and reused for every selection, so each event
        // overwrites the keys. For an item that is neither PLACE nor STAFF, "Selected Item" keeps
        // the value from the previous selection, if there was one.
        final HashMap analyticsData = new HashMap();
        adapterSearchGroupedList = new SearchGroupedListAdapter3();
        adapterSearchGroupedList.setOnItemSelectedListener(new SearchGroupedListAdapter3.OnItemSelectedListener() {
            @Override
            public void onItemSelected(SearchListItem item) {
                switch (item.getType()) {
                    case PLACE:
                        analyticsData.put("Selected Item", "Place: " + item.getPlace().getName());
                        break;
                    case STAFF:
                        analyticsData.put("Selected Item", "Staff: " + item.getStaff().getConcatenatedProfileName());
                        break;
                }
                // Records the search text as it stands at the moment of selection, not the text
                // that produced the list.
                analyticsData.put("Search Criteria", editSearchPlace.getText().toString());
                AnalyticsKit.logEvent(AnalyticsEventType.Search, analyticsData);
                // The analytics event is logged before the inherited click handling runs.
                onSearchListItemClicked(item);
            }
        });
        explistView.setAdapter(adapterSearchGroupedList);
    }

    private void initContent() {
        isInitializingContent = true;

        //Load icons
        loadSearchIcons();

        //Read map place type names
        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        // This map is modified below, where the staff title is put into it under the staff type
        // id.
        locationTypeNames = mapDao.getPlaceLocationTypeNames();

        //Read user's venue
        Venue selectedVenue = App.helper().getSelectedVenue();

        //Staff
        if (paramIncludeStaffGroup) {
            // Every override whose model contains "medinav3-staff" sets the staff title, so with
            // several matches the last one wins. An empty override name falls back to the staff
            // string. When the list exists but nothing matches, the staff string is used.
            VenueConfig venueConfig = JsonUtils.jsonToObject(new TypeToken<VenueConfig>() {},
                    selectedVenue.getConfig());
            if (venueConfig != null && venueConfig.getCategoryOverrideList() != null) {
                for (VenueConfig.CategoryOverride obj : venueConfig.getCategoryOverrideList()) {
                    //Check if Staff Category Override
                    if (obj.getModel().contains("medinav3-staff")) {
                        if (!TextUtils.isEmpty(obj.getName())) {
                            //Use Override Name
                            locationTypeNames.put(PlaceLocationType.buildStaff().getId(), obj.getName());
                        } else {
                            //Use Staff as Default
                            locationTypeNames.put(PlaceLocationType.buildStaff().getId(),
                                    getString(R.string.staff));
                        }
                    }
                }
                if (locationTypeNames.get(PlaceLocationType.buildStaff().getId()) == null) {
                    locationTypeNames.put(PlaceLocationType.buildStaff().getId(), getString(R.string.staff));
                }
            } else {
                //No overrides, use default
                locationTypeNames.put(PlaceLocationType.buildStaff().getId(), getString(R.string.staff));
            }
        }

        //Read places
        if (!TextUtils.isEmpty(paramQueryKey)) {
            //Load places using a query
            DbQuery query = App.helper().getQueryFromKey(paramQueryKey);
            // An unknown query key logs an error and finishes the hosting activity. The return
            // leaves the adapter without data and the flag still true.
            if (query == null) {
                Log.e(TAG, "Could not find query for key:" + paramQueryKey);
                Objects.requireNonNull(getActivity()).finish();
                return;
            }

            //Replace pattern in query (venue id)
            query.addOrUpdateParam("mod_venue_id", selectedVenue.getID().toString());

            //Read places using query
            List<Place> places = App.helper().getPlacesFromQuery(query);

            //Build items
            itemList.clear();
            // itemList is the inherited list. It is cleared first, so repeated loads do not stack
            // items.
            itemList.addAll(buildPlaceItemList(places));
        } else {
            //Use all places in venue
            itemList.clear();
            // A null type filter means every place in the venue is loaded; otherwise only places
            // of the listed location types are loaded.
            List<Place> places = paramPlaceTypes != null ? mapDao.getPlacesInVenueByLocationType(selectedVenue.getID(), paramPlaceTypes)
                    : mapDao.getPlacesInVenue(selectedVenue.getID());

            // Staff are added only when the staff group is requested and the type filter is either
            // absent or includes the staff type. For example, a filter listing only a cafe type
            // leaves staff out.
            if (paramIncludeStaffGroup && (paramPlaceTypes == null || paramPlaceTypes.contains(PlaceLocationType.buildStaff()))) {
                //Read staff places
                StaffDao staffDao = null;
                // Staff places are read from a separate database file. If no helper can be built,
                // staff are skipped without an error. The staff are sorted by Place ordering among
                // themselves and then appended after the other places.
                DbHelper staffDbHelper = App.factory().buildDbHelper(App.get(), "medinav3-staff.db");
                if (staffDbHelper != null) {
                    staffDao = new StaffDao(staffDbHelper);
                    List<Place> staffPlaces = staffDao.getStaffPlacesInVenue(selectedVenue.getID());
                    Collections.sort(staffPlaces);
                    places.addAll(staffPlaces);
                }
            }

            //Build items
            itemList.addAll(buildPlaceItemList(places));
        }

        //Calculate distance
        LocationCoordinate myLocation = LocationUtils.getLastLocation(getActivity(), true);
        // Three collections are built together. The id list keeps first-seen order and detects
        // duplicates, the map resolves a map id back to its item, and the item list only decides
        // whether a distance calculation is started.
        List<String> calculateDistanceMapIds = new ArrayList<>();
        Map<String, SearchListItem> calculateDistanceMapIdItemMap = new HashMap<>();
        List<SearchListItem> calculateDistanceItems = new ArrayList<>();
        // Distances are computed only when a last location exists and at least one type is marked
        // for distance; otherwise the lists stay empty and groups are built at once.
        if (myLocation != null && paramPlaceTypesWithDistance != null && !paramPlaceTypesWithDistance.isEmpty()) {
            for (SearchListItem item : itemList) {
                if (item.isSectionHeader()) {
                    continue;
                }
                PlaceLocationType placeType = new PlaceLocationType(item.getPlace().getLocationType());
                if (paramPlaceTypesWithDistance.contains(placeType)) {
                    //Calculate distance to place
                    String mapID = item.getPlace().getMapID();
                    //Ignore duplicates
                    if (calculateDistanceMapIds.contains(mapID)) {
                        Log.e(TAG, "Map ID already exists: " + mapID);
                        continue;
                    }
                    calculateDistanceMapIds.add(mapID);
                    calculateDistanceMapIdItemMap.put(item.getPlace().getMapID(),item);
                    calculateDistanceItems.add(item);
                }
            }
        }

        //Begin calculate distance
        if (!calculateDistanceItems.isEmpty()) {
            // The inherited calculateDistances reports completion through this callback. Sorting
            // itemList by distance here means the adapter receives items nearest first, while
            // group order is still set by title in buildGroupList.
            calculateDistances(myLocation, calculateDistanceMapIds, calculateDistanceMapIdItemMap, new OnDistanceCalculatedListener() {
                @Override
                public void onDistanceCalculated() {
                    //Sort by distance
                    Collections.sort(itemList, new Comparator<SearchListItem>() {
                        @Override
                        public int compare(SearchListItem item1, SearchListItem item2) {
                            return item1.getDistance().compareTo(item2.getDistance());
                        }
                    });

                    //Build groups
                    Log.d(TAG, String.format("onDistanceCalculated"));
                    List<SearchListGroupItem> groupItemList = buildGroupList(itemList);

                    //Update UI
                    adapterSearchGroupedList.setData(groupItemList, itemList);
                    // In this branch the flag is cleared only after the callback has run, not when
                    // initContent returns.
                    isInitializingContent = false;
                }
            });
        } else {
            //Build groups
            List<SearchListGroupItem> groups = buildGroupList(itemList);

            //Update UI
            adapterSearchGroupedList.setData(groups, itemList);
            isInitializingContent = false;
        }

    }
    //endregion

    private void loadSearchIcons() {
        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        // Replaces the whole icon map with the map's type icons. The staff icon from StaffDao then
        // overrides the staff type entry, but only when its URL is non-empty.
        iconMap = mapDao.getPlaceLocationTypeIcons();
        PlaceLocationType placeType = PlaceLocationType.buildStaff();
        StaffDao staffDao = new StaffDao();
        String iconUrl = staffDao.getStaffTypeUrl(1);
        if (!TextUtils.isEmpty(iconUrl)) {
            iconMap.put(placeType.getId(), iconUrl);
        }
    }

    /**
     * Produces one group per distinct type id on each side, sorted by title, and puts a header
     * before each non-empty side. For example, items Cafe inside, Cafe outside and Lab inside give
     * Indoor header, Cafe, Lab, Outdoor header, Cafe.
     */
    private List<SearchListGroupItem> buildGroupList(List<SearchListItem> itemList) {
        List<SearchListGroupItem> groupsInside = new ArrayList<>();
        List<SearchListGroupItem> groupsOutside = new ArrayList<>();
        // Separate id sets let one type appear once indoors and once outdoors, while repeated
        // items of the same type on the same side add no extra group.
        Set<Integer> placeTypeIdsInside = new HashSet<>();
        Set<Integer> placeTypeIdsOutside = new HashSet<>();
        for (SearchListItem item : itemList) {
            if (item.isSectionHeader()) {
                continue;
            }
            PlaceLocationType placeType = new PlaceLocationType(item.getPlace().getLocationType());
            if (item.getPlace().isInside()) {
                if (!placeTypeIdsInside.contains(placeType.getId())) {
                    placeTypeIdsInside.add(placeType.getId());
                    groupsInside.add(createGroupItem(placeType, true));
                }
            } else {
                if (!placeTypeIdsOutside.contains(placeType.getId())) {
                    placeTypeIdsOutside.add(placeType.getId());
                    groupsOutside.add(createGroupItem(placeType, false));
                }
            }
        }

        //Sort groups by name
        Collections.sort(groupsInside, new Comparator<SearchListGroupItem>() {
            @Override
            public int compare(SearchListGroupItem o1, SearchListGroupItem o2) {
                String s1 = o1.getGroupTitle();
                String s2 = o2.getGroupTitle();
                if (TextUtils.isEmpty(s1) || TextUtils.isEmpty(s2)) {
                    Log.d("XXX", "YYY");
                }
                return s1.compareTo(s2);
            }
        });
        Collections.sort(groupsOutside, new Comparator<SearchListGroupItem>() {
            @Override
            public int compare(SearchListGroupItem o1, SearchListGroupItem o2) {
                String s1 = o1.getGroupTitle();
                String s2 = o2.getGroupTitle();
                if (TextUtils.isEmpty(s1) || TextUtils.isEmpty(s2)) {
                    Log.d("XXX", "YYY");
                }
                return s1.compareTo(s2);
            }
        });

        //Put inside groups whose place types use distance first
        if (isUserOnsite() && paramPlaceTypesWithDistance != null) {
            // Collections.sort is stable, so this second pass moves distance types to the front
            // while keeping the alphabetical order inside each half. For example, Cafe, Lab,
            // Pharmacy with only Pharmacy marked for distance becomes Pharmacy, Cafe, Lab.
            Collections.sort(groupsInside, new Comparator<SearchListGroupItem>() {
                @Override
                public int compare(SearchListGroupItem o1, SearchListGroupItem o2) {
                    int i1;
                    int i2;
                    i1 = paramPlaceTypesWithDistance.contains(o1.getPlaceType()) ? 0 : 1;
                    i2 = paramPlaceTypesWithDistance.contains(o2.getPlaceType()) ? 0 : 1;
                    return Integer.compare(i1, i2);
                }
            });
        }

        //Add group headers
        List<SearchListGroupItem> groupItemsWithHeaders = new ArrayList<>();
        // The indoor section always comes before the outdoor section, and a side with no groups
        // gets no header.
        if (!groupsInside.isEmpty()) {
            groupItemsWithHeaders.add(buildListGroupItemHeader(getString(R.string.indoor),true));
            groupItemsWithHeaders.addAll(groupsInside);
        }
        if (!groupsOutside.isEmpty()) {
            groupItemsWithHeaders.add(buildListGroupItemHeader(getString(R.string.outdoor), false));
            groupItemsWithHeaders.addAll(groupsOutside);
        }
        return groupItemsWithHeaders;
    }

    private SearchListGroupItem createGroupItem(PlaceLocationType placeType, boolean insideGroup) {
        // A type id that is missing from either map gives a null title or null icon URL for the
        // group.
        String groupTitle = locationTypeNames.get(placeType.getId());
        String iconUrl = iconMap.get(placeType.getId());
        SearchListGroupItem item = new SearchListGroupItem();
        item.setPlaceType(placeType);
        item.setGroupTitle(groupTitle);
        item.setIconUrl(iconUrl);
        item.setInside(insideGroup);
        return item;
    }

    private void setExpandedAllGroups(boolean expand) {
        // The list view is looked up through the activity's view hierarchy each time. The loop
        // covers every group the adapter reports.
        ExpandableListView explistView = Objects.requireNonNull(getActivity())
                .findViewById(R.id.explistSearchItems);
        for (int i = 0; i < adapterSearchGroupedList.getGroupCount(); i++) {
            if (expand) {
                explistView.expandGroup(i);
            } else {
                explistView.collapseGroup(i);
            }
        }
    }
}
