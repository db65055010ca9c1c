/*
 * Checks that a LandmarkLogger log saved to the context shows up in LandmarkReportActivity and is
 * gone after clear(). shownReport builds a fresh activity, as the route screen's debug menu does,
 * and reads its only text. Each call therefore reflects the log as it is saved at that moment.
 */
package com.evmetia.medinav3.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.favorites.ContainerActivity;
import com.evmetia.medinav3.utils.LandmarkLogger;
import com.evmetia.sdk.TestSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LandmarkReportActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSdk.start(context);
    }

    private String shownReport() {
        // As the route screen's debug menu starts it.
        Bundle b = new Bundle();
        b.putString(ContainerActivity.getToolbarTitleTag(), context.getString(R.string.landmark_report));
        Intent intent = new Intent(context, LandmarkReportActivity.class).putExtras(b);
        LandmarkReportActivity activity = Robolectric.buildActivity(LandmarkReportActivity.class, intent).setup().get();
        assertEquals(context.getString(R.string.landmark_report), activity.getSupportActionBar().getTitle().toString());
        // The content view's first child is the ScrollView, and the ScrollView's first child is
        // the TextView holding the report.
        ScrollView content = (ScrollView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void savedLogIsShownAndClearedWithTheRoute() {
        LandmarkLogger logger = new LandmarkLogger("MultiMapRouteActivity");
        // Nothing has been recorded yet, so the launch is not valid. Once a method, a message, a
        // node and a candidate are recorded, it becomes valid.
        assertFalse(logger.isLaunchValid());
        logger.setMethod(LandmarkLogger.Method.findLandmarksInStep);
        logger.log("The landmark: L1 is on this route step");
        logger.addDisplayedNode("N1", false);
        logger.markNodeAsVoiced("N1");
        logger.addCandidateLandmark("L1", 12.5);
        assertTrue(logger.isLaunchValid());
        // Saved to the context so that the separately built report screen can read it.
        logger.save(context);

        String report = shownReport();
        // Each line shows the method, the level and the message; the candidate distance 12.5 is
        // printed with two decimals as 12.50.
        assertTrue(report.contains("findLandmarksInStep [MEDIUM] The landmark: L1 is on this route step"));
        assertTrue(report.contains("N1, voiced: true"));
        assertTrue(report.contains("L1, distance from start: 12.50"));

        logger.clear(context);
        assertFalse(logger.isLaunchValid());
        // After clear(), the report screen shows an empty string.
        assertEquals("", shownReport());
    }
}
