package com.evmetia.medinav3.profile;

import android.os.Bundle;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.map.MixedMapFragment;
import com.evmetia.medinav3.ui.BaseLocationAwareActivity;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Hosts a profile fragment in a sliding panel over the map. The layout holds the MixedMapFragment
 * under MixedMapFragment.TAG, the panel (slidingPanelLayout) with its content (profileContainer),
 * and fragment_container for pages opened over the profile. The intent extras become the profile
 * fragment's arguments; "mapMode" sets the map mode.
 */
public abstract class BaseProfileActivity extends BaseLocationAwareActivity {

    private static final String PROFILE_TAG = "profileFragment";

    private SlidingUpPanelLayout slidingUpPanelLayout;

    abstract int getLayoutId();

    abstract BaseAppFragment getContainerFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        slidingUpPanelLayout = findViewById(R.id.slidingPanelLayout);

        String mapMode = getIntent().getStringExtra("mapMode");
        MixedMapFragment mapFragment = (MixedMapFragment) getSupportFragmentManager().findFragmentByTag(MixedMapFragment.TAG);
        if (mapMode != null && mapFragment != null) {
            mapFragment.setMapMode(mapMode);
        }

        if (getSupportFragmentManager().findFragmentByTag(PROFILE_TAG) == null) {
            BaseAppFragment fragment = getContainerFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.profileContainer, fragment, PROFILE_TAG).commit();
        }
    }

    public void resetSlidingPanel() {
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
    }

    public void maximizeSlidingPanel() {
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }
}
