/*
 * Keeps its own copy of the parking places, filled by setParkingList, plus a selected place set by
 * setSelectedParking; both setters redraw every row. Each bind fills in the name and address,
 * hides the address when it is empty, and picks the background by matching the row's place against
 * the selection. Taps pass the view and the holder's current adapter position to the
 * ClickListener.
 */
package com.evmetia.medinav3.parking;

import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetia.medinav3.R;
import com.evmetia.sdk.core.model.Place;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists parking places by name and address; the selected parking is highlighted. Click positions
 * index the list given to setParkingList.
 */
public class ParkingListAdapter extends RecyclerView.Adapter<ParkingListAdapter.ViewHolder> {

    private final FragmentActivity activity;
    /**
     * A private copy, so later changes to the caller's list don't alter the rows.
     */
    private final List<Place> parkingList = new ArrayList<>();
    private Place selectedParking;
    private ClickListener clickListener;

    public ParkingListAdapter(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The argument must be non-null, because ArrayList.addAll throws NullPointerException on null.
     */
    public void setParkingList(List<Place> parkingList) {
        this.parkingList.clear();
        this.parkingList.addAll(parkingList);
        notifyDataSetChanged();
    }

    public void setSelectedParking(Place selectedParking) {
        this.selectedParking = selectedParking;
        // The whole list is refreshed because the row that was highlighted before must also get
        // its plain background back, and its position is not tracked.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the activity, so rows use its theme.
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.parking_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Place place = parkingList.get(position);
        holder.txtName.setText(place.getName());
        holder.txtAddress.setText(place.getAddress());
        // GONE also removes the space, so a place with an address of "" shows as a shorter,
        // name-only row.
        holder.txtAddress.setVisibility(TextUtils.isEmpty(place.getAddress()) ? View.GONE : View.VISIBLE);
        // A null selection highlights nothing; otherwise the match is decided by the selected
        // place's equalTo.
        boolean selected = selectedParking != null && selectedParking.equalTo(place);
        holder.itemView.setBackgroundColor(ContextCompat.getColor(activity,
                selected ? R.color.parking_list_selected_background : R.color.parking_list_background));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // May be RecyclerView.NO_POSITION (-1) if the row was removed before the tap.
                    clickListener.onClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return parkingList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtName;
        final TextView txtAddress;

        ViewHolder(View view) {
            super(view);
            txtName = view.findViewById(R.id.txtParkingName);
            txtAddress = view.findViewById(R.id.txtParkingAddress);
        }
    }

    public interface ClickListener {
        void onClick(View v, int pos);
    }
}
