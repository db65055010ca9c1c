package com.evmetia.medinav3;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.evmetia.medinav3.launch.DeepLinkRequest;
import com.evmetia.sdk.EvmetiaSdk;
import com.evmetia.sdk.core.CoreKit;
import com.evmetia.sdk.map.MapKit;
import com.evmetia.sdk.sync.SyncListener;

/**
 * Main medinav class to handle and initialize the library itself
 */
public class Medinav {

    /**
     * Log tag shared by the default sync listener.
     */
    private static final String TAG = Medinav.class.getSimpleName();

    /**
     * Progress bar stages out of 100: 10 when a sync asks or auto-updates, 20 as the floor of the
     * download band, 100 when the sync finishes.
     */
    private static final int PROGRESS_SYNC_INITIALIZED = 10;
    private static final int PROGRESS_SYNC_CHECK_FOR_UPDATE = 20;
    private static final int PROGRESS_SYNC_DONE = 100;
    /**
     * Share of the bar that the download fills, so a download progress of 0 to 100 maps onto 20 to
     * 100.
     */
    private static final double PROGRESS_SYNC_PERCENTAGE = 0.8;

    private static App app;
    /**
     * One dialog shared by every listener from getDefaultSyncListener; it is created on the UI
     * thread by the first cxtSyncUpdateProgress call of a sync and cleared when the sync finishes.
     */
    private static ProgressDialog progressDialog;
    /**
     * Held for callers only; openLink uses the handler from App.helper(), not this one.
     */
    private static AppDeepLinkHandler appDeepLinkHandler;

    /**
     * Initialize the library
     *
     * @param context application context
     */
    public static void init(Application context) {
        init(context, null);
    }

    /**
     * Initialize the library
     *
     * @param context         application context
     * @param applicationHelper application helper
     */
    public static void init(Application context, BaseAppHelper applicationHelper) {

        Log.e(EvmetiaSdk.TAG, "init-1");

        // init app
        if (applicationHelper != null) {
            // A null helper falls back to the single-argument App constructor; every call replaces
            // the stored app.
            app = new App(context, applicationHelper);
        } else {
            app = new App(context);
        }

        Log.e(EvmetiaSdk.TAG, "init-2");
    }

    public static void loadMap() {
        // Uses the map id that MapKit reports as the default.
        loadMap(MapKit.getDefaultMapId());
    }

    public static void loadMap(int mapId) {

        // init the ui
        App.ui().initLocalUi();

        // set selected map
        App.helper().setSelectedMapId(mapId);
    }

    /************************************* OPEN LINK ******************************************************************/

    /**
     * Open a deep link
     *
     * @param context context
     * @param url     link
     */
    public static boolean openLink(Activity context, String url) {

        // Any exception, including the one thrown for a null url or from inside the handler,
        // yields false. A link the handler cannot parse (null request) is skipped but still yields
        // true.
        try {

            // create URI
            Uri uri = Uri.parse(url);

            // parse the URI
            DeepLinkRequest request = App.helper().getDeepLinkHandler().parseUri(uri);

            if (request != null) {

                // handle app deeplink
                App.helper().getDeepLinkHandler().handleDeepLink(context, request, false);
            }

            // return success
            return true;
        } catch (Exception e) {

            // return failure
            return false;
        }
    }

    /************************************* CONFIG ********************************************************************/

    /**
     * Used to overwrite default cxtConfig parameters set by SDK
     * <p>
     * <p>
     * In order to use this method simply send over the
     * key of the cxtConfig parameter and the new value of the cxtConfig parameter.
     * <p>
     * MAKE SURE YOU KNOW WHAT YOU'RE DOING WHEN YOU DECIDE TO CHANGE SDK CONFIG VALUES, AND USE THIS FEATURE WITH CAUTION !!!
     * <p>
     * <p>
     *
     * @param configKey   config key
     * @param configValue config value
     * @deprecated replaced by {@link CoreKit#config()}
     */
    @Deprecated
    public static void setConfigValue(String configKey, Object configValue) {

        // determine type and set
        if (configValue instanceof Boolean) {
            // Each cast selects the matching typed put overload; any other type, null included,
            // goes to the generic overload.
            CoreKit.config().put(configKey, (Boolean) configValue);
        } else if (configValue instanceof Integer) {
            CoreKit.config().put(configKey, (Integer) configValue);
        } else if (configValue instanceof Double) {
            CoreKit.config().put(configKey, (Double) configValue);
        } else if (configValue instanceof String) {
            CoreKit.config().put(configKey, (String) configValue);
        } else if (configValue instanceof Long) {
            CoreKit.config().put(configKey, (Long) configValue);
        } else {
            CoreKit.config().put(configKey, configValue);
        }
    }

    /**
     * Get the value of cxtConfig value
     * <p>
     * Get the value of cxtConfig key that is currently applied to the SDK
     *
     * @param configKey parameter key
     * @return value of the cxtConfig parameter
     * @deprecated replaced by {@link CoreKit#config()}
     */
    @Deprecated
    public static Object getConfigValue(String configKey) {
        return CoreKit.config().getObject(configKey);
    }

