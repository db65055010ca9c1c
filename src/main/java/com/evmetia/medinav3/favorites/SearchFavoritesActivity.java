/*
 * Shows the selected venue's saved favorites in a list built in code and reloaded on each resume.
 * A tapped row is turned back into a profile screen. A staff favorite is looked up by venue and
 * staff id, its config is parsed and its locations are filled in. A place favorite is found by id
 * among the venue's places. Either one then goes to the profile activity that the class factory
 * names.
 */
package com.evmetia.medinav3.favorites;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.staff.dao.StaffDao;
import com.evmetia.medinav3.data.staff.model.Staff;
import com.evmetia.medinav3.data.staff.model.StaffLocation;
import com.evmetia.medinav3.data.staff.model.config.Config;
import com.evmetia.medinav3.ui.BaseAppActivity;
import com.evmetia.medinav3.utils.JsonUtils;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.data.dao.MapDao;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Lists the favorites of the selected venue; a row opens the place or staff profile it was saved
 * from. The title comes from the ContainerActivity.getToolbarTitleTag() extra.
 */
public class SearchFavoritesActivity extends BaseAppActivity {

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setActionBarTitle(getIntent().getStringExtra(ContainerActivity.getToolbarTitleTag()));

        // The list is the whole content view, so no layout file is inflated for the screen itself.
        listView = new ListView(this);
        setContentView(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's items are the Favorite objects themselves, so the row position
                // maps straight to a favorite.
                openProfile((Favorite) parent.getItemAtPosition(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so a favorite removed in a profile is gone on return.
        List<Favorite> favorites = FavoritesManager.getInstance().getFavorites(this, App.helper().getSelectedVenue().getID());
        listView.setAdapter(new ArrayAdapter<Favorite>(this, R.layout.item_search_list, favorites) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one and inflates item_search_list
                // only otherwise.
                View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.item_search_list, parent, false);
                Favorite favorite = getItem(position);
                ((TextView) view.findViewById(R.id.txtSearchListItemName)).setText(favorite.getTitle());
                ((TextView) view.findViewById(R.id.txtSearchListItemInfo)).setText(favorite.getAddress());
                // A favorite carries no distance, so the distance field is hidden in every row.
                view.findViewById(R.id.txtSearchListItemDistance).setVisibility(View.GONE);
                return view;
            }
        });
    }

    /**
     * Returns without opening anything when the staff member or the place can no longer be found,
     * so a tap on a stale favorite does nothing.
     */
    private void openProfile(Favorite favorite) {
        int venueId = App.helper().getSelectedVenue().getID();
        Intent intent;
        Place place = null;
        if (favorite.isStaff()) {
            StaffDao dao = new StaffDao();
            Staff staff = dao.getStaffByVenueAndId(venueId, favorite.getStaffId());
            if (staff == null) return;
            // The staff's config string is parsed into a Config, and the staff's locations are
            // derived from that Config before the staff is sent as an extra.
            Config config = JsonUtils.jsonToObject(new TypeToken<Config>() {}, staff.getConfig());
            staff.setLocations(dao.getStaffLocations(config));
            intent = new Intent(this, App.factory().get(BaseClassFactory.CLASS_STAFF_PROFILE_ACTIVITY));
            intent.putExtra("staff", staff);
            intent.putExtra("config", config);
            // The "place" extra is added only when the staff has an inside location with a place,
            // and that place also decides the map mode below.
            StaffLocation location = staff.getInsideLocation();
            if (location != null && location.getPlace() != null) {
                place = location.getPlace();
                intent.putExtra("place", place);
            }
        } else {
            // Scans the venue's places one by one. The null check comes first because getId() is
            // boxed and comparing it with the int id unboxes it.
            for (Place candidate : new MapDao(App.helper().getSelectedMapId()).getPlacesInVenue(venueId)) {
                if (candidate.getId() != null && candidate.getId() == favorite.getId()) {
                    place = candidate;
                    break;
                }
            }
            if (place == null) return;
            intent = new Intent(this, App.factory().get(BaseClassFactory.CLASS_PLACE_PROFILE_ACTIVITY));
            intent.putExtra("place", place);
        }
        intent.putExtra("VG_PARAM_OUTSIDE_LAYERS_VISIBLE", true);
        // "inside" only when a place is known and is inside, so a staff favorite without an inside
        // place opens in "outside" mode.
        intent.putExtra("mapMode", place != null && place.isInside() ? "inside" : "outside");
        startActivity(intent);
    }
}
