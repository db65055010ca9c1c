package com.evmetia.medinav3.favorites;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.evmetia.medinav3.ui.BaseLocationAwareActivity;

/**
 * Hosts one fragment of type F in the content area. The extra under getToolbarTitleTag() becomes
 * the action bar title, and the Bundle extra under getBundleTag() becomes the fragment's arguments.
 * The hosted fragment reads the position through it.
 */
public abstract class ContainerActivity<F extends Fragment, P extends Parcelable> extends BaseLocationAwareActivity {
    private static final String TOOLBAR_TITLE_TAG = "toolbarTitle";
    private static final String BUNDLE_TAG = "containerBundle";
    private static final String FRAGMENT_TAG = "containerFragment";

    private F fragment;

    public static String getToolbarTitleTag() {
        return TOOLBAR_TITLE_TAG;
    }

    public static String getBundleTag() {
        return BUNDLE_TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setActionBarTitle(getIntent().getStringExtra(TOOLBAR_TITLE_TAG));
    }

    @SuppressWarnings("unchecked")
    protected void initializeFragment(Class<F> fragmentClass) {
        fragment = (F) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            try {
                fragment = fragmentClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            fragment.setArguments(getIntent().getBundleExtra(BUNDLE_TAG));
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, FRAGMENT_TAG).commitNow();
        }
    }

    public F getFragment() {
        return fragment;
    }
}
