/*
 * Backs a filterable expandable list of search results in which section headers and place-type
 * groups form the group rows and places or staff form the child rows. setData stores the groups
 * and, for each non-header group, splits the matching children into an inside map and an outside
 * map keyed by place type. Each group reads its children from one map, chosen by its own inside
 * flag. getFilter returns null until setData has run, because the ItemFilter is only built there.
 * The filter snapshots the data at that point and later swaps filtered copies into the same three
 * collections that the view methods read.
 */
package com.evmetia.medinav3.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.utils.ImageUtils;
import com.evmetia.sdk.core.model.Building;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.evmetia.sdk.data.utils.DbHelper;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Group and child ids are plain positions, and hasStableIds is false, so after filtering or
 * setData the list view matches rows by position only.
 */
public class SearchGroupedListAdapter3 extends BaseExpandableListAdapter implements Filterable {

    private static final String TAG = SearchGroupedListAdapter3.class.getSimpleName();

    /**
     * Called with the child whose row was tapped; the click handler is attached in getChildView.
     */
    public interface OnItemSelectedListener {
        public void onItemSelected(SearchListItem item);
    }

    /**
     * Holds section headers and place-type groups in display order; setData and publishResults
     * clear and refill it in place rather than replacing it.
     */
    private final List<SearchListGroupItem> groupList = new ArrayList<>();
    /**
     * Maps a place type to its inside children; a group with isInside true reads its children only
     * from here.
     */
    private final Map<PlaceLocationType, List<SearchListItem>> insideChildMap = new HashMap<>();
    private final Map<PlaceLocationType, List<SearchListItem>> outsideChildMap = new HashMap<>();
    /**
     * Caches icon drawables decoded from the image database, keyed by icon URL, for the adapter's
     * lifetime; setData does not clear it.
     */
    private Map<String, Drawable> groupIconImageMap = new HashMap<>();

    /**
     * Rebuilt by each setData call and null before the first one.
     */
    private ItemFilter filter;
    private OnItemSelectedListener onItemSelectedListener;

    /**
     * Bound to the map id that is selected when the adapter is built, and used for the
     * constructor's caches and for resolving staff places.
     */
    private final MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
    /**
     * Building and floor lookups keyed by integer id, filled once so getPlaceDescription needs no
     * database query per row.
     */
    private final SparseArray<Building> buildingCache;
    private final SparseArray<Floor> floorCache;
    /**
     * Opened on the images.db database, which ImageUtils reads to find stored icon bytes.
     */
    private final DbHelper imageDbHelper;

    /**
     * Loads every building and floor of the selected map into the caches up front; a building or
     * floor added later is not seen until a new adapter is built.
     */
    @SuppressWarnings("Convert2streamapi")
    SearchGroupedListAdapter3() {
        List<Building> buildings = mapDao.getBuildings();
        buildingCache = new SparseArray<>();
        for (Building building : buildings) {
            buildingCache.put(building.getId(), building);
        }

        List<Floor> floors = mapDao.getFloors();
        floorCache = new SparseArray<>();
        for (Floor floor : floors) {
            floorCache.put(floor.getId(), floor);
        }

        imageDbHelper = new DbHelper(App.get(), "images.db");
    }

