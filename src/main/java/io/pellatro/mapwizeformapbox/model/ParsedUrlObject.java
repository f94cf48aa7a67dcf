/*
 * Mutable holder for everything a link can describe: venue, access key, indoor location, floor,
 * type, bounds, place, direction endpoints, a computed direction, accessibility, universe,
 * language and zoom. The constructor fills all fields at once, and each setter replaces a single
 * field afterwards, so a caller can build a partial object and complete it step by step. Nothing
 * is checked or copied, so every getter returns exactly what was last stored, null included.
 */
package io.pellatro.mapwizeformapbox.model;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import io.indoorlocation.core.IndoorLocation;

/**
 * This class represent objects found in a link.
 * Each key of this class can be null, you should always check before accessing the specific key.
 */
public class ParsedUrlObject {

    private Venue venue;
    private String accessKey;
    private IndoorLocation indoorLocation;
    private Double floor;
    private String type;
    private LatLngBounds bounds;
    private Place place;
    /**
     * Kept as the DirectionPoint interface, so either end may be a LatLngFloor, a
     * LatLngFloorInVenue or another implementation; toDirectionWrapper turns it into the form that
     * Direction uses.
     */
    private DirectionPoint from;
    private DirectionPoint to;
    /**
     * Stored separately from from and to, so nothing keeps it in step with them when either
     * endpoint is replaced.
     */
    private Direction direction;
    /**
     * Boxed, so null means the link gave no accessibility choice, which differs from false.
     */
    private Boolean accessible;
    private Universe universe;
    private String language;
    private Double zoom;

    /**
     * All fourteen values are stored as given, and passing null leaves that part of the link
     * unset.
     */
    public ParsedUrlObject(Venue venue, String accessKey, IndoorLocation indoorLocation,
                           Double floor, String type, LatLngBounds bounds, Place place,
                           DirectionPoint from, DirectionPoint to, Direction direction,
                           Boolean accessible, Universe universe, String language, Double zoom) {
        this.venue = venue;
        this.accessKey = accessKey;
        this.indoorLocation = indoorLocation;
        this.floor = floor;
        this.type = type;
        this.bounds = bounds;
        this.place = place;
        this.from = from;
        this.to = to;
        this.direction = direction;
        this.accessible = accessible;
        this.universe = universe;
        this.language = language;
        this.zoom = zoom;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public Boolean getAccessible() {
        return accessible;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public Direction getDirection() {
        return direction;
    }

    public Double getFloor() {
        return floor;
    }

    public DirectionPoint getFrom() {
        return from;
    }

    public IndoorLocation getIndoorLocation() {
        return indoorLocation;
    }

    public String getLanguage() {
        return language;
    }

    public Place getPlace() {
        return place;
    }

    public DirectionPoint getTo() {
        return to;
    }

    public String getType() {
        return type;
    }

    public Universe getUniverse() {
        return universe;
    }

    public Venue getVenue() {
        return venue;
    }

    /**
     * Zoom has a setter but no matching entry in toString, so it only shows through this getter.
     */
    public Double getZoom() { return zoom; }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setAccessible(Boolean accessible) {
        this.accessible = accessible;
    }

    public void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public void setFloor(Double floor) {
        this.floor = floor;
    }

    public void setFrom(DirectionPoint from) {
        this.from = from;
    }

    public void setIndoorLocation(IndoorLocation indoorLocation) {
        this.indoorLocation = indoorLocation;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public void setTo(DirectionPoint to) {
        this.to = to;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUniverse(Universe universe) {
        this.universe = universe;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    public void setZoom(Double zoom) {
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        // Lists every field except language and zoom.
        return "ParsedUrlObject{" +
                "venue=" + venue +
                ", accessKey='" + accessKey + '\'' +
                ", indoorLocation=" + indoorLocation +
                ", floor=" + floor +
                ", type='" + type + '\'' +
                ", bounds=" + bounds +
                ", place=" + place +
                ", from=" + from +
                ", to=" + to +
                ", direction=" + direction +
                ", accessible=" + accessible +
                ", universe=" + universe +
                '}';
    }
}
