/*
 * Builds a staff member's profile screen on top of the shared place-profile fragment. initParams
 * reads the staff, place and config from the arguments, picks the location to show, and derives
 * the profile fields: title, map id, image, phone, fax, website, parking and an HTML description.
 * If the staff has no usable location, it finishes the host activity instead. initHandlers binds
 * the staff-specific views, and initViews then detaches the optional sections and adds back those
 * that have data. They come back either in a fixed default order or, through handleLayoutReorder,
 * in the order and colors given by the UI config rows.
 */
package com.evmetia.medinav3.profile;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.staff.dao.StaffDao;
import com.evmetia.medinav3.data.staff.model.Staff;
import com.evmetia.medinav3.data.staff.model.StaffLocation;
import com.evmetia.medinav3.data.staff.model.config.Address;
import com.evmetia.medinav3.data.staff.model.config.Config;
import com.evmetia.medinav3.data.staff.model.config.Detail;
import com.evmetia.medinav3.data.staff.model.config.InnerConfig;
import com.evmetia.medinav3.map.MixedMapFragment;
import com.evmetia.medinav3.ui.config.UiConfigProfileRow;
import com.evmetia.medinav3.utils.JsonUtils;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Objects;

/**
 * Displays a detailed profile that represents a staff member
 * like his name, followed by a header image, his recommended
 * parking lot, his phone number, address and a button to add
 * and remove him from the app favorites
 */

public class StaffProfileFragment2 extends PlaceProfileFragment2 implements MixedMapFragment.MapReadyListener {

    public static final String TAG = StaffProfileFragment2.class.getSimpleName();

    //The displayed place
    private Place displayedLocation;
    /**
     * Represents the fax number of the staff's place
     */
    private String staffFax;
    /**
     *  All the details related to the staff that will be displayed if the staff config is present. Won't be null if staff's details are showed
     */
    private Detail staffDetails;
    /**
     * Staff config passed as a parcelable argument; may be null, in which case no details,
     * website, phone, fax or other-office phone numbers are filled in.
     */
    private Config staffConfig;

    //Sub-views
    private View layoutProfileFax;
    private View separatorPlaceProfileFax;
    private TextView txtPlaceProfileFax;

    private View layoutProfileOtherOfficeLocations;
    private View layoutProfileCertifications;
    private View layoutProfileEducation;
    private View layoutProfileSpecialties;

    /**
     * Options block from the staff layout; initViews moves it out of its XML parent into the
     * inherited options container.
     */
    protected LinearLayout layoutStaffProfileOptions;

    @Override
    int getLayoutId() {
        return R.layout.fragment_staff_profile;
    }