    /**
     * Get the value of cxtConfig value
     * <p>
     * Get the value of cxtConfig key that is currently applied to the SDK,
     * or the given default value if it is not set
     *
     * @param configKey parameter key
     * @return value of the cxtConfig parameter
     * @deprecated replaced by {@link CoreKit#config()}
     */
    @Deprecated
    public static Object getConfigValue(String configKey, Object defaultValue) {

        // get object
        Object obj = CoreKit.config().getObject(configKey);

        // if object is not null and value is set return it
        if (obj != null) {
            // A key stored with a null value is treated like a missing key and yields the default.
            return obj;
        }

        // return default value
        return defaultValue;
    }

    /**
     * Set app deeplink handler
     *
     * @param defaultLinkHandler deeplink handler
     */
    public static void setAppDeepLinkHandler(AppDeepLinkHandler defaultLinkHandler) {
        appDeepLinkHandler = defaultLinkHandler;
    }

    public static AppDeepLinkHandler getAppDeepLinkHandler() {
        return appDeepLinkHandler;
    }

    /**
     * Default sync listener for usage by app developers so they could get default sync behaviour
     *
     * @param context activity
     */
    public static SyncListener getDefaultSyncListener(final Activity context) {

        return new SyncListener() {
            @Override
            public void onSyncStart() {
                Log.d(TAG, "cxtOnSyncStart: Sync has started");
            }

            @Override
            public void onSyncFinished(boolean isSuccess) {

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Only a dialog that is showing is pushed to 100 and dismissed; a sync that never
                        // reported progress shows nothing, and isSuccess does not change this.
                        if (!(progressDialog == null) && progressDialog.isShowing()) {

                            // generate progress to 100
                            cxtSyncUpdateProgress(context, PROGRESS_SYNC_DONE);

                            // dismiss
                            progressDialog.dismiss();
                        }

                        // the next sync creates its own dialog
                        progressDialog = null;
                    }
                });
            }

            @Override
            public void onSyncDownloadProgress(double downloadProgress) {

                // Maps download progress into the 20 to 100 band: 50 gives 50 * 0.8 + 20 = 60, 100
                // gives 100; the cast truncates, so 33.3 gives 26 + 20 = 46.
                int progress = (int) (downloadProgress * PROGRESS_SYNC_PERCENTAGE) + PROGRESS_SYNC_CHECK_FOR_UPDATE;
                cxtSyncUpdateProgress(context, progress);
            }

            @Override
            public void onSyncDownloadFail() {

                Log.d(TAG, "cxtOnDownloadFail");

                // alert
                final AlertDialog.Builder alert = new AlertDialog.Builder(context);
                // Built on the calling thread but shown through runOnUiThread; pressing OK also
                // cancels the sync manager.
                alert.setTitle(context.getString(R.string.dialog_sync_failed_title));
                alert.setMessage(context.getString(R.string.dialog_sync_error_message));
                alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        EvmetiaSdk.getInstance().getSyncManager().cancel();
                    }
                });

                // open dialog
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        alert.create().show();
                    }
                });
            }

            @Override
            public void onSyncUpdateMethodAsk() {

                // update UI
                cxtSyncUpdateProgress(context, PROGRESS_SYNC_INITIALIZED);

                // alert
                final AlertDialog.Builder alert = new AlertDialog.Builder(context);
                // Shown directly on the calling thread, unlike the failure alert.
                alert.setTitle(context.getString(R.string.dialog_sync_new_data_available));
                alert.setMessage(context.getString(R.string.dialog_sync_new_data_available_question));
                alert.setPositiveButton(context.getString(R.string.update), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The accept path passes the application context rather than the activity.
                        Context applicationContext = context.getApplicationContext();
                        cxtSyncAccepted(applicationContext);
                        dialog.dismiss();
                    }
                });

                alert.setNegativeButton(context.getString(R.string.not_now), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EvmetiaSdk.getInstance().getSyncManager().cancel();
                        dialog.dismiss();
                    }
                });

                // open dialog
                alert.create().show();
            }

            @Override
            public void onSyncUpdateMethodAuto() {
                // update UI
                cxtSyncUpdateProgress(context, PROGRESS_SYNC_INITIALIZED);
            }
        };
    }

    /**
     * Always posts to the activity's UI thread, so it can be called from any thread. The first
     * call creates and shows the dialog; later calls only move the bar.
     */
    private static void cxtSyncUpdateProgress(final Activity context, final int progress) {

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (progressDialog == null) {

                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(context.getString(R.string.preparing_wayfinding_experience));

                    // initialize progress dialog if sync required
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Back cancels the dialog but a touch outside does not; a null number format
                    // hides the numeric count so only the bar and message show.
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(true);
                    progressDialog.setProgressNumberFormat(null);
                    // Matches the PROGRESS_ constants, which are all out of 100.
                    progressDialog.setMax(100);
                    progressDialog.show();
                }

                // update
                progressDialog.setProgress(progress);
            }
        });
    }

    /**
     * Implemented by the host app and held statically through setAppDeepLinkHandler.
     */
    public interface AppDeepLinkHandler {

        void handleLink(Activity context, String linkUrl, String linkType);
    }
}
