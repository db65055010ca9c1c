/*
 * Checks that starting a route whose first leg is driven offers the installed navigation apps, and
 * that picking one launches it with a directions link. The package manager shadow gets one
 * ResolveInfo for a geo: view intent, so the chooser can list exactly one app. The route screen
 * comes from OutsideRouteJobTest's helper, and tearDown unloads the map manager after each test.
 */
package com.evmetia.medinav3.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starting the driving leg of a route offers the navigation apps; the one chosen gets the directions. */
@RunWith(RobolectricTestRunner.class)
public class ExternalNavigationAppChooserJobTest {
    @After
    public void tearDown() {
        EssentialMapManager.mapUnload();
    }


    @Test
    public void startingTheDrivingLegOpensTheChosenAppWithDirectionsToTheParking() throws Exception {
        TestSdk.start(RuntimeEnvironment.getApplication());
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.name = "com.google.android.maps.MapsActivity";
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.applicationInfo = new ApplicationInfo();
        maps.activityInfo.applicationInfo.packageName = "com.google.android.apps.maps";
        // Registering the maps activity for this geo: intent is what gives the chooser its single
        // entry. The coordinate in the URI matches the destination in the expected directions
        // link.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:40.001,-75.0012")), maps);

        MultiMapRouteActivity activity = OutsideRouteJobTest.openRouteFromOutsideToTheClinic();
        shadowOf(Looper.getMainLooper()).idle();
        TextView start = activity.findViewById(R.id.btnMapRouteStartOrEndRoute);
        assertEquals(activity.getString(R.string.start).toUpperCase(), start.getText().toString());

        // Pressing Start switches the label to End route and shows the chooser under the
        // ExternalNavigationDialog tag. Labels are compared in upper case, as the button shows
        // them.
        start.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.end_route).toUpperCase(), start.getText().toString());
        ExternalNavigationAppChooserDialog dialog = (ExternalNavigationAppChooserDialog)
                activity.getSupportFragmentManager().findFragmentByTag("ExternalNavigationDialog");
        RecyclerView apps = dialog.getView().findViewById(R.id.available_apps_recycler_view);
        assertEquals(1, apps.getAdapter().getItemCount());
        // Clicking the only entry starts that app's package with a directions URL. The URL runs
        // from the route start 39.99,-75.01 to 40.001,-75.0012, each coordinate written with six
        // decimals.
        apps.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=39.990000,-75.010000&destination=40.001000,-75.001200", started.getDataString());
        assertEquals("com.google.android.apps.maps", started.getComponent().getPackageName());
    }
}
