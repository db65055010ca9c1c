/*
 * Shows one search list screen: it reads its launch arguments, builds rows from a named database
 * query or from place types, and filters them as the user types. With a second query key, the rows
 * are groups read from the query's title and level2Key columns, and tapping one starts a search
 * for that group. Otherwise places are split into indoor and outdoor sections. When a location is
 * known, items of the configured types get route distances before the adapter receives the list.
 * isInitializingContent is true while content is built and becomes false once the adapter has its
 * data.
 */
package com.evmetia.medinav3.search;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.DbQuery;
import com.evmetia.medinav3.data.staff.dao.StaffDao;
import com.evmetia.medinav3.ui.BaseAppActivity;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.evmetia.sdk.data.utils.DbHelper;
import com.evmetia.sdk.data.utils.DbQueryHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchListFragment3 extends SearchListBaseFragment {
    private static final String TAG = SearchListFragment3.class.getSimpleName();

    private SearchListAdapter3 adapterSearchList;

    private boolean isInitializingContent = false;

    @Override
    int getLayoutId() {
        return R.layout.fragment_search_list;
    }

    /**
     * Order matters: params must be read before initViews uses the title, and the adapter must
     * exist before initContent hands it data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        initParams(getArguments());
        initViews(rootView);
        initContent();

        return rootView;
    }

    private void initViews(View rootView) {
        if (!TextUtils.isEmpty(paramActionBarTitle)) ((BaseAppActivity) getActivity()).setActionBarTitle(paramActionBarTitle);

        RecyclerView listSearchItems = (RecyclerView) rootView.findViewById(R.id.listSearchItems);
        listSearchItems.setLayoutManager(new LinearLayoutManager(getActivity()));
        listSearchItems.addItemDecoration(new DividerItemDecoration(App.get(), DividerItemDecoration.VERTICAL));
        // Any change in scroll state hides the keyboard so that it does not cover the list.
        listSearchItems.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                SysHelper.hideSoftKeyboard(getActivity());
            }
        });

        adapterSearchList = new SearchListAdapter3();
        adapterSearchList.setOnItemSelectedListener(new SearchListAdapter3.OnItemSelectedListener() {
            @Override
            public void onItemSelected(SearchListItem item) {
                SearchListFragment3.this.onSearchListItemClicked(item);
            }
        });
        listSearchItems.setAdapter(adapterSearchList);

        EditText editSearchPlace = (EditText) rootView.findViewById(R.id.editSearchPlace);
        editSearchPlace.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit reruns the adapter's filter with the full current text; a null filter
                // leaves the list unfiltered.
                Filter searchFilter = adapterSearchList.getFilter();
                if (searchFilter != null) searchFilter.filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editSearchPlace.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key only dismisses the keyboard, as filtering already follows each
                // keystroke; other actions return false so default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    SysHelper.hideSoftKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });
    }

    private void initContent() {
        isInitializingContent = true;
        // reset the item list
        itemList.clear();

        // fill the list with places
        if (!TextUtils.isEmpty(paramQueryKey)) {
            DbQuery query = App.helper().getQueryFromKey(paramQueryKey);

            // An unknown query key closes the screen, since there is nothing to list.
            if (query == null) {
                Log.e(TAG, "Could not find query for key:" + paramQueryKey);
                getActivity().finish();
                return;
            }

            // add the venue ID as query param
            query.addOrUpdateParam(DB_VENUE_ID_COLUMN, App.helper().getSelectedVenue().getID().toString());

            // A second query key means this screen lists groups; the base class starts the chosen
            // group's search on tap.
            if (!TextUtils.isEmpty(paramQueryKey2)) {
                initContent2ndLevel(query);
                isInitializingContent = false;
            }
            else {
                initContent1stLevel(query);
            }
        }
        else if (paramPlaceTypes != null) {
            // With no query key, places are loaded from the venue by place type instead.
            initContent1stLevel(null);
        }
    }

    /**
     * Each group becomes a FIRST_LEVEL_ITEM row holding the group title, with its level2Key value
     * as the second-level key.
     */
    private void initContent2ndLevel(DbQuery query) {
        List<SearchListItem> groups = get2ndLevelGroupsFromQuery(query);
        for (SearchListItem group : groups)
        {
            SearchListItem item = new SearchListItem();
            item.setType(SearchListItem.ItemType.FIRST_LEVEL_ITEM);
            item.setSectionTitle(group.getSectionTitle());
            item.setSecondLevelKey(group.getId());

            itemList.add(item);
        }
        adapterSearchList.setData(itemList);
    }

    /**
     * Runs the query synchronously and returns one item per row. A model name containing staff
     * selects a staff DAO on a database file named after the model plus .db; any other model, or
     * none, queries the selected map.
     */
    public List<SearchListItem> get2ndLevelGroupsFromQuery(DbQuery query) {
        List<SearchListItem> groups = new ArrayList<>();
        String sql = query.getQueryWithParams();

        if (!TextUtils.isEmpty(query.getModel()) && query.getModel().contains("staff")) {
            DbHelper helper = App.factory().buildDbHelper(App.get(), query.getModel() + ".db");
            StaffDao dao = new StaffDao(helper);
            dao.query(sql, get2ndLevelGroupsFromCursor(groups));
        } else {
            int mapId = App.helper().getSelectedMapId();
            MapDao dao = new MapDao(mapId);
            dao.query(sql, get2ndLevelGroupsFromCursor(groups));
        }
        return groups;
    }

    private DbQueryHandler get2ndLevelGroupsFromCursor(final List<SearchListItem> groupItems) {
        return new DbQueryHandler() {
            public void onNewCursor(Cursor cursor) {
                // Reads the rows in order and closes the cursor after the last one.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String id = null;

                    // A missing level2Key column is logged and the group is still added with a
                    // null ID; the finally block also advances the cursor, so the row is not read
                    // again.
                    try {
                        id = cursor.getString(cursor.getColumnIndexOrThrow("level2Key"));
                    } catch (Exception e1) {
                        Log.w(TAG, "No id available for group " + title);
                    } finally {
                        SearchListItem group = new SearchListItem();
                        group.setId(id);
                        group.setSectionTitle(title);
                        groupItems.add(group);
                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }
        };
    }

    /* called when loading a list where the first level is places in a list format */
    private void initContent1stLevel(DbQuery query) {
        // A second-level key narrows the query to a single group's level2Key value.
        if (!TextUtils.isEmpty(paramSecondLevelKey)) {
            query.addOrUpdateParam("level2Key", paramSecondLevelKey);
        }
        // A null query means places come from the selected map by venue and configured place
        // types; otherwise the query supplies them.
        List<Place> lstPlaces = query == null ? new MapDao(App.helper().getSelectedMapId())
                .getPlacesInVenueByLocationType(App.helper().getSelectedVenue().getID(), paramPlaceTypes)
                : App.helper().getPlacesFromQuery(query);

        // Sort if the list is of staff
        if (query != null && !TextUtils.isEmpty(query.getModel()) && query.getModel().contains("staff")) Collections.sort(lstPlaces);

        // The split keeps each section in the incoming order.
        List<Place> lstInside = new ArrayList<>();
        List<Place> lstOutside = new ArrayList<>();
        for (Place place : lstPlaces) {
            if (place.isInside()) {
                lstInside.add(place);
            } else {
                lstOutside.add(place);
            }
        }

        // A section without places gets no header.
        if (!lstInside.isEmpty()) {
            itemList.add(buildListItemHeader(getString(R.string.indoor)));
            itemList.addAll(buildPlaceItemList(lstInside));
        }

        if (!lstOutside.isEmpty()) {
            itemList.add(buildListItemHeader(getString(R.string.outdoor)));
            itemList.addAll(buildPlaceItemList(lstOutside));
        }

        LocationCoordinate currentLocation = LocationUtils.getLastLocation(getActivity(), true);

        List<String> mapIds = new ArrayList<>();
        Map<String, SearchListItem> itemsByMapId = new HashMap<>();

        final List<SearchListItem> itemsWithDistance = new ArrayList<>();

        // Distances are requested only when a last location exists and distance types were given.
        if (currentLocation != null && paramPlaceTypesWithDistance != null && !paramPlaceTypesWithDistance.isEmpty()) {
            for (SearchListItem item : itemList) {
                if (!item.isSectionHeader()) {
                    // The item's numeric location type is wrapped in a PlaceLocationType before it
                    // is checked against the distance types.
                    PlaceLocationType placeLocationType = new PlaceLocationType(item.getPlace().getLocationType().intValue());

                    if (paramPlaceTypesWithDistance.contains(placeLocationType)) {
                        String mapId = item.getPlace().getMapID();

                        // Only the first item per map ID is sent, since the map-level calculation
                        // reports by map ID; later items with that ID are logged and shown without
                        // a distance.
                        if (!mapIds.contains(mapId)) {
                            mapIds.add(item.getPlace().getMapID());
                            itemsByMapId.put(item.getPlace().getMapID(), item);

                            itemsWithDistance.add(item);
                        } else {
                            Log.e(TAG, "Map ID already exists: " + mapId);
                        }
                    }
                }
            }
        }

        // With qualifying items, the adapter gets no data until the distances arrive; otherwise it
        // is filled at once.
        if (itemsWithDistance.size() > 0) {
            calculateDistances(currentLocation, mapIds, itemsByMapId, new OnDistanceCalculatedListener() {
                @Override
                public void onDistanceCalculated() {
                    adapterSearchList.setData(itemList);
                    isInitializingContent = false;
                }
            });
        }
        else {
            adapterSearchList.setData(itemList);
            isInitializingContent = false;
        }
    }
}