    @Override
    protected void initParams(Bundle arguments) {
        // Without arguments nothing is set and the activity is not finished, unlike the
        // missing-location case below.
        if(arguments == null){
            return;
        }

        // Stays false unless a staff with a non-empty location list, every entry having a place,
        // is given; the check below then shows a toast and finishes the activity.
        boolean staffLocationSet = false;
        staff = (Staff) arguments.getSerializable("staff");
        place = (Place) arguments.getSerializable("place");
        staffConfig = arguments.getParcelable("config");

        if(staff != null && staff.getLocations() != null && !staff.getLocations().isEmpty() && staffLocationsAreValid(staff)){
            staffLocationSet = true;
            title = staff.getConcatenatedProfileName();
            // mapId is assigned from the displayed location, whether it is the primary location or
            // the fallback.
            if(staff.getPrimaryLocation() != null) {
                displayedLocation = staff.getPrimaryLocation().getPlace();
                mapId = displayedLocation.getMapID();
            }
            else{
                displayedLocation = staff.getLocations().get(0).getPlace();
                mapId = displayedLocation.getMapID();
                // Marks location 0 as primary so that staff.getIndex() picks the matching entry in
                // the config places below.
                staff.setIndex(0); //set it as primary location
            }

            coordinates = displayedLocation.getGeoLocation();
            subtitle = getPlaceSubtitle(displayedLocation);
            isInside = displayedLocation.isInside();
            address = staff.getConcatenatedAddress();
            id = displayedLocation.getId();
            staffId = staff.getId();
            isStaff =true;
            imageUrl = staff.getImageUrl();
            if(TextUtils.isEmpty(imageUrl)){
                // assign it from config's global image url
                imageUrl = staffConfig != null ? staffConfig.getImageUrl() : null;
            }

            InnerConfig innerConfig = null;
            if(staffConfig != null){
                // The config places list is read at the staff's index, so it must line up with the
                // staff locations and hold at least index + 1 entries.
                staffDetails = staffConfig.getPlaces().get(staff.getIndex()).getDetails();
                if(staffDetails != null){
                    // The details' config value goes through StaffDao.getInnerConfig and is then
                    // parsed into an InnerConfig; only its preferred parking is used below.
                    innerConfig = JsonUtils.jsonToObject( new TypeToken<InnerConfig>(){}, StaffDao.getInnerConfig(staffDetails.getConfig()));
                    url =  staffDetails.getWebsite();
                }
                // Find phone number inside of address
                Address address = staffConfig.getPlaces().get(staff.getIndex()).getAddress();
                if(address != null){
                    phoneNumber = address.getPhone();
                    staffFax = address.getFax();
                }
            }

            // Records whether the selected venue has any parking at all; only the presence of a
            // non-empty result matters here.
            List<Place> parkingPlaces = dao.getPlacesInVenueByLocationType(App.helper().getSelectedVenue().getID(), PlaceLocationType.buildParkingList());
            venueHasParkingLocations = (parkingPlaces != null && !parkingPlaces.isEmpty());
            isParking = PlaceLocationType.isParking(displayedLocation.getLocationType());
            // Three outcomes: a parking place is its own parking; an outside place gets none; an
            // inside place gets the preferred parking from the inner config, if there is one.
            if(!isParking) {
                if (!displayedLocation.isInside()) {
                    //no parking if this place is not inside
                } else if (innerConfig != null) {
                    parking = getRecommendedParking(innerConfig.getPreferredParking(), displayedLocation);

                }
            }
            else {
                //selected place is actually parking
                parking = displayedLocation;
            }

            // Sections are appended in a fixed order (languages, biography, published works,
            // residencies); empty or null sections add nothing, and description stays unset when
            // all are empty.
            if (staffDetails != null) {
                StringBuilder sb = new StringBuilder();
                addToDescription(sb, getResources().getString(R.string.staff_languages), staffDetails.getLanguages());
                addToDescription(sb, getResources().getString(R.string.staff_biography), staffDetails.getBiography());
                addToDescription(sb, getResources().getString(R.string.staff_published_works), staffDetails.getPublishedWork());
                addToDescription(sb, getResources().getString(R.string.staff_residencies), staffDetails.getResidencies());

                if (sb.length() > 0) {
                    description = sb.toString();
                }
            }
        }

        if(!staffLocationSet){
            Log.e(TAG, "Staff missing or null location");
            Toast.makeText(App.get(), getString(R.string.unable_to_show_staff), Toast.LENGTH_SHORT).show();
            Objects.requireNonNull(getActivity()).finish();
        }
    }

    /**
     * Appends one bold-titled HTML section. For example, title "Languages" with items
     * {"English","French"} on an empty builder gives "<b>Languages</b><br>English<br>French<br>".
     * A later non-empty section first adds "<br>", leaving a blank line between sections.
     */
    private void addToDescription(StringBuilder sb, String title, String[] items) {
        if(items != null && items.length > 0){
            if(sb.length() > 0)
                sb.append("<br>");
            sb.append("<b>"+title+"</b>");
            for(String s : items){
                sb.append("<br>");
                sb.append(s);
            }
            sb.append("<br>");
        }

    }

    /**
     * Returns false as soon as any location lacks a place. Every later use calls getPlace()
     * without a null check, so this check must run first.
     */
    private boolean staffLocationsAreValid(Staff staff) {
        for(StaffLocation staffLocation : staff.getLocations()){
            if(staffLocation.getPlace() == null){
                return false;
            }
        }

        return true;
    }

