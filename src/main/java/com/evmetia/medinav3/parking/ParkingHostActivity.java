/*
 * Subclasses pass the fragment class to the constructor and implement the two-argument
 * onUpdateLocation to hand a coordinate to the fragment. onCreate builds the toolbar and, only on
 * a fresh start, creates the fragment by reflection and adds it tagged with its simple class name.
 * Location updates later find the fragment by that same tag.
 */
package com.evmetia.medinav3.parking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseLocationAwareActivity;
import com.evmetia.sdk.core.model.LocationCoordinate;

/**
 * Hosts one parking fragment of type F under the toolbar, with the intent extras as its
 * arguments, and forwards location updates to it.
 */
abstract class ParkingHostActivity<F extends Fragment> extends BaseLocationAwareActivity {

    /**
     * Used both to create the fragment and as its tag. newInstance needs it to have a public
     * no-argument constructor.
     */
    private final Class<F> fragmentClass;

    ParkingHostActivity(Class<F> fragmentClass) {
        this.fragmentClass = fragmentClass;
    }

    /** Passes a location update on to the hosted fragment. */
    protected abstract void onUpdateLocation(F fragment, LocationCoordinate coordinate);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_my_car);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        if (savedInstanceState == null) {
            Fragment fragment;
            try {
                fragment = fragmentClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                // A reflection failure becomes an unchecked exception, so onCreate fails instead
                // of running without a fragment.
                throw new IllegalStateException(e);
            }
            // If the intent has no extras, getExtras returns null and the fragment gets no
            // arguments.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, fragmentClass.getSimpleName())
                    .commit();
        }
    }

    @Override
    public void onUpdateLocation(final LocationCoordinate coordinate) {
        super.onUpdateLocation(coordinate);
        // The fragment is looked up and called on the UI thread. runOnUiThread runs at once when
        // already on that thread and posts otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentClass.getSimpleName());
                // isInstance is false for null, so updates that arrive before the fragment is
                // added, or after it is gone, are dropped.
                if (fragmentClass.isInstance(fragment))
                    onUpdateLocation(fragmentClass.cast(fragment), coordinate);
            }
        });
    }
}
