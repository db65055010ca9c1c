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
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Shuttle tracker: lines, stops and vehicles on the outside map, with the schedule, line and
 * arrival fragments in the sliding panel. Shapes drawn before the outside map is ready are drawn
 * once it is.
 */
public class ShuttleActivity extends BaseSlidingActivity implements IOnShuttleInteractionListener {

    private static final float STOP_MARKER_HUE = 210f;

    private final List<Object> pendingShapes = new ArrayList<>();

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
        for (Object shape : pendingShapes) draw(shape);
        pendingShapes.clear();
    }

    private void draw(Object shape) {
        if (getMapFragment() == null || !getMapFragment().outsideMapIsReady()) {
            pendingShapes.add(shape);
        } else if (shape instanceof PolylineOptions) {
            getMapFragment().getOutsideMap().addPolyline((PolylineOptions) shape);
        } else {
            getMapFragment().getOutsideMap().addMarker((MarkerOptions) shape);
        }
    }

    @Override
    public void onDrawShuttleStop(ShuttleStop shuttleStop) {
        draw(new MarkerOptions()
                .position(new LatLng(shuttleStop.getLatitude(), shuttleStop.getLongitude()))
                .title(shuttleStop.getName())
                .icon(BitmapDescriptorFactory.defaultMarker(STOP_MARKER_HUE)));
    }

    @Override
    public void onDrawShuttleVehicle(ShuttleVehicle shuttleVehicle, String routeId) {
        // routeId is the line colour, or null for a vehicle of no known line.
        float[] hsv = new float[3];
        Color.colorToHSV(TextUtils.isEmpty(routeId) ? Color.GRAY : Color.parseColor(routeId), hsv);
        draw(new MarkerOptions()
                .position(new LatLng(shuttleVehicle.getLatitude(), shuttleVehicle.getLongitude()))
                .title(shuttleVehicle.getName())
                .icon(BitmapDescriptorFactory.defaultMarker(hsv[0])));
    }

    @Override
    public void onClear() {
        pendingShapes.clear();
        if (getMapFragment() != null && getMapFragment().outsideMapIsReady()) {
            getMapFragment().getOutsideMap().clear();
        }
    }

    @Override
    public void onDrawPolygon(PolylineOptions polylineOptions) {
        draw(polylineOptions);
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
