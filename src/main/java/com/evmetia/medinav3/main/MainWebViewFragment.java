/*
 * Hosts a WebView that shows either a remote page or inline HTML taken from the fragment
 * arguments, and closes itself when the user continues or returns from an external app. Each time
 * it is shown or resumed, reloadPage re-reads the arguments through initialize and then schedules
 * loadWebPage on the main thread. loadWebPage installs the clients that handle link routing, the
 * progress indicator and JavaScript alerts. The mExternalURLOpened flag is shared between these
 * steps: once a link has gone to another app, no further page is loaded, and the next onResume
 * closes the view through closeWebView.
 */
package com.evmetia.medinav3.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.launch.AlertMessageManager;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.evmetia.medinav3.utils.WebViewDialogFragment;
import com.evmetia.sdk.analytics.AnalyticsKit;
import com.evmetia.sdk.analytics.enums.AnalyticsEventType;
import com.evmetia.sdk.core.utils.SysHelper;

import java.util.Objects;

public class MainWebViewFragment extends BaseAppFragment implements View.OnClickListener {
    private final static String TAG = MainWebViewFragment.class.getSimpleName();

    /**
     * Both are refilled from the arguments on every reload; a url ending in ".pdf" is stored
     * already wrapped by addGoogleDocsURL.
     */
    private String url, htmlData;
    private boolean fromDialog;
    /**
     * When true, tapping a link opens it in another app unless it contains "cxt-mobile-alerts",
     * and the continue button is shown and active.
     */
    private Boolean enableContinueButton = false;

    private View containerView;
    private WebView webPage;

    /**
     * Set once a link has been handed to another app; it is never cleared, so it blocks loading
     * for the rest of this instance's life.
     */
    private boolean mExternalURLOpened = false;

    private CancelledWebViewListener cancelledWebViewListener;

    public interface CancelledWebViewListener {
        void onCancelled();
    }

    /**
     * Retaining the instance keeps these fields, including mExternalURLOpened, across
     * configuration changes.
     */
    public MainWebViewFragment() {
        // Required empty public constructor
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        containerView = inflater.inflate(R.layout.fragment_main_webview, container, false);
        webPage = containerView.findViewById(R.id.webPage);

        return containerView;
    }

    /**
     * Must run after onCreateView, because it looks up the continue button inside containerView;
     * with null args the previous field values are kept.
     */
    private void initialize(Bundle args) {
        if (args != null) {
            url = args.getString("url");
            if (url != null && url.endsWith(".pdf")) {
                url = addGoogleDocsURL(url);
            }

            htmlData = args.getString("htmlData");

            enableContinueButton = args.getBoolean("enableContinueButton", false);
            fromDialog = args.getBoolean("fromDialog", false);
        }

        TextView continueButton = containerView.findViewById(R.id.txtWebButton);
        continueButton.setVisibility(enableContinueButton ? View.VISIBLE : View.GONE);
        continueButton.setOnClickListener(this);
    }

    @Override
    public void onShow() {
        super.onShow();

        reloadPage();
    }

