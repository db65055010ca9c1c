package com.evmetia.medinav3.map;

import android.os.Bundle;

import com.evmetia.medinav3.favorites.ContainerActivity;
import com.evmetia.medinav3.favorites.EmptyParcelable;

/**
 * Hosts the route editor. The caller's Bundle under {@link ContainerActivity#getBundleTag()}
 * (route, startStaff, destinationStaff) becomes the fragment's arguments; the fragment sets this
 * activity's result.
 */
public class EditRouteActivity extends ContainerActivity<EditRouteFragment, EmptyParcelable> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initializeFragment(EditRouteFragment.class);
    }
}
