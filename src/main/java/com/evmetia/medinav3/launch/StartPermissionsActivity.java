package com.evmetia.medinav3.launch;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseAppActivity;
import com.evmetia.medinav3.utils.WebViewActivity;

/**
 * Shows the privacy policy and terms links and asks for the location permission. Accepting records
 * the privacy policy consent; once the permission request is answered the start goes on as the
 * launcher would: the pending deep link (extra deepLinkRequest) or the campus selection. Opened
 * from the settings (no startedFromLauncherScreen), it just closes.
 */
public class StartPermissionsActivity extends BaseAppActivity implements View.OnClickListener {

    private static final int REQUEST_PERMISSIONS = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_permissions);

        findViewById(R.id.btnPermissionsPrivacyPolicy).setOnClickListener(this);
        findViewById(R.id.btnPermissionsTerms).setOnClickListener(this);
        findViewById(R.id.btnPermissionsAccept).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnPermissionsPrivacyPolicy) {
            String url = App.helper().getPrivacyPolicyUrl(App.helper().getSelectedVenue());
            openLink(TextUtils.isEmpty(url) ? getString(R.string.privacy_policy_url) : url);
        } else if (id == R.id.btnPermissionsTerms) {
            openLink(App.helper().getTermsOfUseUrl(App.helper().getSelectedVenue()));
        } else if (id == R.id.btnPermissionsAccept) {
            App.helper().setPrivacyPolicyConsent(true);
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSIONS);
        }
    }

    private void openLink(String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        if (getIntent().getBooleanExtra("startedFromLauncherScreen", false)) {
            goOn(this, (DeepLinkRequest) getIntent().getSerializableExtra("deepLinkRequest"));
        }
        finish();
    }

    /**
     * Where the start goes once it may: the pending deep link, or else the campus selection. The
     * caller finishes itself.
     */
    public static void goOn(Activity activity, DeepLinkRequest request) {
        if (request != null) {
            App.helper().getDeepLinkHandler().handleDeepLink(activity, request, false);
        } else {
            Intent intent = new Intent(activity, App.factory().get(BaseClassFactory.CLASS_CAMPUS_SELECTION_ACTIVITY));
            intent.putExtra("startedFromLauncherScreen", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }
}
