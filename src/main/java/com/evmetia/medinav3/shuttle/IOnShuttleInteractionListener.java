/*
 * Callbacks from shuttle screens to their host: drawing a stop, a vehicle on a route or a polyline
 * on the map, clearing the drawings, opening a PDF by URL, and handling a chosen line, or a chosen
 * stop with its position and vehicles.
 */
package com.evmetia.medinav3.shuttle;

import com.evmetia.medinav3.data.shuttle.ShuttleLine;
import com.evmetia.medinav3.data.shuttle.ShuttleStop;
import com.evmetia.medinav3.data.shuttle.ShuttleVehicle;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public interface IOnShuttleInteractionListener {
    void onDrawShuttleStop(ShuttleStop shuttleStop);
    void onDrawShuttleVehicle(ShuttleVehicle shuttleVehicle, String routeId);
    void onClear();
    void onDrawPolygon(PolylineOptions polylineOptions);
    void onShowPdfFile(String fileUrl);
    void onShuttleListFragmentInteraction(ShuttleLine shuttleLines);
    void onShuttleListFragmentInteraction(ShuttleStop stop, int position, List<ShuttleVehicle> shuttles);


}
