/*
 * Builds a Directions web service URL from a start, a destination and optional intermediate
 * locations, sends it asynchronously with OkHttp, and parses the JSON into DirectionResult, Leg
 * and Step objects. getDirections posts onStart to the main thread first, then enqueues the call.
 * The failure path and the response path both end in respond, which posts onResponse to the same
 * main-thread Handler, so onStart is delivered before onResponse. A failed call, a non-2xx status
 * or a JSON error gives onResponse null. The base address comes from the CoreKit setting and the
 * API key from the request.
 */
package com.evmetia.sdk.map.utils;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evmetia.sdk.core.CoreKit;
import com.evmetia.sdk.core.model.LocationCoordinate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Client of the Google Directions web service. The request goes out on OkHttp's thread; the
 * listener is called on the main thread, with null when no usable answer came back.
 */
public class GoogleDirectionHelper {
    private static final String TAG = GoogleDirectionHelper.class.getSimpleName();

    /**
     * Setting holding the base address of the Directions service.
     */
    public static final String CONFIG_DIRECTIONS_URL = "google_directions_url";
    /**
     * Used when the setting is absent; the query parameters are appended to whichever base is
     * used.
     */
    public static final String DEFAULT_DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread although OkHttp calls
     * back on its own worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void getDirections(DirectionRequest request, final OnDirectionResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });

        String baseUrl = CoreKit.config().getString(CONFIG_DIRECTIONS_URL, DEFAULT_DIRECTIONS_URL);
        HttpUrl.Builder url = HttpUrl.get(baseUrl).newBuilder()
                .addQueryParameter("origin", toParameter(request.start.getLatitude(), request.start.getLongitude()))
                .addQueryParameter("destination", toParameter(request.destination.getLatitude(), request.destination.getLongitude()));
        // A null or empty list sends no waypoints parameter at all. Otherwise the points are
        // joined with '|' in list order, so two stops give
        // "48.1000000,11.5000000|48.2000000,11.6000000".
        if (request.wayPoints != null && !request.wayPoints.isEmpty()) {
            StringBuilder wayPoints = new StringBuilder();
            for (Location l : request.wayPoints) {
                if (wayPoints.length() > 0) wayPoints.append('|');
                wayPoints.append(toParameter(l.getLatitude(), l.getLongitude()));
            }
            url.addQueryParameter("waypoints", wayPoints.toString());
        }
        url.addQueryParameter("key", request.apiKey);

        // A new client is built for each call; enqueue returns at once, and the callbacks below
        // run on an OkHttp thread.
        new OkHttpClient().newCall(new Request.Builder().url(url.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "getDirections: " + e.getMessage());
                // A network-level failure such as no connection or a timeout maps to a null
                // result.
                respond(listener, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                DirectionResult result = null;
                try {
                    // With a non-2xx status, result stays null and the body is not read.
                    if (response.isSuccessful()) {
                        // string() reads the whole body, so parsing works on the text in memory.
                        result = new DirectionResult(response.body().string());
                    }
                } catch (JSONException | IOException e) {
                    Log.e(TAG, "getDirections: " + e.getMessage());
                } finally {
                    // Closed on every path, including a JSON error, so the connection is released.
                    response.close();
                }
                // Called after the close; it receives null if either check above failed.
                respond(listener, result);
            }
        });
    }

    private void respond(final OnDirectionResponseListener listener, final DirectionResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(result);
            }
        });
    }

    /**
     * Locale.US keeps a decimal point, so the comma stays the only separator between latitude and
     * longitude; 48.1 and 11.5 become "48.1000000,11.5000000".
     */
    private static String toParameter(double latitude, double longitude) {
        return String.format(Locale.US, "%.7f,%.7f", latitude, longitude);
    }

    /**
     * Decodes an encoded polyline (5 decimal places per coordinate).
     */
    private static List<LocationCoordinate> decodePolyline(String encoded) {
        // An empty string yields an empty list. Every decoded value is a delta from the previous
        // point, not an absolute coordinate.
        List<LocationCoordinate> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                // Each character minus 63 gives 6 bits. The low 5 bits are data, added least
                // significant group first, and the 0x20 bit says another character follows.
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The low bit of the decoded number is the sign: when it is set, the rest is
                // inverted bitwise to give a negative value.
                delta[k] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            }
            // Running sums are turned into degrees by dividing by 100000. For example, "??" gives
            // (0, 0), and a following "A@" adds 1 and -1, giving (0.00001, -0.00001).
            lat += delta[0];
            lng += delta[1];
            points.add(new LocationCoordinate(lat / 1E5, lng / 1E5));
        }
        return points;
    }

    /**
     * Either key missing throws JSONException, which makes getDirections report null.
     */
    private static LocationCoordinate toCoordinate(JSONObject latLng) throws JSONException {
        return new LocationCoordinate(latLng.getDouble("lat"), latLng.getDouble("lng"));
    }

    /**
     * Filled through setters. start and destination must be set before getDirections, which reads
     * their coordinates; waypoints are optional.
     */
    public static class DirectionRequest {
        private final String apiKey;
        private LocationCoordinate start;
        private LocationCoordinate destination;
        /**
         * Android Location objects, unlike start and destination.
         */
        private ArrayList<Location> wayPoints;

        public DirectionRequest(String apiKey) {
            this.apiKey = apiKey;
        }

        public void setStart(LocationCoordinate start) {
            this.start = start;
        }

        public void setDestination(LocationCoordinate destination) {
            this.destination = destination;
        }

        public void setWayPoints(ArrayList<Location> wayPoints) {
            this.wayPoints = wayPoints;
        }
    }

    public interface OnDirectionResponseListener {
        void onStart();

        void onResponse(DirectionResult result);
    }

    /**
     * The service's answer: the raw JSON, the points of each route, the legs of the first route.
     */
    public static class DirectionResult {
        private final String jsonResult;
        private final List<List<LocationCoordinate>> routePoints = new ArrayList<>();
        private final List<Leg> routeLegs = new ArrayList<>();

        /**
         * A missing routes array yields empty lists rather than an exception. A route without
         * overview_polyline or legs throws, and getDirections then reports null.
         */
        DirectionResult(String json) throws JSONException {
            jsonResult = json;
            JSONArray routes = new JSONObject(json).optJSONArray("routes");
            for (int i = 0; routes != null && i < routes.length(); i++) {
                JSONObject route = routes.getJSONObject(i);
                // One point list per route in the service's order, so index i matches route i.
                routePoints.add(decodePolyline(route.getJSONObject("overview_polyline").getString("points")));
                // Legs come from the first route only; the other routes contribute only their
                // points.
                if (i == 0) {
                    JSONArray legs = route.getJSONArray("legs");
                    for (int j = 0; j < legs.length(); j++) {
                        routeLegs.add(new Leg(legs.getJSONObject(j)));
                    }
                }
            }
        }

        public String getJsonResultAsString() {
            return jsonResult;
        }

        public List<List<LocationCoordinate>> getRoutePoints() {
            return routePoints;
        }

        public List<Leg> getRouteLegs() {
            return routeLegs;
        }
    }

    public static class Leg {
        private final String startAddress;
        private final String endAddress;
        private final List<Step> stepList = new ArrayList<>();

        Leg(JSONObject leg) throws JSONException {
            // optString gives an empty string when the key is absent.
            startAddress = leg.optString("start_address");
            endAddress = leg.optString("end_address");
            // steps, distance, duration and start_location are required; a missing one throws
            // JSONException.
            JSONArray steps = leg.getJSONArray("steps");
            for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.getJSONObject(i);
                stepList.add(new Step(step.optString("html_instructions"),
                        step.getJSONObject("distance").optString("text"),
                        step.getJSONObject("duration").optString("text"),
                        toCoordinate(step.getJSONObject("start_location"))));
            }
        }

        public String getStartAddress() {
            return startAddress;
        }

        public String getEndAddress() {
            return endAddress;
        }

        public List<Step> getStepList() {
            return stepList;
        }
    }
}
