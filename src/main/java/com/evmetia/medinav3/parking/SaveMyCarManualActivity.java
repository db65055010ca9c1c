package com.evmetia.medinav3.parking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseLocationAwareActivity;
import com.evmetia.sdk.core.model.LocationCoordinate;

/**
 * Hosts SaveMyCarManualFragment, with the intent extras as its arguments, and forwards location
 * updates to it.
 */
public class SaveMyCarManualActivity extends BaseLocationAwareActivity {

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
            Fragment fragment = new SaveMyCarManualFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, fragment.getClass().getSimpleName())
                    .commit();
        }
    }

    @Override
    public void onUpdateLocation(final LocationCoordinate coordinate) {
        super.onUpdateLocation(coordinate);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = getSupportFragmentManager()
                        .findFragmentByTag(SaveMyCarManualFragment.class.getSimpleName());
                if (fragment instanceof SaveMyCarManualFragment)
                    ((SaveMyCarManualFragment) fragment).onUpdateLocation(coordinate);
            }
        });
    }
}