    /**
     * Replaces all data and shows it unfiltered, because the new ItemFilter starts from the full
     * lists and no constraint is reapplied here. Each non-header group scans the whole child list,
     * so the cost is groups × children.
     */
    @SuppressWarnings("Convert2streamapi")
    void setData(List<SearchListGroupItem> groups, List<SearchListItem> children) {

        groupList.clear();
        groupList.addAll(groups);

        insideChildMap.clear();
        outsideChildMap.clear();

        // Section headers get no map entry, so getChildrenCount returns 0 for them through its
        // null check.
        for (SearchListGroupItem group : groups) {
            if (group.isSectionHeader())
                continue;

            // Category has no values, put an empty list in the map
            List<SearchListItem> childInsideList = new ArrayList<>();
            List<SearchListItem> childOutsideList = new ArrayList<>();
            for (SearchListItem item : children) {
                if (item.isSectionHeader()) continue;
                // A child belongs to a group when its place's location type equals the id of the
                // group's place type. For example, with type id 4, only children whose place has
                // location type 4 are kept, split by the place's isInside flag.
                if (item.getPlace().getLocationType() == group.getPlaceType().getId()) {
                    if (item.getPlace().isInside())
                        childInsideList.add(item);
                    else
                        childOutsideList.add(item);
                }
            }

            // Both maps get an entry for the type, even an empty one, so getChild finds a non-null
            // list for any non-header group after setData.
            insideChildMap.put(group.getPlaceType(), childInsideList);
            outsideChildMap.put(group.getPlaceType(), childOutsideList);
        }

        // The filter copies the current collections now, so later filtering always starts from
        // this data even after publishResults has cut the adapter's lists down.
        filter = new ItemFilter(this, groupList, insideChildMap, outsideChildMap);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    /**
     * A group with no map entry, such as a section header, counts 0 children instead of failing.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        SearchListGroupItem item = groupList.get(groupPosition);

        PlaceLocationType placeType = item.getPlaceType();
        List<SearchListItem> childList = item.isInside() ? insideChildMap.get(placeType) : outsideChildMap.get(placeType);

        return childList == null ? 0 : childList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    /**
     * Throws NullPointerException if the group has no list in its map, which holds for section
     * headers.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        SearchListGroupItem item = groupList.get(groupPosition);
        PlaceLocationType placeType = item.getPlaceType();
        List<SearchListItem> childList = item.isInside() ? insideChildMap.get(placeType) : outsideChildMap.get(placeType);
        return Objects.requireNonNull(childList).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * False because positions shift whenever a filter result or new data replaces the lists.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Returns null before the first setData call.
     */
    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * A fresh view is inflated on each call instead of reusing convertView, so a recycled header
     * layout is never bound as a group row or the other way round.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final SearchListGroupItem group = (SearchListGroupItem) getGroup(groupPosition);

        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Headers show only their title, with no icon or distance.
        if (group.isSectionHeader()) {
            if (inflater != null) convertView = inflater.inflate(R.layout.item_search_list_header, parent, false);
            TextView txtSearchListHeader = convertView.findViewById(R.id.txtSearchListHeader);
            txtSearchListHeader.setText(group.getSectionTitle());
        } else {
            if (inflater != null) convertView = inflater.inflate(R.layout.item_search_list_group, parent, false);

            // The icon view is only touched when the group has an icon URL; otherwise it keeps the
            // layout's default state.
            final ImageView imgSearchListGroupIcon = convertView.findViewById(R.id.imgSearchListGroupIcon);
            if (!TextUtils.isEmpty(group.getIconUrl())) {
                Drawable iconDrawable = null;
                String iconUrl = group.getIconUrl();

                if (!TextUtils.isEmpty(iconUrl)) {
                    // Prefer the cached drawable, then the image stored in the local database
                    iconDrawable = groupIconImageMap.get(iconUrl);
                    // Icon lookup runs memory cache first, then bytes stored in the image
                    // database; a decoded bitmap is cached so later binds skip the database and
                    // decoding.
                    if (iconDrawable == null) {
                        byte[] image = ImageUtils.getImage(imageDbHelper, iconUrl);
                        if (image == null) {
                            Log.e(TAG, "Image missing, will download: " + iconUrl);
                        } else {
                            Bitmap bitmap = ImageUtils.getBitmapFromBytes(image);
                            if (bitmap != null) {
                                Resources res = App.get().getResources();
                                iconDrawable = new BitmapDrawable(res, bitmap);
                                groupIconImageMap.put(iconUrl, iconDrawable);
                            } else {
                                Log.e(TAG, "Invalid bitmap: " + iconUrl);
                            }
                        }
                    }
                }

                // When neither cache gives a drawable, a bundled default is chosen by whether the
                // place type is for staff.
                if (iconDrawable == null) {
                    if (group.getPlaceType().isStaff()) {
                        iconDrawable = App.get().getResources().getDrawable(R.drawable.app_search_list_staff_icon);
                    } else {
                        iconDrawable = App.get().getResources().getDrawable(R.drawable.app_search_list_patient_services_icon);
                    }
                }

                final Drawable finalIconDrawable = iconDrawable;
                // The first load uses only Picasso's local cache (OFFLINE policy). The resolved
                // drawable serves as both placeholder and error image, so the row shows something
                // whatever the outcome.
                Picasso.get().load(group.getIconUrl())
                        .placeholder(iconDrawable)
                        .error(iconDrawable)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(imgSearchListGroupIcon, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception ex) {
                                // Not in the offline cache, load it from the network
                                Picasso.get().load(group.getIconUrl())
                                        .placeholder(finalIconDrawable)
                                        .error(finalIconDrawable)
                                        .into(imgSearchListGroupIcon, new com.squareup.picasso.Callback() {
                                            @Override
                                            public void onSuccess() {
                                            }

                                            @Override
                                            public void onError(Exception ex2) {
                                                // A failure is logged only while the network is up
                                                // and the message does not contain HTTP 504, so
                                                // offline failures and that status leave the log
                                                // quiet.
                                                if (SysHelper.isNetworkAvailable(App.get())) {
                                                    if (ex2.getMessage() == null || !ex2.getMessage().contains("HTTP 504"))
                                                        Log.e(TAG, "Error downloading group icon -> " + group.getGroupTitle() + " with URL: " + group.getIconUrl(), ex2);
                                                }
                                            }
                                        });
                            }
                        });
                imgSearchListGroupIcon.setVisibility(View.VISIBLE);
            }

