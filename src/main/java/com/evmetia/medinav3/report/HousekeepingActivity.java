/*
 * Hosts the housekeeping report fragment in a container activity and passes each activity result
 * on to it; the fragment is set up only after the base onCreate has run.
 */
package com.evmetia.medinav3.report;

import android.content.Intent;
import android.os.Bundle;

import com.evmetia.medinav3.favorites.ContainerActivity;
import com.evmetia.medinav3.favorites.EmptyParcelable;

public class HousekeepingActivity extends ContainerActivity<HousekeepingFragment, EmptyParcelable> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initializeFragment(HousekeepingFragment.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, results that arrive at this activity would never reach the
        // fragment's switch on PICK_IMAGE_REQUEST and REQUEST_PLACE.
        this.getFragment().onActivityResult(requestCode, resultCode, data);
    }
}
