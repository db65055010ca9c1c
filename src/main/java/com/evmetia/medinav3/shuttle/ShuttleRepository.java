/*
 * Each public method fetches one path under the feed address with a blocking OkHttp call, parses
 * the body as a JSON array and wraps each element in a model object. I/O and JSON failures are
 * caught and logged, and elements parsed before a failure stay in the returned list. The feed
 * address is read from the selected venue's config on every request, so a venue change applies
 * from the next call. All calls of one instance share a single client.
 */
package com.evmetia.medinav3.shuttle;

import android.text.TextUtils;
import android.util.Log;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.data.shuttle.ShuttleArrival;
import com.evmetia.medinav3.data.shuttle.ShuttleLine;
import com.evmetia.medinav3.data.shuttle.ShuttleStop;
import com.evmetia.medinav3.data.shuttle.ShuttleVehicle;
import com.evmetia.sdk.core.model.Venue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the shuttle feed whose address is the "shuttle_feed_url" key of the selected venue's
 * config. Blocking: call it off the main thread. A failed request gives an empty list.
 */
public class ShuttleRepository {

    private static final String TAG = ShuttleRepository.class.getSimpleName();
    public static final String CONFIG_SHUTTLE_FEED_URL = "shuttle_feed_url";

    /**
     * Both the connect and the read phases give up after 10 seconds, and the resulting IOException
     * is logged by the caller.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    public List<ShuttleLine> getAllShuttleLines() {
        List<ShuttleLine> lines = new ArrayList<>();
        try {
            JSONArray array = get("lines");
            // A JSONException part-way through keeps the lines already added; each of the other
            // public methods behaves the same way.
            for (int i = 0; i < array.length(); i++) lines.add(new ShuttleLine(array.getJSONObject(i)));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "getAllShuttleLines", e);
        }
        return lines;
    }

    public List<ShuttleStop> getShuttleStationList(Integer lineId) {
        // String concatenation turns a null lineId into the path segment "null".
        return getStops("lines/" + lineId + "/stops");
    }

    public List<ShuttleStop> getAllShuttleStationList() {
        return getStops("stops");
    }

    public List<ShuttleVehicle> getShuttleStopVehicleList(String stopId) {
        List<ShuttleVehicle> vehicles = new ArrayList<>();
        try {
            // stopId is put into the path unchanged.
            JSONArray array = get("stops/" + stopId + "/vehicles");
            for (int i = 0; i < array.length(); i++) vehicles.add(new ShuttleVehicle(array.getJSONObject(i)));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "getShuttleStopVehicleList " + stopId, e);
        }
        return vehicles;
    }

    public List<ShuttleArrival> getShuttleStopArrivalsList(String stopId) {
        List<ShuttleArrival> arrivals = new ArrayList<>();
        try {
            JSONArray array = get("stops/" + stopId + "/arrivals");
            for (int i = 0; i < array.length(); i++) arrivals.add(new ShuttleArrival(array.getJSONObject(i)));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "getShuttleStopArrivalsList " + stopId, e);
        }
        return arrivals;
    }

    private List<ShuttleStop> getStops(String path) {
        List<ShuttleStop> stops = new ArrayList<>();
        try {
            JSONArray array = get(path);
            for (int i = 0; i < array.length(); i++) stops.add(new ShuttleStop(array.getJSONObject(i)));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "getStops " + path, e);
        }
        return stops;
    }

    private JSONArray get(String path) throws IOException, JSONException {
        Venue venue = App.helper().getSelectedVenue();
        // The venue config is parsed on every call, and malformed config throws JSONException,
        // which the callers catch and log.
        String feedUrl = venue == null || TextUtils.isEmpty(venue.getConfig()) ? ""
                : new JSONObject(venue.getConfig()).optString(CONFIG_SHUTTLE_FEED_URL);
        // A missing key becomes an IOException, so every public method logs it and returns an
        // empty list.
        if (TextUtils.isEmpty(feedUrl)) throw new IOException("no " + CONFIG_SHUTTLE_FEED_URL + " in the venue config");

        // Trailing slashes are stripped first, so a feed address ending in "base/" with path
        // "stops" gives "base/stops" with a single slash.
        Request request = new Request.Builder().url(feedUrl.replaceAll("/+$", "") + "/" + path).build();
        // Try-with-resources closes the response, even when the status check below throws.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + path);
            // A body that is not a JSON array throws JSONException here.
            return new JSONArray(response.body().string());
        }
    }
}
