/*
 * Runs a debug overlay on the map. Each location update it is given is formatted into an HTML
 * status text (version, provider, session and fix times, coordinates, floor, accuracy, heading),
 * which is shown on the UI thread. While click mode is on, it listens for map touches and pins the
 * touched spot with a marker; the set button sends that spot as a single test location. The cancel
 * button hides both buttons, removes the marker and stops listening. The map fragment is looked up
 * by tag in this fragment's fragment manager.
 */
package com.evmetia.medinav3.debug;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.map.MixedMapFragment;
import com.evmetia.sdk.core.model.Floor;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.utils.StringHelper;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.location.LocationKit;
import com.evmetia.sdk.map.manager.MapTouchListener;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;

import java.util.Locale;

public class DebugPanelFragment extends Fragment implements MapTouchListener {

    public static final String TAG = DebugPanelFragment.class.getSimpleName();

    /**
     * Holds the last touched location, with its altitude set to that of the touched floor. It is
     * null until the first touch, and the set button passes it on as it is.
     */
    private LocationCoordinate mClickedLocation;

    /**
     * Holds the previous update, which is replaced at the end of each debugUpdateLocationInfo
     * call.
     */
    private LocationCoordinate mOldLocation = null;

    /**
     * Holds the single pin for the touched spot. It is replaced on each touch and cleared on
     * cancel.
     */
    private EssentialMapManager.Marker mDebugMarker;

