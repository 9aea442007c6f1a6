/*
 * Stand-in for the music open-API host, which can't be had here. A plain JDK HTTP server that the
 * SDK reaches through the system property minisdk.baseUrl. It reads the signed requests the SDK
 * sends, keeps the tokens it issues, answers songs, play URLs and audio from catalogue.json beside
 * it, takes BI records, echoes the page's dynamic requests and serves the web-resource packages.
 * VIP songs always answer as unpaid, with the catalogue's trial reason and no URL.
 *
 * Run: mvn -B -q compile exec:java -Dexec.mainClass=standin.server.StandInServer -Dexec.args=8080
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StandInServer {

    static final Gson GSON = new Gson();

    private final HttpServer server;
    private final RequestLineRelay relay;
    private final Catalogue catalogue;
    /** access token -> expiry in epoch ms; anonymous tokens never expire. */
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    /** refresh token -> the user it was issued to. */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private int fmCursor;

    private StandInServer(int port) throws IOException {
        catalogue = Catalogue.load();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/openapi/", this::api);
        server.createContext("/audio/", this::audio);
        server.createContext("/echo", this::echo);
        server.createContext(ClientTicketHandler.PATH, new ClientTicketHandler());
        WebResPackages webRes = new WebResPackages(this);
        server.createContext("/api/webres/packages", webRes::list);
        server.createContext("/webres/download/", webRes::download);
        relay = new RequestLineRelay(port, server.getAddress().getPort());
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer standIn = new StandInServer(port);
        standIn.server.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        StandInServer standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server at " + standIn.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + relay.port() + "/";
    }

    public void createContext(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** The lines printed so far, one a request. */
    public List<String> log() {
        return new ArrayList<>(log);
    }

    public void stop() throws IOException {
        relay.close();
        server.stop(0);
    }

    /**
     * A user login, as the page completes it with the companion music app: returns the user's
     * accessToken, refreshToken and expiredTime (epoch seconds), the access token valid for
     * {@code ttlSeconds}.
     */
    public Map<String, Object> userLogin(String userId, long ttlSeconds) {
        String refreshToken = "refresh-" + UUID.randomUUID();
        refreshTokens.put(refreshToken, userId);
        return issueUserToken(refreshToken, ttlSeconds);
    }

    private Map<String, Object> issueUserToken(String refreshToken, long ttlSeconds) {
        String accessToken = "user-" + UUID.randomUUID();
        long expiresAt = System.currentTimeMillis() + ttlSeconds * 1000;
        accessTokens.put(accessToken, expiresAt);
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("accessToken", accessToken);
        token.put("refreshToken", refreshToken);
        token.put("expiredTime", expiresAt / 1000);
        return token;
    }

    private void api(HttpExchange exchange) throws IOException {
        Request request = read(exchange);
        String path = exchange.getRequestURI().getPath();
        JsonObject biz = request.bizContent();
        switch (path) {
            case "/openapi/music/basic/oauth2/login/anonymous": {
                String clientId = str(biz, "clientId");
                if (clientId == null || clientId.isBlank()) {
                    envelope(exchange, 400, 400, "clientId required", null);
                    return;
                }
                String token = "anon-" + UUID.randomUUID();
                accessTokens.put(token, Long.MAX_VALUE);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("accessToken", token);
                ok(exchange, data);
                return;
            }
            case "/openapi/music/basic/user/oauth2/token/refresh/v2": {
                String refreshToken = str(biz, "refreshToken");
                if (refreshToken == null || !refreshTokens.containsKey(refreshToken)) {
                    envelope(exchange, 400, 400, "unknown refresh token", null);
                } else {
                    ok(exchange, issueUserToken(refreshToken, 7 * 24 * 3600));
                }
                return;
            }
            default:
                break;
        }
        Long expiry = request.accessToken == null ? null : accessTokens.get(request.accessToken);
        if (expiry == null) {
            envelope(exchange, 1407, 1407, "not logged in", null);
            return;
        }
        if (expiry <= System.currentTimeMillis()) {
            envelope(exchange, 1406, 1406, "access token expired", null);
            return;
        }
        switch (path) {
            case "/openapi/music/basic/song/list/get/v2": {
                JsonArray ids = JsonParser.parseString(str(biz, "songIdList")).getAsJsonArray();
                JsonArray songs = new JsonArray();
                for (JsonElement id : ids) {
                    Catalogue.Song song = catalogue.song(id.getAsString());
                    if (song != null) {
                        songs.add(song.openMusicInfo());
                    }
                }
                ok(exchange, songs);
                break;
            }
            case "/openapi/music/basic/radio/fm/get/v2": {
                int limit = Integer.parseInt(str(biz, "limit"));
                JsonArray songs = new JsonArray();
                synchronized (this) {
                    for (int i = 0; i < limit; i++) {
                        songs.add(catalogue.fm(fmCursor++).openMusicInfo());
                    }
                }
                ok(exchange, songs);
                break;
            }
            case "/openapi/music/basic/song/playurl/get/v2": {
                Catalogue.Song song = catalogue.song(str(biz, "songId"));
                if (song == null) {
                    envelope(exchange, 200, 404, "no such song", null);
                } else {
                    ok(exchange, song.urlInfo(baseUrl()));
                }
                break;
            }
            case "/openapi/music/basic/common/data/record":
                ok(exchange, null);
                break;
            default:
                envelope(exchange, 404, 404, "no such api", null);
        }
    }

    /** Serves a song's audio, answering a Range with 206. */
    private void audio(HttpExchange exchange) throws IOException {
        read(exchange);
        String file = exchange.getRequestURI().getPath().substring("/audio/".length());
        Catalogue.Song song = catalogue.song(file.replace(".wav", ""));
        if (song == null) {
            send(exchange, 404, "text/plain", "no such audio".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = song.audio();
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(exchange, 200, "audio/wav", bytes);
            return;
        }
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        int from = Integer.parseInt(bounds[0]);
        int to = bounds[1].isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(bounds[1]), bytes.length - 1);
        if (from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        byte[] part = java.util.Arrays.copyOfRange(bytes, from, to + 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        send(exchange, 206, "audio/wav", part);
    }

    /** The page's dynamic request target: answers what it was sent, as text. */
    private void echo(HttpExchange exchange) throws IOException {
        Request request = read(exchange);
        JsonObject answer = new JsonObject();
        answer.addProperty("method", exchange.getRequestMethod());
        answer.addProperty("path", exchange.getRequestURI().getPath());
        answer.add("params", request.bizContent());
        send(exchange, 200, "text/plain; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Reads a request's parameters and prints its line: method, path and decoded bizContent. */
    Request read(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + request.bizContent();
        System.out.println(line);
        log.add(line);
        return request;
    }

    private static String str(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void ok(HttpExchange exchange, Object data) throws IOException {
        envelope(exchange, 200, 200, "ok", data);
    }

    static void envelope(HttpExchange exchange, int code, int subCode, String message, Object data) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("subCode", subCode);
        body.addProperty("message", message);
        body.add("data", GSON.toJsonTree(data));
        send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A request's parameters: the form (POST) or query (GET), and its bizContent. */
    static final class Request {
        final Map<String, String> params = new LinkedHashMap<>();
        final String accessToken;

        private Request(HttpExchange exchange) throws IOException {
            parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            accessToken = params.get("accessToken");
        }


        JsonObject bizContent() {
            String bizContent = params.get("bizContent");
            return bizContent == null ? new JsonObject() : JsonParser.parseString(bizContent).getAsJsonObject();
        }

        private void parse(String encoded) {
            if (encoded == null || encoded.isEmpty()) {
                return;
            }
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.put(name, value);
            }
        }
    }

    static InputStreamReader resource(String name) {
        return new InputStreamReader(StandInServer.class.getResourceAsStream(name), StandardCharsets.UTF_8);
    }
}
