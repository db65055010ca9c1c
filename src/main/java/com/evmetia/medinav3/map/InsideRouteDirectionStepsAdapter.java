/*
 * Fills a ListView with numbered indoor route-step rows, each showing the step's instruction text,
 * an optional rounded distance and a maneuver icon. The constructor reads the selected venue's
 * stored config once to choose the distance unit and builds a table from maneuver type to
 * drawable. getView then calls getInstructionWithDistance for each row's text and
 * insideMapGetManeuverIcon for its icon. Rows are recycled through a ViewHolder kept in each row
 * view's tag.
 */
package com.evmetia.medinav3.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.config.VenueConfig;
import com.evmetia.medinav3.utils.JsonUtils;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.core.utils.MathHelper;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.map.enums.FloorChangeType;
import com.evmetia.sdk.map.enums.ManeuverTypeEnum;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class represent the navigation ListView adapter showing the route step instruction
 */
class InsideRouteDirectionStepsAdapter extends ArrayAdapter<EssentialMapManager.RouteStep> {
    /**
     * The same list is handed to the ArrayAdapter superclass; getCount and getItem read this field
     * directly rather than going through the superclass.
     */
    private List<EssentialMapManager.RouteStep> objects;
    /**
     * Holds either "feet" or a venue-configured value; getInstructionWithDistance treats any value
     * other than exactly "feet" as meters.
     */
    private String distanceUnit;
    private final boolean SHOW_DURATION = false;
    /**
     * Maps a maneuver type to a drawable resource id; only types whose icon resource was found are
     * present.
     */
    private final Map<ManeuverTypeEnum, Integer> maneuverIcons = new HashMap<>();


    InsideRouteDirectionStepsAdapter(Context context, int resource, List<EssentialMapManager.RouteStep> objects) {

        super(context, resource, objects);
        this.objects = objects;

        // The venue config is loaded from the local map database and parsed from JSON once per
        // adapter. A missing config, a missing Android section or a missing unit each fall back to
        // feet.
        final int venueId = App.helper().getSelectedVenue().getID();
        final Venue venue = new MapDao().getVenue(venueId);
        final VenueConfig venueConfig = JsonUtils.jsonToObject(new TypeToken<VenueConfig>() {
        }, venue.getConfig());

        if (venueConfig != null && venueConfig.getAndroid() != null) {
            distanceUnit = venueConfig.getAndroid().getStepListDistanceUnit();
            if (distanceUnit == null) distanceUnit = "feet";
        } else distanceUnit = "feet";

        maneuverIcons.clear();
        initManeuverIcon(ManeuverTypeEnum.START, "transit_instruction_start");
        initManeuverIcon(ManeuverTypeEnum.END, "transit_instruction_end");
        initManeuverIcon(ManeuverTypeEnum.GO_STRAIGHT, "transit_instruction_go_straight");
        initManeuverIcon(ManeuverTypeEnum.GO_UP, "transit_instruction_go_up");
        initManeuverIcon(ManeuverTypeEnum.GO_DOWN, "transit_instruction_go_down");
        initManeuverIcon(ManeuverTypeEnum.TURN_LEFT, "transit_instruction_turn_left");
        initManeuverIcon(ManeuverTypeEnum.TURN_RIGHT, "transit_instruction_turn_right");
        initManeuverIcon(ManeuverTypeEnum.TURN_GENTLE_LEFT, "transit_instruction_turn_gentle_left");
        initManeuverIcon(ManeuverTypeEnum.TURN_GENTLE_RIGHT, "transit_instruction_turn_gentle_right");
        initManeuverIcon(ManeuverTypeEnum.TURN_SHARP_LEFT, "transit_instruction_turn_sharp_left");
        initManeuverIcon(ManeuverTypeEnum.TURN_SHARP_RIGHT, "transit_instruction_turn_sharp_right");
        initManeuverIcon(ManeuverTypeEnum.UTURN_LEFT, "transit_instruction_uturn_left");
        initManeuverIcon(ManeuverTypeEnum.UTURN_RIGHT, "transit_instruction_uturn_right");
        // Floor-layer changes reuse the go-straight icon and waypoints reuse the end icon, because
        // no separate icon names are given for them.
        initManeuverIcon(ManeuverTypeEnum.CHANGE_LAYER, "transit_instruction_go_straight");
        initManeuverIcon(ManeuverTypeEnum.CHANGE_MODALITY, "transit_instruction_modality_change");
        initManeuverIcon(ManeuverTypeEnum.WAYPOINT, "transit_instruction_end");
    }

