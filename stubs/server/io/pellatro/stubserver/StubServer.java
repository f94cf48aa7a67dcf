// Stand-in: a small replacement for the SDK's remote server (the API that api.Api and the manager
// app call), for the tests and the app run. It listens on localhost port 80 and answers from the
// JSON files in stubs/data/ (relative to the working directory), computing every answer from the
// request. Directions are computed in Directions.
//
// Paths:  /icons/<file>                  a PNG from stubs/data/icons/ (no api_key)
//         POST /v1/auth/signin           form email, password (users.json) -> 200 and cookie "session"; else 401
//         GET  /v1/venues                without api_key, with a session: the venues of the user's organization
//         GET  /v1/access/<key>          key of accessKeys.json -> cookie "access" (granted keys joined by ".")
//         GET  /v1/<collection>[/<id>]   venues, universes, places, placeLists, connectorPlaces, layers, styleSheets;
//                                        query filters venueId, universeId, isVisible, alias, name, organizationId,
//                                        latitudeMin/Max, longitudeMin/Max (bounding-box overlap)
//         GET  /v1/venues/<id>/universes | mainFroms | mainSearches
//         POST /v1/search, /v1/directions, /v1/distances, /v1/parse-url
// Every /v1 call but the two above needs api_key from apiKeys.json (else 401). A venue with
// "isPublic": false, and every record of it, is hidden (absent from lists, 404 by id) until an
// access key listing it was granted to the client, or the client's session is of its
// organization. A record without "universes" is in every universe. Errors are
// {"statusCode", "error", "message"}.
//
// parse-url grammar: the query string of the posted "url", with any of
//   venue=<id|alias>  place=<id|alias>  universe=<id>  floor=<n>  zoom=<n>  language=<code>
//   accessKey=<key>   accessible=true|false   from=<point>  to=<point>
// where <point> is a place id or alias, or "lat,lng,floor". With both from and to the answer also
// holds the direction between them. An unknown reference gives 404, no known parameter 400.
package io.pellatro.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    /** JVM-wide marker: Robolectric may load this class in several class loaders. */
    private static final String STARTED = "io.pellatro.stubserver.started";
    /** JVM-wide flag set by endSessions; the next request clears the sessions. */
    private static final String END_SESSIONS = "io.pellatro.stubserver.endSessions";
    /** JVM-wide flag set by setOffline; while set, every request is dropped unanswered. */
    private static final String OFFLINE = "io.pellatro.stubserver.offline";
    private static final File DATA = new File("stubs/data");
    private static final String COOKIE_TAIL = "; Path=/; Max-Age=" + 30 * 24 * 3600;

    final Map<String, List<JSONObject>> data = new HashMap<>();
    /** Session token -> signed-in user. */
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final Directions directions = new Directions(this);

    /** A refused request: its status and message. */
    static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static synchronized void ensureStarted() {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        try {
            new StubServer().start();
        } catch (Exception e) {
            throw new IllegalStateException("The stub server cannot start", e);
        }
        System.setProperty(STARTED, "true");
    }

    /** Ends every sign-in session (tests); the running server may sit in another class loader. */
    public static void endSessions() {
        System.setProperty(END_SESSIONS, "true");
    }

    /** Drops every request, as a lost network would (tests). */
    public static void setOffline(boolean offline) {
        if (offline) {
            System.setProperty(OFFLINE, "true");
        } else {
            System.clearProperty(OFFLINE);
        }
    }

    private void start() throws Exception {
        for (String name : new String[]{"venues", "universes", "places", "placeLists", "connectorPlaces",
                "layers", "styleSheets", "users", "apiKeys", "accessKeys"}) {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(new File(DATA, name + ".json").toPath()), StandardCharsets.UTF_8));
            List<JSONObject> records = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                records.add(array.getJSONObject(i));
            }
            data.put(name, records);
        }
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 80), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        // The dispatcher thread takes the daemon flag of the thread that starts it, so the server
        // never keeps the JVM alive.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                server.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private void serve(HttpExchange exchange) throws IOException {
        if (System.getProperty(OFFLINE) != null) {
            exchange.close();
            return;
        }
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Object answer = answer(exchange);
            if (answer instanceof byte[]) {
                body = (byte[]) answer;
                type = "image/png";
            } else {
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure f) {
            status = f.status;
            body = error(status, f.getMessage());
        } catch (JSONException e) {
            status = 400;
            body = error(status, e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static byte[] error(int status, String message) {
        String error = status == 400 ? "Bad Request" : status == 401 ? "Unauthorized" : "Not Found";
        try {
            return new JSONObject().put("statusCode", status).put("error", error).put("message", message)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object answer(HttpExchange exchange) throws Failure, JSONException, IOException {
        if (System.getProperties().remove(END_SESSIONS) != null) {
            sessions.clear();
        }
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/icons/")) {
            File icon = new File(new File(DATA, "icons"), new File(path.substring(7)).getName());
            if (!icon.isFile()) {
                throw new Failure(404, "No icon " + icon.getName());
            }
            return Files.readAllBytes(icon.toPath());
        }
        if (!path.startsWith("/v1/")) {
            throw new Failure(404, "No such path " + path);
        }
        String[] segments = path.substring(4).split("/");
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Map<String, String> cookies = new HashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String pair : header.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                cookies.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
            }
        }
        String body = read(exchange.getRequestBody());

        if (path.equals("/v1/auth/signin")) {
            return signIn(exchange, form(body));
        }
        JSONObject user = cookies.containsKey("session") ? sessions.get(cookies.get("session")) : null;
        // A session sees its organization's venues, private ones included.
        JSONArray venues = new JSONArray();
        Set<String> granted = new HashSet<>();
        for (JSONObject venue : data.get("venues")) {
            if (user != null && venue.optString("organizationId").equals(user.optString("organizationId"))) {
                venues.put(venue);
                granted.add(venue.getString("_id"));
            }
        }
        if (user != null && !query.containsKey("api_key") && path.equals("/v1/venues")) {
            return venues;
        }
        if (find("apiKeys", "key", query.get("api_key")) == null) {
            throw new Failure(401, "Unknown api_key");
        }
        String grantedKeys = cookies.containsKey("access") ? cookies.get("access") : "";
        for (String key : grantedKeys.split("\\.")) {
            JSONObject accessKey = find("accessKeys", "key", key);
            if (accessKey != null) {
                granted.addAll(strings(accessKey.optJSONArray("venueIds")));
            }
        }
        switch (segments[0]) {
            case "access":
                return grant(exchange, segments.length > 1 ? segments[1] : "", grantedKeys);
            case "search":
                return search(new JSONObject(body), granted);
            case "directions":
                return directions.direction(new JSONObject(body), granted);
            case "distances":
                return directions.distances(new JSONObject(body), granted);
            case "parse-url":
                return parseUrl(new JSONObject(body).getString("url"), granted);
            case "venues":
            case "universes":
            case "places":
            case "placeLists":
            case "connectorPlaces":
            case "layers":
            case "styleSheets":
                break;
            default:
                throw new Failure(404, "No such path " + path);
        }
        if (segments.length == 1) {
            JSONArray list = new JSONArray();
            for (JSONObject record : data.get(segments[0])) {
                if (matches(segments[0], record, query, granted)) {
                    list.put(record);
                }
            }
            return list;
        }
        JSONObject record = visible(segments[0], "_id", segments[1], granted);
        if (segments.length == 2) {
            return record;
        }
        if (!segments[0].equals("venues") || !Arrays.asList("universes", "mainFroms", "mainSearches").contains(segments[2])) {
            throw new Failure(404, "No such path " + path);
        }
        // The venue's universes, main froms (places) or main searches (places, place lists)
        JSONArray list = new JSONArray();
        for (String id : strings(record.optJSONArray(segments[2]))) {
            if (segments[2].equals("universes")) {
                list.put(visible("universes", "_id", id, granted));
            } else if (segments[2].equals("mainFroms") || find("places", "_id", id) != null) {
                JSONObject place = visible("places", "_id", id, granted);
                list.put(segments[2].equals("mainFroms") ? place : withClass(place, "place"));
            } else {
                list.put(withClass(visible("placeLists", "_id", id, granted), "placeList"));
            }
        }
        return list;
    }

    /** Adds the access key to the client's "access" cookie. */
    private JSONObject grant(HttpExchange exchange, String key, String grantedKeys) throws Failure, JSONException {
        JSONObject accessKey = find("accessKeys", "key", key);
        if (accessKey == null) {
            throw new Failure(404, "Unknown access key");
        }
        Set<String> keys = new LinkedHashSet<>(Arrays.asList(grantedKeys.split("\\.")));
        keys.remove("");
        keys.add(key);
        exchange.getResponseHeaders().add("Set-Cookie", "access=" + String.join(".", keys) + COOKIE_TAIL);
        return new JSONObject().put("venueIds", accessKey.getJSONArray("venueIds"));
    }

    private JSONObject signIn(HttpExchange exchange, Map<String, String> form) throws Failure, JSONException {
        JSONObject user = find("users", "email", form.get("email"));
        if (user == null || !user.optString("password").equals(form.get("password"))) {
            throw new Failure(401, "Wrong email or password");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + COOKIE_TAIL);
        return new JSONObject().put("email", user.getString("email"));
    }

    /** Venues, places and place lists whose name, alias or a translation title holds the query. */
    private JSONObject search(JSONObject params, Set<String> granted) throws JSONException {
        String text = params.optString("query").toLowerCase(Locale.ROOT);
        List<String> classes = params.has("objectClass") ? strings(params.getJSONArray("objectClass")) : null;
        Map<String, String> filter = new HashMap<>();
        for (String key : new String[]{"venueId", "organizationId", "universeId"}) {
            if (params.has(key)) {
                filter.put(key, params.getString(key));
            }
        }
        JSONArray hits = new JSONArray();
        for (String collection : new String[]{"venues", "places", "placeLists"}) {
            String objectClass = collection.substring(0, collection.length() - 1);
            if (classes != null && !classes.contains(objectClass)) {
                continue;
            }
            for (JSONObject record : data.get(collection)) {
                if (!matches(collection, record, filter, granted)
                        || (!collection.equals("venues") && !record.optBoolean("isSearchable"))) {
                    continue;
                }
                List<String> texts = new ArrayList<>(Arrays.asList(record.optString("name"), record.optString("alias")));
                JSONArray translations = record.optJSONArray("translations");
                for (int i = 0; translations != null && i < translations.length(); i++) {
                    texts.add(translations.getJSONObject(i).optString("title"));
                }
                for (String field : texts) {
                    if (field.toLowerCase(Locale.ROOT).contains(text)) {
                        hits.put(withClass(record, objectClass));
                        break;
                    }
                }
            }
        }
        return new JSONObject().put("hits", hits);
    }

    private JSONObject parseUrl(String url, Set<String> granted) throws Failure, JSONException, IOException {
        Map<String, String> params = form(url.contains("?") ? url.substring(url.indexOf('?') + 1) : null);
        JSONObject parsed = new JSONObject();
        JSONObject[] ends = new JSONObject[2];
        for (Map.Entry<String, String> param : params.entrySet()) {
            String value = param.getValue();
            switch (param.getKey()) {
                case "venue":
                    parsed.put("venue", byIdOrAlias("venues", value, granted));
                    break;
                case "place":
                    parsed.put("place", byIdOrAlias("places", value, granted));
                    break;
                case "universe":
                    parsed.put("universe", visible("universes", "_id", value, granted)).put("type", value);
                    break;
                case "floor":
                case "zoom":
                    parsed.put(param.getKey(), Double.parseDouble(value));
                    break;
                case "language":
                case "accessKey":
                    parsed.put(param.getKey(), value);
                    break;
                case "accessible":
                    parsed.put("accessibility", Boolean.parseBoolean(value));
                    break;
                case "from":
                case "to":
                    JSONObject end;
                    JSONObject point = new JSONObject();
                    if (value.contains(",")) {
                        String[] latLngFloor = value.split(",");
                        end = new JSONObject().put("objectClass", "location").put("lat", Double.parseDouble(latLngFloor[0]))
                                .put("lon", Double.parseDouble(latLngFloor[1])).put("floor", Double.parseDouble(latLngFloor[2]));
                        point.put("latitude", end.get("lat")).put("longitude", end.get("lon")).put("floor", end.get("floor"));
                    } else {
                        end = withClass(byIdOrAlias("places", value, granted), "place");
                        point.put("placeId", end.getString("_id"));
                    }
                    parsed.put(param.getKey(), end);
                    ends[param.getKey().equals("from") ? 0 : 1] = point;
                    break;
                default:
            }
        }
        if (parsed.length() == 0) {
            throw new Failure(400, "Nothing to parse in " + url);
        }
        if (ends[0] != null && ends[1] != null) {
            JSONObject options = new JSONObject().put("isAccessible", parsed.optBoolean("accessibility"));
            JSONObject request = new JSONObject().put("from", ends[0]).put("to", new JSONArray().put(ends[1])).put("options", options);
            parsed.put("direction", directions.direction(request, granted));
        }
        return parsed;
    }

    /** Whether a record passes the visibility rule and the given filters. */
    private boolean matches(String collection, JSONObject record, Map<String, String> filter, Set<String> granted) {
        if (!isVisible(collection, record, granted)) {
            return false;
        }
        List<JSONObject> venues = venuesOf(collection, record);
        String value;
        if ((value = filter.get("venueId")) != null && !anyHas(venues, "_id", value)) {
            return false;
        }
        if ((value = filter.get("organizationId")) != null && !anyHas(venues, "organizationId", value)) {
            return false;
        }
        if ((value = filter.get("universeId")) != null && (collection.equals("universes") ? !record.optString("_id").equals(value)
                : record.has("universes") && !strings(record.optJSONArray("universes")).contains(value))) {
            return false;
        }
        if ((value = filter.get("isVisible")) != null && record.optBoolean("isVisible") != Boolean.parseBoolean(value)) {
            return false;
        }
        if ((value = filter.get("alias")) != null && !value.equals(record.optString("alias"))) {
            return false;
        }
        if ((value = filter.get("name")) != null && !value.equals(record.optString("name"))) {
            return false;
        }
        // minLat, minLng, maxLat, maxLng; records without a position pass the box filter
        double[] box = {90, 180, -90, -180};
        if (record.has("geometry")) {
            include(box, record.optJSONObject("geometry").optJSONArray("coordinates"));
        } else if (record.has("latitude")) {
            box = new double[]{record.optDouble("latitude"), record.optDouble("longitude"), record.optDouble("latitude"), record.optDouble("longitude")};
        } else {
            return true;
        }
        return box[2] >= number(filter, "latitudeMin", -90) && box[0] <= number(filter, "latitudeMax", 90)
                && box[3] >= number(filter, "longitudeMin", -180) && box[1] <= number(filter, "longitudeMax", 180);
    }

    /** Widens the box to the GeoJSON coordinates (nested arrays of [lng, lat]). */
    private static void include(double[] box, JSONArray coordinates) {
        if (coordinates.opt(0) instanceof JSONArray) {
            for (int i = 0; i < coordinates.length(); i++) {
                include(box, coordinates.optJSONArray(i));
            }
        } else {
            box[0] = Math.min(box[0], coordinates.optDouble(1));
            box[1] = Math.min(box[1], coordinates.optDouble(0));
            box[2] = Math.max(box[2], coordinates.optDouble(1));
            box[3] = Math.max(box[3], coordinates.optDouble(0));
        }
    }

    private static double number(Map<String, String> filter, String key, double fallback) {
        return filter.containsKey(key) ? Double.parseDouble(filter.get(key)) : fallback;
    }

    /** The venue itself, the venues listing a universe, or the venue named by venueId. */
    private List<JSONObject> venuesOf(String collection, JSONObject record) {
        List<JSONObject> venues = new ArrayList<>();
        for (JSONObject venue : data.get("venues")) {
            if (collection.equals("venues") ? venue == record : collection.equals("universes")
                    ? strings(venue.optJSONArray("universes")).contains(record.optString("_id"))
                    : venue.optString("_id").equals(record.optString("venueId"))) {
                venues.add(venue);
            }
        }
        return venues;
    }

    /** Style sheets are shared; anything else is visible through a public or granted venue. */
    boolean isVisible(String collection, JSONObject record, Set<String> granted) {
        if (collection.equals("styleSheets")) {
            return true;
        }
        for (JSONObject venue : venuesOf(collection, record)) {
            if (venue.optBoolean("isPublic", true) || granted.contains(venue.optString("_id"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyHas(List<JSONObject> records, String key, String value) {
        for (JSONObject record : records) {
            if (value.equals(record.optString(key))) {
                return true;
            }
        }
        return false;
    }

    /** The first record whose key holds the value, or null. */
    JSONObject find(String collection, String key, String value) {
        for (JSONObject record : data.get(collection)) {
            if (record.optString(key).equals(value)) {
                return record;
            }
        }
        return null;
    }

    /** The visible record whose key holds the value; 404 otherwise. */
    JSONObject visible(String collection, String key, String value, Set<String> granted) throws Failure {
        JSONObject record = find(collection, key, value);
        if (record == null || !isVisible(collection, record, granted)) {
            throw new Failure(404, "No " + collection + " " + value);
        }
        return record;
    }

    private JSONObject byIdOrAlias(String collection, String value, Set<String> granted) throws Failure {
        return visible(collection, find(collection, "_id", value) != null ? "_id" : "alias", value, granted);
    }

    private static JSONObject withClass(JSONObject record, String objectClass) throws JSONException {
        return new JSONObject(record.toString()).put("objectClass", objectClass);
    }

    static List<String> strings(JSONArray array) {
        List<String> strings = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            strings.add(array.optString(i));
        }
        return strings;
    }

    /** Decodes a query string or form body; the first value of a name wins. */
    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                String name = URLDecoder.decode(nameValue[0], "UTF-8");
                if (!values.containsKey(name)) {
                    values.put(name, nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
                }
            }
        }
        return values;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
