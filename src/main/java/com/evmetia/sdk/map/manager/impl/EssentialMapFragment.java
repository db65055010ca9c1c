/*
 * Hosts a single map view that every instance of this fragment shares through the static
 * EssentialMapManager.singleMapView, so the same view moves from fragment to fragment. onCreate
 * makes a manager and onCreateView inflates the layout. onStart unloads the map if the selected id
 * changed, then loadMap moves the shared view into this layout on the UI thread, registers
 * callbacks and starts loading. Touch, camera and scene events are forwarded to this fragment's
 * listener lists. onPause and onResume pass through to the manager, onStop reports not ready, and
 * onDestroyView detaches the view if it still sits in this layout.
 */
package com.evmetia.sdk.map.manager.impl;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.evmetia.sdk.R;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.map.MapKit;
import com.evmetia.sdk.map.manager.MapCameraUpdateListener;
import com.evmetia.sdk.map.manager.MapSceneUpdateListener;
import com.evmetia.sdk.map.manager.MapTouchListener;
import com.visioglobe.visiomoveessential.VMEMapView;

import java.util.ArrayList;
import java.util.List;

public class EssentialMapFragment extends Fragment {
    private static final String TAG = EssentialMapFragment.class.getSimpleName();
    private EssentialMapManager mapManager;
    private static final String MAP_VIEW_TAG = "EssentialsMapView";
    /**
     * The single outside listener for ready and not-ready events. It is read each time an event
     * fires, so replacing it takes effect at once, and null means those events are dropped.
     */
    private OnMapReadyListener onMapReadyListener;
    public void resetTouchEvents() {
        getMapView();
    }
    public void setOnMapReadyListener(OnMapReadyListener onMapReadyListener) {
        this.onMapReadyListener = onMapReadyListener;
    }
    /**
     * contains uses equals, so the same listener is never added twice. The list is walked with a
     * for-each loop on each event, so a callback must not add or remove touch listeners while it
     * is being notified, or a ConcurrentModificationException is thrown.
     */
    private List<MapTouchListener> onMapTouchListenerList = new ArrayList<>();
    public void addMapTouchListener(MapTouchListener listener) {
        if (onMapTouchListenerList.contains(listener) == false) {
            onMapTouchListenerList.add(listener);
        }
    }
    public void removeMapTouchListener(MapTouchListener listener) {
        onMapTouchListenerList.remove(listener);
    }
    /**
     * Same rules as the touch list: duplicates are refused, and the list must not change while it
     * is being walked during a camera event.
     */
    private List<MapCameraUpdateListener> onMapCameraUpdateListenerList = new ArrayList<>();
    public void addMapCameraUpdateListener(MapCameraUpdateListener listener) {
        if (onMapCameraUpdateListenerList.contains(listener) == false) {
            onMapCameraUpdateListenerList.add(listener);
        }
    }
    public void removeMapCameraUpdateListener(MapCameraUpdateListener listener) {
        onMapCameraUpdateListenerList.remove(listener);
    }
    /**
     * Same rules again, for scene updates.
     */
    private List<MapSceneUpdateListener> onMapSceneUpdateListenerList = new ArrayList<>();
    public void addMapSceneUpdateListener(MapSceneUpdateListener listener) {
        if (onMapSceneUpdateListenerList.contains(listener) == false) {
            onMapSceneUpdateListenerList.add(listener);
        }
    }
    public void removeMapSceneUpdateListener(MapSceneUpdateListener listener) {
        onMapSceneUpdateListenerList.remove(listener);
    }

    /**
     * Null until onCreate has run.
     */
    public EssentialMapManager getMapManager() {
        return this.mapManager;
    }

    /**
     * The map id is a static field on EssentialMapManager, so reading or setting it here affects
     * every fragment instance.
     */
    public int getMapId() {
        return EssentialMapManager.mapId;
    }

    public void setMapId(int mapId) {
        EssentialMapManager.mapId = mapId;
    }

