/*
 * Turns an incoming Android intent or URI into a DeepLinkRequest, then acts on that request by
 * selecting a venue and launching the matching screen. parseUri checks the scheme and reads an
 * action from the host (app scheme) or from the last path segment (http/https). It hands the link
 * to one getRequest builder per action; each builder copies its required query parameters into a
 * new request or returns null. A link that can't be used falls back first to a HOME request and
 * then to CAMPUS selection. handleDeepLink resolves the venue map ID, directly or through an
 * external place ID, switches the selected map through loadVenue, and starts the profile, route,
 * meet-me or main screen, falling back to campus selection when a step finds nothing.
 */
package com.evmetia.medinav3.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.routebuilder.RouteBuilder;
import com.evmetia.medinav3.routebuilder.RouteEx;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.sdk.analytics.AnalyticsKit;
import com.evmetia.sdk.analytics.enums.AnalyticsEventType;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.MapInfo;
import com.evmetia.sdk.core.model.Place;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.location.LocationKit;
import com.evmetia.sdk.map.MapKit;

public class DeepLinkHandler {
    /**
     * Used only by the MEET_ME branch's logs; every other log call in this class uses a fixed
     * literal tag.
     */
    private static final String TAG = DeepLinkHandler.class.getSimpleName();

    /**
     * These names are read from the link's query string and are also the keys under which values
     * are stored in DeepLinkRequest, so the parse phase and handleDeepLink must use the same
     * constants.
     */
    private final String PARAM_MAP_ID = "map_id";
    private final String PARAM_VENUE_MAP_ID = "venue_map_id";
    private final String PARAM_SRC_MAP_ID = "src_map_id";
    private final String PARAM_DEST_MAP_ID = "dest_map_id";
    private final String PARAM_DEST_LLA = "dest_lla";
    private final String PARAM_PROFILE_NAME = "profile_name";
    private final String PARAM_EXTERNAL_ID = "external_map_id";

    /**
     * CAMPUS carries no parameters and means no usable target was found; HOME opens the main view
     * of one venue.
     */
    public enum RequestType {
        MAP, ROUTE, MEET_ME, GOTO, HOME, CAMPUS
    }

    /**
     * Used for string resources and as the context given to RouteBuilder; screens are launched
     * from the Activity passed to handleDeepLink, not from this context.
     */
    private final Context context;
    /**
     * Only read and written through getRequest/setRequest; parseUri returns its result without
     * storing it here, and handleDeepLink takes the request as an argument.
     */
    private DeepLinkRequest deepLinkRequest;

    public DeepLinkHandler(final Context context) {
        this.context = context;
    }

    public DeepLinkRequest getRequest() {
        return this.deepLinkRequest;
    }

    public void setRequest(final DeepLinkRequest deepLinkRequest) {
        this.deepLinkRequest = deepLinkRequest;
    }

    /**
     * An intent with no data URI yields null rather than a CAMPUS request, so callers must
     * null-check the result before passing it to handleDeepLink, which reads its type straight
     * away.
     */
    public DeepLinkRequest parseIntent(final Intent intent) {
        final Uri intentUri = intent.getData();
        if (intentUri == null) {
            return null;
        }
        return parseUri(intentUri);
    }