    /**
     * Looks the icon up by resource name. A result of 0 means no such drawable, so the type is
     * left out of the table and insideMapGetManeuverIcon gives it the go-straight icon.
     */
    private void initManeuverIcon(ManeuverTypeEnum maneuverType, String iconName) {
        final int icon = App.helper().getDrawable(iconName);
        if (icon != 0) maneuverIcons.put(maneuverType, icon);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A fresh row is inflated only when there is no recycled view; otherwise the ViewHolder
        // stored in the tag avoids repeating the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_inside_map_directions_step, null);
            viewHolder = new ViewHolder();
            viewHolder.txtInsideDirectionsItemStepNumber = (TextView) convertView.findViewById(R.id.txtInsideDirectionsItemStepNumber);
            viewHolder.txtInsideDirectionsItemStepDescription = (TextView) convertView.findViewById(R.id.txtInsideDirectionsItemStepDescription);
            viewHolder.txtInsideDirectionsItemStepDuration = (TextView) convertView.findViewById(R.id.txtInsideDirectionsItemStepDuration);
            viewHolder.imgInsideDirectionsItemStepSign = (ImageView) convertView.findViewById(R.id.imgInsideDirectionsItemStepSign);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Step numbers are 1-based, so position 0 shows as 1.
        viewHolder.txtInsideDirectionsItemStepNumber.setText(String.valueOf(position + 1));

        EssentialMapManager.RouteStep step = getItem(position);
        // The period is added after any distance phrase, so it ends the full sentence.
        String htmlText = getInstructionWithDistance(step) + ".";
        viewHolder.txtInsideDirectionsItemStepDescription.setText(htmlText);

        step.getLength();

        // The duration field is hidden on every row.
        viewHolder.txtInsideDirectionsItemStepDuration.setVisibility(View.GONE);

        final int iconResId = insideMapGetManeuverIcon(step);
        final Drawable drawable = getContext().getResources().getDrawable(iconResId);
        viewHolder.imgInsideDirectionsItemStepSign.setImageDrawable(drawable);

        return convertView;
    }

    /**
     * A type missing from the table gets the go-straight icon. Going up or down by elevator,
     * escalator or stairway gets a direction-specific icon looked up by name. Every other case
     * uses the table entry for the step's type.
     */
    public int insideMapGetManeuverIcon(EssentialMapManager.RouteStep step) {
        if (!maneuverIcons.containsKey(step.getManeuverType()))
            return maneuverIcons.get(ManeuverTypeEnum.GO_STRAIGHT);

        if (step.isManeuverType(ManeuverTypeEnum.GO_UP)) {
            if (step.getFloorChangeType() == FloorChangeType.ELEVATOR) {
                return App.helper().getDrawable("transit_instruction_elevator_up");
            } else if (step.getFloorChangeType() == FloorChangeType.ESCALATOR) {
                return App.helper().getDrawable("transit_instruction_escalator_up");
            } else if (step.getFloorChangeType() == FloorChangeType.STAIRWAY) {
                return App.helper().getDrawable("transit_instruction_stairs_up");
            }
        } else if (step.isManeuverType(ManeuverTypeEnum.GO_DOWN)) {
            if (step.getFloorChangeType() == FloorChangeType.ELEVATOR) {
                return App.helper().getDrawable("transit_instruction_elevator_down");
            } else if (step.getFloorChangeType() == FloorChangeType.ESCALATOR) {
                return App.helper().getDrawable("transit_instruction_escalator_down");
            } else if (step.getFloorChangeType() == FloorChangeType.STAIRWAY) {
                return App.helper().getDrawable("transit_instruction_stairs_down");
            }
        }

        return maneuverIcons.get(step.getManeuverType());
    }

    private class ViewHolder {
        TextView txtInsideDirectionsItemStepNumber;
        TextView txtInsideDirectionsItemStepDescription;
        TextView txtInsideDirectionsItemStepDuration;
        ImageView imgInsideDirectionsItemStepSign;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public EssentialMapManager.RouteStep getItem(int position) {
        return objects.get(position);
    }


    /**
     * Starts from the instruction text and appends a distance phrase only when the step has
     * non-empty short instructions and a positive length.
     */
    private String getInstructionWithDistance(EssentialMapManager.RouteStep step) {

        StringBuilder builder = new StringBuilder();
        builder.append(step.getInstructionText());

        if (!TextUtils.isEmpty(step.getShortInstructions()) && step.getLength() > 0) {
            builder.append(" ");

            if (distanceUnit.equals("feet")) {
                double feetRaw = MathHelper.metersToFeet(step.getLength());
                // Rounds up to the next multiple of 5 strictly above the value. For example, 39.4
                // feet gives floor(7.88) = 7, then 8 * 5 = 40; an exact 40 would give 45.
                double feet = (int) ((Math.floor(feetRaw / 5) + 1) * 5);

                // The format string receives the rounded number and then the short instructions.
                builder.append(String.format(
                        getContext().getResources().getString(R.string.item_outside_directions_step_duration_dynamic_feet),
                        feet,
                        step.getShortInstructions()));
            } else {
                // The length is taken as meters and rounded the same way: 12 m gives floor(2.4) =
                // 2, so (2 + 1) * 5 = 15, and 10 m also gives 15.
                double meters = (int) ((Math.floor(step.getLength() / 5) + 1) * 5);

                builder.append(String.format(
                        getContext().getResources().getString(R.string.item_outside_directions_step_duration_dynamic_meters),
                        meters,
                        step.getShortInstructions()));
            }
        }

        return builder.toString();
    }
}
