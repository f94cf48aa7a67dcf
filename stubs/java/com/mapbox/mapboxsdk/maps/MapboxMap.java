// Stand-in for the Mapbox Maps SDK class of this name: an in-memory map that draws nothing. It
// keeps the camera, the sources, the ordered layer stack (bottom to top), the style images, the
// markers and the listeners; it is safe to call from any thread and checks no thread. Camera
// changes apply at once and call the move, then the idle listeners on the calling thread.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.CannotAddSourceException;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapboxMap {

    // Size in pixels of a marker's tap box when its icon has no bitmap.
    static final int DEFAULT_MARKER_WIDTH_PX = 40;
    static final int DEFAULT_MARKER_HEIGHT_PX = 40;

    private final Projection projection;
    private final UiSettings uiSettings = new UiSettings();

    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private long nextMarkerId = 0;

    private final List<OnCameraIdleListener> cameraIdleListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapLongClickListener> mapLongClickListeners = new CopyOnWriteArrayList<>();
    private volatile OnMarkerClickListener markerClickListener;
    private volatile OnPolygonClickListener polygonClickListener;
    private volatile OnPolylineClickListener polylineClickListener;

    MapboxMap(MapView mapView) {
        projection = new Projection(this, mapView);
    }

    // Nothing is loaded from the style URL: it is only kept.
    private volatile String styleUrl;

    public void setStyleUrl(String styleUrl) {
        this.styleUrl = styleUrl;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    // Camera

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    // The animation ends at once.
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    public CameraPosition getCameraForLatLngBounds(LatLngBounds latLngBounds, int[] padding) {
        return projection.cameraForBounds(latLngBounds, padding);
    }

    // An update equal to the current camera (as the update gives it: -1 fields kept) changes
    // nothing and calls no listener. Otherwise -1 fields keep their current value and the target
    // is stored as a plain LatLng.
    private void moveCamera(CameraUpdate update) {
        CameraPosition asked = update.getCameraPosition(this);
        synchronized (this) {
            if (asked.equals(camera)) {
                return;
            }
            camera = new CameraPosition(new LatLng(asked.target),
                    asked.zoom == -1 ? camera.zoom : Math.max(Projection.MIN_ZOOM, Math.min(Projection.MAX_ZOOM, asked.zoom)),
                    asked.tilt == -1 ? camera.tilt : asked.tilt,
                    asked.bearing == -1 ? camera.bearing : asked.bearing);
        }
        for (OnCameraMoveListener listener : cameraMoveListeners) {
            listener.onCameraMove();
        }
        for (OnCameraIdleListener listener : cameraIdleListeners) {
            listener.onCameraIdle();
        }
    }

    // Style: sources, layers, images

    public synchronized void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            throw new CannotAddSourceException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    public synchronized Source getSource(String sourceId) {
        return sources.get(sourceId);
    }

    // Kept (and null returned) while a layer still uses it.
    public synchronized Source removeSource(String sourceId) {
        for (Layer layer : layers) {
            if (layer.getSourceId().equals(sourceId)) {
                Log.w("MapboxMap", "Source " + sourceId + " is still used by layer " + layer.getId());
                return null;
            }
        }
        return sources.remove(sourceId);
    }

    public Source removeSource(Source source) {
        return removeSource(source.getId());
    }

    // Directly below the given layer, or on top when it is absent.
    public synchronized void addLayerBelow(Layer layer, String below) {
        checkNewLayer(layer);
        int index = indexOfLayer(below);
        layers.add(index < 0 ? layers.size() : index, layer);
    }

    public synchronized void addLayerAbove(Layer layer, String above) {
        checkNewLayer(layer);
        int index = indexOfLayer(above);
        if (index < 0) {
            throw new CannotAddLayerException("Could not find layer: " + above);
        }
        layers.add(index + 1, layer);
    }

    public synchronized Layer removeLayer(String layerId) {
        int index = indexOfLayer(layerId);
        return index < 0 ? null : layers.remove(index);
    }

    public Layer removeLayer(Layer layer) {
        return removeLayer(layer.getId());
    }

    public synchronized Layer getLayer(String layerId) {
        int index = indexOfLayer(layerId);
        return index < 0 ? null : layers.get(index);
    }

    // The layer stack, bottom to top.
    public synchronized List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    private void checkNewLayer(Layer layer) {
        if (indexOfLayer(layer.getId()) >= 0) {
            throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
        }
    }

    private int indexOfLayer(String layerId) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(layerId)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public synchronized Bitmap getImage(String name) {
        return images.get(name);
    }

    // The features of the named layers' GeoJSON sources drawn at the screen point, topmost layer
    // and feature first (later features draw over earlier ones).
    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        CameraPosition at = camera;
        List<Feature> hits = new ArrayList<>();
        List<Layer> stack = getLayers();
        for (int i = stack.size() - 1; i >= 0; i--) {
            Layer layer = stack.get(i);
            Source source = getSource(layer.getSourceId());
            if (!Arrays.asList(layerIds).contains(layer.getId()) || !(source instanceof GeoJsonSource)) {
                continue;
            }
            List<Feature> features = ((GeoJsonSource) source).querySourceFeatures(null);
            for (int j = features.size() - 1; j >= 0; j--) {
                Feature feature = features.get(j);
                if (projection.hits(at, layer, feature.geometry(), coordinates)) {
                    hits.add(feature);
                }
            }
        }
        return hits;
    }

    // Markers

    public Marker addMarker(MarkerOptions markerOptions) {
        Marker marker = markerOptions.getMarker();
        synchronized (this) {
            marker.setId(nextMarkerId++);
        }
        markers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    // Listeners

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        polygonClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    // Taps from the MapView. The topmost (last added) marker whose icon box, anchored at its
    // bottom centre, holds the point takes the tap; else every map click listener gets it.
    void onTap(PointF point) {
        CameraPosition at = camera;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            double[] p = projection.toScreen(at, marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
            Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            int w = bitmap != null ? bitmap.getWidth() : DEFAULT_MARKER_WIDTH_PX;
            int h = bitmap != null ? bitmap.getHeight() : DEFAULT_MARKER_HEIGHT_PX;
            if (Math.abs(point.x - p[0]) <= w / 2.0 && point.y <= p[1] && point.y >= p[1] - h) {
                OnMarkerClickListener listener = markerClickListener;
                if (listener != null) {
                    listener.onMarkerClick(marker);
                }
                return;
            }
        }
        LatLng latLng = projection.fromScreen(at, point.x, point.y);
        for (OnMapClickListener listener : mapClickListeners) {
            listener.onMapClick(latLng);
        }
    }

    void onLongPress(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapLongClickListener listener : mapLongClickListeners) {
            listener.onMapLongClick(latLng);
        }
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }
}
