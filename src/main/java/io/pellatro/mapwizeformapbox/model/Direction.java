package io.pellatro.mapwizeformapbox.model;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.List;

/**
 * This class represents directions to a {@link io.pellatro.mapwizeformapbox.model.DirectionPoint}
 */
public class Direction {

    /**
     * Boxed values, so either may be null.
     */
    private Double distance;
    private Double traveltime;

    private LatLngBounds bounds;
    private DirectionPointWrapper from;
    private DirectionPointWrapper to;

    /**
     * Lists are stored and returned as passed, with no copy, so callers share them with this
     * object.
     */
    private List<DirectionPointWrapper> waypoints;
    /**
     * Each entry is itself a Direction, so the structure can nest.
     */
    private List<Direction> subdirections;

    private List<Route> routes;

    public Direction(DirectionPointWrapper from,
                     DirectionPointWrapper to,
                     Double distance,
                     Double traveltime,
                     List<Route> routes,
                     LatLngBounds bounds,
                     List<DirectionPointWrapper> waypoints,
                     List<Direction> subdirections) {
        this.from = from;
        this.to = to;
        this.distance = distance;
        this.traveltime = traveltime;
        this.routes = routes;
        this.bounds = bounds;
        this.waypoints = waypoints;
        this.subdirections = subdirections;
    }

    /**
     * Bounds of the direction
     * @return Bounds of the direction
     */
    public LatLngBounds getBounds() {
        return bounds;
    }

    /**
     * The distance of the direction
     * @return The distance of the direction
     */
    public Double getDistance() {
        return distance;
    }

    /**
     * The DirectionPoint of the start of the direction
     * @return The DirectionPoint of the start of the direction
     */
    public DirectionPointWrapper getFrom() {
        return from;
    }

    /**
     * The routes of the direction
     * @return the routes of the direction
     */
    public List<Route> getRoutes() {
        return routes;
    }

    /**
     * Returns the subdirections of the direction.
     * @return The subdirections of the direction
     */
    public List<Direction> getSubdirections() {
        return subdirections;
    }

    /**
     * The DirectionPoint of the end of the direction
     * @return The DirectionPoint of the end of the direction
     */
    public DirectionPointWrapper getTo() {
        return to;
    }

    /**
     * The duration of the direction
     * @return The duration of the direction
     */
    public Double getTraveltime() {
        return traveltime;
    }

    /**
     * The list of waypoints of the directions
     * @return The list of waypoints of the directions
     */
    public List<DirectionPointWrapper> getWaypoints() {
        return waypoints;
    }

    @Override
    public String toString() {
        // Prints routes and subdirections in full, so the output grows with nesting depth.
        return "Direction{" +
                "from=" + from +
                ", to=" + to +
                ", distance=" + distance +
                ", traveltime=" + traveltime +
                ", routes=" + routes +
                ", bounds=" + bounds +
                ", waypoints=" + waypoints +
                ", subdirections=" + subdirections +
                '}';
    }
}
