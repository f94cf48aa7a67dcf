// Stand-in for the Mapbox Maps SDK class of this name: a raster tile set's version, URL templates
// and bounds (no tile is ever fetched here).
package com.mapbox.mapboxsdk.style.sources;

public class TileSet {

    private final String tilejson;
    private final String[] tiles;
    private Float[] bounds;

    public TileSet(String tilejson, String... tiles) {
        this.tilejson = tilejson;
        this.tiles = tiles;
    }

    // west, south, east, north
    public void setBounds(Float... bounds) {
        this.bounds = bounds;
    }
}
