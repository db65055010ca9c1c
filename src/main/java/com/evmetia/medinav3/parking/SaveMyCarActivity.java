/*
 * Hosts the save-my-car screen. It sets up a toolbar with the up button enabled, adds a
 * SaveMyCarFragment carrying the launching intent's extras on first creation, and forwards each
 * location update to that fragment on the UI thread. A failed image-pick result produces an error
 * toast, and every other result code goes to the base class.
 */
package com.evmetia.medinav3.parking;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseLocationAwareActivity;
import com.evmetia.sdk.core.model.LocationCoordinate;

public class SaveMyCarActivity extends BaseLocationAwareActivity {

    private static final int PICK_IMAGE_REQUEST = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_my_car);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Added only on first creation, because after recreation the fragment manager restores the
        // existing fragment and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = new SaveMyCarFragment();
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
        // runOnUiThread runs the block at once when already on the UI thread and otherwise posts
        // it. The fragment is found by the simple class name tag used when it was added.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = getSupportFragmentManager()
                        .findFragmentByTag(SaveMyCarFragment.class.getSimpleName());
                if (fragment instanceof SaveMyCarFragment)
                    ((SaveMyCarFragment) fragment).onUpdateLocation(coordinate);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICK_IMAGE_REQUEST:
                // An OK image-pick result needs no further handling here; only other result codes
                // are reported.
                if (resultCode != RESULT_OK) {
                    Log.e(TAG, "request code:" + resultCode + " is different from RESULT_OK. ");
                    Toast.makeText(App.get(), getString(R.string.file_error), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
