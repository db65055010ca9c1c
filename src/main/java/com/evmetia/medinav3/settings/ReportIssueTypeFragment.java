/*
 * Offers four issue categories. Tapping one opens the description screen in reportissue_container,
 * with the category's localized label as the title and its English label as the subject. The
 * English text comes from a context built with an English locale. This keeps the subject, and the
 * feedback check the description screen runs on it, the same whatever the device language.
 */
package com.evmetia.medinav3.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseAppFragment;

import java.util.Locale;

public class ReportIssueTypeFragment extends BaseAppFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_report_issue_type, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        setClickListener(rootView, R.id.btnReportIssueNotWorking, R.string.something_not_working);
        setClickListener(rootView, R.id.btnReportIssueWrongData, R.string.some_wrong_data);
        setClickListener(rootView, R.id.btnReportIssueWrongRoute, R.string.wrong_route);
        setClickListener(rootView, R.id.btnReportIssueFeedback, R.string.general_feedback);
    }

    /**
     * stringId is final so the anonymous listener can capture it; both strings are resolved at tap
     * time.
     */
    private void setClickListener(View rootView, int viewId, final int stringId){
        rootView.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReportIssueDescriptionFrag(getString(stringId), getDescriptionInEnglish(stringId));
            }
        });
    }

    private void openReportIssueDescriptionFrag(String title, String subject) {
        Fragment descriptionFragment = (Fragment) App.factory().build(
                BaseClassFactory.CLASS_REPORT_ISSUE_DESCRIPTION_FRAGMENT);

        Bundle paramBundle = new Bundle();
        paramBundle.putString("paramTitle", title);
        paramBundle.putString(ReportIssueDescriptionFragment.REPORT_SUBJECT, subject);
        descriptionFragment.setArguments(paramBundle);

        FragmentTransaction fragmentTransaction =
                getActivity().getSupportFragmentManager().beginTransaction();
        // Uses replace without addToBackStack, so Back does not return to the category list
        // through the fragment back stack.
        fragmentTransaction.replace(R.id.reportissue_container,
                descriptionFragment,
                BaseClassFactory.CLASS_REPORT_ISSUE_DESCRIPTION_FRAGMENT);
        fragmentTransaction.commit();
    }

    private String getDescriptionInEnglish(int resourceId){
        // Copies the current configuration so that only the locale changes, then reads the
        // resource through a context built from that copy.
        Configuration confEnglish =
                new Configuration(getContext().getResources().getConfiguration());
        confEnglish.setLocale(Locale.ENGLISH);
        Context englishContext = getContext().createConfigurationContext(confEnglish);
        return englishContext.getString(resourceId);
    }
}