    /**
     * Never returns null: every rejection path returns a CAMPUS request, and a failed action
     * builder falls back to HOME before CAMPUS.
     */
    public DeepLinkRequest parseUri(final Uri deepLinkUri) {
        final String scheme = deepLinkUri.getScheme();
        boolean schemeRecognized = false;
        boolean httpsOrHttp = false;

        // With the CONFIG_SDK_LIBRARY_APP flag set, a fixed literal scheme is accepted; otherwise
        // the scheme comes from the deep_links_scheme string resource. Both comparisons ignore
        // case.
        if (scheme != null && !TextUtils.isEmpty(scheme)) {
            if (App.config().getBoolean("CONFIG_SDK_LIBRARY_APP", false)) {
                schemeRecognized = scheme.equalsIgnoreCase("medinav");
            } else {
                schemeRecognized = scheme.equalsIgnoreCase(this.context.getString(R.string.deep_links_scheme));
            }
        }
        // http and https are tried only after the app scheme fails; httpsOrHttp then decides
        // whether the action is read from the path or from the host.
        if (!schemeRecognized && scheme != null) {
            httpsOrHttp = scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http");
            if (httpsOrHttp) {
                schemeRecognized = true;
            }
        }

        // Any other scheme, such as "ftp", goes straight to campus selection without looking at
        // the action.
        if (! schemeRecognized) {
            return getRequestCampusSelection();
        }

        // web links carry the action in the last path segment, app scheme links in the host.
        final String action = httpsOrHttp ? deepLinkUri.getLastPathSegment() : deepLinkUri.getHost();
        // A web link whose path has no segments, or an app link with no host, has no action and
        // leads to campus selection.
        if (action == null || TextUtils.isEmpty(action)) {
            return getRequestCampusSelection();
        }

        if (TextUtils.isEmpty(deepLinkUri.getQuery()) && !action.equalsIgnoreCase("home")) {
            return getRequestCampusSelection();
        }

        DeepLinkRequest deepLinkRequest = null;
        if (action.equalsIgnoreCase("map")) {
            deepLinkRequest = getRequestMap(deepLinkUri);
        } else if (action.equalsIgnoreCase("route")) {
            deepLinkRequest = getRequestRoute(deepLinkUri);
        } else if (action.equalsIgnoreCase("meetme")) {
            deepLinkRequest = getRequestMeetMe(deepLinkUri);
        } else if (action.equalsIgnoreCase("goto")) {
            deepLinkRequest = getRequestGoto(deepLinkUri);
        }

        // A builder returns null when its required parameters are missing, and that case also
        // falls through to HOME; a route link without src_map_id but with venue_map_id=7 therefore
        // opens the home view of venue 7.
        if (deepLinkRequest == null) {
            deepLinkRequest = getRequestHome(deepLinkUri);
            if (deepLinkRequest == null) {
                deepLinkRequest = getRequestCampusSelection();
            }
        }

        return deepLinkRequest;
    }

    /**
     * Requires map_id or the external ID. The venue ID is optional here because handleDeepLink can
     * derive the venue from the external ID. All three values are stored even when null or empty.
     */
    private DeepLinkRequest getRequestMap(final Uri deepLinkUri) {
        DeepLinkRequest deepLinkRequest = null;
        try {
            final String venueMapId = deepLinkUri.getQueryParameter(PARAM_VENUE_MAP_ID);
            final String mapId = deepLinkUri.getQueryParameter(PARAM_MAP_ID);
            final String externalMapId = deepLinkUri.getQueryParameter(PARAM_EXTERNAL_ID);

            // TextUtils.isEmpty treats null as empty, so an absent parameter and a blank one such
            // as "map_id=" are rejected alike.
            if (! TextUtils.isEmpty(mapId) || ! TextUtils.isEmpty(externalMapId)) {

                deepLinkRequest = new DeepLinkRequest();
                deepLinkRequest.setType(RequestType.MAP);
                deepLinkRequest.addParam(PARAM_VENUE_MAP_ID,  venueMapId);
                deepLinkRequest.addParam(PARAM_MAP_ID,  mapId);
                deepLinkRequest.addParam(PARAM_EXTERNAL_ID,  externalMapId);
            } else {
                Log.e("MEDINAV_SDK", "Invalid or missing deep link parameters for /map request: " + deepLinkUri.getQuery());
            }
        } catch (Exception ex) {
            // do nothing for now.
        }

        return deepLinkRequest;
    }

