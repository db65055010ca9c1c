/*
 * Builds its whole view in code: a padded, selectable text view inside a scroll view, filled once
 * in onCreate with LandmarkLogger's saved report, so a report saved later appears only when the
 * screen is opened again.
 */
package com.evmetia.medinav3.settings;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evmetia.medinav3.favorites.ContainerActivity;
import com.evmetia.medinav3.ui.BaseAppActivity;
import com.evmetia.medinav3.utils.LandmarkLogger;

/**
 * Shows the landmark report that LandmarkLogger saved last, titled by the extra under
 * ContainerActivity.getToolbarTitleTag().
 */
public class LandmarkReportActivity extends BaseAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setActionBarTitle(getIntent().getStringExtra(ContainerActivity.getToolbarTitleTag()));

        // Converts 16 dp to pixels: at density 2.0 this gives 32 px, and the cast truncates any
        // fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView reportText = new TextView(this);
        reportText.setPadding(padding, padding, padding, padding);
        // Selectable so the report text can be copied.
        reportText.setTextIsSelectable(true);
        reportText.setText(LandmarkLogger.getSavedReport(this));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(reportText);
        setContentView(scrollView);
    }
}
