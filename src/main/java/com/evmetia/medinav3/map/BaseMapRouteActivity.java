/*
 * Keeps the route being shown, the index of the leg currently displayed and the view mode, and
 * builds the spoken text for one preview segment of a leg. getInsideSegmentInstruction reads the
 * current leg through getRoute and getRouteCurrentLegIndex, so a route and a valid leg index must
 * be set before it is called. onPause stops any speech in progress.
 */
package com.evmetia.medinav3.map;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.routebuilder.RouteEx;
import com.evmetia.medinav3.ui.BaseLocationAwareActivity;
import com.evmetia.sdk.EvmetiaSdk;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;

public abstract class BaseMapRouteActivity extends BaseLocationAwareActivity {
    static final int ROUTE_VIEW_STEP_BY_STEP = 1;
    static final int ROUTE_VIEW_PREVIEW = 2;

    /**
     * Holds one of the two ROUTE_VIEW constants above and starts in step-by-step mode.
     */
    int routeView = ROUTE_VIEW_STEP_BY_STEP;

    private RouteEx route = null;
    private int routeCurrentLegIndex = -1;

    RouteEx getRoute() {
        return route;
    }

    void setRoute(RouteEx route) {
        this.route = route;

        // A new route has no current leg; -1 marks that until setRouteCurrentLegIndex is called.
        routeCurrentLegIndex = -1;
    }

    int getRouteCurrentLegIndex() {
        return routeCurrentLegIndex;
    }

    void setRouteCurrentLegIndex(int routeCurrentLegIndex) {
        this.routeCurrentLegIndex = routeCurrentLegIndex;
    }

    String getInsideSegmentInstruction(EssentialMapManager.RouteResult result, int segmentIndex) {
        EssentialMapManager.RoutePreviewSegment segment = result.getPreviewSegmentList().get(segmentIndex);

        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());

        // With the leg index still at -1, this get throws, so callers must set a leg first.
        int campusID = this.getRoute().getLegList().get(this.getRouteCurrentLegIndex()).getCampusId();

        // The start place comes from the first position of the segment's first step, and the end
        // place from the last position of its last step; a place that is missing or has no name
        // gives "".
        Place beginPlace = mapDao.getPlaceInVenueAtLocation(campusID, result.getStepList().get(segment.getStartStepIndex()).getPositionList().get(0));
        String beginPlaceName = (beginPlace != null) ?  beginPlace.getName() : null;
        if (beginPlaceName == null) {
            beginPlaceName = "";
        }

        EssentialMapManager.RouteStep endStep = result.getStepList().get(segment.getEndStepIndex());
        Place endPlace = mapDao.getPlaceInVenueAtLocation(campusID, endStep.getPositionList().get(endStep.getPositionList().size() - 1));

        String endPlaceName = (endPlace != null) ?  endPlace.getName() : null;
        if (endPlaceName == null) {
            endPlaceName = "";
        }

        String soundText = "";

        if (segment.isFloorChange()) {
            soundText += beginPlaceName;

            // The target floor is taken from where the next segment starts; for the last segment
            // only the start place name is spoken.
            int nextSegmentIndex = segmentIndex + 1;
            if (nextSegmentIndex < result.getPreviewSegmentList().size()) {
                EssentialMapManager.RoutePreviewSegment nextSegment = result.getPreviewSegmentList().get(nextSegmentIndex);
                Floor nextFloor = mapDao.getFloorInVenueByMapId(campusID, nextSegment.getStartPlace().getFloorId());

                soundText += " to floor " + (nextFloor != null ? nextFloor.getName() : "");
            }
        } else {
            // For example, segment 0 gives "Go to Lobby", and segment 2 gives "From Lobby to
            // Cafe".
            if (segmentIndex == 0) {
                soundText += "Go to " + endPlaceName;
            } else {
                soundText += "From " + beginPlaceName + " " + "To".toLowerCase() + " " + endPlaceName;
            }
        }

        return soundText;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // When this Activity is not visible and still speaking,
        // then we stop the speaking.
        if (EvmetiaSdk.getSpeechHelper().isSpeaking()) {
            EvmetiaSdk.getSpeechHelper().stop();
        }
    }
}
