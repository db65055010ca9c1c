/*
 * Follows LauncherActivity3 through three starts. With the SDK's ready flag forced off, it tries
 * to start the SDK, logs the licence error code and finishes. With the SDK started and location
 * granted, it hands over to campus selection and finishes. With a deep link and no location
 * permission, it first opens StartPermissionsActivity carrying the parsed request, and accepting
 * there still leads to the main screen after the permission is denied.
 */
package com.evmetia.medinav3.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.main.MainDrawerActivity;
import com.evmetia.sdk.EvmetiaSdk;
import com.evmetia.sdk.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LauncherJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutALicenceTheLauncherCloses() throws Exception {
        // Reflection sets the singleton's private isReady field to false, so the launcher finds
        // the SDK not ready.
        Field ready = EvmetiaSdk.class.getDeclaredField("isReady");
        ready.setAccessible(true);
        ready.set(EvmetiaSdk.getInstance(), false);

        LauncherActivity3 launcher = Robolectric.buildActivity(LauncherActivity3.class).setup().get();

        // The start attempt may finish off the main thread, so the main looper is idled every 50
        // ms until the launcher finishes, for at most 20 s; a timeout falls through to the
        // assertion.
        long end = System.currentTimeMillis() + 20000;
        while (!launcher.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(launcher.isFinishing());
        assertTrue(!EvmetiaSdk.getInstance().isReady());
        // No licence on the device or in the assets: the SDK refuses to start.
        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LauncherActivity3")) {
            // The log line must match exactly, error code included; the |= lets any one matching
            // line count.
            refused |= item.msg.equals("SDK initialization failed with error code: " + EvmetiaSdk.INIT_ERR_LICENCE_ASSET_UNAVAILABLE);
        }
        assertTrue(refused);
    }

    @Test
    public void behindTheLicenceWithLocationTheLauncherOpensCampusSelection() throws Exception {
        TestSdk.start(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        LauncherActivity3 launcher = Robolectric.buildActivity(LauncherActivity3.class).setup().get();

        // With location granted, the launcher starts campus selection flagged as coming from the
        // launcher screen.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CampusSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("startedFromLauncherScreen", false));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aLinkWaitsForConsentThenOpensItsScreen() throws Exception {
        TestSdk.start(app);
        // The link is built from the scheme resource, so it follows whatever scheme the app
        // declares, and the venue is TestSdk.MAP_ID.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.deep_links_scheme) + "://home?venue_map_id=" + TestSdk.MAP_ID));

        LauncherActivity3 launcher = Robolectric.buildActivity(LauncherActivity3.class, link).setup().get();

        // No location permission is granted in this test, so the launcher opens the permissions
        // screen first and passes the parsed request on as a serializable extra.
        Intent permissions = shadowOf(launcher).getNextStartedActivity();
        assertEquals(StartPermissionsActivity.class.getName(), permissions.getComponent().getClassName());
        DeepLinkRequest request = (DeepLinkRequest) permissions.getSerializableExtra("deepLinkRequest");
        assertEquals(DeepLinkHandler.RequestType.HOME, request.getType());

        StartPermissionsActivity screen = Robolectric.buildActivity(StartPermissionsActivity.class, permissions).setup().get();
        // Tapping accept records privacy policy consent before any permission answer arrives.
        screen.findViewById(R.id.btnPermissionsAccept).performClick();
        assertTrue(App.helper().hasPrivacyPolicyConsent());
        // Feeds in the system's answer with request code 200 and result -1, which is
        // PackageManager.PERMISSION_DENIED.
        screen.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});

        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainDrawerActivity.class.getName(), home.getComponent().getClassName());
        // Even with the permission denied, the main screen opens flagged as started from a deep
        // link.
        assertTrue(home.getBooleanExtra("startedFromDeepLink", false));
        assertTrue(screen.isFinishing());
    }
}
