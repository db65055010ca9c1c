/*
 * Abstract base for profile screens that show a place on the shared map. onCreate hands the
 * arguments to initParams, and onCreateView inflates the subclass layout, calls initHandlers then
 * initViews, and registers with the MixedMapFragment found by tag. The fields below are filled by
 * subclasses and read by initViews and the map callbacks. While the fragment is started, UI config
 * changes rerun initViews. When either map reports ready, non-null coordinates are shown on the
 * indoor map.
 */
package com.evmetia.medinav3.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.map.MixedMapFragment;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.evmetia.medinav3.ui.config.UiConfig;
import com.evmetia.sdk.core.model.LocationCoordinate;

public abstract class BaseProfileFragment2 extends BaseAppFragment implements UiConfig.UiChangedListener, MixedMapFragment.MapReadyListener {

    protected String title;
    protected String subtitle;
    protected String address;
    protected LocationCoordinate coordinates;
    protected boolean coordinatesIsOutside = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // A retained instance keeps the parsed fields across configuration changes, so initParams
        // does not rerun for a rotation.
        setRetainInstance(true);
        // Runs before any view exists, so subclasses only fill fields here; initViews reads them
        // later.
        initParams(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        // Subclasses look up their views in initHandlers, so it must run before initViews uses
        // them.
        initHandlers(view);
        initViews();

        // Requires the MixedMapFragment to be registered under its tag already, because
        // getMapFragment returns null otherwise.
        getMapFragment().setMapReadyListener(this);

        return view;
    }

    abstract int getLayoutId();
    abstract void initParams(Bundle arguments);
    abstract void initHandlers(View view);
    abstract void initViews();

    @Override
    public void onUiChanged(String change) {
        initViews();
    }

    @Override
    public MixedMapFragment getMapFragment() {
        // Returns null while the fragment is not attached to a FragmentManager.
        return getFragmentManager() != null ?
                (MixedMapFragment) getFragmentManager().findFragmentByTag(MixedMapFragment.TAG) : null;
    }

    protected void showLocationOnMap(LocationCoordinate coordinates) {
        // Only indoor coordinates move the camera; outdoor coordinates leave the map unchanged.
        if (coordinates.isInside()) {
            // Camera target is shifted from the location itself
            LocationCoordinate lookAt = new LocationCoordinate(coordinates.getY() + -5.0, coordinates.getX(), 30.0, false);
            lookAt.setLayerIndex(coordinates.getLayerIndex());
            lookAt.setBearing(0.0);
            getMapFragment().getInsideMap().cameraLookAtLocationWithHeading(lookAt, 0.0F, false);
        }
    }

    @Override
    public void onInsideMapReady(MixedMapFragment mixedMapFragment) {
        if (coordinates != null) showLocationOnMap(coordinates);
    }

    @Override
    public void onOutsideMapReady(MixedMapFragment mixedMapFragment) {
        if (coordinates != null) showLocationOnMap(coordinates);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with removal in onStop, so UI changes refresh views only while
        // the fragment is started.
        App.ui().addOnUiChangedListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        App.ui().removeOnUiChangedListener(this);
    }
}