    /**
     * The inflated layout root. reattachMapView and onDestroyView cast it to ViewGroup, so the
     * layout's root must be a ViewGroup.
     */
    private View mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Each fragment gets its own manager, while the map view itself stays static and shared.
        this.mapManager = new EssentialMapManager();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        Log.e(TAG, "onAttach");
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        Log.e(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.e(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        this.mView = inflater.inflate(R.layout.fragment_indoor_map_2, container, false);
        return this.mView;
    }

    @Override
    public void onDestroyView() {
        Log.e(TAG, "onDestroyView");
        // Removes the view only when this fragment's own layout is its parent. If the view has
        // already moved to another fragment, it is left there.
        VMEMapView sharedMapView = EssentialMapManager.singleMapView;
        if (sharedMapView != null && this.mView != null && sharedMapView.getParent() == this.mView) {
            ((ViewGroup) this.mView).removeView(sharedMapView);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Log.e(TAG, "onPause");
        super.onPause();
        // getMapView searches only this fragment's layout by tag, so if the shared view currently
        // sits elsewhere the manager receives null.
        getMapManager().onPause(getMapView());
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume");
        super.onResume();
        getMapManager().onResume(getMapView());
    }

    // The map view is shared between fragments; move it into this fragment's layout if needed
    private void reattachMapView() {
        // Assumes onCreateView has already run, since mView is null before that.
        ViewGroup viewGroup = (ViewGroup)this.mView;

        // The view is built on the application context rather than the activity, so the static
        // reference does not keep an activity alive.
        if (EssentialMapManager.singleMapView == null) {
            Log.e(TAG, "Creating new map view");
            EssentialMapManager.singleMapView = new VMEMapView(this.getActivity().getApplicationContext(), null);
            // getMapView finds the view by this tag, so without it every lookup here would return
            // null.
            EssentialMapManager.singleMapView.setTag(MAP_VIEW_TAG);
            viewGroup.addView(EssentialMapManager.singleMapView);
            Log.e(TAG, "Adding essentials map view to " + viewGroup.toString());
        } else {
            VMEMapView mapView = EssentialMapManager.singleMapView;
            // A view can have only one parent, and addView throws IllegalStateException if it
            // already has one. The view must therefore be removed from its previous layout before
            // being added here.
            ViewParent viewParent = mapView.getParent();
            if (viewParent == viewGroup) {
                Log.e(TAG, "Already attached, nothing to do");
            } else {
                if (viewParent != null) {
                    Log.e(TAG, "Removing map view from " + viewParent.toString());
                    ((ViewGroup) viewParent).removeView(mapView);
                }
                viewGroup.addView(mapView);
                Log.e(TAG, "Adding essentials map view to " + viewGroup.toString());
            }
        }
    }

    @Override
    public void onStart() {
        Log.e(TAG, "onStart");
        super.onStart();

        // Example: if the stored id is 3 and the selected id is 5, the map is unloaded, the id
        // becomes 5, and then loadMap runs. If both ids are 5, loadMap runs without unloading. If
        // the selected id is -1, the map is unloaded and loadMap then does nothing.
        int selectedMapId = MapKit.getSelectedMapId();
        if (EssentialMapManager.mapId != selectedMapId) {
            this.unloadMap();
            EssentialMapManager.mapId = selectedMapId;
        }
        this.loadMap();
    }

    @Override
    public void onStop() {
        Log.e(TAG, "onStop");
        super.onStop();
        // Only signals not ready. The map stays loaded and the view stays attached until
        // onDestroyView or an unload.
        if (this.onMapReadyListener != null) {
            this.onMapReadyListener.onMapNotReady();
        }
    }

    public VMEMapView getMapView() {
        // Returns null before onCreateView, after onDestroyView, or while the shared view is
        // attached to another fragment's layout.
        return (this.getView() != null) ? (VMEMapView) this.getView().findViewWithTag(MAP_VIEW_TAG) : null;
    }

    public void unloadMap() {
        // Does nothing when no map is loaded. Otherwise it detaches the shared view from its
        // parent, if it has one.
        if (EssentialMapManager.mapIsLoaded()) {
            // Listeners hear not-ready before the view is detached and the map unloaded.
            if (this.onMapReadyListener != null) {
                Log.e(TAG, "setting map not ready");
                this.onMapReadyListener.onMapNotReady();
            }

            VMEMapView mapView = EssentialMapManager.singleMapView;
            if (mapView.getParent() != null) {
                ((ViewGroup)mapView.getParent()).removeView(mapView);//TODO verify that this does not delete the map view!
            }
            Log.w(TAG, "onDestroyView: unloading map");
            // Unloading goes through the static manager state, so it applies no matter which
            // fragment created the map.
            EssentialMapManager.mapUnload();
        }
    }

    public void loadMap() {

        // Reads the selected id again rather than the stored one. Right after onStart the two
        // match. A value of -1 means no map is selected, and nothing happens.
        final int mapId = MapKit.getSelectedMapId();
        if (mapId != -1) {
            // Adding and removing views has to happen on the main thread. runOnUiThread runs the
            // block at once when already on that thread and posts it otherwise.
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Must come before the load call, because loadMap looks the view up by tag
                    // inside this layout.
                    reattachMapView();

                    // These wrappers walk the fragment's lists when each event fires, not when
                    // they are registered, so listeners added after loading starts still receive
                    // events.
                    loadMap(mapId, new EssentialMapManager.OnMapEventListener() {
                        @Override
                        public void onMapLoaded() {
                            Log.e(EssentialMapFragment.TAG, "loadMap:onMapLoaded");
                        }
                    }, new MapTouchListener() {
                        @Override
                        public void onMapTouch(LocationCoordinate locationCoordinate) {
                            for (MapTouchListener listener : onMapTouchListenerList) {
                                listener.onMapTouch(locationCoordinate);
                            }
                        }
                    }, new MapCameraUpdateListener() {
                        @Override
                        public void onMapCameraUpdate(boolean bRequiredByComponentEvent) {
                            for (MapCameraUpdateListener listener : onMapCameraUpdateListenerList) {
                                listener.onMapCameraUpdate(bRequiredByComponentEvent);
                            }
                        }
                    }, new MapSceneUpdateListener() {
                        @Override
                        public void onMapSceneUpdate() {
                            for (MapSceneUpdateListener listener : onMapSceneUpdateListenerList) {
                                listener.onMapSceneUpdate();
                            }
                        }
                    }, new OnMapReadyListener() {
                        @Override
                        public void onMapReady() {
                            Log.e(EssentialMapFragment.TAG, "loadMap:onMapReady");
                            if (onMapReadyListener != null) {
                                onMapReadyListener.onMapReady();
                            }
                        }

                        @Override
                        public void onMapNotReady() {
                            Log.e(EssentialMapFragment.TAG, "loadMap:onMapNotReady");
                            if (onMapReadyListener != null) {
                                onMapReadyListener.onMapNotReady();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The onMapReadyListener parameter hides the field of the same name, so it is the caller's
     * listener that goes to the manager here.
     */
    public void loadMap(int mapId, EssentialMapManager.OnMapEventListener onMapEventListener, MapTouchListener onMapTouchListener, MapCameraUpdateListener onMapCameraUpdateListener, MapSceneUpdateListener onMapSceneUpdateListener, OnMapReadyListener onMapReadyListener) {

        // Callbacks are registered through mapInitView first. Then mapLoad starts loading into the
        // view found by tag, which is null if reattachMapView has not placed it in this layout.
        getMapManager().mapInitView(this, new EssentialMapManager.OnMapEventListener() {
            @Override
            public void onMapLoaded() {
                Log.e(EssentialMapFragment.TAG, "loadMap:onMapLoaded");

                // After loading, uiHideBuildingFloorSelection is called on the view before the
                // caller's listener, which may be null, is notified.
                getMapManager().uiHideBuildingFloorSelection(getMapView());

                if (onMapEventListener != null) {
                    onMapEventListener.onMapLoaded();
                }
            }
        }, onMapTouchListener, onMapCameraUpdateListener, onMapSceneUpdateListener, onMapReadyListener);

        getMapManager().mapLoad(getMapView(), mapId);
    }

    /**
     * onMapNotReady is called from onStop and unloadMap as well as when the manager reports it, so
     * it can arrive more than once.
     */
    public interface OnMapReadyListener {
        void onMapReady();

        void onMapNotReady();
    }
}
