/*
 * Fills the shuttle schedule screen each time the fragment resumes by running three background
 * loads in a chain: lines, then stops, then the vehicles at every stop. Each task's onPostExecute
 * starts the next, so vehicles are only fetched after all stops are drawn. The line task also
 * builds mShuttleLineMap, which the vehicle task reads to pick each vehicle's color. The line task
 * also starts a download of the lines' PDF files behind a progress dialog. Results go to the host
 * activity through IOnShuttleInteractionListener, and onPause cancels whichever tasks exist.
 */
package com.evmetia.medinav3.shuttle.schedule;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.shuttle.ShuttleLine;
import com.evmetia.medinav3.data.shuttle.ShuttleStop;
import com.evmetia.medinav3.data.shuttle.ShuttleVehicle;
import com.evmetia.medinav3.shuttle.BaseSlidingFragment;
import com.evmetia.medinav3.shuttle.DownloadFilesHandler;
import com.evmetia.medinav3.shuttle.DownloadFilesListener;
import com.evmetia.medinav3.shuttle.IOnShuttleInteractionListener;
import com.evmetia.medinav3.shuttle.ShuttleRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment representing a list of shuttle lines.
 */
public class ShuttleScheduleFragment extends BaseSlidingFragment {

    private IOnShuttleInteractionListener mShuttleInteractionListener;
    private ShuttleScheduleRecyclerViewAdapter shuttleListAdapter;
    private ShuttleRepository shuttleRepository;
    /**
     * The task fields are kept so onPause can cancel them; the stop and vehicle tasks stay null
     * until the chain reaches them.
     */
    private ShuttleScheduleLineListAsyncTask mShuttleScheduleLineListAsync;
    private ShuttleStopListAsyncTask mShuttleStopListAsync;
    private ShuttleVehicleListPerStopAsyncTask mShuttleVehicleListAsync;
    /**
     * Maps line id to line and is rebuilt on every load. It is filled on a worker thread and read
     * on the main thread by the vehicle task, which only starts after the line task has finished.
     */
    private Map<Integer, ShuttleLine> mShuttleLineMap;

