/*
 * Base class for the app's screens. When an instance is constructed, it logs a screen-view
 * analytics event and restarts the app through the launcher activity if the SDK is not ready.
 * onCreate then tints the action bar and status bar from the UI config. onStart and onStop work as
 * a pair: tracking restarts when the app is in the foreground, and it stops when the app is found
 * to be in the background 300 ms after a screen stops. On resume, four screen types show an
 * emergency alert for the selected venue in a web view dialog, either as a URL tagged with
 * analytics parameters or as offline HTML read from assets.
 */
package com.evmetia.medinav3.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.model.CustomAlert;
import com.evmetia.medinav3.launch.AlertMessageManager;
import com.evmetia.medinav3.main.MainDrawerActivity;
import com.evmetia.medinav3.map.MultiMapRouteActivity;
import com.evmetia.medinav3.profile.MeetMeProfileActivity;
import com.evmetia.medinav3.profile.PlaceProfileActivity2;
import com.evmetia.medinav3.utils.WebViewDialogFragment;
import com.evmetia.sdk.EvmetiaSdk;
import com.evmetia.sdk.analytics.AnalyticsKit;
import com.evmetia.sdk.analytics.enums.AnalyticsEventType;
import com.evmetia.sdk.core.utils.FileHelper;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.location.LocationKit;

import java.util.HashMap;
import java.util.Locale;

public abstract class BaseAppActivity extends AppCompatActivity {
    public BaseAppActivity() {
        // The check runs in the constructor, before the activity has a context of its own, so it
        // uses App.get()'s application context rather than this activity. getClass() already
        // returns the concrete subclass here.
        checkSdkIsReady();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActionBar();
    }

