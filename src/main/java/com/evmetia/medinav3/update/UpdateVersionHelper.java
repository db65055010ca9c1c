/*
 * Static helpers around the Play Core in-app update API. They rate-limit update prompts and handle
 * a per-version opt-out, query whether an update is available, record the opt-out and launch an
 * immediate update. The opt-out stores the installed version code in shared preferences, and
 * canCallUpdateFeature compares it with the current code, so prompts resume once the app's version
 * code changes.
 */
package com.evmetia.medinav3.update;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.util.Log;

import com.evmetia.medinav3.utils.SharedPreferencesUtils;
import com.evmetia.sdk.core.utils.SysHelper;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.concurrent.TimeUnit;

public class UpdateVersionHelper {

    private static final String TAG = UpdateVersionHelper.class.getSimpleName();
    private static final String SHARED_PREF_VERSION_SKIP_NOTIFICATION = "update_do_not_notify_version";
    /**
     * Process-wide and starting at zero, so the first call after the process starts always passes
     * the time check.
     */
    private static long sLastTimeChecked = 0;
    /**
     * The request code passed to startUpdateFlowForResult; the flow's result comes back to the
     * activity under this code.
     */
    static final Integer UPDATE_REQUEST_CODE = 10888;

    public static boolean canCallUpdateFeature(final Context context) {
        //To avoid checking for update more than 1 check per day
        long currentTime = System.currentTimeMillis();
        // For example, with a last check at T, a call at T+23h returns false, while a call at
        // T+25h passes and records T+25h.
        if (sLastTimeChecked + TimeUnit.HOURS.toMillis(24) > currentTime) {
            return false;
        }
        // The time is recorded before the opt-out check, so a call that then returns false because
        // of the opt-out still starts a new 24-hour window.
        sLastTimeChecked = currentTime;
        final Integer hasDoNotNotify = (Integer) SharedPreferencesUtils.getFromPreferences(context, SHARED_PREF_VERSION_SKIP_NOTIFICATION, Integer.class);
        final int hasVersion = SysHelper.getAppVersionCode(context);
        // A null value means the user never opted out; otherwise prompts are allowed only when the
        // stored code differs from the installed one.
        return hasDoNotNotify == null || !hasDoNotNotify.equals(hasVersion);
    }

    public static void performUpdateVerification(final Context context, final OnUpdateAvailable onUpdateAvailable) {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener( appUpdateInfo -> {
            // Both an available update and a developer-triggered update already in progress go to
            // onUpdateAvailable; every other availability state is reported as no update.
            if(appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    || appUpdateInfo.updateAvailability()
                    == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                onUpdateAvailable.onUpdateAvailable(appUpdateInfo);
            } else {
                Log.d(TAG, "performUpdateVerification: " + appUpdateInfo.toString());
                onUpdateAvailable.onNoUpdate();
            }
        });
        // A failed query is reported the same way as no update, so callers cannot tell the two
        // apart.
        appUpdateInfoTask.addOnFailureListener(e -> {
            Log.d(TAG, "performUpdateVerification: " + e.getMessage());
            onUpdateAvailable.onNoUpdate();
        });
    }

    public interface OnUpdateAvailable {
        void onUpdateAvailable(AppUpdateInfo appUpdateInfo);
        void onNoUpdate();
    }

    static void setDontRemindUpdate(final Context context) {
        SharedPreferencesUtils.saveToPreferences(context, SHARED_PREF_VERSION_SKIP_NOTIFICATION, SysHelper.getAppVersionCode(context));
    }

    static void startUpdateApplication(Activity activity, AppUpdateInfo appUpdateInfo) {
        // A new manager is created on each call, using the application context.
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity.getApplicationContext());

        try {
            // Start an update.
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    activity,
                    UPDATE_REQUEST_CODE
            );
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "updateApplication: Couldn't start the update request", e);
        }
    }
}