    @Override
    protected void initHandlers(View root) {
        // The parent binds its views first; the staff layout's ids then overwrite the shared
        // fields so the inherited logic works on the staff views.
        super.initHandlers(root);

        layoutProfileContainer = root.findViewById(R.id.layoutStaffProfileContainer);
        layoutProfileImage = root.findViewById(R.id.layoutStaffProfileImage);
        layoutProfileDescription = root.findViewById(R.id.layoutStaffProfileDescription);
        layoutStaffProfileOptions = root.findViewById(R.id.layoutStaffProfileOptions);
        txtPlaceProfileDescription = root.findViewById(R.id.txtStaffProfileDescription);
        imgPlaceProfileCover = root.findViewById(R.id.imgStaffProfileCover);
        layoutProfileFax = root.findViewById(R.id.layoutStaffProfileFax);
        separatorPlaceProfileFax = root.findViewById(R.id.viewStaffProfileFax);
        txtPlaceProfileFax = root.findViewById(R.id.txtStaffProfileFax);
        togglePlaceProfileAddToFavorites = root.findViewById(R.id.togglePlaceProfileAddToFavorites);
        layoutProfileOtherOfficeLocations = root.findViewById(R.id.layoutStaffProfileOtherOfficeLocations);
        layoutProfileCertifications = root.findViewById(R.id.layoutStaffProfileCertifications);
        layoutProfileEducation = root.findViewById(R.id.layoutStaffProfileEducation);
        layoutProfileSpecialties = root.findViewById(R.id.layoutStaffProfileSpecialties);

        imgPlaceProfileDragIcon = root.findViewById(R.id.imgPlaceProfileDragIcon);
        imgPlaceProfileDragIcon.setOnClickListener(this);;
    }

    @Override
    void initViews() {

        // Each optional section is detached from its XML parent so it can be added back to the
        // container in a chosen order. Adding a view that still has a parent throws
        // IllegalStateException.
        if(layoutProfileOtherOfficeLocations != null && layoutProfileOtherOfficeLocations.getParent() != null) {
            ((ViewGroup) layoutProfileOtherOfficeLocations.getParent()).removeView(layoutProfileOtherOfficeLocations);
        }
        if(layoutProfileCertifications != null && layoutProfileCertifications.getParent() != null) {
            ((ViewGroup) layoutProfileCertifications.getParent()).removeView(layoutProfileCertifications);
        }
        if(layoutProfileEducation != null && layoutProfileEducation.getParent() != null) {
            ((ViewGroup) layoutProfileEducation.getParent()).removeView(layoutProfileEducation);
        }
        if(layoutProfileSpecialties != null && layoutProfileSpecialties.getParent() != null) {
            ((ViewGroup) layoutProfileSpecialties.getParent()).removeView(layoutProfileSpecialties);
        }
        if(layoutStaffProfileOptions != null && layoutStaffProfileOptions.getParent() != null) {
            ((ViewGroup) layoutStaffProfileOptions.getParent()).removeView(layoutStaffProfileOptions);
        }

        // The details block is dropped from the staff layout, and the staff options are moved into
        // the parent's options container before super.initViews builds the common rows.
        layoutProfileContainer.removeView(layoutProfileContainer.findViewById(R.id.layoutStaffProfileDetails));
        layoutProfileOptions.addView(layoutStaffProfileOptions);
        super.initViews();

        // With no staff profile rows in the UI config, the sections are added in a fixed default
        // order: other offices, certifications, education, specialties. Each is added only when it
        // has data.
        if (App.ui() == null || App.ui().getStaffProfile() == null || App.ui().getStaffProfile().getRows() == null || App.ui().getStaffProfile().getRows().isEmpty()) {
            // Other offices are listed only when there is more than one location, because the
            // displayed one is removed from the list.
            if (staff.getLocations() != null && staff.getLocations().size() > 1) {
                initOtherOfficeLocationsViews(null, layoutProfileOtherOfficeLocations);
                layoutProfileContainer.addView(layoutProfileOtherOfficeLocations);
            }
            if (staffDetails != null && staffDetails.getCertificates() != null) {
                initCertificationViews(null);
                layoutProfileContainer.addView(layoutProfileCertifications);
            }
            if (staffDetails != null && staffDetails.getMedicalSchool() != null) {
                initEducationViews(null);
                layoutProfileContainer.addView(layoutProfileEducation);
            }
            if (staffDetails != null && staffDetails.getSpecialties() != null) {
                initSpecialtiesViews(null);
                layoutProfileContainer.addView(layoutProfileSpecialties);
            }
        }
    }

