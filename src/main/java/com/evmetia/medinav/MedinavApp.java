/*
 * Sets up the application process: configures the SDK from build constants, starts the shared
 * Medinav runtime, then adds app-level behaviour on top of it. onCreate applies the SDK key,
 * environment and URLs, calls Medinav.init, and then installs a deep-link handler that turns a
 * link into a Firebase short dynamic link and offers it through the system share sheet. When a
 * crash-reporting id is configured, it also starts App Center with a crash listener that attaches
 * logcat. It then listens for a local broadcast that files a handled error report on demand.
 * Config entries are written last, through the App singleton.
 */
package com.evmetia.medinav;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.Medinav;
import com.evmetia.medinav3.custom.CustomAppHelper;
import com.evmetia.sdk.EvmetiaSdk;
import com.evmetia.sdk.analytics.AnalyticsKit;
import com.evmetia.sdk.core.enums.Environment;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.sync.SyncManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.CrashesListener;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;

import java.util.Collections;
import java.util.HashMap;

public class MedinavApp extends Application {

    private static final String TAG = MedinavApp.class.getSimpleName();

    /**
     * Static receiver that initDebug registers for the local force-report broadcast. It turns each
     * matching broadcast into a handled error report carrying any key/value pairs the caller
     * supplied, plus the current logcat.
     */
    private static BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The null check keeps a broadcast with no action from throwing here; any other
                // action is ignored.
                if (intent.getAction()!=null && intent.getAction().equalsIgnoreCase("medinav-sdk-force-report")) {

                    HashMap<String, String> crashExtendedData = new HashMap<>();

                    if (intent.getExtras()!=null && intent.getExtras().containsKey("customValues")) {
                        // The extra must be a HashMap of strings. Any other type throws
                        // ClassCastException, which the outer catch logs, so no report is sent. A
                        // null or empty map adds nothing.
                        HashMap<String, String> extendedCustomData = (HashMap<String, String>)(intent.getExtras().get("customValues"));
                        if (extendedCustomData!=null && !extendedCustomData.isEmpty())
                            crashExtendedData.putAll(extendedCustomData);
                    }

                    // Generate crash report
                    try {
                        // The test crash throws only in debuggable builds; otherwise the exception
                        // below is thrown so the catch always sends the extra data and logcat as a
                        // handled error.
                        Crashes.generateTestCrash();
                        throw new RuntimeException("medinav-sdk-force-report");
                    }
                    catch (Exception e) {
                        // Sending runs on a new thread, so reading logcat and queuing the report
                        // happen off the thread that delivers the broadcast. The attachment is
                        // named with the current epoch milliseconds plus .txt.
                        new Thread(() -> Crashes.trackError(e,
                                        crashExtendedData,
                                        Collections.singletonList(ErrorAttachmentLog.attachmentWithText(SysHelper.getLogcat(), System.currentTimeMillis() + ".txt"))))
                                .start();
                    }
                }

            }
            catch (Exception e) {
                // Any failure while building the report, such as a wrongly typed extra, is logged
                // and swallowed here instead of leaving onReceive as an exception.
                Log.e(TAG, "mMessageReceiver.onReceive: error processing message", e);
            }
        }
    };

    /**
     * Runs once per process before any activity. SDK settings come first, then Medinav.init, the
     * deep-link handler and debug setup, and the App.config() entries last. App.config()
     * dereferences the App singleton and throws NullPointerException if none exists yet.
     */
    @Override
    public void onCreate() {

        // Must call the super
        super.onCreate();

        // SDK settings are applied before Medinav.init is called. Environment.valueOf throws
        // IllegalArgumentException if the constant names no enum value, which would abort startup.
        EvmetiaSdk.getInstance().setSdkApiKey(BuildConfig.SDK_API_KEY);
        EvmetiaSdk.getInstance().setEnvironment(Environment.valueOf(BuildConfig.CXTADMIN_ENVIRONMENT));
        EvmetiaSdk.getInstance().setSyncRootUrl(BuildConfig.SYNC_ROOT_URL);
        EvmetiaSdk.getInstance().setLicenseUrl(BuildConfig.LICENSE_ROOT_URL);

        // Initialize this instance of the app
        Medinav.init(this, new CustomAppHelper());

        // Override analytics app Id
        AnalyticsKit.APP_ID = 7;

        // Init Firebase Dynamic Links
        initFirebaseDynamicLinks();

        // Init debug stuff
        initDebug();

        /*
         *
         * Other Configuration
         *
         * */

        // This app has a per-app method of sync, auto
        App.config().put("CONFIG_SYNC_UPDATE_METHOD", SyncManager.UpdateMethod.Auto);

        // This app has its own hospital id for reports and map support
        App.config().put("CONFIG_REPORT_HOSPITAL_ID", BuildConfig.REPORT_HOSPITAL_ID);

        // Set whether the app has a privacy policy
        App.config().put("CONFIG_HAS_PRIVACY_POLICY", true);

        // Set whether the app should log on sdk log server
        App.config().put("CONFIG_SDK_LIBRARY_APP", false);

    }

    /**
     * Initialize Firebase dynamic links
     */
    private void initFirebaseDynamicLinks() {

        // Handle deep linking
        Medinav.setAppDeepLinkHandler(new Medinav.AppDeepLinkHandler() {

            /**
             * App is responsible for handling link
             * @param sender activity used to show the share chooser
             * @param message to prefix link with
             * @param link to handle
             */
            @Override
            public void handleLink(Activity sender, String message, String link) {
                Log.e(TAG, "App handle deep link:");
                Log.e(TAG, " -- message: " + message);
                Log.e(TAG, " -- link: " + link);
                // The Android side of the link targets this app's runtime package name, while the
                // iOS side uses the bundle and store ids from BuildConfig.
                String APP_BUNDLE_ID = App.get().getPackageName();
                DynamicLink.Builder linkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink()
                        .setLink(Uri.parse(link))
                        .setDomainUriPrefix(BuildConfig.DYNAMIC_LINK_DOMAIN_URI_PREFIX)
                        .setAndroidParameters(
                                new DynamicLink.AndroidParameters.Builder(APP_BUNDLE_ID).build())
                        .setIosParameters(
                                new DynamicLink.IosParameters.Builder(BuildConfig.DYNAMIC_LINK_DOMAIN_IOS_BUNDLE_ID)
                                        .setAppStoreId(BuildConfig.DYNAMIC_LINK_DOMAIN_IOS_APPSTORE_ID).build());
                // The long link is built locally and is only logged. The short link below needs a
                // request to the Firebase service and completes asynchronously.
                DynamicLink longLink = linkBuilder.buildDynamicLink();
                Log.e(TAG, "Firebase deep link (long): " + longLink.getUri());
                // Both listeners are bound to the sender activity, so the Tasks API drops them
                // once that activity stops.
                linkBuilder.buildShortDynamicLink().addOnCompleteListener(sender, new OnCompleteListener<ShortDynamicLink>() {
                            @Override
                            public void onComplete(Task<ShortDynamicLink> task) {
                                // onComplete also runs when the request fails, so a failure logs
                                // the error line here and the failure listener below then shows a
                                // toast.
                                if (task.isSuccessful() && task.getResult() != null) {
                                    Uri shortLink = task.getResult().getShortLink();
                                    Uri flowchartLink = task.getResult().getPreviewLink();
                                    Log.e(TAG, "Firebase deep link (short): " + shortLink.toString());
                                    Log.e(TAG, "Firebase deep link (flowchart): " + flowchartLink.toString());
                                    // For example, a message of "Meet me at the main entrance"
                                    // becomes that text, a blank line, and then the short URL.
                                    String shareMessage = message + "\n\n" + shortLink.toString();
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.meet_me_link_subject));
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                                    // The chooser is started from the sender activity, so the
                                    // share sheet opens on top of it; the subject and chooser
                                    // title come from string resources.
                                    sender.startActivity(
                                            Intent.createChooser(
                                                    sendIntent, getResources().getString(R.string.share_using)));
                                } else {
                                    Log.e(TAG, "Firebase deep link (short) error");
                                }
                            }
                        }).addOnFailureListener(sender, new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.e(TAG, "Firebase deep link error");
                                Log.e(TAG, e.getMessage());
                                // The toast uses the application context rather than the sender
                                // activity.
                                Toast toast = Toast.makeText(App.get(), "Unable to create share link at this time. Please try again later.", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
            }
        });
    }

    /**
     * Sets up crash and analytics reporting. With an empty APPCENTER_ID it returns at once, so the
     * force-report receiver, the crash listener and App Center are all skipped.
     */
    private void initDebug() {

        // Initialize the app center library only when an app id is configured
        if (TextUtils.isEmpty(BuildConfig.APPCENTER_ID)) {
            return;
        }

        // Register for the force crash intent
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("medinav-sdk-force-report"));

        // Capture logcat for attachment
        Crashes.setListener(new CrashesListener() {
            @Override
            public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report) {
                // Every crash report gets the full logcat as a text attachment named logcat- plus
                // the current epoch milliseconds.
                return Collections.singletonList(ErrorAttachmentLog.attachmentWithText(SysHelper.getLogcat(), "logcat-" + System.currentTimeMillis() + ".txt"));
            }

            @Override
            public boolean shouldProcess(ErrorReport report) {
                // Every report is processed, and with user confirmation turned off below, each one
                // is sent without asking.
                return true;
            }

            @Override
            public boolean shouldAwaitUserConfirmation() {
                return false;
            }

            // The send callbacks are empty, so nothing runs after a report is sent or fails to
            // send.
            @Override
            public void onBeforeSending(ErrorReport report) { }

            @Override
            public void onSendingFailed(ErrorReport report, Exception exception) { }

            @Override
            public void onSendingSucceeded(ErrorReport report) { }
        });

        // Library logging is set to verbose. setListener above runs before start, so the listener
        // is in place when crash reporting begins.
        AppCenter.setLogLevel(Log.VERBOSE);
        AppCenter.start(this, BuildConfig.APPCENTER_ID, Analytics.class, Crashes.class);
    }
}
