/*
 * Lists shuttle lines as rows showing a name and an icon tinted with the line's color, and passes
 * a tapped row's line to the listener. The adapter keeps its own list, which updateShuttleLineList
 * replaces. Callers must notify the adapter afterwards, because that method does not do it.
 */
package com.evmetia.medinav3.shuttle.schedule;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.shuttle.ShuttleLine;
import com.evmetia.medinav3.shuttle.IOnShuttleInteractionListener;
import com.evmetia.medinav3.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ShuttleScheduleRecyclerViewAdapter
        extends RecyclerView.Adapter<ShuttleScheduleRecyclerViewAdapter.ShuttleScheduleViewHolder> {

    /**
     * Owned by the adapter; the caller's items are copied into it, and the caller's list itself is
     * not held.
     */
    private final List<ShuttleLine> mValues;
    private final IOnShuttleInteractionListener mListener;

    public ShuttleScheduleRecyclerViewAdapter(IOnShuttleInteractionListener listener) {
        mValues = new ArrayList<>();
        mListener = listener;
    }

    @Override
    public ShuttleScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shuttle_line_item, parent, false);
        return new ShuttleScheduleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ShuttleScheduleViewHolder holder, int position) {
        holder.bindShuttle(mValues.get(position), mListener);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void updateShuttleLineList(List<ShuttleLine> shuttleLines){
        mValues.clear();
        // A null list leaves the adapter empty instead of failing.
        if (shuttleLines != null) mValues.addAll(shuttleLines);
    }

    class ShuttleScheduleViewHolder extends RecyclerView.ViewHolder  {
        private final View mView;
        private final AppCompatImageView mShuttleImage;
        private final TextView mShuttleName;
        /**
         * The item last bound to this holder; it is read when the row is tapped.
         */
        ShuttleLine mItem;

        ShuttleScheduleViewHolder(View view) {
            super(view);
            mView = view;
            mShuttleImage = (AppCompatImageView) view.findViewById(R.id.imgShuttleLineTitleImage);
            mShuttleName = (TextView) view.findViewById(R.id.txtShuttleName);
        }

        void bindShuttle(ShuttleLine item, final IOnShuttleInteractionListener listener){

            Context context = mView.getContext();
            mItem = item;
            mShuttleName.setText(mItem.getName());

            // Color.parseColor throws IllegalArgumentException if the line's color string cannot
            // be parsed, so every bound line needs a valid color.
            ImageUtils.loadImageToView(mItem.getIcon(), context.getResources().
                            getDrawable(R.drawable.ic_shuttle, context.getTheme()), mShuttleImage,
                    Color.parseColor(item.getColor()));

            // Each bind sets a new click listener in place of the old one. It reads mItem at tap
            // time, so a recycled row reports the line it shows now.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener may be null, in which case taps do nothing.
                    if (null != listener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        listener.onShuttleListFragmentInteraction(mItem);
                    }
                }
            });
        }
    }
}
