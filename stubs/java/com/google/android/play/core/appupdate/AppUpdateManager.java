// Stand-in for Play Core's in-app update manager. There is no app store here: it answers
// "no update available", and no update flow can start. Only a test may set another answer, by
// code among the tests in this package (storeUpdateAvailability).
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    static int storeUpdateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;

    AppUpdateManager() {
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(storeUpdateAvailability));
    }

    /**
     * No store to take the update from: the flow is not started.
     */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        return false;
    }
}
