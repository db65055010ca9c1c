/*
 * Supplies BaseProfileActivity with the place-profile layout and a new StaffProfileFragment2 as
 * the fragment it shows for a staff profile.
 */
package com.evmetia.medinav3.profile;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseAppFragment;

/**
 * Activity that embeds StaffProfileFragment2, the staff profile.
 */
public class StaffProfileActivity2 extends BaseProfileActivity {

    @Override
    int getLayoutId() {
        return R.layout.activity_place_profile;
    }

    @Override
    BaseAppFragment getContainerFragment() {
        return new StaffProfileFragment2();
    }
}
