/*
 * Lets the user pick a meeting point, either their current position or a place chosen in a search
 * screen, and then hands a share title and link to the app's deep-link handler. The two choice
 * buttons act as a toggle: the active one shows a tinted half-size checkmark, and selectedMode
 * records which path the continue button takes. The current-location path first opens a username
 * screen, then builds the link in onActivityResult from the returned name and the last known
 * coordinate. The place path builds the link directly from the place returned by the search
 * screen.
 */
package com.evmetia.medinav3.meetme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.Medinav;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class MeetMeMainFragment extends BaseAppFragment {

    /**
     * Request codes that onActivityResult uses to tell the place search result from the username
     * result.
     */
    private static final int REQUEST_PLACE = 100;
    private static final int REQUEST_NAME = 101;
    private static final int MODE_CURRENT_LOCATION = 1;
    private static final int MODE_SELECT_LOCATION = 2;
    /**
     * Stays 0 until initViews sets MODE_CURRENT_LOCATION; after that it changes only through a
     * button tap or a place result.
     */
    private int selectedMode;

    private Button btnMeetMeCurrentLocation;
    private Button btnMeetMeSelectLocation;
    /**
     * Set only by a non-null search result, and not cleared when the user switches back to current
     * location.
     */
    private Place selectedPlace;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_meetme_main, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view){

        btnMeetMeCurrentLocation = view.findViewById(R.id.btnMeetMeCurrentLocation);
        btnMeetMeCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both location sources are checked. The selection switches only if one of them
                // has a fix; otherwise the previous mode stays.
                if (LocationUtils.getLastLocation(getActivity()) == null &&
                        LocationUtils.getLastLocationFromAndroidProvider() == null) {
                    Toast.makeText(App.get(), getString(R.string.unable_to_locate_you), Toast.LENGTH_SHORT).show();
                }else{
                    activateButton(btnMeetMeCurrentLocation);
                    deactivateButton(btnMeetMeSelectLocation);
                    selectedMode = MODE_CURRENT_LOCATION;
                }
            }
        });


        btnMeetMeSelectLocation = view.findViewById(R.id.btnMeetMeSelectLocation);
        btnMeetMeSelectLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen's result comes back through onActivityResult under
                // REQUEST_PLACE.
                Intent intent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_SEARCH_ACTIVITY));
                intent.putExtra("groupCategories", true);
                intent.putExtra("passBack", true);
                // Distance display and sorting extras are added only when getLastLocation with the
                // true flag returns a coordinate.
                if (LocationUtils.getLastLocation(getActivity(), true) != null) {
                    intent.putExtra("showDistance", true);
                    intent.putExtra("orderByDistance", true);
                    intent.putExtra("placeTypesWithDistance", (Serializable) App.helper().getNearestMeCategories());
                }

                startActivityForResult(intent, REQUEST_PLACE);
            }
        });

        Button btnContinue = view.findViewById(R.id.btnMeetMeContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedMode == MODE_CURRENT_LOCATION){
                    Intent intent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_MEETME_USERNAME_ACTIVITY));
                    startActivityForResult(intent, REQUEST_NAME);
                }else if (selectedMode == MODE_SELECT_LOCATION){
                    if (selectedPlace != null) {
                        // A null coordinate makes shareDeepLink build the map-type link for the
                        // selected place.
                        String profileName = null;
                        LocationCoordinate coordinate =  null;
                        shareDeepLink(coordinate, profileName, selectedPlace);
                    }else{
                        Toast.makeText(App.get(), getString(R.string.please_select_a_location), Toast.LENGTH_SHORT).show();
                    }

                }else{
                    Toast.makeText(App.get(), getString(R.string.please_select_a_location), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Current location is preselected without checking for a fix, so pressing continue
        // straight away opens the username screen.
        activateButton(btnMeetMeCurrentLocation);
        selectedMode = MODE_CURRENT_LOCATION;
    }

    private void deactivateButton(Button button) {
        // Clearing every compound drawable removes the checkmark.
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    private void activateButton(Button button){
        // The wrapped drawable takes the tint. Its bounds are half the intrinsic size, truncated,
        // e.g. 47x47 becomes 23x23. setCompoundDrawables respects these bounds, unlike the
        // WithIntrinsicBounds variant.
        Drawable checkmark = getResources().getDrawable(R.drawable.checkmark, null);
        checkmark = DrawableCompat.wrap(checkmark);
        checkmark.setBounds(0, 0, (int)(checkmark.getIntrinsicWidth()*0.5), (int)(checkmark.getIntrinsicHeight()*0.5));
        DrawableCompat.setTint(checkmark, getResources().getColor(R.color.app_color_btn_permissions));
        button.setCompoundDrawables(checkmark, null, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results, or results with no intent, are ignored without any message.
        if (resultCode == Activity.RESULT_OK && data != null){
            switch (requestCode){
                case REQUEST_PLACE:
                    Place place = (Place) data.getSerializableExtra("selectedPlace");
                    // A null place shows a toast and keeps the previous mode and place.
                    if (place != null){
                        selectedPlace = place;
                        activateButton(btnMeetMeSelectLocation);
                        deactivateButton(btnMeetMeCurrentLocation);
                        btnMeetMeSelectLocation.setText(selectedPlace.getName());
                        selectedMode = MODE_SELECT_LOCATION;
                    }else{
                        Toast.makeText(App.get(), getString(R.string.location_information_not_available), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case REQUEST_NAME:
                    String selectedUsername = data.getStringExtra("selectedUsername");
                    if (TextUtils.isEmpty(selectedUsername))
                        selectedUsername = getString(R.string.meet_me_here);
                    // %2F = / -- %3F = ? -- %25 = % -- %23 = # -- %26 = &
                    // %3A = : -- %40 = @ -- %24 = $ -- %2B = + -- %2C = ,
                    // %3B = ; -- %3D = = -- %20 = [SPACE]
                    try{
                        // URLEncoder turns spaces into '+', so they are replaced by %20; e.g. '
                        // Room 4 ' is trimmed and becomes 'Room%204'. The catch branch only swaps
                        // spaces and does not trim.
                        selectedUsername = URLEncoder.encode(selectedUsername.trim(), "UTF-8").replace("+", "%20");
                    } catch (UnsupportedEncodingException e) {
                        selectedUsername = selectedUsername.replace(" ", "%20");
                        Log.e(getClass().getSimpleName(), "onActivityResult: selected user name " + selectedUsername, e );
                    }

                    // Uses the same fallback order as the current-location button: the app's last
                    // location first, then the Android provider.
                    LocationCoordinate coordinate =  LocationUtils.getLastLocation(getActivity());
                    if (coordinate == null) coordinate = LocationUtils.getLastLocationFromAndroidProvider();
                    if (coordinate != null) {
                        shareDeepLink(coordinate, selectedUsername, null);
                    }else{
                        Toast.makeText(App.get(), getString(R.string.unable_to_locate_you), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    Toast.makeText(App.get(), getString(R.string.there_was_an_error), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Exactly one of coordinate and startPlace is expected. A non-null coordinate selects the
     * meetme link with a profile name; otherwise startPlace must be non-null, because its name and
     * map id are read.
     */
    private void shareDeepLink(LocationCoordinate coordinate, String profileName, Place startPlace) {

        // If the current location is being packaged for sharing, format the deep links to
        // contain the latitude, longitude, and altitude of the current location,
        // as well as the profile name if one has been specified
        String title;
        String deepLink;
        if (coordinate != null){
            // The title uses the device locale, while the link uses Locale.US so the numbers in
            // the URL do not depend on the user's language.
            title = String.format(Locale.getDefault(), "%s!", getString(R.string.meet_me));
            // dest_lla gives latitude and longitude with six decimals and altitude with one, e.g.
            // 40.712800,-74.006000,12.5 with '.' decimals.
            deepLink = String.format(Locale.US, "%s/?" +
                            "app_name=%s" +
                            "&device_type=android" +
                            "&type=meetme" +
                            "&venue_map_id=%d" +
                            "&dest_lla=%f,%f,%.1f" +
                            "&profile_name=%s",
                    "https://deeplinks.vendor.example/meetme",
                    getString(R.string.deep_links_scheme),
                    App.helper().getSelectedVenue().getMapID(),
                    coordinate.getLatitude(), coordinate.getLongitude(), coordinate.getAltitude(),
                    profileName);
        }else{
            // If a specific location has been selected, format the deep link to the specific
            // location
            title = String.format(Locale.getDefault(), "%s %s", getString(R.string.meet_me_at), startPlace.getName());
            // The place's map id is inserted into the link as-is, while the profile name in the
            // other branch arrives already URL-encoded from the caller.
            deepLink = String.format(Locale.US, "%s/?" +
                            "app_name=%s" +
                            "&device_type=android" +
                            "&type=map" +
                            "&venue_map_id=%d" +
                            "&map_id=%s",
                    "https://deeplinks.vendor.example/map",
                    getString(R.string.deep_links_scheme),
                    App.helper().getSelectedVenue().getMapID(),
                    startPlace.getMapID());
        }
        // With no deep-link handler registered, nothing is shared and no message is shown.
        if (Medinav.getAppDeepLinkHandler() != null)
            Medinav.getAppDeepLinkHandler().handleLink(getActivity(), title, deepLink);
    }
}
