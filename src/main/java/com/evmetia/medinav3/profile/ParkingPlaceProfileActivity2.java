package com.evmetia.medinav3.profile;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseAppFragment;

/**
 * Activity that embeds ParkingPlaceProfileFragment2, the profile of a parking place to choose.
 */
public class ParkingPlaceProfileActivity2 extends BaseProfileActivity {

    @Override
    int getLayoutId() {
        return R.layout.activity_place_profile;
    }

    @Override
    BaseAppFragment getContainerFragment() {
        return new ParkingPlaceProfileFragment2();
    }
}
