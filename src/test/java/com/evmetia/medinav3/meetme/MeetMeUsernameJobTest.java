/*
 * Checks under Robolectric that the meet-me name screen hands the typed name back as its result.
 * After the SDK is started, the activity is built, a name is typed into its field and the share
 * button is pressed. The result code and the "selectedUsername" extra are then read from the
 * activity's shadow.
 */
package com.evmetia.medinav3.meetme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import com.evmetia.medinav3.R;
import com.evmetia.sdk.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Meet-me: the name asked for is handed back to MeetMeMainFragment as "selectedUsername".
 */
@RunWith(RobolectricTestRunner.class)
public class MeetMeUsernameJobTest {

    @Test
    public void theTypedNameIsReturned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSdk.start(app);
        MeetMeUsernameActivity activity = Robolectric.buildActivity(MeetMeUsernameActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.edtMeetMeUsername)).setText("Jo Ann");
        // Pressing share sets the result, which the test reads straight from the shadow without
        // waiting for the screen to close.
        activity.findViewById(R.id.btnMeetMeUsernameShare).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Jo Ann", shadowOf(activity).getResultIntent().getStringExtra("selectedUsername"));
    }
}
