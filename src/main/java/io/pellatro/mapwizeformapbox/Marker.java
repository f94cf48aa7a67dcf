/*
 * Wraps a Mapbox marker together with its MarkerOptions, a floor and an optional listener.
 * setLatLngFloor moves the Mapbox marker when one is attached, keeps the floor and the options in
 * step, and only then calls the listener, so the listener sees the new values.
 */
package io.pellatro.mapwizeformapbox;

import android.support.annotation.NonNull;

import com.mapbox.mapboxsdk.annotations.MarkerOptions;

import io.pellatro.mapwizeformapbox.model.LatLngFloor;

public class Marker  {
    private com.mapbox.mapboxsdk.annotations.Marker marker;
    private MarkerOptions markerOptions;
    private Double floor;
    private PositionChangeListener listener;

    /**
     * marker may be null until setMarker attaches one; markerOptions must be non-null for
     * setLatLngFloor to run.
     */
    protected Marker(com.mapbox.mapboxsdk.annotations.Marker markerInstance, MarkerOptions markerOptions, Double floor, PositionChangeListener listener) {
        this.marker = markerInstance;
        this.markerOptions = markerOptions;
        this.floor = floor;
        this.listener = listener;
    }

    protected com.mapbox.mapboxsdk.annotations.Marker getMarker() {
        return marker;
    }

    protected void setMarker(com.mapbox.mapboxsdk.annotations.Marker marker) {
        this.marker = marker;
    }

    protected MarkerOptions getMarkerOptions() {
        return this.markerOptions;
    }

    protected Double getFloor() {
        return floor;
    }

    public void setLatLngFloor(@NonNull LatLngFloor latLngFloor) {
        if (marker != null) {
            marker.setPosition(latLngFloor);
        }
        // Floor and options are updated even when no Mapbox marker is attached.
        this.floor = latLngFloor.getFloor();
        markerOptions.setPosition(latLngFloor);
        if (listener != null) {
            listener.onMarkerPositionChange();
        }
    }

    @Override
    public String toString() {
        // Needs an attached Mapbox marker, because both coordinates are read from it.
        return "Marker{" +
                "latitude=" + this.marker.getPosition().getLatitude() +
                "longitude=" + this.marker.getPosition().getLongitude() +
                ", floor=" + floor +
                '}';
    }

    interface PositionChangeListener {
        void onMarkerPositionChange();
    }
}
