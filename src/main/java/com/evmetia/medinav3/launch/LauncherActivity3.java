/*
 * Runs the launch screen, which decides whether this instance should start at all, initializes the
 * SDK with its data sync, and then routes to the walkthrough, campus selection, permissions or
 * deep-link screen. onCreate takes a deep link from a wrapped "launcherIntent" extra or from the
 * launching intent and stores it in the shared deep-link handler. onResume either starts SDK
 * initialization, whose sync listener drives the progress bar and dialogs, or goes straight to
 * startWalkthroughActivity. The cancel button and the error dialog also end in
 * startWalkthroughActivity, and mSyncCancelled keeps a cancelled sync from navigating again or
 * raising an error dialog.
 */
package com.evmetia.medinav3.launch;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseAppActivity;
import com.evmetia.medinav3.ui.BaseDialog;
import com.evmetia.medinav3.utils.SharedPreferencesUtils;
import com.evmetia.sdk.EvmetiaSdk;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.map.MapKit;
import com.evmetia.sdk.sync.SyncListener;
import com.evmetia.sdk.sync.SyncManager;
import com.google.android.gms.maps.MapsInitializer;
import com.squareup.picasso.Picasso;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LauncherActivity3 extends BaseAppActivity {
    private static final String TAG = LauncherActivity3.class.getSimpleName();

    private static final int PROGRESSION_SDK_INITIALIZED = 10;
    /**
     * Sync progress is mapped onto the bar above this base: a download progress of 50 gives
     * (int)(50 * 0.8) + 20 = 60, so an input running 0 to 100 fills the bar from 20 to 100.
     */
    private static final int PROGRESSION_SYNC_CHECK_FOR_UPDATE = 20;
    private static final int PROGRESSION_DONE = 100;

    private static final double PROGRESSION_SYNC_PERCENTAGE = 0.8;

    private ProgressBar mProgressBar;

    private ExecutorService mExecutor;

    /**
     * Volatile because the cancel button's click handler writes it and the SDK init and sync
     * callbacks read it.
     */
    private volatile boolean mSyncCancelled;

    /**
     * Stored preference for the walkthrough; a missing value or true lets the walkthrough show,
     * and only an explicit false skips it.
     */
    private final String DO_NOT_SHOW_AGAIN_WALKTHROUGH_KEY = "walkthough_do_not_show_again";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A wrapped "launcherIntent" extra takes precedence over the launching intent when looking
        // for a deep link.
        Intent intent = null;
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            intent = bundle.getParcelable("launcherIntent");
        }

        boolean hasDeepLink;

        Log.d(TAG, "onCreate: Has intent: " + (intent != null));

        // The handler's request is overwritten on every create, so a finished launch below still
        // clears or replaces any earlier deep link.
        if (intent != null) {
            hasDeepLink = checkIntentForDeepLink(intent);
        } else {
            hasDeepLink = checkIntentForDeepLink(getIntent());
        }

        // When the app already has a task and is relaunched from the home screen without a deep
        // link, this instance finishes, so the user returns to the existing screens instead of a
        // second launcher.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)
                && !hasDeepLink) {

            Log.d(TAG, "onCreate: Finishing LauncherActivity3 since there is already other instance open");

            finish();

            return;
        }

        setContentView(R.layout.activity_launcher_3);

        // A single worker thread, shared with the sync listener and shut down in onDestroy; map
        // initialization runs on it so it stays off the main thread.
        mExecutor = Executors.newSingleThreadExecutor();
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // required for google maps
                MapsInitializer.initialize(getApplicationContext());
            }
        });

        initViews();
    }

    /**
     * Always writes the handler's request, setting it to null when the intent carries no link, so
     * startMainActivityAndFinish never acts on a stale request.
     */
    private boolean checkIntentForDeepLink(Intent intent) {
        DeepLinkHandler deepLinkHandler = App.helper().getDeepLinkHandler();

        DeepLinkRequest request = deepLinkHandler.parseIntent(intent);

        if (request != null) {
            deepLinkHandler.setRequest(request);

            return true;
        }

        deepLinkHandler.setRequest(null);

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the walkthrough activity, which is
        // started without finishing this one, so routing is repeated then.
        if (!EvmetiaSdk.getInstance().isReady()) {
            initializeSdk();
        } else {
            startWalkthroughActivity();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only replaces what getIntent returns; deep-link parsing happens in onCreate alone.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        if (mExecutor != null) {
            mExecutor.shutdown();
        }
        super.onDestroy();
    }

    private void initViews() {
        mProgressBar = findViewById(R.id.progressLauncher);
        mProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(App.get().getResources().getColor(R.color.sync_progressbar_disabled)));
        mProgressBar.setProgressTintList(ColorStateList.valueOf(App.get().getResources().getColor(R.color.sync_progressbar_progression)));

        // The flag is set before cancelling so that the SDK's later success or download-failure
        // callbacks do not navigate a second time or show the error dialog; routing then continues
        // at once with a full bar.
        findViewById(R.id.btn_cancel_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSyncCancelled = true;
                cancelSync();
                updateProgress(PROGRESSION_DONE);
                startWalkthroughActivity();
            }
        });
    }

    private void initImageView() {
        try {
            String topImgUrl = App.ui().getDirectory().getTopImgUrl();
            if (!TextUtils.isEmpty(topImgUrl)) {
                // getIdentifier returns 0 when no such drawable exists; any exception from the
                // directory lookup or image loading is only logged.
                int appDirectoryDrawable = getResources().getIdentifier("app_directory_top", "drawable", getPackageName());
                ImageView imageView = findViewById(R.id.activity_launcher_logo);
                Picasso.get().load(topImgUrl).placeholder(appDirectoryDrawable).fit().centerInside().into(imageView);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void initializeSdk() {
        String apiKey = EvmetiaSdk.getInstance().getSdkApiKey();
        // The update method comes from app config and falls back to None when it is not set.
        SyncManager.UpdateMethod updateMethod = (SyncManager.UpdateMethod) App.config().getObject("CONFIG_SYNC_UPDATE_METHOD", SyncManager.UpdateMethod.None);

        SyncListener syncListener = getOnSyncListener();

        // The sync listener is handed to initialization, so progress and dialogs follow the SDK's
        // sync; a failure or exception closes the launcher without routing anywhere.
        EvmetiaSdk.getInstance().initAsync(getApplicationContext(), apiKey, updateMethod, syncListener, new EvmetiaSdk.SdkInitCallback() {

            @Override
            public void onSuccess() {
                Log.d(TAG, "SDK initialized successfully.");
                // Skipped after a cancel, because the cancel handler has already routed.
                if (!mSyncCancelled) {
                    startWalkthroughActivity();
                }
            }

            @Override
            public void onFail(int errorCode) {
                String errorMessage = "SDK initialization failed with error code: " + errorCode;
                Log.e(TAG, errorMessage);

                finish();
            }

            @Override
            public void onException(Throwable e) {
                String errorMessage = "Exception while initializing SDK: " + e.getMessage();
                Log.e(TAG, errorMessage);

                finish();
            }
        });
    }

    private void updateProgress(int progression) {
        // Animated progress exists only from API 24; older versions jump straight to the value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mProgressBar.setProgress(progression, true);
        } else {
            mProgressBar.setProgress(progression);
        }
    }

    /**
     * Fills the bar, selects the default map, builds the local UI, then shows the walkthrough or
     * goes on to the main routing. The walkthrough path leaves this activity open.
     */
    private void startWalkthroughActivity() {
        mProgressBar.setProgress(PROGRESSION_DONE);

        startInitialMapLoading();

        App.ui().initLocalUi();

        Boolean showAgainHasntBeenAlreadyCheckedOnce = (Boolean) SharedPreferencesUtils.getFromPreferences(App.get(), DO_NOT_SHOW_AGAIN_WALKTHROUGH_KEY, Boolean.class);
        boolean walkthoughPermission = (showAgainHasntBeenAlreadyCheckedOnce == null || (showAgainHasntBeenAlreadyCheckedOnce));

        // A missing or disabled walkthrough, or a user opt-out, skips directly to the main
        // routing.
        if (App.ui().getWalkthrough() == null || App.ui().getWalkthrough().isDisabled() || !walkthoughPermission) {
            startMainActivityAndFinish();
        } else {
            Intent walkthroughIntent = new Intent(this, App.factory().get(BaseClassFactory.CLASS_WALKTHROUGH_ACTIVITY));
            startActivity(walkthroughIntent);
        }
    }

    /**
     * Either the app can start or privacy consent was given: a pending deep link is handed to the
     * handler, otherwise campus selection opens. If neither holds, the permissions screen opens
     * and carries the deep link along. In the deep-link branch nextIntent stays null, so this
     * method starts and finishes nothing itself.
     */
    private void startMainActivityAndFinish() {
        Intent nextIntent = null;

        boolean hasPrivacyPolicy = App.config().getBoolean("CONFIG_HAS_PRIVACY_POLICY", false);

        DeepLinkRequest request = App.helper().getDeepLinkHandler().getRequest();

        if (SysHelper.canAppStartSafely(getApplicationContext(), false) ||
                (hasPrivacyPolicy && App.helper().hasPrivacyPolicyConsent())) {
            if (request != null) {
                App.helper().getDeepLinkHandler().handleDeepLinkAndFinish(this, request);
            } else {
                nextIntent = new Intent(this, App.factory().get(BaseClassFactory.CLASS_CAMPUS_SELECTION_ACTIVITY));
            }
        } else {
            nextIntent = new Intent(this, App.factory().get(BaseClassFactory.CLASS_START_PERMISSIONS_ACTIVITY));

            if (request != null) {
                nextIntent.putExtra("deepLinkRequest", request);
            }
        }

        if (nextIntent != null) {
            nextIntent.putExtra("startedFromLauncherScreen", true);
            // Both started screens receive the launcher flag and CLEAR_TOP before this activity
            // finishes.
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(nextIntent);

            finish();
        }
    }

    /**
     * Resets the selected map to the default on every pass through routing, replacing any earlier
     * choice.
     */
    private void startInitialMapLoading() {
        int mapId = MapKit.getDefaultMapId();

        App.helper().setSelectedMapId(mapId);
    }

    public SyncListener getOnSyncListener() {
        return new SyncListener() {
            @Override
            public void onSyncStart() {
                App.ui().initLocalUi();

                // Hops to the worker thread and back to the UI thread so the image loads after the
                // local UI has been built. The shutdown check matters because submitting to a
                // shut-down executor throws RejectedExecutionException.
                if (!mExecutor.isShutdown()) mExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initImageView();
                            }
                        });
                    }
                });

                // Do not show progress bar if there is no network
                if (!SysHelper.isNetworkAvailable(getApplicationContext())) {
                    return;
                }

                showProgressBar();
            }

            @Override
            public void onSyncFinished(boolean success) {
                // The local UI is reset only after a successful sync; a failed one keeps the
                // current UI.
                if (success) {
                    App.ui().resetLocalUi();
                }
            }

            @Override
            public void onSyncDownloadProgress(double progress) {
                updateProgress((int) (progress * PROGRESSION_SYNC_PERCENTAGE) + PROGRESSION_SYNC_CHECK_FOR_UPDATE);
            }

            @Override
            public void onSyncDownloadFail() {
                // Not reached after a cancel, so the error dialog does not appear behind the next
                // screen.
                super.onSyncDownloadFail();
                if (!mSyncCancelled) {
                    showSyncErrorDialog();
                }
            }

            @Override
            public void onSyncUpdateMethodAuto() {
                updateProgress(PROGRESSION_SYNC_CHECK_FOR_UPDATE);
            }

            @Override
            public void onSyncUpdateMethodAsk() {
                // Declining goes through the same error dialog, whose OK button continues routing;
                // accepting hands off to cxtSyncAccepted.
                updateProgress(PROGRESSION_SYNC_CHECK_FOR_UPDATE);

                BaseDialog dialog = BaseDialog.newInstance(
                        getString(R.string.dialog_sync_new_data_available),
                        getString(R.string.dialog_sync_new_data_available_question),
                        getString(R.string.update),
                        getString(R.string.not_now)
                );
                dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Context context = getApplicationContext();
                        cxtSyncAccepted(context);
                        dialog.dismiss();
                    }
                });
                dialog.setOnNegativeButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSyncErrorDialog();
                        dialog.dismiss();
                    }
                });

                dialog.show(getSupportFragmentManager(), "SyncDialog");
            }
        };
    }

    private void cancelSync() {
        SyncManager syncManager = EvmetiaSdk.getInstance().getSyncManager();
        if (syncManager != null) {
            syncManager.cancel();
        }
    }

    private void showProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progressLauncher).setVisibility(View.VISIBLE);
                findViewById(R.id.txtLauncherProgress).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_cancel_update).setVisibility(View.VISIBLE);
            }
        });
    }

    private void showSyncErrorDialog() {
        // Showing a dialog fragment on a finishing or destroyed activity is avoided, since sync
        // callbacks can arrive after the launcher has left.
        if (isDestroyed() || isFinishing()) {
            return;
        }

        final BaseDialog dialog = BaseDialog.newInstance(
                getString(R.string.dialog_sync_failed_title),
                getString(R.string.dialog_sync_error_message),
                getString(R.string.ok),
                null
        );
        dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                startWalkthroughActivity();
            }
        });
        dialog.show(getSupportFragmentManager(), "SyncErrorDialog");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }
}
