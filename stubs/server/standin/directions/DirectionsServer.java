// Stand-in for the Google Directions web service, for tests and tries on this machine: answers
// GET <base>?origin=lat,lng&destination=lat,lng[&waypoints=lat,lng|...]&key=... with one route
// computed from those points. Each leg goes first north/south, then east/west (two steps), with
// great-circle distances and durations at driving speed (walking speed with mode=walking).
// Addresses are the coordinates themselves; there is no geocoding.
// Start it in-process (start()/stop(), 127.0.0.1, ephemeral port), or with main for tries.
package standin.directions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DirectionsServer {
    public static final String PATH = "/maps/api/directions/json";
    private static final double DRIVING_SPEED = 50 / 3.6, WALKING_SPEED = 1.4;

    private HttpServer server;

    public static void main(String[] args) throws IOException {
        DirectionsServer s = new DirectionsServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Directions stand-in at " + s.baseUrl());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to put in the "google_directions_url" setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try {
            body = answer(query(exchange.getRequestURI().getRawQuery())).toString();
        } catch (JSONException e) {
            body = "{\"status\":\"UNKNOWN_ERROR\",\"routes\":[]}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return result;
    }

    static JSONObject answer(Map<String, String> q) throws JSONException {
        JSONObject result = new JSONObject().put("routes", new JSONArray());
        // Any non-empty key is accepted here, whereas the Directions service answers
        // REQUEST_DENIED for a key it does not recognize.
        if (q.get("key") == null || q.get("key").isEmpty()) return result.put("status", "REQUEST_DENIED");
        if (q.get("origin") == null || q.get("destination") == null) return result.put("status", "INVALID_REQUEST");

        List<double[]> points = new ArrayList<>();
        List<String> names = new ArrayList<>();
        names.add(q.get("origin"));
        if (q.get("waypoints") != null) {
            for (String w : q.get("waypoints").split("\\|")) {
                // Waypoints keep their given order even after "optimize:true", which the service
                // would reorder. Each "via:" point still starts a new leg here, though in the
                // service a via point adds no leg.
                if (!w.startsWith("optimize:")) names.add(w.startsWith("via:") ? w.substring(4) : w);
            }
        }
        names.add(q.get("destination"));
        for (String name : names) {
            double[] p = parse(name);
            if (p == null) return result.put("status", "NOT_FOUND");
            points.add(p);
        }
        // Only "walking" changes the speed. Bicycling and transit are timed at driving speed here,
        // unlike the service.
        double speed = "walking".equals(q.get("mode")) ? WALKING_SPEED : DRIVING_SPEED;

        JSONArray legs = new JSONArray();
        List<double[]> path = new ArrayList<>();
        path.add(points.get(0));
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i), corner = {b[0], a[1]};
            JSONArray steps = new JSONArray();
            double legLength = 0, legDuration = 0;
            String[] instructions = {"Head <b>" + (b[0] >= a[0] ? "north" : "south") + "</b>",
                    "Turn <b>" + ((b[1] >= a[1]) == (b[0] >= a[0]) ? "right" : "left") + "</b>"};
            double[][] ends = {a, corner, b};
            for (int s = 0; s < 2; s++) {
                double length = distance(ends[s], ends[s + 1]);
                if (length == 0) continue;
                if (steps.length() == 0) instructions[s] = "Head <b>" + direction(ends[s], ends[s + 1]) + "</b>";
                steps.put(new JSONObject()
                        .put("html_instructions", instructions[s])
                        .put("distance", value(length, distanceText(length)))
                        .put("duration", value(length / speed, durationText(length / speed)))
                        .put("start_location", latLng(ends[s]))
                        .put("end_location", latLng(ends[s + 1]))
                        .put("polyline", new JSONObject().put("points", encode(ends[s], ends[s + 1]))));
                legLength += length;
                legDuration += length / speed;
                path.add(ends[s + 1]);
            }
            legs.put(new JSONObject()
                    .put("start_address", names.get(i - 1))
                    .put("end_address", names.get(i))
                    .put("start_location", latLng(a))
                    .put("end_location", latLng(b))
                    .put("distance", value(legLength, distanceText(legLength)))
                    .put("duration", value(legDuration, durationText(legDuration)))
                    .put("steps", steps));
        }

        double[] sw = {90, 180}, ne = {-90, -180};
        for (double[] p : path) {
            sw[0] = Math.min(sw[0], p[0]);
            sw[1] = Math.min(sw[1], p[1]);
            ne[0] = Math.max(ne[0], p[0]);
            ne[1] = Math.max(ne[1], p[1]);
        }
        JSONObject route = new JSONObject()
                .put("summary", "stand-in route")
                .put("bounds", new JSONObject().put("northeast", latLng(ne)).put("southwest", latLng(sw)))
                .put("legs", legs)
                .put("overview_polyline", new JSONObject().put("points", encode(path.toArray(new double[0][]))));
        result.getJSONArray("routes").put(route);
        return result.put("status", "OK");
    }

    private static double[] parse(String s) {
        String[] parts = s.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String direction(double[] a, double[] b) {
        if (a[1] == b[1]) return b[0] >= a[0] ? "north" : "south";
        return b[1] >= a[1] ? "east" : "west";
    }

    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static JSONObject value(double v, String text) throws JSONException {
        return new JSONObject().put("value", Math.round(v)).put("text", text);
    }

    private static String distanceText(double meters) {
        return meters < 1000 ? Math.round(meters) + " m" : String.format(Locale.US, "%.1f km", meters / 1000);
    }

    private static String durationText(double seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60));
        return minutes + (minutes == 1 ? " min" : " mins");
    }

    private static JSONObject latLng(double[] p) throws JSONException {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    /** Encoded polyline format, 5 decimal places. */
    private static String encode(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long d : new long[]{lat - lastLat, lng - lastLng}) {
                long v = d < 0 ? ~(d << 1) : d << 1;
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }
}
