/*
 * Turns venues, places, connector places and route paths into GeoJSON, as text or as JSONObjects.
 * Point features come from toPointGeometry and carry marker-symbol, title and id properties; place
 * polygons reuse each place's stored geometry JSON with its fill and stroke values; routes become
 * LineString features with empty properties. The collection builders filter items by marker, icon
 * or shape display settings and check the thread's interrupt flag between items, so a cancelled
 * build stops early. Every method is static and no state is kept between calls.
 */
package io.pellatro.mapwizeformapbox.api.internal;

import com.mapbox.mapboxsdk.geometry.LatLng;

import io.pellatro.mapwizeformapbox.model.ConnectorPlace;
import io.pellatro.mapwizeformapbox.model.Place;
import io.pellatro.mapwizeformapbox.model.Route;
import io.pellatro.mapwizeformapbox.model.Venue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJSONBuilder {

    /**
     * GeoJSON puts longitude first: LatLng(48.85, 2.35) gives coordinates [2.35, 48.85]. A null
     * latLng throws, so callers must pass a set position.
     */
    private static JSONObject toPointGeometry(LatLng latLng) throws JSONException {
        JSONObject geometry = new JSONObject();
        geometry.accumulate("type", "Point");
        JSONArray coordinates = new JSONArray();
        coordinates.put(latLng.getLongitude());
        coordinates.put(latLng.getLatitude());

        geometry.accumulate("coordinates", coordinates);
        return geometry;
    }

    /**
     * Connector features carry the icon URL as marker-symbol, an empty title and the connector id.
     */
    private static JSONObject toConnectorFeature(ConnectorPlace connectorPlace, String locale) throws JSONException {
        JSONObject feature = new JSONObject();
        feature.accumulate("type", "Feature");
        feature.accumulate("geometry", toPointGeometry(connectorPlace.getCoordinates()));

        JSONObject properties = new JSONObject();
        properties.accumulate("marker-symbol", connectorPlace.getIconUrl());

        properties.accumulate("title", "");
        properties.accumulate("id", connectorPlace.getId());
        feature.accumulate("properties", properties);
        return feature;
    }

    /**
     * The title comes from the place's translation for the given locale and the marker symbol from
     * the marker URL of its current style.
     */
    private static JSONObject toPlaceFeature(Place place, String locale) throws JSONException {
        JSONObject feature = new JSONObject();
        feature.accumulate("type", "Feature");
        feature.accumulate("geometry", toPointGeometry(place.getMarker()));

        JSONObject properties = new JSONObject();

        properties.accumulate("marker-symbol", place.getCurrentStyle().getMarkerUrl());

        properties.accumulate("title", place.getTranslation(locale).getTitle());
        properties.accumulate("id", place.getId());
        feature.accumulate("properties", properties);
        return feature;
    }

    /**
     * Builds one venue point feature with its icon, its translated title for the locale and its
     * id; venue.getMarker() must be non-null because toPointGeometry reads its coordinates.
     */
    static public JSONObject getFeature(Venue venue, String locale) throws JSONException {
        JSONObject feature = new JSONObject();
        feature.accumulate("type", "Feature");
        feature.accumulate("geometry", toPointGeometry(venue.getMarker()));

        JSONObject properties = new JSONObject();

        properties.accumulate("marker-symbol", venue.getIcon());

        properties.accumulate("title", venue.getTranslation(locale).getTitle());

        properties.accumulate("id", venue.getId());

        feature.accumulate("properties", properties);
        return feature;
    }


    /**
     * Skips any venue equal to selectedVenue and any venue with no marker, so the marker
     * precondition of getFeature holds. An empty list gives a collection whose features array is
     * empty.
     */
    static public String getGeoJsonFromVenues(List<Venue> venues, Venue selectedVenue, String locale) throws JSONException {
        JSONObject object = new JSONObject();
        object.accumulate("type", "FeatureCollection");

        JSONArray theFeatures = new JSONArray();
        for (Venue venue : venues) {
            if (!venue.equals(selectedVenue) && venue.getMarker() != null) {
                JSONObject feature = GeoJSONBuilder.getFeature(venue, locale);
                theFeatures.put(feature);
            }
        }

        object.accumulate("features", theFeatures);

        return object.toString();
    }


    /**
     * The place's geometry string is parsed as a JSON object, so a string that is not a JSON
     * object throws JSONException. Properties carry the id plus the fill and stroke colors and
     * opacities.
     */
    static public JSONObject getGeoJsonObjectPolygonFromPlace(Place place) throws JSONException {
        JSONObject feature = new JSONObject();
        feature.accumulate("type", "Feature");

        // Geometry
        JSONObject geometry = new JSONObject(place.getGeometryAsString());
        feature.accumulate("geometry", geometry);

        // Properties
        JSONObject properties = new JSONObject();
        properties.accumulate("id", place.getId());
        properties.accumulate("fillColor", place.getFillColor());
        properties.accumulate("fillOpacity", place.getFillOpacity());
        properties.accumulate("strokeColor", place.getStrokeColor());
        properties.accumulate("strokeOpacity", place.getStrokeOpacity());

        feature.accumulate("properties", properties);
        return feature;
    }

    /**
     * A single feature with only the id property, returned as text; unlike
     * getGeoJsonObjectPolygonFromPlace it has no color or opacity properties.
     */
    static public String getGeoJsonPolygonFromPlace(Place place) throws JSONException {
        JSONObject object = new JSONObject();
        object.accumulate("type", "Feature");

        JSONObject geometry = new JSONObject(place.getGeometryAsString());
        object.accumulate("geometry", geometry);

        JSONObject properties = new JSONObject();
        properties.accumulate("id", place.getId());
        object.accumulate("properties", properties);

        return object.toString();
    }

    /**
     * Only places whose current style has shape display turned on are included, in list order.
     */
    static public String getGeoJsonPolygonFromPlaces(List<Place> places) throws JSONException {
        JSONObject geoJsonObject = new JSONObject();
        geoJsonObject.accumulate("type", "FeatureCollection");

        JSONArray theFeatures = new JSONArray();
        for (Place place : places) {
            // Stop early if the building thread was interrupted
            if (Thread.currentThread().isInterrupted()) {
                // The "features" key is added only after the loop, so an interrupted build returns
                // a collection with a type and no features, dropping any places already converted.
                return geoJsonObject.toString();
            }
            if (place.getCurrentStyle().getShapeDisplay()) {
                JSONObject jsonPlace = getGeoJsonObjectPolygonFromPlace(place);
                theFeatures.put(jsonPlace);
            }
        }

        geoJsonObject.accumulate("features", theFeatures);

        return geoJsonObject.toString();
    }

    /**
     * Places come first, then connector places, each in list order. A place is kept only when its
     * style has a marker URL and marker display on; a connector only when it has an icon URL.
     */
    static public String getGeoJsonSymbolFromPlacesAndConnectorPlaces(List<Place> places, List<ConnectorPlace> connectorPlaces, String locale) throws JSONException {
        JSONObject object = new JSONObject();
        object.accumulate("type", "FeatureCollection");

        JSONArray theFeatures = new JSONArray();

        for (Place place : places) {
            // Stop early if the building thread was interrupted
            if (Thread.currentThread().isInterrupted()) {
                return object.toString();
            }
            if (place.getCurrentStyle().getMarkerUrl() != null && place.getCurrentStyle().getMarkerDisplay()) {
                JSONObject feature = toPlaceFeature(place, locale);
                theFeatures.put(feature);
            }
        }

        for (ConnectorPlace connectorPlace : connectorPlaces) {
            // Stop early if the building thread was interrupted
            if (Thread.currentThread().isInterrupted()) {
                // As in the place loop, an interrupted build returns text with no "features" key,
                // even if some features were already built.
                return object.toString();
            }
            if (connectorPlace.getIconUrl() != null) {
                JSONObject feature = toConnectorFeature(connectorPlace, locale);
                theFeatures.put(feature);
            }
        }

        object.accumulate("features", theFeatures);

        return object.toString();
    }

    /**
     * One LineString feature per route, taken from route.getPath() with longitude before latitude;
     * a route with an empty path gives a LineString with no coordinates. Returns a JSONObject,
     * where getRoutes returns text.
     */
    static public JSONObject getRoute(List<Route> routes) throws JSONException {
        JSONObject object = new JSONObject();
        object.accumulate("type", "FeatureCollection");

        JSONArray theFeatures = new JSONArray();
        for (Route route : routes) {

            JSONObject geometryObject = new JSONObject();
            geometryObject.accumulate("type", "LineString");

            JSONArray theCoordinates = new JSONArray();
            for (LatLng latLng : route.getPath()) {
                JSONArray theCoordinate = new JSONArray();
                theCoordinate.put(latLng.getLongitude());
                theCoordinate.put(latLng.getLatitude());
                theCoordinates.put(theCoordinate);
            }
            geometryObject.accumulate("coordinates", theCoordinates);

            JSONObject theFeature = new JSONObject();
            theFeature.accumulate("type", "Feature");
            theFeature.accumulate("geometry", geometryObject);
            theFeature.accumulate("properties", new JSONObject());
            theFeatures.put(theFeature);
        }
        object.accumulate("features", theFeatures);
        return object;
    }

    /**
     * Wraps one path as a LineString feature with empty properties; getRoutes calls it once per
     * path.
     */
    static public JSONObject getRouteInList(List<LatLng> path) throws JSONException {
        JSONObject geometryObject = new JSONObject();
        geometryObject.accumulate("type", "LineString");

        JSONArray theCoordinates = new JSONArray();
        for (LatLng latLng : path) {
            JSONArray theCoordinate = new JSONArray();
            theCoordinate.put(latLng.getLongitude());
            theCoordinate.put(latLng.getLatitude());
            theCoordinates.put(theCoordinate);
        }

        geometryObject.accumulate("coordinates", theCoordinates);
        JSONObject theFeature = new JSONObject();
        theFeature.accumulate("type", "Feature");

        theFeature.accumulate("geometry", geometryObject);
        theFeature.accumulate("properties", new JSONObject());
        return theFeature;
    }

    /**
     * Each inner list becomes one feature, in order: two paths give a FeatureCollection holding
     * two LineString features, and an empty outer list gives an empty features array.
     */
    static public String getRoutes(List<List<LatLng>> paths) throws JSONException {
        JSONObject object = new JSONObject();
        object.accumulate("type", "FeatureCollection");

        JSONArray theFeatures = new JSONArray();
        for (List<LatLng> latLngs : paths) {
            theFeatures.put(getRouteInList(latLngs));
        }
        object.accumulate("features", theFeatures);
        return object.toString();
    }
}
