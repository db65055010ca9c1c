/*
 * Drives the report-issue screen under Robolectric: choosing an issue type, attaching pictures
 * from the camera or the gallery, and sending. setUp starts the SDK, registers the Picasso
 * provider and grants storage read permission before building the activity from a plain intent.
 * attachPicture presses add, picks a dialog item (0 is the camera, 1 the gallery) and answers the
 * started chooser with the given result. Sending is checked twice: once with the hospital id set
 * and the help desk unreachable through a proxy, and once with no hospital id at all.
 */
package com.evmetia.medinav3.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.sdk.TestSdk;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ReportIssueActivityTest {
    private ReportIssueActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSdk.start(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Started from the settings screen with a plain intent.
        activity = Robolectric.buildActivity(ReportIssueActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The proxy properties are JVM-wide; clearing them keeps later tests from sending through
        // the dead proxy.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private void chooseType(int button) {
        activity.findViewById(button).performClick();
        // Idling lets the fragment transaction started by the type button commit before the test
        // reads the container.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The add button, then the source chosen in the dialog; the picture screen's result comes back. */
    private Intent attachPicture(int source, Intent result) {
        activity.findViewById(R.id.btnScreenshotListAddImage).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(source);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, result);
        // Returned so the caller can check which source was started, such as the camera capture
        // action.
        return chooser.intent;
    }

    private int attachments() {
        return ((RecyclerView) activity.findViewById(R.id.screenshotsRecyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void aReportWithAPictureMeetsAnUnreachableHelpDeskAndSaysSo() throws Exception {
        chooseType(R.id.btnReportIssueWrongRoute);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.reportissue_container)
                instanceof ReportIssueDescriptionFragment);
        assertEquals(activity.getString(R.string.wrong_route), activity.getSupportActionBar().getTitle().toString());
        ((EditText) activity.findViewById(R.id.editReportIssueDescription)).setText("The route goes through a locked door");
        Uri picture = Uri.fromFile(new File(activity.getCacheDir(), "door.jpg"));
        attachPicture(1, new Intent().setData(picture));
        assertEquals(1, attachments());

        // The hospital id set behind the licence; the help desk is behind a proxy on this machine
        // that nobody answers.
        App.config().put("CONFIG_REPORT_HOSPITAL_ID", 7);
        // Binding port 0 takes a free port, and closing the socket frees it again, so the proxy
        // address points at a port nothing listens on.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        activity.findViewById(R.id.btnReportIssueSend).performClick();

        String expected = activity.getString(R.string.network_not_avalaible);
        // The send completes off the main thread, so the loop idles the main looper every 10 ms,
        // for up to 10 seconds, until the network toast appears.
        for (long end = System.currentTimeMillis() + 10000;
             !expected.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        // A failed send leaves the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aCameraShotUsesItsPreparedFileAndAFourthPictureIsRefused() {
        chooseType(R.id.btnReportIssueNotWorking);
        // The camera returns no data, yet an attachment is still added, because the file is
        // prepared before the capture starts.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, attachPicture(0, null).getAction());
        assertEquals(1, attachments());

        for (int i = 1; i < 3; i++) {
            attachPicture(1, new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "shot" + i + ".jpg"))));
        }
        assertEquals(3, attachments());
        // A fourth press at three attachments shows the limit toast and adds nothing.
        activity.findViewById(R.id.btnScreenshotListAddImage).performClick();

        assertEquals(activity.getString(R.string.max_attachment_number), ShadowToast.getTextOfLatestToast());
        assertEquals(3, attachments());
    }

    @Test
    public void withoutHospitalIdNothingIsSent() {
        chooseType(R.id.btnReportIssueFeedback);
        ((EditText) activity.findViewById(R.id.editReportIssueDescription)).setText("Map froze");
        // Without CONFIG_REPORT_HOSPITAL_ID, sending shows no toast and the screen stays open; the
        // assertion message carries any toast text for diagnosis.
        activity.findViewById(R.id.btnReportIssueSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowToast.getTextOfLatestToast(), ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());
    }
}
