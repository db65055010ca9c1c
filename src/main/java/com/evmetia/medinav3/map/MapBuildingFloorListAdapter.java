/*
 * Drives a RecyclerView list for switching between floors or between buildings, with the current
 * item moved to the top and a special option entry added. setFloorList or setBuildingList replaces
 * the shown items and stores the current selection in currentObject. onBindViewHolder passes that
 * selection to the holder's bindFloor or bindBuilding so the row can be highlighted. A click on an
 * item's name goes back through the OnClickListener with the bound Floor or Building, including
 * option entries whose negative ids are SHOW_CAMPUS_MAP or SHOW_GOOGLE_MAPS.
 */
package com.evmetia.medinav3.map;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.sdk.core.model.Building;
import com.evmetia.sdk.core.model.Floor;

import java.util.ArrayList;
import java.util.List;

/**
 * The class represents the list of floors or buildings for
 * switch options in the map screen
 */
public class MapBuildingFloorListAdapter extends RecyclerView.Adapter {

    /**
     * Holds Floor or Building objects; onBindViewHolder picks the bind method for each item by its
     * type.
     */
    private List<Object> objectList = new ArrayList<>();
    private BuildingFloorViewHolder.OnClickListener onClickListener;
    /**
     * After setFloorList this is a Floor, possibly null; after setBuildingList it is a String map
     * id. onBindViewHolder casts it to match the item type, so the two list kinds must not be
     * mixed.
     */
    private Object currentObject;
    /**
     * Negative ids mark the option entries, so they can be told apart from real floors and
     * buildings, and they are always drawn highlighted.
     */
    public static final int SHOW_CAMPUS_MAP = -1;
    public static final int SHOW_GOOGLE_MAPS = -2;


    public MapBuildingFloorListAdapter(Context context, List<Floor> objectList, Floor currentFloor) {
        setFloorList(context, objectList, currentFloor);
    }

    public MapBuildingFloorListAdapter(Context context, List<Building> objectList, String currentBuildingMaoId) {
        setBuildingList(context, objectList, currentBuildingMaoId);
    }

