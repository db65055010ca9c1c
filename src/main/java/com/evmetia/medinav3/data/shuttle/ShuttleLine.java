/*
 * Builds one shuttle line from a feed JSON object and turns its path into map polyline options on
 * first request. id, name and color are required and throw JSONException when missing. icon and
 * pdfUrl default to an empty string, and path defaults to null.
 */
package com.evmetia.medinav3.data.shuttle;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shuttle line of the shuttle feed: its path, colour ("#RRGGBB"), icon and PDF schedule URLs.
 */
public class ShuttleLine {

    private static final float LINE_WIDTH = 8f;

    private final Integer id;
    private final String name;
    private final String color;
    private final String icon;
    private final String pdfUrl;
    private final JSONArray path;
    private PolylineOptions polygonLine;

    public ShuttleLine(JSONObject json) throws JSONException {
        id = json.getInt("id");
        name = json.getString("name");
        color = json.getString("color");
        icon = json.optString("icon");
        pdfUrl = json.optString("pdfUrl");
        path = json.optJSONArray("path");
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getIcon() {
        return icon;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    /**
     * Built once from the path points ([latitude, longitude] pairs) and kept.
     */
    public synchronized PolylineOptions getPolygonLine() {
        // Synchronized so that concurrent callers share one built instance. The same cached object
        // goes to every caller, so a change made by one caller shows to all.
        if (polygonLine == null) {
            // Color.parseColor throws IllegalArgumentException for a colour string it cannot
            // parse.
            PolylineOptions line = new PolylineOptions().width(LINE_WIDTH).color(Color.parseColor(color));
            // Each point is a two-element array; for example, [40.1, -75.2] becomes LatLng(40.1,
            // -75.2). A null path gives a line with no points.
            for (int i = 0; path != null && i < path.length(); i++) {
                JSONArray point = path.optJSONArray(i);
                line.add(new LatLng(point.optDouble(0), point.optDouble(1)));
            }
            polygonLine = line;
        }
        return polygonLine;
    }
}
