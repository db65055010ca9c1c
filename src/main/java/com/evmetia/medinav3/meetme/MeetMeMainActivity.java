/*
 * Sets up the toolbar with an up arrow and the caller's title. Then, only on a fresh start, it
 * adds a MeetMeMainFragment to R.id.container, tagged with its simple class name.
 */
package com.evmetia.medinav3.meetme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.favorites.ContainerActivity;
import com.evmetia.medinav3.ui.BaseLocationAwareActivity;

/**
 * Hosts MeetMeMainFragment under the title given in the ContainerActivity title extra. Being
 * location aware, it lets the fragment share the current location.
 */
public class MeetMeMainActivity extends BaseLocationAwareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_my_car);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Null if the caller passed no title extra.
        setActionBarTitle(getIntent().getStringExtra(ContainerActivity.getToolbarTitleTag()));

        // On recreation the fragment manager restores the earlier fragment, so adding one again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = new MeetMeMainFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, fragment.getClass().getSimpleName())
                    .commit();
        }
    }
}
