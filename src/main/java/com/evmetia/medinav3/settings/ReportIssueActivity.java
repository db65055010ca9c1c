package com.evmetia.medinav3.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseAppActivity;

/**
 * Report an issue: shows the issue types in reportissue_container, where the type screen puts the
 * description screen in its place.
 */
public class ReportIssueActivity extends BaseAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_issue);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setActionBarTitle(getString(R.string.report_issue));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.reportissue_container,
                            (Fragment) App.factory().build(BaseClassFactory.CLASS_REPORT_ISSUE_TYPE_FRAGMENT),
                            BaseClassFactory.CLASS_REPORT_ISSUE_TYPE_FRAGMENT)
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picture chooser starts its request from this activity, so the result is handed to
        // the fragment shown.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.reportissue_container);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