    /**
     * Logs the screen event and, if the SDK hasn't loaded properly, restarts the app from the launcher activity.
     */
    private void checkSdkIsReady() {
        final String className = getClass().getName();
        // The double-brace map is an anonymous HashMap subclass holding one "view" entry with the
        // subclass's fully qualified name.
        AnalyticsKit.logEvent(AnalyticsEventType.ShowScreen, new HashMap<String, String>() {{
            put("view", String.format(Locale.getDefault(), "%s", className));
        }});
        final Class launcherActivity = SysHelper.getLauncherActivityClass(App.get().getApplicationContext());
        // The launcher activity is exempt, because otherwise it would trigger a rebirth into
        // itself whenever the SDK is not ready.
        if (!launcherActivity.isInstance(this) && !EvmetiaSdk.getInstance().isReady()) {
            Log.e(App.TAG, "******************************************************************");
            Log.e(App.TAG, "******************************************************************");
            Log.e(App.TAG, "**                                                              **");
            Log.e(App.TAG, "**                    SDK IS NOT READY                          **");
            Log.e(App.TAG, "**                     RESTARTING APP                           **");
            Log.e(App.TAG, "**                                                              **");
            Log.e(App.TAG, "******************************************************************");
            Log.e(App.TAG, "******************************************************************");
            final Context ctx = App.get().getApplicationContext();
            final Intent intent = new Intent(ctx, launcherActivity);
            SysHelper.triggerRebirth(ctx, intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        final String className = getClass().getName();

        // The background test runs 300 ms after the stop callback instead of during it. className
        // is captured as final so the Runnable can use it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(App.TAG, className + ".onStop/isAppInBackground: " + SysHelper.isAppInBackground(getApplicationContext()));
                // Tracking stops only when all three conditions hold. A null provider skips the
                // check entirely.
                if (SysHelper.isAppInBackground(getApplicationContext())
                        && LocationKit.getLocationProvider() != null
                        && LocationKit.getLocationProvider().isStarted()) {
                    App.helper().stopLocationTracking();
                }
            }
        }, 300);
    }

    @Override
    protected void onStart() {
        super.onStart();
        final String className = getClass().getName();

        Log.e(App.TAG, className + ".onStart/isAppInBackground: " + SysHelper.isAppInBackground(getApplicationContext()));
        // This mirrors the onStop test but runs at once. Tracking restarts only for a foreground
        // app with an existing provider that is not started, so an onStart on each new screen
        // leaves a running provider alone.
        if (!SysHelper.isAppInBackground(getApplicationContext())
                && LocationKit.getLocationProvider() != null
                && !LocationKit.getLocationProvider().isStarted()) {
            Log.e(App.TAG, className + ".onStart/startTracking");
            App.helper().restartLocationTracking();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only these four screen types check for alerts on resume. Other code can still call
        // setAlertAndDisplay directly, since it is public.
        if (this instanceof MainDrawerActivity || this instanceof PlaceProfileActivity2 ||
                this instanceof MultiMapRouteActivity || this instanceof MeetMeProfileActivity) {
            setAlertAndDisplay();
        }
    }

    /**
     * A selected venue must be set, because its ID is read directly. This method only reads the
     * venue's "displayed" flag and never sets it.
     */
    public void setAlertAndDisplay() {
        AlertMessageManager alertMessageManager = AlertMessageManager.getInstance();
        if (!alertMessageManager.wasAlertDisplayedForVenue(App.helper().getSelectedVenue().getID())) {
            CustomAlert customAlert = App.helper().getEmergencyAlertForVenue(App.helper().getSelectedVenue());

            if (customAlert != null) {
                // isValid takes seconds, so the milliseconds are divided by 1000: for example,
                // 1700000000123 ms becomes 1700000000 s.
                long currentDateTime = System.currentTimeMillis() / 1000;
                if (customAlert.isValid(currentDateTime)) {
                    String contentUrl = customAlert.getContentUrl();

                    if (!TextUtils.isEmpty(contentUrl)) {
                        Bundle bundle =  AnalyticsKit.getAnalyticsData();
                        // The parameters begin with "?", so the content URL is expected to have no
                        // query of its own. A key missing from the bundle yields null, which is
                        // appended as the text "null".
                        contentUrl += "?app_id=" + bundle.getString("app_id");
                        contentUrl += "&client_id=" + bundle.getString("client_id");
                        contentUrl += "&user_id=" + bundle.getString("user_id");
                        contentUrl += "&sessionID=" + bundle.getString("sessionID");
                        contentUrl += "&is_production=" + bundle.getString("is_production");
                    }

                    String htmlData = "";
                    if (!TextUtils.isEmpty(customAlert.getOfflineFilename())) {
                        htmlData = FileHelper.readTextFileFromAssets(App.get(), customAlert.getOfflineFilename());
                    }

                    // The URL needs a network connection, while the offline HTML only needs
                    // non-empty asset text. Both values are passed on, and nothing is shown if
                    // neither qualifies.
                    boolean displayWebUrl = (SysHelper.isNetworkAvailable(App.get()) && !TextUtils.isEmpty(contentUrl));
                    boolean displayOfflineHtml = !TextUtils.isEmpty(htmlData);

                    if (displayWebUrl || displayOfflineHtml) {
                        showEmergencyAlertWebViewFragment(contentUrl, htmlData);
                    }
                }
            }
        }
    }

    /**
     * Inflate a menu item for this BaseAppActivity.
     *
     * @param menu The menu to inflate.
     * @return {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.close, menu);
        return true;
    }

    /**
     * Exit this Activity via the "X" button in the Action Bar
     *
     * @param item The button clicked in the menu.
     * @return True if an action was taken.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes only this activity, and close returns to the directory. Both return true,
        // and any other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.close_window) {
            restartFromDirectory();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Apply the configured nav bar color to the ActionBar and the status bar
    private void initActionBar() {
        // The color must be in a form Color.parseColor accepts, such as #RRGGBB; any other string
        // throws IllegalArgumentException.
        if (App.ui().getGeneral() != null && App.ui().getGeneral().getNavBar() != null && !TextUtils.isEmpty(App.ui().getGeneral().getNavBar().getBgColor())) {
            int color = Color.parseColor(App.ui().getGeneral().getNavBar().getBgColor());
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
            }
            SysHelper.setStatusBarBackgroundColor(this, color);
        }
    }

    // Provide a method for other classes to ask us to change our ActionBar title
    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null && !TextUtils.isEmpty(title)) {
            if (App.ui().getGeneral() != null && App.ui().getGeneral().getNavBar() != null && !TextUtils.isEmpty(App.ui().getGeneral().getNavBar().getFontColor())) {
                // The title is inserted into HTML, so characters such as < or & in it are read as
                // markup. An empty title leaves the current title unchanged.
                getSupportActionBar().setTitle(Html.fromHtml("<font color=\"" + App.ui().getGeneral().getNavBar().getFontColor() + "\">" + title + "</font>"));
            } else {
                getSupportActionBar().setTitle(title);
            }
        }
    }

    public View getRootView() {
        return findViewById(android.R.id.content);
    }

    /**
     * Determine if a screen-coordinate Point falls within the given View.
     *
     * @param view The View to check.
     * @param x The absolute X coordinate.
     * @param y The absolute Y coordinate.
     * @return True if the touch occurred inside the given view's rect.
     */
    protected boolean isViewTouched(View view, int x, int y) {
        // All comparisons are strict, so edge pixels count as outside. For a view at x=100 with a
        // width of 50, only x values from 101 to 149 match.
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        int viewX = location[0];
        int viewY = location[1];

        int right = viewX + view.getWidth();
        int bottom = viewY + view.getHeight();

        return x > viewX && x < right && y > viewY && y < bottom;
    }

    private void restartFromDirectory() {
        // The main drawer class comes from the factory rather than being named directly. With
        // FLAG_ACTIVITY_CLEAR_TOP, an existing instance in the task is brought forward and the
        // activities above it are cleared. finish() then also ends this activity.
        Class directoryActivityClass = (Class) App.factory().get(BaseClassFactory.CLASS_MAIN_DRAWER_ACTIVITY);
        Intent intent = new Intent(this, directoryActivityClass);
        intent.putExtra("initialTarget", "didPressDirectory");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the fragment to let the user know about an emergency alert.
     *
     * @param url Web url to show in the fragment (if available).
     * @param htmlData Offline html content to display if there is no url available.
     */
    protected void showEmergencyAlertWebViewFragment(String url, String htmlData) {
        SysHelper.logMethod();

        Bundle args = new Bundle();
        // The arguments carry both the URL and the offline HTML, even when one of them is empty.
        args.putString("url", url);
        args.putString("htmlData", htmlData);
        args.putBoolean("enableContinueButton", true);
        args.putBoolean("fromDialog", true);

        WebViewDialogFragment webViewDialogFragment = new WebViewDialogFragment();
        webViewDialogFragment.setArguments(args);
        webViewDialogFragment.show(getSupportFragmentManager(), "SplashDialogFragment");
    }
}