            TextView txtSearchListGroupName = convertView.findViewById(R.id.txtSearchListGroupName);
            txtSearchListGroupName.setText(group.getGroupTitle());

            final TextView txtSearchListGroupDistance = convertView.findViewById(R.id.txtSearchListGroupDistance);

            // The group's distance is taken from its first child, read from the same map that
            // getChildrenCount uses.
            SearchListGroupItem item = groupList.get(groupPosition);
            PlaceLocationType placeType = item.getPlaceType();
            List<SearchListItem> childList = item.isInside() ? insideChildMap.get(placeType) : outsideChildMap.get(placeType);

            if (childList == null || childList.isEmpty()) {
                txtSearchListGroupDistance.setVisibility(View.INVISIBLE);
            } else {
                // Show the distance of the first child
                SearchListItem listItem = childList.get(0);
                if (listItem == null || Double.isNaN(listItem.getDistance())) {
                    txtSearchListGroupDistance.setVisibility(View.INVISIBLE);
                } else {
                    txtSearchListGroupDistance.setVisibility(View.VISIBLE);
                    // Formats to one decimal in the default locale with a unit suffix. For
                    // example, 12.345 with unit feet gives 12.3ft, any other unit gives 12.3m, and
                    // a comma locale gives 12,3ft.
                    String txtDistance = (listItem.getDistanceUnit().equals("feet") ? String.format(Locale.getDefault(), "%.1f", listItem.getDistance()) + "ft" : String.format(Locale.getDefault(), "%.1f", listItem.getDistance()) + "m");
                    txtSearchListGroupDistance.setText(txtDistance);
                }
            }
        }

        return convertView;
    }

    /**
     * convertView is reused when given, and every field is rebound below. The info text stays
     * empty for any child type other than PLACE or STAFF.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final SearchListItem child = (SearchListItem) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) convertView = inflater.inflate(R.layout.item_search_list, parent, false);
        }

        String name = "";
        String info = "";

        switch (child.getType()) {
            case PLACE:
                name = child.getPlace().getName();
                info = getPlaceDescription(child.getPlace());
                break;
            case STAFF:
                // A staff row shows the place of its first prime entry whose details carry a
                // map_id that resolves to a place in the selected venue.
                name = child.getStaff().getConcatenatedListingName();

                try {
                    if (child.getStaff().jsonConfigPlaces != null) {
                        for (int i = 0; i < child.getStaff().jsonConfigPlaces.length(); i++) {
                            org.json.JSONObject placeJson = child.getStaff().jsonConfigPlaces.getJSONObject(i);

                            // Make sure it's the primary place
                            boolean isPrime = (placeJson.getJSONObject("link").optInt("is_prime", 0) == 1);
                            if (isPrime) {
                                org.json.JSONObject locationJson = placeJson.getJSONObject("details");
                                String mapID = locationJson.optString("map_id", "");
                                if (!TextUtils.isEmpty(mapID)) {
                                    // Get place
                                    Place place = mapDao.getPlaceInVenueByMapId(App.helper().getSelectedVenue().getID(), mapID);
                                    if (place != null) {
                                        // Use the place if found
                                        info = getPlaceDescription(place);
                                        // Leaves the for loop at the first resolved place; the
                                        // switch is left by the break after the try.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception jsonEx) {
                    // Ignore
                }
                // Any JSON or lookup exception leaves info as it was, so the row shows its name
                // with the info line hidden.
                break;
        }

        // Throws if no inflater was available and no convertView was passed.
        TextView txtSearchListItemName = Objects.requireNonNull(convertView).findViewById(R.id.txtSearchListItemName);
        txtSearchListItemName.setText(name);

        TextView txtSearchListItemInfo = convertView.findViewById(R.id.txtSearchListItemInfo);
        if (!TextUtils.isEmpty(info)) {
            txtSearchListItemInfo.setText(info);
            txtSearchListItemInfo.setVisibility(View.VISIBLE);
        } else {
            txtSearchListItemInfo.setVisibility(View.INVISIBLE);
        }

        TextView txtSearchListItemDistance = convertView.findViewById(R.id.txtSearchListItemDistance);
        // NaN marks an unknown distance, which hides the field; INVISIBLE keeps its space so the
        // row layout does not shift.
        if (!Double.isNaN(child.getDistance())) {
            txtSearchListItemDistance.setText(child.getDistanceUnit().equals("feet") ? String.format(Locale.getDefault(), "%.1f", child.getDistance()) + "ft" : String.format(Locale.getDefault(), "%.1f", child.getDistance()) + "m");
            txtSearchListItemDistance.setVisibility(View.VISIBLE);
        } else {
            txtSearchListItemDistance.setVisibility(View.INVISIBLE);
        }

        ViewGroup layoutSearchListItem = convertView.findViewById(R.id.layoutSearchListItem);
        // A new listener is set on every bind, so a recycled view always reports the child it was
        // last bound to.
        layoutSearchListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemSelectedListener != null)
                    onItemSelectedListener.onItemSelected(child);
            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * Builds building - floor text from the cached floor and building, with fallbacks when parts
     * are missing.
     */
    private String getPlaceDescription(Place place) {
        String floorId = place.getFloorID();
        // A place without a floor id gets no description at all.
        if (floorId != null) {
            String floorDescription = place.getAddress();
            String buildingDescription = "";
            String floorID = place.getFloorID();
            Floor floor = null;
            Building building = null;

            if (!TextUtils.isEmpty(floorID)) {
                // The floor id must be a decimal integer string, or Integer.valueOf throws.
                int floorId2 = Integer.valueOf(floorID);
                floor = floorCache.get(floorId2);
            }

            // When the floor is found, its name replaces the place address as the floor text, and
            // its building id picks the building.
            if (floor != null) {
                floorDescription = floor.getName();
                building = buildingCache.get(floor.getBuildingId());
            }

            if (building != null) {
                buildingDescription = building.getName();
            }

            // A non-empty pavilion value overrides the building name.
            String pavilionDescription = place.getConfigPavilion();
            if (!TextUtils.isEmpty(pavilionDescription))
                buildingDescription = pavilionDescription;

            // The building part is kept only when it is non-empty, a building was found and that
            // building's map id is not outside. For example, North with Level 2 gives North -
            // Level 2, while the same floor in the outside building gives Level 2. A pavilion
            // without a found building is dropped.
            if (!TextUtils.isEmpty(buildingDescription) && building != null && !building.getMapId().equalsIgnoreCase("outside"))
                buildingDescription += " - ";
            else
                buildingDescription = "";

            // If both the floor name and the address are empty, the place's map id is shown.
            if (TextUtils.isEmpty(floorDescription))
                floorDescription = place.getMapID();

            return buildingDescription + floorDescription;
        } else {
            return "";
        }
    }

    /**
     * Keeps the full data from setData and, for each constraint, builds filtered copies that
     * publishResults writes into the adapter.
     */
    class ItemFilter extends Filter {

        private final SearchGroupedListAdapter3 adapter;
        private final List<SearchListGroupItem> originalGroupList;
        private final List<SearchListGroupItem> filteredGroupList;
        private final Map<PlaceLocationType, List<SearchListItem>> originalInsideChildMap;
        private final Map<PlaceLocationType, List<SearchListItem>> filteredInsideChildMap;
        private final Map<PlaceLocationType, List<SearchListItem>> originalOutsideChildMap;
        private final Map<PlaceLocationType, List<SearchListItem>> filteredOutsideChildMap;

        /**
         * Copies the given list and maps into new containers, so later clears of the adapter's
         * collections do not empty these originals. The child lists themselves are shared, not
         * copied.
         */
        ItemFilter(SearchGroupedListAdapter3 adapter, List<SearchListGroupItem> groupList, Map<PlaceLocationType, List<SearchListItem>> insideChildMap, Map<PlaceLocationType, List<SearchListItem>> outsideChildMap) {
            this.adapter = adapter;
            originalGroupList = new ArrayList<>();
            originalGroupList.addAll(groupList);
            filteredGroupList = new ArrayList<>();

            originalInsideChildMap = new HashMap<>();
            originalInsideChildMap.putAll(insideChildMap);
            filteredInsideChildMap = new HashMap<>();

            originalOutsideChildMap = new HashMap<>();
            originalOutsideChildMap.putAll(outsideChildMap);
            filteredOutsideChildMap = new HashMap<>();
        }

        /**
         * Android's Filter runs this off the main thread and then passes the result to
         * publishResults on the main thread.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            filteredGroupList.clear();
            filteredInsideChildMap.clear();
            filteredOutsideChildMap.clear();

            FilterResults filterResults = new FilterResults();

            // An empty or null constraint restores everything, including groups with no children.
            if (TextUtils.isEmpty(constraint)) {
                filteredGroupList.addAll(originalGroupList);
                filteredInsideChildMap.putAll(originalInsideChildMap);
                filteredOutsideChildMap.putAll(originalOutsideChildMap);
            } else {
                // Matching is a case-insensitive substring test; the constraint is trimmed, so
                // surrounding spaces are ignored.
                constraint = constraint.toString().toLowerCase().trim();

                // Remembers the latest header seen on each side, so a matching group brings in the
                // header that came before it in the original order.
                SearchListGroupItem insideHeader = null, outsideHeader = null;
                for (SearchListGroupItem group : originalGroupList) {
                    if (group.isSectionHeader()) {
                        if (group.isInside())
                            insideHeader = group;
                        else
                            outsideHeader = group;
                        continue;
                    }

                    if (group.isInside()) {
                        List<SearchListItem> insideList = originalInsideChildMap.get(group.getPlaceType());
                        if (insideList != null) {
                            for (SearchListItem child : insideList) {
                                // A child matches when its place name, tags or map id contains the
                                // constraint. For example, "lab" matches a place named Main
                                // Laboratory.
                                if ((!TextUtils.isEmpty(child.getPlace().getName()) && child.getPlace().getName().toLowerCase().contains(constraint))
                                        || (!TextUtils.isEmpty(child.getPlace().getTags()) && child.getPlace().getTags().toLowerCase().contains(constraint))
                                        || (!TextUtils.isEmpty(child.getPlace().getMapID()) && child.getPlace().getMapID().toLowerCase().contains(constraint))) {

                                    // The header is added just before the first matching group on
                                    // its side, and the contains checks keep headers and groups
                                    // from being added twice.
                                    if (insideHeader != null && !filteredGroupList.contains(insideHeader))
                                        filteredGroupList.add(insideHeader);

                                    if (!filteredGroupList.contains(group))
                                        filteredGroupList.add(group);

                                    if (!filteredInsideChildMap.containsKey(group.getPlaceType()))
                                        filteredInsideChildMap.put(group.getPlaceType(), new ArrayList<>());

                                    // Matching children are added in their original order; groups
                                    // with no match are left out together with their list.
                                    Objects.requireNonNull(filteredInsideChildMap.get(group.getPlaceType())).add(child);
                                }
                            }
                        }
                    }

                    // Outside groups are handled the same way, using the outside header and maps.
                    if (!group.isInside()) {
                        List<SearchListItem> outsideList = originalOutsideChildMap.get(group.getPlaceType());
                        if (outsideList != null) {
                            for (SearchListItem child : outsideList) {
                                if ((!TextUtils.isEmpty(child.getPlace().getName()) && child.getPlace().getName().toLowerCase().contains(constraint))
                                        || (!TextUtils.isEmpty(child.getPlace().getTags()) && child.getPlace().getTags().toLowerCase().contains(constraint))
                                        || (!TextUtils.isEmpty(child.getPlace().getMapID()) && child.getPlace().getMapID().toLowerCase().contains(constraint))) {

                                    if (outsideHeader != null && !filteredGroupList.contains(outsideHeader))
                                        filteredGroupList.add(outsideHeader);

                                    if (!filteredGroupList.contains(group))
                                        filteredGroupList.add(group);

                                    if (!filteredOutsideChildMap.containsKey(group.getPlaceType()))
                                        filteredOutsideChildMap.put(group.getPlaceType(), new ArrayList<>());

                                    Objects.requireNonNull(filteredOutsideChildMap.get(group.getPlaceType())).add(child);
                                }
                            }
                        }
                    }
                }
            }

            // The results are copied into new collections because the filter's working lists are
            // cleared on its next run, which may happen while the main thread is still reading the
            // last result.
            Object filteredValues[] = new Object[3];
            filteredValues[0] = new ArrayList<>(filteredGroupList);
            filteredValues[1] = new HashMap<>(filteredInsideChildMap);
            filteredValues[2] = new HashMap<>(filteredOutsideChildMap);

            filterResults.values = filteredValues;
            // The count includes headers, since it is the size of the group list.
            filterResults.count = filteredGroupList.size();

            return filterResults;
        }

        /**
         * Replaces the adapter's contents in place, so the view methods see the filtered groups
         * and maps right after the refresh call.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null) {
                // The adapter's collections are cleared before refilling, because the maps may
                // hold types that the new result leaves out.
                adapter.groupList.clear();
                adapter.insideChildMap.clear();
                adapter.outsideChildMap.clear();

                Object filteredValues[] = (Object[]) results.values;
                if (filteredValues != null) {
                    if (filteredValues[0] != null)
                        adapter.groupList.addAll((List<SearchListGroupItem>) filteredValues[0]);

                    if (filteredValues[1] != null)
                        adapter.insideChildMap.putAll((Map<PlaceLocationType, List<SearchListItem>>) filteredValues[1]);

                    if (filteredValues[2] != null)
                        adapter.outsideChildMap.putAll((Map<PlaceLocationType, List<SearchListItem>>) filteredValues[2]);

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
