// Stand-in, part of the replacement for the SDK's remote server (see StubServer): the answers of
// /directions and /distances, by plain computation. A place is reached at its entrance, else at its
// marker; a place list at whichever of its places is nearest; a position keeps its floor (0 when
// absent) and lies in the visible venue that contains it. On one floor the walk is straight; between
// floors it goes through the pair of connector places of the venue (same name, one on each floor)
// that makes the shortest walk, and with options.isAccessible STAIRS and ESCALATOR are skipped.
// Metres are haversine metres, seconds are metres at WALKING_SPEED. Waypoints are visited in the
// given order, or with options.waypointOptimize each time the nearest one next. No path: 404.
package io.pellatro.stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Directions {

    static final double WALKING_SPEED = 1.0; // metres per second
    private static final double EARTH_RADIUS = 6371000;

    private final StubServer server;

    /** One leg between two resolved points: its routes (not yet numbered) and its metres. */
    private static final class Leg {
        final JSONObject from;
        final JSONObject to;
        final List<JSONObject> routes = new ArrayList<>();
        double distance;

        Leg(JSONObject from, JSONObject to) {
            this.from = from;
            this.to = to;
        }

        Leg add(JSONObject route) {
            routes.add(route);
            distance += route.optDouble("distance");
            return this;
        }
    }

    Directions(StubServer server) {
        this.server = server;
    }

    JSONObject direction(JSONObject request, Set<String> granted) throws StubServer.Failure, JSONException {
        JSONObject options = request.optJSONObject("options");
        boolean accessible = options != null && options.optBoolean("isAccessible");
        boolean optimize = options != null && options.optBoolean("waypointOptimize");
        List<List<JSONObject>> waypoints = new ArrayList<>();
        JSONArray waypointArray = request.optJSONArray("waypoints");
        for (int i = 0; waypointArray != null && i < waypointArray.length(); i++) {
            waypoints.add(resolve(waypointArray.getJSONObject(i), granted));
        }
        List<JSONObject> at = resolve(request.getJSONObject("from"), granted);
        List<Leg> legs = new ArrayList<>();
        while (!waypoints.isEmpty()) {
            int next = 0;
            for (int i = 1; optimize && i < waypoints.size(); i++) {
                if (metres(shortest(at, waypoints.get(i), accessible)) < metres(shortest(at, waypoints.get(next), accessible))) {
                    next = i;
                }
            }
            legs.add(found(shortest(at, waypoints.remove(next), accessible)));
            at = Collections.singletonList(legs.get(legs.size() - 1).to);
        }
        List<JSONObject> targets = new ArrayList<>();
        JSONArray to = request.getJSONArray("to");
        for (int i = 0; i < to.length(); i++) {
            targets.addAll(resolve(to.getJSONObject(i), granted));
        }
        legs.add(found(shortest(at, targets, accessible)));
        JSONObject direction = assemble(legs);
        if (legs.size() > 1) {
            JSONArray points = new JSONArray();
            JSONArray subdirections = new JSONArray();
            for (int i = 0; i < legs.size(); i++) {
                if (i < legs.size() - 1) {
                    points.put(legs.get(i).to);
                }
                subdirections.put(assemble(Collections.singletonList(legs.get(i))));
            }
            direction.put("waypoints", points).put("subdirections", subdirections);
        }
        return direction;
    }

    /** One entry per reachable target, in request order. */
    JSONObject distances(JSONObject request, Set<String> granted) throws StubServer.Failure, JSONException {
        JSONObject options = request.optJSONObject("options");
        boolean accessible = options != null && options.optBoolean("isAccessible");
        List<JSONObject> from = resolve(request.getJSONObject("from"), granted);
        JSONArray distances = new JSONArray();
        JSONArray to = request.getJSONArray("to");
        for (int i = 0; i < to.length(); i++) {
            Leg leg = shortest(from, resolve(to.getJSONObject(i), granted), accessible);
            if (leg != null) {
                distances.put(new JSONObject().put("to", leg.to).put("distance", leg.distance)
                        .put("traveltime", leg.distance / WALKING_SPEED));
            }
        }
        return new JSONObject().put("from", from.get(0)).put("distances", distances);
    }

    /** The point(s) a request point stands for: latitude, longitude, floor, venueId and the asked ids. */
    private List<JSONObject> resolve(JSONObject point, Set<String> granted) throws StubServer.Failure, JSONException {
        List<JSONObject> points = new ArrayList<>();
        if (point.has("placeListId")) {
            JSONObject list = server.visible("placeLists", "_id", point.getString("placeListId"), granted);
            for (String placeId : StubServer.strings(list.getJSONArray("placeIds"))) {
                JSONObject member = resolve(new JSONObject().put("placeId", placeId), granted).get(0);
                points.add(member.put("placeListId", list.getString("_id")));
            }
        } else if (point.has("placeId")) {
            JSONObject place = server.visible("places", "_id", point.getString("placeId"), granted);
            JSONObject at = place.has("entrance") ? place.getJSONObject("entrance") : place.getJSONObject("marker");
            points.add(new JSONObject().put("latitude", at.getDouble("latitude")).put("longitude", at.getDouble("longitude"))
                    .put("floor", place.getDouble("floor")).put("venueId", place.getString("venueId"))
                    .put("placeId", place.getString("_id")));
        } else {
            double latitude = point.getDouble("latitude");
            double longitude = point.getDouble("longitude");
            String venueId = point.optString("venueId");
            for (JSONObject venue : server.data.get("venues")) {
                if (venueId.isEmpty() && server.isVisible("venues", venue, granted)
                        && inside(venue.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0), latitude, longitude)) {
                    venueId = venue.getString("_id");
                }
            }
            points.add(new JSONObject().put("latitude", latitude).put("longitude", longitude)
                    .put("floor", point.optDouble("floor", 0)).put("venueId", venueId));
        }
        return points;
    }

    /** Ray casting over a GeoJSON ring of [lng, lat]. */
    private static boolean inside(JSONArray ring, double latitude, double longitude) throws JSONException {
        boolean inside = false;
        for (int i = 0, j = ring.length() - 1; i < ring.length(); j = i++) {
            double latI = ring.getJSONArray(i).getDouble(1), lngI = ring.getJSONArray(i).getDouble(0);
            double latJ = ring.getJSONArray(j).getDouble(1), lngJ = ring.getJSONArray(j).getDouble(0);
            if ((latI > latitude) != (latJ > latitude) && longitude < (lngJ - lngI) * (latitude - latI) / (latJ - latI) + lngI) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** The shortest leg from any start to any end, or null when none is walkable. */
    private Leg shortest(List<JSONObject> starts, List<JSONObject> ends, boolean accessible) throws JSONException {
        Leg best = null;
        for (JSONObject start : starts) {
            for (JSONObject end : ends) {
                Leg leg = walk(start, end, accessible);
                if (leg != null && (best == null || leg.distance < best.distance)) {
                    best = leg;
                }
            }
        }
        return best;
    }

    private Leg walk(JSONObject a, JSONObject b, boolean accessible) throws JSONException {
        String venueId = a.getString("venueId");
        if (!venueId.equals(b.getString("venueId"))) {
            return null;
        }
        double floorA = a.getDouble("floor");
        double floorB = b.getDouble("floor");
        if (floorA == floorB) {
            return new Leg(a, b).add(route(floorA, a, b));
        }
        Leg best = null;
        List<JSONObject> connectors = server.data.get("connectorPlaces");
        for (JSONObject up : connectors) {
            String type = up.getString("type");
            if (!up.getString("venueId").equals(venueId) || up.getDouble("floor") != floorA
                    || accessible && (type.equals("STAIRS") || type.equals("ESCALATOR"))) {
                continue;
            }
            for (JSONObject down : connectors) {
                if (down.getString("venueId").equals(venueId) && down.getString("name").equals(up.getString("name"))
                        && down.getDouble("floor") == floorB) {
                    Leg leg = new Leg(a, b).add(route(floorA, a, up).put("toFloor", floorB).put("connectorTypeTo", type))
                            .add(route(floorB, down, b).put("fromFloor", floorA).put("connectorTypeFrom", type));
                    if (best == null || leg.distance < best.distance) {
                        best = leg;
                    }
                }
            }
        }
        return best;
    }

    private static JSONObject route(double floor, JSONObject p, JSONObject q) throws JSONException {
        JSONArray path = new JSONArray()
                .put(new JSONArray().put(p.getDouble("latitude")).put(p.getDouble("longitude")))
                .put(new JSONArray().put(q.getDouble("latitude")).put(q.getDouble("longitude")));
        return new JSONObject().put("floor", floor).put("path", path).put("bounds", bounds(path))
                .put("distance", metres(p.getDouble("latitude"), p.getDouble("longitude"), q.getDouble("latitude"), q.getDouble("longitude")));
    }

    /** The direction over the legs: routes numbered from start to end, sums and bounds. */
    private static JSONObject assemble(List<Leg> legs) throws JSONException {
        List<JSONObject> routes = new ArrayList<>();
        JSONArray points = new JSONArray();
        double distance = 0;
        for (Leg leg : legs) {
            for (JSONObject route : leg.routes) {
                routes.add(new JSONObject(route.toString()));
            }
            distance += leg.distance;
        }
        double left = distance;
        for (int i = 0; i < routes.size(); i++) {
            JSONObject route = routes.get(i);
            route.put("isStart", i == 0).put("isEnd", i == routes.size() - 1).put("timeToEnd", left / WALKING_SPEED);
            left -= route.getDouble("distance");
            JSONArray path = route.getJSONArray("path");
            for (int j = 0; j < path.length(); j++) {
                points.put(path.get(j));
            }
        }
        return new JSONObject().put("from", legs.get(0).from).put("to", legs.get(legs.size() - 1).to)
                .put("distance", distance).put("traveltime", distance / WALKING_SPEED)
                .put("route", new JSONArray(routes)).put("bounds", bounds(points));
    }

    /** [minLat, minLng, maxLat, maxLng] of a path of [lat, lng]. */
    private static JSONArray bounds(JSONArray path) throws JSONException {
        double[] box = {90, 180, -90, -180};
        for (int i = 0; i < path.length(); i++) {
            double latitude = path.getJSONArray(i).getDouble(0);
            double longitude = path.getJSONArray(i).getDouble(1);
            box[0] = Math.min(box[0], latitude);
            box[1] = Math.min(box[1], longitude);
            box[2] = Math.max(box[2], latitude);
            box[3] = Math.max(box[3], longitude);
        }
        return new JSONArray().put(box[0]).put(box[1]).put(box[2]).put(box[3]);
    }

    private static double metres(Leg leg) {
        return leg == null ? Double.POSITIVE_INFINITY : leg.distance;
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }

    private static Leg found(Leg leg) throws StubServer.Failure {
        if (leg == null) {
            throw new StubServer.Failure(404, "No path between these points");
        }
        return leg;
    }
}