    /**
     * All three parameters are required; the source and destination are looked up later inside the
     * venue named by venue_map_id.
     */
    private DeepLinkRequest getRequestRoute(final Uri deepLinkUri) {
        DeepLinkRequest deepLinkRequest = null;
        try {
            final String venueMapId = deepLinkUri.getQueryParameter(PARAM_VENUE_MAP_ID);
            final String srcMapId = deepLinkUri.getQueryParameter(PARAM_SRC_MAP_ID);
            final String destMapId = deepLinkUri.getQueryParameter(PARAM_DEST_MAP_ID);

            if (!TextUtils.isEmpty(srcMapId) && !TextUtils.isEmpty(destMapId) && !TextUtils.isEmpty(venueMapId)) {

                deepLinkRequest = new DeepLinkRequest();
                deepLinkRequest.setType(RequestType.ROUTE);
                deepLinkRequest.addParam(PARAM_VENUE_MAP_ID,  venueMapId);
                deepLinkRequest.addParam(PARAM_SRC_MAP_ID, srcMapId);
                deepLinkRequest.addParam(PARAM_DEST_MAP_ID, destMapId);
            } else {
                Log.e("MEDINAV_SDK", "Invalid or missing deep link parameters for /route request: " + deepLinkUri.getQuery());
            }
        } catch (Exception ex) {
            // do nothing for now.
        }

        return deepLinkRequest;
    }

    /**
     * Requires venue and profile name plus either dest_lla or dest_map_id. dest_lla is stored as
     * raw text; its number format is checked only in handleDeepLink.
     */
    private DeepLinkRequest getRequestMeetMe(final Uri deepLinkUri) {
        DeepLinkRequest deepLinkRequest = null;
        try {
            final String venueMapId = deepLinkUri.getQueryParameter(PARAM_VENUE_MAP_ID);
            final String destLLA = deepLinkUri.getQueryParameter(PARAM_DEST_LLA);
            final String destMapId = deepLinkUri.getQueryParameter(PARAM_DEST_MAP_ID);
            final String profileName = deepLinkUri.getQueryParameter(PARAM_PROFILE_NAME);

            if ((!TextUtils.isEmpty(destLLA) || !TextUtils.isEmpty(destMapId)) && !TextUtils.isEmpty(venueMapId)  && !TextUtils.isEmpty(profileName)) {

                deepLinkRequest = new DeepLinkRequest();
                deepLinkRequest.setType(RequestType.MEET_ME);
                deepLinkRequest.addParam(PARAM_VENUE_MAP_ID,  venueMapId);
                deepLinkRequest.addParam(PARAM_DEST_LLA, destLLA);
                deepLinkRequest.addParam(PARAM_DEST_MAP_ID, destMapId);
                deepLinkRequest.addParam(PARAM_PROFILE_NAME, profileName);
            } else {
                Log.e("MEDINAV_SDK", "Invalid or missing deep link parameters for /meetme request: " + deepLinkUri.getQuery());
            }
        } catch (Exception ex) {
            // do nothing for now.
        }

        return deepLinkRequest;
    }

    /**
     * Only the destination and venue come from the link; the route's start is taken from the
     * device location when the request is handled.
     */
    private DeepLinkRequest getRequestGoto(final Uri deepLinkUri) {
        DeepLinkRequest deepLinkRequest = null;
        try {
            final String venueMapId = deepLinkUri.getQueryParameter(PARAM_VENUE_MAP_ID);
            final String destMapId = deepLinkUri.getQueryParameter(PARAM_DEST_MAP_ID);

            if (!TextUtils.isEmpty(destMapId) && !TextUtils.isEmpty(venueMapId)) {

                deepLinkRequest = new DeepLinkRequest();
                deepLinkRequest.setType(RequestType.GOTO);
                deepLinkRequest.addParam(PARAM_VENUE_MAP_ID,  venueMapId);
                deepLinkRequest.addParam(PARAM_DEST_MAP_ID, destMapId);
            } else {
                Log.e("MEDINAV_SDK", "Invalid or missing deep link parameters for /goto request: " + deepLinkUri.getQuery());
            }
        } catch (Exception ex) {
            // do nothing for now.
        }

        return deepLinkRequest;
    }

