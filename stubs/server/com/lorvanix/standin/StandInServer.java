// Stand-in, not the real service: one small HTTP process on 127.0.0.1 for what the app talks to,
// written from WebUtil's calls. It serves the app's backend (Backend), the uploaded images, and
// three outside services: reverse geocoding (nearest city from data/cities.json), GIF search
// (data/gifs.json, each GIF a generated one-pixel image) and venue search (data/venues.json).
// Start it with main (port 8080, or the first argument) or, in a test, with start(0).
package com.lorvanix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StandInServer {

    /** Folder of the data files; the default is relative to the project's root. */
    static final String DATA_DIR = System.getProperty("standin.data", "stubs/server/data");
    static final double VENUE_RADIUS_MILES = 10;
    /** The app version /version reports; an app whose version code is lower is asked to update. */
    public static volatile String version = "1";

    final List<JsonObject> cities = load("cities.json");
    final List<JsonObject> schools = load("schools.json");
    final List<JsonObject> gifs = load("gifs.json");
    final List<JsonObject> venues = load("venues.json");
    /** Uploaded images by path under /img/, e.g. "post/thumb/12.jpg". */
    final Map<String, byte[]> images = new ConcurrentHashMap<>();
    final Backend backend = new Backend(this);

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend on http://127.0.0.1:" + port);
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) and returns its port. */
    public static int start(int port) throws IOException {
        StandInServer server = new StandInServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        return http.getAddress().getPort();
    }

    /** A request's fields (query, form or multipart) and uploaded files. */
    static class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String base;

        String s(String key) {
            return params.get(key);
        }

        String s(String key, String fallback) {
            String value = params.get(key);
            return value == null || value.isEmpty() ? fallback : value;
        }

        int i(String key) {
            try {
                return Integer.parseInt(params.get(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        Double d(String key) {
            try {
                return Double.valueOf(params.get(key));
            } catch (NullPointerException | NumberFormatException e) {
                return null;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Req req = parse(exchange);
            if (path.startsWith("/img/")) {
                send(exchange, 200, images.get(path.substring(5)), null);
            } else if (path.startsWith("/gifs/") && path.endsWith(".gif")) {
                JsonObject gif = find(gifs, "id", path.substring(6, path.length() - 4));
                send(exchange, 200, gif == null ? null : gif(Integer.parseInt(gif.get("color").getAsString(), 16)), null);
            } else if (path.startsWith("/venues/icon/")) {
                // Every path under /venues/icon/ gets the same one-pixel grey GIF, whatever
                // category or size it names. A real venue service serves a different icon for each
                // category.
                send(exchange, 200, gif(0x9e9e9e), null);
            } else if (path.equals("/geocode")) {
                json(exchange, geocode(req));
            } else if (path.equals("/gifs/search")) {
                json(exchange, searchGifs(req));
            } else if (path.equals("/venues/search")) {
                json(exchange, searchVenues(req));
            } else {
                JsonObject answer;
                synchronized (backend) {
                    answer = backend.handle(path, req);
                }
                json(exchange, answer);
            }
        } catch (Exception e) {
            byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            send(exchange, 400, body, "text/plain");
        }
    }

    // ------------------------------------------------------------ outside services

    /** The nearest city of the data file. */
    private JsonObject geocode(Req req) {
        JsonObject city = nearestCity(req.d("lat"), req.d("lng"));
        JsonObject answer = new JsonObject();
        // The answer is the nearest city in the data file, however far the coordinates lie from
        // it, and it carries only that city's name and position. A real reverse geocoder describes
        // the place at the given coordinates.
        answer.addProperty("city", city.get("city").getAsString());
        answer.add("lat", city.get("lat"));
        answer.add("lng", city.get("lng"));
        return answer;
    }

    JsonObject nearestCity(double lat, double lng) {
        JsonObject best = null;
        for (JsonObject city : cities) {
            if (best == null || miles(lat, lng, num(city, "lat"), num(city, "lng")) < miles(lat, lng, num(best, "lat"), num(best, "lng"))) {
                best = city;
            }
        }
        return best;
    }

    /** GIFs with a tag starting with one of the query's words (all for no words), from offset on. */
    private JsonObject searchGifs(Req req) {
        List<String> words = new ArrayList<>();
        for (String word : req.s("q", "").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        JsonArray matches = new JsonArray();
        for (JsonObject gif : gifs) {
            boolean match = words.isEmpty();
            for (String word : words) {
                for (JsonElement tag : gif.getAsJsonArray("tags")) {
                    // A GIF matches when one of its stored tags starts with a query word. Matches
                    // keep the order of the data file, with no ranking by relevance as a real GIF
                    // search service would apply.
                    match |= tag.getAsString().startsWith(word);
                }
            }
            if (match) {
                JsonObject original = new JsonObject();
                original.addProperty("url", req.base + "/gifs/" + gif.get("id").getAsString() + ".gif");
                JsonObject images = new JsonObject();
                images.add("original", original);
                JsonObject item = new JsonObject();
                item.add("images", images);
                matches.add(item);
            }
        }
        int offset = Math.min(req.i("offset"), matches.size());
        int limit = req.s("limit") == null ? 25 : req.i("limit");
        JsonArray data = new JsonArray();
        for (int i = offset; i < matches.size() && data.size() < limit; i++) {
            data.add(matches.get(i));
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("total_count", matches.size());
        pagination.addProperty("count", data.size());
        pagination.addProperty("offset", offset);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        answer.add("pagination", pagination);
        return answer;
    }

    /** Venues within VENUE_RADIUS_MILES of "ll", nearest first, whose name contains "query". */
    private JsonObject searchVenues(Req req) {
        String[] ll = req.s("ll").split(",");
        double lat = Double.parseDouble(ll[0]);
        double lng = Double.parseDouble(ll[1]);
        String query = req.s("query", "").toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject venue : venues) {
            if (miles(lat, lng, num(venue, "lat"), num(venue, "lng")) <= VENUE_RADIUS_MILES
                    && venue.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query)) {
                found.add(venue);
            }
        }
        found.sort((a, b) -> Double.compare(miles(lat, lng, num(a, "lat"), num(a, "lng")), miles(lat, lng, num(b, "lat"), num(b, "lng"))));
        JsonArray result = new JsonArray();
        for (JsonObject venue : found) {
            JsonObject location = new JsonObject();
            location.add("address", venue.get("address"));
            location.add("lat", venue.get("lat"));
            location.add("lng", venue.get("lng"));
            JsonObject icon = new JsonObject();
            icon.addProperty("prefix", req.base + "/venues/icon/" + venue.get("category").getAsString() + "_");
            icon.addProperty("suffix", ".gif");
            JsonObject category = new JsonObject();
            category.add("name", venue.get("category"));
            category.add("icon", icon);
            JsonArray categories = new JsonArray();
            categories.add(category);
            JsonObject item = new JsonObject();
            item.add("id", venue.get("id"));
            item.add("name", venue.get("name"));
            item.add("location", location);
            item.add("categories", categories);
            result.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("venues", result);
        return answer;
    }

    /** A valid one-frame 1x1 GIF of one colour (a two-entry palette and a three-code LZW stream). */
    static byte[] gif(int rgb) {
        return new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
                (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, 0, 0, 0,
                ',', 0, 0, 0, 0, 1, 0, 1, 0, 0,
                2, 2, 0x44, 1, 0,
                ';'};
    }

    // ------------------------------------------------------------ helpers

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double num(JsonObject object, String key) {
        return object.get(key).getAsDouble();
    }

    static JsonObject find(List<JsonObject> list, String key, String value) {
        for (JsonObject object : list) {
            if (object.get(key).getAsString().equals(value)) {
                return object;
            }
        }
        return null;
    }

    private static List<JsonObject> load(String name) {
        try (Reader reader = Files.newBufferedReader(Paths.get(DATA_DIR, name), StandardCharsets.UTF_8)) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                list.add(element.getAsJsonObject());
            }
            return list;
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in data missing: " + Paths.get(DATA_DIR, name).toAbsolutePath(), e);
        }
    }

    /** Reads the query, then a form or multipart body. */
    private static Req parse(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        form(exchange.getRequestURI().getRawQuery(), req.params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1), req);
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), req.params);
        }
        return req;
    }

    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Splits the body at the boundary; parts with a filename are files, the rest fields. */
    private static void multipart(byte[] body, byte[] boundary, Req req) {
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headerStart = start + boundary.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, boundary, headerStart);
            if (headerEnd < 0 || next < 0) {
                return;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            if (headers.contains("filename=")) {
                req.files.put(name, content);
            } else {
                req.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void json(HttpExchange exchange, JsonObject answer) throws IOException {
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** A null body answers 404; images get their type from their first bytes. */
    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        if (body == null) {
            code = 404;
            body = new byte[0];
        } else if (type == null) {
            type = body.length > 3 && body[0] == 'G' ? "image/gif" : body.length > 3 && body[1] == 'P' ? "image/png" : "image/jpeg";
        }
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
