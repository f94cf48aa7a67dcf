/*
 * Builds the JSON body of a direction request from a DirectionRequest: the start point, the
 * destination and waypoint lists as point objects, and an options object with the three flags.
 * toDirectionRequestJson calls toPointJson for the start point and toJsonArray for each list, and
 * toJsonArray calls toPointJson once per entry. Null inputs give null results, and org.json
 * removes a key when put is given null, so those keys are left out of the body.
 */
package io.pellatro.mapwizeformapbox.api;

import io.pellatro.mapwizeformapbox.model.DirectionPointWrapper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DirectionRequestJson {

    /**
     * Keeps list order; a null list returns null rather than an empty array, so the matching key
     * is omitted, while an empty list is sent as [].
     */
    static JSONArray toJsonArray(List<DirectionPointWrapper> points) throws JSONException {
        JSONArray array;
        if (points == null) {
            array = null;
        } else {
            array = new JSONArray();
            for (DirectionPointWrapper point : points) {
                array.put(toPointJson(point));
            }
        }
        return array;
    }

    /**
     * Writes the from, to and waypoints keys plus an "options" object. "options" is always present
     * with all three flags, even when they are false.
     */
    static JSONObject toDirectionRequestJson(DirectionRequest request) throws JSONException {
        JSONObject object = new JSONObject();

        // A null from point makes toPointJson return null, so "from" is then absent from the body.
        JSONObject fromObject = toPointJson(request.getFrom());
        object.put("from", fromObject);

        JSONArray toArray = toJsonArray(request.getTo());
        object.put("to", toArray);

        JSONArray waypointsArray = toJsonArray(request.getWaypoints());
        object.put("waypoints", waypointsArray);

        JSONObject options = new JSONObject();
        options.put("isAccessible", request.isAccessible());
        options.put("waypointOptimize", request.isWaypointOptimize());
        options.put("optimized", request.isOptimized());
        object.put("options", options);
        return object;
    }

    /**
     * Each coordinate is written under several key names: latitude as "latitude" and "lat",
     * longitude as "longitude", "lon" and "lng". Every other field appears only when non-null, so
     * a point with just a placeId gives an object holding only "placeId".
     */
    static JSONObject toPointJson(DirectionPointWrapper point) throws JSONException {
        JSONObject pointObject;
        if (point == null) {
            pointObject = null;
        } else {
            pointObject = new JSONObject();

            if (point.getLatitude() != null) {
                pointObject.put("latitude", point.getLatitude());
                pointObject.put("lat", point.getLatitude());
            }
            if (point.getLongitude() != null) {
                pointObject.put("longitude", point.getLongitude());
                pointObject.put("lon", point.getLongitude());
                pointObject.put("lng", point.getLongitude());
            }
            if (point.getFloor() != null) {
                pointObject.put("floor", point.getFloor());
            }
            if (point.getPlaceId() != null) {
                pointObject.put("placeId", point.getPlaceId());
            }
            if (point.getPlaceListId() != null) {
                pointObject.put("placeListId", point.getPlaceListId());
            }
            if (point.getVenueId() != null) {
                pointObject.put("venueId", point.getVenueId());
            }
        }
        return pointObject;
    }
}
