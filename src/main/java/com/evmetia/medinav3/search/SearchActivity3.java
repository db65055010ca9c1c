package com.evmetia.medinav3.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.ui.BaseLocationAwareActivity;

/**
 * Search screen: hosts the grouped search when "groupCategories" is set or neither "queryKey"
 * nor "placeTypes" is given, else the list search, with the intent extras as the fragment's
 * arguments. The fragment returns a "selectedPlace"
 * result itself when "passBack" is set.
 */
public class SearchActivity3 extends BaseLocationAwareActivity {

    private static final String FRAGMENT_TAG = "searchFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            Bundle extras = getIntent().getExtras();
            // With no query key or place types, only the grouped search lists the venue's places.
            boolean grouped = extras == null || extras.getBoolean("groupCategories", false)
                    || (TextUtils.isEmpty(extras.getString("queryKey")) && extras.getSerializable("placeTypes") == null);
            Fragment fragment = (Fragment) App.factory().build(grouped
                    ? BaseClassFactory.CLASS_SEARCH_GROUPED_FRAGMENT : BaseClassFactory.CLASS_SEARCH_LIST_FRAGMENT);
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, FRAGMENT_TAG).commit();
        }
    }
}
