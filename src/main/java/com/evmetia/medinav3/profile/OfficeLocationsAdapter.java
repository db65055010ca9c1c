/*
 * RecyclerView adapter that shows one row per staff office location, with the place name, an
 * address and a phone number. Outdoor places use their own address, and indoor places get one from
 * PlaceUtils with a MapDao for the selected map. An empty address or phone hides that view. Row
 * and phone taps go to an optional listener, and an optional profile row config recolors the text.
 */
package com.evmetia.medinav3.profile;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.staff.model.StaffLocation;
import com.evmetia.medinav3.ui.config.UiConfigProfileRow;
import com.evmetia.medinav3.utils.PlaceUtils;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.data.dao.MapDao;

import java.util.List;

/**
 * Adapter used for Holding the Provider/Staff Person Office Locations.
 */
public class OfficeLocationsAdapter extends RecyclerView.Adapter<OfficeLocationsAdapter.OfficeLocationViewHolder> {

    /**
     * Interface with callback methods used on the OfficeLocationsAdapter class
     */
    public interface OtherLocationsListener {
        /**
         * Called with the row's place when the row is tapped.
         */
        void locationOnClickListener(Place location);
        /**
         * Called with the phone text shown in the row when the phone view is tapped.
         */
        void locationOnPhoneClickListener(String phoneNumber);
    }

    /**
     * Static Inner Class with the GUI components for each Holding the Provider/Staff Person Office Locations
     */
    static class OfficeLocationViewHolder extends RecyclerView.ViewHolder {
        View layoutProfileOtherOfficeLocationsItem;
        TextView txtOtherOfficeLocationsName;
        TextView txtOtherOfficeLocationsAddress;
        TextView txtOtherOfficeLocationsPhone;

        OfficeLocationViewHolder(View view) {
            super(view);
            layoutProfileOtherOfficeLocationsItem = view.findViewById(R.id.layoutProfileOtherOfficeLocationsItem);
            txtOtherOfficeLocationsName = (TextView) view.findViewById(R.id.txtOtherOfficeLocationsName);
            txtOtherOfficeLocationsAddress = (TextView) view.findViewById(R.id.txtOtherOfficeLocationsAddress);
            txtOtherOfficeLocationsPhone = (TextView) view.findViewById(R.id.txtOtherOfficeLocationsPhone);
        }
    }

    /**
     * May be null, in which case rows get no click handlers.
     */
    private OtherLocationsListener otherLocationsListener;
    private MapDao dao;
    private List<StaffLocation> staffLocations;
    /**
     * Optional config whose colors override the layout's text colors when set.
     */
    private UiConfigProfileRow uiConfigProfileRow;

    OfficeLocationsAdapter(List<StaffLocation> staffLocations,
                                   OtherLocationsListener otherLocationsListener,
                                   UiConfigProfileRow uiConfigProfileRow) {
        // The DAO is bound to the map selected at construction time and used for every indoor
        // address lookup.
        dao = new MapDao(App.helper().getSelectedMapId());
        this.staffLocations = staffLocations;
        this.otherLocationsListener = otherLocationsListener;
        this.uiConfigProfileRow = uiConfigProfileRow;
    }

    @Override
    public OfficeLocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_other_office_locations_recycler_view, parent, false);
        return new OfficeLocationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final OfficeLocationViewHolder holder, int position) {
        // Each row reads its place and phone from the StaffLocation at the same position.
        final StaffLocation location = staffLocations.get(position);
        final Place place = location.getPlace();

        String locationAddress;
        holder.txtOtherOfficeLocationsName.setText(place.getName());
        // Outdoor places carry their own address; indoor ones need a lookup through the DAO.
        if (!place.isInside()) {
            locationAddress = place.getAddress();
        }
        else {
            locationAddress = PlaceUtils.getPlaceAddress(dao, place);
        }

        // A visibility is set in both branches, so a recycled row never keeps the previous item's
        // state.
        if (!TextUtils.isEmpty(locationAddress)) {
            holder.txtOtherOfficeLocationsAddress.setText(locationAddress);
            holder.txtOtherOfficeLocationsAddress.setVisibility(View.VISIBLE);
        }
        else {
            holder.txtOtherOfficeLocationsAddress.setVisibility(View.GONE);
        }


        // Same rule as the address: empty or null phone hides the view, otherwise it is shown.
        if (TextUtils.isEmpty(location.getPhoneNumber())) {
            holder.txtOtherOfficeLocationsPhone.setVisibility(View.GONE);
        }
        else {
            holder.txtOtherOfficeLocationsPhone.setText(location.getPhoneNumber());
            holder.txtOtherOfficeLocationsPhone.setVisibility(View.VISIBLE);
        }

        if (otherLocationsListener != null) {
            holder.layoutProfileOtherOfficeLocationsItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    otherLocationsListener.locationOnClickListener(place);
                }
            });

            holder.txtOtherOfficeLocationsPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the phone back from the view, which holds this row's number set above.
                    String phoneNumber = holder.txtOtherOfficeLocationsPhone.getText().toString();
                    otherLocationsListener.locationOnPhoneClickListener(phoneNumber);
                }
            });
        }

        if (uiConfigProfileRow != null) {
            // Color.parseColor throws IllegalArgumentException if the config string is not a valid
            // color.
            if (!TextUtils.isEmpty(uiConfigProfileRow.getSubTitleFontColor())) {
                holder.txtOtherOfficeLocationsName.setTextColor(Color.parseColor(uiConfigProfileRow.getSubTitleFontColor()));
            }

            // Address and phone share one font color, while the name uses the subtitle color.
            if (!TextUtils.isEmpty(uiConfigProfileRow.getFontColor())) {
                holder.txtOtherOfficeLocationsAddress.setTextColor(Color.parseColor(uiConfigProfileRow.getFontColor()));
                holder.txtOtherOfficeLocationsPhone.setTextColor(Color.parseColor(uiConfigProfileRow.getFontColor()));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Rows map one-to-one to the list passed in, which the adapter does not copy.
        return staffLocations.size();
    }
}
