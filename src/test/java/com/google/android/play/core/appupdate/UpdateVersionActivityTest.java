/*
 * Robolectric tests of the update-version screen against the in-package AppUpdateManager. With the
 * default answer the screen stays open, shows the no-update layout with the progress view gone,
 * and keeps the settings title. When a test sets the answer to available, the screen is already
 * finishing once setup returns. tearDown resets the static answer for the tests that follow.
 */
package com.google.android.play.core.appupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.update.UpdateVersionActivity;
import com.evmetia.sdk.TestSdk;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * In the stand-in's package: only code here may make the store answer that an update exists.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateVersionActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSdk.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AppUpdateManager.storeUpdateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }

    @Test
    public void noUpdateShowsTheNoUpdateLayout() {
        UpdateVersionActivity activity = Robolectric.buildActivity(UpdateVersionActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.noUpdateLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.update_version_check_progress).getVisibility());
        // getTitle gives a CharSequence, so it is turned into a String before being compared with
        // the resource text.
        assertEquals(activity.getString(R.string.settings_update_version), activity.getSupportActionBar().getTitle().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void availableUpdateStartsTheFlowAndCloses() {
        AppUpdateManager.storeUpdateAvailability = UpdateAvailability.UPDATE_AVAILABLE;
        UpdateVersionActivity activity = Robolectric.buildActivity(UpdateVersionActivity.class).setup().get();

        // The screen is finishing even though the manager's startUpdateFlowForResult here always
        // returns false, so closing does not wait for a started flow.
        assertTrue(activity.isFinishing());
    }
}
