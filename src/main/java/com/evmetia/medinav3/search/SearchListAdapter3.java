/*
 * RecyclerView adapter for a flat list of section headers and search rows, which can be places,
 * staff or first-level entries, with text filtering. The constructor caches the selected map's
 * buildings and floors by id, so a place description does not need a floor or building query for
 * each row. setData replaces the displayed list and creates an ItemFilter over its own copy.
 * Filter results replace the displayed list while that copy stays whole, so clearing the search
 * brings every item back. A click is resolved to the item at the holder's current adapter position
 * and passed to the listener.
 */
package com.evmetia.medinav3.search;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.staff.model.Staff;
import com.evmetia.sdk.core.model.Building;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.data.dao.MapDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SearchListAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Filterable {

    private final int VIEW_ITEM = 1;
    private final int VIEW_SECTION = 0;
    /**
     * The displayed list. Both setData and the filter's publishResults clear it and refill it in
     * place.
     */
    private final List<SearchListItem> itemList = new ArrayList<>();
    private final MapDao mapDao;
    /**
     * Both caches are keyed by int id and filled once in the constructor, so later map changes are
     * not seen by this adapter.
     */
    private final SparseArray<Building> buildingCache;
    private final SparseArray<Floor> floorCache;
    private OnItemSelectedListener onItemSelectedListener;
    /**
     * Stays null until setData is first called, so getFilter returns null before any data has been
     * set.
     */
    private ItemFilter filter;

    SearchListAdapter3() {
        //Init Map Dao
        mapDao = new MapDao(App.helper().getSelectedMapId());
        List<Building> buildingList = mapDao.getBuildings();
        buildingCache = new SparseArray<>();
        for (Building obj : buildingList) {
            buildingCache.put(obj.getId(), obj);
        }
        List<Floor> floorList = mapDao.getFloors();
        floorCache = new SparseArray<>();
        for (Floor obj : floorList) {
            floorCache.put(obj.getId(), obj);
        }
    }

    void setData(List<SearchListItem> items) {
        itemList.clear();
        itemList.addAll(items);
        // A new filter is built on each setData call over a copy of the new items, so filtering
        // never removes items from its own source list.
        filter = new ItemFilter(this, items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return (itemList.get(position).isSectionHeader()) ?
                VIEW_SECTION :
                VIEW_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_ITEM) {
            view = inflater.inflate(R.layout.item_search_list, parent, false);
            return new ItemViewHolder(view);
        } else { //VIEW_SECTION
            view = inflater.inflate(R.layout.item_search_list_header, parent, false);
            return new SectionViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //Sanity Check
        if (itemList.size() <= position) {
            return;
        }

        final SearchListItem item = itemList.get(position);
        if (holder instanceof SectionViewHolder) {
            SectionViewHolder sectionHolder = (SectionViewHolder) holder;
            sectionHolder.txtSearchListHeader.setText(item.getSectionTitle());
        } else { //ItemViewHolder
            String title = "";
            String info = "";
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // Staff info comes from the first linked place flagged is_prime whose non-empty map_id
            // resolves to a place in the selected venue. Any JSON error ends the search and leaves
            // info empty.
            switch (item.getType()) {
                case PLACE:
                    title = item.getPlace().getName();
                    info = getPlaceDescription(item.getPlace());
                    break;
                case STAFF:
                    title = item.getStaff().getConcatenatedListingName();
                    try {
                        if (item.getStaff().jsonConfigPlaces != null) {
                            for (int i = 0; i < item.getStaff().jsonConfigPlaces.length(); i++) {
                                JSONObject jsonLink = item.getStaff().jsonConfigPlaces.getJSONObject(i);
                                if (jsonLink.getJSONObject("link").optInt("is_prime", 0) == 1) {
                                    String primePlaceId = jsonLink.getJSONObject("details").optString(
                                            "map_id", "");
                                    if (!TextUtils.isEmpty(primePlaceId)) {
                                        Place place = mapDao.getPlaceInVenueByMapId(
                                                App.helper().getSelectedVenue().getID(),
                                                primePlaceId);
                                        if (place != null) {
                                            info = getPlaceDescription(place);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception err) {
                        //Continue anyway
                    }
                    break;
                case FIRST_LEVEL_ITEM:
                    title = item.getSectionTitle();
                    info = "";
                    break;
            }

            //Name
            itemHolder.txtSearchListItemName.setText(title);

            //Description/Info
            if (!TextUtils.isEmpty(info)) {
                itemHolder.txtSearchListItemInfo.setText(info);
                itemHolder.txtSearchListItemInfo.setVisibility(View.VISIBLE);
            } else itemHolder.txtSearchListItemInfo.setVisibility(View.INVISIBLE);

            //Distance
            if (!Double.isNaN(item.getDistance())) {
                String distance;
                if (item.getDistanceUnit().equals("feet")) {
                    distance = String.format(Locale.getDefault(), "%.1f", item.getDistance()) + "ft";
                } else {
                    distance = String.format(Locale.getDefault(), "%.1f", item.getDistance()) + "m";
                }
                itemHolder.txtSearchListItemDistance.setText(distance);
                itemHolder.txtSearchListItemDistance.setVisibility(View.VISIBLE);
            } else {
                itemHolder.txtSearchListItemDistance.setVisibility(View.INVISIBLE);
            }

            //Click Listener
            itemHolder.layoutSearchListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemSelectedListener != null) {
                        // Reads the position at click time instead of the bound position, because
                        // filtering may have moved the item since binding. NO_POSITION means the
                        // holder is being removed.
                        int clickedPosition = holder.getAdapterPosition();
                        if (clickedPosition == RecyclerView.NO_POSITION) {
                            return;
                        }
                        SearchListItem clickedItem = itemList.get(clickedPosition);
                        onItemSelectedListener.onItemSelected(clickedItem);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    /**
     * Returns an empty string when the place has no floor id. For a floor "Level 2" in building
     * "North", it gives "North - Level 2". A building whose map id is "outside" gives just "Level
     * 2", a config pavilion replaces the building name, and when no address is found the place map
     * ID is used.
     */
    private String getPlaceDescription(Place place) {
        //Get place description text
        String descPlace = "";
        if (place.getFloorID() != null) {
            String descBuilding = "";
            String descAddress = place.getAddress();
            String descPavilion = "";
            Building descBuildingObj = null;

            //Extract floor, building information
            String floorId = place.getFloorID();
            if (!TextUtils.isEmpty(floorId)) {
                //Find floor object
                Floor floor = floorCache.get(Integer.parseInt(floorId));
                if (floor != null) {
                    descAddress = floor.getName();
                    descBuildingObj = buildingCache.get(floor.getBuildingId());
                }
            }

            //Add Building/Pavilion Name
            if (descBuildingObj != null) descPavilion = descBuildingObj.getName();

            //Use config pavilion if necessary
            String configPavilionName = place.getConfigPavilion();
            if (!TextUtils.isEmpty(configPavilionName)) {
                descPavilion = configPavilionName;
            }

            if (!TextUtils.isEmpty(descPavilion)) {
                // The pavilion prefix needs a resolved building, so a config pavilion alone adds
                // no prefix.
                if (descBuildingObj != null && !descBuildingObj.getMapId().equalsIgnoreCase("outside")) {
                    descBuilding = descPavilion + " - ";
                }
            }
            if (TextUtils.isEmpty(descAddress)) {
                descAddress = place.getMapID();
            }
            descPlace = descBuilding + descAddress;
        }
        return descPlace;
    }

    /**
     * Follows the Android Filter contract: performFiltering runs on a worker thread and
     * publishResults runs on the UI thread.
     */
    static class ItemFilter extends Filter {

        private final SearchListAdapter3 adapter;
        private final List<SearchListItem> originalList;

        ItemFilter(SearchListAdapter3 adapter, List<SearchListItem> originalList) {
            super();
            this.adapter = adapter;
            this.originalList = new ArrayList<>();
            this.originalList.addAll(originalList);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final List<SearchListItem> filteredList = new ArrayList<>();
            final FilterResults results = new FilterResults();
            // Empty text returns the full original list, headers included. Any other text drops
            // headers and FIRST_LEVEL_ITEM rows, because only PLACE and STAFF rows are matched.
            if (TextUtils.isEmpty(constraint)) {
                filteredList.addAll(originalList);
            } else {
                // Matching is a lowercase substring test on the trimmed text, so "  Lab" matches a
                // place named "Main Laboratory". Places match on name, tags or map ID; staff match
                // on complete name.
                final String filterPattern = constraint.toString().toLowerCase().trim();
                for (final SearchListItem item : originalList) {
                    //Section headers are skipped
                    if (item.isSectionHeader()) {
                        if (item.getSectionTitle().equalsIgnoreCase("Indoor")) {
                        }
                        continue;
                    }

                    //Check item
                    if (item.getType() == SearchListItem.ItemType.PLACE) {
                        Place place = item.getPlace();
                        if ((!TextUtils.isEmpty(place.getName()) && place.getName().toLowerCase().contains(filterPattern))
                                || (!TextUtils.isEmpty(place.getTags()) && place.getTags().toLowerCase().contains(filterPattern))
                                || (!TextUtils.isEmpty(place.getMapID()) && place.getMapID().toLowerCase().contains(filterPattern))) {
                            filteredList.add(item);
                        }
                    } else if (item.getType() == SearchListItem.ItemType.STAFF) {
                        Staff staff = item.getStaff();
                        if ((!TextUtils.isEmpty(staff.getCompleteName()) && staff.getCompleteName().toLowerCase().contains(filterPattern))) {
                                filteredList.add(item);
                        }
                    }
                }
            }
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null) {
                adapter.itemList.clear();
                // results.values is the list built by that filter run, and its contents are copied
                // into the adapter list rather than shared.
                adapter.itemList.addAll((ArrayList<SearchListItem>) results.values);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(SearchListItem item);
    }

    /**
     * Looks up the header text view once when the holder is created, instead of on every bind.
     */
    static class SectionViewHolder extends RecyclerView.ViewHolder {

        private final TextView txtSearchListHeader;

        SectionViewHolder(View itemView) {
            super(itemView);
            txtSearchListHeader = itemView.findViewById(R.id.txtSearchListHeader);
        }

    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView txtSearchListItemName;
        private final TextView txtSearchListItemInfo;
        private final TextView txtSearchListItemDistance;
        private final ViewGroup layoutSearchListItem;

        /**
         * Each view is looked up once per holder, and onBindViewHolder then reuses them for every
         * row bound to that holder.
         */
        ItemViewHolder(View itemView) {
            super(itemView);
            txtSearchListItemName = itemView.findViewById(R.id.txtSearchListItemName);
            txtSearchListItemInfo = itemView.findViewById(R.id.txtSearchListItemInfo);
            txtSearchListItemDistance = itemView.findViewById(R.id.txtSearchListItemDistance);
            layoutSearchListItem = itemView.findViewById(R.id.layoutSearchListItem);
        }

    }

}
