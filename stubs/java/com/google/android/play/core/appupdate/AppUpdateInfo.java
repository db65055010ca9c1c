// Stand-in for Play Core's AppUpdateInfo (see AppUpdateManager).
package com.google.android.play.core.appupdate;

/**
 * Carries only the availability, unlike Play Core's class, which also reports versions and install
 * state.
 */
public class AppUpdateInfo {
    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    @Override
    public String toString() {
        return "AppUpdateInfo{updateAvailability=" + updateAvailability + "}";
    }
}
