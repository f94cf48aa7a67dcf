package io.pellatro.mapwizeformapbox.model;

import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import io.pellatro.mapwizeformapbox.api.Parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * This class represents a layer of a venue.
 */
public class Layer {

    private String id;
    private String name;
    private Double floor;
    private String type;
    private String tilesUrlTemplate;
    private String venueId;
    private Integer tilesMaxZoom;
    private Boolean published;
    private List<Universe> universes;
    /**
     * features and geometry are kept as raw strings from construction.
     */
    private String features;
    private String styleSheetId;
    private Integer order;
    /**
     * Parsed again on every getGeometry call.
     */
    private String geometry;
    private LatLngBounds bounds;

    /**
     * Not set by the constructor, so it stays null until setStyleSheet; only styleSheetId is known
     * at construction.
     */
    private StyleSheet styleSheet;

    public Layer(String id, String name, Double floor, String type, String tilesUrlTemplate,
                 String venueId, Integer tilesMaxZoom, Boolean published, List<Universe> universes,
                 String features, String styleSheetId, Integer order, String geometry,
                 LatLngBounds bounds) {
        this.id = id;
        this.name = name;
        this.floor = floor;
        this.type = type;
        this.tilesUrlTemplate = tilesUrlTemplate;
        this.venueId = venueId;
        this.tilesMaxZoom = tilesMaxZoom;
        this.published = published;
        this.universes = universes;
        this.features = features;
        this.styleSheetId = styleSheetId;
        this.order = order;
        this.geometry = geometry;
        this.bounds = bounds;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public String getFeatures() {
        return features;
    }

    public Double getFloor() {
        return floor;
    }

    /**
     * Returns null when the geometry string fails JSON parsing. The cast throws ClassCastException
     * if the parsed geometry is not a Polygon.
     */
    public Polygon getGeometry() {
        Polygon geometry = null;
        try {
            geometry = (Polygon) Parser.parseGeometry(this.geometry);
        } catch (JSONException e) {
            // Geometry not parsable
        }
        return geometry;
    }

    /**
     * The layer id
     * @return id of the layer
     */
    public String getId() {
        return id;
    }

    /**
     * The layer name
     * @return name of the layer
     */
    public String getName() {
        return name;
    }

    public Integer getOrder() {
        return order;
    }

    public Boolean getPublished() {
        return published;
    }

    public StyleSheet getStyleSheet() {
        return styleSheet;
    }

    public String getStyleSheetId() {
        return styleSheetId;
    }

    /**
     * The max zoom of the layer tiles
     * @return the max zoom of the layer tiles
     */
    public Integer getTilesMaxZoom() {
        return tilesMaxZoom;
    }

    /**
     * The url template of the layer tiles
     * @return the url template of the layer tiles
     */
    public String getTilesUrlTemplate() {
        return tilesUrlTemplate;
    }

    public String getType() {
        return type;
    }

    /**
     * The list of universes the layer belongs to
     * @return the list of universes the layer belongs to
     */
    public List<Universe> getUniverses() {
        // Returns a copy, so callers cannot change the layer's list. A null universes list throws
        // NullPointerException here.
        List<Universe> returnUniverses = new ArrayList<>();
        returnUniverses.addAll(this.universes);
        return returnUniverses;
    }

    /**
     * The venue id of the venue the layer belongs to
     * @return The venue id of the venue the layer belongs to
     */
    public String getVenueId() {
        return venueId;
    }

    public void setStyleSheet(StyleSheet styleSheet) {
        this.styleSheet = styleSheet;
    }

    @Override
    public String toString() {
        // Goes through getUniverses, so the printed list is a copy. Features, geometry and style
        // sheet are left out.
        return "Layer{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", floor=" + floor +
                ", type='" + type + '\'' +
                ", tilesUrlTemplate='" + tilesUrlTemplate + '\'' +
                ", venueId='" + venueId + '\'' +
                ", tilesMaxZoom=" + tilesMaxZoom +
                ", isPublished=" + published +
                ", universes=" + getUniverses() +
                '}';
    }
}
