/*
 * Shows the live arrival times of the vehicles at one shuttle stop. The host must call the three
 * setters before the view is built, because initViews reads the stop name, the line colour and the
 * vehicle list. While the fragment is resumed, a background task fetches the stop's arrivals every
 * 60 seconds. On the main thread it attaches each arrival to the vehicle with the same id, then
 * pushes the updated vehicles into the list adapter. onPause cancels the task.
 */
package com.evmetia.medinav3.shuttle.arrival;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.shuttle.ShuttleArrival;
import com.evmetia.medinav3.data.shuttle.ShuttleStop;
import com.evmetia.medinav3.data.shuttle.ShuttleVehicle;
import com.evmetia.medinav3.shuttle.BaseSlidingFragment;
import com.evmetia.medinav3.shuttle.ShuttleRepository;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class ShuttleArrivalFragment extends BaseSlidingFragment {

    private ShuttleStop mSelectedShuttleStop;

    private int mSelectedShuttleLineColor;

    /**
     * Shared with the adapter and with the polling task, which updates these same vehicle objects
     * in place. onProgressUpdate iterates it, so it must be set before the first poll result
     * arrives.
     */
    private List<ShuttleVehicle> mShuttleVehicles;

    /**
     * A new task is created on each onResume because an AsyncTask instance can execute only once.
     */
    private ShuttleArrivalListPerStopAsyncTask mShuttleArrivalsListPerStopAsync;

    private ShuttleRepository shuttleRepository;

    private ShuttleArrivalRecyclerViewAdapter shuttleListAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_shuttle_stop;
    }

    @Override
    public void initViews(View v) {
        super.initViews(v);

        Context context = v.getContext();
        RecyclerView   recyclerView = v.findViewById(R.id.listShuttleVehicle);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

        shuttleListAdapter = new ShuttleArrivalRecyclerViewAdapter();
        // The adapter copies the list and treats null as empty, so the list starts empty until
        // setShuttleVehicles has supplied vehicles.
        shuttleListAdapter.updateShuttleStopLinesList(mShuttleVehicles);
        recyclerView.setAdapter(shuttleListAdapter);
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);

        TextView txtShuttleTitle = v.findViewById(R.id.txtShuttleTitle);
        txtShuttleTitle.setText(mSelectedShuttleStop.getName());

        ImageView imgLine = v.findViewById(R.id.imgShuttleLineTitleImage);
        imgLine.setImageTintList(ColorStateList.valueOf(mSelectedShuttleLineColor));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shuttleRepository = new ShuttleRepository();

    }

    @Override
    public void onResume() {
        super.onResume();

        mShuttleArrivalsListPerStopAsync = new ShuttleArrivalListPerStopAsyncTask();
        mShuttleArrivalsListPerStopAsync.execute();
    }

    @Override
    public void onPause() {
        super.onPause();

        // cancel(true) interrupts the worker if it is sleeping. The catch below logs the
        // interrupt, and the loop then sees isCancelled() and exits, so polling stops while the
        // fragment is paused.
        mShuttleArrivalsListPerStopAsync.cancel(true);
    }

    public void setShuttleStop(ShuttleStop shuttleStop) {
        this.mSelectedShuttleStop = shuttleStop;
    }

    public void setShuttleStopColor(int shuttleLineColor) {
        this.mSelectedShuttleLineColor = shuttleLineColor;
    }

    public void setShuttleVehicles(List<ShuttleVehicle> shuttleVehicles) {
        this.mShuttleVehicles = shuttleVehicles;
    }

    private class ShuttleArrivalListPerStopAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Seconds to wait between two arrival requests.
         */
        private static final int SHUTTLE_ARRIVAL_DATA_INTERVAL = 60;

        /**
         * Written on the worker thread and read, then emptied, by onProgressUpdate on the main
         * thread.
         */
        private List<ShuttleArrival> mShuttleArrivals;

        @Override
        protected Void doInBackground(Void... params) {

            while (!isCancelled()) {

                // Blocking repository call, kept on the background thread.
                mShuttleArrivals = shuttleRepository.getShuttleStopArrivalsList(mSelectedShuttleStop.getStopId());
                // Hands control to onProgressUpdate on the main thread, which applies this result
                // to the vehicles.
                publishProgress();

                try {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(SHUTTLE_ARRIVAL_DATA_INTERVAL));
                } catch (InterruptedException e) {
                    Log.d("ShuttleArrivalAsync", "ShuttleArrivalListPerStopAsyncTask thread interrupted", e);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            // Each vehicle scans the remaining arrivals for its id. For example, with vehicles A
            // and B and arrivals [B1, A1], A skips B1, takes A1 and leaves [B1]. B then takes B1,
            // and the list is empty. Once every arrival has been used, the outer loop stops.
            for (ShuttleVehicle shuttleVehicle : mShuttleVehicles) {
                if (mShuttleArrivals.isEmpty()) {
                    break;
                }
                else {
                    for (int i = 0 ; i < mShuttleArrivals.size() ; i++) {
                        ShuttleArrival shuttleArrival = mShuttleArrivals.get(i);
                        if (shuttleVehicle.getId().equals(shuttleArrival.getVehicleId())) {
                            try {
                                // The matched arrival is removed before it is applied, so it can
                                // update at most one vehicle. The break moves on to the next
                                // vehicle after the first successful update.
                                shuttleVehicle.updateArrivalData(mShuttleArrivals.remove(i));
                                break;
                            } catch (JSONException e) {
                                // The arrival was already removed, so step back to the shifted one.
                                i--;
                                Log.e(ShuttleArrivalFragment.class.getSimpleName(), "An Error occurred while updating Vehicle data, id: " + shuttleVehicle.getId(), e);
                            }
                        }
                    }
                }
            }

            // The adapter neither notifies itself nor holds this list, so the list is copied in
            // again and then redrawn.
            shuttleListAdapter.updateShuttleStopLinesList(mShuttleVehicles);
            shuttleListAdapter.notifyDataSetChanged();
        }

    }

}
