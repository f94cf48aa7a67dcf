package io.pellatro.mapwizeformapbox.navigation.locationlayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.location.Location;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import io.pellatro.mapwizeformapbox.R;
import io.pellatro.mapwizeformapbox.utils.Utils;

/**
 * Draws the user's position: one point feature, holding the bearing and the accuracy as
 * properties, in its own source, shown by one symbol layer. Positions and bearings are pushed in;
 * the icons come from a location-layer style (attributes in R.styleable.PellatroLocationLayer).
 */
public class LocationLayerPlugin {

    private static final String SOURCE_ID = "pellatro-location-source";
    private static final String LAYER_ID = "pellatro-location-layer";
    private static final String ICON = "pellatro-location-icon";
    private static final String BEARING_ICON = "pellatro-location-bearing-icon";

    private MapView mapView;
    private MapboxMap mapboxMap;
    private GeoJsonSource locationSource;
    private SymbolLayer locationLayer;

    private Location location;
    private float accuracy;
    private float bearing;

    /**
     * The source starts empty, so nothing shows before the first location. The layer goes below
     * the annotation markers (on top when that layer is absent), above the places and the
     * navigation line.
     */
    public LocationLayerPlugin(MapView mapView, MapboxMap mapboxMap, int styleRes) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;

        // A new plugin on the same map replaces the layer and source of the previous one.
        mapboxMap.removeLayer(LAYER_ID);
        mapboxMap.removeSource(SOURCE_ID);
        locationSource = new GeoJsonSource(SOURCE_ID);
        mapboxMap.addSource(locationSource);
        locationLayer = new SymbolLayer(LAYER_ID, SOURCE_ID);
        locationLayer.setProperties(
                PropertyFactory.iconImage(ICON),
                PropertyFactory.iconRotate(Expression.get("bearing")),
                PropertyFactory.iconRotationAlignment("map"),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true)
        );
        mapboxMap.addLayerBelow(locationLayer, "com.mapbox.annotations.points");
        applyStyle(styleRes);
    }

    /**
     * Mode 4 (compass) shows the position icon with its bearing arrow; other modes the plain icon.
     */
    public void setLocationLayerEnabled(int mode) {
        locationLayer.setProperties(PropertyFactory.iconImage(mode == 4 ? BEARING_ICON : ICON));
    }

    /**
     * A location without accuracy (the snapped ones of the navigation) keeps the last accuracy.
     */
    public void updateLocation(Location location) {
        if (location == null) {
            return;
        }
        this.location = location;
        if (location.hasAccuracy()) {
            accuracy = location.getAccuracy();
        }
        draw();
    }

    /**
     * Bearing in degrees from true north; the icon turns at once.
     */
    public void bearingChangeAnimate(float bearing) {
        this.bearing = bearing;
        if (location != null) {
            draw();
        }
    }

    /**
     * Replaces the two icons with the style's drawables; the layer and the position stay.
     */
    public void applyStyle(int styleRes) {
        Context context = mapView.getContext();
        TypedArray attributes = context.obtainStyledAttributes(styleRes, R.styleable.PellatroLocationLayer);
        mapboxMap.addImage(ICON, Utils.getBitmap(context, attributes.getResourceId(R.styleable.PellatroLocationLayer_pellatro_foregroundDrawable, 0), 48, 48));
        mapboxMap.addImage(BEARING_ICON, Utils.getBitmap(context, attributes.getResourceId(R.styleable.PellatroLocationLayer_pellatro_bearingDrawable, 0), 48, 48));
        attributes.recycle();
    }

    private void draw() {
        Feature feature = Feature.fromGeometry(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
        feature.addNumberProperty("bearing", bearing);
        feature.addNumberProperty("accuracy", accuracy);
        locationSource.setGeoJson(FeatureCollection.fromFeature(feature).toJson());
    }
}
