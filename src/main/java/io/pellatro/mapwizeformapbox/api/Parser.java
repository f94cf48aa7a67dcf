/*
 * Turns JSON text from the Pellatro API into model objects: venues, places, place lists, layers,
 * style sheets, universes, connector places, directions, distance responses, geometries, search
 * hits and parsed URL payloads. The String entry points build a JSONObject or JSONArray and hand
 * it to a private JSONObject overload. Those overloads call shared helpers for universes,
 * translations, LatLngFloor markers, bounds and direction points. The class keeps no state, so
 * calls can run in any order. Missing required keys and wrongly typed values raise JSONException
 * from org.json, while optional keys fall back to defaults, null or empty lists as each method
 * chooses.
 */
package io.pellatro.mapwizeformapbox.api;

import android.location.Location;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import io.indoorlocation.core.IndoorLocation;
import io.pellatro.mapwizeformapbox.model.ConnectorPlace;
import io.pellatro.mapwizeformapbox.model.Direction;
import io.pellatro.mapwizeformapbox.model.DirectionPoint;
import io.pellatro.mapwizeformapbox.model.DirectionPointWrapper;
import io.pellatro.mapwizeformapbox.model.DirectionPointWrapperAndDistance;
import io.pellatro.mapwizeformapbox.model.DistanceResponse;
import io.pellatro.mapwizeformapbox.model.LatLngFloor;
import io.pellatro.mapwizeformapbox.model.Layer;
import io.pellatro.mapwizeformapbox.model.ParsedUrlObject;
import io.pellatro.mapwizeformapbox.model.PellatroObject;
import io.pellatro.mapwizeformapbox.model.Place;
import io.pellatro.mapwizeformapbox.model.PlaceList;
import io.pellatro.mapwizeformapbox.model.Route;
import io.pellatro.mapwizeformapbox.model.StyleClass;
import io.pellatro.mapwizeformapbox.model.StyleSheet;
import io.pellatro.mapwizeformapbox.model.Translation;
import io.pellatro.mapwizeformapbox.model.Universe;
import io.pellatro.mapwizeformapbox.model.Venue;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for json coming from Pellatro API
 */

public final class Parser {
    /**
     * Builds one style class from a single entry of a style sheet's "style" map. The id is the
     * sheet id joined to the class name with no separator, so sheet "s1" and class "room" give
     * "s1room". Missing opacities and stroke width default to 1.0, and missing colors come back as
     * empty strings from optString.
     */
    private static StyleClass parseStyleClass(String styleSheetId, String name, JSONObject json) throws JSONException {
        String uniqId = styleSheetId + name;
        String fillColor = json.optString("fillColor");
        String strokeColor = json.optString("strokeColor");
        Double fillOpacity = json.optDouble("fillOpacity", 1.0);
        Double strokeOpacity = json.optDouble("strokeOpacity", 1.0);
        Double strokeWidth = json.optDouble("strokeWidth", 1.0);
        return new StyleClass(uniqId, name, fillOpacity.floatValue(), fillColor, strokeOpacity.floatValue(), strokeWidth.floatValue(), strokeColor);
    }

    /**
     * Requires _id, name, alias, defaultLanguage and supportedLanguages, so any of these missing
     * throws. Every other field is optional: absent booleans become false, an absent marker or
     * defaultCenter becomes null, and absent universes or translations give null lists rather than
     * empty ones.
     */
    private static Venue parseVenue(JSONObject json) throws JSONException {
        String id = json.getString("_id");
        String name = json.getString("name");
        String alias = json.getString("alias");
        String defaultLanguage = json.getString("defaultLanguage");

        JSONArray supportedLanguagesArray = json.getJSONArray("supportedLanguages");
        List<String> supportedLanguages = new ArrayList<>();

        for(int i = 0; i < supportedLanguagesArray.length(); i++){
            supportedLanguages.add(supportedLanguagesArray.getString(i));
        }

        // The fallback icon is applied twice. optString returns it only when the key is absent, so
        // the next check also covers a JSON null that comes back as the text "null", and an empty
        // string.
        String icon = json.optString("icon", "https://mapwizecdn2.azureedge.net/sdk/pellatro.js/images/venue-50.png");
        if ("null".equals(icon) || "".equals(icon)) {
            icon = "https://mapwizecdn2.azureedge.net/sdk/pellatro.js/images/venue-50.png";
        }

        LatLngFloor marker = parseLatLngFloor(json.optJSONObject("marker"));
        LatLngFloor defaultCenter = parseLatLngFloor(json.optJSONObject("defaultCenter"));
        Double defaultZoom = null;
        // isNull is true both for an absent key and for an explicit JSON null, so in either case
        // the zoom stays null instead of throwing from getDouble.
        if (!json.isNull("defaultZoom")) {
            defaultZoom = json.getDouble("defaultZoom");
        }

        // Stores the geometry as its JSON text, not as a parsed Geometry. An absent or null
        // geometry leaves the field null.
        String geometry = json.isNull("geometry") ? null : json.optJSONObject("geometry").toString();
        List<Universe> universes = parseUniverses(json.optJSONArray("universes"));
        List<Translation> translations = parseTranslations(json.optJSONArray("translations"));
        Boolean published = json.optBoolean("isPublished");
        Boolean areQrcodesDeployed = json.optBoolean("areQrcodesDeployed");
        Boolean areIbeaconsDeployed = json.optBoolean("areIbeaconsDeployed");
        Date updated;
        // Only the leading part of the text must match the pattern, so a timestamp with trailing
        // milliseconds and a zone suffix still parses. It is read in the device's default time
        // zone. A missing or malformed value gives an empty or unmatched string, which throws
        // ParseException, and the current time is used instead.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            updated = formatter.parse(json.optString("updated"));
        } catch (ParseException e) {
            updated = new Date();
        }
        JSONObject data = json.optJSONObject("data");

