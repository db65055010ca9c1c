/*
 * Adds the campus list fragment, built by the class factory, once with the intent's extras as its
 * arguments. Each location fix that reaches this activity is handed to that fragment on the UI
 * thread.
 */
package com.evmetia.medinav3.launch;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.main.MainCampusLocationFragment;
import com.evmetia.medinav3.ui.BaseLocationAwareActivity;
import com.evmetia.sdk.core.model.LocationCoordinate;

/**
 * Hosts the campus list; the intent extras (startedFromLauncherScreen, startedFromDeepLink) are
 * the fragment's arguments, and location fixes are passed on to it so a detected campus can be
 * picked.
 */
public class CampusSelectionActivity extends BaseLocationAwareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation the fragment manager restores the fragment
        // under its tag, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = (Fragment) App.factory().build(BaseClassFactory.CLASS_MAIN_CAMPUS_LOCATION_FRAGMENT);
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, BaseClassFactory.CLASS_MAIN_CAMPUS_LOCATION_FRAGMENT)
                    .commit();
        }
    }

    @Override
    public void onUpdateLocation(final LocationCoordinate coordinate) {
        super.onUpdateLocation(coordinate);
        // Fixes may arrive off the UI thread, and fragment calls must run on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looked up by tag at each fix, so a restored instance is found. The instanceof
                // check skips the call when no fragment exists or the factory built some other
                // type.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(BaseClassFactory.CLASS_MAIN_CAMPUS_LOCATION_FRAGMENT);
                if (fragment instanceof MainCampusLocationFragment) {
                    ((MainCampusLocationFragment) fragment).onUpdateLocation(coordinate);
                }
            }
        });
    }
}