    /**
     * The latest progress dialog; it is set when a download starts and left in place after it is
     * dismissed.
     */
    private PdfDownloadAlertDialog mPdfDownloadAlert;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ShuttleScheduleFragment() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_shuttle_schedule;
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);

        Context context = view.getContext();

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.listShuttleLine);

        // Set the layout manager and divider
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), 
                DividerItemDecoration.VERTICAL));

        // Set Adapter
        shuttleListAdapter = new ShuttleScheduleRecyclerViewAdapter(mShuttleInteractionListener);
        recyclerView.setAdapter(shuttleListAdapter);

        // Turns off nested scrolling for the list, so its scrolling is not passed on to a
        // scrolling parent.
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);

        TextView title = (TextView) view.findViewById(R.id.txtShuttleTitle);
        title.setText(R.string.shuttle_schedule_tile);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One repository for this fragment, used by all three tasks.
        shuttleRepository = new ShuttleRepository();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the host clear its state before the chain below redraws lines, stops and vehicles
        // on each resume.
        mShuttleInteractionListener.onClear();
        mShuttleScheduleLineListAsync = new ShuttleScheduleLineListAsyncTask();
        mShuttleScheduleLineListAsync.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The line task is never null here because onResume always creates it; the other two are
        // null until the task before them has posted. A cancelled AsyncTask does not run
        // onPostExecute, so cancelling also keeps the chain from moving on.
        mShuttleScheduleLineListAsync.cancel(true);
        if (mShuttleStopListAsync != null) mShuttleStopListAsync.cancel(true);
        if (mShuttleVehicleListAsync != null) mShuttleVehicleListAsync.cancel(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mShuttleInteractionListener = (IOnShuttleInteractionListener) context;
        } catch (ClassCastException e) {
            // Fails at attach time if the host cannot take the callbacks, and names the host in
            // the message.
            throw new ClassCastException(context.toString()
                    + " must implement IOnShuttleInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mShuttleInteractionListener = null;
    }



    /**
     * First link of the chain: loads all lines, fills the adapter and the line map, draws each
     * line's polygon, requests the PDFs and then starts the stop task.
     */
    private class ShuttleScheduleLineListAsyncTask extends AsyncTask<Void, Void, List<ShuttleLine>>{

        public ShuttleScheduleLineListAsyncTask(){

        }

        @Override
        protected List<ShuttleLine> doInBackground(Void... voids) {
            List<ShuttleLine> resultList = shuttleRepository.getAllShuttleLines();
            mShuttleLineMap = new HashMap<>();
            for(ShuttleLine shuttleLine : resultList){
                shuttleLine.getPolygonLine();
                mShuttleLineMap.put(shuttleLine.getId(), shuttleLine);
            }

            return resultList;
        }

        @Override
        protected void onPostExecute(List<ShuttleLine> shuttleLines) {
            super.onPostExecute(shuttleLines);

            shuttleListAdapter.updateShuttleLineList(shuttleLines);
            // updateShuttleLineList only swaps the data, so this call is what redraws the list.
            shuttleListAdapter.notifyDataSetChanged();

            List<String> listFilesToDownload = new ArrayList<>();
            for(ShuttleLine shuttleLine : shuttleLines){

                mShuttleInteractionListener.onDrawPolygon(shuttleLine.getPolygonLine());

                String pdfUrl = shuttleLine.getPdfUrl();
                // Null and empty URLs are skipped, since TextUtils.isEmpty is true for both.
                if (!TextUtils.isEmpty(pdfUrl)) listFilesToDownload.add(pdfUrl);

            }

            if (!listFilesToDownload.isEmpty()) {
                new DownloadFilesHandler().downloadFiles(getContext(), listFilesToDownload, new DownloadFilesListener() {
                    @Override
                    public void onDownloadStart() {
                        createPdfDownloadAlertDialog();
                    }

                    @Override
                    public void onDownloadProgress(long downloadPercentage) {
                        Log.d("PROGRESS", downloadPercentage + "%");

                        // At 100 the dialog is closed instead of updated: a value of 40 moves the
                        // bar to 40, then 100 dismisses it. With no dialog yet, the value is only
                        // logged.
                        if (downloadPercentage == 100 && mPdfDownloadAlert != null) {
                            mPdfDownloadAlert.dismiss();
                        } else if (mPdfDownloadAlert != null) {
                            // The percentage arrives as a long and is narrowed to int for the
                            // progress bar.
                            mPdfDownloadAlert.setProgressValue((int)downloadPercentage);
                        }
                    }

                    @Override
                    public void onDownloadFail() {

                    }

                    @Override
                    public void onDownloadFinished() {

                    }
                });
            }

            // The stop task starts at once, without waiting for the downloads to end.
            mShuttleStopListAsync = new ShuttleStopListAsyncTask();
            mShuttleStopListAsync.execute();
        }

        private void createPdfDownloadAlertDialog() {
            mPdfDownloadAlert = new PdfDownloadAlertDialog();
            mPdfDownloadAlert.show(getActivity().getSupportFragmentManager(), "PdfDownloadDialog");
        }

    }


    /**
     * Second link: loads all stops, draws each one and hands the same list to the vehicle task.
     */
    private class ShuttleStopListAsyncTask extends AsyncTask<Void, Void, List<ShuttleStop>>{

        public ShuttleStopListAsyncTask(){

        }

        @Override
        protected List<ShuttleStop> doInBackground(Void... voids) {
            List<ShuttleStop> resultList = shuttleRepository.getAllShuttleStationList();

            return resultList;
        }

        @Override
        protected void onPostExecute(List<ShuttleStop> shuttleStops) {
            super.onPostExecute(shuttleStops);

            for(final ShuttleStop stop: shuttleStops){
                mShuttleInteractionListener.onDrawShuttleStop(stop);
            }

            mShuttleVehicleListAsync = new ShuttleVehicleListPerStopAsyncTask(shuttleStops);
            mShuttleVehicleListAsync.execute();
        }


    }

    /**
     * Last link: asks the repository for the vehicles at each stop in turn, then draws them in the
     * color of their route.
     */
    private class ShuttleVehicleListPerStopAsyncTask extends AsyncTask<Void, Void, List<ShuttleVehicle>>{

        private List<ShuttleStop> mShuttleStopList;

        public ShuttleVehicleListPerStopAsyncTask(List<ShuttleStop> shuttleStop){
            mShuttleStopList = shuttleStop;
        }

        @Override
        protected List<ShuttleVehicle> doInBackground(Void... voids) {
            List<ShuttleVehicle> resultList = new ArrayList<>();
            for(ShuttleStop stop :mShuttleStopList){
                // Vehicles from every stop are merged into one list. A vehicle returned for two
                // stops is drawn twice, the second in place of the first.
                resultList.addAll(shuttleRepository.getShuttleStopVehicleList(stop.getStopId()));
                publishProgress();
            }

            return resultList;
        }

        @Override
        protected void onPostExecute(List<ShuttleVehicle> shuttleVehicles) {
            super.onPostExecute(shuttleVehicles);

            if (!shuttleVehicles.isEmpty()){
                for(final ShuttleVehicle vehicle : shuttleVehicles){
                    final ShuttleLine shuttleLine = mShuttleLineMap.get(vehicle.getRouteId());
                    if (shuttleLine != null){
                        mShuttleInteractionListener.onDrawShuttleVehicle(vehicle, shuttleLine.getColor());
                    }else {
                        mShuttleInteractionListener.onDrawShuttleVehicle(vehicle, null);
                    }
                }
            }
        }

    }
}
