/*
 * Collects a free-text issue description plus up to three picked images and sends them as a help
 * desk report through ReportsDao. Title and subject arrive as fragment arguments, and the subject
 * also decides the report type. Adding an image first checks read storage permission. If the
 * permission is missing, it is requested and the flow continues in onRequestPermissionsResult. The
 * picked image comes back through onActivityResult into screenshotPathList, which the horizontal
 * list shows. Sending builds a HelpDeskReport, hands it to the DAO and handles the outcome in a
 * callback that may finish the host activity.
 */
package com.evmetia.medinav3.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.reports.dao.ReportsDao;
import com.evmetia.medinav3.data.reports.dao.impl.ReportsDaoZendeskImpl;
import com.evmetia.medinav3.data.reports.model.HelpDeskReport;
import com.evmetia.medinav3.ui.BaseAppActivity;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.evmetia.medinav3.ui.ScreenshotListAdapter;
import com.evmetia.medinav3.utils.PictureChooserUtils;
import com.evmetia.sdk.core.utils.SysHelper;

import java.util.ArrayList;
import java.util.List;

public class ReportIssueDescriptionFragment extends BaseAppFragment implements View.OnClickListener {

    private static final String TAG = ReportIssueDescriptionFragment.class.getSimpleName();

    /**
     * Public so ReportIssueTypeFragment can fill this key; the title key "paramTitle" is written
     * as a plain literal on both sides.
     */
    public static final String REPORT_SUBJECT = "paramSubject";
    /**
     * These codes must match between the calls that pass them and the checks in onActivityResult
     * and onRequestPermissionsResult.
     */
    private static final int PICK_IMAGE_REQUEST = 100;
    private static final int PERMISSIONS_REQUEST_READ_STORAGE = 1000;
    /**
     * The add button refuses new images once the list holds this many.
     */
    private static final int MAX_ATTACHMENT_NUMBER = 3;

    private AlertDialog dialog;

    private String paramTitle;
    private String paramSubject;

