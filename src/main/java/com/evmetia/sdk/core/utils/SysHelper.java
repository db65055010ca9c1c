/*
 * Static, stateless Android helpers; each reads what it needs from the Context or Activity it is
 * given, through system services, the package manager, the content resolver or the process
 * runtime. Failures are mostly caught and turned into a fallback value such as false, null, an
 * empty string or 0. triggerRebirth is the one method that ends the process.
 */
package com.evmetia.sdk.core.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.evmetia.sdk.core.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

/**
 * System helpers: network state, app version, permissions, logs, restart, status bar, keyboard.
 */
public class SysHelper {
    private SysHelper() {}

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both give false.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isEmulator() {
        // Matches common emulator build strings; a real device with such values would also count.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }

    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only a foreground-importance process named after this package counts as
                // foreground; a null list or no match gives true.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.equals(context.getPackageName())) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Opens the dialer with the number ("tel:" prefix optional); false when no app can dial. */
    public static boolean phoneIntent(Activity activity, String phoneNumber) {
        // The prefix check ignores case: "TEL:123" is kept, "123" becomes "tel:123".
        String uri = phoneNumber.toLowerCase().startsWith("tel:") ? phoneNumber : "tel:" + phoneNumber;
        try {
            // ACTION_DIAL opens the dialer with the number filled in and needs no call permission.
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(Config.TAG, "phoneIntent: " + e.getMessage(), e);
            return false;
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the permissions the app needs to work are granted: fine location, and background
     * location too when asked for.
     */
    public static boolean canAppStartSafely(Context context, boolean includeBackgroundLocation) {
        boolean granted = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        // Background location exists as a separate permission only from Android 10 (API 29), so
        // older versions pass on fine location alone.
        if (granted && includeBackgroundLocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            granted = hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return granted;
    }

    public static void logMethod() {
        logMethod(1);
    }

    /** Logs the calling method and the given number of callers above it. */
    public static void logMethod(int depth) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Frame 3 is taken as the caller of logMethod(int); when that is the no-argument
        // logMethod, the real caller is one frame deeper.
        int first = 3;
        if (stack.length > first && "logMethod".equals(stack[first].getMethodName())) {
            first++;
        }
        StringBuilder sb = new StringBuilder();
        // Math.min stops at the stack's end; depth 3 prints e.g. "A.a <- B.b <- C.c", depth 0
        // prints an empty line.
        for (int i = first; i < Math.min(stack.length, first + depth); i++) {
            sb.append(i == first ? "" : " <- ").append(stack[i].getClassName()).append('.').append(stack[i].getMethodName());
        }
        Log.d(Config.TAG, sb.toString());
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // The empty string here and 0 below stand for unreadable package info.
        return info != null ? info.versionName : "";
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The file path behind a content URI, or null when the provider does not give one. */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        // File URIs need no lookup: their path is the file path.
        if ("file".equals(contentUri.getScheme())) {
            return contentUri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        // try-with-resources closes the cursor and skips a null one; any query or column error is
        // logged and ends in null.
        try (Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            Log.e(Config.TAG, "getRealPathFromURI: " + e.getMessage(), e);
        }
        return null;
    }

    /** This process's log, as "logcat -d" prints it. */
    public static String getLogcat() {
        StringBuilder log = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
            // With "-d" logcat dumps and exits, so the read loop ends when the stream closes.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append('\n');
                }
            }
        } catch (Exception e) {
            // An error message is appended after whatever was read before it.
            log.append(e.getMessage());
        }
        return log.toString();
    }

    /** The activity the launcher starts, or null when the package has none. */
    public static Class getLauncherActivityClass(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            // Loaded through this class's class loader; a class that cannot be found gives null.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Restarts the app: starts the intent in a new task and ends this process. */
    public static void triggerRebirth(Context context, Intent intent) {
        // NEW_TASK lets a non-activity context start it, and CLEAR_TASK removes the old activities
        // from that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // Exiting after the start ends the process, so the app restarts without its old static
        // state; code after this call never runs.
        Runtime.getRuntime().exit(0);
    }

    public static void setStatusBarBackgroundColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // The window must draw the system bar backgrounds for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity != null ? activity.getCurrentFocus() : null;
        // A null activity or no focused view leaves the keyboard as it is.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static float dpToPx(Context context, int dp) {
        // Scales by screen density: 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
