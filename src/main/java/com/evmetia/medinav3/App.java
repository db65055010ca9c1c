/*
 * Process-wide singleton holding shared services that the rest of the code reaches through static
 * accessors: a class factory, an app helper, the UI config, the core config and a database helper.
 * Constructing an App stores it as the singleton first. It then builds the factory and uses it for
 * the helper, UI config and database, calling the helper's init hook before the database is built.
 * It also registers activity lifecycle logging and, unless the core config turns it off, an
 * uncaught-exception handler that relaunches the app through a launcher activity. The accessors
 * dereference the singleton, so they throw NullPointerException until an App has been constructed.
 */
package com.evmetia.medinav3;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evmetia.medinav3.ui.config.UiConfig;
import com.evmetia.sdk.core.Config;
import com.evmetia.sdk.core.CoreKit;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.data.utils.DbHelper;

public class App {

    // Singleton object
    private static App thisInstance = null;

    // Convenience tag for logging
    public static final String TAG = App.class.getSimpleName();

    // Base Class Factory instance
    private BaseClassFactory classFactoryInstance;

    // Base application helper instance
    private BaseAppHelper helperInstance;

    // Reference to the config instance
    private Config configInstance;

    // Reference to the ui config instance
    private UiConfig uiConfigInstance;

    // Reference to the database helper
    private DbHelper dbHelperInstance;

    // The application instance
    private Application appInstance;

    /**
     * Provide access to class factory
     * @return instance of BaseClassFactory
     */
    public static BaseClassFactory factory() {
        return thisInstance.classFactoryInstance;
    }

    /**
     * Provide access to config singleton
     * @return instance of Config
     */
    public static Config config() {
        return thisInstance.configInstance;
    }

    /**
     * Provide access to the application helper
     * @return instance of BaseAppHelper
     */
    public static BaseAppHelper helper() {
        return thisInstance.helperInstance;
    }

    /**
     * Provide access to database handle
     * @return instance of DbHelper
     */
    public static DbHelper db() {
        return thisInstance.dbHelperInstance;
    }

    /**
     * Provide access to ui config singleton
     * @return instance of UiConfig
     */
    public static UiConfig ui() {
        return thisInstance.uiConfigInstance;
    }

    /**
     * Represents the Android application's singleton instance.
     */
    public static Context get() {
        return thisInstance.appInstance;
    }

    /**
     * App constructor using the default BaseAppHelper
     */
    public App(Application application) {

        // The singleton is assigned before initializeInstances because that method reaches the
        // factory and helper through the static accessors, which read it.
        thisInstance = this;
        appInstance = application;

        initializeInstances(null);
    }

    /**
     * App constructor overriding the default BaseAppHelper
     */
    public App(Application application, BaseAppHelper appHelper) {

        thisInstance = this;
        appInstance = application;

        initializeInstances(appHelper);
    }

    /**
     * Order matters here. The factory is built first because the helper, UI config and database
     * come from it. The helper's onApplicationInit runs after the helper and both configs exist
     * but before the database helper is created.
     */
    private void initializeInstances(BaseAppHelper appHelper) {

        classFactoryInstance = new ClassFactory();
        // A supplied helper is used as given; null falls back to the factory's helper, which is
        // the case for the one-argument constructor.
        helperInstance = appHelper != null ? appHelper : factory().buildAppHelper();
        uiConfigInstance = factory().buildUiConfig();
        // The core config comes from CoreKit, the same source initDebug reads its flag from.
        configInstance = CoreKit.config();

        // Call helper application init handler
        helper().onApplicationInit();

        // The database file name is fixed, so every App instance passes the same name to the
        // factory.
        dbHelperInstance = factory().buildDbHelper(appInstance, "medinav3-query.db");

        initDebug();
    }

    /**
     * Get whether the App singleton has been initialized.
     */
    public static boolean isInitialized() {
        // Lets callers check before using the accessors, which would otherwise throw
        // NullPointerException.
        return thisInstance != null;
    }