    @Override
    public BuildingFloorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_floor_list_recycler_view, parent, false);
        // The listener is captured when a holder is created, so setOnClickListener has to be
        // called before holders are created for those holders to report clicks.
        return new BuildingFloorViewHolder(v, onClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BuildingFloorViewHolder viewHolder = (BuildingFloorViewHolder) holder;
        Object item = objectList.get(position);
        if (item instanceof Floor) {
            viewHolder.bindFloor((Floor) item, (Floor) currentObject);
        } else if (item instanceof Building) {
            viewHolder.bindBuilding((Building) item, (String) currentObject);
        }
    }

    @Override
    public int getItemCount() {
        return objectList.size();
    }

    public void setOnClickListener(BuildingFloorViewHolder.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Method provide an array of floor to be shown in the list, the selected floor will be reorganized on top
     * @param context - Context
     * @param floorList - List<Floor>
     * @param currentFloor - Floor
     */
    public void setFloorList(Context context, List<Floor> floorList, Floor currentFloor) {
        objectList.clear();

        currentObject = currentFloor;
        // With no current floor the list is shown unchanged, with no reordering and no option
        // entry.
        if (currentFloor != null) {
            Integer selectedFloorIndex = null;
            String currentDisplayName = currentFloor.getDisplayLabel();

            if (!floorList.isEmpty()) {

                // Matches by display label, not by identity. The loop does not stop early, so with
                // duplicate labels the last match is the one removed.
                for (int i = 0; i < floorList.size(); i++) {
                    if (floorList.get(i).getDisplayLabel().equals(currentDisplayName)) {
                        selectedFloorIndex = i;
                    }
                }

                // The caller's list is changed in place: the match is removed, the current floor
                // is inserted at index 0 and the switch-back option is appended. For example, [G,
                // 1, 2] with current floor 1 becomes [1, G, 2, back].
                if (selectedFloorIndex != null) floorList.remove((int) selectedFloorIndex);

            }

            floorList.add(0, currentFloor);
            floorList.add(getFloorOptionToCloseList(context));
        }
        objectList.addAll(floorList);
        notifyDataSetChanged();
    }

    /**
     * Method provide an array of building to be shown in the list, the current building will be reorganized on top
     * @param context - Context
     * @param buildingList - List<Building>
     * @param currentBuildingId - String
     */
    public void setBuildingList(Context context, List<Building> buildingList, String currentBuildingId) {
        objectList.clear();

        // An empty or null id is treated as the "outside" map id, so the campus entry is matched
        // when present.
        currentObject = currentBuildingId;
        if (TextUtils.isEmpty(currentBuildingId)) {
            currentObject = "outside";
        }

        Integer campusBuildingIndex = null;
        Building campusBuilding = null;

        if (!buildingList.isEmpty()) {

            for (int i = 0; i < buildingList.size(); i++) {
                if (buildingList.get(i).getMapId().equals(currentObject)) {
                    campusBuildingIndex = i;
                    break;
                }
            }

            // The first building whose map id equals the current one is moved to the top of the
            // caller's list, which is changed in place.
            if (campusBuildingIndex != null) {
                campusBuilding = buildingList.remove((int) campusBuildingIndex);
            }
        }

        if (campusBuilding != null) {
            buildingList.add(0, campusBuilding);
        }

        // The Google Maps option is added only when a building id was given, not for the "outside"
        // campus view.
        if (!TextUtils.isEmpty(currentBuildingId)) {
            buildingList.add(getBuildingOptionToSwitchToGoogleMaps(context));
        }

        objectList.addAll(buildingList);
        notifyDataSetChanged();
    }

    /**
     * The method provide a special item that will say Close and could be clicked to close the dialog
     * @param context - Context
     * @return newly created Floor instance
     */
    private Floor getFloorOptionToCloseList(Context context) {

        // The SHOW_CAMPUS_MAP id lets the click listener recognise this entry, and bindFloor draws
        // it highlighted with the layer icon hidden.
        Floor closeOption = new Floor();
        closeOption.setId(SHOW_CAMPUS_MAP);
        closeOption.setMapId("");
        closeOption.setName(context.getString(R.string.map_browsing_building_floor_switch_back));

        return closeOption;
    }

    /**
     * The method provide a special item that will say Close and could be clicked to close the dialog
     * @param context - Context
     * @return newly created Building instance
     */
    private Building getBuildingOptionToCloseList(Context context) {

        Building building = new Building();
        building.setId(SHOW_CAMPUS_MAP);
        building.setMapId("");
        building.setName(context.getString(R.string.map_browsing_building_floor_switch_back));

        return building;
    }

    /**
     * Marked with SHOW_GOOGLE_MAPS so the listener can tell it apart from real buildings;
     * bindBuilding highlights it because its id is negative.
     */
    private Building getBuildingOptionToSwitchToGoogleMaps(Context context) {
        Building building = new Building();
        building.setId(SHOW_GOOGLE_MAPS);
        building.setMapId("");
        building.setName(context.getString(R.string.switch_to_maps));

        return building;
    }


    /**
     * Only the name text is clickable. object holds the item bound last, so the listener receives
     * the item the row currently shows.
     */
    public static class BuildingFloorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView txtName;
        final ImageView imgLayerIcon;
        final OnClickListener onClickListener;
        private Object object;

        BuildingFloorViewHolder(View itemView, OnClickListener onClickListener) {
            super(itemView);
            this.onClickListener = onClickListener;

            txtName = itemView.findViewById(R.id.txtFloorName);
            imgLayerIcon = itemView.findViewById(R.id.imgLayerIcon);

            txtName.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onClickListener != null) onClickListener.onClick(object);
        }

        void bindFloor(Floor floor, Floor currentFloor) {

            String name = floor.getDisplayLabel();
            String currentName = currentFloor != null ? currentFloor.getDisplayLabel() : null;
            txtName.setText(name);
            object = floor;

            // Option entries (negative id) and the floor whose label matches the current one are
            // drawn bold in dark blue. The layer icon shows only when such a floor also has a
            // positive id.
            if (floor.getId() < 0 || name.equals(currentName)) {
                txtName.setTextColor(App.get().getResources().getColor(R.color.blue_dark));
                txtName.setTypeface(null, Typeface.BOLD);

                if (floor.getId() > 0)
                    imgLayerIcon.setVisibility(View.VISIBLE);
                else
                    imgLayerIcon.setVisibility(View.INVISIBLE);
            } else {
                txtName.setTextColor(App.get().getResources().getColor(R.color.map_floor_list_text));
                txtName.setTypeface(null, Typeface.NORMAL);
                imgLayerIcon.setVisibility(View.INVISIBLE);
            }
        }

        void bindBuilding(Building building, String currentBuilding) {

            // The "outside" map id stands for the campus and shows the campus string instead of
            // the building name.
            if (building.getMapId().equals("outside"))
                txtName.setText(R.string.campus);
            else {
                String name = building.getName();
                txtName.setText(name);
            }

            object = building;

            // Highlights option entries and the building whose map id equals the current one, and
            // shows the layer icon only for positive ids. Rows that are not highlighted hide the
            // icon with GONE.
            if (building.getId() < 0 || building.getMapId().equals(currentBuilding)) {
                txtName.setTextColor(App.get().getResources().getColor(R.color.blue_dark));
                txtName.setTypeface(null, Typeface.BOLD);

                if (building.getId() > 0)
                    imgLayerIcon.setVisibility(View.VISIBLE);
            } else {
                txtName.setTextColor(App.get().getResources().getColor(R.color.map_building_list_text));
                txtName.setTypeface(null, Typeface.NORMAL);
                imgLayerIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Receives the bound Floor or Building, so a caller checks its type and id to decide what
         * to do.
         */
        public interface OnClickListener {
            void onClick(Object object);
        }

    }
}
