/*
 * Robolectric tests that open the main drawer screen and check the daily update prompt against the
 * in-package AppUpdateManager. setUp starts the test SDK, registers Picasso's provider, selects
 * the test map and clears the once-a-day mark. Each test then sets the static
 * storeUpdateAvailability, and tearDown puts it back. The helpers build the screen, run the main
 * looper and look the prompt up by its "UpdateAlertDialog" tag, so the prompt is already in place
 * when a test asserts on it.
 */
package com.google.android.play.core.appupdate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.main.MainDrawerActivity;
import com.evmetia.medinav3.update.UpdateVersionHelper;
import com.evmetia.sdk.TestSdk;
import com.google.android.play.core.install.model.UpdateAvailability;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * In the Play Core stand-in's package: only code here may make the store answer that an update
 * exists.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptJobTest {

    @Before
    public void setUp() throws Exception {
        TestSdk.start(RuntimeEnvironment.getApplication());
        // The platform creates the manifest's providers at start (Picasso takes its context there).
        Robolectric.setupContentProvider(PicassoProvider.class);
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
        // Clearing the mark here means a check time left by an earlier test cannot hide the first
        // prompt of this one.
        nextDay();
    }

    /**
     * Sets the private static sLastTimeChecked of UpdateVersionHelper to 0 by reflection, which
     * these tests use as a new day so the daily check runs again; renaming that field makes every
     * test fail with NoSuchFieldException.
     */
    private void nextDay() throws Exception {
        Field lastCheck = UpdateVersionHelper.class.getDeclaredField("sLastTimeChecked");
        lastCheck.setAccessible(true);
        lastCheck.set(null, 0L);
    }

    @After
    public void tearDown() {
        // Restores the default answer so later tests, which may run in the same JVM, start with no
        // update.
        AppUpdateManager.storeUpdateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }

    private DialogFragment openMainScreenPrompt() {
        return (DialogFragment) openMainScreen().getSupportFragmentManager().findFragmentByTag("UpdateAlertDialog");
    }

    private MainDrawerActivity openMainScreen() {
        return mainScreen().get();
    }

    private ActivityController<MainDrawerActivity> mainScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainDrawerActivity.class)
                .putExtra("initialTarget", "didPressDirectory");
        ActivityController<MainDrawerActivity> screen = Robolectric.buildActivity(MainDrawerActivity.class, intent).setup();
        // Runs the tasks the new screen posted to the main looper, so any prompt has been added
        // before callers search for it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Opens a fresh main screen, taps the given button in its prompt and then starts a new day; if
     * no prompt shows, the call fails with a NullPointerException, so each call also proves the
     * prompt came back.
     */
    private void answer(int button) throws Exception {
        DialogFragment prompt = openMainScreenPrompt();
        prompt.getDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A dismissed prompt no longer has a dialog, so this checks that the button closed it.
        assertNull(prompt.getDialog());
        nextDay();
    }

    @Test
    public void theMainScreenOffersAnAvailableUpdateOncePerDay() throws Exception {
        // As shipped the store answers that there is no update.
        assertNull(openMainScreenPrompt());
        // The first screen above already used up today's check, so without a new day the prompt
        // below could not appear.
        nextDay();
        AppUpdateManager.storeUpdateAvailability = UpdateAvailability.UPDATE_AVAILABLE;

        assertNotNull(openMainScreenPrompt());
        // Checked once a day: a second main screen the same day asks nothing.
        assertNull(openMainScreenPrompt());
    }

    @Test
    public void aPromptRecreatedWithoutItsUpdateClosesItself() {
        AppUpdateManager.storeUpdateAvailability = UpdateAvailability.UPDATE_AVAILABLE;
        ActivityController<MainDrawerActivity> screen = mainScreen();
        assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("UpdateAlertDialog"));

        // Turning the phone re-creates the screen and its prompt, which cannot keep the update.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("UpdateAlertDialog"));
    }

    @Test
    public void laterAndNowAskAgainTheNextDayDontRemindStopsItForThisVersion() throws Exception {
        AppUpdateManager.storeUpdateAvailability = UpdateAvailability.UPDATE_AVAILABLE;

        // Later and Now each leave the prompt to come back the next day, which the next answer
        // call needs; Don't remind then stops it, so the last screen shows none even on a new day.
        answer(R.id.btnDialogUpdateLater);
        answer(R.id.btnDialogUpdateNow);
        answer(R.id.btnDialogDontRemind);

        assertNull(openMainScreenPrompt());
    }
}
