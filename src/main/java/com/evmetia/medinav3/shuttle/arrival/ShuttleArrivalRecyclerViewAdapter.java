/*
 * Lists the vehicles for one stop, one row per vehicle, showing the vehicle's name and its minutes
 * to arrival. The owner replaces the rows with updateShuttleStopLinesList and must then call
 * notifyDataSetChanged itself.
 */
package com.evmetia.medinav3.shuttle.arrival;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.shuttle.ShuttleArrival;
import com.evmetia.medinav3.data.shuttle.ShuttleVehicle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ShuttleArrivalRecyclerViewAdapter extends RecyclerView.Adapter<ShuttleArrivalRecyclerViewAdapter.ShuttleScheduleViewHolder> {

    /**
     * The adapter's own copy of the rows, so later changes to the caller's list are only seen
     * after the next update call.
     */
    private final List<ShuttleVehicle> mShuttleVehicles = new ArrayList<>();

    @Override
    public ShuttleScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shuttle_vehicle_item_per_stop, parent, false);
        return new ShuttleScheduleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ShuttleScheduleViewHolder holder, int position) {
        holder.bindShuttle(mShuttleVehicles.get(position));
    }

    @Override
    public int getItemCount() {
        return mShuttleVehicles.size();
    }

    /**
     * Replaces every row with the given vehicles. Null leaves the list empty. Duplicates are kept
     * as separate rows.
     */
    public void updateShuttleStopLinesList(List<ShuttleVehicle> shuttleVehicles) {
        mShuttleVehicles.clear();

        if (shuttleVehicles != null)
            mShuttleVehicles.addAll(shuttleVehicles);
    }

    class ShuttleScheduleViewHolder extends RecyclerView.ViewHolder {

        private final TextView mShuttleName;
        private final TextView mNextTime;

        ShuttleVehicle mItem;

        ShuttleScheduleViewHolder(View view) {
            super(view);

            mShuttleName = view.findViewById(R.id.txtShuttleVehicleName);
            mNextTime = view.findViewById(R.id.txtNextShuttleTime);
        }

        void bindShuttle(ShuttleVehicle shuttleVehicle) {
            mItem = shuttleVehicle;

            mShuttleName.setText(mItem.getName());

            ShuttleArrival shuttleArrival = mItem.getShuttleArrival();

            if (shuttleArrival != null) {
                // TimeUnit truncates, so 150 seconds shows as 2 and 59 seconds shows as 0.
                long minutes = TimeUnit.SECONDS.toMinutes((long) shuttleArrival.getSecondsToArrival());

                mNextTime.setText(String.valueOf(Math.round(minutes)));
            }
            else {
                // A vehicle with no arrival data yet shows the same text as one arriving in under
                // a minute.
                mNextTime.setText("0");
            }

        }

    }

}
