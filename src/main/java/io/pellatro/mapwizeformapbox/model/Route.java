/*
 * Holds one computed segment of a route: its floor values, start and end flags, travel and
 * remaining times, distance, connector types at each end, its bounds and its point path. It does
 * no computation and has no setters. Every getter returns the stored value or reference, so the
 * path list and bounds are shared with whoever built the Route.
 */
package io.pellatro.mapwizeformapbox.model;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.List;

public class Route {

    /**
     * Every number and flag is boxed and stays null if the constructor is given null.
     */
    private Double floor;
    private Double fromFloor;
    private Double toFloor;
    private Boolean start;
    private Boolean end;
    private Double traveltime;
    private Double timeToEnd;
    private LatLngBounds bounds;
    private Double distance;
    private String connectorTypeTo;
    private String connectorTypeFrom;
    private List<LatLng> path;

    public Route(Double floor, Double fromFloor, Double toFloor, Boolean start, Boolean end, Double traveltime, Double timeToEnd, LatLngBounds bounds, Double distance, String connectorTypeTo, String connectorTypeFrom, List<LatLng> path) {
        this.floor = floor;
        this.fromFloor = fromFloor;
        this.toFloor = toFloor;
        this.start = start;
        this.end = end;
        this.traveltime = traveltime;
        this.timeToEnd = timeToEnd;
        this.bounds = bounds;
        this.distance = distance;
        this.connectorTypeTo = connectorTypeTo;
        this.connectorTypeFrom = connectorTypeFrom;
        this.path = path;
    }


    public LatLngBounds getBounds() {
        return bounds;
    }

    public String getConnectorTypeFrom() {
        return connectorTypeFrom;
    }

    public String getConnectorTypeTo() {
        return connectorTypeTo;
    }

    public Double getDistance() {
        return distance;
    }

    public Boolean getEnd() {
        return end;
    }

    public Double getFloor() {
        return floor;
    }

    public Double getFromFloor() {
        return fromFloor;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this Route.
     */
    public List<LatLng> getPath() {
        return path;
    }

    public Boolean getStart() {
        return start;
    }

    public Double getTimeToEnd() {
        return timeToEnd;
    }

    public Double getToFloor() {
        return toFloor;
    }

    public Double getTraveltime() {
        return traveltime;
    }

    /**
     * Prints the whole path, so the text grows with the number of points.
     */
    @Override
    public String toString() {
        return "Route{" +
                "floor=" + floor +
                ", fromFloor=" + fromFloor +
                ", toFloor=" + toFloor +
                ", isStart=" + start +
                ", isEnd=" + end +
                ", traveltime=" + traveltime +
                ", timeToEnd=" + timeToEnd +
                ", bounds=" + bounds +
                ", distance=" + distance +
                ", connectorTypeTo='" + connectorTypeTo + '\'' +
                ", connectorTypeFrom='" + connectorTypeFrom + '\'' +
                ", path=" + path +
                '}';
    }
}
