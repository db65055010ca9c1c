package com.evmetia.medinav3.update;

import android.os.Bundle;

import com.evmetia.medinav3.ui.BaseAppActivity;

/**
 * Hosts UpdateVersionFragment, which checks for an update and sets up the action bar.
 */
public class UpdateVersionActivity extends BaseAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new UpdateVersionFragment())
                    .commit();
        }
    }
}
