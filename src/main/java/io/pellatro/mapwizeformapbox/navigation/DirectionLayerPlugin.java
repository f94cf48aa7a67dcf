package io.pellatro.mapwizeformapbox.navigation;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import io.pellatro.mapwizeformapbox.DirectionMarker;
import io.pellatro.mapwizeformapbox.DirectionMarkerView;
import io.pellatro.mapwizeformapbox.DirectionOptions;
import io.pellatro.mapwizeformapbox.PellatroPlugin;
import io.pellatro.mapwizeformapbox.api.internal.GeoJSONBuilder;
import io.pellatro.mapwizeformapbox.model.Direction;
import io.pellatro.mapwizeformapbox.model.Route;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Draws a direction for the floor on screen: its routes as a line, a badge where a route changes
 * floor (tapping it shows the other floor) and the end marker on the last route's floor.
 */
public class DirectionLayerPlugin implements PellatroPlugin.OnFloorChangeListener {

    private MapView mapView;
    private MapboxMap mapboxMap;
    private PellatroPlugin pellatroPlugin;

    private GeoJsonSource directionSource;

    private Direction direction;
    private DirectionOptions directionOptions;
    /**
     * The floor-change markers of the shown floor. DirectionMarker keeps its Mapbox marker
     * protected, so every Mapbox marker added (the end marker too) is also kept in mapboxMarkers.
     */
    private List<DirectionMarker> markers = new ArrayList<>();
    private List<Marker> mapboxMarkers = new ArrayList<>();

    /**
     * The line is added below "place-symbol-layer" here, before NavigationEngine adds its
     * navigation layer below the same layer, so the walked part is drawn over it.
     */
    public DirectionLayerPlugin(MapView mapView, MapboxMap mapboxMap, PellatroPlugin pellatroPlugin) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        this.pellatroPlugin = pellatroPlugin;

        directionSource = new GeoJsonSource("direction-source");
        mapboxMap.addSource(directionSource);
        LineLayer directionLayer = new LineLayer("direction-layer", "direction-source");
        directionLayer.setProperties(
                PropertyFactory.lineColor(pellatroPlugin.getMainColor()),
                PropertyFactory.lineWidth(6f),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineCap("round")
        );
        mapboxMap.addLayerBelow(directionLayer, "place-symbol-layer");
        pellatroPlugin.addOnFloorChangeListener(this);
    }

    public Direction getDirection() {
        return direction;
    }

    public List<DirectionMarker> getMarkers() {
        return markers;
    }

    /**
     * A null direction clears. Otherwise the starting floor is shown first (outside a venue
     * PellatroPlugin keeps it as pending), then the direction is drawn for the shown floor.
     */
    public void setDirection(Direction direction, DirectionOptions directionOptions) {
        if (direction == null) {
            clearDirection();
            return;
        }
        this.direction = direction;
        this.directionOptions = directionOptions;
        Route start = direction.getRoutes().get(0);
        if (directionOptions.isSetToStartingFloor()) {
            pellatroPlugin.setFloor(start.getFloor());
        }
        draw(pellatroPlugin.getFloor());
        if (directionOptions.isCenterOnStart()) {
            // Below zoom 15 the plugin would leave the venue, so the zoom stays at 15.2 or more.
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(start.getPath().get(0), Math.max(mapboxMap.getCameraPosition().zoom, 15.2)));
        }
    }

    public void clearDirection() {
        direction = null;
        draw(null);
    }

    /**
     * The floor may change off the main thread (venue entry and exit), so the redraw is then
     * posted to it. A null floor (venue left) hides everything.
     */
    @Override
    public void onFloorChange(final Double floor) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            draw(floor);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    draw(floor);
                }
            });
        }
    }

    /**
     * Replaces the line and the markers with those of the given floor. A route going to another
     * floor gets a badge with an arrow and the target floor at its last point; a route coming
     * from another floor gets the connector icon at its first point.
     */
    private void draw(Double floor) {
        for (Marker marker : mapboxMarkers) {
            mapboxMap.removeMarker(marker);
        }
        mapboxMarkers.clear();
        markers = new ArrayList<>();

        List<Route> routes = new ArrayList<>();
        if (direction != null) {
            for (Route route : direction.getRoutes()) {
                if (route.getFloor().equals(floor)) {
                    routes.add(route);
                    List<LatLng> path = route.getPath();
                    if (route.getToFloor() != null) {
                        addFloorMarker(path.get(path.size() - 1), floor, route.getToFloor(), true, route.getConnectorTypeTo());
                    }
                    if (route.getFromFloor() != null) {
                        addFloorMarker(path.get(0), floor, route.getFromFloor(), false, route.getConnectorTypeFrom());
                    }
                }
            }
            Route end = direction.getRoutes().get(direction.getRoutes().size() - 1);
            if (directionOptions.isDisplayEndMarker() && end.getFloor().equals(floor)) {
                // Kept out of markers: a tap on it must not change the floor.
                mapboxMarkers.add(mapboxMap.addMarker(new MarkerOptions().position(end.getPath().get(end.getPath().size() - 1)).icon(directionOptions.getEndMarkerIcon())));
            }
        }
        try {
            directionSource.setGeoJson(GeoJSONBuilder.getRoute(routes).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addFloorMarker(LatLng position, Double floor, Double toFloor, boolean isIntermediateFloorChange, String type) {
        DirectionMarkerView view = new DirectionMarkerView(mapView.getContext());
        view.initialization(isIntermediateFloorChange, toFloor, toFloor > floor, type);
        Icon icon = IconFactory.getInstance(mapView.getContext()).fromBitmap(view.getBitmap());
        Marker marker = mapboxMap.addMarker(new MarkerOptions().position(position).icon(icon));
        mapboxMarkers.add(marker);
        markers.add(new DirectionMarker(marker, floor, toFloor));
    }
}
