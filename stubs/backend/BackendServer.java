// Stand-in for the app's backend (not reachable from here): a small HTTP server on this machine's
// loopback that answers what the app calls. It issues tokens (POST /api/v2/login) and refuses with
// 401 a bearer token it did not issue; gives a known asset's download (GET
// /api/v2/download/vod/{id}/{QUALITY}/{lang}: a player-URL callback and a download id), the
// callback's DASH URL and subtitles (GET /api/v2/download/player/{id}), takes download tracking
// (POST /api/v2/download/track/{downloadId}) and access checks (GET /api/v2/accesscheck); serves the
// media files of its media folder under /media/; its DRM licence endpoint (/api/v2/license), a
// licence server stand-in, always refuses. Assets: "clear" (plays without DRM) and "drm". The
// playback beacon (POST /api/v2/beacon/heartbeat) answers its interval in seconds; the refresh
// endpoint (POST /api/v2/token/refresh, body {"refreshToken": ...}) issues a new token for a refresh
// token that login gave.
// Start: java -cp target/classes backend.BackendServer [port] [media folder]; the port also comes
// from the setting backend.port (default 8085), the media folder defaults to src/test/resources/media.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {
    public static final String PORT_PROPERTY = "backend.port";

    private static final Pattern DOWNLOAD = Pattern.compile("/api/v2/download/vod/([^/]+)/([A-Z]+)/([a-z]+)");
    private static final Pattern PLAYER = Pattern.compile("/api/v2/download/player/([^/]+)");
    private static final Pattern TRACK = Pattern.compile("/api/v2/download/track/([^/]+)");
    private static final Set<String> QUALITIES = Set.of("LOW", "MEDIUM", "HIGH", "MAX");
    private static final Set<String> ASSETS = Set.of("clear", "drm");

    /** A request the server was sent: method, path with query, headers (lower-case names) and body. */
    public static final class Recorded {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Recorded(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final File mediaDir;
    private static final int HEARTBEAT_INTERVAL_SECONDS = 10;
    private static final Pattern REFRESH_TOKEN = Pattern.compile("\"refreshToken\"\\s*:\\s*\"([^\"]+)\"");

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final List<Recorded> requests = new CopyOnWriteArrayList<>();

    public BackendServer(int port, File mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(PORT_PROPERTY, 8085);
        File media = new File(args.length > 1 ? args[1] : "src/test/resources/media");
        BackendServer backend = new BackendServer(port, media);
        backend.start();
        System.out.println("Backend stand-in at " + backend.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Recorded> requests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), String.join(",", values)));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Recorded(exchange.getRequestMethod(), query == null ? path : path + "?" + query, headers, body));
        try {
            route(exchange, path, query, headers.get("authorization"), body);
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String path, String query, String authorization, String body) throws IOException {
        if (path.startsWith("/media/")) {
            File file = new File(mediaDir, path.substring("/media/".length()));
            if (!file.getCanonicalPath().startsWith(mediaDir.getCanonicalPath()) || !file.isFile()) {
                send(exchange, 404, "");
            } else {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            }
            return;
        }
        if (path.equals("/api/v2/login") && exchange.getRequestMethod().equals("POST")) {
            String token = UUID.randomUUID().toString();
            String refreshToken = UUID.randomUUID().toString();
            tokens.add(token);
            refreshTokens.add(refreshToken);
            send(exchange, 200, "{\"authorisationToken\":\"" + token + "\",\"refreshToken\":\"" + refreshToken + "\"}");
            return;
        }
        if (path.equals("/api/v2/token/refresh") && exchange.getRequestMethod().equals("POST")) {
            Matcher refresh = REFRESH_TOKEN.matcher(body);
            if (refresh.find() && refreshTokens.contains(refresh.group(1))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(exchange, 200, "{\"authorisationToken\":\"" + token + "\"}");
            } else {
                send(exchange, 401, "{\"status\":401}");
            }
            return;
        }
        if (path.equals("/api/v2/license")) {
            send(exchange, 403, "{\"status\":403,\"messages\":[\"No licence\"]}");
            return;
        }
        if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            send(exchange, 401, "{\"status\":401}");
            return;
        }
        Matcher matcher;
        if ((matcher = DOWNLOAD.matcher(path)).matches()) {
            String id = matcher.group(1);
            if (!ASSETS.contains(id) || !QUALITIES.contains(matcher.group(2))) {
                send(exchange, 404, "{\"status\":404}");
            } else {
                send(exchange, 200, "{\"playerUrlCallback\":\"" + url() + "/api/v2/download/player/" + id
                        + "\",\"downloadId\":\"download-" + id + "\"}");
            }
        } else if ((matcher = PLAYER.matcher(path)).matches()) {
            String id = matcher.group(1);
            String drm = id.equals("drm") ? ",\"drm\":{\"url\":\"" + url() + "/api/v2/license\",\"jwtToken\":\"jwt-" + id + "\"}" : "";
            send(exchange, 200, "{\"dash\":{\"url\":\"" + url() + "/media/dash/manifest.mpd\"" + drm
                    + ",\"subtitles\":[{\"format\":\"vtt\",\"language\":\"en\",\"url\":\"" + url() + "/media/subtitles.vtt\"}]}}");
        } else if (path.equals("/api/v2/beacon/heartbeat") && exchange.getRequestMethod().equals("POST")) {
            send(exchange, 200, "{\"heartbeatInterval\":" + HEARTBEAT_INTERVAL_SECONDS + "}");
        } else if (TRACK.matcher(path).matches() && exchange.getRequestMethod().equals("POST")) {
            send(exchange, 200, "{}");
        } else if (path.equals("/api/v2/accesscheck")) {
            String id = query == null ? "" : query.replaceFirst(".*vodId=([^&]*).*", "$1");
            send(exchange, 200, "{\"accessLevels\":[{\"accessLevel\":\"" + (ASSETS.contains(id) ? "GRANTED" : "DENIED") + "\"}]}");
        } else {
            send(exchange, 404, "{\"status\":404}");
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