        JSONObject indoorLocationProviders = json.optJSONObject("indoorLocationProviders");

        return new Venue(id, name, alias, defaultLanguage, supportedLanguages, icon, marker, defaultCenter,
                defaultZoom, geometry, universes, translations, published, areQrcodesDeployed, areIbeaconsDeployed, updated, data, indoorLocationProviders);
    }

    /**
     * Parses a JSON array of venue objects in array order. One bad element throws and aborts the
     * whole list.
     */
    static List<Venue> parseVenues(String jsonString) throws JSONException {
        List<Venue> venues = new ArrayList<>();
        JSONArray array = new JSONArray(jsonString);
        for (int i = 0; i < array.length(); i++) {
            venues.add(parseVenue(array.getJSONObject(i)));
        }
        return  venues;
    }

    /**
     * Walks every key of the style map. Each value must itself be a JSON object, or getJSONObject
     * throws. The list follows the map's key iteration order, which org.json does not tie to the
     * order in the source text.
     */
    private static List<StyleClass> parseStyleClasses(String styleSheetId, JSONObject json) throws JSONException {
        List<StyleClass> styleClasses = new ArrayList<>();
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            StyleClass styleClass = parseStyleClass(styleSheetId, key, json.getJSONObject(key));
            styleClasses.add(styleClass);
        }
        return styleClasses;
    }

    /**
     * A null array gives null, not an empty list. Callers that pass optJSONArray therefore forward
     * "no translations" as null.
     */
    private static List<Translation> parseTranslations(JSONArray json) throws JSONException {
        if (json == null) {
            return null;
        }
        List<Translation> translations = new ArrayList<>();

        for (int i = 0; i < json.length(); i++) {
            // optJSONObject yields null for an element that is not an object, and parseTranslation
            // passes that null through, so the list can hold null entries.
            translations.add(parseTranslation(json.optJSONObject(i)));
        }

        return translations;
    }

    /**
     * Requires _id, venueId, name, alias, placeType with a nested style, and the four
     * latitude/longitude extremes. The visual style is resolved in two layers: defaults come from
     * the place type's style, and the place's own style overrides them field by field.
     */
    private static Place parsePlace(JSONObject json) throws JSONException {
        String id = json.getString("_id");

        String venueId = json.getString("venueId");

        String name = json.getString("name");

        String alias = json.getString("alias");
        JSONObject placeType = json.getJSONObject("placeType");

        JSONObject placeTypeStyle = placeType.getJSONObject("style");
        // These are the place-type defaults. Missing colors and marker URL stay null, marker
        // display defaults to true, and the stroke width and both opacities default to 0.
        String icon = placeTypeStyle.optString("markerUrl", null);
        String fillColor = placeTypeStyle.optString("fillColor", null);
        String strokeColor = placeTypeStyle.optString("strokeColor", null);
        Boolean markerDisplay = placeTypeStyle.optBoolean("markerDisplay", true);
        Integer strokeWidth = placeTypeStyle.optInt("strokeWidth", 0);
        Double fillOpacity = placeTypeStyle.optDouble("fillOpacity", 0);
        Double strokeOpacity = placeTypeStyle.optDouble("strokeOpacity", 0);

        // An override applies only when the key is present and not null, and for string fields
        // only when the value is also non-empty. Override colors are lowercased while place-type
        // colors are kept as given. For example, a type fill of "#FF0000" with a place fill of
        // "#00AA00" gives "#00aa00", and an empty place fill keeps "#FF0000".
        JSONObject style = json.optJSONObject("style");
        if (style != null) {
            if (!style.isNull("markerUrl") && !style.getString("markerUrl").equals("")) {
                icon = style.getString("markerUrl");
            }
            if (!style.isNull("fillColor") && !style.getString("fillColor").equals("")) {
                fillColor = style.getString("fillColor").toLowerCase();
            }
            if (!style.isNull("strokeColor") && !style.getString("strokeColor").equals("")) {
                strokeColor = style.getString("strokeColor").toLowerCase();
            }
            if (!style.isNull("markerDisplay")) {
                markerDisplay = style.getBoolean("markerDisplay");
            }
            if (!style.isNull("strokeWidth")) {
                strokeWidth = style.getInt("strokeWidth");
            }
            if (!style.isNull("fillOpacity")) {
                fillOpacity = style.getDouble("fillOpacity");
            }
            if (!style.isNull("strokeOpacity")) {
                strokeOpacity = style.getDouble("strokeOpacity");
            }
        }

        Double latitudeMin = json.getDouble("latitudeMin");
        Double latitudeMax = json.getDouble("latitudeMax");
        Double longitudeMin = json.getDouble("longitudeMin");
        Double longitudeMax = json.getDouble("longitudeMax");

        List<Universe> universes = parseUniverses(json.optJSONArray("universes"));
        List<Translation> translations = parseTranslations(json.optJSONArray("translations"));

        Boolean published = json.optBoolean("isPublished");
        Boolean isSearchable = json.optBoolean("isSearchable");
        Boolean isVisible = json.optBoolean("isVisible");
        Boolean isClickable = json.optBoolean("isClickable");

        // Tags are optional. When the array is absent the result is an empty list rather than
        // null.
        JSONArray tagsJSONArray = json.optJSONArray("tags");
        List<String> tags = new ArrayList<>();
        if (tagsJSONArray != null) {
            for (int i = 0; i < tagsJSONArray.length(); i++){
                tags.add(tagsJSONArray.getString(i));
            }
        }

        String placeTypeId = json.optString("placeTypeId");

        // Without a value, optInt gives 0 for order and optDouble gives NaN for floor, so a place
        // with no floor carries NaN rather than null.
        Integer order = json.optInt("order");
        Double floor = json.optDouble("floor");

        LatLngFloor marker = parseLatLngFloor(json.optJSONObject("marker"));
        LatLngFloor entrance = parseLatLngFloor(json.optJSONObject("entrance"));

        String geometry = json.isNull("geometry") ? null : json.optJSONObject("geometry").toString();

        JSONObject data = json.optJSONObject("data");

        return new Place(id, venueId, name, alias, icon, fillColor,
                strokeColor, fillOpacity, strokeOpacity, strokeWidth, order, floor, placeTypeId, published, isSearchable, isVisible,
                isClickable, tags, marker, entrance, geometry, universes, translations, latitudeMin,
                latitudeMax, longitudeMin, longitudeMax, markerDisplay, data);
    }

    /**
     * Parses a single venue from its JSON text through the same object parser used by the list,
     * search and URL paths.
     */
    static Venue parseVenue(String jsonString) throws JSONException {
        return parseVenue(new JSONObject(jsonString));
    }

    /**
     * Universe entries here are plain id strings, so each Universe gets an empty name. The full
     * id-and-name form is handled by parseUniverse.
     */
    private static List<Universe> parseUniverses(JSONArray json) throws JSONException {
        if (json == null) {
            return null;
        }
        List<Universe> universes = new ArrayList<>();

        for (int i = 0; i < json.length(); i++) {
            universes.add(new Universe(json.getString(i), ""));
        }
        return universes;
    }

    /**
     * Reads a flat four-number array as south latitude, west longitude, north latitude and east
     * longitude, and widens each side by 0.001 degrees. For example, [48.0, 2.0, 48.1, 2.1]
     * becomes the box from (47.999, 1.999) to (48.101, 2.101). Fewer than four numbers makes
     * getDouble throw.
     */
    private static LatLngBounds parseBounds(JSONArray json) throws JSONException {
        LatLng southwest = new LatLng(json.getDouble(0) - 0.001, json.getDouble(1) - 0.001);
        LatLng northeast = new LatLng(json.getDouble(2) + 0.001, json.getDouble(3) + 0.001);

        return new LatLngBounds.Builder()
                .include(southwest)
                .include(northeast)
                .build();
    }

    /**
     * Only _id is required. Title, subtitle, details and language default to empty strings when
     * absent.
     */
    private static Translation parseTranslation(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        String id = json.getString("_id");
        String title = json.optString("title");
        String subTitle = json.optString("subTitle");
        String details = json.optString("details");
        String language = json.optString("language");

        return new Translation(id, title, subTitle, details, language);
    }

    /**
     * Parses a JSON array of place objects in order. The first invalid element throws for the
     * whole call.
     */
    static List<Place> parsePlaces(String jsonString) throws JSONException {
        List<Place> places = new ArrayList<>();
        JSONArray array = new JSONArray(jsonString);
        for (int i = 0; i < array.length(); i++) {
            places.add(parsePlace(array.getJSONObject(i)));
        }
        return  places;
    }

    /**
     * Only latitude and longitude are read, and a missing coordinate becomes NaN through
     * optDouble. The floor is always null here, whatever the input holds.
     */
    private static LatLngFloor parseLatLngFloor(JSONObject jsonObject){
        if (jsonObject != null) {
            double lat = jsonObject.optDouble("latitude");
            double lng = jsonObject.optDouble("longitude");

            return new LatLngFloor(lat, lng, null); // fixme: add floor when parsing latlngfloor
        }

        return null;
    }

    /**
     * Parses a single place from its JSON text through the same path as place lists and search
     * hits.
     */
    static Place parsePlace(String jsonString) throws JSONException {
        return parsePlace(new JSONObject(jsonString));
    }

    /**
     * Chooses a GeoJSON parser from the "type" field. Only "Polygon" and "Point" are recognized,
     * and any other type returns null. A non-null object without "type" throws.
     */
    private static Geometry parseGeometry(JSONObject jsonObject) throws JSONException {

        if (jsonObject != null) {

            Geometry geo = null;

            if (jsonObject.getString("type").equals("Polygon")) {
                geo = parsePolygonGeometry(jsonObject);
            }

            if (jsonObject.getString("type").equals("Point")) {
                geo = parsePointGeometry(jsonObject);
            }

            return geo;
        } else {
            return null;
        }
    }


    /**
     * Parses a JSON array of layer objects in order. Each element must satisfy the required fields
     * of parseLayer.
     */
    static List<Layer> parseLayers(String jsonString) throws JSONException {
        List<Layer> layers = new ArrayList<>();
        JSONArray array = new JSONArray(jsonString);
        for (int i = 0; i < array.length(); i++) {
            layers.add(parseLayer(array.getJSONObject(i)));
        }
        return layers;
    }

    /**
     * Delegates to the Mapbox GeoJSON Point parser by serializing the object back to text.
     */
    private static Geometry parsePointGeometry(JSONObject geoJson) throws JSONException {
        if (geoJson == null) return null;
        return Point.fromJson(geoJson.toString());
    }

    /**
     * Parses one style sheet from its JSON text. The "style" map inside it is required.
     */
    static StyleSheet parseStyleSheet(String json) throws JSONException {
        return parseStyleSheet(new JSONObject(json));
    }

    /**
     * Delegates to the Mapbox GeoJSON Polygon parser by round-tripping through the object's text.
     */
    private static Geometry parsePolygonGeometry(JSONObject geoJson) throws JSONException {
        if (geoJson == null) return null;
        return Polygon.fromJson(geoJson.toString());
    }

    /**
     * Expects universe objects with _id and name, unlike the plain id strings read by
     * parseUniverses.
     */
    static List<Universe> parseUniverseList(String jsonString) throws JSONException {
        List<Universe> universes = new ArrayList<>();
        JSONArray array = new JSONArray(jsonString);
        for (int i = 0; i < array.length(); i++) {
            universes.add(parseUniverse(array.getJSONObject(i)));
        }
        return universes;
    }


    /**
     * Requires _id, name, type, venueId, isPublished and a geometry object. The geometry is always
     * read as a Polygon and stored back as GeoJSON text.
     */
    private static Layer parseLayer(JSONObject json) throws JSONException {
        String id = json.getString("_id");
        String name = json.getString("name");
        // Double.MAX_VALUE marks an absent floor, which is then turned into null. A floor value
        // that really equals MAX_VALUE would also end up as null.
        Double floor = json.optDouble("floor", Double.MAX_VALUE);
        if (floor.equals(Double.MAX_VALUE)) {
            floor = null;
        }
        String tilesType = json.getString("type");

        String tileTemplateUrl = json.optString("tilesUrlTemplate");
        String venueId = json.getString("venueId");
        // Missing tilesMaxZoom and order both become 0, not null.
        Integer maxZoom = json.optInt("tilesMaxZoom");
        Boolean published = json.getBoolean("isPublished");
        String featureCollectionId = json.optString("featureCollection");
        String styleSheetId = json.optString("styleSheet");
        List<Universe> universes = parseUniverses(json.optJSONArray("universes"));
        Integer order = json.optInt("order");
        Geometry  geometry = Polygon.fromJson(json.getJSONObject("geometry").toString());

        // The bounding box is built only when all four extremes are present. With any one missing
        // it stays null, and it uses the same MAX_VALUE sentinel as the floor.
        Double latMin = json.optDouble("latitudeMin", Double.MAX_VALUE);
        Double latMax = json.optDouble("latitudeMax", Double.MAX_VALUE);
        Double lonMin = json.optDouble("longitudeMin", Double.MAX_VALUE);
        Double lonMax = json.optDouble("longitudeMax", Double.MAX_VALUE);
        LatLngBounds boundingBox = null;
        if (!latMin.equals(Double.MAX_VALUE) && !latMax.equals(Double.MAX_VALUE) && !lonMin.equals(Double.MAX_VALUE) && !lonMax.equals(Double.MAX_VALUE)) {
            LatLng southwest = new LatLng(latMin, lonMin);
            LatLng northeast = new LatLng(latMax, lonMax);

            boundingBox = new LatLngBounds.Builder()
                    .include(southwest)
                    .include(northeast)
                    .build();
        }


        return new Layer(id, name, floor, tilesType, tileTemplateUrl, venueId, maxZoom, published, universes, featureCollectionId, styleSheetId, order, geometry.toJson(), boundingBox);
    }

    /**
     * The sheet id is passed down so each style class id is prefixed by it.
     */
    private static StyleSheet parseStyleSheet(JSONObject json) throws JSONException {
        String id = json.getString("_id");
        String name = json.getString("name");
        List<StyleClass> styleClasses = parseStyleClasses(id, json.getJSONObject("style"));
        return new StyleSheet(id, name, styleClasses);
    }

    /**
     * Both _id and name are required here.
     */
    private static Universe parseUniverse(JSONObject json) throws JSONException {
        String id = json.getString("_id");
        String name = json.getString("name");
        return new Universe(id, name);
    }

    /**
     * Requires "from" and a "distances" array. Each element needs numeric "distance" and
     * "traveltime" and a "to" object whose coordinates are read the same way as in
     * parseDirectionPointWrapper.
     */
    private static DistanceResponse parseDistanceResponse(JSONObject json) throws JSONException {
        DirectionPointWrapper from = parseDirectionPointWrapper(json.getJSONObject("from"));
        List<DirectionPointWrapperAndDistance> distances = new ArrayList<>();

        JSONArray distancesJSONArray = json.getJSONArray("distances");
        for(int i=0;i<distancesJSONArray.length();i++){
            JSONObject jsonObject = distancesJSONArray.getJSONObject(i);
            JSONObject to = jsonObject.getJSONObject("to");
            Double lat = null;
            // has() is true even for an explicit JSON null, and getDouble then throws. Only a
            // missing key leaves the coordinate or floor null.
            if(to.has("latitude")){
                lat = to.getDouble("latitude");
            }
            Double lon = null;
            if(to.has("longitude")){
                lon  = to.getDouble("longitude");
            }

            Double floor = null;
            if(to.has("floor")){
                floor  = to.getDouble("floor");
            }

            // The id fields default to empty strings, so a destination given only by coordinates
            // carries "" for venue, place and place list.
            String venueId = to.optString("venueId");
            String placeId = to.optString("placeId");
            String placeListId = to.optString("placeListId");

            Double distance = jsonObject.getDouble("distance");
            Double traveltime = jsonObject.getDouble("traveltime");

            distances.add(new DirectionPointWrapperAndDistance(lat, lon, floor, venueId, placeId, placeListId, distance, traveltime));
        }
        return new DistanceResponse(from, distances);
    }

    /**
     * Requires from, to, distance, traveltime, a "route" array and a four-number "bounds" array.
     * Subdirections are parsed by calling this method again on each element, so nesting can go to
     * any depth the data holds.
     */
    private static Direction parseDirection(JSONObject json) throws JSONException {

        DirectionPointWrapper from = parseDirectionPointWrapper(json.getJSONObject("from"));
        DirectionPointWrapper to = parseDirectionPointWrapper(json.getJSONObject("to"));
        Double distance = json.getDouble("distance");
        Double traveltime = json.getDouble("traveltime");

        List<Route> routes = new ArrayList<>();
        JSONArray routesJSONArray = json.getJSONArray("route");
        for(int i=0;i<routesJSONArray.length();i++) {
            Route route = parseRoute(routesJSONArray.getJSONObject(i));
            routes.add(route);
        }

        LatLngBounds bound = parseBounds(json.getJSONArray("bounds"));

        // Waypoints and subdirections are optional but always come back as lists. Absence gives an
        // empty list, not null.
        List<DirectionPointWrapper> waypoints = new ArrayList<>();
        JSONArray waypointsJSONArray = json.optJSONArray("waypoints");
        if (waypointsJSONArray != null) {
            for (int i = 0; i < waypointsJSONArray.length(); i++) {
                DirectionPointWrapper waypoint = parseDirectionPointWrapper(waypointsJSONArray.getJSONObject(i));
                waypoints.add(waypoint);
            }
        }

        List<Direction> subdirections = new ArrayList<>();
        JSONArray subdirectionsJSONArray = json.optJSONArray("subdirections");
        if(subdirectionsJSONArray != null) {
            for (int i = 0; i < subdirectionsJSONArray.length(); i++) {
                Direction subdirection = parseDirection(subdirectionsJSONArray.getJSONObject(i));
                subdirections.add(subdirection);
            }
        }

        return new Direction(from, to, distance, traveltime, routes, bound, waypoints, subdirections);
    }

    /**
     * The floor fields use isNull, so both an absent key and a JSON null leave them null. isStart
     * and isEnd default to false, while distance, timeToEnd, bounds and path are required.
     */
    private static Route parseRoute(JSONObject json) throws JSONException {

        Double floor = null;
        if(!json.isNull("floor")){
             floor = json.getDouble("floor");
        }

        Double fromFloor = null;
        if(!json.isNull("fromFloor")){
             fromFloor = json.getDouble("fromFloor");
        }

        Double toFloor = null;
        if(!json.isNull("toFloor")){
            toFloor = json.getDouble("toFloor");
        }

        Boolean isStart = json.optBoolean("isStart", false);
        Boolean isEnd = json.optBoolean("isEnd", false);
        Double distance = json.getDouble("distance");
        Double timeToEnd = json.getDouble("timeToEnd");

        LatLngBounds bound = parseBounds(json.getJSONArray("bounds"));

        String connectorTypeTo = json.optString("connectorTypeTo");
        String connectorTypeFrom = json.optString("connectorTypeFrom");

        // Each path element must be a two-number array read as latitude then longitude. For
        // example, [[48.0, 2.0], [48.01, 2.02]] gives two LatLng points in that order.
        List<LatLng> path = new ArrayList<>();
        JSONArray pathJSONArray = json.getJSONArray("path");
        for(int i=0;i<pathJSONArray.length(); i++){
            path.add(new LatLng(pathJSONArray.getJSONArray(i).getDouble(0), pathJSONArray.getJSONArray(i).getDouble(1)));
        }

        return new Route(floor, fromFloor, toFloor, isStart, isEnd, distance, timeToEnd, bound, distance, connectorTypeTo, connectorTypeFrom, path);
    }

    /**
     * Coordinates and floor are null when the key is absent, but a key present with a JSON null
     * throws from getDouble. The id strings default to empty.
     */
    private static DirectionPointWrapper parseDirectionPointWrapper(JSONObject json) throws JSONException {
        Double lat = null;
        if(json.has("latitude")){
            lat = json.getDouble("latitude");
        }
        Double lon = null;
        if(json.has("longitude")){
            lon  = json.getDouble("longitude");
        }

        Double floor = null;
        if(json.has("floor")){
            floor  = json.getDouble("floor");
        }

        String venueId = json.optString("venueId");
        String placeId = json.optString("placeId");
        String placeListId = json.optString("placeListId");

        return new DirectionPointWrapper(lat, lon, floor, venueId, placeId, placeListId);
    }

    /**
     * Parses one connector place from its JSON text.
     */
    public static ConnectorPlace parseConnectorPlace(String jsonString) throws JSONException {
        return parseConnectorPlace(new JSONObject(jsonString));
    }

    /**
     * Every field except icon is required. The icon may be null because optString is given null as
     * its fallback. Latitude and longitude are packed into one LatLng.
     */
    public static ConnectorPlace parseConnectorPlace(JSONObject json) throws JSONException {
        String id = json.getString("_id");
        String venueId = json.getString("venueId");
        String icon = json.optString("icon", null);
        Double latitude = json.getDouble("latitude");
        Double longitude = json.getDouble("longitude");
        Double floor = json.getDouble("floor");
        String type = json.getString("type");

        LatLng latLng = new LatLng(latitude, longitude);
        return new ConnectorPlace(id, venueId, latLng, floor, icon, type);
    }

    /**
     * Parses a JSON array of connector places in order. One bad element throws for the whole list.
     */
    public static List<ConnectorPlace> parseConnectorPlaces(String jsonString) throws JSONException {
        List<ConnectorPlace> connectorPlaces = new ArrayList<>();
        JSONArray array = new JSONArray(jsonString);
        for (int i = 0; i < array.length(); i++) {
            connectorPlaces.add(parseConnectorPlace(array.getJSONObject(i)));
        }
        return connectorPlaces;
    }

    /**
     * Parses a direction from its JSON text, including any nested subdirections.
     */
    public static Direction parseDirection(String json) throws JSONException {
        return parseDirection(new JSONObject(json));
    }

    /**
     * Parses a distance response from its JSON text.
     */
    public static DistanceResponse parseDistanceResponse(String json) throws JSONException {
        return parseDistanceResponse(new JSONObject(json));
    }

    /**
     * A null string is mapped to a null object instead of being passed to the JSONObject
     * constructor, so a null input returns null.
     */
    public static Geometry parseGeometry(String json) throws JSONException {
        return parseGeometry(json == null ? null : new JSONObject(json));
    }

    /**
     * Parses one layer from its JSON text.
     */
    public static Layer parseLayer(String json) throws JSONException {
        return parseLayer(new JSONObject(json));
    }

    /**
     * Every element must have "objectClass". Only "place" and "placeList" produce results, and
     * other classes are skipped without error, so the output can be shorter than the input array.
     */
    public static List<PellatroObject> parsePellatroObject(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<PellatroObject> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            if (object.getString("objectClass").equals("place")) {
                result.add(parsePlace(object));
            }
            if (object.getString("objectClass").equals("placeList")) {
                result.add(parsePlaceList(object));
            }
        }
        return result;
    }

    /**
     * Parses one place list from its JSON text.
     */
    public static PlaceList parsePlaceList(String json) throws JSONException {
        return parsePlaceList(new JSONObject(json));
    }

    /**
     * Unlike places and venues, this requires the "translations" array, the "placeIds" array and
     * both booleans, so a place list without them throws. The icon defaults to an empty string.
     */
    public static PlaceList parsePlaceList(JSONObject json) throws JSONException {
        String id = json.getString("_id");
        String name = json.getString("name");
        String alias = json.getString("alias");
        String venueId = json.getString("venueId");
        List<Translation> translations = parseTranslations(json.getJSONArray("translations"));
        List<String> placeIds = new ArrayList<>();
        JSONArray placeIdsArray = json.getJSONArray("placeIds");
        for (int i = 0; i < placeIdsArray.length(); i++) {
            placeIds.add(placeIdsArray.getString(i));
        }
        String icon = json.optString("icon");
        boolean published = json.getBoolean("isPublished");
        boolean searchable = json.getBoolean("isSearchable");
        return new PlaceList(id,name,alias,translations,placeIds,icon,published, searchable, venueId);
    }

    /**
     * Parses a JSON array of place lists in order. The first invalid element aborts the list.
     */
    public static List<PlaceList> parsePlaceLists(String json) throws JSONException {
        List<PlaceList> placeLists = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            placeLists.add(parsePlaceList(array.getJSONObject(i)));
        }
        return  placeLists;
    }

    /**
     * Reads the "hits" array of a search response and dispatches each hit on its objectClass to
     * the place, venue or place list parser. Hits of any other class are dropped, and the results
     * keep the hits' order.
     */
    public static List<PellatroObject> parseSearchResponse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        List<PellatroObject> result = new ArrayList<>();

        JSONArray hits = object.getJSONArray("hits");
        for (int i = 0; i < hits.length(); i++) {
            PellatroObject hit = null;
            // The outer response object is no longer needed once "hits" has been taken, so the
            // variable is reused for the current hit.
            object = hits.getJSONObject(i);
            String objectClass = object.getString("objectClass");
            if ("place".equals(objectClass)) {
                hit = parsePlace(object);
            } else if ("venue".equals(objectClass)) {
                hit = parseVenue(object);
            } else if ("placeList".equals(objectClass)) {
                hit = parsePlaceList(object);
            }
            if (hit != null) {
                result.add(hit);
            }
        }
        return result;
    }

    /**
     * Parses a universe object with _id and name from its JSON text.
     */
    public static Universe parseUniverse(String json) throws JSONException {
        return parseUniverse(new JSONObject(json));
    }

    /**
     * Every top-level key is optional and leaves its field null when absent. When a key is
     * present, its nested required fields are enforced by the parser it is handed to.
     */
    public static ParsedUrlObject parseUrlObject(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);

        Venue venue = null;
        if (jsonObject.has("venue")) {
            venue = parseVenue(jsonObject.getJSONObject("venue"));
        }

        Place place = null;
        if (jsonObject.has("place")) {
            place = parsePlace(jsonObject.getJSONObject("place"));
        }

        String accessKey = null;
        if (jsonObject.has("accessKey")) {
            accessKey = jsonObject.getString("accessKey");
        }

        IndoorLocation indoorLocation = null;
        // A present indoorLocation needs latitude, longitude, a timestamp in milliseconds,
        // accuracy and floor. The android Location is tagged with the provider name "url" before
        // it is wrapped with the floor.
        if (jsonObject.has("indoorLocation")) {
            JSONObject indoorLocationJson = jsonObject.getJSONObject("indoorLocation");
            Location location = new Location("url");
            location.setLatitude(indoorLocationJson.getDouble("latitude"));
            location.setLongitude(indoorLocationJson.getDouble("longitude"));
            location.setTime(indoorLocationJson.getLong("timestamp"));
            location.setAccuracy((float)indoorLocationJson.getDouble("accuracy"));
            Double locationFloor = indoorLocationJson.getDouble("floor");

            indoorLocation = new IndoorLocation(location,locationFloor);
        }

        String universeId = null;
        if (jsonObject.has("type")) {
            universeId = jsonObject.getString("type");
        }

        Double floor = null;
        if (jsonObject.has("floor")) {
            floor = jsonObject.getDouble("floor");
        }

        Universe universe = null;
        if (jsonObject.has("universe")) {
            universe = parseUniverse(jsonObject.getJSONObject("universe"));
        }

        LatLngBounds bounds = null;
        // Expects two [latitude, longitude] pairs, southwest first and northeast second.
        // LatLngBounds.from takes north, east, south and west, so [[48.0, 2.0], [48.1, 2.1]] gives
        // north 48.1, east 2.1, south 48.0 and west 2.0.
        if (jsonObject.has("bounds")) {
            JSONArray boundArray = jsonObject.getJSONArray("bounds");
            JSONArray southwestBoundArray = boundArray.getJSONArray(0);
            JSONArray northeastBoundArray = boundArray.getJSONArray(1);

            bounds = LatLngBounds.from(northeastBoundArray.getDouble(0), northeastBoundArray.getDouble(1), southwestBoundArray.getDouble(0), southwestBoundArray.getDouble(1));
        }

        Direction direction = null;
        if (jsonObject.has("direction")) {
            direction = parseDirection(jsonObject.getJSONObject("direction"));
        }

        // The start point's shape depends on objectClass. A beacon takes lat and lon from its
        // nested "location" and floor from the outer object. A location takes all three from the
        // object itself, and a place goes through the full place parser. Any other class leaves
        // the point null.
        DirectionPoint from = null;
        if (jsonObject.has("from")) {
            JSONObject fromObject = jsonObject.getJSONObject("from");
            String fromType = fromObject.getString("objectClass");

            if (fromType.equals("beacon")) {
                JSONObject beaconObject = fromObject.getJSONObject("location");
                from = new LatLngFloor(beaconObject.getDouble("lat"), beaconObject.getDouble("lon"), fromObject.getDouble("floor"));
            }

            if (fromType.equals("place")) {
                from = parsePlace(fromObject);
            }

            if (fromType.equals("location")) {
                from = new LatLngFloor(fromObject.getDouble("lat"), fromObject.getDouble("lon"), fromObject.getDouble("floor"));
            }
        }

        // The end point follows the same three objectClass cases as the start point, and an
        // unknown class likewise leaves it null.
        DirectionPoint to = null;
        if (jsonObject.has("to")) {
            JSONObject toObject = jsonObject.getJSONObject("to");
            String toType = toObject.getString("objectClass");

            if (toType.equals("beacon")) {
                JSONObject beaconObject = toObject.getJSONObject("location");
                to = new LatLngFloor(beaconObject.getDouble("lat"), beaconObject.getDouble("lon"), toObject.getDouble("floor"));
            }

            if (toType.equals("place")) {
                to = parsePlace(toObject);
            }

            if (toType.equals("location")) {
                to = new LatLngFloor(toObject.getDouble("lat"), toObject.getDouble("lon"), toObject.getDouble("floor"));
            }
        }

        Boolean isAccessible = null;
        if (jsonObject.has("accessibility")) {
            isAccessible = jsonObject.getBoolean("accessibility");
        }

        String language = null;
        if (jsonObject.has("language")) {
            language = jsonObject.getString("language");
        }

        Double zoom = null;
        if (jsonObject.has("zoom")) {
            zoom = jsonObject.getDouble("zoom");
        }

        // The accessibility flag, language and zoom are read only when present. They stay null
        // otherwise, so the caller can tell a missing value from false or zero.
        return new ParsedUrlObject(venue, accessKey, indoorLocation, floor, universeId, bounds, place, from, to, direction, isAccessible, universe, language, zoom);
    }

}