    /**
     * Assigned by a field initializer, which runs before the constructor body, so it is already
     * set when initDebug registers it. Each callback logs the activity and its finishing flag
     * under the MEDINAV_SDK tag at debug level.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    String logMsg = "*** onActivityCreated (" + activity.toString() + ")\n";
                    logMsg += " . isFinishing: " + activity.isFinishing() +"\n";
                    // A null bundle prints as NULL, which tells a first creation apart from a
                    // re-creation with saved state.
                    logMsg += " . savedInstanceState: " + (savedInstanceState==null ? "NULL" : savedInstanceState.toString()) + "\n";
                    Log.d("MEDINAV_SDK", logMsg);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    String logMsg = "*** onActivityStarted (" + activity.toString() + ")\n";
                    logMsg += " . isFinishing: " + activity.isFinishing() +"\n";
                    Log.d("MEDINAV_SDK", logMsg);
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    String logMsg = "*** onActivityResumed (" + activity.toString() + ")\n";
                    logMsg += " . isFinishing: " + activity.isFinishing() +"\n";
                    Log.d("MEDINAV_SDK", logMsg);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    String logMsg = "*** onActivityPaused (" + activity.toString() + ")\n";
                    logMsg += " . isFinishing: " + activity.isFinishing() +"\n";
                    Log.d("MEDINAV_SDK", logMsg);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    String logMsg = "*** onActivityStopped (" + activity.toString() + ")\n";
                    logMsg += " . isFinishing: " + activity.isFinishing() +"\n";
                    Log.d("MEDINAV_SDK", logMsg);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    String logMsg = "*** onActivitySaveInstanceState (" + activity.toString() + ")\n";
                    logMsg += " . isFinishing: " + activity.isFinishing() +"\n";
                    logMsg += " . outState: " + (outState==null ? "NULL" : outState.toString()) + "\n";
                    Log.d("MEDINAV_SDK", logMsg);
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    String logMsg = "*** onActivityDestroyed (" + activity.toString() + ")\n";
                    logMsg += " . isFinishing: " + activity.isFinishing() +"\n";
                    Log.d("MEDINAV_SDK", logMsg);
                }
            };

    private void initDebug()
    {
        // Lifecycle logging is registered regardless of the exception-handling flag below.
        appInstance.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // A missing key defaults to true, so the handler is installed unless the config sets the
        // flag to false.
        if (CoreKit.config().getBoolean("CONFIG_CATCH_UNHANDLED_EXCEPTIONS", true)) {

            // Replaces the default handler for every thread in the process. The handler logs a
            // banner line and relaunches the app through SysHelper.triggerRebirth.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {

                    Log.e(TAG, "============================== uncaughtException ============================== ");

                    // The launcher activity found by SysHelper is preferred; the factory's
                    // launcher class is the fallback when that lookup returns null.
                    Class launcherClass = SysHelper.getLauncherActivityClass(App.get().getApplicationContext());
                    if (launcherClass != null) {
                        // If our launcher activity was found, then use it to restart the app
                        SysHelper.triggerRebirth(App.get().getApplicationContext(), new Intent(App.get().getApplicationContext(), launcherClass));
                    } else {
                        // Otherwise restart using the sdk launcher activity from the ClassFactory
                        restartUsingSdkLauncher();
                    }

                }

                private void restartUsingSdkLauncher()
                {
                    Log.e(TAG, "============================== restartUsingSdkLauncher ============================== ");

                    // Uses the class registered under CLASS_LAUNCHER_ACTIVITY in the factory built
                    // when App was constructed.
                    Class launcherClass = App.factory().get(BaseClassFactory.CLASS_LAUNCHER_ACTIVITY);

                    SysHelper.triggerRebirth(App.get().getApplicationContext(), new Intent(App.get().getApplicationContext(), launcherClass));

                }

            });


        }

    }

}
