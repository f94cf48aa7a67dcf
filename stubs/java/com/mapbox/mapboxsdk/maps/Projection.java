// Stand-in for the Mapbox Maps SDK class of this name: Web Mercator over the MapView's current
// size. The world is TILE_SIZE * 2^zoom dp (times the display density) wide, the camera target
// sits at the view centre and the bearing turns the map (tilt is ignored). Screen points are
// view pixels from the top-left corner.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.view.View;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;

import java.util.List;

public class Projection {

    static final double TILE_SIZE = 512;
    static final double MIN_ZOOM = 0;
    static final double MAX_ZOOM = 25.5;
    static final double MAX_LATITUDE = 85.051128779806;
    // Half the side, in pixels, of the box around a symbol (Point feature) that a tap hits.
    static final float SYMBOL_HIT_HALF_SIZE_PX = 20f;

    private final MapboxMap map;
    private final View view;

    Projection(MapboxMap map, View view) {
        this.map = map;
        this.view = view;
    }

    public PointF toScreenLocation(LatLng location) {
        double[] p = toScreen(map.getCameraPosition(), location.getLatitude(), location.getLongitude());
        return new PointF((float) p[0], (float) p[1]);
    }

    public LatLng fromScreenLocation(PointF point) {
        return fromScreen(map.getCameraPosition(), point.x, point.y);
    }

    // The whole view, padding ignored.
    public VisibleRegion getVisibleRegion() {
        CameraPosition camera = map.getCameraPosition();
        int w = view.getWidth();
        int h = view.getHeight();
        LatLng farLeft = fromScreen(camera, 0, 0);
        LatLng farRight = fromScreen(camera, w, 0);
        LatLng nearLeft = fromScreen(camera, 0, h);
        LatLng nearRight = fromScreen(camera, w, h);
        double north = Math.max(Math.max(farLeft.getLatitude(), farRight.getLatitude()), Math.max(nearLeft.getLatitude(), nearRight.getLatitude()));
        double south = Math.min(Math.min(farLeft.getLatitude(), farRight.getLatitude()), Math.min(nearLeft.getLatitude(), nearRight.getLatitude()));
        double east = Math.max(Math.max(farLeft.getLongitude(), farRight.getLongitude()), Math.max(nearLeft.getLongitude(), nearRight.getLongitude()));
        double west = Math.min(Math.min(farLeft.getLongitude(), farRight.getLongitude()), Math.min(nearLeft.getLongitude(), nearRight.getLongitude()));
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, LatLngBounds.from(north, east, south, west));
    }

    // The largest zoom at which the bounds, turned by the current bearing, fit inside the view
    // less the padding (left, top, right, bottom); the target is the bounds' Mercator centre.
    CameraPosition cameraForBounds(LatLngBounds bounds, int[] padding) {
        CameraPosition camera = map.getCameraPosition();
        LatLng sw = bounds.getSouthWest();
        LatLng ne = bounds.getNorthEast();
        double x0 = x(sw.getLongitude()), x1 = x(ne.getLongitude());
        double y0 = y(ne.getLatitude()), y1 = y(sw.getLatitude());
        double b = Math.toRadians(camera.bearing);
        double cos = Math.abs(Math.cos(b)), sin = Math.abs(Math.sin(b));
        double width = (x1 - x0) * cos + (y1 - y0) * sin;
        double height = (x1 - x0) * sin + (y1 - y0) * cos;
        double scale = Math.min(Math.max(0, view.getWidth() - padding[0] - padding[2]) / width,
                Math.max(0, view.getHeight() - padding[1] - padding[3]) / height);
        double zoom = Math.log(scale / (TILE_SIZE * density())) / Math.log(2);
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        return new CameraPosition(new LatLng(latitude((y0 + y1) / 2), longitude((x0 + x1) / 2)), zoom, camera.tilt, camera.bearing);
    }

    // Whether a feature drawn by the layer for this camera covers the screen point: a symbol
    // layer's Point within the symbol box, a fill layer's (Multi)Polygon by containment
    // (even-odd over all rings). Other layers are not hit-tested here.
    boolean hits(CameraPosition camera, Layer layer, Geometry geometry, PointF point) {
        if (layer instanceof SymbolLayer && geometry instanceof Point) {
            Point p = (Point) geometry;
            double[] s = toScreen(camera, p.latitude(), p.longitude());
            return Math.abs(s[0] - point.x) <= SYMBOL_HIT_HALF_SIZE_PX && Math.abs(s[1] - point.y) <= SYMBOL_HIT_HALF_SIZE_PX;
        }
        if (layer instanceof FillLayer && geometry instanceof Polygon) {
            return contains(camera, ((Polygon) geometry).coordinates(), point);
        }
        if (layer instanceof FillLayer && geometry instanceof MultiPolygon) {
            for (List<List<Point>> polygon : ((MultiPolygon) geometry).coordinates()) {
                if (contains(camera, polygon, point)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean contains(CameraPosition camera, List<List<Point>> rings, PointF point) {
        boolean inside = false;
        for (List<Point> ring : rings) {
            for (int j = 0, k = ring.size() - 1; j < ring.size(); k = j++) {
                double[] a = toScreen(camera, ring.get(j).latitude(), ring.get(j).longitude());
                double[] b = toScreen(camera, ring.get(k).latitude(), ring.get(k).longitude());
                if ((a[1] > point.y) != (b[1] > point.y)
                        && point.x < (b[0] - a[0]) * (point.y - a[1]) / (b[1] - a[1]) + a[0]) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    double[] toScreen(CameraPosition camera, double lat, double lng) {
        double scale = scale(camera);
        double dx = (x(lng) - x(camera.target.getLongitude())) * scale;
        double dy = (y(lat) - y(camera.target.getLatitude())) * scale;
        double b = Math.toRadians(camera.bearing);
        return new double[]{
                view.getWidth() / 2.0 + dx * Math.cos(b) + dy * Math.sin(b),
                view.getHeight() / 2.0 - dx * Math.sin(b) + dy * Math.cos(b)};
    }

    LatLng fromScreen(CameraPosition camera, double sx, double sy) {
        double scale = scale(camera);
        double ux = sx - view.getWidth() / 2.0;
        double uy = sy - view.getHeight() / 2.0;
        double b = Math.toRadians(camera.bearing);
        double dx = ux * Math.cos(b) - uy * Math.sin(b);
        double dy = ux * Math.sin(b) + uy * Math.cos(b);
        return new LatLng(latitude(y(camera.target.getLatitude()) + dy / scale),
                longitude(x(camera.target.getLongitude()) + dx / scale));
    }

    private double density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private double scale(CameraPosition camera) {
        return TILE_SIZE * Math.pow(2, camera.zoom) * density();
    }

    // Mercator world coordinates in [0, 1], y growing southwards.
    private static double x(double lng) {
        return (lng + 180) / 360;
    }

    private static double y(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitude(double x) {
        return x * 360 - 180;
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
