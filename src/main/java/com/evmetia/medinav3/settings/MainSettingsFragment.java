/*
 * Builds the settings screen. It loads privacy and terms labels and links from the selected
 * venue's JSON config, then shows, hides and wires each entry from App.config() flags and that
 * data. onCreateView must call initData before initViews, because the view setup reads the four
 * text fields that initData fills. A single onClick handles every wired view by id: it opens pages
 * through displayWebView, starts activities resolved by App.factory(), or stacks a debug fragment.
 * A debug mode switch can be revealed by repeated taps on the version label, and it stores its
 * state through App.helper().
 */
package com.evmetia.medinav3.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.config.VenueConfig;
import com.evmetia.medinav3.main.MainDrawerActivity;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.evmetia.medinav3.utils.JsonUtils;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.data.dao.MapDao;
import com.google.gson.reflect.TypeToken;

import java.util.Locale;
import java.util.Objects;

/**
 * Main settings fragment.<br>
 * Here we show the available settings to configure the app to
 * the user needs.
 *
 */
public class MainSettingsFragment extends BaseAppFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    // Attributes
    private static final String TAG = "MainSettingsFragment";

    /** Number of touches on application version label needed to show an activate debug mode switch. */
    private int versionClickCount = 5;

    /**
     * Set in onCreateView; initViews, onClick and onCheckedChanged all look their views up through
     * it.
     */
    private View rootView;

    /**
     * Filled by initData from the venue's permission screen config. When that config is absent the
     * URLs stay null and the texts fall back to string resources.
     */
    private String privacyPolicyUrl;
    private String privacyPolicyText;
    private String termsAndConditionsUrl;
    private String termsAndConditionsText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_settings, container, false);
        // initData runs first because initViews sets the button labels from privacyPolicyText and
        // termsAndConditionsText and decides visibility from the URLs.
        initData();
        initViews();
        return rootView;
    }

    private void initData() {
        // Looks up the venue for the currently selected map and parses its config string as
        // VenueConfig. A null parse result or a missing permission screen leaves all four fields
        // unset.
        Venue selectedVenue = new MapDao().getVenueByMapId(App.helper().getSelectedMapId());
        VenueConfig venueConfig = JsonUtils.jsonToObject(new TypeToken<VenueConfig>() {},
                selectedVenue.getConfig());
        VenueConfig.PermissionScreen permissionScreen = venueConfig != null ? venueConfig.getPermissionScreen() : null;

        if (permissionScreen != null) {
            privacyPolicyUrl = permissionScreen.getPrivacy().getValue();
            privacyPolicyText = permissionScreen.getPrivacy().getText();
            termsAndConditionsUrl = permissionScreen.getTerms().getValue();
            termsAndConditionsText = permissionScreen.getTerms().getText();
        }

        // Empty or null labels from the config fall back to localized resource strings, so the
        // buttons always get a text; the URLs get no such fallback here.
        if (TextUtils.isEmpty(privacyPolicyText)) {
            privacyPolicyText = getString(R.string.privacy_policy);
        }

        if (TextUtils.isEmpty(termsAndConditionsText)) {
            termsAndConditionsText = getString(R.string.terms_and_conditions);
        }
    }

    private void initViews() {
        // Version
        try {
            // Reads versionName and versionCode from the package manager; requireNonNull throws if
            // the fragment is detached. The label shows the localized prefix, then the version
            // name, then the code in parentheses, formatted with the default locale.
            PackageInfo packageInfo = Objects.requireNonNull(getActivity()).getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            // Textview
            TextView versionLabel = (TextView) rootView.findViewById(R.id.txtSettingsAppVersion);
            String appVersionText =  String.format(Locale.getDefault(),
                    "%s %s (%d)",
                    getString(R.string.application_version), packageInfo.versionName,
                    packageInfo.versionCode);
            versionLabel.setText(appVersionText);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package only leaves the label unset, and the rest of the setup continues.
            Log.e(TAG, "initViews: " + e.getMessage(), e);
        }

        rootView.findViewById(R.id.btnSettingsFAQ).setOnClickListener(this);

        //Buttons
        boolean enableReportIssues = App.config().getBoolean("CONFIG_ENABLE_REPORT_ISSUES",
                true);
        // Each optional entry reads a flag from App.config() with the shown second argument as its
        // default: true for report issue and permissions, false for surveys. A hidden button gets
        // no click listener.
        if (enableReportIssues) {
            rootView.findViewById(R.id.btnSettingsReportIssue).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btnSettingsReportIssue).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.btnSettingsReportIssue).setVisibility(View.GONE);
        }

        boolean enableVenueFeedbackAndSurvey = App.config().getBoolean("CONFIG_ENABLE_SETTINGS_SURVEYS",
                false);
        if (enableVenueFeedbackAndSurvey) {
            rootView.findViewById(R.id.btnSettingsFeedback).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btnSettingsFeedback).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.btnSettingsFeedback).setVisibility(View.GONE);
        }

        boolean enablePermissions = App.config().getBoolean("CONFIG_ENABLE_SETTINGS_PERMISSIONS",
                true);
        if (enablePermissions) {
            rootView.findViewById(R.id.btnSettingsPermissions).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btnSettingsPermissions).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.btnSettingsPermissions).setVisibility(View.GONE);
        }

        //Privacy Policy.
        boolean isPrivacyOn =
                App.config().getBoolean("CONFIG_HAS_PRIVACY_POLICY", Boolean.valueOf(false))
                        || !TextUtils.isEmpty(privacyPolicyUrl);
        Button btnPrivacyPolicy = (Button) rootView.findViewById(R.id.btnSettingsPrivacyPolicy);
        btnPrivacyPolicy.setText(privacyPolicyText);
        // The privacy entry shows when the config flag is on or when the venue supplies a URL.
        // With the flag on and no URL, onClick falls back to a resource URL.
        if (isPrivacyOn) {
            btnPrivacyPolicy.setOnClickListener(this);
            btnPrivacyPolicy.setVisibility(View.VISIBLE);
        } else {
            btnPrivacyPolicy.setVisibility(View.GONE);
        }

        //Terms and conditions.
        boolean isTermsAndConditionsOn =
                App.config().getBoolean("CONFIG_HAS_TERMS_AND_CONDITIONS", Boolean.valueOf(false))
                        || !TextUtils.isEmpty(termsAndConditionsUrl);
        Button btnTermsAndConditions = (Button) rootView.findViewById(R.id.btnTermsAndConditions);
        btnTermsAndConditions.setText(termsAndConditionsText);
        // Terms show on the same rule, but onClick has no fallback URL; tapping the button without
        // a venue URL hides it instead of opening a page.
        if (isTermsAndConditionsOn) {
            btnTermsAndConditions.setOnClickListener(this);
            btnTermsAndConditions.setVisibility(View.VISIBLE);
        } else {
            btnTermsAndConditions.setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.btnSettingsDebugInfo).setOnClickListener(this);
        // Wired for the tap counter that reveals the debug mode switch.
        rootView.findViewById(R.id.txtSettingsAppVersion).setOnClickListener(this);

        // Check update won't be available for Library App.
        if (App.config().getBoolean("CONFIG_SDK_LIBRARY_APP", false)) {
            // Apps flagged as library apps hide the update check entry entirely.
            rootView.findViewById(R.id.btnSettingsCheckUpdate).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.btnSettingsCheckUpdate).setOnClickListener(this);
            rootView.findViewById(R.id.btnSettingsCheckUpdate).setVisibility(View.VISIBLE);
        }

        //Switch
        Switch debugModeSwitch = (Switch) rootView.findViewById(R.id.switchSettingsDebugMode);
        // The checked state is set before the listener is attached, so restoring the stored mode
        // does not call onCheckedChanged and write the same value back.
        debugModeSwitch.setChecked(App.helper().isDebugModeEnabled());
        debugModeSwitch.setOnCheckedChangeListener(this);

        // The switch and the debug info button are made visible here only when debug mode is
        // already on. Otherwise they keep the visibility the layout gives them until the tap
        // counter or the switch changes it.
        if (App.helper().isDebugModeEnabled()) {
            rootView.findViewById(R.id.switchSettingsDebugMode).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btnSettingsDebugInfo).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume () {
        super.onResume();
        // Resets the title each time the screen returns, because the FAQ, feedback, privacy and
        // terms taps change it before opening a page.
        setActionBarTitle(getString(R.string.settings));
    }

    /**
     * Set the App Bar Action title.
     *
     * @param title Title to show
     */
    private void setActionBarTitle(String title) {
        Objects.requireNonNull(getActivity()).setTitle(title);
    }

    /**
     * Show a WebView automatically opening a given url.
     *
     * @param url Url with the content to show
     */
    private void displayWebView(String url) {
        // Passes the URL under the key "url" to the fragment registered as
        // CLASS_MAIN_WEB_VIEW_FRAGMENT. The host must be a MainDrawerActivity, or the cast throws
        // ClassCastException.
        Bundle paramBundle = new Bundle();
        paramBundle.putString("url", url);

        ((MainDrawerActivity) Objects.requireNonNull(getActivity()))
                .showFragment(BaseClassFactory.CLASS_MAIN_WEB_VIEW_FRAGMENT, paramBundle);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnSettingsFAQ) {
            // The FAQ URL comes from App.helper() for the selected venue. With no URL the tap is
            // only logged and the title stays unchanged.
            String url = App.helper().getFaqsUrl(App.helper()
                    .getSelectedVenue());
            if (!TextUtils.isEmpty(url)) {
                setActionBarTitle(getString(R.string.frequently_asked_questions));
                displayWebView(url);
            } else {
                Log.e(TAG, "FAQs url couldn't be found on database");
            }
        } else if (id == R.id.btnSettingsReportIssue) {
            Intent freshDeskIntent = new Intent(getActivity(),
                    App.factory().get(BaseClassFactory.CLASS_REPORT_ISSUE_ACTIVITY));
            startActivity(freshDeskIntent);
        } else if (id == R.id.btnSettingsFeedback) {
            // The title changes before the URL check, so with no survey URL the title updates but
            // nothing opens.
            setActionBarTitle(getString(R.string.comments_feedback_survey));

            String venueSurveyUrl = App.helper().getVenueSurveyUrl(App.helper()
                    .getSelectedVenue());
            if (!TextUtils.isEmpty(venueSurveyUrl)) {
                displayWebView(venueSurveyUrl);
            }
        } else if (id == R.id.btnSettingsPermissions) {
            Intent startPermissionIntent = new Intent(getActivity(),
                    App.factory().get(BaseClassFactory.CLASS_START_PERMISSIONS_ACTIVITY));
            startActivity(startPermissionIntent);
        } else if (id == R.id.btnSettingsPrivacyPolicy) {
            setActionBarTitle(privacyPolicyText);
            //Dynamically translated privacy policy url.
            if (TextUtils.isEmpty(privacyPolicyUrl)) {
                // The resource URL is stored in the field, so later taps reuse it directly.
                privacyPolicyUrl = getString(R.string.privacy_policy_url);
            }
            displayWebView(privacyPolicyUrl);
        } else if (id == R.id.btnTermsAndConditions) {
            if (TextUtils.isEmpty(termsAndConditionsUrl)) {
                rootView.findViewById(R.id.btnTermsAndConditions).setVisibility(View.GONE);
            } else {
                setActionBarTitle(termsAndConditionsText);
                displayWebView(termsAndConditionsUrl);
            }
        } else if (id == R.id.btnSettingsDebugInfo) {
            FragmentManager fragmentManager = Objects.requireNonNull(getActivity())
                    .getSupportFragmentManager();
            Fragment debugInfoFragment = (Fragment) App.factory()
                    .build(BaseClassFactory.CLASS_DEBUG_INFO_FRAGMENT);
            // The debug fragment is added on top of R.id.container rather than replacing it. The
            // transaction goes on the back stack, so Back removes it and shows settings again.
            fragmentManager.beginTransaction().addToBackStack(null)
                    .add(R.id.container,
                            debugInfoFragment,
                            BaseClassFactory.CLASS_DEBUG_INFO_FRAGMENT)
                    .commit();
        } else if (id == R.id.txtSettingsAppVersion) {
            // Starts at 5, so the fifth tap brings it to 0 and shows the switch. Later taps drive
            // it negative and simply show the switch again, for as long as this fragment instance
            // lives.
            versionClickCount--;
            if (versionClickCount <= 0) {
                rootView.findViewById(R.id.switchSettingsDebugMode).setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.btnSettingsCheckUpdate) {
            Intent checkUpdateIntent = new Intent(getActivity(),
                    App.factory().get(BaseClassFactory.CLASS_UPDATE_VERSION_ACTIVITY));
            startActivity(checkUpdateIntent);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Update Debug mode status on application helper.
        if (isChecked) {
            // The debug info button follows the switch. The new state is saved through
            // App.helper().setDebugMode, which is what initViews reads back on the next build.
            rootView.findViewById(R.id.btnSettingsDebugInfo).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btnSettingsDebugInfo).setVisibility(View.GONE);
        }
        App.helper().setDebugMode(isChecked);
    }

}
