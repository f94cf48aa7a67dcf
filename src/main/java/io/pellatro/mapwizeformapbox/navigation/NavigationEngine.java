/*
 * Draws and follows walking navigation along a Direction on an indoor map. Indoor locations arrive
 * through onIndoorLocationChange from the IndoorLocationEngine. During navigation, snapToRoute
 * moves each location onto the nearest segment of a route on the same floor and rebuilds
 * NavigationState.pathsByRoute, the part of the direction already walked. drawRoutes renders those
 * paths for the displayed floor into a white line layer, and onFloorChange redraws them when the
 * floor changes. The engine then reports the remaining distance, estimated duration and snap error
 * to the OnNavigationUpdateListener. setIndoorLocationEngine must run before startNavigation,
 * because startNavigation reads the engine's last location and uses the location layer.
 */
package io.pellatro.mapwizeformapbox.navigation;

import android.annotation.SuppressLint;
import android.location.Location;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import io.indoorlocation.core.IndoorLocation;
import io.pellatro.mapwizeformapbox.DirectionMarker;
import io.pellatro.mapwizeformapbox.DirectionOptions;
import io.pellatro.mapwizeformapbox.PellatroPlugin;
import io.pellatro.mapwizeformapbox.R;
import io.pellatro.mapwizeformapbox.api.internal.GeoJSONBuilder;
import io.pellatro.mapwizeformapbox.model.Direction;
import io.pellatro.mapwizeformapbox.model.Route;
import io.pellatro.mapwizeformapbox.navigation.locationengine.IndoorLocationEngine;
import io.pellatro.mapwizeformapbox.navigation.locationengine.IndoorLocationEngineListener;
import io.pellatro.mapwizeformapbox.navigation.locationlayer.LocationLayerPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class NavigationEngine implements PellatroPlugin.OnFloorChangeListener, IndoorLocationEngineListener {

    private MapView mapView;
    private MapboxMap mapboxMap;
    private PellatroPlugin pellatroPlugin;

    private OnNavigationUpdateListener updateListener;

    private DirectionLayerPlugin directionLayerPlugin;
    private LocationLayerPlugin locationLayerPlugin;
    private IndoorLocationEngine locationEngine;

    private GeoJsonSource navigationSource;
    private LineLayer navigationLayer;

    private NavigationState navigationState;

    /**
     * Divisor for the duration estimate: a remaining distance of 13 divided by 1.3 gives a
     * duration of 10.
     */
    private double walkingSpeed = 1.3;

    public NavigationEngine(MapView mapView, MapboxMap mapboxMap, PellatroPlugin pellatroPlugin) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        this.pellatroPlugin = pellatroPlugin;
        this.directionLayerPlugin = new DirectionLayerPlugin(mapView, mapboxMap, pellatroPlugin);

        // The navigation source and line layer are created once per engine; later draws only
        // replace the source's GeoJSON.
        addNavigationLayer();
        pellatroPlugin.addOnFloorChangeListener(this);
    }

    /**
     * Haversine great-circle distance in metres on a sphere of radius earthRadius. Example: 0.001°
     * of latitude is 1.745e-5 rad, and times 6.371e6 that gives about 111 m.
     */
    private double distanceMeters(LatLng point1, LatLng point2) {
        double earthRadius = 6.371E6D;
        double lat1 = point1.getLatitude() * Math.PI / 180.0;
        double lat2 = point2.getLatitude() * Math.PI / 180.0;
        double dLat = (point2.getLatitude() - point1.getLatitude()) * Math.PI / 180.0;
        double dLng = (point2.getLongitude() - point1.getLongitude()) * Math.PI / 180.0;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2)
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return earthRadius * c;
    }

    /**
     * Returns the location moved onto the closest point of the direction's routes on the same
     * floor. As a side effect it records progress in navigationState and redraws, so
     * navigationState must be non-null. If no route on that floor has at least two points, nothing
     * is updated and the original location is returned.
     */
    private IndoorLocation snapToRoute(Direction direction, IndoorLocation location) {

        LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        List<Route> routesOnCurrentFloor = new ArrayList<>();
        // Only routes on the location's own floor are candidates, so the location is never snapped
        // to a route on another floor.
        for (Route route : direction.getRoutes()) {
            if (route.getFloor().equals(location.getFloor())) {
                routesOnCurrentFloor.add(route);
            }
        }

        List<RouteSnap> candidateRouteSnaps = new ArrayList<>();
        for (Route route : routesOnCurrentFloor) {
            List<LatLng> routePathList = route.getPath();
            // Each consecutive pair of points forms one segment, and subList is a view of the
            // route's path. A path with fewer than two points contributes no segment.
            for (int i = 0; i < routePathList.size() - 1; i++) {
                List<LatLng> subSegment = routePathList.subList(i, i + 2);
                ProjectedPoint projection = projectOntoSegment(locationLatLng, subSegment);
                candidateRouteSnaps.add(new RouteSnap(route, subSegment, projection));
            }
        }

        RouteSnap bestRouteSnap = null;
        double bestDistance = Double.MAX_VALUE;
        // The first candidate seeds the minimum. Because the comparison is a strict <, a tie keeps
        // the earliest segment in route and path order.
        if (candidateRouteSnaps.size() > 0) {
            bestRouteSnap = candidateRouteSnaps.get(0);
            bestDistance = distanceMeters(locationLatLng, bestRouteSnap.projection);
        }
        for (RouteSnap routeSnap : candidateRouteSnaps) {
            double candidateDistance = distanceMeters(locationLatLng, routeSnap.projection);
            if (candidateDistance < bestDistance) {
                bestRouteSnap = routeSnap;
                bestDistance = candidateDistance;
            }
        }

        // Create the path to be displayed
        if (bestRouteSnap != null) {
            navigationState.selectRoute(bestRouteSnap.route);
            navigationState.currentPath = bestRouteSnap.path;

            List<LatLng> path = new ArrayList<>();
            for (LatLng latLng : bestRouteSnap.route.getPath()) {
                // Copies the route's points up to and including the first point whose coordinates
                // equal the start of the snapped segment, then appends the projection, which gives
                // the walked part of this route. Example: path A, B, C snapped on B–C at P gives
                // A, B, P.
                if (latLng.getLatitude() == bestRouteSnap.path.get(0).getLatitude() && latLng.getLongitude() == bestRouteSnap.path.get(0).getLongitude()) {
                    path.add(latLng);
                    path.add(bestRouteSnap.projection);
                    break;
                } else {
                    path.add(latLng);
                }
            }
            // selectRoute rebuilt pathsByRoute just above with the full paths of the earlier
            // routes, so this partial path completes the walked distance.
            navigationState.pathsByRoute.put(bestRouteSnap.route, path);

            // Draws for the floor shown on the map, which may differ from the location's floor.
            drawRoutes(navigationState, this.pellatroPlugin.getFloor());
        }


        IndoorLocation returnLocation = location;
        if (bestRouteSnap != null) {
            // The snapped location keeps the original floor and time and is tagged with the
            // provider name "Navigation".
            returnLocation = new IndoorLocation("Navigation", bestRouteSnap.projection.getLatitude(), bestRouteSnap.projection.getLongitude(), location.getFloor(), location.getTime());
        }

        return returnLocation;
    }


    /**
     * Projects the point onto the segment with an equirectangular approximation. Longitude
     * differences are scaled by the cosine of the segment start's latitude, and the dot product
     * then gives the fraction along the segment, clamped to 0..1. Example: start (0,0), end
     * (0,0.002), point (0.001,0.001) gives px=0.001, px2=0.002, py=0.001, py2=0, so
     * d=0.000002/0.000004=0.5 and the result is (0, 0.001).
     */
    private ProjectedPoint projectOntoSegment(LatLng locationLatLng, List<LatLng> segment) {
        LatLng startSegment = segment.get(0);
        LatLng endSegment = segment.get(1);

        double lat0 = startSegment.getLatitude() * Math.PI / 180.0;

        double px = (locationLatLng.getLongitude() - startSegment.getLongitude()) * Math.cos(lat0);
        double px2 = (endSegment.getLongitude() - startSegment.getLongitude()) * Math.cos(lat0);
        double py = locationLatLng.getLatitude() - startSegment.getLatitude();
        double py2 = endSegment.getLatitude() - startSegment.getLatitude();

        double dot = (px * px2) + (py * py2);
        double length2 = (px2 * px2) + (py2 * py2);
        double d, offsetX, offsetY;
        // A zero-length segment would divide by zero, so d=0 returns its start point.
        if (length2 == 0) {
            d = 0;
        } else {
            d = dot / length2;
        }
        // Clamping keeps the result on the segment: a point beyond either end snaps to that
        // endpoint.
        if (d > 1) {
            d = 1;
        }
        if (d < 0) {
            d = 0;
        }

        offsetX = d * px2;
        offsetY = d * py2;
        double lat = offsetY + startSegment.getLatitude();
        // Dividing by the same cosine turns the scaled offset back into longitude degrees.
        double lng = (offsetX / Math.cos(lat0)) + startSegment.getLongitude();

        return new ProjectedPoint(lat, lng, d);
    }

    /**
     * The source and the layer share the id "navigation-layer"; the line is placed below the layer
     * with id "place-symbol-layer".
     */
    private void addNavigationLayer() {
        navigationSource = new GeoJsonSource("navigation-layer");
        mapboxMap.addSource(navigationSource);

        navigationLayer = new LineLayer("navigation-layer", "navigation-layer");
        navigationLayer.setProperties(
                PropertyFactory.lineColor("white"),
                PropertyFactory.lineWidth(6f),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineCap("round")
        );
        mapboxMap.addLayerBelow(navigationLayer, "place-symbol-layer");
    }

    /**
     * Collects the paths of routes whose floor equals currentFloor and replaces the source's
     * GeoJSON with them. On a JSONException the stack trace is printed and the line drawn before
     * stays on the map.
     */
    private void drawRoutes(NavigationState navigationState, Double currentFloor) {
        // draw routes on current floor
        List<List<LatLng>> pathsToDraw = new ArrayList<>();
        for (Map.Entry<Route, List<LatLng>> entry : navigationState.pathsByRoute.entrySet()) {
            if (entry.getKey().getFloor().equals((currentFloor))) {
                pathsToDraw.add(entry.getValue());
            }
        }
        try {
            navigationSource.setGeoJson(GeoJSONBuilder.getRoutes(pathsToDraw));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Public shortcuts
    /////////////////////////////////
    public Direction getDirection() {
        return directionLayerPlugin.getDirection();
    }

    public List<DirectionMarker> getDirectionMarkers() {
        return directionLayerPlugin.getMarkers();
    }

    public LocationLayerPlugin getLocationLayerPlugin() {
        return locationLayerPlugin;
    }


    // Public Location Engine
    ////////////////////////////

    @SuppressLint("MissingPermission")
    public void setIndoorLocationEngine(IndoorLocationEngine locationEngine) {
        this.locationEngine = locationEngine;
        // Registering here routes indoor location and compass callbacks to this engine.
        // locationLayerPlugin is created in the same call, so it exists whenever those callbacks
        // run.
        this.locationEngine.addIndoorLocationEngineListener(this);

        locationLayerPlugin = new LocationLayerPlugin(mapView, mapboxMap, R.style.OnFloorLocationLayer);
        locationLayerPlugin.setLocationLayerEnabled(4);
    }


    // Navigation mode
    ////////////////////////////


    public void startNavigation(Direction direction, DirectionOptions directionOptions, OnNavigationUpdateListener updateListener) {
        // navigationState must exist before snapToRoute runs, because snapToRoute writes the
        // selected route and the walked paths into it.
        this.navigationState = new NavigationState(direction);
        this.setDirection(direction, directionOptions);
        this.updateListener = updateListener;

        // Snaps the engine's last known location at once, so the marker and walked line are set
        // without waiting for the next location update.
        IndoorLocation indoorLocation = snapToRoute(direction, locationEngine.getLastLocation());
        locationLayerPlugin.updateLocation(indoorLocation);
    }

    public void stopDirection() {
        directionLayerPlugin.clearDirection();
    }

    public void stopNavigation() {
        this.stopDirection();
        // An empty FeatureCollection erases the drawn walked line.
        navigationSource.setGeoJson("{\"type\":\"FeatureCollection\", \"features\":[]}");
        // With navigationState null, onIndoorLocationChange passes raw locations through and
        // onFloorChange stops redrawing.
        navigationState = null;
        updateListener = null;
    }

    public void setDirection(Direction direction, DirectionOptions directionOptions) {
        directionLayerPlugin.setDirection(direction, directionOptions);
    }

    // Event listener
    //////////////////////////////////

    @Override
    public void onFloorChange(Double floor) {
        // Redraws for the plugin's current floor rather than for the floor argument.
        if (navigationState != null) {
            drawRoutes(navigationState, pellatroPlugin.getFloor());
        }
    }

    @Override
    public void onIndoorLocationChange(IndoorLocation location) {
        // Outside navigation the raw location is shown unchanged and no update is reported.
        if (navigationState == null) {
            locationLayerPlugin.updateLocation(location);
        } else {
            // Snaps against the direction held by the direction layer plugin, which setDirection
            // can replace during navigation.
            IndoorLocation newLocation = snapToRoute(getDirection(), location);
            locationLayerPlugin.updateLocation(newLocation);

            double traveledDistance = this.navigationState.getTraveledDistance();
            NavigationInfo info = new NavigationInfo();
            // Remaining distance is the direction's total distance minus the walked paths, and
            // duration divides it by walkingSpeed. Example: a total of 120 with 55 walked gives 65
            // and 50.
            info.distance = getDirection().getDistance() - traveledDistance;
            info.duration = info.distance / walkingSpeed;
            // locationDelta is the haversine distance between the raw and snapped positions; it is
            // 0 when no route was snapped.
            info.locationDelta = distanceMeters(new LatLng(location.getLatitude(), location.getLongitude()), new LatLng(newLocation.getLatitude(), newLocation.getLongitude()));
            if (updateListener != null) {
                updateListener.onUpdate(info);
            }
        }
    }

    @Override
    public void onCompassChanged(float bearing) {
        // Forwards the compass bearing to the location layer, which animates the rotation.
        this.locationLayerPlugin.bearingChangeAnimate(bearing);
    }

    @Override
    public void onCompassAccuracyChange(int accuracy) {

    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onConnected() {

    }


    // Subclasses
    /////////////////////////////////////


    class NavigationState {
        Direction direction;
        Route currentRoute;
        /**
         * The two-point segment the last snap landed on.
         */
        List<LatLng> currentPath;
        List<Route> visitedRoutes;
        /**
         * Walked part of each route: full paths for the routes before the current one, and a
         * partial path ending at the snapped point for the current one.
         */
        Map<Route, List<LatLng>> pathsByRoute;

        NavigationState(Direction direction) {
            this.direction = direction;
            this.currentRoute = null;
            this.currentPath = null;
            this.visitedRoutes = new ArrayList<>();
            this.pathsByRoute = new HashMap<>();
        }

        /**
         * Sums the haversine lengths between consecutive points of every stored path. Example: one
         * path of two points 0.001° of latitude apart gives about 111.
         */
        double getTraveledDistance() {
            double result = 0;
            for (Map.Entry<Route, List<LatLng>> entry : pathsByRoute.entrySet()) {
                List<LatLng> path = entry.getValue();
                for (int i = 0; i < path.size() - 1; i++) {
                    LatLng latLng1 = path.get(i);
                    LatLng latLng2 = path.get(i + 1);
                    result += distanceMeters(latLng1, latLng2);
                }
            }
            return result;
        }

        /**
         * Resets pathsByRoute, then fills it with the full paths of the routes that come before
         * selectedRoute in the direction's order, compared by identity. If selectedRoute is not
         * found, every route is added.
         */
        void selectRoute(Route selectedRoute) {
            this.pathsByRoute = new HashMap<>();
            this.currentRoute = selectedRoute;
            for (Route route : direction.getRoutes()) {
                if (route == selectedRoute) {
                    break;
                }
                pathsByRoute.put(route, route.getPath());
            }
        }
    }

    /**
     * A LatLng that also stores its clamped fraction along the segment, 0 at the start and 1 at
     * the end.
     */
    class ProjectedPoint extends LatLng {
        double fraction;

        public ProjectedPoint(double latitude, double longitude, double fraction) {
            super(latitude, longitude);
            this.fraction = fraction;
        }
    }

    /**
     * One candidate snap: the route, its two-point segment and the projected point on that
     * segment.
     */
    class RouteSnap {
        Route route;
        List<LatLng> path;
        ProjectedPoint projection;

        public RouteSnap(Route route, List<LatLng> path, ProjectedPoint projection) {
            this.route = route;
            this.path = path;
            this.projection = projection;
        }
    }
}
