/*
 * Works through one activity at a time. It builds the activity from the current intent, then polls
 * every 100 ms for up to WAIT_MS. On each poll it runs due main-looper tasks and prints only what
 * differs from the previous poll. A pass ends early when the activity starts another activity or
 * finishes. A started intent becomes the next pass's input, so the run follows the chain of
 * screens until a pass ends with neither.
 */
package com.evmetia.medinav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The start command (see README), not a test: Robolectric is the app's host here. It does the
 * host's part only: MedinavApp is created from the manifest, the MAIN/LAUNCHER activity is
 * started as a phone's launcher starts it, and each activity the program starts next is started
 * in turn. It prints what each screen shows (visible texts, dialogs, toasts), the program's
 * error log lines, and which activity comes next, until the program stops or waits for the
 * user. The device is offline, as the host has no network here. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    /**
     * Budget per activity, about 200 polls at 100 ms each. When it runs out, the activity is
     * reported as waiting for the user.
     */
    private static final long WAIT_MS = 20000;

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("== Application: " + app.getClass().getName());
        // Clears the active network, so connectivity checks in the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
        // The first match is used. With no launcher activity, get(0) throws and the run ends with
        // an exception.
        intent.setClassName(app, launchers.get(0).activityInfo.name);
        // Added as a launcher adds it, so the activity sees the same flags.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        while (intent != null) {
            System.out.println("== Activity: " + intent.getComponent().getClassName());
            // setup() takes the activity through create, start, resume and visible before polling
            // begins; the class is loaded by the intent's component name.
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            Activity activity = controller.get();
            // Cleared so that the outer loop continues only if this activity starts a new one.
            intent = null;
            Dialog shownDialog = null;
            String shownToast = null;
            String shownTexts = null;
            // Position in ShadowLog's list up to which entries have been scanned in this pass.
            int logsShown = 0;
            long end = System.currentTimeMillis() + WAIT_MS;
            while (System.currentTimeMillis() < end) {
                // Runs the main-thread work that is due, so posted callbacks take effect before
                // the screen is read.
                shadowOf(Looper.getMainLooper()).idle();
                String texts = visibleTexts(activity.getWindow().getDecorView());
                // Compared as one string, so a change anywhere on the screen prints a new line.
                if (!texts.equals(shownTexts)) {
                    System.out.println("   screen: " + texts);
                    shownTexts = texts;
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                // getLatestDialog is the newest dialog created. Each dialog object prints once,
                // and only while it is showing.
                if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                    System.out.println("   dialog: " + visibleTexts(dialog.getWindow().getDecorView()));
                    shownDialog = dialog;
                }
                String toast = ShadowToast.getTextOfLatestToast();
                // Compared by text, so the same message shown twice in a row prints once.
                if (toast != null && !toast.equals(shownToast)) {
                    System.out.println("   toast: " + toast);
                    shownToast = toast;
                }
                List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
                for (; logsShown < logs.size(); logsShown++) {
                    // ERROR and above; lower levels are scanned but not printed.
                    if (logs.get(logsShown).type >= Log.ERROR) {
                        System.out.println("   log: " + logs.get(logsShown).tag + ": " + logs.get(logsShown).msg);
                    }
                }
                // Taking the intent removes it from the shadow's queue.
                intent = shadowOf(activity).getNextStartedActivity();
                if (intent != null || activity.isFinishing()) {
                    break;
                }
                Thread.sleep(100);
            }
            // A new intent wins over finishing when both happen in the same poll.
            if (intent != null) {
                System.out.println("   next: " + intent.getComponent().getClassName());
            } else if (activity.isFinishing()) {
                System.out.println("   the program stopped (" + activity.getClass().getSimpleName() + " finished)");
            } else {
                System.out.println("   waits for the user");
            }
        }
    }

    private static String visibleTexts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // INVISIBLE and GONE views hide their whole subtree, because their children are not
        // visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, and empty texts are skipped. A label "Hello"
        // followed by a button "OK" gives "[Hello] [OK] ".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