    /**
     * Without venue_map_id, the default map is used only when MapKit lists exactly one map. With
     * zero or several maps this returns null, and parseUri then falls back to CAMPUS. An exception
     * thrown by MapKit also leaves null.
     */
    private DeepLinkRequest getRequestHome(final Uri deepLinkUri) {
        DeepLinkRequest deepLinkRequest = null;
        try {
            String venueMapId = deepLinkUri.getQueryParameter(PARAM_VENUE_MAP_ID);
            if (TextUtils.isEmpty(venueMapId)) {
                // fall back to the default map when only one map exists.
                if (MapKit.getMapList().size() == 1) {
                    final int defaultMapId = MapKit.getDefaultMapId();
                    Log.d("MEDINAV_SDK", "Using default venue map ID (" + defaultMapId + ") for /home request: " + deepLinkUri.getQuery());
                    venueMapId = String.valueOf(defaultMapId);
                } else {
                    return null;
                }
            }

            deepLinkRequest = new DeepLinkRequest();
            deepLinkRequest.setType(RequestType.HOME);
            deepLinkRequest.addParam(PARAM_VENUE_MAP_ID,  venueMapId);
        } catch (Exception ex) {
            // do nothing for now.
        }

        return deepLinkRequest;
    }


    /**
     * Carries no parameters; handleDeepLink checks for this type before any venue lookup, so none
     * is needed.
     */
    private DeepLinkRequest getRequestCampusSelection() {
        final DeepLinkRequest deepLinkRequest = new DeepLinkRequest();
        deepLinkRequest.setType(RequestType.CAMPUS);
        return deepLinkRequest;
    }

    /**
     * Same as handleDeepLink with finishActivity set, so the calling activity is closed after the
     * target screen starts.
     */
    public void handleDeepLinkAndFinish(final Activity activity, final DeepLinkRequest deepLinkRequest) {
        handleDeepLink(activity, deepLinkRequest, true);
    }

