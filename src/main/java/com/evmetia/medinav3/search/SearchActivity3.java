package com.evmetia.medinav3.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.ui.BaseLocationAwareActivity;

/**
 * Search screen: hosts the grouped search when "groupCategories" is set, else the list search,
 * with the intent extras as the fragment's arguments. The fragment returns a "selectedPlace"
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
            boolean grouped = extras != null && extras.getBoolean("groupCategories", false);
            Fragment fragment = (Fragment) App.factory().build(grouped
                    ? BaseClassFactory.CLASS_SEARCH_GROUPED_FRAGMENT : BaseClassFactory.CLASS_SEARCH_LIST_FRAGMENT);
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, FRAGMENT_TAG).commit();
        }
    }
}
