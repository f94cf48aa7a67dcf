/*
 * Holds a venue's data as given to the constructor. Only the universes list can be replaced later,
 * through setUniverses. getDefaultUniverse and getTranslation choose a single item from their
 * lists. getGeometry parses the stored GeoJSON string, and getBounds builds a lat/lng box from
 * that geometry, which must be a Polygon.
 */
package io.pellatro.mapwizeformapbox.model;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import io.pellatro.mapwizeformapbox.api.Parser;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A building with its floors' universes and translations. The geometry is kept as the raw GeoJSON
 * string and parsed again on each getGeometry() call.
 */
public class Venue implements PellatroObject {

    private String id;
    private String name;
    private String alias;
    private String defaultLanguage;
    private List<String> supportedLanguages;
    private String icon;
    private LatLngFloor marker;
    private LatLngFloor defaultCenter;
    /**
     * Boxed, so it may be null. It is returned exactly as stored.
     */
    private Double defaultZoom;
    private String geometryAsString;
    private List<Universe> universes;
    private List<Translation> translations;
    /**
     * These flags are boxed Booleans and may be null. They are stored as given.
     */
    private Boolean published;
    private Boolean areQrcodesDeployed;
    private Boolean areIbeaconsDeployed;
    private Date updated;
    private JSONObject data;
    private JSONObject indoorLocationProviders;

    /**
     * Stores every reference as given, with no copying or checks. Lists the caller later changes
     * are therefore seen through the getters.
     */
    public Venue(String id, String name, String alias, String defaultLanguage, List<String> supportedLanguages, String icon, LatLngFloor marker, LatLngFloor defaultCenter, Double defaultZoom, String geometryAsString, List<Universe> universes, List<Translation> translations, Boolean published, Boolean areQrcodesDeployed, Boolean areIbeaconsDeployed, Date updated, JSONObject data, JSONObject indoorLocationProviders) {
        this.id = id;
        this.name = name;
        this.alias = alias;
        this.defaultLanguage = defaultLanguage;
        this.supportedLanguages = supportedLanguages;
        this.icon = icon;
        this.marker = marker;
        this.defaultCenter = defaultCenter;
        this.defaultZoom = defaultZoom;
        this.geometryAsString = geometryAsString;
        this.universes = universes;
        this.translations = translations;
        this.published = published;
        this.areQrcodesDeployed = areQrcodesDeployed;
        this.areIbeaconsDeployed = areIbeaconsDeployed;
        this.updated = updated;
        this.data = data;
        this.indoorLocationProviders = indoorLocationProviders;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public List<String> getSupportedLanguages() {
        return supportedLanguages;
    }

    public LatLngFloor getMarker() {
        return marker;
    }

    public LatLngFloor getDefaultCenter() {
        return defaultCenter;
    }

    public Double getDefaultZoom() {
        return defaultZoom;
    }

    /**
     * The first universe of the current list: the venue's JSON list until setUniverses replaces it
     * with the accessible ones, which the server gives in the same order.
     */
    public Universe getDefaultUniverse() {
        // Throws IndexOutOfBoundsException when the current universe list is empty.
        return getUniverses().get(0);
    }

    @Override
    public List<Universe> getUniverses() {
        return universes;
    }

    public void setUniverses(List<Universe> universes) {
        // Replaces the list reference, so getUniverses and getDefaultUniverse read from the new
        // list afterwards.
        this.universes = universes;
    }

    @Override
    public List<Translation> getTranslations() {
        return translations;
    }

    /**
     * Same rule as Place: the exact language match, else the first translation.
     */
    @Override
    public Translation getTranslation(String language) {
        for (Translation translation : translations) {
            // With translations [fr, en], "en" returns en and "de" returns fr, the first one. An
            // empty list throws at get(0).
            if (translation.getLanguage().equals(language)) {
                return translation;
            }
        }
        return translations.get(0);
    }

    /**
     * Parses the stored string on each call. A JSONException is swallowed and gives null.
     */
    public Geometry getGeometry() {
        Geometry geometry = null;
        try {
            // Each call returns a Geometry freshly parsed from the stored string, so a caller that
            // needs it repeatedly should keep the result.
            geometry = Parser.parseGeometry(geometryAsString);
        } catch (JSONException e) {

        }
        return geometry;
    }

    /**
     * Covers every point of every ring of the polygon.
     */
    public LatLngBounds getBounds() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The geometry must be a Polygon. Any other type fails the cast, and a null geometry fails
        // at coordinates().
        for (List<Point> points : ((Polygon) getGeometry()).coordinates()) {
            for (Point point : points) {
                // GeoJSON Point holds longitude first while LatLng takes latitude first. For
                // example, Point(lng 10, lat 20) becomes LatLng(20, 10).
                builder.include(new LatLng(point.latitude(), point.longitude()));
            }
        }
        return builder.build();
    }

    @Override
    public String toString() {
        // Includes only the id, name and alias.
        return "Venue{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", alias='" + alias + '\'' +
                '}';
    }

    /**
     * Equality and hashCode depend only on the id, like Place.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Venue venue = (Venue) o;

        // As with Universe, two venues with the same id are equal whatever their other fields.
        return id.equals(venue.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
