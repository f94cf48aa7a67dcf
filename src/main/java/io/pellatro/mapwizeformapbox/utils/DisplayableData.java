/*
 * Bundles the raster sources, raster layers, GeoJSON strings and layer models prepared for one
 * venue, universe and floor, and exposes them through getters.
 */
package io.pellatro.mapwizeformapbox.utils;

import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.RasterSource;

import io.pellatro.mapwizeformapbox.model.Layer;

import java.util.ArrayList;
import java.util.List;

public class DisplayableData {
    List<RasterSource> rasterSources = new ArrayList<>();
    List<RasterLayer> rasterLayers = new ArrayList<>();
    List<Layer> geoJsonLayers = new ArrayList<>();
    String geojsonPolygon = null;
    String geojsonSymbol = null;
    String venueId = null;
    String universeId = null;
    Double floor = null;

    /**
     * Stores the given references as they are, replacing the empty default lists; the getters
     * return these same references.
     */
    public DisplayableData(List<RasterSource> rasterSources, List<RasterLayer> rasterLayers, String geojsonPolygon, String geojsonSymbol, List<Layer> geoJsonLayers, String venueId, String universeId, Double floor) {
        this.rasterSources = rasterSources;
        this.rasterLayers = rasterLayers;
        this.geojsonPolygon = geojsonPolygon;
        this.geojsonSymbol = geojsonSymbol;
        this.geoJsonLayers = geoJsonLayers;

        this.venueId = venueId;
        this.universeId = universeId;
        this.floor = floor;
    }

    public List<RasterSource> getRasterSources() {
        return rasterSources;
    }

    public List<RasterLayer> getRasterLayers() {
        return rasterLayers;
    }

    public List<Layer> getGeoJsonLayers() {
        return geoJsonLayers;
    }

    public String getGeojsonPolygon() {
        return geojsonPolygon;
    }

    public String getGeojsonSymbol() {
        return geojsonSymbol;
    }

    public String getVenueId() {
        return venueId;
    }

    public String getUniverseId() {
        return universeId;
    }

    public Double getFloor() {
        return floor;
    }

    /**
     * Equality looks only at venueId, universeId and floor, so two instances whose raster or
     * GeoJSON content differs still compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DisplayableData that = (DisplayableData) o;

        if (!venueId.equals(that.venueId)) return false;
        if (!universeId.equals(that.universeId)) return false;
        return floor.equals(that.floor);

    }

    /**
     * Built from the same three fields as equals, which keeps the two consistent: result =
     * 31*(31*hash(venueId) + hash(universeId)) + hash(floor).
     */
    @Override
    public int hashCode() {
        int result = venueId.hashCode();
        result = 31 * result + universeId.hashCode();
        result = 31 * result + floor.hashCode();
        return result;
    }
}
