/*
 * Lists the venues of the selected map and switches the app to the one chosen. The list is rebuilt
 * in place, sorted by name, and trimmed to venues whose map bundle is licensed. A venue is loaded
 * when tapped, when it is the only one after a start from the launcher outside debug mode, or when
 * a beacon or test location identifies it. loadVenue either returns the user to the directory for
 * the venue already selected, or updates the selected map, analytics id, local UI and venue
 * configuration and then starts the main drawer activity or recreates the host activity.
 */
package com.evmetia.medinav3.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.DbQuery;
import com.evmetia.medinav3.ui.BaseAppActivity;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.sdk.analytics.AnalyticsKit;
import com.evmetia.sdk.analytics.enums.AnalyticsEventType;
import com.evmetia.sdk.core.model.Address;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.MapInfo;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.data.DataKit;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.map.MapKit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MainCampusLocationFragment extends BaseAppFragment {
	private static final String TAG = MainCampusLocationFragment.class.getSimpleName();

	/**
	 * Shared by reference with the adapter; it is cleared and refilled in place, so callers must
	 * notify the adapter afterwards.
	 */
	private final List<Venue> venueList = new ArrayList<>();

	/**
	 * Set on the first load and not cleared anywhere here, so after any load, location updates no
	 * longer trigger another one.
	 */
	private boolean isLoading = false;

	private VenueListAdapter campusLocationAdapter;

	private boolean paramStartedFromLauncherScreen = false;

	private final String PARAM_PLACE_ADDRESS_DETAILS = "select_place_address_details";

	/**
	 * The fragment instance, with its list and flags, survives configuration changes.
	 */
	public MainCampusLocationFragment() {
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initParams(getArguments());
	}

	private void initParams(Bundle bundle) {
		if (bundle != null) {
			// Defaults to false when no arguments or no flag are present.
			paramStartedFromLauncherScreen = getArguments().getBoolean("startedFromLauncherScreen", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_main_campus_location, container, false);

		initViews(view);

		initVenueList();

        // Both onCreateView and onShow apply the single-venue rule; debug mode keeps the list on
        // screen so a venue can be picked by hand.
        if (paramStartedFromLauncherScreen) {
            if (venueList.size() == 1 && !App.helper().isDebugModeEnabled()) {
                loadVenue(venueList.get(0));
            }
        }

		return view;
	}

	@Override
	public void onShow() {
		super.onShow();

		initVenueList();

		if (campusLocationAdapter != null) {
			campusLocationAdapter.notifyDataSetChanged();
		}

		// auto-select the only campus location, unless debug mode is enabled
		if (paramStartedFromLauncherScreen && venueList.size() == 1 && !App.helper().isDebugModeEnabled()) {
			loadVenue(venueList.get(0));
		}
	}

    @Override
    public void onResume() {
        super.onResume();

        // reset the activity title
        ((BaseAppActivity)Objects.requireNonNull(getActivity())).setActionBarTitle(getString(R.string.campus_locations));
    }

	private void initVenueList() {
	    // Rebuilds from the venues of the selected map in three steps: load, sort, then remove
	    // unlicensed entries.
	    venueList.clear();

        MapDao mapDao = new MapDao(App.helper().getSelectedMapId());
        venueList.addAll(mapDao.getVenues());

		// sort alphabetically
		Collections.sort(venueList, new Comparator<Venue>() {
			@Override
			public int compare(Venue o1, Venue o2) {
				// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
				return o1.getName().compareTo(o2.getName());
			}
		});

		// remove non existing map bundles
		Iterator<Venue> iterator = venueList.iterator();

		while (iterator.hasNext()) {
			Venue venue = iterator.next();

			Log.d(TAG, "Venue: " + venue.getName());

			// A venue with no MapInfo has no licensed map bundle and is dropped; removing through
			// the iterator avoids a ConcurrentModificationException.
			if (DataKit.getMapInfoForId(venue.getMapID()) == null) {
				Log.e(TAG, "The map bundle for Venue: " + venue.getName() + " was not found on license");

				iterator.remove();
			}
		}
	}

	private void initViews(View view) {
		campusLocationAdapter = new VenueListAdapter(venueList);

		RecyclerView campusListRecyclerView = view.findViewById(R.id.recyclerCampusList);

		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
		campusListRecyclerView.setLayoutManager(layoutManager);

		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(campusListRecyclerView.getContext(), ((LinearLayoutManager) layoutManager).getOrientation());
		campusListRecyclerView.addItemDecoration(dividerItemDecoration);

		campusListRecyclerView.setAdapter(campusLocationAdapter);
	}

	private void loadVenue(final Venue venue) {
		isLoading = true;

		// make sure the user gets to the Directory (even if he is already at the directory screen)
		if (!paramStartedFromLauncherScreen && venue.getMapID() == App.helper().getSelectedMapId()) {
			// If activity is MainDrawerActivity, then just load the previous venues. No need to create a new Main Activity
			if (getActivity() instanceof MainDrawerActivity) {
				((MainDrawerActivity) getActivity()).triggerTargetAction("didPressDirectory", true);
			} else {
				startMainActivity();
			}
		} else {
			// make sure it updates the map id only when it needs too
			if (venue.getMapID() != App.helper().getSelectedMapId()) {
				App.helper().setSelectedMapId(venue.getMapID());
			}

			MapInfo mapInfo = MapKit.getMapInfoForId(venue.getMapID());
			if (mapInfo != null) {
				// The static analytics client id is set before the OpenApp event below is logged.
				AnalyticsKit.APP_CLIENT_ID = mapInfo.getAnalyticsId();
			}

			// The selected map id must be set on both App.helper and MapKit before the local UI is
			// rebuilt from it.
			MapKit.setSelectedMapId(venue.getMapID());

			// It needs to init with the Selected Map Bundle Id
			App.ui().initLocalUi();

			// Before Start the main activity or recreating the current one, we need to update
			// the Maps (selected Venue Id) on all places that are storing those ids locally
			App.helper().loadVenueConfigurations(venue);

			AnalyticsKit.logEvent(AnalyticsEventType.OpenApp);

			// A launcher start opens the main activity and finishes the host; otherwise the host
			// activity is recreated to pick up the new venue.
			if (paramStartedFromLauncherScreen) {
				startMainActivity();
			} else {
				Objects.requireNonNull(getActivity()).recreate();
			}
		}
	}

	private void startMainActivity() {
		// The main drawer activity receives the launcher flag and the configured initial target,
		// is brought up with CLEAR_TOP, and the host activity finishes.
		Intent mainActivityIntent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_MAIN_DRAWER_ACTIVITY));

		mainActivityIntent.putExtra("startedFromLauncherScreen", paramStartedFromLauncherScreen);

		String initialTarget = App.ui().getGeneral().getInitialTarget();
		mainActivityIntent.putExtra("initialTarget", initialTarget);

		mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainActivityIntent);

		Objects.requireNonNull(getActivity()).finish();
	}

	/**
	 * Only beacon and test locations can select a venue, and only during a launcher start with no
	 * load under way; network and GPS fixes, and locations that match no venue, are ignored.
	 */
	public void onUpdateLocation(LocationCoordinate location) {
        if (LocationUtils.isNetworkLocation(location)) {
            return;
        }

        if (LocationUtils.isGPSLocation(location)) {
            return;
        }

		if (LocationUtils.isBeaconLocation(location) || LocationUtils.isTestLocation(location)) {
            if (isLoading) {
                return;
            }

			if (!paramStartedFromLauncherScreen) {
				return;
			}

			Venue venue = LocationUtils.getLocationVenue(location);

			if (venue != null) {
				// The provider name is upper-cased in the toast next to the detected venue's name.
				String message = getString(R.string.detected, location.getProviderName().toUpperCase(), venue.getName());

				Toast.makeText(App.get(), message, Toast.LENGTH_SHORT).show();

				loadVenue(venue);
			}
		}
	}

	private class VenueListAdapter extends RecyclerView.Adapter<VenueListAdapter.ViewHolder> {
		private final List<Venue> venueList;

		VenueListAdapter(List<Venue> venueList) {
			this.venueList = venueList;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_campus_location, parent, false);

			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int index) {
			final Venue venue = venueList.get(index);

			// Looks up a per-map drawable by name, for example map id 12 gives
			// "campus_location_12"; an id of 0 means no such drawable, and the image is hidden.
			String locationCampusMapDrawableName = String.format(Locale.getDefault(), "campus_location_%d", venue.getMapID());

			int id = getResources().getIdentifier(locationCampusMapDrawableName, "drawable", App.get().getPackageName());

			if (id != 0) {
				holder.imgMainCampusLocationCampusMap.setImageDrawable(getResources().getDrawable(id, null));
				holder.imgMainCampusLocationCampusMap.setVisibility(View.VISIBLE);
			} else {
				holder.imgMainCampusLocationCampusMap.setVisibility(View.GONE);
			}

			StringBuilder venueAddressText = new StringBuilder();

			// The text is built as HTML with the name in bold; newlines in the address become <br>
			// because Html.fromHtml collapses raw newlines.
			venueAddressText.append("<strong>").append(venue.getName()).append("</strong>").append("<br>");

            // The address query runs again for every row that is bound.
            DbQuery venueListAddressesQuery = App.helper().getQueryFromKey(PARAM_PLACE_ADDRESS_DETAILS);

            List<Address> queryAddresses = App.helper().getAddressesFromQuery(venueListAddressesQuery);

			Address selectedAddress = null;

			for (Address address : queryAddresses) {
				// Address venue ids are strings, so the numeric venue id is converted before
				// comparing; the first matching address wins.
				if (address.getVenueId().equals(String.valueOf(venue.getID()))) {
					selectedAddress = address;
					break;
				}
			}

			if (selectedAddress != null && !TextUtils.isEmpty(selectedAddress.getConcatenatedAddress())) {
				venueAddressText.append(selectedAddress.getConcatenatedAddress().replace("\n", "<br>"));
			}

			holder.txtMainCampusLocationAddress.setText(Html.fromHtml(venueAddressText.toString()));

			holder.btnMainCampusLocationSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Confirms the choice with a toast before loading; the same loadVenue path is
					// used as for auto-selection.
					Toast.makeText(
							App.get(),
							Objects.requireNonNull(getActivity()).getString(R.string.selected_argument, venue.getName()),
							Toast.LENGTH_SHORT
					).show();

					loadVenue(venue);
				}
			});
		}

		@Override
		public int getItemCount() {
			return venueList.size();
		}

		class ViewHolder extends RecyclerView.ViewHolder {
			private final ImageView imgMainCampusLocationCampusMap;
			private final TextView txtMainCampusLocationAddress;
			private final Button btnMainCampusLocationSelect;

			ViewHolder(View itemView) {
				super(itemView);

				imgMainCampusLocationCampusMap = itemView.findViewById(R.id.imgMainCampusLocationCampusMap);
				txtMainCampusLocationAddress = itemView.findViewById(R.id.txtMainCampusLocationAddress);
				btnMainCampusLocationSelect = itemView.findViewById(R.id.btnMainCampusLocationSelect);
			}
		}
	}
}