    @Override
    protected void handleLayoutReorder(UiConfigProfileRow row) {
        // Handles the four staff-only row names by configuring and appending the matching section
        // when it has data; any other name, such as a shared place row, goes to the parent. A null
        // row does nothing.
        if (row != null) {
            switch (row.getName()) {
                case "otherOfficeLocations":
                    if (staff.getLocations() != null && staff.getLocations().size() > 1) {
                        initOtherOfficeLocationsViews(row, layoutProfileOtherOfficeLocations);
                        layoutProfileContainer.addView(layoutProfileOtherOfficeLocations);
                    }
                    break;
                case "certifications":
                    if (staffDetails != null && staffDetails.getCertificates() != null) {
                        initCertificationViews(row);
                        layoutProfileContainer.addView(layoutProfileCertifications);
                    }
                    break;
                case "education":
                    if (staffDetails != null && staffDetails.getMedicalSchool() != null) {
                        initEducationViews(row);
                        layoutProfileContainer.addView(layoutProfileEducation);
                    }
                    break;
                case "specialties":
                    if (staffDetails != null && staffDetails.getSpecialties() != null) {
                        initSpecialtiesViews(row);
                        layoutProfileContainer.addView(layoutProfileSpecialties);
                    }
                    break;
                default:
                    super.handleLayoutReorder(row);
                    break;
            }
        }
    }

    @Override
    protected void initProfileViewsFromConfig() {
        List<UiConfigProfileRow> lstRows = App.ui().getStaffProfile().getRows();
        // Rows are keyed by their order value and then read for keys 0 through size - 1. With
        // orders {0,1,2}, all three are reached in that order. A row whose order is negative or at
        // least the row count is never reached, and a later row with a duplicate order replaces
        // the earlier one.
        SparseArray<UiConfigProfileRow> rows = new SparseArray<>();
        for(UiConfigProfileRow r: lstRows){
            rows.append(r.getOrder(), r);
        }

        for(int i = 0; i < lstRows.size(); i++){
            UiConfigProfileRow row = rows.get(i);
            // Rows flagged as not visible are skipped entirely, so their section is never added to
            // the container.
            if(row != null && row.getVisible()){ //if row is not visible, then don't display
                handleLayoutReorder(row);
            }
        }
    }

    /**
     * Resolves the preferred parking map id through the parent lookup. When that gives null it
     * logs the place's map id and returns null, leaving parking unset.
     */
    protected Place getRecommendedParking(String parkingMapId, Place place) {
        Place preferredParking = getRecommendedParkingFromMapId(parkingMapId);
        if (preferredParking == null) {
            Log.e(TAG, ".getRecommendedParking: Preferred parking " + parkingMapId + " for place " + place.getMapID() + " is not a garage!");
        }

        return preferredParking;
    }

    /**
     * Initialize the certifications views found inside the <code>layoutProfileContainer</code>
     * container layout
     */
    private void initCertificationViews(UiConfigProfileRow row){
        TextView txtStaffCertifications =  layoutProfileCertifications.findViewById(R.id.txtStaffProfileCertifications);
        // Row colors are optional; Color.parseColor throws IllegalArgumentException on a string it
        // does not recognize.
        if(row != null) {
            if (!TextUtils.isEmpty(row.getFontColor())) {
                txtStaffCertifications.setTextColor(Color.parseColor(row.getFontColor()));
            }
            if ( !TextUtils.isEmpty(row.getBgColor())) {
                layoutProfileCertifications.setBackgroundColor(Color.parseColor(row.getBgColor()));
            }
        }

        StringBuilder certificates = new StringBuilder();
        if(staffDetails.getCertificates() != null) {
            for (String s : staffDetails.getCertificates()) {
                certificates.append("<br>");
                certificates.append(s);
            }
        }
        // With no certificates the builder stays empty and the section is hidden instead of
        // showing only a title.
        if (certificates.length() > 0) {
            certificates.insert(0,"<b>"+getResources().getString(R.string.staff_certifications_title)+"</b>");
            txtStaffCertifications.setText(Html.fromHtml(certificates.toString()));
        }
        else{
            layoutProfileCertifications.setVisibility(View.GONE);
        }
    }

