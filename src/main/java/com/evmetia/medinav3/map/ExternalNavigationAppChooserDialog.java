package com.evmetia.medinav3.map;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evmetia.medinav3.R;

import java.util.ArrayList;
import java.util.List;

/**
 * *******************************************************
 * <p>
 * The External Navigation App Chooser Dialog Fragment
 * <p>
 * *******************************************************
 */
public class ExternalNavigationAppChooserDialog extends DialogFragment {
    /**
     * Only these two packages get app-specific URLs. Every other app receives mUri unchanged.
     */
    private static final String GOOGLE_PACKAGE = "com.google.android.apps.maps";
    private static final String WAZE_PACKAGE = "com.waze";
    private static final String ARG_LAUNCHABLES = "launchables";
    private static final String ARG_URI = "uri";
    private static final String ARG_START_COORDS = "startCoords";
    private static final String ARG_DEST_COORDS = "destCoords";
    private static final String ARG_WAYPOINT_COORDS = "waypointCoords";
    private List<ResolveInfo> mLaunchables;
    private String mUri;
    private String mStartCoords;
    private String mDestinationCoords;
    private String mWaypointCoords;

    /**
     * An empty public constructor lets the framework re-create the fragment. Use
     * newInstanceNoTitle to supply the data.
     */
    public ExternalNavigationAppChooserDialog() {
    }

    /**
     * Creates a dialog without a title for choosing an external navigation app.
     *
     * @param launchables    - the apps to offer
     * @param uri            - the uri used for apps other than Google Maps and Waze
     * @param startCoords    - the start coordinates
     * @param destCoords     - the destination coordinates ("lat,lng")
     * @param waypointCoords - optional waypoint coordinates
     * @return ExternalNavigationAppChooserDialog - the dialog instance
     */
    public static ExternalNavigationAppChooserDialog newInstanceNoTitle(List<ResolveInfo> launchables, String uri, String startCoords, String destCoords, String waypointCoords) {

        // Create a new instance
        ExternalNavigationAppChooserDialog frag = new ExternalNavigationAppChooserDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_LAUNCHABLES, launchables == null ? null : new ArrayList<>(launchables));
        args.putString(ARG_URI, uri);
        args.putString(ARG_START_COORDS, startCoords);
        args.putString(ARG_DEST_COORDS, destCoords);
        args.putString(ARG_WAYPOINT_COORDS, waypointCoords);
        frag.setArguments(args);

        // Return the new instance
        return frag;
    }

    /**
     * Called when the fragment is first created.
     *
     * @param savedInstanceState The saved state bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mLaunchables = args.getParcelableArrayList(ARG_LAUNCHABLES);
            mUri = args.getString(ARG_URI);
            mStartCoords = args.getString(ARG_START_COORDS);
            mDestinationCoords = args.getString(ARG_DEST_COORDS);
            mWaypointCoords = args.getString(ARG_WAYPOINT_COORDS);
        }
        // STYLE_NO_TITLE removes the dialog's title bar. The custom layout supplies the heading.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    /**
     * Override the onCreateView() function - this is where the dialog's UI components are referenced
     * and event listeners are added.
     *
     * @param inflater           the LayoutInflater service to access this fragments XML layout file.
     * @param container          the container view this fragment is associated with.
     * @param savedInstanceState the bundle of saved data associated with this fragment.
     * @return the generated UI linked to the XML layout file.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the fragment layout
        final View rootView = inflater.inflate(R.layout.dialog_external_app_chooser, container, false);
        String appName = getString(R.string.app_name);

        ((TextView) rootView.findViewById(R.id.subtitle_text_view)).setText(getString(R.string.re_open_app_for_indoor_nav, appName));
        RecyclerView appsRecyclerView = (RecyclerView) rootView.findViewById(R.id.available_apps_recycler_view);

        rootView.findViewById(R.id.close_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExternalNavigationAppChooserDialog.this.dismiss();
            }
        });

        // Apps are shown in a grid three columns wide.
        appsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        ExternalAppsAdapter adapter = new ExternalAppsAdapter(getContext(), mLaunchables);
        appsRecyclerView.setAdapter(adapter);
        adapter.setOnExternalAppChooserListener(new ExternalAppsAdapter.OnExternalAppChooserListener() {
            @Override
            public void onAppSelected(ResolveInfo launchable) {
                final ActivityInfo activity = launchable.activityInfo;
                // An explicit component launches the chosen activity directly, so Android does not
                // show its own chooser.
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                StringBuilder uriBuilder = new StringBuilder();

                if (name.getPackageName().equals(GOOGLE_PACKAGE)) {
                    // Google Maps directions URL. The origin, destination and optional waypoints
                    // are appended exactly as passed, without encoding.
                    uriBuilder.append("https://www.google.com/maps/dir/?api=1&origin=").append(mStartCoords);
                    uriBuilder.append("&destination=").append(mDestinationCoords);
                    if (mWaypointCoords != null) {
                        uriBuilder.append("&waypoints=").append(mWaypointCoords);
                    }
                } else if (name.getPackageName().equals(WAZE_PACKAGE)) {
                    // Waze uses only the destination, so start and waypoint are ignored.
                    // mDestinationCoords must contain a comma: "40.7,-74.0" gives latitude "40.7"
                    // and longitude "-74.0".
                    String latitude = mDestinationCoords.split(",")[0];
                    String longitude = mDestinationCoords.split(",")[1];
                    uriBuilder.append("https://waze.com/ul?ll=").append(latitude).append(",").append(longitude);
                } else {
                    uriBuilder.append(mUri);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriBuilder.toString()));
                // NEW_TASK starts the navigation app in its own task rather than on top of this
                // app's stack.
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(name);
                startActivity(intent);
                // The dialog closes once the external app has been launched.
                dismiss();
            }
        });

        return rootView;
    }

    /**
     * Called when the fragment container host activity is resumed.
     */
    @Override
    public void onResume() {
        // Retrieve the window object
        Window window = getDialog().getWindow();

        // Retrieve the window manager
        WindowManager wm = window.getWindowManager();

        // Retrieve the default display device
        Display d = wm.getDefaultDisplay();

        // Create a point object to hold the display size
        Point size = new Point();

        // Query the display for its current size and store it in size
        d.getSize(size);

        // Determine the new dialog size
        int newWidth = (int) (size.x * 0.9);
        // The dialog takes 90% of each display dimension. A 1080x1920 display gives 972x1728. It
        // is recomputed on every resume, so it follows the current display size.
        int newHeight = (int) (size.y * 0.9);

        // Resize the dialog
        window.setLayout(newWidth, newHeight);

        // Set the new gravity
        window.setGravity(Gravity.CENTER);

        // Call the base class
        super.onResume();
    }
}
