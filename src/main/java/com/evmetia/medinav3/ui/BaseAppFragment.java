/*
 * Base fragment for app screens. onShow logs a screen-view analytics event, and onHide is an empty
 * hook for subclasses. It also finds the map child fragment by tag and, in debug mode, adds a
 * debug panel child fragment into R.id.debugContainer.
 */
package com.evmetia.medinav3.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.debug.DebugPanelFragment;
import com.evmetia.medinav3.map.MixedMapFragment;
import com.evmetia.sdk.analytics.AnalyticsKit;
import com.evmetia.sdk.analytics.enums.AnalyticsEventType;
import com.evmetia.sdk.core.Config;

import java.util.HashMap;
import java.util.Locale;

public abstract class BaseAppFragment extends Fragment {
    /**
     * Called when the Fragment will be presented to the user.
     */
    public void onShow() {
        final String className = getClass().getName();
        AnalyticsKit.logEvent(AnalyticsEventType.ShowScreen, new HashMap<String, String>() {{
            put("view", String.format(Locale.getDefault(), "%s", className));
        }});
    }

    /**
     * Called when the Fragment leaves the screen.
     */
    public void onHide() {

    }

    public MixedMapFragment getMapFragment() {
        // Returns null when no child fragment has MixedMapFragment.TAG.
        return (MixedMapFragment) getChildFragmentManager().findFragmentByTag(MixedMapFragment.TAG);
    }

    protected void addDebugPanel() {
        // The getDebugPanel check stops a second panel from being added on repeat calls. The
        // layout must contain R.id.debugContainer.
        if (App.helper().isDebugModeEnabled() && getDebugPanel() == null) {
            FragmentManager fm = getChildFragmentManager();
            Fragment debugPanel = (Fragment) App.factory().build(BaseClassFactory.CLASS_DEBUG_PANEL_FRAGMENT);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.debugContainer, debugPanel, BaseClassFactory.CLASS_DEBUG_PANEL_FRAGMENT);
            ft.commit();
        }
    }

    protected DebugPanelFragment getDebugPanel() {
        // The lookup uses the same tag that addDebugPanel adds under. It logs an error whenever
        // the panel is absent, including the first time addDebugPanel checks.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(BaseClassFactory.CLASS_DEBUG_PANEL_FRAGMENT);
        if (fragment == null) {
            Log.e(Config.TAG, "MultiMapRouteActivity.getDebugPanel == null, for tag=" + DebugPanelFragment.TAG);
        }
        return (DebugPanelFragment) fragment;
    }
}
