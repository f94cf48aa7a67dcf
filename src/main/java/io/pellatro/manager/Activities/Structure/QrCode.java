/*
 * Holds one QR code placed on the map: its id, the map marker drawn for it, its floor-aware
 * position and its scanned payload text. QrCodeContainer searches these entries by id, by marker
 * or by payload.
 */
package io.pellatro.manager.Activities.Structure;

import io.pellatro.mapwizeformapbox.Marker;
import io.pellatro.mapwizeformapbox.model.LatLngFloor;

public class QrCode {
    private String id;
    private Marker marker;
    private LatLngFloor latLngFloor;
    private String payload;

    public QrCode(String id, Marker marker, LatLngFloor latLngFloor, String payload) {
        this.id = id;
        this.marker = marker;
        this.latLngFloor = latLngFloor;
        this.payload = payload;
    }

    public String getId() {
        return id;
    }

    public Marker getMarker() {
        return marker;
    }

    public LatLngFloor getLatLngFloor() {
        return latLngFloor;
    }

    /**
     * Position is the only field that can change after construction.
     */
    public void setLatLngFloor(LatLngFloor latLngFloor) {
        this.latLngFloor = latLngFloor;
    }

    public String getPayload() {
        return payload;
    }
}
