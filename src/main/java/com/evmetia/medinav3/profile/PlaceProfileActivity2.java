/*
 * Hosts a fresh PlaceProfileFragment2 in the place profile layout, and hides the maps of the
 * shared MixedMapFragment found by tag once the activity is finishing.
 */
package com.evmetia.medinav3.profile;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.map.MixedMapFragment;
import com.evmetia.medinav3.ui.BaseAppFragment;

/**
 * Activity that embeds PlaceProfileFragment2.
 */
public class PlaceProfileActivity2 extends BaseProfileActivity {

    @Override
    int getLayoutId() {
        return R.layout.activity_place_profile;
    }

    @Override
    BaseAppFragment getContainerFragment() {
        return new PlaceProfileFragment2();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // isFinishing separates leaving the screen from a plain pause, such as going to the
        // background, so the maps are hidden only on exit.
        if (isFinishing()) {
            MixedMapFragment fragment = (MixedMapFragment) getSupportFragmentManager()
                    .findFragmentByTag(MixedMapFragment.TAG);
            if (fragment != null) {
                fragment.hideMaps();
            }
        }
    }
}
