/*
 * Stand-in for the sync server (test code, not the real service). It answers SyncManager's
 * protocol from a data folder on 127.0.0.1:
 *   GET <root>/getlast?key=<licence>/<platform>/<dataset>  -> {"results": ["<key>/config.json", "<key>/<file>", ...]}
 *   GET <root>/get?key=<fileKey>  -> config.json (every file's timestamp, size and MD5) or the file.
 * Any licence key gets the same folder. buildSampleData turns the sample folder beside this file
 * (rows as SQL, built on the schema in src/main/assets/schema) into the served files.
 * Standalone: java -cp target/test-classes standin.sync.SyncServer [port] (needs sqlite3 on PATH).
 */
package standin.sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves a data folder over loopback HTTP, and the answers depend only on the files present in
 * that folder when each request arrives. Port 0 binds a free port, which getRootUrl reports.
 * getlast puts config.json first, then lists the files sorted by name under the requested key. get
 * uses only the text after the last slash of the key, so it ignores the key's licence, platform
 * and dataset parts. configJson gives timestamps in whole seconds, and build_number is always 1.
 */
public class SyncServer {
    /** Builds an SQLite file by running the scripts in order. */
    public interface DbBuilder {
        void build(File dbFile, List<String> sqlScripts) throws Exception;
    }

    public static final File SAMPLE_DIR = new File("stubs/server/standin/sync/sample");
    public static final File SCHEMA_DIR = new File("src/main/assets/schema");

    private final HttpServer http;
    private final File dataDir;

    public SyncServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/getlast", this::getLast);
        http.createContext("/api/get", this::get);
        http.start();
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    public void stop() {
        http.stop(0);
    }

    private void getLast(HttpExchange exchange) throws IOException {
        String key = param(exchange, "key");
        if (key == null) {
            send(exchange, 400, "text/plain", "missing key".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder json = new StringBuilder("{\"results\": [\"").append(key).append("/config.json\"");
        for (File file : files(dataDir)) {
            json.append(", \"").append(key).append('/').append(file.getName()).append('"');
        }
        send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void get(HttpExchange exchange) throws IOException {
        String key = param(exchange, "key");
        String name = key == null ? "" : key.substring(key.lastIndexOf('/') + 1);
        if (name.equals("config.json")) {
            send(exchange, 200, "application/json", configJson(dataDir).getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(dataDir, name);
        if (name.isEmpty() || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    /** The config.json of a data folder: every file's timestamp, size and MD5. */
    public static String configJson(File dataDir) throws IOException {
        StringBuilder json = new StringBuilder("{\"files\": {");
        List<File> files = files(dataDir);
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            json.append(i == 0 ? "" : ", ").append('"').append(file.getName()).append("\": {\"timestamp\": ")
                    .append(file.lastModified() / 1000).append(", \"filesize\": ").append(file.length())
                    .append(", \"md5hash\": \"").append(md5(Files.readAllBytes(file.toPath()))).append("\"}");
        }
        return json.append("}, \"build_number\": 1, \"build_version\": \"sample\"}").toString();
    }

    private static List<File> files(File dataDir) {
        File[] list = dataDir.listFiles(File::isFile);
        List<File> files = new ArrayList<>(list == null ? new ArrayList<File>() : Arrays.asList(list));
        files.sort((a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    private static String param(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fills outDir from the sample folder: "<name>.db.sql" becomes "<name>.db", built on the schema
     * "<name>.sql" (a language prefix "xx_" dropped, so en_locations.db uses locations.sql); a
     * folder "map-<id>" (the map bundle: places.json) becomes "map-<id>.zip"; other files are copied.
     */
    public static void buildSampleData(File sampleDir, File schemaDir, File outDir, DbBuilder builder) throws Exception {
        outDir.mkdirs();
        for (File file : sampleDir.listFiles()) {
            String name = file.getName();
            if (file.isDirectory()) {
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(outDir, name + ".zip")))) {
                    for (File entry : file.listFiles(File::isFile)) {
                        zip.putNextEntry(new ZipEntry(entry.getName()));
                        zip.write(Files.readAllBytes(entry.toPath()));
                    }
                }
            } else if (name.endsWith(".db.sql")) {
                String db = name.substring(0, name.length() - ".sql".length());
                String schema = db.replaceFirst("^[a-z]{2}_", "").replaceFirst("\\.db$", ".sql");
                builder.build(new File(outDir, db), Arrays.asList(
                        new String(Files.readAllBytes(new File(schemaDir, schema).toPath()), StandardCharsets.UTF_8),
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            } else {
                Files.copy(file.toPath(), new File(outDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Builds the sample data with the sqlite3 command and serves it until stopped. */
    public static void main(String[] args) throws Exception {
        File dataDir = Files.createTempDirectory("sync-standin").toFile();
        buildSampleData(SAMPLE_DIR, SCHEMA_DIR, dataDir, (dbFile, scripts) -> {
            Process process = new ProcessBuilder("sqlite3", dbFile.getPath()).redirectErrorStream(true).start();
            try (OutputStream in = process.getOutputStream()) {
                for (String script : scripts) {
                    in.write(script.getBytes(StandardCharsets.UTF_8));
                    in.write('\n');
                }
            }
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0 || !output.isEmpty()) {
                throw new IOException("sqlite3 failed for " + dbFile + ": " + output);
            }
        });
        SyncServer server = new SyncServer(dataDir, args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Sync stand-in serving " + dataDir + " at " + server.getRootUrl());
    }
}
