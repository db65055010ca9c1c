/*
 * Parking place profile that hands the chosen place back to the calling activity. The main button
 * puts the place into the result intent with RESULT_OK and finishes. Its label depends on whether
 * the screen was opened from the directory and a last location is known.
 */
package com.evmetia.medinav3.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.map.MixedMapFragment;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.sdk.core.model.Place;

import java.util.Objects;

public class ParkingPlaceProfileFragment2 extends PlaceProfileFragment2 implements MixedMapFragment.MapReadyListener {

    public static final String TAG = ParkingPlaceProfileFragment2.class.getSimpleName();

    private Place parkingPlace;
    /**
     * Set from the "fromDirectory" argument and used to choose the button label.
     */
    private boolean paramFromDirectory = false;

    @Override
    int getLayoutId() {
        return R.layout.fragment_parking_place_profile;
    }

    @Override
    protected void initParams(Bundle arguments) {
        // Super parses the shared profile arguments first; this adds the parking-specific ones.
        super.initParams(arguments);

        if (arguments != null) {
            paramFromDirectory = arguments.getBoolean("fromDirectory", false);

            // Place returned to the caller; stays null if the "place" extra is absent.
            parkingPlace = (Place) arguments.getSerializable("place");
        }
    }

    @Override
    protected View.OnClickListener getMainButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("selectedPlace", parkingPlace);
                // Result key "selectedPlace" is what the calling activity reads from the returned
                // intent.
                Objects.requireNonNull(getActivity()).setResult(Activity.RESULT_OK, resultIntent);
                getActivity().finish();
            }
        };
    }

    @Override
    protected void initHandlers(View view) {
        super.initHandlers(view);
        // Bound after super so these views are ready before initViews runs.
        layoutProfileContainer = view.findViewById(R.id.layoutPlaceProfileContainer);
        imgPlaceProfileCover = view.findViewById(R.id.imgPlaceProfileCover);
    }

    @Override
    void initViews() {
        super.initViews();

        // Both conditions are needed for the save label; for example, fromDirectory with no last
        // location still shows the park label.
        if (paramFromDirectory && LocationUtils.getLastLocation(getActivity(), true) != null) {
            btnPlaceProfileDirections.setText(getString(R.string.save_car_location));
        }
        else {
            btnPlaceProfileDirections.setText(getString(R.string.park_here));
        }
    }

}
