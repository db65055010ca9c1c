/*
 * Base activity for screens that pair a map fragment with a sliding bottom panel. onCreate
 * inflates the subclass layout, reads which map to show from the launch intent, and registers a
 * map-ready listener that sets up only the matching inside or outside map; the outside path
 * centres the camera on the selected venue's geofence. When the layout has a panel, it is filled
 * with the subclass's initial fragment, and its NestedScrollView container is handed to the panel
 * so drags and content scrolling are told apart. Fragments in the panel call back through
 * resetSlidingPanel and maximizeSlidingPanel.
 */
package com.evmetia.medinav3.shuttle;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.util.Log;
import android.view.View;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.map.MixedMapFragment;
import com.evmetia.medinav3.ui.BaseLocationAwareActivity;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.sothree.slidinguppanel.ScrollableViewHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.List;

public abstract class BaseSlidingActivity extends BaseLocationAwareActivity implements BaseSlidingFragment.OnSlidingPanelDragIconClick {
    public static final String PARAM_MAP_TYPE = "mapType";
    private static final String TAG = BaseSlidingActivity.class.getSimpleName();
    /**
     * Height in pixels of the strip left at the top of the outside map once moveCameraToPosition
     * applies its bottom padding.
     */
    private static final int VIEW_OFFSET_FROM_MAP_EDGES_PX = 80;
    private String mapType;
    private SlidingUpPanelLayout slidingUpPanelLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // initViews looks up the map fragment right after this, so the layout must already provide
        // one tagged MixedMapFragment.TAG.
        setContentView(getLayoutId());

        // The key matches PARAM_MAP_TYPE; the value is later compared with "inside" and "outside",
        // and any other value leaves both maps without setup.
        mapType = getIntent().getExtras().getString("mapType");

        initViews();
    }


    protected abstract int getLayoutId();

    protected MixedMapFragment getMapFragment() {
        return (MixedMapFragment) getSupportFragmentManager().findFragmentByTag(MixedMapFragment.TAG);
    }

    private void initViews() {
        // Each callback acts only when it matches the requested map type, so only one of the two
        // maps is set up even if both report ready.
        getMapFragment().setMapReadyListener(new MixedMapFragment.MapReadyListener() {
            @Override
            public void onInsideMapReady(MixedMapFragment mixedMapFragment) {
               if (mapType.contentEquals("inside")) {
                   cxtInsideMapInit();
                }
            }

            @Override
            public void onOutsideMapReady(MixedMapFragment mixedMapFragment) {
                if (mapType.contentEquals("outside")) {
                    getMapFragment().outsideMapShow();
                    cxtOutsideMapInit();
                }
            }
        });


        initSlidingPanel();
    }

    /**
     * Hook for subclasses; the base class does nothing for the inside map.
     */
    protected void cxtInsideMapInit() {

    }

    /**
     * Centres on the middle of the geofence's bounding box, not on the average of its points; for
     * example, latitudes 10, 10.1 and 10.4 give a centre latitude of 10.2. A null or empty
     * geofence only logs an error.
     */
    protected void cxtOutsideMapInit() {
       List<LocationCoordinate> geofence = App.helper().getSelectedVenue().getGeofence();

        if (geofence != null && !geofence.isEmpty()) {
            LatLngBounds.Builder geofenceBboxBuilder = new LatLngBounds.Builder();
            for (LocationCoordinate locationCoordinate : geofence) {
                geofenceBboxBuilder.include(new LatLng(locationCoordinate.getLatitude(), locationCoordinate.getLongitude()));
            }
            moveCameraToPosition(geofenceBboxBuilder.build().getCenter());
        } else {
            Log.e(TAG, "Outside map initial camera position could not be set");
        }

    }


    protected void moveCameraToPosition(LatLng position) {
        if (getMapFragment().outsideMapIsReady()) {
            // Zoom is fixed at 16. The camera moves before the padding is set, so the centre is
            // computed for the unpadded map.
            getMapFragment().getOutsideMap().moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
            //Move the GoogleMaps logo upwards
            Rect mapFragRect = new Rect();
            getMapFragment().getOutsideMapFragment().getView().getLocalVisibleRect(mapFragRect);

            // Bottom padding is the visible height minus 80 px, which leaves an 80 px band at the
            // top for the map's logo and controls; a visible height of 1000 px gives a padding of
            // 920.
            getMapFragment().getOutsideMap().setPadding(0, 0, 0, mapFragRect.height() - BaseSlidingActivity.VIEW_OFFSET_FROM_MAP_EDGES_PX);
        }

    }


    @Override
    public void resetSlidingPanel() {
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        //scroll the panel content back to the top
        final NestedScrollView nestedScrollView = (NestedScrollView) findViewById(R.id.container);
        // Posted so the scroll runs after the current UI pass, once the panel state change has
        // been handled.
        nestedScrollView.post(new Runnable() {
            public void run() {
                nestedScrollView.scrollTo(0, 0);
            }
        });
    }

    @Override
    public void maximizeSlidingPanel() {
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    private void initSlidingPanel() {
        slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.slidingPanelLayout);
        // Layouts without the panel skip fragment and scroll setup and leave the field null, which
        // resetSlidingPanel and maximizeSlidingPanel then dereference.
        if (slidingUpPanelLayout != null) {
            // The first fragment is not put on the back stack.
            replaceSlidingPanelFragment(getInitialSlidingPanelFragment(), false);

            NestedScrollView nestedScrollView = (NestedScrollView) findViewById(R.id.container);
            slidingUpPanelLayout.setScrollableView(nestedScrollView);
            // The helper reports how far the container is from its scroll edge, and the panel uses
            // that to decide whether a drag moves the panel or the content.
            slidingUpPanelLayout.setScrollableViewHelper(new NestedScrollableViewHelper());
        }
    }


    public abstract Fragment getInitialSlidingPanelFragment();


    protected void replaceSlidingPanelFragment(Fragment fragment, boolean addToBackstack) {
        // The class simple name is the tag; the container is a NestedScrollView, which holds one
        // child, so the fragment replaces the one shown.
        String fragTag = fragment.getClass().getSimpleName();
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment, fragTag);

        if (addToBackstack) {
            // The back stack entry uses the same tag, so pressing back reverses this replace and
            // brings the previous panel fragment back.
            ft.addToBackStack(fragTag);
        }

        // commit runs the transaction asynchronously and throws if it is called after the activity
        // has saved its state.
        ft.commit();
    }


    /**
     * Returns 0 when the content sits at its edge in the drag direction. Sliding up, the value is
     * scrollY, so 0 means the top; sliding down, it is the distance left to the bottom, e.g. child
     * bottom 1500, view height 600 and scrollY 900 give 0.
     */
    public class NestedScrollableViewHelper extends ScrollableViewHelper {
        public int getScrollableViewScrollPosition(View scrollableView, boolean isSlidingUp) {
            if (scrollableView instanceof NestedScrollView) {
                if (isSlidingUp) {
                    return scrollableView.getScrollY();
                } else {
                    NestedScrollView nsv = ((NestedScrollView) scrollableView);
                    View child = nsv.getChildAt(0);
                    return (child.getBottom() - (nsv.getHeight() + nsv.getScrollY()));
                }
            } else {
                // Views other than NestedScrollView are always treated as sitting at their edge.
                return 0;
            }
        }
    }
}
