/*
 * Shows the stops of one shuttle line and lets the user open a vehicle list for a stop or the
 * line's PDF timetable. The host activity must implement IOnShuttleInteractionListener, and
 * setShuttleLine must be called before initViews. On each resume, a background task loads the
 * line's stops, fills the adapter and asks the host to draw each stop. A click on a stop loads
 * that stop's vehicles in the background. If there are any, the host gets them with the line
 * colour and draws each vehicle. If there are none, the line's PDF is opened instead. The download
 * button fetches the PDF, and when the download finishes the host opens the local file.
 */
package com.evmetia.medinav3.shuttle.line;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.shuttle.ShuttleLine;
import com.evmetia.medinav3.data.shuttle.ShuttleStop;
import com.evmetia.medinav3.data.shuttle.ShuttleVehicle;
import com.evmetia.medinav3.shuttle.BaseSlidingFragment;
import com.evmetia.medinav3.shuttle.DownloadFilesHandler;
import com.evmetia.medinav3.shuttle.DownloadFilesListener;
import com.evmetia.medinav3.shuttle.IOnShuttleInteractionListener;
import com.evmetia.medinav3.shuttle.ShuttleRepository;
import com.evmetia.medinav3.utils.ImageUtils;
import com.evmetia.sdk.EvmetiaSdk;

import java.util.List;

public class ShuttleLineFragment extends BaseSlidingFragment implements ShuttleLineRecyclerViewAdapter.IOnShuttleLineListInteraction {

    /**
     * The host activity, captured in onAttach and set to null in onDetach. Every callback from the
     * tasks and the download goes through it.
     */
    private IOnShuttleInteractionListener mItemInteractionListener;

    private ShuttleLine mSelectedShuttleLine;

    private int mShuttleLineColor;

    private ShuttleRepository mShuttleRepository;

    private ShuttleStopListAsyncTask mShuttleLineListAsync;

    /**
     * Stays null until the first stop click. onDetach cancels it so its result never reaches a
     * detached host.
     */
    private ShuttleVehicleListPerStopAsyncTask mShuttleVehicleListAsync = null;

    /**
     * Set only when the download button is pressed, so onPause checks it for null before
     * cancelling.
     */
    private DownloadFilesHandler mDownloadPdfHandler = null;

