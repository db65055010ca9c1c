/*
 * Runs a housekeeping report screen where the user chooses a location and attaches up to three
 * images. selectedMode holds the location choice: it starts as current location, the
 * current-location button sets it once a coordinate is found, and a place returned from the search
 * activity switches it to the selected-location mode. The two buttons show which mode is active
 * through a checkmark drawable. Adding an image needs read-storage permission, granted either
 * beforehand or in onRequestPermissionsResult, and then opens a picture-source dialog.
 * onActivityResult appends the resulting path to the list the adapter displays. The send button
 * checks only that a mode is set and shows a toast.
 */
package com.evmetia.medinav3.report;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.evmetia.medinav3.ui.ScreenshotListAdapter;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.medinav3.utils.PictureChooserUtils;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.data.dao.MapDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HousekeepingFragment extends BaseAppFragment {

    private static final String TAG = HousekeepingFragment.class.getSimpleName();
    /**
     * REQUEST_PLACE and PICK_IMAGE_REQUEST must stay distinct, because onActivityResult chooses
     * its branch by request code alone.
     */
    private static final int REQUEST_PLACE = 101;
    private static final int PICK_IMAGE_REQUEST = 100;
    private static final int PERMISSIONS_REQUEST_READ_STORAGE = 1000;
    /**
     * The only two values ever assigned to selectedMode; the send button accepts either one.
     */
    private static final int MODE_CURRENT_LOCATION = 1;
    private static final int MODE_SELECT_LOCATION = 2;

    /**
     * Checked against the list size when the add button is pressed, before any picker opens.
     */
    private static final int MAX_ATTACHMENT_NUMBER = 3;
    private Button btnHousekeepingCurrentLocation;
    private Button btnHousekeepingSelectLocation;
    private int selectedMode;
    private Place selectedPlace;
    private ScreenshotListAdapter screenshotListAdapter;
    /**
     * Handed to the adapter at creation, so every add or remove here is followed by an adapter
     * notify call.
     */
    private List<String> screenshotPathList;
    /**
     * Set from the dialog's return value when the picker opens, and used as the fallback path when
     * the picture result carries no URI.
     */
    private String latestPhotoPath;
    public HousekeepingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_housekeeping_main, container, false);

        initViews(view);

        return view;
    }


    private void initViews(View container) {

        btnHousekeepingCurrentLocation = (Button) container.findViewById(R.id.btnHousekeepingCurrentLocation);
        btnHousekeepingCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tries LocationUtils first and falls back to the Android provider only when that
                // returns null; if both are null, the mode stays as it was and a toast is shown.
                LocationCoordinate coordinate = LocationUtils.getLastLocation(getActivity(),true);

                if (coordinate == null) {

                    coordinate = LocationUtils.getLastLocationFromAndroidProvider();
                }

                if (coordinate != null){
                    activateButton(btnHousekeepingCurrentLocation);
                    deactivateButton(btnHousekeepingSelectLocation);
                    // The mode is switched before the nearest-place lookup, so it holds even when
                    // no nearby place is found.
                    selectedMode = MODE_CURRENT_LOCATION;

                    MapDao mapDao = new MapDao(App.helper().getSelectedMapId());

                    // Needs a selected map and venue in App.helper(). Only the first entry of the
                    // result is used, and only to show a toast.
                    List<Place> nearestPlaceList = mapDao.getNearestPlaceInVenue(App.helper().getSelectedVenue().getID(),coordinate,null,null,1);

                    if (nearestPlaceList != null && !nearestPlaceList.isEmpty()){

                        Place nearestPlace = nearestPlaceList.get(0);

                        Toast.makeText(App.get(),"Nearest place: "+nearestPlace.toString(),Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(App.get(), getString(R.string.unable_to_locate_you), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnHousekeepingSelectLocation = (Button) container.findViewById(R.id.btnHousekeepingSelectLocation);
        btnHousekeepingSelectLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the user's last location is available, the search shows and orders by distance.
                Intent searchActivity = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_SEARCH_ACTIVITY));
                searchActivity.putExtra("groupCategories", true);
                searchActivity.putExtra("passBack", true);
                LocationCoordinate coordinate = LocationUtils.getLastLocation(getActivity(), true);
                if (coordinate != null) {
                    searchActivity.putExtra("showDistance", true);
                    searchActivity.putExtra("orderByDistance", true);
                    searchActivity.putExtra("placeTypesWithDistance",(Serializable)App.helper().getNearestMeCategories());
                }

                // The chosen place comes back in the REQUEST_PLACE branch of onActivityResult
                // under the "selectedPlace" extra.
                startActivityForResult(searchActivity, REQUEST_PLACE);
            }
        });

        Button btnHousekeepingSend = (Button) container.findViewById(R.id.btnHousekeepingSend);
        btnHousekeepingSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The location check is the only step taken before the toast, and no other data is
                // sent from here.
                if (selectedMode == MODE_SELECT_LOCATION || selectedMode == MODE_CURRENT_LOCATION){
                    Toast.makeText(App.get(),"Sending report...",Toast.LENGTH_SHORT).show();

                    // Location has been selected
                } else {
                    Toast.makeText(App.get(), getString(R.string.please_select_a_location), Toast.LENGTH_SHORT).show();
                }
            }
        });

        this.screenshotPathList = new ArrayList<>();
        // The adapter and the remove callback below share this list, so it must exist before the
        // adapter is built.
        this.screenshotListAdapter = new ScreenshotListAdapter(this.screenshotPathList);
        screenshotListAdapter.setOnRemoveClickListener(new ScreenshotListAdapter.ScreenshotViewHolder.OnRemoveScreenshotClickListener() {
            @Override
            public void onClick(int index) {
                // The entry is removed before notifyItemRemoved, so the adapter sees the new size
                // and shifts later items down; removing index 0 from three paths leaves two.
                screenshotPathList.remove(index);
                screenshotListAdapter.notifyItemRemoved(index);
            }
        });

        RecyclerView screenshotsRecyclerView = (RecyclerView) container.findViewById(R.id.screenshotsRecyclerView);
        screenshotsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        screenshotsRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL));
        screenshotsRecyclerView.setHasFixedSize(true);
        screenshotsRecyclerView.setAdapter(this.screenshotListAdapter);

        View btnScreenshotListAddImage = container.findViewById(R.id.btnScreenshotListAddImage);
        btnScreenshotListAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With two images attached, 2 < 3 lets a third be added; with three attached, the
                // toast shows instead.
                if (screenshotPathList.size() < MAX_ATTACHMENT_NUMBER){
                    final String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
                    // Without the permission, the dialog opens later from
                    // onRequestPermissionsResult, once access is granted.
                    if (!SysHelper.hasPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        requestPermissions(permissions, PERMISSIONS_REQUEST_READ_STORAGE);
                    } else {
                        latestPhotoPath = PictureChooserUtils.showPictureSourceDialog(getActivity(), PICK_IMAGE_REQUEST);
                    }
                } else {
                    Toast.makeText(App.get(), getString(R.string.max_attachment_number), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Current Location mode selected by default
        activateButton(btnHousekeepingCurrentLocation);
        selectedMode = MODE_CURRENT_LOCATION;
    }

    /**
     * Clears all four compound drawables, which removes the checkmark set by activateButton.
     */
    private void deactivateButton(Button button) {
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    private void activateButton(Button button) {

        Drawable checkmarkDrawable = getResources().getDrawable(R.drawable.checkmark, null);
        checkmarkDrawable = DrawableCompat.wrap(checkmarkDrawable);
        // Scales the checkmark to half its intrinsic size, so a 48×48 drawable becomes 24×24.
        // setCompoundDrawables below relies on these bounds, because it does not measure the
        // drawable itself.
        checkmarkDrawable.setBounds(0, 0, (int)(checkmarkDrawable.getIntrinsicWidth() * 0.5), (int)(checkmarkDrawable.getIntrinsicHeight() * 0.5));
        // The drawable is wrapped first so that DrawableCompat.setTint also takes effect on older
        // API levels.
        DrawableCompat.setTint(checkmarkDrawable, getResources().getColor(R.color.app_color_btn_permissions));
        button.setCompoundDrawables(checkmarkDrawable, null, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case PICK_IMAGE_REQUEST:
                if (resultCode == Activity.RESULT_OK) {

                    // A result that carries a URI is turned into a file path. Otherwise the path
                    // recorded when the dialog opened is used instead.
                    if (data != null && data.getData() != null) {
                        Uri uri = data.getData();
                        String path = SysHelper.getRealPathFromURI(App.get(), uri);
                        screenshotPathList.add(path);
                    } else if (!TextUtils.isEmpty(latestPhotoPath)) {
                        screenshotPathList.add(latestPhotoPath);
                    } else {
                        Toast.makeText(App.get(), getString(R.string.there_was_an_error), Toast.LENGTH_SHORT).show();
                        Log.e(getClass().getSimpleName(), "Photo Path is empty or null. Image file was not created before picture intent.");
                    }
                    // Runs for every RESULT_OK outcome, including the error case, where the list
                    // did not change.
                    screenshotListAdapter.notifyDataSetChanged();
                } else {
                    // Picking the image was cancelled or failed
                    Log.e(TAG,"request code:" + resultCode + " is different from RESULT_OK. ");
                    Toast.makeText(App.get(), getString(R.string.file_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_PLACE:
                if (resultCode == Activity.RESULT_OK && data != null){
                    // A cancelled or empty result skips this whole block, leaving the mode and
                    // button labels unchanged.
                    selectedPlace = (Place) data.getSerializableExtra("selectedPlace");

                    if (selectedPlace != null){
                        activateButton(btnHousekeepingSelectLocation);
                        deactivateButton(btnHousekeepingCurrentLocation);
                        // The button's label is replaced with the place name and stays that way
                        // after switching back to current location.
                        btnHousekeepingSelectLocation.setText(selectedPlace.getName());
                        selectedMode = MODE_SELECT_LOCATION;
                    } else {
                        Toast.makeText(App.get(), getString(R.string.location_information_not_available), Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            default:
                // Any other request code is passed to the base fragment unchanged.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_STORAGE:
                // Rechecks the permission through SysHelper instead of reading grantResults, so
                // the dialog opens whenever access is held at this point.
                if (!SysHelper.hasPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Toast.makeText(App.get(), getString(R.string.application_requires_permission), Toast.LENGTH_LONG).show();
                } else {
                    latestPhotoPath = PictureChooserUtils.showPictureSourceDialog(getActivity(), PICK_IMAGE_REQUEST);
                }
                break;
            default:
                break;
        }
        // Runs after the switch for every request code, including codes this fragment does not
        // handle.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
