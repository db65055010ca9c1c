package com.evmetia.medinav3.profile;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseAppFragment;

/**
 * Activity that embeds MeetMeProfileFragment, the profile of a shared meet-me location.
 */
public class MeetMeProfileActivity extends BaseProfileActivity {

    @Override
    int getLayoutId() {
        return R.layout.activity_place_profile;
    }

    @Override
    BaseAppFragment getContainerFragment() {
        return new MeetMeProfileFragment();
    }
}