    /**
     * Initialize the education views found inside the <code>layoutProfileContainer</code>
     * container layout
     */
    private void initEducationViews(UiConfigProfileRow row){
        TextView txtStaffEducation =  layoutProfileEducation.findViewById(R.id.txtStaffProfileEducation);
        if(row != null) {
            if (!TextUtils.isEmpty(row.getFontColor())) {
                txtStaffEducation.setTextColor(Color.parseColor(row.getFontColor()));
            }
            if ( !TextUtils.isEmpty(row.getBgColor())) {
                layoutProfileEducation.setBackgroundColor(Color.parseColor(row.getBgColor()));
            }
        }

        StringBuilder education = new StringBuilder();
        if(staffDetails.getMedicalSchool() != null) {
            for (String s : staffDetails.getMedicalSchool()) {
                education.append("<br>");
                education.append(s);
            }
        }
        // The bold title is inserted at position 0 only when there is at least one entry, giving
        // "<b>title</b><br>entry1<br>entry2".
        if (education.length() > 0) {
            education.insert(0,"<b>"+getResources().getString(R.string.staff_education_title)+"</b>");
            txtStaffEducation.setText(Html.fromHtml(education.toString()));
        }
        else{
            layoutProfileEducation.setVisibility(View.GONE);
        }
    }

