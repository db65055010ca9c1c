/*
 * Fills in both instruction texts of each route step, in place, from Android string resources. The
 * full text is the same "go straight" resource for every step. The short text starts from a
 * template chosen by maneuver. Floor-change steps replace [%L] with the floor name from the
 * following step and may get a "using <place>" suffix. Waypoint steps replace [%W] with a place
 * name. Place and floor lookups create a new MapDao on each call and resolve the venue from
 * MapKit's selected map id.
 */
package com.evmetia.sdk.map.utils;

import android.content.Context;

import com.evmetia.sdk.R;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.evmetia.sdk.map.MapKit;
import com.evmetia.sdk.map.enums.ManeuverTypeEnum;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;
import com.evmetia.sdk.map.model.Waypoint;

import java.util.List;

public class RouteInstructionHelper {

    //region Public Methods

    /**
     * Prepare the list of route steps with instructions text and short instructions text
     *
     * @param context      application context
     * @param steps        route steps
     * @param finalMappath final waypoint
     */
    public void prepareInstructionText(Context context, List<EssentialMapManager.RouteStep> steps, Waypoint finalMappath) {
        EssentialMapManager.RouteStep curStep;
        EssentialMapManager.RouteStep nextStep;

        int stepSize = steps.size();

        for (int i = 0; i < stepSize; i++) {
            curStep = steps.get(i);
            // Does not depend on the step, so every step receives identical full text.
            curStep.setInstructionText(getInstructionText(context));

            if (i + 1 < stepSize) {
                nextStep = steps.get(i + 1);
            } else {
                nextStep = null;
            }

            curStep.setShortInstructionsText(getShortInstructionText(context, curStep, nextStep, finalMappath));
        }
    }
    //endregion

    //region Private Methods

    /**
     * Get route description text
     *
     * @param context application context
     * @return route instructions text
     */
    private String getInstructionText(Context context) {
        return context.getResources().getString(R.string.route_go_straight);
    }

    /**
     * Get route instructions text
     *
     * @param context         application context
     * @param routeStep       current route step
     * @param nextRouteStep   next route step
     * @param finalWaypointID final waypoint
     * @return route instructions text
     */
    private String getShortInstructionText(Context context, EssentialMapManager.RouteStep routeStep, EssentialMapManager.RouteStep nextRouteStep, Waypoint finalWaypointID) {
        StringBuilder sb = new StringBuilder();

        // resultText holds the template, while sb collects only the optional suffix. The template
        // is put in front of the suffix at the end.
        String resultText = getInstructionTextByManeuver(context, routeStep.getManeuverType());

        //get the value of floorChange
        if (routeStep.isFloorChange()) {
            // Needs at least two points in the next step because the floor is read from index 1,
            // not index 0.
            if (nextRouteStep != null && nextRouteStep.getPositionList().size() > 1) {
                String levelID = nextRouteStep.getPositionList().get(1).getFloorId();

                MapDao mapDao = new MapDao();

                Venue venue = mapDao.getVenueByMapId(MapKit.getSelectedMapId());
                Floor level = mapDao.getFloorInVenueByMapId(venue.getID(), levelID);
                String levelName = level.getName();
                resultText = resultText.replace("[%L]", levelName);

                // isStart is false, so the search starts from the last point of the current step
                // and looks only among vertical transportation types. At most one place comes
                // back.
                List<Place> closePlaces = getStepNearestPlace(routeStep, false, PlaceLocationType.verticalTransportationList());
                if (closePlaces.size() > 0) {
                    Place place = closePlaces.get(0);
                    sb.append(" ");
                    sb.append(context.getResources().getString(R.string.route_using));
                    sb.append(" ");
                    sb.append(place.getName());
                }
            }
        } else if (routeStep.isWaypoint()) {
            //get the value of waypoint
            if (finalWaypointID != null) {
                // The waypoint's own place wins. Otherwise the nearest place of any type to the
                // step's first point is used. If none is found, [%W] remains in the text.
                if (finalWaypointID.getPlace() != null) {
                    resultText = resultText.replace("[%W]", finalWaypointID.getPlace().getName());
                } else {
                    List<Place> closePlaces = getStepNearestPlace(routeStep, true, null);
                    if (closePlaces.size() > 0) {
                        resultText = resultText.replace("[%W]", closePlaces.get(0).getName());
                    }
                }
            }
        }
        // Prepending turns, for example, a template and the suffix " using <place>" into
        // "<template> using <place>".
        sb.insert(0, resultText);

        return sb.toString();
    }

    /**
     * Get the nearest place to the step point
     *
     * @param routeStep route step
     * @param isStart   is route start or end
     * @param typeList  place types to look for
     * @return list of nearest places
     */
    private List<Place> getStepNearestPlace(EssentialMapManager.RouteStep routeStep, boolean isStart, List<PlaceLocationType> typeList) {
        // isStart picks the step's first position, otherwise its last. Its floor is resolved
        // within the selected venue, and its id is passed as a string with a result limit of 1.
        List<Place> closePlaces;

        MapDao mapDao = new MapDao();

        Venue venue = mapDao.getVenueByMapId(MapKit.getSelectedMapId());

        LocationCoordinate stepPosition;
        if (isStart) {
            stepPosition = routeStep.getPositionList().get(0);
        } else {
            stepPosition = routeStep.getPositionList().get(routeStep.getPositionList().size() - 1);
        }
        Floor floor = mapDao.getFloorInVenueByMapId(venue.getID(), stepPosition.getFloorId());
        closePlaces = mapDao.getNearestPlaceInVenue(venue.getID(), stepPosition, floor.getId().toString(), typeList, 1);

        return closePlaces;
    }

    /**
     * Get instruction text by maneuver type
     *
     * @param context      application context
     * @param maneuverType maneuver type
     * @return instruction text
     */
    private String getInstructionTextByManeuver(Context context, ManeuverTypeEnum maneuverType) {
        // Fifteen maneuver constants have their own resource, and any other constant falls back to
        // "go straight". maneuverType must not be null, because a switch on a null enum throws
        // NullPointerException.
        int textResource;
        switch (maneuverType) {
            case START:
                textResource = R.string.route_start;
                break;
            case END:
                textResource = R.string.route_end;
                break;
            case GO_UP:
                textResource = R.string.route_go_up;
                break;
            case GO_DOWN:
                textResource = R.string.route_go_down;
                break;
            case CHANGE_MODALITY:
                textResource = R.string.route_transportation_mode;
                break;
            case CHANGE_LAYER:
                textResource = R.string.route_change_buildings;
                break;
            case WAYPOINT:
                textResource = R.string.route_have_arrived_at;
                break;
            case TURN_GENTLE_RIGHT:
                textResource = R.string.route_turn_gentle_right;
                break;
            case TURN_GENTLE_LEFT:
                textResource = R.string.route_turn_gentle_left;
                break;
            case TURN_RIGHT:
                textResource = R.string.route_turn_right;
                break;
            case TURN_LEFT:
                textResource = R.string.route_turn_left;
                break;
            case TURN_SHARP_RIGHT:
                textResource = R.string.route_turn_sharp_right;
                break;
            case TURN_SHARP_LEFT:
                textResource = R.string.route_turn_sharp_left;
                break;
            case UTURN_RIGHT:
                textResource = R.string.route_right_u_turn;
                break;
            case UTURN_LEFT:
                textResource = R.string.route_left_u_turn;
                break;
            default:
                textResource = R.string.route_go_straight;
                break;
        }

        return context.getResources().getString(textResource);
    }
    //endregion
}
