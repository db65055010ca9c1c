package com.evmetia.medinav3.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.ui.BaseAppActivity;

/**
 * Shows one fragment built by the class factory from the key under getFragmentClassTag(); the
 * extra under getToolbarTitleTag() is the title and all extras (such as "url") are the
 * fragment's arguments.
 */
public class MainContainerActivity extends BaseAppActivity {

    private static final String FRAGMENT_CLASS_TAG = "fragmentClass";
    private static final String TOOLBAR_TITLE_TAG = "toolbarTitle";

    public static String getFragmentClassTag() {
        return FRAGMENT_CLASS_TAG;
    }

    public static String getToolbarTitleTag() {
        return TOOLBAR_TITLE_TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setActionBarTitle(getIntent().getStringExtra(TOOLBAR_TITLE_TAG));

        if (savedInstanceState == null) {
            Fragment fragment = (Fragment) App.factory().build(getIntent().getStringExtra(FRAGMENT_CLASS_TAG));
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