    /**
     * Initialize the specialties views found inside the <code>layoutProfileContainer</code>
     * container layout
     */
    private void initSpecialtiesViews(UiConfigProfileRow row){
        String title;
        TextView txtStaffSpecialties =  layoutProfileSpecialties.findViewById(R.id.txtStaffProfileSpecialties);
        // Unlike the certification and education sections, the text color here comes from the
        // row's top-title font color.
        if(row != null) {
            if (!TextUtils.isEmpty(row.getTopTitleFontColor())) {
                txtStaffSpecialties.setTextColor(Color.parseColor(row.getTopTitleFontColor()));
            }
            if ( !TextUtils.isEmpty(row.getBgColor())) {
                layoutProfileSpecialties.setBackgroundColor(Color.parseColor(row.getBgColor()));
            }
        }

        StringBuilder specialties = new StringBuilder();
        if(staffDetails.getSpecialties() != null) {
            for(String s : staffDetails.getSpecialties()) {
                specialties.append("<br>");
                specialties.append(s);
            }
        }
        if (specialties.length() > 0) {
            // More than one specialty takes the plural title string, and exactly one takes the
            // singular.
            if (staffDetails.getSpecialties().length > 1) {
                title = getResources().getString(R.string.staff_specialties_title);
            }
            else{
                title = getResources().getString(R.string.staff_specialty_title);
            }
            specialties.insert(0,"<b>" + title + "</b>");
            txtStaffSpecialties.setText(Html.fromHtml(specialties.toString()));
        }
        else{
            layoutProfileSpecialties.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the other-offices list. It removes the displayed location from staff.getLocations(),
     * sets each remaining entry's phone from the config place whose details id matches the place
     * id, and then attaches the adapter and click callbacks.
     */
    private void initOtherOfficeLocationsViews(final UiConfigProfileRow row, View layoutProfileOtherOfficeLocations) {
        if(row != null) {
            if (!TextUtils.isEmpty(row.getTopTitleFontColor())) {
                TextView txtStaffOtherOfficeTitle = layoutProfileOtherOfficeLocations.findViewById(R.id.txtStaffProfileOtherOfficeTitle);
                txtStaffOtherOfficeTitle.setTextColor(Color.parseColor(row.getTopTitleFontColor()));
            }
            if ( !TextUtils.isEmpty(row.getBgColor())) {
                layoutProfileOtherOfficeLocations.setBackgroundColor(Color.parseColor(row.getBgColor()));
            }
        }

        final List<StaffLocation> allOfficeLocations = staff.getLocations();
        //Remove the already displayed location and set the phone numbers of the others
        for(int i = 0; i < allOfficeLocations.size(); ){
            StaffLocation staffLocation = allOfficeLocations.get(i);
            Place place = staffLocation.getPlace();
            if(place.equalTo(displayedLocation)) {
                allOfficeLocations.remove(staffLocation);
            }
            else{
                if (staffConfig != null) {
                    for(com.evmetia.medinav3.data.staff.model.config.Place configPlace : staffConfig.getPlaces()){
                        // Matches a config place by its details id against the location's place
                        // id; the first match supplies the phone number.
                        if(configPlace.getDetails().getId() == place.getId().intValue()){
                            staffLocation.setPhoneNumber(configPlace.getAddress().getPhone());
                            break;
                        }
                    }
                }
                i++;
            }
        }
        RecyclerView recyclerView = layoutProfileOtherOfficeLocations.findViewById(R.id.recyclerStaffProfileOtherOfficeLocations);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Nested scrolling is turned off so the list scrolls with the enclosing profile rather
        // than on its own.
        recyclerView.setHasFixedSize(false);
        recyclerView.setNestedScrollingEnabled(false);

        // Choosing another office retargets the directions to that office's coordinates, map id and
        // inside/outside state. It then triggers the same handler as the directions button.
        OfficeLocationsAdapter.OtherLocationsListener listener = new OfficeLocationsAdapter.OtherLocationsListener() {
            @Override
            public void locationOnClickListener(Place place) {
                // Outside places set coordinatesIsOutside, so the directions flow can tell they
                // lie outside the indoor map.
                coordinates = place.getGeoLocation();
                coordinatesIsOutside = !place.isInside();
                mapId = place.getMapID();
                getMainButtonListener().onClick(btnPlaceProfileDirections);
            }

            @Override
            public void locationOnPhoneClickListener(String phoneNumber) {
                // Tapping an office's phone number hands it to SysHelper.phoneIntent with the host
                // activity.
                SysHelper.phoneIntent(getActivity(), phoneNumber);
            }
        };

        // The row is passed along so the adapter can apply the configured styling; it is null in
        // the default-order path.
        OfficeLocationsAdapter adapter = new OfficeLocationsAdapter(allOfficeLocations, listener, row);
        recyclerView.setAdapter(adapter);
        ((BaseProfileActivity)getActivity()).resetSlidingPanel();
    }

    /**
     * Initializes the options layout if visible
     */
    @Override
    protected void initOptionsViews(UiConfigProfileRow row, View layoutProfileOptions) {
        // The parent builds the shared option rows first; this override only adds the staff fax
        // row.
        super.initOptionsViews(row, layoutProfileOptions);
        String fontColor;

        // "black" is a color name Color.parseColor accepts, so the fax text always gets a
        // parseable color when there is no row or the row has none.
        if(row != null && !TextUtils.isEmpty(row.getFontColor())){
            fontColor = row.getFontColor();
        }else{
            fontColor="black";
        }
        //If config flag is true and fax is not empty
        if(App.config().getBoolean("CONFIG_ENABLE_OPTION_CALL", true) && !TextUtils.isEmpty(staffFax)){
            layoutProfileFax.setVisibility(View.VISIBLE);
            separatorPlaceProfileFax.setVisibility(View.VISIBLE);
            txtPlaceProfileFax.setTextColor(Color.parseColor(fontColor));
            txtPlaceProfileFax.setText(staffFax);
        }else{//If the staff doesn't have a fax or the options fax button is not visible
            layoutProfileFax.setVisibility(View.GONE);
            separatorPlaceProfileFax.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the profile to another place by refreshing its coordinates, subtitle, address and
     * displayed location. An inside place keeps its map id and runs the inside-map callback; an
     * outside place clears the map id and runs the outside one. initViews then runs again to
     * rebuild the sections.
     */
    private void updateDisplayedPlace(Place displayed){
            coordinates = displayed.getGeoLocation();
            subtitle = getPlaceSubtitle(displayed);
            address = displayed.getAddress();
            displayedLocation = displayed;

            if(displayed.isInside()){
                mapId = displayed.getMapID();
                onInsideMapReady(getMapFragment());
            }
            else{
                mapId = null;
                onOutsideMapReady(getMapFragment());
            }

            // Rebuilding depends on initViews first detaching each section from its current parent
            // before re-adding it.
            initViews();

            //Reset the sliding panel
            ((BaseProfileActivity)getActivity()).resetSlidingPanel();
    }
}