    /**
     * Path returned when the picture source dialog opens; used when the picker result carries no
     * data Uri.
     */
    private String latestPhotoPath;
    private List<String> screenshotPathList;
    private ScreenshotListAdapter screenshotListAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_report_issue_description, container, false);
        initParams(getArguments());
        initViews(rootView);
        return rootView;
    }

    private void initParams(Bundle arguments) {
        // Without arguments both fields stay null. With arguments, each missing key falls back to
        // the localized report issue string.
        if (arguments != null) {
            paramTitle = arguments.getString("paramTitle",
                    getString(R.string.report_issue));
            paramSubject = arguments.getString(REPORT_SUBJECT, getString(R.string.report_issue));
        }
    }

    private void initViews(View rootView) {
        ((BaseAppActivity) getActivity()).setActionBarTitle(paramTitle);

        // Created fresh for each view, so images picked earlier are dropped when the view is
        // rebuilt.
        screenshotPathList = new ArrayList<String>();
        screenshotListAdapter = new ScreenshotListAdapter(screenshotPathList);
        screenshotListAdapter.setOnRemoveClickListener(new ScreenshotListAdapter.ScreenshotViewHolder.OnRemoveScreenshotClickListener() {
            @Override
            public void onClick(int lastRemovedPosition) {
                // Removes by position from the list, then notifies that single position so the
                // list and the shown rows stay in step.
                screenshotPathList.remove(lastRemovedPosition);
                screenshotListAdapter.notifyItemRemoved(lastRemovedPosition);
            }
        });

        RecyclerView screenshotList = (RecyclerView) rootView.findViewById(R.id.screenshotsRecyclerView);
        screenshotList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        screenshotList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.HORIZONTAL));
        screenshotList.setHasFixedSize(true);
        screenshotList.setAdapter(screenshotListAdapter);

        rootView.findViewById(R.id.btnScreenshotListAddImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At MAX_ATTACHMENT_NUMBER or above, only a toast shows. Below it, the picker
                // opens directly when permission is held; otherwise the permission request runs
                // and onRequestPermissionsResult opens the picker.
                int sizeOfAttachments = screenshotPathList.size();
                if (sizeOfAttachments < MAX_ATTACHMENT_NUMBER) {
                    String[] permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
                    boolean isReadStoragePermissionGranted = SysHelper.hasPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (!isReadStoragePermissionGranted) {
                        // Uses the fragment's requestPermissions, so the answer is delivered to
                        // this fragment's onRequestPermissionsResult.
                        ReportIssueDescriptionFragment.this.requestPermissions(permissions, PERMISSIONS_REQUEST_READ_STORAGE);
                    } else {
                        latestPhotoPath = PictureChooserUtils.showPictureSourceDialog(getActivity(), PICK_IMAGE_REQUEST);
                    }
                } else {
                    Toast.makeText(App.get(), getString(R.string.max_attachment_number), Toast.LENGTH_SHORT).show();
                }
            }
        });

        rootView.findViewById(R.id.btnReportIssueSend).setOnClickListener(this);
    }

    private void sendReport(String reporterName, String reporterLastName, String reporterEmail ) {
        final ReportsDao reportDao = new ReportsDaoZendeskImpl();
        HelpDeskReport helpDeskReport = new HelpDeskReport();

        // A subject containing "feedback" (case-sensitive) is filed as a question; any other
        // subject, including null, is filed as a problem.
        if (paramSubject != null && paramSubject.contains("feedback")) {
            helpDeskReport.setType("question");
        } else {
            helpDeskReport.setType("problem");
        }

        helpDeskReport.setSubject(paramSubject);
        EditText editText = (EditText) getView().findViewById(R.id.editReportIssueDescription);
        final String description = editText.getText().toString();
        // With all three reporter fields null, as onClick passes them, the body is the description
        // plus " [Android]" and no email is set. Otherwise the email is set and the body appends
        // "Reported by", the name, last name and email.
        if (reporterName == null && reporterLastName == null && reporterEmail == null) {
            helpDeskReport.setBody(description + " [Android]");
        } else {
            helpDeskReport.setEmail(reporterEmail);
            helpDeskReport.setBody(description + ". Reported by " + reporterName + " "
                    + reporterLastName + ", " + reporterEmail + ".[Android]");
        }

        helpDeskReport.setPriority("normal");
        helpDeskReport.setStatus("new");

        final ReportsDao.WebTaskInterface webTaskInterface = new ReportsDao.WebTaskInterface() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(Object o) {
                // Called by the DAO when it finishes. A null result means the network failed, an
                // empty string means the report was not sent, and any other string means success.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Skips all UI work when the fragment is detached or its activity is finishing,
                // since getString and the activity can't be used then.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (o == null) {
                        Toast.makeText(App.get(),
                                getString(R.string.network_not_avalaible),
                                Toast.LENGTH_SHORT).show();
                        Log.e(getClass().getSimpleName(),
                                "onShow - report not sent");

                    } else {
                        String response = (String) o;
                        if (TextUtils.isEmpty(response)) {
                            Toast.makeText(App.get(),
                                    getString(R.string.couldnt_sent_report),
                                    Toast.LENGTH_SHORT).show();
                            Log.e(getClass().getSimpleName(),
                                    "onShow - report not sent.");

                        } else {
                            Log.d(getClass().getSimpleName(),
                                    "RESPONSE: " + response);
                            Toast.makeText(App.get(),
                                    getString(R.string.report_sent),
                                    Toast.LENGTH_SHORT).show();
                            // Success closes the whole host activity, not just this fragment.
                            getActivity().finish();
                        }
                    }
                }
            }
        };

        // Only the first stored path is passed as a file; with an empty list the plain report call
        // is used.
        if (screenshotPathList != null && !screenshotPathList.isEmpty()) {
            reportDao.sendHelpDeskReportWithFile(getActivity(), helpDeskReport, screenshotPathList.get(0), webTaskInterface);
        } else {
            reportDao.sendHelpDeskReport(getActivity(), helpDeskReport, webTaskInterface);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // A result with a data Uri is turned into a file path through
                // SysHelper.getRealPathFromURI. Without one, the path saved when the dialog opened
                // is used, if it is non-empty.
                if (data != null && data.getData() != null) {
                    Uri imageUri = data.getData();
                    String currentPath = SysHelper.getRealPathFromURI(App.get(), imageUri);
                    screenshotPathList.add(currentPath);
                } else {
                    if (!TextUtils.isEmpty(latestPhotoPath)) {
                        screenshotPathList.add(latestPhotoPath);
                    } else {
                        Toast.makeText(App.get(), getString(R.string.there_was_an_error), Toast.LENGTH_SHORT).show();
                        Log.e(getClass().getSimpleName(), "Photo Path is empty or null. Image file was not created before picture intent.");
                    }
                }
                // Refreshes the whole list, even when nothing was added.
                screenshotListAdapter.notifyDataSetChanged();
            } else {
                // Covers cancellation and any other result that is not RESULT_OK.
                Log.e(TAG, "request code:" + resultCode + " is different from RESULT_OK. ");
                Toast.makeText(App.get(), getString(R.string.file_error), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_STORAGE:
                // Rechecks the permission directly rather than reading grantResults, then opens
                // the picker just as a direct tap would.
                if (SysHelper.hasPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    latestPhotoPath = PictureChooserUtils.showPictureSourceDialog(getActivity(), PICK_IMAGE_REQUEST);
                } else {
                    Toast.makeText(App.get(), getString(R.string.application_requires_permission), Toast.LENGTH_LONG).show();
                }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnReportIssueSend) {
            // The send button always passes null reporter details, so the report is sent without a
            // name or email.
            sendReport(null, null, null);
        }
    }

}