    @Override
    public void onHide() {
        super.onHide();

        webPage.pauseTimers();
        webPage.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The reload runs first; if an external link was opened, loadWebPage returns early, so
        // only closeWebView has an effect here.
        reloadPage();

        // If we returned to the app after a URL has been opened in another app,
        // we close the WebView at this point.
        if (mExternalURLOpened) {
            closeWebView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        webPage.pauseTimers();
        webPage.onPause();
    }

    private void reloadPage() {
        initialize(getArguments());

        // Returns when neither a url nor HTML was supplied, or when the view is gone, so nothing
        // is scheduled.
        if (getView() == null || (TextUtils.isEmpty(url) && TextUtils.isEmpty(htmlData))) {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // The load runs 500 ms later on the main looper, so loadWebPage checks the view and the
        // external-link flag again itself.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadWebPage(url, htmlData);
            }
        }, 500);
    }

    private void loadWebPage(final String url, final String data) {
        if (mExternalURLOpened) {
            // If a URL has been opened in another app, we will not load a new page in this
            // one.
            return;
        }

        if (getView() == null) return;

        // A new client is installed on every load, replacing the previous one.
        webPage.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted URL = " + url);
                if (getView() != null) {
                    getView().findViewById(R.id.progressWebPageLoad).setVisibility(View.VISIBLE);
                }

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading URL = " + url);
                // Returning true means the WebView does not load the link itself; false lets it
                // load normally.
                if (enableContinueButton && !url.contains("cxt-mobile-alerts")) {
                    mExternalURLOpened = true;

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    return true;
                } else if (url.endsWith(".pdf")) {
                    view.loadUrl(addGoogleDocsURL(url));
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d(TAG, "shouldOverrideUrlLoading URL = " + request.getUrl().toString());
                if (enableContinueButton && !request.getUrl().toString().contains("cxt-mobile-alerts")) {
                    mExternalURLOpened = true;

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                    startActivity(intent);
                    return true;
                } else if (request.getUrl().toString().endsWith(".pdf")) {
                    view.loadUrl(addGoogleDocsURL(request.getUrl().toString()));
                    return true;
                } else {
                    return false;
                }
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished URL = " + url);
                if (getView() != null) {
                    getView().findViewById(R.id.progressWebPageLoad).setVisibility(View.INVISIBLE);
                    super.onPageFinished(view, url);
                }

                if ("".equals(view.getTitle())) {
                    // reloading of webPage if not released while page loading
                    view.reload();
                }
            }
        });
        webPage.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Hides the progress indicator at 100% too, so it is hidden even if onPageFinished
                // is not reached.
                if (progress == 100) {
                    Log.d(TAG, "onProgressChanged Finished to Load URL = " + url);
                    if (getView() != null) {
                        getView().findViewById(R.id.progressWebPageLoad).setVisibility(View.INVISIBLE);
                    }
                }
            }

            // Shows JavaScript alerts as native dialogs.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true below tells the WebView the alert is handled here; OK confirms
                // the result, and back or outside-tap cancels it, so the page is always released.
                new AlertDialog.Builder(getActivity())
                        .setTitle((null))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();

                return true;
            }
        });
        webPage.getSettings().setJavaScriptEnabled(true);
        webPage.getSettings().setLoadWithOverviewMode(true);
        webPage.getSettings().setDomStorageEnabled(true);

        // The url takes priority only while the network is up; offline, the HTML data is used
        // instead, and if there is none, nothing is loaded.
        if (!TextUtils.isEmpty(url) && SysHelper.isNetworkAvailable(App.get())) {
            webPage.setNetworkAvailable(true);
            webPage.loadUrl(url);
        } else if (!TextUtils.isEmpty(data)) {
            webPage.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        }

        // Undoes the pauseTimers and onPause calls made in onHide and onPause.
        webPage.onResume();
        webPage.resumeTimers();
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while the button is disabled.
        if (enableContinueButton) {
            AnalyticsKit.logEvent(AnalyticsEventType.EmergencyAlertContinue);

            closeWebView();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Closes the dialog that may host this fragment, then notifies the listener of the
        // cancellation.
        dismissAlertDialog();

        if (cancelledWebViewListener != null) {
            cancelledWebViewListener.onCancelled();
        }
    }

    public void setCancelledWebViewListener(CancelledWebViewListener listener) {
        cancelledWebViewListener = listener;
    }

    //
    // Private Utilities
    //
    private void dismissAlertDialog() {
        // Looks the dialog up by tag and casts it to WebViewDialogFragment; requireNonNull throws
        // if there is no activity.
        WebViewDialogFragment alertDialog = (WebViewDialogFragment) Objects.requireNonNull(getActivity()).getSupportFragmentManager().findFragmentByTag("SplashDialogFragment");
        if (alertDialog != null) {
            alertDialog.dismissAllowingStateLoss();
        }
    }

    private void closeWebView() {
        // Inside a dialog, the selected venue's ID is handed to AlertMessageManager before the
        // dialog is dismissed; otherwise the whole hosting activity finishes.
        if (fromDialog) {
            AlertMessageManager.getInstance().addCampus(App.helper().getSelectedVenue().getID());
            dismissAlertDialog();
        } else {
            Objects.requireNonNull(getActivity()).finish();
        }
    }

    private String addGoogleDocsURL(String URL) {
        String DRIVE_GOOGLE_URL = "https://drive.google.com/viewerng/viewer?embedded=true&url=";

        if (!URL.startsWith(DRIVE_GOOGLE_URL)) {
            return DRIVE_GOOGLE_URL + URL;
        } else {
            return URL;
        }
    }
}
