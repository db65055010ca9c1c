/*
 * Settings screen that shows the installed app's version and checks for an update each time it
 * starts. When an update is available, it launches the immediate update flow and finishes the host
 * activity; otherwise it hides the progress spinner and the checking text and shows the no-update
 * layout. It enables the action bar's up arrow and pops the fragment back stack when that arrow is
 * pressed.
 */
package com.evmetia.medinav3.update;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.google.android.play.core.appupdate.AppUpdateInfo;

import java.util.Locale;
import java.util.Objects;

public class UpdateVersionFragment extends BaseAppFragment {

    private static final String TAG = UpdateVersionFragment.class.getSimpleName();
    private LinearLayout mNoUpdateLayout;
    private ProgressBar mUpdateProgress;
    private TextView mTxtCheckingUpdate;
    private View rootView;

    //region Fragment lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment would not receive the home item in onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_update_version, container, false);
        // The three status views used by the update callback are bound here, and onCreateView
        // always runs before onStart.
        initViews();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in initToolbar.
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        initToolbar();
        // The check runs on every onStart, so returning to this screen checks again; it does not
        // go through canCallUpdateFeature's 24-hour limit or the don't-remind setting.
        UpdateVersionHelper.performUpdateVerification(getContext(), new UpdateVersionHelper.OnUpdateAvailable() {
            @Override
            public void onUpdateAvailable(AppUpdateInfo appUpdateInfo) {
                // A screen the user has already left starts nothing.
                if (!isAdded()) {
                    return;
                }
                UpdateVersionHelper.startUpdateApplication(getActivity(), appUpdateInfo);
                // The host activity is finished right after the update flow is started.
                requireActivity().finish();
            }

            @Override
            public void onNoUpdate() {
                // This is also reached when the update query fails, since the helper reports
                // failures as no update.
                mNoUpdateLayout.setVisibility(View.VISIBLE);
                mUpdateProgress.setVisibility(View.GONE);
                mTxtCheckingUpdate.setVisibility(View.GONE);
            }
        });
    }
    //endregion Fragment lifecycle

    //region Private methods
    private void initViews() {
        try {
            PackageInfo pInfo = Objects.requireNonNull(getActivity()).getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // The text is the version label, the version name and the version code in parentheses;
            // for example, version name 2.1 and code 34 give "<label> 2.1 (34)".
            @SuppressLint("StringFormatInvalid") final String appVersion = String.format(Locale.getDefault(), "%s %s (%d)", getString(R.string.application_version), pInfo.versionName, pInfo.versionCode);
            ((TextView) rootView.findViewById(R.id.txtUpdateAppVersion)).setText(appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            // If the version cannot be read, the text keeps its layout value and the remaining
            // views are still bound below.
            Log.e(TAG, "initViews: We were not able to retrieve application version" + e.getMessage(), e);
        }
        mNoUpdateLayout = rootView.findViewById(R.id.noUpdateLayout);
        mUpdateProgress = rootView.findViewById(R.id.update_version_check_progress);
        mTxtCheckingUpdate = rootView.findViewById(R.id.txtCheckingUpdate);
    }

    private void initToolbar() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.settings_update_version);
            }
        }
    }
    //endregion Private methods
}
