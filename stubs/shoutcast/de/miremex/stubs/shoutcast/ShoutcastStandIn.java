// Stand-in for the SHOUTcast directory and stream servers: the Radio Directory API (genres, Top 500,
// station searches, as JSON), the tune-in M3U playlists and the stations' MPEG streams with ICY
// metadata. Every answer is computed from the request and a stations data file (stations.json);
// the genre tree is the app's bundled src/main/res/raw/genres.json, so genre ids agree.
package de.miremex.stubs.shoutcast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class ShoutcastStandIn {

    /** Audio bytes between two ICY metadata blocks. */
    private static final int META_INT = 8192;
    /** One MPEG-1 Layer III frame, 128 kbps, 44.1 kHz, joint stereo, no padding: 417 bytes of silence. */
    private static final byte[] FRAME = new byte[417];
    private static final long FRAME_NANOS = 1152L * 1_000_000_000L / 44100;
    /** A stream sends about 2 s at once, then paces at real time, and ends after about 30 s of audio. */
    private static final int BURST_FRAMES = 77, MAX_FRAMES = 1149;
    private static final String[] GENRE_KEYS = {"genre", "genre2", "genre3", "genre4", "genre5"};

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x64;
    }

    private final List<JsonObject> stations = new ArrayList<>();
    private final JsonArray genres;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    private ShoutcastStandIn(int port, Path stationsFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(stationsFile)).getAsJsonObject();
        data.getAsJsonArray("stations").forEach(s -> stations.add(s.getAsJsonObject()));
        Path genresFile = stationsFile.toAbsolutePath().getParent().resolve("../../src/main/res/raw/genres.json");
        genres = JsonParser.parseString(Files.readString(genresFile)).getAsJsonObject().getAsJsonObject("response")
                .getAsJsonObject("data").getAsJsonObject("genrelist").getAsJsonArray("genre");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on port (0 = a free port), serving the stations of stationsFile. */
    public static ShoutcastStandIn start(int port, Path stationsFile) throws IOException {
        return new ShoutcastStandIn(port, stationsFile);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Usage: ShoutcastStandIn [port [stations.json]]; runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/shoutcast/stations.json");
        System.out.println(start(port, file).baseUrl());
    }

    /**
     * Requests need no developer key here, because the k parameter is never read; the public Radio
     * Directory API refuses calls without a valid key.
     */
    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String path = ex.getRequestURI().getPath();
        switch (path) {
            case "/genre/secondary":
                JsonArray list = "0".equals(q.get("parentid")) ? genres : children(genres, q.get("parentid"));
                JsonObject genrelist = new JsonObject();
                genrelist.add("genre", list);
                JsonObject data = new JsonObject();
                data.add("genrelist", genrelist);
                sendJson(ex, data);
                return;
            case "/legacy/Top500":
                sendStations(ex, s -> true, q.get("limit"));
                return;
            case "/station/advancedsearch":
                Predicate<JsonObject> match = s -> true;
                // A keyword search matches the station name or one of its genres.
                if (q.containsKey("search")) match = match.and(s -> contains(s, "name", q.get("search"))
                        || Arrays.stream(GENRE_KEYS).anyMatch(key -> contains(s, key, q.get("search"))));
                if (q.containsKey("genre_id")) {
                    Set<String> names = new HashSet<>();
                    collectNames(genres, q.get("genre_id"), false, names);
                    match = match.and(s -> hasGenre(s, names));
                }
                sendStations(ex, match, q.get("limit"));
                return;
            case "/station/nowplaying":
                sendStations(ex, s -> contains(s, "ct", q.getOrDefault("ct", "")), q.get("limit"));
                return;
            case "/sbin/tunein-station.m3u":
                JsonObject tuneIn = station(q.get("id"));
                if (tuneIn == null) send(ex, 404, "text/plain", "Station not found");
                // A station flagged "nolinks" is listed, but its playlist holds no stream link.
                else send(ex, 200, "audio/x-mpegurl", "#EXTM3U\n"
                        + (tuneIn.has("nolinks") ? "" : baseUrl() + "stream/" + q.get("id") + "\n"));
                return;
            // Only the m3u tune-in playlist is served, so the pls and xspf bases named in every
            // stationlist answer get a 404 here, while the SHOUTcast directory serves those
            // playlists too.
            default:
                JsonObject st = path.startsWith("/stream/") ? station(path.substring(8)) : null;
                if (st == null) send(ex, 404, "text/plain", "Not found");
                else if (st.has("offline") && st.get("offline").getAsBoolean()) send(ex, 503, "text/plain", "Stream offline");
                else stream(ex, st);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private JsonObject station(String id) {
        return stations.stream().filter(s -> s.get("id").getAsString().equals(id)).findFirst().orElse(null);
    }

    private static boolean contains(JsonObject s, String key, String term) {
        return s.has(key) && !s.get(key).isJsonNull()
                && s.get(key).getAsString().toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT));
    }

    private static boolean hasGenre(JsonObject s, Set<String> names) {
        for (String key : GENRE_KEYS) {
            if (s.has(key) && !s.get(key).isJsonNull() && names.contains(s.get(key).getAsString().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /** The sub-genres of the genre with that id, anywhere in the tree (empty if none). */
    private static JsonArray children(JsonArray list, String id) {
        for (JsonElement e : list) {
            JsonObject g = e.getAsJsonObject();
            JsonArray sub = g.has("genrelist") ? g.getAsJsonObject("genrelist").getAsJsonArray("genre") : new JsonArray();
            if (g.get("id").getAsString().equals(id)) return sub;
            JsonArray found = children(sub, id);
            if (found.size() > 0) return found;
        }
        return new JsonArray();
    }

    /** Adds the lower-case names of the genre with that id and of all its sub-genres. */
    private static void collectNames(JsonArray list, String id, boolean inside, Set<String> names) {
        for (JsonElement e : list) {
            JsonObject g = e.getAsJsonObject();
            boolean match = inside || g.get("id").getAsString().equals(id);
            if (match) names.add(g.get("name").getAsString().toLowerCase(Locale.ROOT));
            if (g.has("genrelist")) collectNames(g.getAsJsonObject("genrelist").getAsJsonArray("genre"), id, match, names);
        }
    }

    /** Matching stations by listener count descending; limit is "count" or "offset,count". */
    private void sendStations(HttpExchange ex, Predicate<JsonObject> match, String limit) throws IOException {
        String[] parts = limit == null ? new String[0] : limit.split(",");
        long offset = parts.length > 1 ? Long.parseLong(parts[0].trim()) : 0;
        long count = parts.length > 0 ? Long.parseLong(parts[parts.length - 1].trim()) : Long.MAX_VALUE;
        List<JsonObject> found = stations.stream().filter(match)
                .sorted(Comparator.comparingLong((JsonObject s) -> s.get("lc").getAsLong()).reversed())
                .skip(offset).limit(count).collect(Collectors.toList());
        JsonObject tunein = new JsonObject();
        tunein.addProperty("base", "/sbin/tunein-station.pls");
        tunein.addProperty("base-m3u", "/sbin/tunein-station.m3u");
        tunein.addProperty("base-xspf", "/sbin/tunein-station.xspf");
        JsonObject stationlist = new JsonObject();
        stationlist.add("tunein", tunein);
        // An empty result is a stationlist with its tunein and no station key.
        if (!found.isEmpty()) {
            JsonArray array = new JsonArray();
            found.forEach(s -> {
                JsonObject copy = s.deepCopy();
                copy.remove("offline");
                copy.remove("nolinks");
                array.add(copy);
            });
            stationlist.add("station", array);
        }
        JsonObject data = new JsonObject();
        data.add("stationlist", stationlist);
        sendJson(ex, data);
    }

    private static void sendJson(HttpExchange ex, JsonObject data) throws IOException {
        JsonObject response = new JsonObject();
        response.add("data", data);
        response.addProperty("statusCode", 200);
        response.addProperty("statusText", "Ok");
        JsonObject root = new JsonObject();
        root.add("response", response);
        send(ex, 200, "application/json;charset=utf-8", root.toString());
    }

    private static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** MPEG frames; with "Icy-MetaData: 1" a StreamTitle block after every META_INT audio bytes. */
    private static void stream(HttpExchange ex, JsonObject st) throws IOException {
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", st.get("name").getAsString());
        ex.getResponseHeaders().set("icy-br", st.get("br").getAsString());
        if (icy) ex.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        ex.sendResponseHeaders(200, 0);
        // The StreamTitle is taken once from the station's ct and repeated unchanged for the whole
        // connection, whereas a live station's title changes as its tracks change.
        byte[] text = ("StreamTitle='" + (st.get("ct").isJsonNull() ? "" : st.get("ct").getAsString()) + "';").getBytes(StandardCharsets.UTF_8);
        byte[] meta = new byte[1 + (text.length + 15) / 16 * 16];
        meta[0] = (byte) ((text.length + 15) / 16);
        System.arraycopy(text, 0, meta, 1, text.length);
        long start = System.nanoTime();
        int untilMeta = META_INT;
        try (OutputStream out = ex.getResponseBody()) {
            // The stream is silent frames and ends after MAX_FRAMES frames, unlike a live station,
            // whose audio goes on until the client disconnects.
            for (int f = 0; f < MAX_FRAMES; f++) {
                for (int i = 0; i < FRAME.length; ) {
                    int n = icy ? Math.min(FRAME.length - i, untilMeta) : FRAME.length - i;
                    out.write(FRAME, i, n);
                    i += n;
                    untilMeta -= n;
                    if (icy && untilMeta == 0) {
                        out.write(meta);
                        untilMeta = META_INT;
                    }
                }
                out.flush();
                long ahead = (f - BURST_FRAMES) * FRAME_NANOS - (System.nanoTime() - start);
                if (ahead > 0) Thread.sleep(ahead / 1_000_000);
            }
        } catch (IOException | InterruptedException stopped) {
            // The client went away, or the server is stopping.
        }
    }
}
