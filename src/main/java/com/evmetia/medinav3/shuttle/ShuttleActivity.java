package com.evmetia.medinav3.shuttle;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.shuttle.ShuttleLine;
import com.evmetia.medinav3.data.shuttle.ShuttleStop;
import com.evmetia.medinav3.data.shuttle.ShuttleVehicle;
import com.evmetia.medinav3.shuttle.arrival.ShuttleArrivalFragment;
import com.evmetia.medinav3.shuttle.line.ShuttleLineFragment;
import com.evmetia.medinav3.shuttle.pdfviewer.PdfViewerFragment;
import com.evmetia.medinav3.shuttle.schedule.ShuttleScheduleFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shuttle tracker: lines, stops and vehicles on the outside map, with the schedule, line and
 * arrival fragments in the sliding panel. Shapes drawn before the outside map is ready are drawn
 * once it is. The panel's screens draw their stops and vehicles again each time they come back: a
 * stop or vehicle drawn again replaces its marker.
 */
public class ShuttleActivity extends BaseSlidingActivity implements IOnShuttleInteractionListener {

    private static final float STOP_MARKER_HUE = 210f;

    /** Shapes waiting for the map, by the key draw gets. */
    private final Map<Object, Object> pendingShapes = new LinkedHashMap<>();
    /** The stop and vehicle markers on the map, by stop or vehicle. */
    private final Map<Object, Marker> markers = new HashMap<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_shuttle;
    }

    @Override
    public Fragment getInitialSlidingPanelFragment() {
        return new ShuttleScheduleFragment();
    }

    @Override
    protected void cxtOutsideMapInit() {
        super.cxtOutsideMapInit();
        for (Map.Entry<Object, Object> shape : pendingShapes.entrySet()) draw(shape.getKey(), shape.getValue());
        pendingShapes.clear();
    }

    private void draw(Object key, Object shape) {
        if (getMapFragment() == null || !getMapFragment().outsideMapIsReady()) {
            pendingShapes.put(key, shape);
        } else if (shape instanceof PolylineOptions) {
            getMapFragment().getOutsideMap().addPolyline((PolylineOptions) shape);
        } else {
            Marker replaced = markers.put(key, getMapFragment().getOutsideMap().addMarker((MarkerOptions) shape));
            if (replaced != null) replaced.remove();
        }
    }

    @Override
    public void onDrawShuttleStop(ShuttleStop shuttleStop) {
        draw("stop " + shuttleStop.getStopId(), new MarkerOptions()
                .position(new LatLng(shuttleStop.getLatitude(), shuttleStop.getLongitude()))
                .title(shuttleStop.getName())
                .icon(BitmapDescriptorFactory.defaultMarker(STOP_MARKER_HUE)));
    }

    @Override
    public void onDrawShuttleVehicle(ShuttleVehicle shuttleVehicle, String routeId) {
        // routeId is the line colour, or null for a vehicle of no known line.
        float[] hsv = new float[3];
        Color.colorToHSV(TextUtils.isEmpty(routeId) ? Color.GRAY : Color.parseColor(routeId), hsv);
        draw("vehicle " + shuttleVehicle.getId(), new MarkerOptions()
                .position(new LatLng(shuttleVehicle.getLatitude(), shuttleVehicle.getLongitude()))
                .title(shuttleVehicle.getName())
                .icon(BitmapDescriptorFactory.defaultMarker(hsv[0])));
    }

    @Override
    public void onClear() {
        pendingShapes.clear();
        markers.clear();
        if (getMapFragment() != null && getMapFragment().outsideMapIsReady()) {
            getMapFragment().getOutsideMap().clear();
        }
    }

    @Override
    public void onDrawPolygon(PolylineOptions polylineOptions) {
        draw(polylineOptions, polylineOptions);
    }

    @Override
    public void onShowPdfFile(String fileUrl) {
        PdfViewerFragment fragment = new PdfViewerFragment();
        fragment.setPdfUrl(fileUrl);
        replaceSlidingPanelFragment(fragment, true);
        maximizeSlidingPanel();
    }

    @Override
    public void onShuttleListFragmentInteraction(ShuttleLine shuttleLines) {
        onClear();
        onDrawPolygon(shuttleLines.getPolygonLine());
        ShuttleLineFragment fragment = new ShuttleLineFragment();
        fragment.setShuttleLine(shuttleLines);
        replaceSlidingPanelFragment(fragment, true);
    }

    @Override
    public void onShuttleListFragmentInteraction(ShuttleStop stop, int position, List<ShuttleVehicle> shuttles) {
        // position is the line colour (ShuttleLineFragment passes its parsed colour).
        ShuttleArrivalFragment fragment = new ShuttleArrivalFragment();
        fragment.setShuttleStop(stop);
        fragment.setShuttleStopColor(position);
        fragment.setShuttleVehicles(shuttles);
        replaceSlidingPanelFragment(fragment, true);
    }
}
