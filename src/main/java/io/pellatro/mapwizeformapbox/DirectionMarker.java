/*
 * Marker with a second floor value, toFloor, built on a Mapbox marker without options or a
 * listener.
 */
package io.pellatro.mapwizeformapbox;

public class DirectionMarker extends Marker {

    private Double toFloor;

    public DirectionMarker(com.mapbox.mapboxsdk.annotations.Marker marker, Double floor, Double toFloor) {
        super(marker, null, floor, null);
        this.toFloor = toFloor;
    }

    public Double getToFloor() {
        return toFloor;
    }
}
