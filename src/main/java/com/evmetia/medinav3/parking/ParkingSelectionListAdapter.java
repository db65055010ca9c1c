/*
 * Binds ParkingSelectionItem rows from a list held by reference, with the building name in the
 * first text view and the display label in the second. Taps give the listener the view and the
 * holder's current adapter position, which the caller maps back into that same list.
 */
package com.evmetia.medinav3.parking;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetia.medinav3.R;

import java.util.List;

/**
 * Lists parking levels, one row per item: the building (or parking) name over the level label.
 * Click positions index the list given.
 */
public class ParkingSelectionListAdapter extends RecyclerView.Adapter<ParkingSelectionListAdapter.ViewHolder> {

    /**
     * Not copied. Callers must notify the adapter after changing the list, and a null list fails
     * in getItemCount.
     */
    private final List<ParkingSelectionItem> items;
    private OnItemClickListener onItemClickListener;

    public ParkingSelectionListAdapter(List<ParkingSelectionItem> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.parking_selection_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ParkingSelectionItem item = items.get(position);
        // Unset names or labels are null; TextView shows null text as empty.
        holder.txtBuildingName.setText(item.getBuildingName());
        holder.txtDisplayLabel.setText(item.getDisplayLabel());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position is read at tap time, so inserts or removals after binding are
                    // taken into account. It is NO_POSITION (-1) while the row is being removed.
                    onItemClickListener.onClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtBuildingName;
        final TextView txtDisplayLabel;

        ViewHolder(View view) {
            super(view);
            txtBuildingName = view.findViewById(R.id.txtParkingSelectionBuilding);
            txtDisplayLabel = view.findViewById(R.id.txtParkingSelectionLabel);
        }
    }

    public interface OnItemClickListener {
        void onClick(View v, int position);
    }
}
