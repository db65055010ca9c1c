package com.evmetia.medinav3.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.ui.BaseAppActivity;

/**
 * Browses the map after a route, with the camera first on the "cameraInitialLocation" extra. The
 * map screen of the main menu is hosted here with the intent's extras added to its arguments.
 */
public class MultiMapBrowseActivity extends BaseAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportFragmentManager().findFragmentByTag(BaseClassFactory.CLASS_MAIN_INSIDE_MAP_FRAGMENT) == null) {
            Fragment fragment = (Fragment) App.factory().build(BaseClassFactory.CLASS_MAIN_INSIDE_MAP_FRAGMENT);
            if (getIntent().getExtras() != null) {
                fragment.getArguments().putAll(getIntent().getExtras());
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment, BaseClassFactory.CLASS_MAIN_INSIDE_MAP_FRAGMENT).commitNow();
        }
    }
}