    /**
     * The request must not be null. finishActivity decides whether the calling activity is closed
     * after each launch, including the campus-selection fallback.
     */
    public void handleDeepLink(final Activity activity, final DeepLinkRequest deepLinkRequest, final boolean finishActivity) {
        // campus selection deep link
        if (deepLinkRequest.getType() == RequestType.CAMPUS) {
            handleCampusSelectionAction(activity, finishActivity);
            return; // handled the deep link
        }

        // other deep links
        String venueMapId = deepLinkRequest.getParamValue(PARAM_VENUE_MAP_ID);

        // check for external ID parameter
        if (TextUtils.isEmpty(venueMapId)) {
            // The external ID is consulted only when venue_map_id is absent. The chain is place,
            // then its venue, then that venue's map ID; a null at any step leaves venueMapId
            // empty, which leads to campus selection below.
            final String externalId = deepLinkRequest.getParamValue(PARAM_EXTERNAL_ID);
            if (!TextUtils.isEmpty(externalId)) {
                // get external ID place and then load venue.
                final MapDao mapDao = new MapDao();
                final Place externalIdPlace = mapDao.getPlaceByExternalId(externalId);
                if (externalIdPlace != null) {
                    final Venue place = mapDao.getVenue(externalIdPlace.getVenueID());
                    if (place != null) {
                        venueMapId = String.valueOf(place.getMapID());
                    }
                }
            }
        }

        // validate venue ID parameter
        if (TextUtils.isEmpty(venueMapId)) {
            Log.e("MEDINAV_SDK", "handleDeepLink: undefined request venue ID");
            Log.e("MEDINAV_SDK", deepLinkRequest.toString());

            handleCampusSelectionAction(activity, finishActivity);
            return;
        }

        // select venue.
        final MapDao mapDao = new MapDao();
        // Stays null when the ID is not a number or no venue has that map ID, and both cases end
        // in campus selection.
        Venue venue = null;
        try {
            venue = mapDao.getVenueByMapId(Integer.parseInt(venueMapId));
        } catch (final NumberFormatException ex) {
            // a non-numeric venue map ID is treated as an undefined venue
        }
        if (venue == null) {
            Log.e("MEDINAV_SDK", "handleDeepLink: undefined venue for map ID = " + venueMapId);
            Log.e("MEDINAV_SDK", deepLinkRequest.toString());

            handleCampusSelectionAction(activity, finishActivity);
            return;
        }

        // Must run before the switch: the MAP, ROUTE and GOTO branches build their MapDao from
        // App.helper().getSelectedMapId(), which loadVenue has just pointed at this venue's map.
        loadVenue(venue);

        // handle request based on type
        boolean deepLinkHandled = false;
        // Each branch sets deepLinkHandled only after starting a screen, so a branch that finds
        // nothing ends in campus selection below. CAMPUS never reaches this switch because it
        // returned earlier.
        switch (deepLinkRequest.getType()) {
            case MAP: {
                // get places
                final MapDao mapDao2 = new MapDao(App.helper().getSelectedMapId());

                // try to get the place
                Place place = null;
                // When both are present, map_id wins. The map_id lookup is limited to the resolved
                // venue; the external ID lookup is not.
                if (!TextUtils.isEmpty(deepLinkRequest.getParamValue(PARAM_MAP_ID))) {
                    place = mapDao2.getPlaceInVenueByMapId(venue.getID(), deepLinkRequest.getParamValue(PARAM_MAP_ID));
                } else if (!TextUtils.isEmpty(deepLinkRequest.getParamValue(PARAM_EXTERNAL_ID))) {
                    place = mapDao2.getPlaceByExternalId(deepLinkRequest.getParamValue(PARAM_EXTERNAL_ID));
                }

                if (place != null) {
                    // start profile activity
                    final Intent intent = new Intent(activity, App.factory().get(BaseClassFactory.CLASS_PLACE_PROFILE_ACTIVITY));
                    intent.putExtra("place", place);
                    intent.putExtra("startedFromDeepLink", true);
                    // With CLEAR_TOP, if the target activity is already in the task, the
                    // activities above it are cleared instead of stacking a second copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);

                    if (finishActivity) {
                        activity.finish();
                    }

                    deepLinkHandled = true;
                }
            } break;

            case ROUTE: {
                // get places
                final MapDao mapDao2 = new MapDao(App.helper().getSelectedMapId());
                // Both places are looked up within the resolved venue. If either is missing,
                // nothing starts and no toast is shown, so the user lands on campus selection.
                final Place srcPlace = mapDao2.getPlaceInVenueByMapId(venue.getID(), deepLinkRequest.getParamValue(PARAM_SRC_MAP_ID));
                final Place dstPlace = mapDao2.getPlaceInVenueByMapId(venue.getID(), deepLinkRequest.getParamValue(PARAM_DEST_MAP_ID));

                // validate places.
                if (srcPlace != null && dstPlace != null) {
                    // build a route object
                    final RouteBuilder routeBuilder = (RouteBuilder) App.factory().build(BaseClassFactory.CLASS_ROUTE_BUILDER);
                    routeBuilder.addStart(srcPlace);
                    routeBuilder.addDestination(dstPlace);
                    // The registration and parking waypoints are added only after the start and
                    // destination are set.
                    routeBuilder.addRegistrationWaypoint(this.context, dstPlace);
                    routeBuilder.addParkingWaypoint();

                    final RouteEx route = routeBuilder.build();
                    // A null route, a null leg list and an empty leg list all count as failure.
                    // The toast is shown and deepLinkHandled stays false, so campus selection also
                    // opens.
                    if (route != null && route.getLegList() != null && !route.getLegList().isEmpty()) {
                        route.dump();
                        route.compact();
                        route.dump();

                        // start route activity.
                        final Intent intent = new Intent(activity, App.factory().get(BaseClassFactory.CLASS_MAP_ROUTE_ACTIVITY));
                        intent.putExtra("route", route);

                        // With no device location, the route screen starts at leg 0 in the map
                        // mode the route requires. With a location it starts in "inside" mode and
                        // no leg index is passed.
                        if (LocationUtils.getLastLocation(activity, true) == null) {
                            // start from the first leg.
                            intent.putExtra("routeLegIndex", 0);
                            intent.putExtra("mapMode", route.getRequiredMapMode());
                        } else {
                            // start in inside mode
                            intent.putExtra("mapMode", "inside");
                        }

                        // This is the map that loadVenue just selected for the venue.
                        intent.putExtra("map_id", App.helper().getSelectedMapId());
                        intent.putExtra("startedFromDeepLink", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);

                        if (finishActivity) {
                            activity.finish();
                        }

                        deepLinkHandled = true;
                    } else {
                        // failed to create the route
                        Log.e("MEDINAV_SDK", "Route creation failed or doesn't have any legs." + route);

                        Toast.makeText(App.get(), this.context.getString(R.string.unable_to_calculate_route), Toast.LENGTH_SHORT).show();
                    }
                }
            } break;

            case MEET_ME: {
                // parse request parameters.
                LocationCoordinate destinationLocation;
                if (! TextUtils.isEmpty(deepLinkRequest.getParamValue(PARAM_DEST_LLA))) {
                    // dest_lla must be three comma-separated numbers passed in order to
                    // LocationCoordinate; for example "40.1,-75.2,3" splits into three parts and
                    // parses, while "40.1,-75.2" has two parts and leaves the coordinate null. The
                    // inside flag comes from venue.isLocationInside.
                    final String[] destLLA = deepLinkRequest.getParamValue(PARAM_DEST_LLA).split(",");
                    if (destLLA.length == 3) {
                        try {
                            destinationLocation = new LocationCoordinate(Double.parseDouble(destLLA[0]), Double.parseDouble(destLLA[1]), Double.parseDouble(destLLA[2]));
                            destinationLocation.setInside(venue.isLocationInside(destinationLocation));
                        } catch (final NumberFormatException ex) {
                            // a non-numeric part leaves the coordinates null
                            destinationLocation = null;
                            Log.e(TAG, "Deep link coordinates are not numeric");
                        }
                    } else {
                        destinationLocation = null;
                        Log.e(TAG, "Deep link coordinates are not complete");
                    }
                } else {
                    destinationLocation = null;
                    Log.w(TAG, "deep link meet me contains no coordinates");
                }

                // indoor destination.
                String destMapID = null;
                // A blank dest_map_id such as "dest_map_id=" leaves destMapID null, so it does not
                // count as a destination below.
                if (!TextUtils.isEmpty(deepLinkRequest.getParamValue(PARAM_DEST_MAP_ID))) {
                    destMapID = deepLinkRequest.getParamValue(PARAM_DEST_MAP_ID);
                }

                // Either target is enough, so a malformed dest_lla next to a valid dest_map_id
                // still opens the screen, with a null coordinates extra.
                if (destinationLocation != null || destMapID != null) {
                    // start meet me profile activity.
                    final Intent intent = new Intent(activity, App.factory().get(BaseClassFactory.CLASS_MEETME_PROFILE_ACTIVITY));
                    intent.putExtra("startedFromDeepLink", true);
                    intent.putExtra("profileName", deepLinkRequest.getParamValue(PARAM_PROFILE_NAME));
                    intent.putExtra("coordinates", destinationLocation);
                    intent.putExtra("mapId", deepLinkRequest.getParamValue(PARAM_DEST_MAP_ID));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);

                    if (finishActivity) {
                        activity.finish();
                    }

                    deepLinkHandled = true;
                } else {
                    Log.w(TAG, "deep link meet me contains no coordinates");
                }
            } break;

            case GOTO: {
                // get current location
                final MapDao mapDao2 = new MapDao(App.helper().getSelectedMapId());
                // The start position comes from the location provider's last outside location
                // first and from the Android location provider second.
                LocationCoordinate lastLocation = LocationKit.getLocationProvider().getLastOutsideLocation();
                if (lastLocation == null) {
                    lastLocation = LocationUtils.getLastLocationFromAndroidProvider();
                }

                // Without a position this shows a toast and returns at once. It skips the
                // campus-selection fallback, and the calling activity is closed only when
                // finishActivity is set.
                if (lastLocation == null) {
                    Toast.makeText(App.get(), this.context.getString(R.string.unable_to_detect_current_location), Toast.LENGTH_SHORT).show();
                    if (finishActivity) {
                        activity.finish();
                    }
                    return;
                }

                // get destination.
                final Place dstPlace = mapDao2.getPlaceInVenueByMapId(venue.getID(), deepLinkRequest.getParamValue(PARAM_DEST_MAP_ID));

                // validate places.
                if (dstPlace != null) {
                    // build a route object
                    final RouteBuilder routeBuilder = (RouteBuilder) App.factory().build(BaseClassFactory.CLASS_ROUTE_BUILDER);
                    // Unlike ROUTE, the start is a raw coordinate rather than a Place.
                    routeBuilder.addStart(lastLocation);
                    routeBuilder.addDestination(dstPlace);
                    routeBuilder.addRegistrationWaypoint(this.context, dstPlace);
                    routeBuilder.addParkingWaypoint();

                    final RouteEx route = routeBuilder.build();
                    if (route != null && route.getLegList() != null && !route.getLegList().isEmpty()) {
                        route.dump();
                        route.compact();
                        route.dump();

                        // start route activity.
                        final Intent intent = new Intent(activity, App.factory().get(BaseClassFactory.CLASS_MAP_ROUTE_ACTIVITY));
                        intent.putExtra("route", route);

                        // Same choice of start leg and map mode as in the ROUTE branch.
                        if (LocationUtils.getLastLocation(activity, true) == null) {
                            // start from the first leg.
                            intent.putExtra("routeLegIndex", 0);
                            intent.putExtra("mapMode", route.getRequiredMapMode());
                        } else {
                            // start in inside mode
                            intent.putExtra("mapMode", "inside");
                        }

                        intent.putExtra("map_id", App.helper().getSelectedMapId());
                        intent.putExtra("startedFromDeepLink", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);

                        if (finishActivity) {
                            activity.finish();
                        }

                        deepLinkHandled = true;
                    } else {
                        // failed to create the route
                        Log.e("MEDINAV_SDK", "Route creation failed or doesn't have any legs." + route);

                        Toast.makeText(App.get(), this.context.getString(R.string.unable_to_calculate_route), Toast.LENGTH_SHORT).show();
                    }
                }
            } break;

            case HOME: {
                // select home view
                final Intent intent = new Intent(activity, App.factory().get(BaseClassFactory.CLASS_MAIN_DRAWER_ACTIVITY));
                intent.putExtra("startedFromDeepLink", true);
                intent.putExtra("startedFromLauncherScreen", true);
                intent.putExtra("initialTarget", App.ui().getGeneral().getInitialTarget());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);

                if (finishActivity) {
                    activity.finish();
                }

                deepLinkHandled = true;
            } break;
        }

        // Reached when a branch found no place, no destination or no usable route.
        if (! deepLinkHandled) {
            Log.e("MEDINAV_SDK", "handleDeepLink: unable to handle deep link");
            Log.e("MEDINAV_SDK", deepLinkRequest.toString());

            handleCampusSelectionAction(activity, finishActivity);
        }
    }

    /**
     * Does nothing when the venue's map is already selected, so repeated links to the same venue
     * neither rebuild the UI nor log another OpenApp event.
     */
    private void loadVenue(final Venue venue) {
        // intValue compares the map IDs as numbers rather than as boxed Integer objects.
        if (venue.getMapID().intValue() != App.helper().getSelectedMapId()) {
            App.helper().setSelectedMapId(venue.getMapID());
            final MapInfo mapInfo = MapKit.getMapInfoForId(venue.getMapID());
            if (mapInfo != null) {
                // Set before the UI rebuild and the event below so that OpenApp is logged under
                // the new map's analytics ID; when no map info exists, the previous ID is kept.
                AnalyticsKit.APP_CLIENT_ID = mapInfo.getAnalyticsId();
            }
            App.ui().initLocalUi();

            AnalyticsKit.logEvent(AnalyticsEventType.OpenApp);
        }
    }

    /**
     * Used for CAMPUS requests and for every failure path in handleDeepLink. It marks the launch
     * as coming from the launcher screen, as the HOME branch does.
     */
    private void handleCampusSelectionAction(final Activity activity, final boolean finishActivity) {
        final Intent intent = new Intent(activity, App.factory().get(BaseClassFactory.CLASS_CAMPUS_SELECTION_ACTIVITY));
        intent.putExtra("startedFromDeepLink", true);
        intent.putExtra("startedFromLauncherScreen", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);

        if (finishActivity) {
            activity.finish();
        }
    }
}
