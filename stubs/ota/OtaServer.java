/*
 * Stand-in for the OTA update server (not the real one): the server that UpgradeUtil queries at
 * conf.ota.query.url, that BJApplication reports download status to at conf.ota.report, and that
 * serves the APK of a release at its link. It answers from a data file of releases it is given,
 * read again on every query: a JSON array of
 *   {"id": 7, "versionCode": 46, "versionName": "1.1", "strategy": 1, "description": "...",
 *    "file": "app.apk", "hash": "..."}
 * where "file" is the APK (relative to the data file's folder) and "hash" its MD5, computed from
 * the file when absent. A query whose versionCode is below a release's gets code 0 and the newest
 * such release (its size and hash from the file, its link to this server); otherwise code 9. The
 * status reports it receives are kept in order (reports()) and printed.
 *
 * On its own: mvn -q -o compile exec:java -Dexec.mainClass=ota.OtaServer -Dexec.args="releases.json [port]"
 */
package ota;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class OtaServer {
    /** The port that assets/configure.properties points at. */
    public static final int PORT = 8190;

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final List<String> REPORTS = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    private static File releases;

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : PORT);
        System.out.println("[ota] serving releases of " + releases + " at http://127.0.0.1:" + server.getAddress().getPort() + "/ota/");
    }

    public static void start(File releasesFile) throws IOException {
        start(releasesFile, PORT);
    }

    /** Serves the releases in that file on 127.0.0.1:port, in place of one already running. */
    public static synchronized void start(File releasesFile, int port) throws IOException {
        stop();
        REPORTS.clear();
        releases = releasesFile.getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ota/query", OtaServer::query);
        server.createContext("/ota/report", OtaServer::report);
        server.createContext("/ota/apk/", OtaServer::apk);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The bodies of the status reports received since start, in order. */
    public static List<String> reports() {
        return new ArrayList<>(REPORTS);
    }

    private static void query(HttpExchange exchange) throws IOException {
        Map<String, String> param = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                param.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        int versionCode = Integer.parseInt(param.getOrDefault("versionCode", "0"));
        JsonNode newest = null;
        for (JsonNode release : MAPPER.readTree(releases)) {
            int code = release.path("versionCode").asInt();
            if (code > versionCode && (newest == null || code > newest.path("versionCode").asInt())) {
                newest = release;
            }
        }
        ObjectNode answer = MAPPER.createObjectNode();
        if (newest == null) {
            answer.put("code", 9);
        } else {
            File apk = apkFile(newest);
            ObjectNode data = answer.put("code", 0).putObject("data");
            data.put("id", newest.path("id").asInt())
                    .put("strategy", newest.path("strategy").asInt())
                    .put("versionCode", newest.path("versionCode").asInt())
                    .put("versionName", newest.path("versionName").asText())
                    .put("description", newest.path("description").asText())
                    .put("link", "http://127.0.0.1:" + server.getAddress().getPort() + "/ota/apk/" + newest.path("id").asInt())
                    .put("hash", newest.has("hash") ? newest.path("hash").asText() : md5(apk))
                    .put("size", apk.length());
        }
        System.out.println("[ota] query " + param + " -> " + answer);
        send(exchange, 200, "application/json;charset=UTF-8", MAPPER.writeValueAsBytes(answer));
    }

    private static void report(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        REPORTS.add(body);
        System.out.println("[ota] report " + body);
        send(exchange, 200, "application/json;charset=UTF-8", "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
    }

    private static void apk(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/ota/apk/".length());
        for (JsonNode release : MAPPER.readTree(releases)) {
            if (release.path("id").asText().equals(id)) {
                System.out.println("[ota] apk " + id);
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apkFile(release).toPath()));
                return;
            }
        }
        send(exchange, 404, "text/plain", new byte[0]);
    }

    private static File apkFile(JsonNode release) {
        File file = new File(release.path("file").asText());
        return file.isAbsolute() ? file : new File(releases.getParentFile(), file.getPath());
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