    private ShuttleLineRecyclerViewAdapter shuttleListAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_shuttle_line;
    }

    @Override
    public void initViews(View v) {
        super.initViews(v);

        // The line colour string must be in a format Color.parseColor accepts, such as "#RRGGBB".
        // Otherwise it throws IllegalArgumentException and the view is not built.
        mShuttleLineColor = Color.parseColor(mSelectedShuttleLine.getColor());

        Context context = v.getContext();
        RecyclerView recyclerView = v.findViewById(R.id.listShuttleLine);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

        shuttleListAdapter = new ShuttleLineRecyclerViewAdapter(this);
        // The colour is set before setAdapter so the first bound rows already use the line tint.
        shuttleListAdapter.updateImageColor(mShuttleLineColor);
        recyclerView.setAdapter(shuttleListAdapter);
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);

        TextView txtShuttleTitle = v.findViewById(R.id.txtShuttleTitle);
        txtShuttleTitle.setText(mSelectedShuttleLine.getName());

        ImageView imgLine = v.findViewById(R.id.imgShuttleLineTitleImage);
        // The bundled shuttle drawable is passed as the default image for the line icon, tinted
        // with the line colour.
        ImageUtils.loadImageToView(mSelectedShuttleLine.getIcon(), getResources().getDrawable(R.drawable.ic_shuttle, context.getTheme()), imgLine, mShuttleLineColor);

        View viewPdf = v.findViewById(R.id.btnShuttleLineDownload);
        setPdfClickListener(viewPdf);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mShuttleRepository = new ShuttleRepository();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The stop list is reloaded once per resume with a new task instance, since a task can
        // execute only once.
        mShuttleLineListAsync = new ShuttleStopListAsyncTask();
        mShuttleLineListAsync.execute();
    }

    @Override
    public void onPause() {
        super.onPause();

        // A cancelled task skips onPostExecute, so a paused fragment neither updates the adapter
        // nor asks the host to draw stops.
        mShuttleLineListAsync.cancel(true);

        if (mDownloadPdfHandler != null) {
            mDownloadPdfHandler.cancelTask();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the interface. The rethrown exception names the
            // required interface so a wrong host fails at attach time.
            mItemInteractionListener = (IOnShuttleInteractionListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString()
                    + " must implement IOnShuttleInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A cancelled task skips onPostExecute, so the host is not called after detach.
        if (mShuttleVehicleListAsync != null) {
            mShuttleVehicleListAsync.cancel(true);
        }
        mItemInteractionListener = null;
    }

    public void setShuttleLine(ShuttleLine shuttleLine) {
        this.mSelectedShuttleLine = shuttleLine;
    }

    private void setPdfClickListener(View loadingView) {

        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mDownloadPdfHandler = new DownloadFilesHandler();
                // A new handler is created on each press, and the field keeps only the latest one
                // for onPause to cancel.
                mDownloadPdfHandler.downloadFile(getContext(), mSelectedShuttleLine.getPdfUrl(), new DownloadFilesListener() {
                    @Override
                    public void onDownloadStart() {
                    }

                    @Override
                    public void onDownloadProgress(long progress) {
                    }

                    @Override
                    public void onDownloadFinished() {
                        // After a successful download, the local copy is opened through the same
                        // path that showShuttleLinePdf builds.
                        showShuttleLinePdf();
                    }

                    @Override
                    public void onDownloadFail() {
                        Toast.makeText(getContext(), mSelectedShuttleLine.getName() + " PDF file was not downloaded!", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });

    }

    @Override
    public void onShuttleStopClick(ShuttleStop shuttleStop) {
        // Cancel a running request before starting a new one
        if (mShuttleVehicleListAsync != null && mShuttleVehicleListAsync.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mShuttleVehicleListAsync.cancel(true);
        }
        mShuttleVehicleListAsync = new ShuttleVehicleListPerStopAsyncTask();

        while (mShuttleVehicleListAsync.getStatus().equals(AsyncTask.Status.RUNNING)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.e(ShuttleLineFragment.class.getSimpleName(), "onShuttleStopClick thread interrupted", e);
            }
        }

        // The clicked stop is the task's only argument, and the task keeps it for its result
        // callback.
        mShuttleVehicleListAsync.execute(shuttleStop);
    }

    private void showShuttleLinePdf() {

        String pdfUrl = mSelectedShuttleLine.getPdfUrl();
        if (TextUtils.isEmpty(pdfUrl)) {
            Log.d(ShuttleLineFragment.class.getSimpleName(), "showShuttleLinePdf: No pdf url to show");
            return;
        }

        // The file name is everything after the last '/': "a/b/line1.pdf" gives "line1.pdf". A URL
        // with no '/' gives lastIndexOf -1, so the whole string is used.
        String fileName = pdfUrl.substring(pdfUrl.lastIndexOf('/') + 1);

        // The local path is the app's files directory, then a folder named after the SDK API key,
        // then the file name.
        mItemInteractionListener.onShowPdfFile(getContext().getFilesDir() + "/" + EvmetiaSdk.getInstance().getSdkApiKey() + "/" + fileName);
    }

    private class ShuttleStopListAsyncTask extends AsyncTask<Void, Void, List<ShuttleStop>> {

        @Override
        protected List<ShuttleStop> doInBackground(Void... params) {

            // Blocking repository call for the line's stops, run off the main thread.
            return mShuttleRepository.getShuttleStationList(mSelectedShuttleLine.getId());
        }

        @Override
        protected void onPostExecute(List<ShuttleStop> shuttleStops) {
            super.onPostExecute(shuttleStops);

            // The stops are copied into the adapter, which does not notify itself, so the list is
            // redrawn explicitly.
            shuttleListAdapter.updateShuttleLineList(shuttleStops);
            shuttleListAdapter.notifyDataSetChanged();

            // Each stop is also handed to the host for drawing, in the order the repository
            // returned them.
            for (ShuttleStop shuttleStop : shuttleStops) {
                mItemInteractionListener.onDrawShuttleStop(shuttleStop);
            }
        }
    }

    private class ShuttleVehicleListPerStopAsyncTask extends AsyncTask<ShuttleStop, Void, List<ShuttleVehicle>> {

        /**
         * Kept from doInBackground so onPostExecute can pass the same stop to the host.
         */
        private ShuttleStop mShuttleStop;

        @Override
        protected List<ShuttleVehicle> doInBackground(ShuttleStop... shuttleStops) {

            if (shuttleStops.length > 0) mShuttleStop = shuttleStops[0];

            return mShuttleRepository.getShuttleStopVehicleList(mShuttleStop.getStopId());
        }

        @Override
        protected void onPostExecute(List<ShuttleVehicle> shuttleVehicles) {
            super.onPostExecute(shuttleVehicles);

            // A stop with no vehicles opens the line's PDF instead of a vehicle list.
            if (!shuttleVehicles.isEmpty()) {
                mItemInteractionListener.onShuttleListFragmentInteraction(mShuttleStop, mShuttleLineColor, shuttleVehicles);

                for (ShuttleVehicle shuttleVehicle : shuttleVehicles) {
                    // The raw colour string is passed here, while the host callback above gets the
                    // parsed int.
                    mItemInteractionListener.onDrawShuttleVehicle(shuttleVehicle, mSelectedShuttleLine.getColor());
                }
            }
            else {
                showShuttleLinePdf();
            }
        }
    }

}
