/*
 * Stand-in for the shuttle feed read by com.evmetia.medinav3.shuttle.ShuttleRepository (the venue
 * config key "shuttle_feed_url" points at baseUrl()). An HTTP server on 127.0.0.1 that computes
 * vehicle positions and arrival times from the schedule below and a clock, and serves each line's
 * timetable as a small PDF. Start it in-process from a test, or with main for a try by hand.
 */
package standin.shuttle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShuttleFeedServer {

    /** A stop: id, name, position. */
    static final class Stop {
        final String id;
        final String name;
        final double lat;
        final double lng;

        Stop(String id, String name, double lat, double lng) {
            this.id = id;
            this.name = name;
            this.lat = lat;
            this.lng = lng;
        }
    }

    /**
     * A loop line: its vehicles leave the first stop evenly spaced over the loop, the first at
     * serviceStart, and none leaves at or after serviceEnd. offsets[i] is the time (minutes) from
     * the first stop to stops[i]; the loop ends back at the first stop after loopMinutes.
     */
    static final class Line {
        final int id;
        final String name;
        final String color;
        final Stop[] stops;
        final int[] offsets;
        final int loopMinutes;
        final int vehicles;
        final LocalTime serviceStart;
        final LocalTime serviceEnd;

        Line(int id, String name, String color, Stop[] stops, int[] offsets, int loopMinutes, int vehicles,
             LocalTime serviceStart, LocalTime serviceEnd) {
            this.id = id;
            this.name = name;
            this.color = color;
            this.stops = stops;
            this.offsets = offsets;
            this.loopMinutes = loopMinutes;
            this.vehicles = vehicles;
            this.serviceStart = serviceStart;
            this.serviceEnd = serviceEnd;
        }

        int loop() {
            return loopMinutes * 60;
        }

        /** Seconds between two departures from the first stop. */
        int headway() {
            return loop() / vehicles;
        }
    }

    static final Stop MAIN = new Stop("main-entrance", "Main Entrance", 40.0020, -75.0010);
    static final Stop GARAGE = new Stop("garage-a", "Parking Garage A", 40.0045, -75.0040);
    static final Stop OFFICES = new Stop("medical-offices", "Medical Office Building", 40.0070, -75.0005);
    static final Stop VISITOR = new Stop("visitor-lot", "Visitor Lot", 40.0035, -74.9975);
    static final Stop RESEARCH = new Stop("research-center", "Research Center", 39.9990, -75.0060);
    static final Stop REMOTE = new Stop("remote-lot", "Remote Lot", 39.9955, -75.0020);

    static final List<Line> LINES = List.of(
            new Line(1, "Red Line", "#D32F2F", new Stop[]{MAIN, GARAGE, OFFICES, VISITOR}, new int[]{0, 4, 9, 13},
                    18, 2, LocalTime.of(6, 0), LocalTime.of(22, 0)),
            new Line(2, "Blue Line", "#1976D2", new Stop[]{MAIN, RESEARCH, REMOTE}, new int[]{0, 6, 12},
                    20, 1, LocalTime.of(7, 0), LocalTime.of(19, 0)));

    private final Clock clock;
    private HttpServer server;

    public ShuttleFeedServer(Clock clock) {
        this.clock = clock;
    }

    public static void main(String[] args) throws IOException {
        ShuttleFeedServer feed = new ShuttleFeedServer(Clock.systemDefaultZone());
        feed.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Shuttle feed: " + feed.baseUrl());
    }

    public void start() throws IOException {
        start(0);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/shuttle", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to put under "shuttle_feed_url" in the venue config. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/shuttle";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/shuttle/?|/$", "").split("/");
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/shuttle";
        byte[] body = null;
        String type = "application/json";
        if (path.length == 1 && path[0].equals("lines")) {
            body = json(lines(base));
        } else if (path.length == 1 && path[0].equals("stops")) {
            body = json(stops(allStops()));
        } else if (path.length == 3 && path[0].equals("lines") && line(path[1]) != null && path[2].equals("stops")) {
            body = json(stops(List.of(line(path[1]).stops)));
        } else if (path.length == 3 && path[0].equals("stops") && path[2].equals("arrivals")) {
            body = json(arrivals(path[1], false));
        } else if (path.length == 3 && path[0].equals("stops") && path[2].equals("vehicles")) {
            body = json(arrivals(path[1], true));
        } else if (path.length == 2 && path[0].equals("pdf") && path[1].matches("line-\\d+\\.pdf")
                && line(path[1].replaceAll("\\D", "")) != null) {
            body = timetablePdf(line(path[1].replaceAll("\\D", "")));
            type = "application/pdf";
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Line line(String id) {
        for (Line line : LINES) {
            if (String.valueOf(line.id).equals(id)) return line;
        }
        return null;
    }

    private static List<Stop> allStops() {
        Map<String, Stop> stops = new LinkedHashMap<>();
        for (Line line : LINES) {
            for (Stop stop : line.stops) stops.put(stop.id, stop);
        }
        return new ArrayList<>(stops.values());
    }

    private static List<String> lines(String base) {
        List<String> out = new ArrayList<>();
        for (Line line : LINES) {
            StringBuilder path = new StringBuilder();
            for (int i = 0; i <= line.stops.length; i++) {
                Stop stop = line.stops[i % line.stops.length];
                path.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT, "[%.6f,%.6f]", stop.lat, stop.lng));
            }
            out.add(String.format(Locale.ROOT,
                    "{\"id\":%d,\"name\":%s,\"color\":%s,\"icon\":\"\",\"pdfUrl\":%s,\"path\":[%s]}",
                    line.id, quote(line.name), quote(line.color), quote(base + "/pdf/line-" + line.id + ".pdf"), path));
        }
        return out;
    }

    private static List<String> stops(List<Stop> stops) {
        List<String> out = new ArrayList<>();
        for (Stop stop : stops) {
            out.add(String.format(Locale.ROOT, "{\"stopId\":%s,\"name\":%s,\"icon\":\"\",\"latitude\":%.6f,\"longitude\":%.6f}",
                    quote(stop.id), quote(stop.name), stop.lat, stop.lng));
        }
        return out;
    }

    /**
     * For each vehicle now in service on a line serving the stop, the seconds until it next
     * reaches the stop (only arrivals on a trip that leaves before the end of service), soonest
     * first. asVehicles gives vehicle objects carrying that arrival instead of bare arrivals.
     */
    private List<String> arrivals(String stopId, boolean asVehicles) {
        int now = LocalTime.now(clock).toSecondOfDay();
        List<int[]> found = new ArrayList<>(); // {line index, vehicle, seconds to arrival, phase}
        for (int l = 0; l < LINES.size(); l++) {
            Line line = LINES.get(l);
            for (int s = 0; s < line.stops.length; s++) {
                if (!line.stops[s].id.equals(stopId)) continue;
                for (int v = 0; v < line.vehicles; v++) {
                    int firstDeparture = line.serviceStart.toSecondOfDay() + v * line.headway();
                    int elapsed = now - firstDeparture;
                    if (elapsed < 0) continue;
                    int phase = elapsed % line.loop();
                    int tripDeparture = now - phase;
                    if (tripDeparture >= line.serviceEnd.toSecondOfDay()) continue;
                    int wait = line.offsets[s] * 60 - phase;
                    if (wait < 0) {
                        wait += line.loop();
                        if (tripDeparture + line.loop() >= line.serviceEnd.toSecondOfDay()) continue;
                    }
                    found.add(new int[]{l, v, wait, phase});
                }
            }
        }
        found.sort(Comparator.comparingInt(a -> a[2]));

        List<String> out = new ArrayList<>();
        for (int[] f : found) {
            Line line = LINES.get(f[0]);
            double[] position = position(line, f[3]);
            String vehicleId = quote(line.id + "-" + (f[1] + 1));
            String arrival = String.format(Locale.ROOT,
                    "{\"vehicleId\":%s,\"secondsToArrival\":%d,\"position\":{\"latitude\":%.6f,\"longitude\":%.6f}}",
                    vehicleId, f[2], position[0], position[1]);
            out.add(!asVehicles ? arrival : String.format(Locale.ROOT,
                    "{\"id\":%s,\"name\":%s,\"routeId\":%d,\"latitude\":%.6f,\"longitude\":%.6f,\"arrival\":%s}",
                    vehicleId, quote(line.name + " shuttle " + (f[1] + 1)), line.id, position[0], position[1], arrival));
        }
        return out;
    }

    /** Where a vehicle is, phase seconds into its loop: on the straight way between two stops. */
    private static double[] position(Line line, int phase) {
        int n = line.stops.length;
        for (int i = 0; i < n; i++) {
            int from = line.offsets[i] * 60;
            int to = i + 1 < n ? line.offsets[i + 1] * 60 : line.loop();
            if (phase < to) {
                Stop a = line.stops[i];
                Stop b = line.stops[(i + 1) % n];
                double k = (phase - from) / (double) (to - from);
                return new double[]{a.lat + k * (b.lat - a.lat), a.lng + k * (b.lng - a.lng)};
            }
        }
        return new double[]{line.stops[0].lat, line.stops[0].lng};
    }

    /** One page: the stops with their minutes from the first stop, then each hour's departures. */
    static byte[] timetablePdf(Line line) {
        List<String> rows = new ArrayList<>();
        rows.add(line.name + " timetable");
        for (int i = 0; i < line.stops.length; i++) {
            rows.add("  " + line.stops[i].name + ": +" + line.offsets[i] + " min");
        }
        rows.add("Departures from " + line.stops[0].name + ":");
        StringBuilder hour = new StringBuilder();
        for (int t = line.serviceStart.toSecondOfDay(); t < line.serviceEnd.toSecondOfDay(); t += line.headway()) {
            String hh = String.format(Locale.ROOT, "%02d:", t / 3600);
            if (!hour.toString().startsWith(hh)) {
                if (hour.length() > 0) rows.add(hour.toString());
                hour = new StringBuilder(hh);
            }
            hour.append(String.format(Locale.ROOT, " %02d", t / 60 % 60));
        }
        rows.add(hour.toString());

        StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 760 Td");
        for (String row : rows) {
            text.append(" (").append(row.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") ' ");
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        write(pdf, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.size()));
            write(pdf, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int xrefOffset = pdf.size();
        write(pdf, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xrefOffset + "\n%%EOF\n");
        return pdf.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] json(List<String> items) {
        return ("[" + String.join(",", items) + "]").getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
