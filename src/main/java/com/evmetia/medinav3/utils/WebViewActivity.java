/*
 * Fills an activity with the web view fragment from the app's class factory, passing the starting
 * intent's extras, such as the walkthrough's "url", as its arguments.
 */
package com.evmetia.medinav3.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.ui.BaseAppActivity;

/**
 * Shows the web view fragment on its own screen; the intent extras are its arguments.
 */
public class WebViewActivity extends BaseAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, when the fragment manager restores the fragment itself; adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = (Fragment) App.factory().build(BaseClassFactory.CLASS_MAIN_WEB_VIEW_FRAGMENT);
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
