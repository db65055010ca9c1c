/*
 * Writes a UI config with a two-page walkthrough and has the launcher open it. The test pages
 * through it with Next, ticks do-not-show-again on the last page, and checks that Next there opens
 * campus selection and finishes the walkthrough. A second launcher then skips the walkthrough and
 * goes straight to campus selection.
 */
package com.evmetia.medinav3.walkthrough;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.launch.CampusSelectionActivity;
import com.evmetia.medinav3.launch.LauncherActivity3;
import com.evmetia.medinav3.utils.SharedPreferencesUtils;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.utils.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughJobTest {

    /**
     * Page template: %s fills the first text label, which the walkthrough shows as the page title;
     * the Skip button and the do-not-show-again label are the same on each page.
     */
    private static final String PAGE = "{\"buttons\": [{\"label\": \"Skip\"}], \"dnsaObjs\": [{\"label\": \"Do not show again\"}],"
            + " \"texts\": [{\"label\": \"%s\"}, {\"label\": \"Subtitle\"}]}";

    @Test
    public void theWalkthroughShowsItsPagesThenGoesOnAndIsNotShownAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSdk.start(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The config is written as firebase.json in the API key's folder under the SDK files
        // directory, creating the folder first.
        File config = new File(FileHelper.getFilesDirectory(app), TestSdk.API_KEY + "/firebase.json");
        config.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(config)) {
            writer.write("{\"directory\": {\"tiles\": {\"rows\": []}}, \"walkthrough\": {\"pages\": ["
                    + String.format(PAGE, "Welcome") + "," + String.format(PAGE, "Find your way") + "]}}");
        }
        // Parsed and reset only after the file is written, so the launcher built below sees the
        // two walkthrough pages.
        App.ui().getCampusUIParsedJson();
        App.ui().resetLocalUi();

        LauncherActivity3 launcher = Robolectric.buildActivity(LauncherActivity3.class).setup().get();
        // The first screen the launcher starts is the walkthrough, since it has not been dismissed
        // yet.
        Intent walkthroughIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WalkthroughActivity.class.getName(), walkthroughIntent.getComponent().getClassName());

        WalkthroughActivity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class, walkthroughIntent).setup().get();
        TextView title = walkthrough.findViewById(R.id.txtWalkthroughTitle);
        assertEquals("Welcome", title.getText().toString());
        // Next on the first page moves the same activity to page two instead of starting a new
        // one.
        walkthrough.findViewById(R.id.btnWalkthroughNext).performClick();
        assertEquals("Find your way", title.getText().toString());

        ((CheckBox) walkthrough.findViewById(R.id.chkWalkthroughDoNotShowAgain)).setChecked(true);
        // Next on the last page leaves the walkthrough, with the box ticked.
        walkthrough.findViewById(R.id.btnWalkthroughNext).performClick();

        assertEquals(false, SharedPreferencesUtils.getFromPreferences(app, "walkthough_do_not_show_again", Boolean.class));
        Intent next = shadowOf(walkthrough).getNextStartedActivity();
        assertEquals(CampusSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(walkthrough.isFinishing());

        // The launcher now goes straight on.
        LauncherActivity3 again = Robolectric.buildActivity(LauncherActivity3.class).setup().get();
        Intent direct = shadowOf(again).getNextStartedActivity();
        assertEquals(CampusSelectionActivity.class.getName(), direct.getComponent().getClassName());
    }
}