    private TextView mTxtMapDebug;
    private ImageButton mBtnUpdateLocation;
    private ImageButton mBtnCancelUpdateLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_debug_panel, container, false);

        initViews(rootView);

        return rootView;
    }

    @Override
    public void onMapTouch(LocationCoordinate clickedLocation) {
        if (clickedLocation == null) return;
        mClickedLocation = clickedLocation;

        Log.d(TAG, "onMapTouch: location clicked: " + clickedLocation.toString());

        EssentialMapManager essentialMapManager = getMapFragment().getInsideMap();

        // An empty floor id is looked up as the "outside" floor. The touched coordinate object
        // itself gets that floor's altitude.
        Floor currentFloor = essentialMapManager.getFloorByFloorMapId(TextUtils.isEmpty(clickedLocation.getFloorId()) ? "outside" : clickedLocation.getFloorId());
        mClickedLocation.setAltitude(currentFloor.getAltitude());

        Log.d(TAG, "onMapTouch: location with fixed altitude: " + mClickedLocation.toString());

        Uri markerUri = essentialMapManager.markerGetUri(getContext(), R.drawable.pin);

        // Removes the previous pin first, so at most one debug marker is on the map.
        if (mDebugMarker != null) {
            essentialMapManager.markerRemove(mDebugMarker);
        }

        // Keeps the new marker so the next touch or a cancel can remove it.
        mDebugMarker = essentialMapManager.markerAdd(markerUri, mClickedLocation, 4f, EssentialMapManager.MarkerType.FACING);

    }

    /**
     * Ignores null updates. This method may run off the UI thread, so the text view is only
     * changed inside runOnUiThread.
     */
    public void debugUpdateLocationInfo(LocationCoordinate locationInfo) {

        if (locationInfo == null) return;

        if (mOldLocation != null && mOldLocation.getTime() != 0) {
            long deltaTime = locationInfo.getTime() - mOldLocation.getTime();

            long deltaLat = Math.round(mOldLocation.getLatitudeOrY() - locationInfo.getLatitudeOrY());
            long deltaLng = Math.round(mOldLocation.getLongitudeOrX() - locationInfo.getLongitudeOrX());
        }

        // Supplies the floor shown after the altitude in parentheses. An empty result leaves that
        // column blank.
        String floorMap = getMapFragment().getInsideMap().getFloorMapIdFromLocation(locationInfo);

        // Locale.US keeps dots as decimal separators. For example, latitude 48.1234567 prints as
        // 48.123457, altitude 12.34 with %5.1f prints as " 12.3", and the MEMS flag "ON" is padded
        // by %3s to " ON".
        String debugMsg = String.format(Locale.US,
                "<b>%s (%d)</b>   <b>PROVIDER:</b> %s   <b>MEMS:</b> %3s<br>" +
                        "<b>NAO START:</b> %s<br>" +
                        "<b>NAO UPDATE:</b> %s<br>" +
                        "<b>LAT:</b> %.6f  <b>LONG:</b> %.6f  (%s)<br>" +
                        "<b>ALT:</b> %5.1f %s  <b>ACC:</b> %5.1f  <b>HEAD:</b> %5.1f",

                SysHelper.getAppVersionName(App.get()),
                SysHelper.getAppVersionCode(App.get()),
                locationInfo.getProviderName(),
                (locationInfo.getMems()) ? "ON":"off",

                StringHelper.toDateString(LocationKit.getLocationProvider().getSessionStartTime()),
                StringHelper.toDateString(locationInfo.getTime()),

                locationInfo.getLatitudeOrY(),
                locationInfo.getLongitudeOrX(),
                (locationInfo.isInside()) ? "in" : "out",

                locationInfo.getAltitude(),
                (TextUtils.isEmpty(floorMap)) ? "" : String.format(Locale.getDefault(), "(%s)", floorMap),

                locationInfo.getAccuracy(),

                locationInfo.getBearing());

        Log.d(TAG, debugMsg);

        // Copies the message into a final local so the anonymous Runnable can capture it.
        final String finalMsg = debugMsg;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Skips the update when onCreateView has not yet assigned the text view.
                if (mTxtMapDebug != null) {
                    mTxtMapDebug.setText(Html.fromHtml(finalMsg));
                    mTxtMapDebug.setVisibility(View.VISIBLE);
                }
            }
        });

        mOldLocation = locationInfo;
    }


    /**
     * Needs the views from onCreateView. The set button's visibility doubles as the on/off flag
     * that isDebugClickLocationEnabled reads.
     */
    public void enableDebugClickLocation() {
        mBtnUpdateLocation.setVisibility(View.VISIBLE);
        mBtnCancelUpdateLocation.setVisibility(View.VISIBLE);

        getMapFragment().getInsideMapFragment().addMapTouchListener(this);
    }

    /**
     * Throws when there is no fragment manager. Otherwise it returns the fragment registered under
     * MixedMapFragment.TAG, which findFragmentByTag returns as null when no fragment has that tag.
     */
    private MixedMapFragment getMapFragment() {
        if (getFragmentManager() == null) {
            throw new IllegalStateException(DebugPanelFragment.TAG + " do not have an attached mapFragment.");
        }
        return (MixedMapFragment) getFragmentManager().findFragmentByTag(MixedMapFragment.TAG);
    }

    private void initViews(View rootView) {
        mTxtMapDebug = (TextView) rootView.findViewById(R.id.txtMapDebug);
        mBtnCancelUpdateLocation = (ImageButton) rootView.findViewById(R.id.btnDebugCancelLocation);
        mBtnUpdateLocation = (ImageButton) rootView.findViewById(R.id.btnDebugSetLocation);

        // Listeners are attached only after the three views are found, since they capture those
        // fields.
        setUpdateLocationClickListener();
        setCancelUpdateClickListener();
    }

    private void setUpdateLocationClickListener() {
        mBtnUpdateLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends whatever mClickedLocation holds at click time, so this is the most recent
                // touch.
                App.helper().testLocationSingle(mClickedLocation, true);
            }
        });
    }

    private void setCancelUpdateClickListener() {
        mBtnCancelUpdateLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Reverses enableDebugClickLocation. Hiding the set button also makes
                // isDebugClickLocationEnabled return false.
                mBtnUpdateLocation.setVisibility(View.GONE);
                mBtnCancelUpdateLocation.setVisibility(View.GONE);

                if (mDebugMarker != null) {
                    EssentialMapManager essentialMapManager = getMapFragment().getInsideMap();
                    essentialMapManager.markerRemove(mDebugMarker);
                    mDebugMarker = null;
                }

                // Passes the outer fragment, because plain this here would refer to the click
                // listener rather than the registered touch listener.
                getMapFragment().getInsideMapFragment().removeMapTouchListener(DebugPanelFragment.this);
            }
        });
    }

    public boolean isDebugClickLocationEnabled() {
        return mBtnUpdateLocation.getVisibility() == View.VISIBLE;
    }
}
