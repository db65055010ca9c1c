/*
 * Lists the stops of one shuttle line in route order and forwards row clicks to a listener. Each
 * row shows the stop name and an icon that marks it as the first, a middle or the last stop. The
 * icon is tinted with the line colour. The owner fills the rows with updateShuttleLineList, sets
 * the colour with updateImageColor, and calls notifyDataSetChanged itself.
 */
package com.evmetia.medinav3.shuttle.line;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.shuttle.ShuttleStop;
import com.evmetia.medinav3.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ShuttleLineRecyclerViewAdapter extends RecyclerView.Adapter<ShuttleLineRecyclerViewAdapter.ShuttleScheduleViewHolder> {

    /**
     * The adapter's own copy of the stops. The row index doubles as the stop's place on the line.
     */
    private final List<ShuttleStop> mValues = new ArrayList<>();

    private final IOnShuttleLineListInteraction mListener;

    /**
     * Read on every bind, so it should be set before the first rows are bound, as
     * ShuttleLineFragment does before calling setAdapter.
     */
    private int mShutteLineColor;

    public ShuttleLineRecyclerViewAdapter(IOnShuttleLineListInteraction listener) {
        mListener = listener;
    }

    @Override
    public ShuttleScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shuttle_stop_item, parent, false);
        return new ShuttleScheduleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ShuttleScheduleViewHolder holder, int position) {
        holder.bindShuttle(mValues.get(position), position, mListener);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Replaces every row with the given stops. Null leaves the list empty, and no change
     * notification is sent.
     */
    public void updateShuttleLineList(List<ShuttleStop> shuttleStops) {
        mValues.clear();

        if (shuttleStops != null)
            mValues.addAll(shuttleStops);
    }

    public void updateImageColor(int shutteLineColor) {
        this.mShutteLineColor = shutteLineColor;
    }

    class ShuttleScheduleViewHolder extends RecyclerView.ViewHolder {

        private final View mView;
        private final ImageView mShuttleImage;
        private final TextView mShuttleName;

        ShuttleStop mItem;

        ShuttleScheduleViewHolder(View view) {
            super(view);
            mView = view;

            mShuttleImage = view.findViewById(R.id.shuttleStopImage);
            mShuttleName = view.findViewById(R.id.txtShuttleStopName);
        }

        void bindShuttle(ShuttleStop shuttleStop, int position, final IOnShuttleLineListInteraction mListener) {
            mItem = shuttleStop;

            mShuttleName.setText(mItem.getName());

            Context context = mView.getContext();


            int icon;

            // With three stops, row 0 gets the departure icon, row 1 gets the middle icon because
            // 1 < 2, and row 2 gets the arrival icon. A single stop is row 0 and gets only the
            // departure icon.
            if (position == 0) {
                // We are on a departure station
                icon = R.drawable.ic_shuttle_stop_depart;
            }
            else if (position < mValues.size() - 1) {
                // We are on a middle point
                icon = R.drawable.ic_shuttle_stop;
            }
            else {
                // We are on last station
                icon = R.drawable.ic_shuttle_stop_arrival;
            }

            Drawable defaultIcon = context.getResources().getDrawable(icon, context.getTheme());

            // If the stop has its own icon, that icon is shown. The position-based drawable is
            // used as the default, with the same line tint.
            ImageUtils.loadImageToView(shuttleStop.getIcon(), defaultIcon, mShuttleImage, mShutteLineColor);

            // The listener is replaced on each bind. It reads mItem, so a recycled row always
            // reports the stop it is currently showing.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != mListener) {
                        mListener.onShuttleStopClick(mItem);
                    }
                }
            });

        }

    }

    /**
     * Callback for clicks on a shuttle stop in the list.
     */
    public interface IOnShuttleLineListInteraction {
        /**
         * Called on the main thread when a row is tapped, with the stop that row shows.
         * ShuttleLineFragment handles it by loading that stop's vehicles.
         */
        void onShuttleStopClick(ShuttleStop shuttleStop);
    }

}
